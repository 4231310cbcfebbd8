/*
 * Drives the X-Surfing screen of MainActivity under Robolectric against a SurfingDeviceNode that
 * joins the carrier network, covering device invitations, host selection, saving the app list and
 * the VPN switch. The private helpers build on each other: openXSurfing gets past the check
 * dialog, acceptDevice starts the device node and accepts its invitation, and openWithHostAndApp
 * then selects that device as host and ticks the browser on the Apps tab. Tests share static state
 * such as Constants.VPN_CONNECTED, Constants.SurfingAppList and SurfingMgr.INSTANCE, so setUp and
 * tearDown reset the VPN flag and stop any device node that was started. Carrier and server
 * replies arrive asynchronously, so every check that depends on them waits through waitUntil
 * instead of asserting at once.
 */
package com.quarolio.client.xsurfing;

import static com.quarolio.client.AppTestSupport.carrierMessageBroadcast;
import static com.quarolio.client.AppTestSupport.click;
import static com.quarolio.client.AppTestSupport.currentScreen;
import static com.quarolio.client.AppTestSupport.defaultNamedDeviceRow;
import static com.quarolio.client.AppTestSupport.row;
import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.text;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.stubs.surfing.SurfingDeviceNode;

import org.ioex.carrier.VpnClientConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** X-Surfing, reached from Home's X-Surfing tile, with a surfing device stand-in on the carrier network. */
@RunWith(RobolectricTestRunner.class)
public class XSurfingTest {
    /**
     * Package and label of the launcher app that installLauncherApp registers; tickBrowserAndSave
     * finds its row by BROWSER, and the saved-list and server-log checks compare against both
     * values.
     */
    private static final String BROWSER_PACKAGE = "org.example.browser";
    private static final String BROWSER = "Browser";

    private AppTestSupport app;
    private MainActivity activity;
    private IoexClientApp ioexApp;
    private CarrierMgr carrierMgr;
    /**
     * Set only by acceptDevice, or by the restart in vpnRequestThatFailsTurnsTheSwitchBackOff; it
     * stays null in tests that never start a device, which is why tearDown checks it.
     */
    private SurfingDeviceNode device;
    /**
     * Kept so that the device node can be restarted from the same directory, which keeps the same
     * user id.
     */
    private File deviceDir;

    @Before
    public void setUp() throws Exception {
        // VPN_CONNECTED is a static that outlives a single test, so it is cleared before the app
        // starts; otherwise a connected state left by an earlier test would show up in this one.
        Constants.VPN_CONNECTED = false;
        app = AppTestSupport.start();
        // Installed before MainActivity starts; the wait below expects the surfing app list to
        // hold exactly this one launcher app.
        installLauncherApp();
        activity = app.startMainActivity();
        ioexApp = (IoexClientApp) activity.getApplication();
        carrierMgr = ioexApp.getCarrierMgr();
        waitUntil("launcher apps listed", () -> Constants.SurfingAppList.size() == 1);
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.stop();
        }
        app.close();
        Constants.VPN_CONNECTED = false;
    }

    @Test
    public void deviceInvitationIsAcceptedAndDeviceListed() throws Exception {
        openXSurfing();
        String id = acceptDevice();

        assertTrue(SurfingMgr.INSTANCE.isDevices(id));
        // Accepting the invitation must also remove it from the pending invitation map, not only
        // add the device.
        assertTrue(Constants.deviceInvitationMap.isEmpty());
        assertTrue(carrierMgr.isFriend(id));
        assertEquals("1", text(activity, R.id.device_list_count));
        assertNotNull(defaultNamedDeviceRow(activity));
    }

    @Test
    public void selectingDeviceSetsSurfingHost() throws Exception {
        openXSurfing();
        String id = acceptDevice();

        // Tapping a device row makes that device the surfing host; the id is stored under
        // "xsurfinghostid" in the "userinfo" preferences.
        defaultNamedDeviceRow(activity).performClick();
        settle();

        // The default "" makes a missing key fail the comparison with the device id.
        assertEquals(id, activity.getSharedPreferences("userinfo", 0).getString("xsurfinghostid", ""));
        assertEquals(activity.getString(R.string.default_device_name), text(activity, R.id.tv_bind_device_name));
        assertEquals(activity.getString(R.string.xsurfing_setting), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vpnOnStartsServiceWithDeviceConfigAndOffStopsIt() throws Exception {
        openWithHostAndApp();

        // Host and app are both set here, so the click gets past the local checks and sends the
        // request to the device.
        click(activity, R.id.sw_surfing);
        // The device answers; VpnService.prepare asks for the user's consent, which is given.
        ShadowActivity shadowActivity = shadowOf(activity);
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the intent it found back to the test.
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        waitUntil("consent asked", () -> (consent[0] = shadowActivity.getNextStartedActivityForResult()) != null);
        // Answering RESULT_OK to the consent intent is what lets the app go on to start
        // CarrierVpnService.
        shadowActivity.receiveResult(consent[0].intent, Activity.RESULT_OK, null);
        settle();
        // A second pending request here would mean consent was asked for again after it had been
        // given.
        assertNull("consent asked twice", shadowActivity.getNextStartedActivityForResult());

        Intent started = startedService(CarrierVpnService.class);
        assertNotNull("CarrierVpnService not started", started);
        VpnClientConfig config = started.getParcelableExtra("extra_vpn_config");
        assertEquals("10.8.0.2", config.getIp());
        assertEquals(24, config.getPrefix());
        assertEquals(1500, config.getMtu());
        assertEquals(device.getUserId(), started.getStringExtra("extra_friend_id"));

        // Robolectric does not run a started service by itself; building it from the captured
        // intent and calling onStartCommand with flags 0 and startId 1 runs the code that sets
        // VPN_CONNECTED.
        ServiceController<CarrierVpnService> service =
                Robolectric.buildService(CarrierVpnService.class, started).create().startCommand(0, 1);
        assertTrue(Constants.VPN_CONNECTED);

        // The switch is disabled after the first click, and the second click only counts once it
        // has been enabled again.
        waitUntil("switch enabled again", () -> activity.findViewById(R.id.sw_surfing).isEnabled());
        click(activity, R.id.sw_surfing);
        waitUntil("VPN closed", () -> !Constants.VPN_CONNECTED);
        // Turning the switch off must both clear VPN_CONNECTED and make the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(((Switch) activity.findViewById(R.id.sw_surfing)).isChecked());
    }

    @Test
    public void vpnOnWithNoAppTickedShowsToast() throws Exception {
        openXSurfing();
        // No tickBrowserAndSave here, so the saved app list is empty while a host is selected.
        acceptDevice();
        defaultNamedDeviceRow(activity).performClick();

        click(activity, R.id.sw_surfing);

        assertEquals(activity.getString(R.string.vpn_app_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(((Switch) activity.findViewById(R.id.sw_surfing)).isChecked());
        // The refusal happens before any VPN consent request is made.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void savingAppListStoresItAndReachesServer() throws Exception {
        openXSurfing();
        // No device is accepted here, so saving the app list does not depend on having a host.
        tickBrowserAndSave();

        // One app is saved: the count goes under AppVpnNum, and the label and package go under the
        // index-0 keys app_0 and app_package_0.
        SharedPreferences saved = activity.getSharedPreferences("AppVpnList", 0);
        assertEquals(1, saved.getInt("AppVpnNum", 0));
        assertEquals(BROWSER, saved.getString("app_0", null));
        assertEquals(BROWSER_PACKAGE, saved.getString("app_package_0", null));
        assertEquals(activity.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertTrue("msg 46 not sent", carrierMessageBroadcast(46));

        String myId = carrierMgr.getSelfId();
        // The server logs the saved package under vPackageName together with the sender's carrier
        // id under vUID; the first entry is the one from this save.
        waitUntil("list logged on the server", () -> !app.server.getLogs("/api/vpn/package_name/log").isEmpty());
        Map<String, String> entry = app.server.getLogs("/api/vpn/package_name/log").get(0);
        assertEquals(BROWSER_PACKAGE, entry.get("vPackageName"));
        assertEquals(myId, entry.get("vUID"));
    }

    @Test
    public void vpnOnWithoutSelectedHostShowsToast() throws Exception {
        openXSurfing();
        acceptDevice();
        // The device is accepted and an app is saved, but no device row is tapped, so there is no
        // host.
        tickBrowserAndSave();

        click(activity, R.id.sw_surfing);

        assertEquals(activity.getString(R.string.please_select_surfing_device), ShadowToast.getTextOfLatestToast());
        assertFalse(((Switch) activity.findViewById(R.id.sw_surfing)).isChecked());
    }

    @Test
    public void vpnOnWithHostOfflineShowsToast() throws Exception {
        String id = openWithHostAndApp();
        device.stop();
        // Waiting until the app sees the friend offline keeps the click from racing the device's
        // departure.
        waitUntil("device offline", () -> !carrierMgr.isFriendOnline(id));

        click(activity, R.id.sw_surfing);

        assertEquals(activity.getString(R.string.xsurfing_device_not_ready), ShadowToast.getTextOfLatestToast());
        assertFalse(((Switch) activity.findViewById(R.id.sw_surfing)).isChecked());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void permissionDialogSelectsSurfingDeviceAsHost() throws Exception {
        openXSurfing();
        String id = acceptDevice();

        // X-Surfing opened again from Home: its check dialog offers the surfing devices to choose from
        activity.onBackPressed();
        settle();
        DialogFragment selection = openDeviceSelection();
        RecyclerView list = selection.getDialog().findViewById(R.id.device_selection_list_rv);
        // Only the one accepted device exists, so the selection list has exactly one row.
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        selection.getDialog().findViewById(R.id.confirm_btn).performClick();
        settle();

        assertEquals(id, ioexApp.getXSurfingHostId());
        assertEquals(activity.getString(R.string.device_linked_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceSelectionKeepsTappedDeviceWhenTheListScrolls() {
        // Adds twelve devices, device-a to device-l, at positions 0 to 11, so scrolling to the
        // last one moves the list and brings new row holders.
        for (char c = 'a'; c <= 'l'; c++) {
            SurfingMgr.INSTANCE.addDevice("device-" + c);
        }
        DialogFragment selection = openDeviceSelection();
        RecyclerView list = selection.getDialog().findViewById(R.id.device_selection_list_rv);
        // Child 1 is device-b, as the final assertion expects, so rows appear in the order the
        // devices were added.
        list.getChildAt(1).performClick();
        settle();
        // the rows scrolled to are new row holders
        list.scrollToPosition(11);
        settle();
        // The confirm must still pick the device tapped before scrolling, not whatever a reused
        // holder last showed.
        selection.getDialog().findViewById(R.id.confirm_btn).performClick();

        assertEquals("device-b", ioexApp.getXSurfingHostId());
    }

    @Test
    public void deviceIdWithinAnotherIdIsAddedAndDeletedOnItsOwn() {
        // device1 is a prefix of device10, so deleting and re-adding device1 must match whole ids,
        // not substrings.
        SurfingMgr.INSTANCE.addDevice("device1");
        SurfingMgr.INSTANCE.addDevice("device10");

        SurfingMgr.INSTANCE.deleteDevice("device1");
        assertEquals(1, SurfingMgr.INSTANCE.getDevices().size());
        assertTrue(SurfingMgr.INSTANCE.isDevices("device10"));
        // addDevice returns true when the id is added, so false here would mean device1 was still
        // counted as present.
        assertTrue("device1 refused as added", SurfingMgr.INSTANCE.addDevice("device1"));
    }

    @Test
    public void vpnRequestThatFailsTurnsTheSwitchBackOff() throws Exception {
        String id = openWithHostAndApp();
        // The device is reset: same identity, its friend list gone, so it takes no request from the app.
        device.stop();
        // Deleting carrier.properties clears the device's friend list; restarting in the same
        // directory keeps its identity, so the wait below uses the same id.
        Files.delete(new File(deviceDir, "carrier.properties").toPath());
        device = SurfingDeviceNode.start(deviceDir, "Surfer");
        waitUntil("device online", () -> carrierMgr.isFriendOnline(id));

        click(activity, R.id.sw_surfing);

        Switch surfing = activity.findViewById(R.id.sw_surfing);
        assertFalse(surfing.isChecked());
        // After a failed request the switch must be both unchecked and enabled, so the user can
        // try again.
        assertTrue("switch left disabled", surfing.isEnabled());
        assertEquals(activity.getString(R.string.xsurfing_connection_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vpnAnswerReachingXSurfingOpenedAgainAsksForConsent() throws Exception {
        openWithHostAndApp();
        // The device stand-in answers once its lock is free: after X-Surfing was left and opened again.
        synchronized (device) {
            click(activity, R.id.sw_surfing);
            activity.onBackPressed();
            settle();
            openXSurfing();
        }

        ShadowActivity shadowActivity = shadowOf(activity);
        waitUntil("consent asked", () -> shadowActivity.getNextStartedActivityForResult() != null);
    }

    /** Opens X-Surfing from Home and, from its check dialog, the selection of another device. */
    private DialogFragment openDeviceSelection() {
        // The check dialog is found under the tag "xsurfingPC" and the selection dialog under
        // "xsurfinpermission".
        click(activity, R.id.xsurfing_btn);
        DialogFragment check = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("xsurfingPC");
        check.getDialog().findViewById(R.id.select_others).performClick();
        settle();
        DialogFragment selection = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("xsurfinpermission");
        assertNotNull("device selection not shown", selection);
        return selection;
    }

    /** A launcher app besides this one, for the app list. */
    private void installLauncherApp() {
        // nonLocalizedLabel makes the package manager report BROWSER as the app's label without a
        // string resource.
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = BROWSER_PACKAGE;
        appInfo.nonLocalizedLabel = BROWSER;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = BROWSER_PACKAGE;
        packageInfo.applicationInfo = appInfo;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(packageInfo);
        // An icon is registered for the package so that code loading the app's icon finds one.
        shadowOf(pm).setApplicationIcon(BROWSER_PACKAGE, new ColorDrawable(Color.BLUE));
        // Matching the MAIN/LAUNCHER intent is what makes the package show up in a query for
        // launcher apps.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = BROWSER_PACKAGE;
        launcher.activityInfo.name = BROWSER_PACKAGE + ".Main";
        launcher.activityInfo.applicationInfo = appInfo;
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    private void openXSurfing() {
        click(activity, R.id.xsurfing_btn);
        assertTrue(currentScreen(activity) instanceof XSurfingFragment);
        DialogFragment check = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("xsurfingPC");
        // start_pc_btn closes the check dialog and continues into the X-Surfing screen; the settle
        // lets that transition finish.
        check.getDialog().findViewById(R.id.start_pc_btn).performClick();
        settle();
    }

    /** The device stand-in invites the app; the invitation is accepted on the invitation page. */
    private String acceptDevice() throws Exception {
        // A new temporary directory for each call, so each device node starts with its own
        // identity.
        deviceDir = Files.createTempDirectory("surfing").toFile();
        device = SurfingDeviceNode.start(deviceDir, "Surfer");
        String id = device.getUserId();
        // The invitation goes to this app's own carrier address; the device is named "Surfer",
        // which is the name the accept row is looked up by.
        device.invite(carrierMgr.getSelfAddress());
        waitUntil("invitation counted", () -> "(1)".contentEquals(text(activity, R.id.device_invitation_num)));

        click(activity, R.id.device_invitation_title);
        row(activity, R.id.recyclerView, R.id.txtFriendName, "Surfer").findViewById(R.id.btn_accept_friend).performClick();
        // Both waits are needed: a stored but offline device would fail later VPN checks with the
        // "device not ready" toast.
        waitUntil("device stored", () -> SurfingMgr.INSTANCE.isDevices(id));
        waitUntil("device online", () -> carrierMgr.isFriendOnline(id));
        click(activity, R.id.back_btn);
        // back_btn must return to X-Surfing, not Home, for the callers that go on using X-Surfing
        // views.
        assertTrue(currentScreen(activity) instanceof XSurfingFragment);
        return id;
    }

    /** X-Surfing with the invited device accepted and selected as host, and the browser ticked. */
    private String openWithHostAndApp() throws Exception {
        openXSurfing();
        String id = acceptDevice();
        defaultNamedDeviceRow(activity).performClick();
        tickBrowserAndSave();
        return id;
    }

    /** On the Apps tab, ticks the browser and saves. */
    private void tickBrowserAndSave() throws InterruptedException {
        ((TabLayout) activity.findViewById(R.id.xsurfing_tabs)).getTabAt(1).select();
        // The Apps tab must finish showing before its list rows can be found.
        settle();
        row(activity, R.id.lv_app_list, R.id.app_name, BROWSER).performClick();
        click(activity, R.id.btn_set_surfing_app);
    }

    /** The newest start of the service class, or null. */
    private Intent startedService(Class<?> cls) {
        Intent found = null;
        // Takes every queued start intent, so all earlier starts of any service are used up; the
        // last match is kept, so the newest start of the class wins.
        for (Intent i; (i = shadowOf(ioexApp).getNextStartedService()) != null; ) {
            // Intents without a component are skipped, since they name no service class.
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }
}
