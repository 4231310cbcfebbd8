package com.quarolio.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.devicesetting.DeviceMgr;
import com.quarolio.stubs.pc.PcNode;
import com.quarolio.stubs.surfing.SurfingDeviceNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: does under Robolectric what the phone does when the app's icon is tapped, and
 * writes a PNG of each screen it shows. Its name matches none of surefire's default includes, so
 * the normal test run leaves it out; run it with
 * <pre>mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false</pre>
 *
 * It starts the local server stand-in (HttpManager is pointed at it, see AppTestSupport) and the
 * app, whose carrier node joins the in-process carrier network with a PC stand-in (added as the
 * X-Cloud host) and an X-Surfing device stand-in (which invites the app); launches the activity the manifest's MAIN/LAUNCHER
 * intent names; goes through the first-use guide; lets the main looper run until the carrier is
 * ready; then opens the Home tiles' and the drawer entries' screens one by one. Permission requests
 * are answered "allow", as a user would. The PNGs go to screens/ beside the test classes
 * (target/screens/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Set by start before any screenshot; every PNG is written here.
     */
    private File screensDir;
    /**
     * Pre-incremented in screenshot, so files are numbered from 01 and sort in the order shown,
     * e.g. the third screen named home becomes 03_home.png.
     */
    private int screenCount;
    /**
     * Names of screens whose visit threw; visit catches everything, so one broken screen does not
     * stop the rest.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Robolectric keeps returning the last permission request, so without this the same request
     * would be granted and delivered again after every click.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;

    @Test
    public void start() throws Exception {
        screensDir = screensDir();
        // An existing folder is kept, and PNGs with the same name are overwritten by
        // FileOutputStream.
        screensDir.mkdirs();

        AppTestSupport support = AppTestSupport.start();
        System.out.println("StartApp: local server on " + support.server.getUrl());
        try {
            run();
        } finally {
            support.close();
        }
        assertTrue("screens that failed: " + failures, failures.isEmpty());
    }

    private void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The launcher: the activity the manifest's MAIN/LAUNCHER intent names.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Answered from the manifest Robolectric loads; setPackage limits the match to this app.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        assertTrue("no MAIN/LAUNCHER activity in the manifest", !found.isEmpty());
        // Only the first match is used; the query intent names no component, so setClassName is
        // what lets launch load the class by name.
        launch.setClassName(context, found.get(0).activityInfo.name);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("StartApp: launching " + found.get(0).activityInfo.name);

        Activity current = launch(launch);

        // First use: the launcher activity hands over to the guide.
        while (current.isFinishing()) {
            current = launch(AppTestSupport.nextScreen(current));
        }

        // A ViewPager anywhere in the window marks the guide; without one the guide steps are
        // skipped.
        ViewPager pager = findPager(current.getWindow().getDecorView());
        if (pager != null) {
            int slides = pager.getAdapter().getCount();
            // With 3 slides this writes guide_1 to guide_3, taps next only after the first two,
            // then done closes the guide.
            for (int i = 0; i < slides; i++) {
                idle();
                screenshot(current, "guide_" + (i + 1));
                if (i < slides - 1) {
                    click(current, com.github.paolorotolo.appintro.R.id.next);
                }
            }
            click(current, com.github.paolorotolo.appintro.R.id.done);
            current = launch(AppTestSupport.nextScreen(current));
        }

        // Blocks until AppTestSupport reports the carrier ready; adding the PC and the invite
        // below go through the app's carrier node.
        waitForCarrier();
        screenshot(current, "home");

        // Any dialog still showing over Home is taken as the warning; the two clicks assert if its
        // buttons are missing.
        Dialog warning = topDialog();
        if (warning != null) {
            // "don't show again", then start: the later visits of Home come without it.
            click(warning.getWindow().getDecorView(), R.id.not_show);
            click(warning.getWindow().getDecorView(), R.id.start_pc_btn);
            screenshot(current, "home_after_warning");
        }

        // The devices around the phone: a PC serving a folder, added as the X-Cloud host as its
        // QR code would add it, and an X-Surfing device that invites the app.
        File pcFolder = Files.createTempDirectory("pc").toFile();
        Files.write(new File(pcFolder, "readme.txt").toPath(), "Hello from the PC".getBytes());
        // Served content and node state get separate temp folders, so state files never appear
        // among the PC's shared files.
        PcNode pc = PcNode.start(pcFolder, Files.createTempDirectory("pcstate").toFile());
        SurfingDeviceNode surfing = SurfingDeviceNode.start(Files.createTempDirectory("surfing").toFile(), "Surfing box");
        try {
            CarrierMgr carrierMgr = AppTestSupport.carrierMgrOf(current);
            // the device hub, open, stores the PC when it is added
            click(current, R.id.xcloud_btn);
            Constants.KEY_ADD = Constants.KEY_ADD_DEVICE;
            // addHost returns before the PC is stored; waitUntil polls DeviceMgr for the PC's user
            // id so later screens list it.
            carrierMgr.addHost(pc.getAddress(), "carrier");
            String pcId = pc.getUserId();
            AppTestSupport.waitUntil("PC added", () -> DeviceMgr.INSTANCE.isDevices(pcId));
            // Leaves the device hub so visitAll starts from Home.
            current.onBackPressed();
            // The invite is addressed to the app's own carrier address; idle then runs what it
            // posted to the main looper.
            surfing.invite(carrierMgr.getSelfAddress());
            idle();
            visitAll(current);
        } finally {
            pc.stop();
            surfing.stop();
        }
    }

    private void visitAll(Activity current) throws Exception {

        DrawerLayout drawer = current.findViewById(R.id.drawer_layout);
        // false skips the animation; the drawer is closed again so the tile taps start from plain
        // Home.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        screenshot(current, "drawer");
        drawer.closeDrawer(GravityCompat.START, false);
        idle();

        // tiles and tileNames are parallel arrays: index i pairs a view id with its file name, so
        // both must keep the same length and order.
        int[] tiles = {R.id.xtalk_btn, R.id.xcloud_btn, R.id.xsurfing_btn, R.id.ioexvip_btn, R.id.ioexforum_btn};
        String[] tileNames = {"xtalk", "xcloud", "xsurfing", "vip", "forum"};
        for (int i = 0; i < tiles.length; i++) {
            visit(current, tiles[i], "tile_" + tileNames[i]);
        }
        // Drawer entries are found and clicked while the drawer is closed; performClick does not
        // need them on screen.
        int[] entries = {R.id.account_setting, R.id.business_platform, R.id.wallet, R.id.app_reward,
                R.id.app_settings, R.id.app_info};
        String[] entryNames = {"account", "business_platform", "wallet", "rewards", "settings", "about"};
        for (int i = 0; i < entries.length; i++) {
            visit(current, entries[i], "drawer_" + entryNames[i]);
        }

        System.out.println("StartApp: carrier ready, own id "
                + AppTestSupport.carrierMgrOf(current).getSelfId());
        System.out.println("StartApp: " + screenCount + " screens in " + screensDir
                + (failures.isEmpty() ? "" : "; failed: " + failures));
    }

    /** Taps the view, shows what it opened (its dialogs on top), closes them and goes back. */
    private void visit(Activity activity, int viewId, String name) {
        try {
            click(activity, viewId);
            // a user looks at the screen a moment: what it asked its servers for comes in
            for (int i = 0; i < 10; i++) {
                // Ten rounds of a 50 ms sleep plus idle give background threads about half a
                // second to post their replies, which idle then runs.
                Thread.sleep(50);
                idle();
            }
            screenshot(activity, name);
            Dialog dialog;
            // Handles the newest showing dialog until none remains, so each pass must close the
            // top dialog or the loop repeats.
            while ((dialog = topDialog()) != null) {
                View start = dialog.findViewById(R.id.start_pc_btn);
                if (start != null) {
                    start.performClick();
                } else {
                    dialog.dismiss();
                }
                idle();
            }
            // Returns to Home so the next tile is tapped from there.
            activity.onBackPressed();
            idle();
        } catch (Throwable t) {
            failures.add(name);
            System.out.println("StartApp: FAILED " + name + ": " + t);
            t.printStackTrace(System.out);
        }
    }

    private Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        idle();
        // Answers permission requests made while the activity was being set up.
        answerPermissions(activity);
        return activity;
    }

    /** A user taps "allow" on the system's permission dialog. */
    private void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return;
        }
        answeredRequest = request;
        // The grant is recorded on the application before the callback, so later permission checks
        // see it too.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = PackageManager.PERMISSION_GRANTED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    private void waitForCarrier() throws InterruptedException {
        AppTestSupport.waitForCarrierReady();
        System.out.println("StartApp: carrier ready");
    }

    private void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
        answerPermissions(activity);
    }

    private void click(View root, int id) {
        View view = root.findViewById(id);
        // The message names the resource entry, e.g. "no view not_show", instead of a raw id.
        assertTrue("no view " + root.getResources().getResourceEntryName(id), view != null);
        view.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations (page scrolls, dialogs fading in) run to their end. */
    private static void settle() {
        // Advances the paused main-looper clock by 600 ms, running delayed posts and animation
        // frames due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static Dialog topDialog() {
        // The list also keeps dismissed dialogs in the order shown; walking back from the end
        // finds the newest one still showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager pager = findPager(group.getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    /** Draws the activity's window and, dimmed behind them, its showing dialogs into a PNG. */
    private void screenshot(Activity activity, String name) throws Exception {
        settle();
        View root = activity.getWindow().getDecorView().getRootView();
        int w = root.getWidth();
        int h = root.getHeight();
        assertTrue(name + ": window not laid out", w > 0 && h > 0);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Skips dismissed dialogs and those owned by another activity; a dialog with no owner
            // is drawn.
            if (!dialog.isShowing() || dialog.getOwnerActivity() != null && dialog.getOwnerActivity() != activity) {
                continue;
            }
            View decor = dialog.getWindow().getDecorView();
            if (decor.getWidth() == 0 || decor.getHeight() == 0) {
                continue;
            }
            // Each dialog dims everything drawn before it, so stacked dialogs darken the layers
            // below them more.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centers the dialog: a 1080x1920 window and a 900x600 dialog give an offset of (90,
            // 660).
            canvas.translate((w - decor.getWidth()) / 2f, (h - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }

        File out = new File(screensDir, String.format("%02d_%s.png", ++screenCount, name));
        try (OutputStream os = new FileOutputStream(out)) {
            // compress returns false when it cannot encode; PNG is lossless, so the quality value
            // 100 is ignored.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("StartApp: wrote " + out.getPath() + " (" + w + "x" + h + ")");
    }

    /** screens/ beside the compiled test classes: target/screens in the normal build. */
    private static File screensDir() throws Exception {
        // The class file's own URL locates the test-classes folder; from a jar or any non-file URL
        // the path falls back to one relative to the working directory.
        URL self = StartApp.class.getClassLoader().getResource("com/quarolio/client/StartApp.class");
        if (self != null && "file".equals(self.getProtocol())) {
            // Four parents up from StartApp.class pass client, quarolio and com to reach
            // test-classes, whose parent is target.
            File testClasses = new File(self.toURI()).getParentFile().getParentFile().getParentFile().getParentFile();
            return new File(testClasses.getParentFile(), "screens");
        }
        return new File("target/screens");
    }
}
