/*
 * Drives the sign-up, login, forgotten-password, account-settings and logout screens under
 * Robolectric. Each test then checks what the screens show and what the local server and the
 * "userinfo" preferences hold afterwards. setUp gives each test a fresh AppTestSupport, which
 * tearDown closes. Most tests first register an account over HttpManager, so the screens start
 * from a known server state. The helpers post to the server endpoints, find buttons by their shown
 * string, take the next started Intent from the application shadow and read the newest dialog.
 * clickText settles pending work after each click, and waitUntil covers answers that arrive later.
 */
package com.quarolio.client.activity;

import static com.quarolio.client.AppTestSupport.carrierMgrOf;
import static com.quarolio.client.AppTestSupport.click;
import static com.quarolio.client.AppTestSupport.confirmLatestAlertDialog;
import static com.quarolio.client.AppTestSupport.form;
import static com.quarolio.client.AppTestSupport.leaveBeforeAnswers;
import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.text;
import static com.quarolio.client.AppTestSupport.type;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.AESUtility;
import com.quarolio.client.common.Utility;
import com.quarolio.client.network.HttpManager;
import com.quarolio.client.network.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sign-up, login, forgotten password, account settings and logout against the local server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Shared by the tests that register or log in over HTTP and then type the same values into the
     * screens, so both paths must agree on them.
     */
    private static final String ACCOUNT = "amy@mail.example";
    private static final String PASSWORD = "s3cret";

    /**
     * Replaced before every test and closed after it, so server and app state never carry from one
     * test to the next.
     */
    private AppTestSupport app;
    /**
     * The same preferences file the screens read and write; tests seed it before building a screen
     * and inspect the session keys in it afterwards.
     */
    private SharedPreferences userInfo;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        userInfo = RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void signUpRefusesBadEmailAndRegistersGoodOne() throws Exception {
        userInfo.edit().putBoolean("firstuse", false).commit();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The first attempt uses an address with no "@", and its dialog message is read straight
        // after clickText settles, with no waitUntil.
        type(signUp, R.id.account_et, "amy-at-mail");
        type(signUp, R.id.password_et, PASSWORD);
        type(signUp, R.id.re_password_et, PASSWORD);
        // The terms are agreed only once; the box stays ticked for the second attempt below.
        clickText(signUp, R.string.agree_terms);
        clickText(signUp, R.string.signup);
        assertEquals(signUp.getString(R.string.msg_invalid_email_format), dialogMessage());

        // Dots, a hyphen and a plus in the local part and a hyphen in the domain must all pass the
        // format check; only the account field is retyped, so both passwords and the agreement
        // carry over.
        String account = "amy.lee-x+news@mail-box.example";
        type(signUp, R.id.account_et, account);
        clickText(signUp, R.string.signup);
        // The success dialog is recognised by its cardview, because the server's answer comes
        // after the click rather than during it.
        waitUntil("sign-up answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.cardview) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(signUp.getString(R.string.msg_signup_success), text(done.findViewById(R.id.msg_tv)));

        // Clicking the card must start LoginActivity and finish sign-up; the new account is then
        // proven by a direct HTTP login returning status "1".
        done.findViewById(R.id.cardview).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(signUp.isFinishing());
        assertEquals("1", login(account, PASSWORD).getValue("status"));
    }

    @Test
    public void termsOpenInDialogWebView() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The expected URL goes through Utility.updateUrlLanguage just as the screen's URL does,
        // so the comparison holds whatever language rewrite that method applies.
        clickText(signUp, R.string.terms_of_service);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.webview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(Utility.updateUrlLanguage("https://www.signup-service.example/terms"),
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loginStoresSessionAndReturnsToMainWrongPasswordDoesNot() throws Exception {
        register(ACCOUNT, PASSWORD);
        MainActivity main = app.startMainActivity();
        // The login screen is built from the Intent that logout started, so it receives whatever
        // extras the app passes.
        main.findViewById(R.id.logout_btn).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();

        type(login, R.id.account_et, ACCOUNT);
        // The wrong-password case: no token may be stored ("" is the default read back), no
        // activity may start, and the screen must stay open.
        type(login, R.id.password_et, "wrong");
        clickText(login, R.string.login);
        // The wait asks for an AlertDialog specifically, because the latest dialog may still be
        // one of another type until the answer arrives.
        waitUntil("login answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(login.getString(R.string.title_login_fail), dialogTitle());
        assertEquals("", userInfo.getString("token", ""));
        assertNull(nextStarted());
        assertFalse(login.isFinishing());

        // The same screen is retried with the right password; success is detected by the activity
        // finishing.
        type(login, R.id.password_et, PASSWORD);
        clickText(login, R.string.login);
        waitUntil("login done", login::isFinishing);

        Intent back = nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Account, usercode and token are stored AES-encrypted and decrypted here, while username
        // is stored as plain text.
        assertEquals(ACCOUNT, AESUtility.decrypt(userInfo.getString("account", "")));
        assertEquals("amy", userInfo.getString("username", ""));
        // The stored usercode is checked by asking the server for that member's info; the account
        // it returns must match.
        HttpResponse member = memberInfo(AESUtility.decrypt(userInfo.getString("usercode", "")));
        assertEquals(ACCOUNT, member.getValue("userinfo", "account"));
        String token = AESUtility.decrypt(userInfo.getString("token", ""));
        assertEquals(64, token.length());
    }

    @Test
    public void resetPasswordThenLogInWithNewOne() throws Exception {
        register(ACCOUNT, PASSWORD);
        app.startMainActivity();
        // Built without an Intent; the forgotten-password link on it starts ForgetPwdActivity,
        // which is then built from that Intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        clickText(login, R.string.forgot_password);
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class, nextStarted()).setup().get();

        type(forget, R.id.forget_pwd_account_et, ACCOUNT);
        // Sending the code swaps in the reset step, found by the TAG_FORGET_PASSWORD_RESET
        // fragment; the code-sent alert is confirmed before typing.
        forget.findViewById(R.id.forget_pwd_send_btn).performClick();
        waitUntil("reset step", () -> forget.getSupportFragmentManager()
                .findFragmentByTag(Constants.TAG_FORGET_PASSWORD_RESET) != null);
        assertEquals(forget.getString(R.string.title_forget_pwd_code_sent), dialogTitle());
        confirmLatestAlertDialog();

        // The code is read from the server's own record for this account, so the test never
        // depends on its value.
        type(forget, R.id.forget_pwd_code_et, app.server.getVerificationCode(ACCOUNT));
        type(forget, R.id.forget_pwd_password_et, "n3w-secret");
        forget.findViewById(R.id.forget_pwd_reset_btn).performClick();
        // dialogTitle returns null until an alert with a title exists, and calling equals on the
        // expected string keeps that null harmless while polling.
        waitUntil("reset answer", () -> forget.getString(R.string.title_forget_pwd_reset_success).equals(dialogTitle()));
        confirmLatestAlertDialog();
        assertTrue(forget.isFinishing());

        // The login activity built earlier is reused; only the new password may log in now.
        type(login, R.id.account_et, ACCOUNT);
        type(login, R.id.password_et, "n3w-secret");
        clickText(login, R.string.login);
        waitUntil("login done", login::isFinishing);
        assertEquals(ACCOUNT, AESUtility.decrypt(userInfo.getString("account", "")));
    }

    @Test
    public void wrongVerificationCodeKeepsOldPassword() throws Exception {
        register(ACCOUNT, PASSWORD);
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        type(forget, R.id.forget_pwd_account_et, ACCOUNT);
        forget.findViewById(R.id.forget_pwd_send_btn).performClick();
        // Here the reset step is detected by its reset button being shown, rather than by the
        // fragment tag.
        waitUntil("reset step", () -> forget.findViewById(R.id.forget_pwd_reset_btn) != null
                && forget.findViewById(R.id.forget_pwd_reset_btn).isShown());
        confirmLatestAlertDialog();

        String code = app.server.getVerificationCode(ACCOUNT);
        // Picks a code sure to differ from the real one: "000001" when the real code is "000000",
        // otherwise "000000".
        type(forget, R.id.forget_pwd_code_et, code.equals("000000") ? "000001" : "000000");
        type(forget, R.id.forget_pwd_password_et, "n3w-secret");
        forget.findViewById(R.id.forget_pwd_reset_btn).performClick();
        waitUntil("reset answer", () -> forget.getString(R.string.title_forget_pwd_reset_fail).equals(dialogTitle()));

        assertEquals(forget.getString(R.string.msg_forget_pwd_wrong_code), dialogMessage());
        assertFalse(forget.isFinishing());
        // The old password still logs in over HTTP, so the failed reset left it unchanged.
        assertEquals("1", login(ACCOUNT, PASSWORD).getValue("status"));
    }

    @Test
    public void forgetPasswordScreenTurnedKeepsOneVerifyStep() {
        // recreate rebuilds the activity as a configuration change does; exactly one fragment may
        // sit in main_content, so the restored one is not doubled by another added on creation.
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().recreate().get();
        assertEquals(1, forget.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.main_content).count());
    }

    @Test
    public void unregisteredAccountGetsNoVerificationCode() throws Exception {
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        // An account never registered on the server: sending must fail with the not-found message,
        // and the reset step must never be added.
        type(forget, R.id.forget_pwd_account_et, "nobody@mail.example");
        forget.findViewById(R.id.forget_pwd_send_btn).performClick();
        waitUntil("send answer", () -> forget.getString(R.string.title_forget_pwd_send_fail).equals(dialogTitle()));

        assertEquals(forget.getString(R.string.msg_forget_pwd_account_not_found), dialogMessage());
        assertNull(forget.getSupportFragmentManager().findFragmentByTag(Constants.TAG_FORGET_PASSWORD_RESET));
    }

    @Test
    public void accountSettingsShowsMemberFieldsFromServer() throws Exception {
        register(ACCOUNT, PASSWORD);
        // The session is written as LoginActivity would write it, so the main screen starts signed
        // in without driving the login screen.
        storeSession(login(ACCOUNT, PASSWORD));
        MainActivity main = app.startMainActivity();
        CarrierMgr carrierMgr = carrierMgrOf(main);

        main.findViewById(R.id.account_setting).performClick();
        // The wait ends only once the member-id edit control exists and is hidden.
        waitUntil("member info", () -> main.findViewById(R.id.member_id_edit) != null
                && main.findViewById(R.id.member_id_edit).getVisibility() == View.GONE);

        assertEquals(ACCOUNT, text(main, R.id.account_value));
        // "1" and "0" are the values the server answers for the single account registered in this
        // test.
        assertEquals("1", text(main, R.id.user_id_value));
        assertEquals("amy", text(main, R.id.user_name_value));
        assertEquals(ACCOUNT, text(main, R.id.user_email_value));
        assertEquals("0", text(main, R.id.contribution_gas_account_value));
        // The device id and address come from this activity's CarrierMgr, not from the server.
        assertEquals(carrierMgr.getSelfId(), text(main, R.id.device_id_value));
        assertEquals(carrierMgr.getSelfAddress(), text(main, R.id.device_address_value));

        main.findViewById(R.id.device_address_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the device address on the clipboard behind a fixed prefix.
        assertEquals("ifri$@" + carrierMgr.getSelfAddress(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void memberInfoAnsweredAfterLeavingAccountSettingsIsDropped() throws Exception {
        register(ACCOUNT, PASSWORD);
        storeSession(login(ACCOUNT, PASSWORD));
        // the screen asks for the member info as it shows, and is left before the answer
        leaveBeforeAnswers(app.startMainActivity(), R.id.account_setting);
    }

    @Test
    public void logoutClearsSession() throws Exception {
        register(ACCOUNT, PASSWORD);
        storeSession(login(ACCOUNT, PASSWORD));
        MainActivity main = app.startMainActivity();
        // Before logout, the drawer header shows the stored name and the decrypted account.
        assertEquals("amy", text(main, R.id.user_name));
        assertEquals(ACCOUNT, text(main, R.id.user_account));

        click(main, R.id.logout_btn);

        // Logout removes username, usercode and token but keeps account, which is why the login
        // screen below is prefilled with it.
        assertFalse(userInfo.contains("username"));
        assertFalse(userInfo.contains("usercode"));
        assertFalse(userInfo.contains("token"));
        assertTrue(main.isFinishing());
        // the login screen now stays instead of passing straight on to MainActivity
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();
        // The login screen built from logout's Intent must not finish on its own.
        assertFalse(login.isFinishing());
        assertEquals(ACCOUNT, text(login, R.id.account_et));
    }

    // --- helpers ---

    private void register(String account, String password) {
        // Posts the account with the MD5 of the password and fails the test unless status is "1",
        // so an account already registered shows up here.
        assertEquals("1", new HttpManager().performPost("https://www.signup-service.example/doRegisterApp",
                form("vAccount", account, "vPassword", Utility.encryptMD5(password))).getValue("status"));
    }

    private HttpResponse login(String account, String password) {
        // Returns the raw response so callers can check status or pass it on to storeSession;
        // "vUID" is a fixed value.
        return new HttpManager().performPost("https://www.login-service.example/doLoginApp",
                form("vAccount", account, "vPassword", Utility.encryptMD5(password), "vUID", "test-uid"));
    }

    private HttpResponse memberInfo(String userCode) {
        // The user code goes in the path, and the form is empty.
        return new HttpManager().performPost("https://www.service.example/getMemberInfoDevice/" + userCode, form());
    }

    /** What LoginActivity stores on a successful login. */
    private void storeSession(HttpResponse login) throws Exception {
        // Refuses a failed login first; then token, account and usercode are AES-encrypted,
        // username is stored plain, and commit writes synchronously so a screen built next reads
        // the values.
        assertEquals("1", login.getValue("status"));
        userInfo.edit()
                .putString("token", AESUtility.encrypt(login.getValue("userinfo", "token")))
                .putString("account", AESUtility.encrypt(login.getValue("userinfo", "account")))
                .putString("usercode", AESUtility.encrypt(login.getValue("userinfo", "user_code")))
                .putString("username", login.getValue("userinfo", "user_name"))
                .commit();
    }

    private static Intent nextStarted() {
        // Each call takes one started Intent off the shadow's queue and returns null when none is
        // left, which is how the wrong-password case proves nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Clicks the view showing the given string, as the layouts give these buttons no id. */
    private static void clickText(Activity activity, int stringId) {
        // Searches the whole window from the decor view, so views in any nested layout are found.
        View view = findByText(activity.getWindow().getDecorView(), activity.getString(stringId));
        assertNotNull("no view showing " + activity.getResources().getResourceEntryName(stringId), view);
        view.performClick();
        // Runs the work the click posted before the caller asserts anything.
        settle();
    }

    private static View findByText(View view, String text) {
        // EditTexts are skipped so typed text equal to a label never matches; contentEquals
        // compares a styled CharSequence by its characters. The search is depth-first, and the
        // first match in child order wins.
        if (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or no appcompat alert title, so waitUntil
        // conditions can poll it before an alert appears.
        TextView title = dialog == null ? null : dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static String dialogMessage() {
        // Assumes a latest dialog with a framework message view exists; it throws otherwise, so it
        // is only used once a dialog is sure to be showing.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
