/*
 * Login screen and the app's entry router. onCreate sends first-time users to GuideActivity,
 * refills the remembered account, and jumps straight to MainActivity when an account, token and
 * user code are already stored. The login button posts the account, an MD5 digest of the password
 * and the carrier self id through HttpConnectionTask, whose progress and result arrive as messages
 * on LoginHandler. On a status "1" reply, the handler checks the returned token against one it
 * computes, then stores the user's details AES-encrypted in the "userinfo" preferences and opens
 * MainActivity.
 */
package com.quarolio.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.AESUtility;
import com.quarolio.client.common.Utility;
import com.quarolio.client.network.HttpConnectionTask;
import com.quarolio.client.network.HttpResponse;
import com.quarolio.client.ui.UIHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    /**
     * Static, so the reference outlives any single instance; it is set in onCreate before anything
     * else uses it.
     */
    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    private EditText mAccountET;
    private EditText mPasswordET;
    /**
     * Holds the account last typed or restored; processResult saves this value rather than the
     * account in the reply, so it must still hold what was sent at login.
     */
    private String mAccount;
    private String mPassword;
    private UIHelper mUIHelper;
    /**
     * Created with no Looper argument in onCreate, so it runs on the main thread and may touch
     * views and dialogs directly.
     */
    private LoginHandler mHandler;
    private SharedPreferences mUserInfoSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mApp = (IoexClientApp) getApplication();
        mCarrierMgr = mApp.getCarrierMgr();
        mUIHelper = new UIHelper(this);
        mUserInfoSP = getSharedPreferences("userinfo", MODE_PRIVATE);
        mHandler = new LoginHandler();

        mAccountET = (EditText) findViewById(R.id.account_et);
        mPasswordET = (EditText) findViewById(R.id.password_et);

        // A missing flag defaults to true, so a fresh install goes to the guide; finish() only
        // schedules the close, and the rest of onCreate still runs.
        boolean firstUse = mUserInfoSP.getBoolean("firstuse", true);
        if (firstUse) {
            Intent intent = new Intent();
            intent.setClass(this, GuideActivity.class);
            startActivity(intent);
            finish();
        }

        // Remember me defaults to on when it has never been set.
        boolean rememberMe = mUserInfoSP.getBoolean("rememberme", true);

        CheckBox cbRemeberMe = (CheckBox) findViewById(R.id.cb_remember_me);
        cbRemeberMe.setChecked(rememberMe);
        // The stored account is the AES text written by saveInfo; if decryption throws, mAccount
        // keeps the stored ciphertext and the field shows it as is.
        mAccount = mUserInfoSP.getString("account", "");
        if (rememberMe) {
            if (!mAccount.equals("")) {
                // decrypt account
                try {
                    mAccount = AESUtility.decrypt(mAccount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mAccountET.setText(mAccount);
        }

        String token = mUserInfoSP.getString("token", "");
        String userCode = mUserInfoSP.getString("usercode", "");
        // This only checks that the three stored values are non-empty; nothing is decrypted or
        // validated here. Because mAccount is read from preferences whatever the remember-me
        // setting, a saved session skips the form either way.
        if (!mAccount.equals("") && !token.equals("") && !userCode.equals("")) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the latest intent when this activity is reused rather
        // than recreated.
        setIntent(intent);
    }

    /**
     * The empty checks run in order, account first, so only one warning shows per tap; the request
     * goes out only after both checks pass.
     */
    public void onLoginBtnClicked(View view) {
        mAccount = mAccountET.getText().toString();
        mPassword = mPasswordET.getText().toString();

        if (mAccount.equals("")) {
            showMessageDialog(getResources().getString(R.string.msg_title_warning), getResources().getString(R.string.msg_empty_account));
            return;
        }
        if (mPassword.equals("")) {
            showMessageDialog(getResources().getString(R.string.msg_title_warning), getResources().getString(R.string.msg_empty_password));
            return;
        }

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("vAccount", mAccount);
        // The password is sent only as its MD5 digest, never as typed.
        paramMap.put("vPassword", Utility.encryptMD5(mPassword));
        paramMap.put("vUID", mCarrierMgr.getSelfId());

        HttpConnectionTask loginTask = new HttpConnectionTask(this, mHandler, "https://www.login-service.example/doLoginApp", paramMap);
        // execute returns at once; the outcome is handled later in LoginHandler.handleMessage
        // through mHandler.
        loginTask.execute();
    }

    public void onSignupBtnClicked(View view) {
        Intent intent = new Intent();
        intent.setClass(this, SignUpActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Unlike sign-up, this does not finish the login screen, so back from password recovery can
     * return here.
     */
    public void onForgotPwdClicked(View view) {
        Intent intent = new Intent();
        intent.setClass(this, ForgetPwdActivity.class);
        startActivity(intent);
    }

    /**
     * Only records the preference; it takes effect the next time onCreate decides whether to
     * refill the account field.
     */
    public void onRememberMeClicked(View view) {
        if(((CheckBox) view).isChecked()) {
            mUserInfoSP.edit().putBoolean("rememberme", true).commit();
        } else {
            mUserInfoSP.edit().putBoolean("rememberme", false).commit();
        }
    }

    /**
     * Encrypts token, account and user code with AESUtility before storing them. If an encryption
     * throws, the fields already put stay in the editor and the later keys keep their earlier
     * stored values. The username is always written as plain text.
     */
    private void saveInfo(String username, String account, String token, String userCode) {
        String accountAes = "";
        String tokenAES = "";
        String userCodeAES = "";

        mUserInfoSP.getBoolean("rememberme", false);
        SharedPreferences.Editor editor = mUserInfoSP.edit();
            try {
                // encrypt token
                tokenAES = AESUtility.encrypt(token);
                editor.putString("token", tokenAES);

                accountAes = AESUtility.encrypt(account);
                editor.putString("account", accountAes);

                // encrypt userCode
                userCodeAES = AESUtility.encrypt(userCode);
                editor.putString("usercode", userCodeAES);
            } catch (Exception e) {
                e.printStackTrace();
            }

            editor.putString("username", username);
            // commit writes synchronously, so the stored values are in place before processResult
            // starts MainActivity.
            editor.commit();

            if (Constants.DBG) Log.d(TAG, "Save AccountAES(" + accountAes + "), username(" + username + "), tokenAES(" + tokenAES + "), userid(" + userCodeAES + ")");
    }

    private void saveToken(String token) {
        if (Constants.DBG) Log.d(TAG, "Token: <hidden>");
        mUserInfoSP.edit().putString("token", Utility.encryptMD5(token)).commit();
    }

    /**
     * Used for local input warnings, while server results go through UIHelper. The empty listener
     * is enough because the builder dismisses the dialog on any button tap.
     */
    private void showMessageDialog(String title, String message) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(getResources().getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.show();
    }

    /**
     * The START message shows the waiting cursor; both FINISHED and no-internet dismiss it before
     * any message dialog is shown.
     */
    private class LoginHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG) Log.d(TAG, "MSG_TASK_START");
                    mUIHelper.showWaitingCursor();
                    break;
                case HttpConnectionTask.MSG_TASK_FINISHED:
                    if (Constants.DBG) Log.d(TAG, "MSG_TASK_FINISHED");
                    mUIHelper.dismissWaitingCursor();

                    // The reply arrives as a Parcelable under "httpResponseParcelable". Only HTTP
                    // 200 goes on to processResult, client and gateway timeouts share their own
                    // message, and every other code, 1001 included, shows the generic error.
                    HttpResponse httpResponse = msg.getData().getParcelable("httpResponseParcelable");
                    int statusCode = httpResponse.getStatusCode();
                    switch(statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(httpResponse);
                            break;
                        case 1001:
                            mUIHelper.showMessageDialog(getResources().getString(R.string.title_login_fail), getResources().getString(R.string.msg_unknown_error));
                            break;
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            mUIHelper.showMessageDialog(getResources().getString(R.string.title_login_fail), getResources().getString(R.string.msg_connection_timeout));
                            break;
                        default:
                            mUIHelper.showMessageDialog(getResources().getString(R.string.title_login_fail), getResources().getString(R.string.msg_unknown_error));
                            break;
                    }
                    break;
                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    mUIHelper.dismissWaitingCursor();
                    mUIHelper.showMessageDialog(getResources().getString(R.string.title_login_fail), getResources().getString(R.string.msg_internet_not_available));
                    break;
            }
        }

        private void processResult(HttpResponse response) {
            // The server's "status" field decides the outcome, and any value other than "1" counts
            // as a failure; switching on a null String throws NullPointerException, so the field
            // must be present.
            String resultStatus = response.getValue("status");
            if (Constants.DBG) Log.d(TAG, "result status: " + resultStatus);
            switch (resultStatus) {
                case "1":
                    if (Constants.DBG) Log.d(TAG, "RESPONSE_VALUE_STATUS_SUCCESS");
                    // Most of these fields are only logged; the user name, user code and token are
                    // the ones saved.
                    String userInfo_account = response.getValue("userinfo", "account");
                    String userInfo_userCode = response.getValue("userinfo", "user_code");
                    String userInfo_userId = response.getValue("userinfo", "user_id");
                    String userInfo_userName = response.getValue("userinfo", "user_name");
                    String userInfo_userEmail = response.getValue("userinfo", "user_email");
                    String userInfo_walletAddr = response.getValue("userinfo", "IOEX");
                    String userInfo_contributionAccount = response.getValue("userinfo", "GAS");
                    String userInfo_token = response.getValue("userinfo", "token");
                    String userInfo_sessionId = response.getValue("userinfo", "session");

                    if (Constants.DBG) Log.d(TAG, "account: " + userInfo_account);
                    if (Constants.DBG) Log.d(TAG, "userCode: " + userInfo_userCode);
                    if (Constants.DBG) Log.d(TAG, "userId: " + userInfo_userId);
                    if (Constants.DBG) Log.d(TAG, "userName: " + userInfo_userName);
                    if (Constants.DBG) Log.d(TAG, "userEmail: " + userInfo_userEmail);
                    if (Constants.DBG) Log.d(TAG, "walletAddr: " + userInfo_walletAddr);
                    if (Constants.DBG) Log.d(TAG, "contributionAccount: " + userInfo_contributionAccount);
                    if (Constants.DBG) Log.d(TAG, "token: <hidden>");
                    if (Constants.DBG) Log.d(TAG, "sessionId: <hidden>");

                    // The reply is accepted only if its token equals SHA-256 of session id + user
                    // code + MD5 of a fixed seed string, joined in that order; on a mismatch the
                    // user sees an invalid account or password message and nothing is saved.
                    String computedToken = Utility.encryptSHA256(userInfo_sessionId + userInfo_userCode + Utility.encryptMD5("APP_TOKEN_SEED_PLACEHOLDER"));
                    if (Constants.DBG) Log.d(TAG, "computedToken: <hidden>");
                    if (!userInfo_token.equals(computedToken)) {
                        mUIHelper.showMessageDialog( getResources().getString(R.string.title_login_fail), getResources().getString(R.string.msg_invalid_account_password));
                    } else {
                        saveInfo(userInfo_userName, mAccount, userInfo_token, userInfo_userCode);
                        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the stack
                        // instead of creating another, and finish removes the login screen so back
                        // does not return to it.
                        startActivity(new Intent(LoginActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        finish();
                    }

                    break;
                default:
                    if (Constants.DBG) Log.d(TAG, getResources().getString(R.string.msg_unknown_error));
                    mUIHelper.showMessageDialog( getResources().getString(R.string.title_login_fail), getResources().getString(R.string.msg_unknown_error));
                    break;
            }
        }
    }
}
