/*
 * Checks that a lost camera connection ends in the same timeout dialog, with an Exit button, by
 * three routes: Wi-Fi already off when the gallery opens, a network-state broadcast reporting
 * Wi-Fi off while the gallery is open, and a camera task that runs past its watch time. Each test
 * starts with a sample camera in a temporary folder, Wi-Fi on and a new process, and stops the app
 * afterwards. Only the first test presses the button, then checks that the gallery finishes and
 * the application is marked as exiting.
 */
package com.alrono.hellatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.alrono.config.VersionManager;
import com.alrono.ptp.ProtocolTask;
import com.alrono.ptpviewer.PtpViewerApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeoutDialogTest {
    /**
     * This is the exact text every test expects in the dialog, so a change to the app's message
     * must be copied here.
     */
    private static final String TIMEOUT =
            "The connection to the camera was lost. Check the Wi-Fi connection and start the app again.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The sample camera is given the rule's temporary folder, so each test gets its own
        // folder.
        AppHarness.useSampleCamera(tmp.getRoot());
        AppHarness.setWifi(true);
        AppHarness.newProcess();
    }

    @After
    public void tearDown() {
        AppHarness.stopApp();
    }

    @Test
    public void noWifiOnResumeShowsTheTimeoutDialogWhoseButtonExits() {
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        AppHarness.settle();
        // Wi-Fi goes off only after the starter has settled, so the loss is first seen when the
        // gallery is built and resumed by setup(), not during start-up.
        AppHarness.setWifi(false);
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(starter, VersionManager.getGallery())).setup().get();
        AppHarness.settle();

        assertEquals(TIMEOUT, AppHarness.dialogMessage());
        assertEquals("Exit", AppHarness.dialogButton(R.id.dialog_ok));
        AppHarness.clickDialog(R.id.dialog_ok);
        assertTrue(g.isFinishing());
        assertTrue(PtpViewerApplication.getInstance().isExiting());
    }

    @Test
    public void wifiDroppingInTheGalleryShowsTheTimeoutDialog() {
        GalleryActivity g = AppHarness.openGallery();

        Intent drop = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The value setWifi(false) returns is what the broadcast carries as its network-info
        // extra.
        drop.putExtra(WifiManager.EXTRA_NETWORK_INFO, AppHarness.setWifi(false));
        g.sendBroadcast(drop);
        AppHarness.settle();

        assertEquals(TIMEOUT, AppHarness.dialogMessage());
        assertEquals("Exit", AppHarness.dialogButton(R.id.dialog_ok));
    }

    @Test
    public void aPtpTaskOutlastingItsWatchTimeShowsTheTimeoutDialog() {
        GalleryActivity g = AppHarness.openGallery();

        // a camera operation that hangs past its 50 ms watch time
        PtpViewerApplication.getInstance().submitTask(new ProtocolTask<Object>(g, g,
                ProtocolTask.ID_GET_IMAGE, false, true, 50) {
            @Override
            public void onRun() {
                // Sleeping 500 ms, ten times the task's 50 ms watch time, keeps it running well
                // past the limit.
                AppHarness.sleep(500);
            }
        });
        AppHarness.settle();

        assertEquals(TIMEOUT, AppHarness.dialogMessage());
        assertEquals("Exit", AppHarness.dialogButton(R.id.dialog_ok));
    }
}
