/*
 * Runs a two-step password reset against the server, with mAccount deciding the step: null means
 * the request step, and a value means the reset step. Both steps post a parameter map through
 * HttpConnectionTask, whose messages return to MyHandler on the main thread. The handler shows and
 * hides a waiting cursor, turns HTTP statuses into dialogs, and passes a 200 response to the
 * result method of the current step. A successful reset finishes the activity.
 */
package com.quarolio.client.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.common.Utility;
import com.quarolio.client.network.HttpConnectionTask;
import com.quarolio.client.network.HttpResponse;
import com.quarolio.client.ui.OnBtnClickListener;
import com.quarolio.client.ui.UIHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Forgotten password. Without arguments it asks for the account and has a verification code sent
 * to it; once sent, it is replaced by a new instance holding the account (tag
 * TAG_FORGET_PASSWORD_RESET), which takes the code and a new password and resets the password.
 */
public class ForgetPwdVerifyFragment extends BaseFragment {
    private static final String TAG = "ForgetPwdVerifyFragment";
    /**
     * Bundle key for the account; its presence switches a new instance into the reset step.
     */
    private static final String ARG_ACCOUNT = "arg_account";

    private EditText mAccountET;
    private EditText mCodeET;
    private EditText mPasswordET;

    private String mAccount;
    private UIHelper mUIHelper;
    /**
     * Created on the main thread in onCreateView, so its messages are handled there, where views
     * may be touched.
     */
    private MyHandler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forget_pwd_verify, container, false);

        mUIHelper = new UIHelper(getContext());
        mHandler = new MyHandler();
        // No arguments, or no account among them, selects the request step.
        mAccount = getArguments() == null ? null : getArguments().getString(ARG_ACCOUNT);

        mAccountET = view.findViewById(R.id.forget_pwd_account_et);
        mCodeET = view.findViewById(R.id.forget_pwd_code_et);
        mPasswordET = view.findViewById(R.id.forget_pwd_password_et);

        // Only the current step's button gets a listener.
        if (mAccount == null) {
            view.findViewById(R.id.forget_pwd_send_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendVerification();
                }
            });
        } else {
            // Hides the account input, shows the code and password inputs, and names the account
            // the code went to.
            view.findViewById(R.id.forget_pwd_account_group).setVisibility(View.GONE);
            view.findViewById(R.id.forget_pwd_reset_group).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.forget_pwd_code_sent_tv))
                    .setText(getResources().getString(R.string.forget_pwd_code_sent, mAccount));
            view.findViewById(R.id.forget_pwd_reset_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetPassword();
                }
            });
        }
        return view;
    }

    private void sendVerification() {
        String account = mAccountET.getText().toString();
        // Only an empty string is refused; spaces are sent as typed.
        if (account.equals("")) {
            mUIHelper.showMessageDialog(getResources().getString(R.string.msg_title_warning),
                    getResources().getString(R.string.msg_empty_account));
            return;
        }
        // Stored on the handler, so the result dialog and the next step use the account actually
        // sent, even if the field is edited while the request runs.
        mHandler.mRequestedAccount = account;

        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.JSON_KEY_ACCOUNT, account);
        // Runs asynchronously and reports back through mHandler with the message codes handled in
        // MyHandler.
        new HttpConnectionTask(getActivity(), mHandler, Constants.URL_SEND_VERIFICATION, params).execute();
    }

    private void resetPassword() {
        String code = mCodeET.getText().toString();
        String password = mPasswordET.getText().toString();
        // The code is checked before the password, so when both are empty only the code warning
        // shows.
        if (code.equals("")) {
            mUIHelper.showMessageDialog(getResources().getString(R.string.msg_title_warning),
                    getResources().getString(R.string.msg_empty_verification_code));
            return;
        }
        if (password.equals("")) {
            mUIHelper.showMessageDialog(getResources().getString(R.string.msg_title_warning),
                    getResources().getString(R.string.msg_empty_password));
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // mAccount comes from the arguments, which is the account the code was sent to, not
        // anything typed on this screen.
        params.put(Constants.JSON_KEY_ACCOUNT, mAccount);
        params.put(Constants.JSON_KEY_VERIFICATION, code);
        // The server receives the lowercase hex MD5 of the new password, never the typed text.
        params.put(Constants.JSON_KEY_PASSWORD, Utility.encryptMD5(password));
        new HttpConnectionTask(getActivity(), mHandler, Constants.URL_RESET_PASSWORD, params).execute();
    }

    /** Shows the code and new-password step for the account the code was sent to. */
    private void showResetStep(String account) {
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT, account);
        ForgetPwdVerifyFragment resetFragment = new ForgetPwdVerifyFragment();
        resetFragment.setArguments(args);
        // replace removes this request-step instance from main_content, and with no back-stack
        // entry, back does not return to the request step.
        getFragmentManager().beginTransaction()
                .replace(R.id.main_content, resetFragment, Constants.TAG_FORGET_PASSWORD_RESET)
                .commit();
    }

    private class MyHandler extends Handler {
        /** The account the pending verification request was sent for. */
        private String mRequestedAccount;

        @Override
        public void handleMessage(Message msg) {
            // The title depends on the step, so a timeout or a network failure gets the matching
            // title.
            String failTitle = getResources().getString(mAccount == null
                    ? R.string.title_forget_pwd_send_fail : R.string.title_forget_pwd_reset_fail);
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG)
                        Log.d(TAG, "MSG_TASK_START");
                    // Only the start message shows the cursor; every other message dismisses it.
                    mUIHelper.showWaitingCursor();
                    break;
                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    mUIHelper.dismissWaitingCursor();
                    mUIHelper.showMessageDialog(failTitle,
                            getResources().getString(R.string.msg_internet_not_available));
                    break;
                case HttpConnectionTask.MSG_TASK_FINISHED:
                    if (Constants.DBG)
                        Log.d(TAG, "MSG_TASK_FINISHED");
                    mUIHelper.dismissWaitingCursor();

                    // The parcel carries the status code and the parsed body that the process
                    // methods read.
                    HttpResponse httpResponse = msg.getData().getParcelable(HttpConnectionTask.KEY_HTTP_RESPONSE_PARCELABLE);
                    switch (httpResponse.getStatusCode()) {
                        // Only a 200 reaches the body, where the server's own status field then
                        // decides success.
                        case HttpURLConnection.HTTP_OK:
                            if (mAccount == null) {
                                processSendResult(httpResponse);
                            } else {
                                processResetResult(httpResponse);
                            }
                            break;
                        // The client timeout (408) and the gateway timeout (504) both show the
                        // same timeout message.
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            mUIHelper.showMessageDialog(failTitle,
                                    getResources().getString(R.string.msg_connection_timeout));
                            break;
                        // 1001, like every status not listed, ends in the unknown-error message.
                        case 1001:
                        default:
                            mUIHelper.showMessageDialog(failTitle,
                                    getResources().getString(R.string.msg_unknown_error));
                            break;
                    }
                    break;
            }
        }

        private void processSendResult(HttpResponse httpResponse) {
            String resultStatus = httpResponse.getValue(Constants.JSON_KEY_RESPONSE_STATUS);
            if (Constants.DBG)
                Log.d(TAG, "send verification status: " + resultStatus);

            // The constant comes first, so a missing status (null) counts as failure instead of
            // throwing.
            if (Constants.STATUS_SUCCESS.equals(resultStatus)) {
                mUIHelper.showMessageDialog(getResources().getString(R.string.title_forget_pwd_code_sent),
                        getResources().getString(R.string.forget_pwd_code_sent, mRequestedAccount));
                // The dialog is shown before the swap, and the account that was sent, not the
                // current field text, is passed on.
                showResetStep(mRequestedAccount);
            } else {
                // Every non-success answer is reported as an unknown account.
                mUIHelper.showMessageDialog(getResources().getString(R.string.title_forget_pwd_send_fail),
                        getResources().getString(R.string.msg_forget_pwd_account_not_found));
            }
        }

        private void processResetResult(HttpResponse httpResponse) {
            String resultStatus = httpResponse.getValue(Constants.JSON_KEY_RESPONSE_STATUS);
            if (Constants.DBG)
                Log.d(TAG, "reset password status: " + resultStatus);

            if (Constants.STATUS_SUCCESS.equals(resultStatus)) {
                // Captured now because the dialog callback runs later, when the fragment may no
                // longer be attached.
                final FragmentActivity activity = getActivity();
                mUIHelper.showMessageDialog(getResources().getString(R.string.title_forget_pwd_reset_success),
                        getResources().getString(R.string.msg_forget_pwd_reset_success), new OnBtnClickListener() {
                            @Override
                            public void onConfirmClick() {
                                // back to the login screen, which started this one
                                activity.finish();
                            }
                        });
            } else {
                // Every non-success answer here is shown as a wrong code, whatever the server's
                // reason. The inputs stay as typed, so the user can try again.
                mUIHelper.showMessageDialog(getResources().getString(R.string.title_forget_pwd_reset_fail),
                        getResources().getString(R.string.msg_forget_pwd_wrong_code));
            }
        }
    }
}
