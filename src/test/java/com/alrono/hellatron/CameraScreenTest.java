/*
 * Drives the camera screen through the CameraScreen helper and checks each control twice: once on
 * the screen, and once in the camera folder's config.txt and card files. setUp only copies the
 * sample camera, so a test can change the camera before it calls open(). After that the test
 * clicks, chooses and awaits. tearDown cancels any leftover exit thread, clears the capacity
 * property and stops the app, so that no state carries into the next test. Some tests steer the
 * camera from outside through system properties such as camera.dir and camera.capacity.
 */
package com.alrono.hellatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrono.ptp.RtspProtocol;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.alrono.ptpviewer.R;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.Util;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

/** The camera screen's jobs, from its controls through PtpProtocol to the simulated camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraScreen screen;

    @Before
    public void setUp() throws Exception {
        // The screen is not opened here, so aVideoOnlyCameraOpensInVideoModeWithoutThePhotoButton
        // can edit config.txt before the app reads it.
        screen = new CameraScreen(tmp.newFolder("camera"));
    }

    @After
    public void tearDown() {
        // exitThread is static and outlives the test's activity, so a thread started by a back
        // press would otherwise still be pending when the next test runs.
        if (VideoPlayerActivity.exitThread != null) {
            VideoPlayerActivity.exitThread.cancel();
        }
        // Without this, a later test would inherit the full card set up by
        // photoAndVideoNeedSpaceOnTheCard.
        System.clearProperty("camera.capacity");
        AppHarness.stopApp();
    }

    private String string(int id) {
        // Resolves through the opened activity, so it works only after screen.open().
        return screen.act.getString(id);
    }

    @Test
    public void liveViewPlaysTheCameraStreamOnTheSurface() throws Exception {
        screen.open();
        LibVLC vlc = Util.getLibVlcInstance();
        assertTrue(vlc.isSurfaceAttached());
        assertTrue(vlc.isPlaying());
        // Only the prefix is pinned; the stream parameters after "MJPG?" are left open here.
        assertTrue(vlc.getMrl().startsWith("rtsp://192.168.1.1/MJPG?"));
        assertTrue(RtspProtocol.isCameraStreaming.get());
        // Pausing must both detach the surface and stop playback.
        screen.controller.pause();
        assertFalse(vlc.isSurfaceAttached());
        assertFalse(vlc.isPlaying());
    }

    @Test
    public void aFailedPlayOffersAReconnectThatRestartsTheStream() throws Exception {
        screen.open();
        // With camera.dir pointing at a missing folder, the pause and resume replays the stream
        // with no camera behind it.
        System.setProperty("camera.dir", new File(tmp.getRoot(), "gone").getPath());
        screen.controller.pause().resume();
        // The failure message can arrive after background work, so the test awaits it rather than
        // settling once.
        screen.await(() -> string(R.string.stream_failed).equals(screen.message()));
        assertTrue(screen.act.streamFailed.get());

        // camera.dir is restored before the confirm, so the reconnect that the button starts finds
        // the camera again.
        System.setProperty("camera.dir", screen.camera.getPath());
        screen.dialogButton(R.id.dialog_confirm);
        assertFalse(screen.act.streamFailed.get());
        assertNull(screen.message());
        assertTrue(Util.getLibVlcInstance().isPlaying());
        assertTrue(PtpViewerApplication.getInstance().getPtpProtocol().isConnected());
    }

    @Test
    public void takesAPhotoAndABurst() throws Exception {
        screen.open();
        List<String> before = screen.files();
        // In photo mode the space label is a plain count of shots, so one shot must lower it by
        // exactly one.
        long space = Long.parseLong(screen.text(R.id.camera_available_space));
        screen.click(R.id.camera_perform);
        assertEquals(before.size() + 1, screen.files().size());
        assertEquals(space - 1, Long.parseLong(screen.text(R.id.camera_available_space)));
        assertNull(screen.message());

        screen.click(R.id.camera_setting);
        screen.clickRow(string(R.string.setting_burst));
        // Chooser index 1 stores "3" as Burst Number, so the next shot adds three files: before +
        // 1 + 3 = before + 4.
        screen.choose(1);
        assertEquals("3", screen.config("Burst Number"));
        screen.click(R.id.camera_perform);
        assertEquals(before.size() + 4, screen.files().size());
    }

    @Test
    public void photoAndVideoNeedSpaceOnTheCard() throws Exception {
        screen.open();
        long used = 0;
        for (File f : new File(screen.camera, "DCIM/100MEDIA").listFiles()) {
            used += f.length();
        }
        // Capacity equals the bytes already used, leaving zero free, so both the photo and the
        // video must be refused. For example, files of 100 and 200 bytes give a capacity of 300.
        System.setProperty("camera.capacity", String.valueOf(used));
        List<String> before = screen.files();
        screen.click(R.id.camera_perform);
        assertEquals(string(R.string.stream_error_not_enough_space), screen.message());
        // ok() also drops the managed dialog, so the same message can show again for the video.
        screen.ok();

        screen.click(R.id.btn_recorder);
        screen.click(R.id.camera_perform);
        assertEquals(string(R.string.stream_error_not_enough_space), screen.message());
        assertEquals(before, screen.files());
        // Nothing was written, and the perform button stays on the record icon instead of the stop
        // icon.
        assertEquals(R.drawable.btn_record, screen.image(R.id.camera_perform));
    }

    @Test
    public void recordsAVideo() throws Exception {
        screen.open();
        List<String> before = screen.files();
        screen.click(R.id.btn_recorder);
        screen.click(R.id.camera_perform);
        // The test expects this entry to read 17 while recording and 1 once stopped, read straight
        // from the file.
        assertEquals("17", screen.config("PTP Property 0xd604"));
        assertEquals(R.drawable.btn_record_stop, screen.image(R.id.camera_perform));

        screen.click(R.id.camera_perform);
        assertEquals("1", screen.config("PTP Property 0xd604"));
        assertEquals(R.drawable.btn_record, screen.image(R.id.camera_perform));
        List<String> after = screen.files();
        // removeAll leaves only the files the recording created, which must be exactly one AVI.
        after.removeAll(before);
        assertEquals(1, after.size());
        assertTrue(after.get(0).endsWith(".AVI"));
    }

    @Test
    public void switchesBetweenPhotoAndVideoMode() throws Exception {
        screen.open();
        screen.click(R.id.btn_recorder);
        // The test expects 1 here for video mode and 3 for photo mode. In video mode the flash
        // selector is hidden and the space shows as hh:mm:ss instead of a count.
        assertEquals("1", screen.config("PTP Property 0xd604"));
        assertEquals(R.drawable.btn_recorder_selected, screen.image(R.id.btn_recorder));
        assertEquals(R.drawable.btn_record, screen.image(R.id.camera_perform));
        assertFalse(screen.shown(R.id.camera_flash_sel));
        assertTrue(screen.text(R.id.camera_available_space).matches("\\d\\d:\\d\\d:\\d\\d"));

        screen.click(R.id.btn_camera);
        assertEquals("3", screen.config("PTP Property 0xd604"));
        assertEquals(R.drawable.btn_camera_selected, screen.image(R.id.btn_camera));
        assertEquals(R.drawable.btn_shoot, screen.image(R.id.camera_perform));
        assertTrue(screen.shown(R.id.camera_flash_sel));
    }

    @Test
    public void aVideoOnlyCameraOpensInVideoModeWithoutThePhotoButton() throws Exception {
        // Writing 3 here before open() is what this test uses to present a video-only camera.
        screen.setConfig("PTP Property 0xd609", "3");
        screen.open();
        assertEquals("1", screen.config("PTP Property 0xd604"));
        assertFalse(screen.shown(R.id.btn_camera));
        assertTrue(screen.shown(R.id.btn_recorder));
        assertEquals(R.drawable.btn_record, screen.image(R.id.camera_perform));
    }

    @Test
    public void zoomsInAndOut() throws Exception {
        screen.open();
        // The zoom steps by 5: in goes from 10 to 15 and out goes back to 10, with the label and
        // config.txt agreeing at each step.
        assertEquals("10", screen.text(R.id.zoom_level_txt));
        screen.click(R.id.camera_zoom_in);
        assertEquals("15", screen.config("Digital Zoom"));
        assertEquals("15", screen.text(R.id.zoom_level_txt));
        screen.click(R.id.camera_zoom_out);
        assertEquals("10", screen.config("Digital Zoom"));
        assertEquals("10", screen.text(R.id.zoom_level_txt));
    }

    @Test
    public void setsTheFlashMode() throws Exception {
        screen.open();
        screen.click(R.id.camera_flash_sel);
        // Index 1 is labelled "Flash on", and that exact text is what gets stored as Flash Mode.
        assertEquals("Flash on", screen.choices()[1].toString());
        screen.choose(1);
        assertEquals("Flash on", screen.config("Flash Mode"));
        assertEquals(R.drawable.btn_flash_on, screen.image(R.id.camera_flash_sel));
    }

    @Test
    public void setsTheSelfTimer() throws Exception {
        screen.open();
        assertEquals("Off", screen.text(R.id.camera_timer));
        screen.click(R.id.camera_timer);
        screen.choose(2);
        // The stored format ("5.000s") differs from the label ("5s") for the same choice.
        assertEquals("5.000s", screen.config("Capture Delay"));
        assertEquals("5s", screen.text(R.id.camera_timer));
    }

    @Test
    public void setsPhotoAndVideoResolution() throws Exception {
        screen.open();
        screen.click(R.id.camera_resolution);
        screen.choose(2);
        assertEquals("1920x1080", screen.config("Image Size"));
        assertEquals("2M", screen.text(R.id.camera_resolution));

        screen.click(R.id.btn_recorder);
        screen.click(R.id.camera_resolution);
        screen.choose(1);
        // The resolution chooser depends on the mode: in video mode index 1 stores "1280x720 60"
        // and the label reads HD.
        assertEquals("1280x720 60", screen.config("PTP Property 0xd605"));
        assertEquals("HD", screen.text(R.id.camera_resolution));
    }

    @Test
    public void showsTheBatteryAndExitsWhenTheCameraAsks() throws Exception {
        screen.open();
        // The icon appears only once the app's event poll has read the level, so the test awaits
        // it; the sample camera starts at level 3.
        screen.await(() -> screen.shown(R.id.battery));
        assertEquals(R.drawable.battery_3, screen.image(R.id.battery));
        screen.setConfig("Battery Level", "1");
        screen.await(() -> screen.image(R.id.battery) == R.drawable.battery_1);

        screen.setConfig("Battery Level", "0");
        // A level of 0 must finish the screen and mark the whole application as exiting.
        screen.await(() -> screen.act.isFinishing());
        assertTrue(PtpViewerApplication.getInstance().isExiting());
    }

    @Test
    public void theGalleryButtonOpensTheGallery() throws Exception {
        screen.open();
        screen.click(R.id.camera_gallery);
        // Only the start intent is checked; the gallery activity itself is never built.
        assertEquals(GalleryActivity.class.getName(), AppHarness.nextStarted().getComponent().getClassName());
    }

    @Test
    public void backStopsTheRecordingThenExits() throws Exception {
        screen.open();
        List<String> before = screen.files();
        screen.click(R.id.btn_recorder);
        screen.click(R.id.camera_perform);
        assertEquals("17", screen.config("PTP Property 0xd604"));

        screen.act.onBackPressed();
        assertEquals(string(R.string.stream_exit_recording), screen.message());
        // the exit thread ends the process a second after it starts: cancel it at once
        for (int i = 0; i < 1000 && VideoPlayerActivity.exitThread == null; i++) {
            // Runs the main looper so the back handling can post its work, checking every 10 ms
            // for up to 1000 rounds until exitThread appears.
            shadowOf(Looper.getMainLooper()).idle();
            AppHarness.sleep(10);
        }
        VideoPlayerActivity.ExitThread exit = VideoPlayerActivity.exitThread;
        assertNotNull(exit);
        // The thread is cancelled before it can end the process. The test then expects it still
        // alive, the screen finishing, the entry back at 1, and one new file from the stopped
        // recording.
        exit.cancel();
        assertTrue(exit.isAlive());
        assertTrue(screen.act.isFinishing());
        assertEquals("1", screen.config("PTP Property 0xd604"));
        assertEquals(before.size() + 1, screen.files().size());
    }
}
