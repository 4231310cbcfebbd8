/*
 * Displays the signed-in member's profile and this device's carrier id and address, with buttons
 * to copy them and to open the login screen. onCreateView registers a receiver for carrier-ready
 * broadcasts, binds the views, and fills the device fields from CarrierMgr if the carrier is
 * already ready; otherwise the receiver fills them later. On every resume, checkLoginStatus
 * decrypts the stored account, user code and token, and when all three are present it starts an
 * HTTP request. MyHandler receives that request's progress and result, shows failures in dialogs,
 * and on success writes the member fields into the views.
 */
package com.quarolio.client.fragment;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.activity.LoginActivity;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.AESUtility;
import com.quarolio.client.network.HttpConnectionTask;
import com.quarolio.client.network.HttpResponse;
import com.quarolio.client.ui.UIHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class AccountSettingHomeFragment extends BaseFragment {
    private static final String TAG = "ASHomeFragment";

    /**
     * Static, so it is shared by every instance of this fragment; it is set in onCreateView from
     * the application context.
     */
    private static IoexClientApp mApp;

    private TextView mAccountTV;
    private TextView mUserIdTV;
    private TextView mUserNameTV;
    private TextView mUserAddressTV;
    private TextView mIoexWalletTV;
    private TextView mGasContributionTV;
    private TextView mPhoneNumberTV;
    private TextView mUserEmailTV;
    private TextView mDeviceIdTV;
    private TextView mDeviceAddrTV;

    private ImageView mDeviceAddrCopyIV;
    private ImageView mDeviceIdCopyIV;
    private ImageView mMemberIdEditIV;

    /**
     * Taken from the application object; supplies this device's id and address and the ready state
     * checked before copying.
     */
    private CarrierMgr mCarrierMgr;
    private UIHelper mUIHelper;
    private SharedPreferences mUserInfoSP;

    /**
     * Receives progress and result messages from HttpConnectionTask; a new MyHandler replaces it
     * on each checkLoginStatus call.
     */
    private Handler mHandler;

    /**
     * 接收 carrier 傳過來的廣播
     * extra message:
     * 0 - carrier ready
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Bundle.getInt returns 0 when "extra_msg" is missing. Only a value equal to
            // MSG_CARRIER_IS_READY updates the views, and every other value is ignored.
            int extra_msg_val = bundle.getInt("extra_msg");

            // carrier ready
            if (extra_msg_val == Constants.MSG_CARRIER_IS_READY) {
                // Read fresh from CarrierMgr, because the intent carries only the message code.
                String deviceAddr = mCarrierMgr.getSelfAddress();
                String deviceID = mCarrierMgr.getSelfId();

                mDeviceIdTV.setText(deviceID);
                mDeviceAddrTV.setText(deviceAddr);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The receiver registered below uses CARRIER_MSG_PERMISSION as its broadcast permission,
        // so only senders holding that permission reach mReceiver. onDestroyView unregisters it,
        // so each created view registers and unregisters exactly once.
        View view = inflater.inflate(R.layout.fragment_account_setting_home, container, false);

        // 監聽是否 carrier 已準備好, 若已準備好則執行 broadcast
        getContext().registerReceiver(mReceiver,
                new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);

        // mCarrierMgr must be set before initView, whose click handlers and initial device fields
        // read it.
        mApp = (IoexClientApp) getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();

        initView(view);

        // Created after the views are bound; MyHandler first uses it when request messages arrive
        // after onResume.
        mUIHelper = new UIHelper(getContext());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from LoginActivity reloads the member data.
        checkLoginStatus();
    }

    /**
     * Binds every view, wires the two copy buttons and the edit button, and sets the device fields
     * once from the current carrier state.
     */
    private void initView(View view) {
        mAccountTV = view.findViewById(R.id.account_value);
        mUserIdTV = view.findViewById(R.id.user_id_value);
        mUserNameTV = view.findViewById(R.id.user_name_value);
        mUserAddressTV = view.findViewById(R.id.user_address_value);
        mIoexWalletTV = view.findViewById(R.id.wallet_ioex_addr_value);
        mGasContributionTV = view.findViewById(R.id.contribution_gas_account_value);
        mPhoneNumberTV = view.findViewById(R.id.phone_number_value);
        mUserEmailTV = view.findViewById(R.id.user_email_value);
        mDeviceIdTV = view.findViewById(R.id.device_id_value);
        mDeviceAddrTV = view.findViewById(R.id.device_address_value);

        mDeviceAddrCopyIV = view.findViewById(R.id.device_address_copy);
        mDeviceIdCopyIV = view.findViewById(R.id.device_id_copy);
        mMemberIdEditIV = view.findViewById(R.id.member_id_edit);

        // Both copy buttons refuse to copy while the carrier is not ready, because the text views
        // then hold the not-ready message instead of real values.
        mDeviceAddrCopyIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 檢查 carrier 是否已經活動
                if (mCarrierMgr.isCarrierReady()) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().
                            getSystemService(Context.CLIPBOARD_SERVICE);

                    // The address is copied with the fixed "ifri$@" prefix prepended, while the id
                    // below is copied exactly as shown.
                    String deviceAddress = "ifri$@" + mDeviceAddrTV.getText().toString();
                    ClipData clip = ClipData.newPlainText("device address", deviceAddress);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getContext(), getResources().getString(R.string.text_copied),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.device_not_ready),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mDeviceIdCopyIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 檢查 carrier 是否已經活動
                if (mCarrierMgr.isCarrierReady()) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().
                            getSystemService(Context.CLIPBOARD_SERVICE);

                    String deviceId = mDeviceIdTV.getText().toString();
                    ClipData clip = ClipData.newPlainText("device id", deviceId);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getContext(), getResources().getString(R.string.text_copied),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.device_not_ready),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens LoginActivity; processResult hides this button once member info loads
        // successfully.
        mMemberIdEditIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mApp.getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            }
        });

        // The ready broadcast may have been sent before mReceiver was registered, so a carrier
        // that is already ready is read directly here.
        if (mCarrierMgr.isCarrierReady()) {
            mDeviceIdTV.setText(mCarrierMgr.getSelfId());
            mDeviceAddrTV.setText(mCarrierMgr.getSelfAddress());
        } else {
            mDeviceIdTV.setText(getResources().getString(R.string.device_not_ready));
            mDeviceAddrTV.setText(getResources().getString(R.string.device_not_ready));
        }
    }

    /**
     * Builds a new handler, loads and decrypts the three stored credentials, and sends the request
     * only when all three are non-empty; otherwise nothing is requested and the profile views keep
     * their current text.
     */
    private void checkLoginStatus() {
        mHandler = new MyHandler();
        mUserInfoSP = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // Stored values are AES-encrypted, and an empty string means absent. If decryption of the
        // account throws, the stored string is kept and still counts as present; a user code or
        // token that fails to decrypt counts as absent.
        String account = mUserInfoSP.getString("account", "");
        if (!account.equals("")) {
            try {
                account = AESUtility.decrypt(account);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String userCode = mUserInfoSP.getString("usercode", "");
        if (!userCode.equals("")) {
            try {
                userCode = AESUtility.decrypt(userCode);
            } catch (Exception e) {
                e.printStackTrace();
                userCode = "";
            }
        }

        String tokenValue = mUserInfoSP.getString("token", "");
        if (!tokenValue.equals("")) {
            try {
                tokenValue = AESUtility.decrypt(tokenValue);
            } catch (Exception e) {
                e.printStackTrace();
                tokenValue = "";
            }
        }

        if (!account.equals("") && !tokenValue.equals("") && !userCode.equals("")) {
            HashMap<String, String> params = new HashMap<>();
            // The decrypted user code becomes the last path segment of the request URL, and params
            // stays empty.
            String url = "https://www.service.example/getMemberInfoDevice/" + userCode;

            if (Constants.DBG) {
                Log.d(TAG, "URL: " + url);
            }

            // 執行 get member info connection task
            new HttpConnectionTask(getActivity(), mHandler, url, params).execute();
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so the receiver never outlives the view
        // whose text views it writes.
        getContext().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    /**
     * Handler's no-argument constructor binds to the creating thread's looper, here the main
     * thread in onResume, so these callbacks can change views directly.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG)
                        Log.d(TAG, "MSG_TASK_START");
                    mUIHelper.showWaitingCursor();
                    break;
                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    // The waiting cursor is dismissed before the isAdded check, so it does not
                    // stay on screen when the fragment has been detached.
                    mUIHelper.dismissWaitingCursor();
                    // A reply after the screen was left has nowhere to show.
                    if (!isAdded()) break;
                    mUIHelper.showMessageDialog(getResources().getString(R.string.title_get_data_fail),
                            getResources().getString(R.string.msg_internet_not_available));
                    break;
                case HttpConnectionTask.MSG_TASK_FINISHED:
                    if (Constants.DBG)
                        Log.d(TAG, "MSG_TASK_FINISHED");
                    mUIHelper.dismissWaitingCursor();
                    if (!isAdded()) break;

                    Bundle bundle = msg.getData();
                    // HttpConnectionTask places the parsed reply in the message data under
                    // "httpResponseParcelable".
                    HttpResponse httpResponse = bundle.getParcelable("httpResponseParcelable");

                    int statusCode = httpResponse.getStatusCode();

                    if (Constants.DBG)
                        Log.d(TAG, "statusCode: " + statusCode);

                    // Only 200 reaches processResult; 408 and 504 show the timeout message, and
                    // every other code, 1001 included, shows the unknown-error message.
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(httpResponse);
                            break;
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            mUIHelper.showMessageDialog(getResources().getString(R.string.title_get_data_fail),
                                    getResources().getString(R.string.msg_connection_timeout));
                            break;
                        case 1001:
                        default:
                            mUIHelper.showMessageDialog(getResources().getString(R.string.title_get_data_fail),
                                    getResources().getString(R.string.msg_unknown_error));
                            break;
                    }
                    break;
            }
        }

        /**
         * 解析主程式回覆資料
         * @param httpResponse data from main program.
         */
        private void processResult(HttpResponse httpResponse) {
            // The reply's "status" field decides the outcome: "1" fills the views, and anything
            // else, "96" included, shows the unknown-error dialog.
            String resultStatus = httpResponse.getValue("status");

            if (Constants.DBG)
                Log.d(TAG, "result status: " + resultStatus);

            switch (resultStatus) {
                case "1": // success
                    if (Constants.DBG)
                        Log.d(TAG, "RESPONSE_VALUE_STATUS_SUCCESS");

                    // Every field is read from the nested "userinfo" object of the reply.
                    String account = httpResponse.getValue("userinfo", "account");
                    String userCode = httpResponse.getValue("userinfo", "user_code");
                    String userId = httpResponse.getValue("userinfo", "user_id");
                    String userName = httpResponse.getValue("userinfo", "user_name");
                    String userEmail = httpResponse.getValue("userinfo", "user_email");

                    String contact = httpResponse.getValue("userinfo", "contact");
                    String countryCode = httpResponse.getValue("userinfo", "country_code");
                    String address = httpResponse.getValue("userinfo", "address");
                    String country = httpResponse.getValue("userinfo", "country");
                    String ioexWalletAddress = httpResponse.getValue("userinfo", "IOEX");
                    String contributionAccount = httpResponse.getValue("userinfo", "GAS");

                    mAccountTV.setText(account);
                    mUserIdTV.setText(userId);
                    // A loaded member id is shown in dark blue and the edit button is hidden, so
                    // login can no longer be started from this screen.
                    mUserIdTV.setTextColor(getResources().getColor(R.color.textDarkBlue));
                    mMemberIdEditIV.setVisibility(View.GONE);

                    mUserNameTV.setText(userName);
                    mIoexWalletTV.setText(ioexWalletAddress);
                    mGasContributionTV.setText(contributionAccount);
                    mUserEmailTV.setText(userEmail);

                    // Phone and address are plain concatenations with no separator; for example,
                    // country code "+1" and contact "5550100" give "+15550100".
                    String phoneNumber = countryCode + contact;
                    mPhoneNumberTV.setText(phoneNumber);

                    String fullAddress = country + address;
                    mUserAddressTV.setText(fullAddress);

                    if (Constants.DBG)
                        Log.d(TAG, "account: " + account);
                    // userCode from the reply is only logged here and is not shown or stored.
                    if (Constants.DBG)
                        Log.d(TAG, "userCode: " + userCode);
                    if (Constants.DBG)
                        Log.d(TAG, "userId: " + userId);
                    if (Constants.DBG)
                        Log.d(TAG, "userName: " + userName);
                    if (Constants.DBG)
                        Log.d(TAG, "userEmail: " + userEmail);
                    if (Constants.DBG)
                        Log.d(TAG, "fullPhone: " + phoneNumber);
                    if (Constants.DBG)
                        Log.d(TAG, "fullAddress: " + fullAddress);
                    if (Constants.DBG)
                        Log.d(TAG, "ioexWalletAddr: " + ioexWalletAddress);
                    if (Constants.DBG)
                        Log.d(TAG, "contributionAccount: " + contributionAccount);

                    break;
                case "96":
                default:
                    if (Constants.DBG)
                        Log.d(TAG, getResources().getString(R.string.msg_unknown_error));

                    // The same unknown-error dialog as for unexpected HTTP codes, so the user
                    // cannot tell a server-side status failure from a transport failure.
                    mUIHelper.showMessageDialog(getResources().getString(R.string.title_get_data_fail),
                            getResources().getString(R.string.msg_unknown_error));
                    break;
            }
        }
    }
}
