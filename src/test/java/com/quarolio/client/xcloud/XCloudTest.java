/*
 * Drives the X-Cloud screens through MainActivity against a PcNode carrier peer that serves a temp
 * folder holding docs/a.txt and b.txt. The tests check both the UI and the PC's folder on disk.
 * The helpers follow the user's path in order. addPc opens the device hub and adds the box by its
 * address. selectPcAsHost makes the default-named row the X-Cloud host. openStorage opens the
 * storage screen and waits for the tree. setUp starts a fresh app and PcNode for each test, and
 * tearDown stops both, the PC first. Anything that crosses to the PC is asynchronous, so results
 * are polled with waitUntil rather than asserted straight after a click.
 */
package com.quarolio.client.xcloud;

import static com.quarolio.client.AppTestSupport.carrierMgrOf;
import static com.quarolio.client.AppTestSupport.click;
import static com.quarolio.client.AppTestSupport.confirmLatestAlertDialog;
import static com.quarolio.client.AppTestSupport.currentScreen;
import static com.quarolio.client.AppTestSupport.defaultNamedDeviceRow;
import static com.quarolio.client.AppTestSupport.pickFile;
import static com.quarolio.client.AppTestSupport.row;
import static com.quarolio.client.AppTestSupport.rowOrNull;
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

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.devicesetting.DeviceMgr;
import com.quarolio.client.devicesetting.DeviceSettingHomeFragment;
import com.quarolio.stubs.pc.PcNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import moe.feng.common.view.breadcrumbs.BreadcrumbsView;

/**
 * X-Cloud against the PC stand-in (a carrier peer serving a temp folder holding docs/a.txt and
 * b.txt), reached as a user does: Home's X-Cloud tile, the device hub, its storage button.
 */
@RunWith(RobolectricTestRunner.class)
public class XCloudTest {
    private AppTestSupport app;
    private MainActivity activity;
    /**
     * The PC's shared root. Tests read and write it directly to see what arrived or vanished.
     */
    private File pcFolder;
    private PcNode pc;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        activity = app.startMainActivity();
        pcFolder = Files.createTempDirectory("pc").toFile();
        write(new File(pcFolder, "docs/a.txt"), "alpha");
        write(new File(pcFolder, "b.txt"), "bravo");
        pc = PcNode.start(pcFolder, Files.createTempDirectory("pcstate").toFile());
    }

    @After
    public void tearDown() {
        pc.stop();
        app.close();
    }

    @Test
    public void addedDeviceIsListedWithItsOnlineState() throws Exception {
        addPc();
        View row = defaultNamedDeviceRow(activity);
        ImageView status = row.findViewById(R.id.status_icon);
        // The status icon is replaced once the device's presence is known, so the test polls the
        // drawable's resource id.
        waitUntil("shown online", () ->
                shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.ic_secure_temp);
        assertEquals("1", text(activity, R.id.device_list_count));
    }

    @Test
    public void treeOpensAndSubfolderFilesShow() throws Exception {
        openStorage();
        assertNotNull(row(activity, R.id.file_rv, R.id.name, "b.txt"));
        row(activity, R.id.file_rv, R.id.name, "docs").performClick();
        settle();
        assertNotNull(row(activity, R.id.file_rv, R.id.name, "a.txt"));
        assertNull(rowOrNull(activity, R.id.file_rv, R.id.name, "b.txt"));
        // crumbs lists the path shown above the file list, root first.
        assertEquals(Arrays.asList("X-Cloud", "docs"), crumbs());

        activity.onBackPressed(); // up one folder
        settle();
        assertNotNull(row(activity, R.id.file_rv, R.id.name, "b.txt"));
        assertEquals(Collections.singletonList("X-Cloud"), crumbs());
    }

    @Test
    public void uploadLandsInThePcFolder() throws Exception {
        openStorage();
        File local = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        write(local, "hello pc");
        upload(local);
        assertNotNull(row(activity, R.id.file_rv, R.id.name, "notes.txt"));
        // The upload is checked at both ends: the row in the list and the bytes in the PC's root.
        assertEquals("hello pc", read(new File(pcFolder, "notes.txt")));
    }

    @Test
    public void uploadSizeRules() throws Exception {
        openStorage();
        File empty = new File(Environment.getExternalStorageDirectory(), "empty.txt");
        write(empty, "");
        upload(empty);
        // An empty file is refused with the read-error toast.
        assertEquals(activity.getString(R.string.file_read_error), ShadowToast.getTextOfLatestToast());

        // One byte past 300 * 1024 * 1024, so the file is just over the size that the dialog warns
        // about.
        File huge = new File(Environment.getExternalStorageDirectory(), "huge.bin");
        try (RandomAccessFile f = new RandomAccessFile(huge, "rw")) {
            f.setLength(300L * 1024 * 1024 + 1); // sparse
        }
        upload(huge);
        Dialog tooLarge = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.xcloud_upload_file_more_than_300MB_check),
                text(tooLarge.findViewById(R.id.dialog_text)));
        tooLarge.findViewById(R.id.confirm_btn).performClick();
        // The pause gives any transfer that did start time to reach the PC. Neither refused file
        // may be there afterwards.
        Thread.sleep(300);
        settle();
        assertFalse(new File(pcFolder, "huge.bin").exists());
        assertFalse(new File(pcFolder, "empty.txt").exists());
    }

    @Test
    public void newFolderAppearsInTheTree() throws Exception {
        openStorage();
        newFolder("photos");
        assertNotNull(row(activity, R.id.file_rv, R.id.name, "photos"));
        assertTrue(new File(pcFolder, "photos").isDirectory());
    }

    @Test
    public void folderNameWithSlashIsRefused() throws Exception {
        openStorage();
        AlertDialog dialog = newFolder("a/b");
        assertEquals(activity.getString(R.string.msg_invalid_folder_name), ShadowToast.getTextOfLatestToast());
        // The name dialog stays open after the refusal, so the name can be edited.
        assertTrue(dialog.isShowing());
        Thread.sleep(300);
        settle();
        // The PC root must still hold only its original entries, so neither a nor a/b was created.
        assertEquals(Arrays.asList("b.txt", "docs"), sorted(pcFolder.list()));
    }

    @Test
    public void downloadArrivesInXCloudDownload() throws Exception {
        openStorage();
        sheetAction(row(activity, R.id.file_rv, R.id.name, "b.txt"), R.id.download_ll);
        File downloaded = new File(Environment.getExternalStorageDirectory(), "X-Cloud_Download/b.txt");
        // Polling on the length, 5 bytes for bravo, ends the wait only once the whole file is
        // written.
        waitUntil("downloaded", () -> downloaded.length() == 5);
        assertEquals("bravo", read(downloaded));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        openStorage();
        sheetAction(row(activity, R.id.file_rv, R.id.name, "b.txt"), R.id.delete_ll);
        // Awaited first on the PC, then in the list. The sibling docs folder must remain.
        waitUntil("deleted on the PC", () -> !new File(pcFolder, "b.txt").exists());
        waitUntil("gone from the list", () -> rowOrNull(activity, R.id.file_rv, R.id.name, "b.txt") == null);
        assertNotNull(rowOrNull(activity, R.id.file_rv, R.id.name, "docs"));
    }

    @Test
    public void whileThePcIsOfflineNothingNewCanBeMade() throws Exception {
        openStorage();
        // The PC stops while its storage is open. The screen must show it through the host status
        // text before the floating button is tried.
        pc.stop();
        waitUntil("host shown offline", () ->
                activity.getString(R.string.wait_for_host).contentEquals(text(activity, R.id.host_status)));
        click(activity, R.id.fab);
        assertEquals(activity.getString(R.string.msg_host_not_online), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingDeviceSettingsShowsTheSuccessDialog() throws Exception {
        addPc();
        defaultNamedDeviceRow(activity).findViewById(R.id.setting_btn).performClick();
        settle();
        // The settings screen loads the box's info from the PC. The seekbar text reaching 1000 MB
        // shows that the info arrived.
        waitUntil("box info shown", () -> "1000 MB".contentEquals(text(activity, R.id.seekbar_value)));
        SwitchCompat backup = activity.findViewById(R.id.enable_cloud_backup);
        assertTrue(backup.isChecked());
        backup.setChecked(false);
        click(activity, R.id.save_btn);
        String saved = activity.getString(R.string.msg_save_success);
        // Waits for a showing dialog whose message is the save-success string. Meanwhile the
        // latest dialog can be null, an older dialog, or one with no message view.
        waitUntil("result dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
            return message != null && d.isShowing() && saved.contentEquals(message.getText());
        });

        // the box keeps it: with cloud backup off its storage does not open
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.onBackPressed();
        settle();
        selectPcAsHost();
        click(activity, R.id.xcloud_storage_btn);
        String disabled = activity.getString(R.string.xcloud_disabled);
        waitUntil("storage refused", () -> disabled.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deviceHubShowsOwnIdThenEditsAndDeletesTheDevice() throws Exception {
        addPc();
        click(activity, R.id.device_info_btn);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(carrierMgrOf(activity).getSelfId(), text(info.findViewById(R.id.id)));
        info.findViewById(R.id.start_pc_btn).performClick();
        settle();

        defaultNamedDeviceRow(activity).findViewById(R.id.edit_btn).performClick();
        settle();
        type(activity, R.id.name_et, "Study PC");
        type(activity, R.id.location_et, "Home");
        click(activity, R.id.save);
        // The row is found by its new name, so the edit must have been saved and the list rebuilt.
        View row = row(activity, R.id.device_list_rv, R.id.name, "Study PC");
        assertEquals("Home", text(row.findViewById(R.id.location)));

        row.findViewById(R.id.edit_btn).performClick();
        settle();
        click(activity, R.id.delete_device);
        // Deletion needs two confirmations. After them the hub is shown with a count of 0, and the
        // PC must stop being the app's carrier friend.
        confirmLatestAlertDialog();
        confirmLatestAlertDialog();
        String pcId = pc.getUserId();
        assertTrue(currentScreen(activity) instanceof DeviceSettingHomeFragment);
        assertEquals("0", text(activity, R.id.device_list_count));
        waitUntil("no longer the app's friend", () -> !carrierMgrOf(activity).isFriend(pcId));
    }

    @Test
    public void pcHomeSwitchesHostAndOpensItsStorage() throws Exception {
        // A second box with its own folder. It is stopped in finally so it does not outlive a
        // failed assertion.
        File otherFolder = Files.createTempDirectory("pc2").toFile();
        write(new File(otherFolder, "other.txt"), "x");
        PcNode other = PcNode.start(otherFolder, Files.createTempDirectory("pc2state").toFile());
        try {
            addPc();
            selectPcAsHost();
            addDevice(other);
            activity.onBackPressed(); // home
            settle();

            openPcHome();

            IoexClientApp application = (IoexClientApp) activity.getApplication();
            Dialog check = ShadowDialog.getLatestDialog();
            // The check dialog names the current host as its host name, a dash, then the user id.
            assertEquals(application.getXCloudHostName() + " - " + pc.getUserId(),
                    text(check.findViewById(R.id.bound_device)));
            check.findViewById(R.id.select_others).performClick();
            settle();
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick(); // the other box, listed first
            settle();
            assertEquals(other.getUserId(), application.getXCloudHostId());

            // The X-Cloud entry on this screen must open the new host's storage, shown by its
            // other.txt row.
            click(activity, R.id.ll_xcloud);
            waitUntil("storage open", () -> currentScreen(activity) instanceof PCFragment);
            assertNotNull(row(activity, R.id.file_rv, R.id.name, "other.txt"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void deviceChosenBeforeTheListScrollsBecomesTheHost() throws Exception {
        addPc();
        selectPcAsHost();
        // Sixteen extra device ids, box-a through box-p, make the selection list long enough to
        // scroll.
        for (char c = 'a'; c <= 'p'; c++) {
            DeviceMgr.INSTANCE.addDevice("box-" + c);
        }
        activity.onBackPressed(); // home
        settle();
        openPcHome();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_others).performClick();
        settle();
        Dialog selection = ShadowDialog.getLatestDialog();
        RecyclerView list = selection.findViewById(R.id.device_selection_list_rv);
        // Child 1 is chosen before any scrolling. Scrolling to the end brings new rows into view,
        // and confirm must still pick the device that was chosen, box-b.
        list.getChildAt(1).performClick();
        settle();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1); // new rows come into view
        settle();
        selection.findViewById(R.id.confirm_btn).performClick();
        settle();
        assertEquals("box-b", ((IoexClientApp) activity.getApplication()).getXCloudHostId());
    }

    @Test
    public void clearedItemStoreForgetsTheLoadedTree() throws Exception {
        openStorage();
        // A fresh ItemMgr over the app's files folder must find the X-Cloud tree that opening the
        // storage left there, and must lose it after clear.
        ItemMgr items = new ItemMgr(activity.getFilesDir().toString());
        items.update();
        assertNotNull(items.getDirectoryItems("/X-Cloud"));
        items.clear();
        assertNull(items.getDirectoryItems("/X-Cloud"));
    }

    @Test
    public void reusedCategoryCellShowsItsOwnPosition() {
        CategoryGridAdapter grid = new CategoryGridAdapter(activity, new String[] {"Photos", "Music"},
                new int[] {R.drawable.ic_host_online, R.drawable.ic_host_offline});
        GridView parent = new GridView(activity);
        // The cell built for position 0 is passed back as convertView for position 1. Its text and
        // image must both be reset, to Music and the offline icon.
        View cell = grid.getView(1, grid.getView(0, null, parent), parent);
        assertEquals("Music", text(cell.findViewById(R.id.grid_text)));
        ImageView image = cell.findViewById(R.id.grid_image);
        assertEquals(R.drawable.ic_host_offline, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    // ---- helpers ----

    /** Home's X-Cloud tile (the device hub), then the PC added there. */
    private void addPc() throws Exception {
        click(activity, R.id.xcloud_btn);
        assertTrue(currentScreen(activity) instanceof DeviceSettingHomeFragment);
        addDevice(pc);
    }

    /** The hub's add button with the box's address, typed as AddDeviceFragment takes it. */
    private void addDevice(PcNode box) throws Exception {
        click(activity, R.id.add_device_btn);
        type(activity, R.id.address_et, "idev$@" + box.getAddress());
        click(activity, R.id.add_btn);
        String boxId = box.getUserId();
        // Adding completes asynchronously, so the test polls DeviceMgr for the box's user id
        // before checking that the hub is shown again.
        waitUntil("device stored", () -> DeviceMgr.INSTANCE.getDevice(boxId) != null);
        assertTrue(currentScreen(activity) instanceof DeviceSettingHomeFragment);
    }

    /** Home's X-Cloud tile asks for storage access first; allowed, the X-Cloud home opens. */
    private void openPcHome() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Permission is denied at click time, so the tile asks for it. Granting it and passing the
        // granted result to the activity lets the X-Cloud home open.
        shadowOf(activity.getApplication()).denyPermissions(storage);
        click(activity, R.id.xcloud_btn);
        shadowOf(activity.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(999, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertTrue(currentScreen(activity) instanceof PCHomeFragment);
    }

    private void selectPcAsHost() throws InterruptedException {
        // The hub row with the default name is the added PC. Clicking it makes that PC the X-Cloud
        // host.
        defaultNamedDeviceRow(activity).performClick();
        settle();
    }

    /** Adds the PC, makes it the X-Cloud host and opens its storage, waiting for the tree. */
    private void openStorage() throws Exception {
        addPc();
        selectPcAsHost();
        click(activity, R.id.xcloud_storage_btn);
        waitUntil("storage open", () -> currentScreen(activity) instanceof PCFragment);
        // The docs row proves the PC's tree has loaded.
        assertNotNull(row(activity, R.id.file_rv, R.id.name, "docs"));
    }

    /** The floating button's upload: past the warning, the picker returns the file. */
    private void upload(File file) {
        click(activity, R.id.fab);
        ShadowDialog.getLatestDialog().findViewById(R.id.upload_ll).performClick();
        settle();
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.confirm_btn).performClick();
        settle();
        pickFile(activity, file);
    }

    /** The floating button's new folder with the name typed and confirmed; returns the name dialog. */
    private AlertDialog newFolder(String name) {
        click(activity, R.id.fab);
        ShadowDialog.getLatestDialog().findViewById(R.id.create_file_dir_ll).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.item_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return dialog;
    }

    /** Long press on a file row, then an action of its bottom sheet. */
    private void sheetAction(View row, int actionId) {
        row.performLongClick();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(actionId).performClick();
        settle();
    }

    private List<String> crumbs() {
        BreadcrumbsView view = activity.findViewById(R.id.breadcrumbs_view);
        // The breadcrumb texts sit at even child indexes, with separators between them, so the
        // loop steps by two.
        ViewGroup row = (ViewGroup) view.getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i += 2) {
            texts.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    private static void write(File file, String text) throws IOException {
        // Creates parent folders, so nested paths such as docs/a.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
