/*
 * Runs the sign-up screen: a send click reads three text fields, checks them in a fixed order, and
 * posts the account with an MD5 digest of the password through HttpConnectionTask. The task's
 * progress and result messages come back to SignUpHandler on the main thread. The terms checkbox
 * stores its state in the "userinfo" preferences, and sending is refused until that flag is true.
 * A success status opens a non-cancelable card dialog whose tap moves to LoginActivity and closes
 * this screen, while every failure path shows a message dialog through UIHelper. The terms and
 * privacy links each open a WebView dialog with a spinner that hides when the page finishes.
 */
package com.quarolio.client.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.common.Utility;
import com.quarolio.client.network.HttpConnectionTask;
import com.quarolio.client.network.HttpResponse;
import com.quarolio.client.ui.UIHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpActivity extends BaseActivity {
	
	private static final String TAG = "SignUpActivity";
	
	
	private EditText mAccountET, mPasswordET, mRePasswordET;
	/**
	 * Snapshot of the three fields, taken again at each send click and overwritten on every
	 * attempt.
	 */
	private String mAccount , mPassword , mRePassword;
	/**
	 * Holds the agreeterms flag, which onAgreeTermsClicked writes and the send check reads, so
	 * agreement is kept across launches of the screen.
	 */
	private SharedPreferences mUserInfoSP;
	private UIHelper mUIHelper;
	/**
	 * Created in onCreate, so it is bound to the main looper and receives HttpConnectionTask
	 * messages there.
	 */
	private SignUpHandler mHandler;
	private TextView mPrivacyPolicyandTermsofServiceTV;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		mUIHelper = new UIHelper(this);
		mHandler = new SignUpHandler();
		mUserInfoSP = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		
		mAccountET = (EditText)findViewById(R.id.account_et);
		mPasswordET = (EditText)findViewById(R.id.password_et);
		mRePasswordET = (EditText)findViewById(R.id.re_password_et);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Replaces the stored intent so later getIntent calls see the newest one, not the one that
	    // first created the activity.
	    setIntent(intent);
	}
	public void onServiceTermsClicked(View view)
	{
		if (Constants.DBG)
			Log.d(TAG, "onServiceTermsClicked");
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_webview);
		final WebView webView = (WebView)dialog.findViewById(R.id.webview);
		final ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.progressBar);
		webView.setWebViewClient(new WebViewClient(){
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			// Hides the spinner once loading completes; onPageStarted only defers to the default
			// behaviour.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(Utility.updateUrlLanguage("https://www.signup-service.example/terms"));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.GRAY));
		dialog.show();
	}
	/**
	 * Same dialog as onServiceTermsClicked, loading the privacy page instead.
	 */
	public void onPrivacyPolicyClicked(View view)
	{
		if (Constants.DBG)
			Log.d(TAG, "onPrivacyPolicyClicked");
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_webview);
		final WebView webView = (WebView)dialog.findViewById(R.id.webview);
		final ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.progressBar);
		webView.setWebViewClient(new WebViewClient(){
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(Utility.updateUrlLanguage("https://www.signup-service.example/privacy"));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.GRAY));
		dialog.show();
	}
	public void onSendBtnClicked(View view)
	{
		mAccount = mAccountET.getText().toString();
		mPassword = mPasswordET.getText().toString();
		mRePassword = mRePasswordET.getText().toString();
		// Checks run in a fixed order and stop at the first failure, so only one warning shows;
		// for example, an empty account with mismatched passwords reports only the empty account.
		if (mAccount.equals(""))
		{
			showMessageDialog(getResources().getString(R.string.msg_title_warning), getResources().getString(R.string.msg_empty_account));
			return;
		}
		
		if (mPassword.equals(""))
		{
			showMessageDialog(getResources().getString(R.string.msg_title_warning), getResources().getString(R.string.msg_empty_password));
			return;
		}
			
		if (mRePassword.equals(""))
		{
			// Uses the retype field's hint string as the warning text.
			showMessageDialog(getResources().getString(R.string.msg_title_warning), getResources().getString(R.string.signup_re_password_hint));
			return;
		}			
		
		// Format is checked only after all three fields are non-empty.
		if (!isEmailValid(mAccount))
		{
			showMessageDialog(getResources().getString(R.string.msg_title_warning), getResources().getString(R.string.msg_invalid_email_format));
			return;
		}			
		
		if (!mPassword.equals(mRePassword))
		{
			showMessageDialog(getResources().getString(R.string.msg_title_warning), getResources().getString(R.string.msg_password_inconsistent));
			return;
		}			
		
		// Reads the stored flag rather than the checkbox, and defaults to false when
		// onAgreeTermsClicked has never run.
		if (mUserInfoSP.getBoolean("agreeterms", false) == false)
		{
			showMessageDialog(getResources().getString(R.string.msg_title_warning), getResources().getString(R.string.msg_no_agree_terms));
			return;
		}			
			
		HashMap<String, String> paramMaps = new HashMap<String, String>();
		paramMaps.put("vAccount", mAccount);
		// Only the digest from Utility.encryptMD5 goes into the map; the plain password is not
		// sent.
		paramMaps.put("vPassword", Utility.encryptMD5(mPassword));
		// Runs asynchronously, so the outcome arrives later in SignUpHandler rather than as a
		// return value.
		new HttpConnectionTask(this, mHandler, "https://www.signup-service.example/doRegisterApp", paramMaps).execute();
	}
	
	public void onLoginTVClicked(View view)
	{
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivity(loginIntent);
		// Finishing keeps sign-up off the back stack once login opens.
		finish();
	}
	
	public void onAgreeTermsClicked(View view)
	{
		if (((CheckBox)view).isChecked())
		{
			// commit writes synchronously, so the flag is stored before any later send click reads
			// it.
			mUserInfoSP.edit().putBoolean("agreeterms", true).commit();
		}
		else
		{
			mUserInfoSP.edit().putBoolean("agreeterms", false).commit();
		}
	}
	
	// Return whether the email is valid or not.
	private static boolean isEmailValid(String email) {
		Pattern pattern;
		Matcher matcher;
		// Requires one or more letters, digits, underscores, dots, plus signs or hyphens, then an
		// @, then one or more letters, digits, dots, underscores or hyphens. matches() needs the
		// whole string to fit, so "a@b" passes while "a b@c" and "a@b@c" fail.
		final String EMAIL_PATTERN = "[a-zA-Z0-9_.+-]+@[a-zA-Z0-9._-]+";
		pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(email);
		return matcher.matches() ? true : false;
	}
	private void showMessageDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Closes the activity on confirm only when the title equals the file_completed
				// string; otherwise confirming just dismisses the dialog.
				if (title.equals(getResources().getString(R.string.file_completed)))
					finish();
			}
		});
		builder.show();
	}

	private void showCardViewDialog(String msg, int layout_id)
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(layout_id);
		// Back presses and outside touches don't dismiss it, so leaving goes through the card tap,
		// which always leads to login.
		dialog.setCancelable(false);
		TextView messageTV = (TextView) dialog.findViewById(R.id.msg_tv);
		messageTV.setText(msg);
		CardView cardView = (CardView)dialog.findViewById(R.id.cardview);
		cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Intent intent = new Intent(SignUpActivity.this, LoginActivity.class);
				startActivity(intent);
				// Cancels the dialog before finishing so it does not outlive the activity window.
				dialog.cancel();
				finish();
			}
		});
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.GRAY));
		dialog.show();
	}
	private class SignUpHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// START shows the waiting cursor, and both later message kinds dismiss it before
				// reporting.
				case HttpConnectionTask.MSG_TASK_START: {
					Log.d(TAG, "MSG_TASK_START");
					mUIHelper.showWaitingCursor();
					break;
				}
				case HttpConnectionTask.MSG_TASK_FINISHED: {
					Log.d(TAG, "MSG_TASK_FINISHED");
					mUIHelper.dismissWaitingCursor();
					Bundle data = msg.getData();
					// The response travels as a parcelable under the httpResponseParcelable key of
					// the message data.
					HttpResponse httpResponse = data.getParcelable("httpResponseParcelable");
					int statusCode = httpResponse.getStatusCode();
					switch (statusCode) {
						case HttpURLConnection.HTTP_OK: {
							// Only HTTP 200 leads to reading the body's status field; any other
							// code is reported as a failure without looking at the body.
							processResult(httpResponse);
							break;
						}
						// connection exception
						case 1001: {
							// Reported with the same unknown-error message as the default case.
							Log.d(TAG, "HTTP_CONNECTION_EXCEPTION");
							mUIHelper.showMessageDialog(getResources().getString(R.string.title_signup_fail),
									getResources().getString(R.string.msg_unknown_error));
							break;
						}
						// Only a gateway timeout (504) gets the timeout message; other HTTP errors
						// fall to the default case.
						case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
							Log.d(TAG, "HTTP_GATEWAY_TIMEOUT");
							mUIHelper.showMessageDialog(getResources().getString(R.string.title_signup_fail),
									getResources().getString(R.string.msg_connection_timeout));
							break;
						}
						default: {
							Log.d(TAG, "UNKNOWN_ERROR");
							mUIHelper.showMessageDialog(getResources().getString(R.string.title_signup_fail),
									getResources().getString(R.string.msg_unknown_error));
							break;
						}
					}
					break;
				}
				case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE: {
					mUIHelper.dismissWaitingCursor();
					mUIHelper.showMessageDialog(getResources().getString(R.string.title_signup_fail),
							getResources().getString(R.string.msg_internet_not_available));
					break;
				}
			}
		}

		private void processResult(HttpResponse httpResponse) {
			String result = httpResponse.getValue("status");
			Log.d(TAG, "result status : " + result);
			// Only the status string "1" counts as success, and any other value shows the generic
			// failure message.
			switch (result) {
				case "1": {
					Log.d(TAG, "RESPONSE_VALUE_STATUS_SUCCESS");
					// Success opens the check card, whose tap leads to LoginActivity.
					showCardViewDialog(getResources().getString(R.string.msg_signup_success), R.layout.dialog_check);
					break;
				}
				default: {
					mUIHelper.showMessageDialog(getResources().getString(R.string.title_signup_fail),
							getResources().getString(R.string.msg_unknown_error));
					break;
				}
			}
		}
	}
	/**
	 * Back calls exitApp from BaseActivity instead of the default back navigation.
	 */
	public void onBackPressed() { exitApp(); }

	
}
