/*
 * Works the drawer's settings and app-info screens through clicks on a started MainActivity. Each
 * resolution radio button must write video_resolution_setting in the userinfo preferences at once.
 * The checked state must come back when the screen is reopened. App info must show the package's
 * versionName and the device's Android release.
 */
package com.quarolio.client.fragment;

import static com.quarolio.client.AppTestSupport.click;
import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.RadioButton;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The small drawer screens: settings (video resolution) and app info. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppTestSupport app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        activity = app.startMainActivity();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void resolutionChoiceIsStoredAndShownNextTime() {
        click(activity, R.id.app_settings);
        // Standard is the state shown while no choice has been stored.
        assertTrue(((RadioButton) activity.findViewById(R.id.standard_resolution_radioButton)).isChecked());

        click(activity, R.id.high_resolution_radioButton);
        assertEquals("high_resolution", activity.getSharedPreferences("userinfo", 0).getString("video_resolution_setting", null));

        // Leaving and reopening the screen rebuilds it, so the checked button must come from the
        // stored preference rather than from the old view.
        activity.onBackPressed();
        settle();
        click(activity, R.id.app_settings);
        assertTrue(((RadioButton) activity.findViewById(R.id.high_resolution_radioButton)).isChecked());
        click(activity, R.id.standard_resolution_radioButton);
        assertEquals("standard_resolution", activity.getSharedPreferences("userinfo", 0).getString("video_resolution_setting", null));
    }

    @Test
    public void appInfoShowsAppAndAndroidVersions() throws Exception {
        click(activity, R.id.app_info);
        // Read from the package manager, so the test follows whatever version the build sets.
        String appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals(appVersion, text(activity, R.id.app_version));
        assertEquals(Build.VERSION.RELEASE, text(activity, R.id.android_version));
    }
}
