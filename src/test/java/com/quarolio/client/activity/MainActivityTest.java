/*
 * Drives the app's shell under Robolectric: launcher routing on first use, the Home tiles, the
 * drawer, the toolbar, back handling and the warning dialog that Home shows. Each test starts a
 * fresh AppTestSupport, and usually a MainActivity from it. signIn seeds the preferences the
 * drawer reads, and dismissWarning clears the "mainWarning" dialog that otherwise sits over Home.
 * start builds whichever activity an Intent names, so a chain of screens can be followed from the
 * launcher onward. settle runs after each step, so posted work finishes before the checks.
 */
package com.quarolio.client.activity;

import static com.quarolio.client.AppTestSupport.carrierMgrOf;
import static com.quarolio.client.AppTestSupport.click;
import static com.quarolio.client.AppTestSupport.currentScreen;
import static com.quarolio.client.AppTestSupport.nextScreen;
import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.R;
import com.quarolio.client.common.AESUtility;
import com.quarolio.client.fragment.APPInfoHomeFragment;
import com.quarolio.client.fragment.HomeFragment;
import com.quarolio.client.fragment.SettingsHomeFragment;
import com.quarolio.client.xtalk.FriendSettingHomeFragment;
import com.quarolio.client.xtalk.XTalkPermissionCheckDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The app's start and shell: first use, Home, the drawer and toolbar, back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void launcherShowsGuideOnFirstUseAndHomeAfterDone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is found by resolving MAIN/LAUNCHER for this package, so the test
        // follows whatever the manifest declares; the first match is taken.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(context, found.get(0).activityInfo.name);

        Activity first = start(launch);
        // On first use the launcher screen finishes at once and passes on to the guide.
        assertTrue(first.isFinishing());
        Activity guide = start(nextScreen(first));
        assertTrue(guide instanceof GuideActivity);

        // Four "next" clicks reach the last page, and "done" must store firstuse as false before
        // starting the main screen.
        for (int i = 0; i < 4; i++) {
            click(guide, com.github.paolorotolo.appintro.R.id.next);
        }
        click(guide, com.github.paolorotolo.appintro.R.id.done);

        assertTrue(guide.isFinishing());
        assertFalse(context.getSharedPreferences("userinfo", 0).getBoolean("firstuse", true));
        Activity main = start(nextScreen(guide));
        assertTrue(main instanceof MainActivity);
        assertFalse(main.isFinishing());
        assertTrue(currentScreen((MainActivity) main) instanceof HomeFragment);
    }

    @Test
    public void homeTileOpensItsScreenWithItsDialog() throws Exception {
        // The Home tile opens the friend-setting screen under its tag and shows the
        // permission-check dialog under "xtalkPC", filled from the stored account and the
        // carrier's own id.
        signIn("Alice", "alice@example.com");
        MainActivity activity = app.startMainActivity();

        click(activity, R.id.xtalk_btn);

        Fragment screen = currentScreen(activity);
        assertTrue(screen instanceof FriendSettingHomeFragment);
        assertEquals("tag_friend_setting_home", screen.getTag());
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("xtalkPC");
        assertTrue(dialog instanceof XTalkPermissionCheckDialog);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("alice@example.com", text(dialog.getDialog().findViewById(R.id.account)));
        assertEquals(carrierMgrOf(activity).getSelfId(), text(dialog.getDialog().findViewById(R.id.id)));

        // Pressing start dismisses the dialog, after which the fragment has no dialog left.
        dialog.getDialog().findViewById(R.id.start_pc_btn).performClick();
        settle();
        assertNull(dialog.getDialog());
    }

    @Test
    public void drawerShowsTheUserAndItsEntryOpensItsScreen() throws Exception {
        signIn("Alice", "alice@example.com");
        MainActivity activity = app.startMainActivity();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // onMenuClicked is called directly with the toolbar view to open the drawer.
        activity.onMenuClicked(activity.findViewById(R.id.toolbar));
        settle();
        assertEquals("Alice", text(activity, R.id.user_name));
        assertEquals("alice@example.com", text(activity, R.id.user_account));

        click(activity, R.id.app_info);

        assertTrue(currentScreen(activity) instanceof APPInfoHomeFragment);
        // Choosing a drawer entry also closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // back with the drawer open (shown at once: no frames are drawn here) only closes it
        drawer.openDrawer(GravityCompat.START, false);
        // If back were not swallowed by the open drawer, it would leave the app-info screen for
        // Home.
        activity.onBackPressed();
        settle();
        assertTrue(currentScreen(activity) instanceof APPInfoHomeFragment);
    }

    @Test
    public void toolbarLogoGoesHomeAndMenuShowsTheVersion() throws Exception {
        // Ticking don't-show keeps the warning from returning; the wallet entry leaves Home so the
        // logo has somewhere to return from.
        MainActivity activity = app.startMainActivity();
        dismissWarning(activity, true);
        click(activity, R.id.wallet);

        click(activity, R.id.toolbar_logo);
        assertTrue(currentScreen(activity) instanceof HomeFragment);

        // clickMenuItem returns true only when the activity handled the item; the version is then
        // shown as a toast.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_version));
        settle();
        assertEquals("1.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesHomeAndAsksBeforeExitAtHome() throws Exception {
        MainActivity activity = app.startMainActivity();
        // Dismissed without ticking, so the warning returns on the new Home and is dismissed again
        // below.
        dismissWarning(activity, false);
        click(activity, R.id.app_settings);
        assertTrue(currentScreen(activity) instanceof SettingsHomeFragment);

        activity.onBackPressed();
        settle();
        assertTrue(currentScreen(activity) instanceof HomeFragment);
        dismissWarning(activity, false);

        // Back at Home does not leave; it asks with the exit dialog, and its positive button
        // starts ExitActivity.
        activity.onBackPressed();
        settle();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(activity.getString(R.string.exit_dialog_msg), shadowOf(exit).getMessage().toString());

        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(ExitActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void warningComesBackUntilDontShowIsTicked() throws Exception {
        MainActivity activity = app.startMainActivity();

        // The first Home is dismissed without ticking, the next Home still shows the warning
        // (dismissWarning asserts it), and that one is ticked, so the third Home has none.
        dismissWarning(activity, false);
        goHomeFrom(activity, R.id.app_info);
        dismissWarning(activity, true);
        goHomeFrom(activity, R.id.app_info);

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("mainWarning"));
    }

    @Test
    public void statusLightShowsCarrierWithoutInternet() throws Exception {
        MainActivity activity = app.startMainActivity();
        dismissWarning(activity, true);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no internet; the new Home reached below picks the
        // carrier-only light from that state.
        shadowOf(cm).setActiveNetworkInfo(null);

        goHomeFrom(activity, R.id.app_info);

        ImageView light = activity.findViewById(R.id.status_light);
        assertEquals(R.drawable.ic_self_carrier_only, shadowOf(light.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void carrierStatusAfterLeavingHomeDoesNotReachTheOldHome() throws Exception {
        MainActivity activity = app.startMainActivity();
        dismissWarning(activity, true);
        goHomeFrom(activity, R.id.app_info);
        // Home is left for app info before the broadcast with status value 26, so only the Home
        // left behind could react, and the screen must stay app info.
        click(activity, R.id.app_info);

        Intent status = new Intent("carrier_msg_broadcast_receiver_intent_filter");
        status.putExtra("extra_msg", 26);
        activity.sendBroadcast(status);
        settle();

        assertTrue(currentScreen(activity) instanceof APPInfoHomeFragment);
    }

    private static void signIn(String name, String account) throws Exception {
        // Username is stored plain and account AES-encrypted, as login stores them; no token or
        // usercode is written.
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit()
                .putString("username", name).putString("account", AESUtility.encrypt(account)).commit();
    }

    /** Leaves the screen the drawer entry opens with back, which returns to a new Home. */
    private static void goHomeFrom(MainActivity activity, int drawerEntry) {
        // Back from a drawer screen must return to Home, which the assertion checks.
        click(activity, drawerEntry);
        activity.onBackPressed();
        settle();
        assertTrue(currentScreen(activity) instanceof HomeFragment);
    }

    private static void dismissWarning(MainActivity activity, boolean dontShow) {
        // Fails the test when the warning is absent; the don't-show box is ticked before the start
        // button is pressed.
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("mainWarning");
        assertNotNull("warning dialog not shown", warning);
        if (dontShow) {
            ((CheckBox) warning.getDialog().findViewById(R.id.not_show)).setChecked(true);
        }
        warning.getDialog().findViewById(R.id.start_pc_btn).performClick();
        settle();
    }

    private static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The activity is built with the Intent itself so its extras arrive, then settled before
        // returning.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }
}
