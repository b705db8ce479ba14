/*
 * Starts the app's launch activities under Robolectric against the sample camera and checks the
 * logo, the camera connection and the live-stream intent, as well as the paths for no camera, an
 * expired build, the second starter activity and the locale preference. Each test has a fresh
 * process with Wi-Fi on, and the shared protocol object is kept so tests can query the connection
 * state.
 */
package com.alrono.hellatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrono.ptp.PtpProtocol;
import com.alrono.ptp.RtspProtocol;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.alrono.ptpviewer.StarterActivity2;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PtpProtocol ptp;

    @Before
    public void setUp() throws Exception {
        AppHarness.useSampleCamera(tmp.getRoot());
        AppHarness.setWifi(true);
        AppHarness.newProcess();
        ptp = PtpViewerApplication.getInstance().getPtpProtocol();
    }

    @After
    public void tearDown() {
        AppHarness.stopApp();
    }

    @Test
    public void launchShowsTheLogoConnectsAndLoadsTheLiveStream() {
        // setup drives the activity through creation, start and resume, and settle lets the
        // connection run.
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        AppHarness.settle();

        // The logo is the first child of the layout's root view inside the content frame.
        ViewGroup base = (ViewGroup) ((ViewGroup) starter.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Hellatron", ((TextView) base.getChildAt(0)).getText().toString());
        assertTrue(ptp.isConnected());
        assertEquals("SimCam S1", ptp.getProductName());
        // Peeks without removing, so startNext can still take the video player below.
        Intent live = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("rtsp://192.168.1.1/MJPG?W=640&H=360&Q=50&BR=3000000", live.getDataString());
        assertTrue(RtspProtocol.isCameraStreaming.get());
        assertTrue(AppHarness.startNext(VideoPlayerActivity.class) != null);
    }

    @Test
    public void launchWithNoCameraShowsTheTimeoutDialog() {
        // Points the camera folder at a path that does not exist, so no camera answers.
        System.setProperty("camera.dir", new File(tmp.getRoot(), "none").getPath());
        Robolectric.buildActivity(StarterActivity.class).setup();
        // the connect's 10 s of retries, with the phone's clock running
        for (int i = 0; i < 120; i++) {
            AppHarness.tick();
        }

        assertFalse(ptp.isConnected());
        assertEquals("The connection to the camera was lost. Check the Wi-Fi connection and start the app"
                + " again.", AppHarness.dialogMessage());
        assertEquals("Exit", AppHarness.dialogButton(R.id.dialog_ok));
    }

    @Test
    public void anExpiredDebuggableBuildSaysSoAndDoesNotConnect() {
        // Marking the app debuggable makes the starter report the build as expired and skip
        // connecting.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(StarterActivity.class).setup();
        AppHarness.settle();

        assertEquals("This version has expired, please download a newer version.",
                AppHarness.dialogMessage());
        assertFalse(ptp.isConnected());
        // No activity was started after the expiry dialog.
        assertNull(AppHarness.nextStarted());
    }

    @Test
    public void starterActivity2Connects() {
        Robolectric.buildActivity(StarterActivity2.class).setup();
        AppHarness.settle();

        assertTrue(ptp.isConnected());
        assertEquals("SimCam S1", ptp.getProductName());
    }

    @Test
    public void appStartAppliesTheSetLocalePreference() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores the preference before calling onCreate by hand, so application start picks it up
        // and sets "zh" as Locale.CHINA in both the resources and the default locale.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("set_locale", "zh").commit();

        app.onCreate();

        assertEquals(Locale.CHINA, app.getResources().getConfiguration().locale);
        assertEquals(Locale.CHINA, Locale.getDefault());
    }
}
