/*
 * Checks the settings list opened from the camera screen: the rows as drawn, each chooser's write
 * to config.txt, the rows that car mode, time-lapse and burst disable, formatting the card and
 * taking it out. setUp opens the screen on a fresh copy of the sample camera and taps the settings
 * button, so every test starts with the list showing. Rows are read back through
 * CameraScreen.rows(), where "(off)" marks a row drawn disabled. tearDown stops the app so the
 * next test starts a new one.
 */
package com.alrono.hellatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.alrono.ptpviewer.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The camera screen's settings list, and formatting the card from it. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraScreen screen;

    @Before
    public void setUp() throws Exception {
        // No test here edits the camera before opening, so the screen is opened straight away.
        screen = new CameraScreen(tmp.newFolder("camera")).open();
        screen.click(R.id.camera_setting);
    }

    @After
    public void tearDown() {
        AppHarness.stopApp();
    }

    private String string(int id) {
        return screen.act.getString(id);
    }

    @Test
    public void listsTheCameraSettingsAndItsInformation() {
        assertTrue(screen.shown(R.id.camera_setting_screen));
        // Rows are in display order, with values from the unmodified sample camera. The Format row
        // has an empty summary while a card is present.
        assertEquals(Arrays.asList("Power supply: Off", "Format: ", "White balance: Auto",
                "Photo time-lapse interval: Off", "Photo time-lapse duration: 10", "Video time-lapse interval: Off",
                "Video time-lapse duration: Unlimited", "Burst: Off", "Burst interval: 0.1 s", "Date stamp: Off",
                "Car mode: Off", "Slow motion: No", "Photo resolution: 5M (2560x1920)", "Video resolution: FHD",
                "App version: 1.0", "Product name: SimCam S1", "Firmware version: 1.0.4"), screen.rows());
        // The same button that opened the list also closes it.
        screen.click(R.id.camera_setting);
        assertFalse(screen.shown(R.id.camera_setting_screen));
    }

    @Test
    public void eachChooserSetsItsCameraValue() throws Exception {
        // Each entry holds a row title resource, the chooser index to pick, the config.txt label
        // and the value expected there. Stored values are not labels: white balance index 2 stores
        // "3" and the row then reads "Cloudy".
        Object[][] rows = {
                {R.string.setting_power_supply, 2, "PTP Property 0xd606", "2"},
                {R.string.setting_awb, 2, "PTP Property 0xd603", "3"},
                {R.string.setting_datestamp, 1, "PTP Property 0xd607", "2"},
                {R.string.setting_burst_interval, 1, "Burst Interval", "2"},
                {R.string.setting_cap_timescape_duration, 1, "Timelapse Number", "2"},
                {R.string.setting_vid_timescape_duration, 1, "PTP Property 0xd612", "2"},
                {R.string.stream_set_res_photo, 3, "Image Size", "640x480"},
                {R.string.stream_set_res_vid, 2, "PTP Property 0xd605", "1280x720 30"},
                {R.string.setting_burst, 2, "Burst Number", "5"},
        };
        // The rows are applied in order on the same list. Burst comes last, so the final check
        // sees the time-lapse values already set and then drawn disabled by burst.
        for (Object[] row : rows) {
            screen.clickRow(string((Integer) row[0]));
            screen.choose((Integer) row[1]);
            assertEquals(row[3], screen.config((String) row[2]));
        }
        // burst excludes the time-lapse rows and slow motion
        assertEquals(Arrays.asList("Power supply: 3 min", "Format: ", "White balance: Cloudy",
                "Photo time-lapse interval: Off (off)", "Photo time-lapse duration: 20 (off)",
                "Video time-lapse interval: Off (off)", "Video time-lapse duration: 5 min (off)", "Burst: 5 photos",
                "Burst interval: 0.2 s", "Date stamp: Date", "Car mode: Off", "Slow motion: No (off)",
                "Photo resolution: VGA (640x480)", "Video resolution: HD", "App version: 1.0",
                "Product name: SimCam S1", "Firmware version: 1.0.4"), screen.rows());
        // The screen's own indicators follow the settings too: the cloudy icon, a shown burst
        // indicator and the VGA label.
        assertEquals(R.drawable.awb_cloudy, screen.image(R.id.camera_awb));
        assertTrue(screen.shown(R.id.camera_burst));
        assertEquals("VGA", screen.text(R.id.camera_resolution));
    }

    @Test
    public void carModeAndTimelapseDisableTheRowsTheyExclude() throws Exception {
        screen.clickRow(string(R.string.setting_car_mode));
        // Car mode has no chooser: each tap toggles it, writing 1 and then 0.
        assertEquals("1", screen.config("PTP Property 0xd614"));
        assertTrue(screen.shown(R.id.camera_carmode));
        assertEquals(Arrays.asList("Photo time-lapse interval", "Photo time-lapse duration",
                "Video time-lapse interval", "Video time-lapse duration", "Slow motion"), screen.disabled());
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        screen.clickRow(string(R.string.setting_cap_timescape_interval));
        // A disabled row must open no chooser, so the latest alert dialog is still the same
        // object.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());

        screen.clickRow(string(R.string.setting_car_mode));
        assertEquals("0", screen.config("PTP Property 0xd614"));
        screen.clickRow(string(R.string.setting_cap_timescape_interval));
        screen.choose(1);
        assertEquals("2", screen.config("Timelapse Interval"));
        assertEquals(R.drawable.timelapse_capture, screen.image(R.id.camera_timelapse_type));
        assertTrue(screen.shown(R.id.camera_timelapse_type));
        // With a photo time-lapse set, burst, burst interval, car mode and slow motion become
        // disabled instead.
        assertEquals(Arrays.asList("Burst", "Burst interval", "Car mode", "Slow motion"), screen.disabled());
    }

    @Test
    public void formatsTheCardAfterConfirming() throws Exception {
        // Free space is parsed before formatting so the test can require it to grow strictly
        // afterwards.
        long space = Long.parseLong(screen.text(R.id.camera_available_space));
        screen.clickRow(string(R.string.setting_format));
        assertEquals(string(R.string.setting_format_confirm), screen.message());
        screen.dialogButton(R.id.dialog_confirm);
        // Formatting runs after the confirm, and its done message comes later, so the test awaits
        // it.
        screen.await(() -> string(R.string.setting_formatted).equals(screen.message()));
        // No file names remain: DCIM is empty or gone, and files() handles a missing DCIM as
        // empty.
        assertEquals(Arrays.asList(), screen.files());
        assertTrue(Long.parseLong(screen.text(R.id.camera_available_space)) > space);
    }

    @Test
    public void reportsTheCardTakenOutAndPutBack() throws Exception {
        String space = screen.text(R.id.camera_available_space);
        screen.setConfig("Memory Card", "0");
        // The app sees the change only through its event poll, hence the await.
        screen.await(() -> string(R.string.dialog_card_removed).equals(screen.message()));
        assertEquals("0", screen.text(R.id.camera_available_space));
        assertTrue(screen.rows().contains("Format: " + string(R.string.setting_no_sd)));
        screen.ok();
        // With no card, tapping Format must not ask for confirmation.
        screen.clickRow(string(R.string.setting_format));
        assertNull(screen.message());

        screen.setConfig("Memory Card", "1");
        screen.await(() -> string(R.string.dialog_card_inserted).equals(screen.message()));
        // Putting the card back restores the exact earlier space text and the empty Format
        // summary.
        assertEquals(space, screen.text(R.id.camera_available_space));
        assertTrue(screen.rows().contains("Format: "));
    }
}
