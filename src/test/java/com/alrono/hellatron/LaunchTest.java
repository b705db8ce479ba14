package com.alrono.hellatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrono.ptpviewer.PtpViewerApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppHarness.useSampleCamera(tmp.getRoot());
        AppHarness.setWifi(true);
        AppHarness.newProcess();
    }

    @After
    public void tearDown() {
        AppHarness.stopApp();
    }

    @Test
    public void launchConnectsAndOpensTheCameraScreen() {
        Robolectric.buildActivity(StarterActivity.class).setup();
        AppHarness.settle();
        AppHarness.sleep(1200);
        AppHarness.settle();
        assertTrue(PtpViewerApplication.getInstance().getPtpProtocol().isConnected());
        assertEquals("SimCam S1", PtpViewerApplication.getInstance().getPtpProtocol().getProductName());
        VideoPlayerActivity v = AppHarness.startNext(VideoPlayerActivity.class);
        assertTrue(v != null);
    }
}
