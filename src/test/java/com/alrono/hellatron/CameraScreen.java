package com.alrono.hellatron;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrono.ptpviewer.R;
import com.jalnedor.ExtendedActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

/**
 * The camera screen as the app opens it (StarterActivity connects and loads the live stream, the
 * player opens the screen), on a copy of the sample camera, with the user's and the camera's moves.
 */
final class CameraScreen {
    final File camera;
    ActivityController<VideoPlayerActivity> controller;
    VideoPlayerActivity act;

    /** Copies the sample camera to dir; open() then opens the screen. */
    CameraScreen(File dir) throws IOException {
        camera = AppHarness.useSampleCamera(dir);
    }

    CameraScreen open() throws Exception {
        AppHarness.setWifi(true);
        AppHarness.newProcess();
        ActivityController<StarterActivity> starter = Robolectric.buildActivity(StarterActivity.class).setup();
        AppHarness.settle();
        Intent i = AppHarness.nextStarted();
        if (i == null || !VideoPlayerActivity.class.getName().equals(i.getComponent().getClassName())) {
            throw new AssertionError("the camera screen was not opened: " + i);
        }
        // the screen that starts another is paused first
        starter.pause();
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup();
        act = controller.get();
        AppHarness.settle();
        return this;
    }

    void click(int id) {
        act.findViewById(id).performClick();
        AppHarness.settle();
    }

    /** Picks an item of the chooser on top. */
    void choose(int item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        AppHarness.settle();
    }

    CharSequence[] choices() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    /** The message of the app's own dialog on top, or null when none is showing. */
    String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.dialog_msg) != null
                ? ((TextView) d.findViewById(R.id.dialog_msg)).getText().toString() : null;
    }

    /** Clicks a button of the app's own dialog on top. */
    void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppHarness.settle();
    }

    /** The settings rows as shown: "title: summary", with "(off)" after a row drawn disabled. */
    List<String> rows() {
        ListView list = (ListView) act.findViewById(R.id.camera_setting_screen);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.title)).getText() + ": "
                    + ((TextView) row.findViewById(android.R.id.summary)).getText()
                    + (row.getAlpha() < 1 ? " (off)" : ""));
        }
        return rows;
    }

    /** Taps the settings row with this title. */
    void clickRow(String title) {
        ListView list = (ListView) act.findViewById(R.id.camera_setting_screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.contentEquals(((TextView) row.findViewById(android.R.id.title)).getText())) {
                list.performItemClick(row, i, i);
                AppHarness.settle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Closes the info dialog on top. Robolectric prepares a managed dialog only when it first shows
     * it (Android at every show), so the closed one is dropped for the next message to show.
     */
    void ok() {
        dialogButton(R.id.dialog_ok);
        act.removeDialog(ExtendedActivity.DIALOG_INFO);
    }

    /** The titles of the settings rows drawn disabled. */
    List<String> disabled() {
        List<String> titles = new ArrayList<String>();
        for (String row : rows()) {
            if (row.endsWith(" (off)")) {
                titles.add(row.substring(0, row.indexOf(':')));
            }
        }
        return titles;
    }

    String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    int image(int id) {
        return shadowOf(((ImageView) act.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    boolean shown(int id) {
        return act.findViewById(id).isShown();
    }

    /** A value of the camera's config.txt. */
    String config(String label) throws IOException {
        for (String line : Files.readAllLines(new File(camera, "config.txt").toPath())) {
            String[] f = line.trim().split("\\s*\\|\\s*");
            if (f.length > 2 && f[1].equals(label)) {
                return f[2];
            }
        }
        return null;
    }

    /** Changes a value of the camera's config.txt from outside the app, in one move. */
    void setConfig(String label, String value) throws IOException {
        File config = new File(camera, "config.txt");
        File edited = new File(camera, "config.new");
        List<String> lines = Files.readAllLines(config.toPath());
        for (int i = 0; i < lines.size(); i++) {
            String[] f = lines.get(i).trim().split("\\s*\\|\\s*");
            if (f.length > 2 && f[1].equals(label)) {
                f[2] = value;
                lines.set(i, String.join(" | ", f));
            }
        }
        Files.write(edited.toPath(), lines);
        Files.move(edited.toPath(), config.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /** The names of the files on the camera's card. */
    List<String> files() {
        List<String> names = new ArrayList<String>();
        File[] dirs = new File(camera, "DCIM").listFiles();
        for (File d : dirs == null ? new File[0] : dirs) {
            for (String n : d.list()) {
                names.add(n);
            }
        }
        return names;
    }

    /** Lets the app run (its event polls included) until cond holds, at most 10 s. */
    void await(BooleanSupplier cond) {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            AppHarness.sleep(100);
            AppHarness.settle();
        }
        if (!cond.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
