package com.quarolio.client.xcloud;

import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.devicesetting.DeviceMgr;
import com.quarolio.stubs.pc.PcNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class XCloudStreamProbe {
    @Test
    public void probe() throws Exception {
        AppTestSupport app = AppTestSupport.start();
        MainActivity activity = app.startMainActivity();
        File folder = Files.createTempDirectory("pc").toFile();
        try (RandomAccessFile f = new RandomAccessFile(new File(folder, "clip.ts"), "rw")) { f.setLength(400000); }
        PcNode pc = PcNode.start(folder, Files.createTempDirectory("pcs").toFile());
        activity.findViewById(R.id.xcloud_btn).performClick(); settle();
        activity.findViewById(R.id.add_device_btn).performClick(); settle();
        ((EditText) activity.findViewById(R.id.address_et)).setText("idev$@" + pc.getAddress());
        activity.findViewById(R.id.add_btn).performClick(); settle();
        String id = pc.getUserId();
        waitUntil("stored", () -> DeviceMgr.INSTANCE.getDevice(id) != null);
        waitUntil("row", () -> ((RecyclerView) activity.findViewById(R.id.device_list_rv)).getChildCount() == 1);
        ((RecyclerView) activity.findViewById(R.id.device_list_rv)).getChildAt(0).performClick(); settle();
        activity.findViewById(R.id.xcloud_storage_btn).performClick(); settle();
        waitUntil("tree", () -> { RecyclerView l = activity.findViewById(R.id.file_rv); return l != null && l.getChildCount() == 1; });
        ((RecyclerView) activity.findViewById(R.id.file_rv)).getChildAt(0).performLongClick(); settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.streaming_ll).performClick(); settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("PROBE started: " + started + " path=" + started.getStringExtra("XCloud_File_Path"));
        ShadowLog.stream = System.out;
        try {
            Robolectric.buildActivity(StreamingViewActivity.class, started).setup();
            System.out.println("PROBE activity set up");
        } catch (Throwable t) {
            System.out.println("PROBE threw:");
            t.printStackTrace(System.out);
        }
        Thread.sleep(1000); settle();
        System.out.println("PROBE downloaded: " + new File(Environment.getExternalStorageDirectory(), "X-Cloud_Download/clip.ts").length());
        pc.stop(); app.close();
    }
}
