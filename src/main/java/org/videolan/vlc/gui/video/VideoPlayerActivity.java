/*
 * Runs the camera screen against two protocol objects from the application: ptp for camera
 * commands and events, rtsp for the video stream. onActivityCreate reads the camera's mode and
 * starts event polling, onInitUI binds the views and builds the settings list, onResume switches
 * the camera mode and plays the stream under a timeout watcher, and onPause stops it. Command
 * results arrive in onSucceeded and onFailed and camera events in the EventListener methods. Both
 * update videoMode, recording and flashMode and then redraw through refresh, which touches views
 * and so must run on the UI thread.
 */
package org.videolan.vlc.gui.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrono.config.Config;
import com.alrono.config.GlobalConfig;
import com.alrono.config.VersionManager;
import com.alrono.ptp.FileRef;
import com.alrono.ptp.ProtocolTask;
import com.alrono.ptp.PtpProtocol;
import com.alrono.ptp.RtspProtocol;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.alrono.ptpviewer.R;
import com.jalnedor.ExtendedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The camera screen: the camera's live stream, opened by the player service when the stream is
 * loaded, with one control per camera call (capture, record, photo/video mode, zoom, flash,
 * self-timer, resolution, the settings list and the gallery) and the camera's state from its
 * events. A video set with setPlayback is played instead, without the controls.
 */
public class VideoPlayerActivity extends ExtendedActivity implements PtpProtocol.EventListener {

    /**
     * Set when the camera is not one this build accepts; ExtendedActivity then shows no dialogs.
     */
    public static final AtomicBoolean invalidDevice = new AtomicBoolean();

    /**
     * The pending exit after back; a new StarterActivity cancels it.
     */
    public static ExitThread exitThread;

    /**
     * setPlayback hands this over, and onActivityCreate clears it once it is copied into video, so
     * it applies to one created screen only; null means the live camera stream.
     */
    private static FileRef playback;

    /**
     * onPrepareDialog stores whichever dialog was last shown in shownDialog, and onClick uses that
     * to decide what the confirm button does.
     */
    private static final int DIALOG_RECONNECT = 1, DIALOG_FORMAT = 2, DIALOG_I3_CONFIRM = 5;

    /**
     * FLASH and FLASH_ICONS are parallel: a mode's icon is at the mode's index, and the supported
     * flags built in onClick follow the same order.
     */
    private static final String[] FLASH = {PtpProtocol.FLASH_AUTO, PtpProtocol.FLASH_ON,
            PtpProtocol.FLASH_OFF, PtpProtocol.FLASH_RED_EYE};
    private static final int[] FLASH_ICONS = {R.drawable.btn_flash_auto, R.drawable.btn_flash_on,
            R.drawable.btn_flash_off, R.drawable.btn_flash_redeye};
    /**
     * In the order of the white balance list (setting_awb_list).
     */
    private static final int[] AWB_ICONS = {R.drawable.awb_auto, R.drawable.awb_daylight,
            R.drawable.awb_cloudy, R.drawable.awb_fluoresecent, R.drawable.awb_incadescent};
    /**
     * Indexed by app.battery clamped to 0..3 in updateUi; a level of 5, for example, shows
     * battery_3.
     */
    private static final int[] BATTERY = {R.drawable.battery_0, R.drawable.battery_1,
            R.drawable.battery_2, R.drawable.battery_3};

    /**
     * Set when the stream fails to play or times out, cleared by each new play.
     */
    public final AtomicBoolean streamFailed = new AtomicBoolean();

    private PtpProtocol ptp;
    private RtspProtocol rtsp;
    private FileRef video;
    /**
     * The play or restart future being watched; onPause cancels it, and the watcher thread treats
     * that as a stop rather than a failure.
     */
    private Future<?> stream;
    /**
     * videoMode is the mode asked for and recording is whether the camera records; back sets
     * exitAfterStop during a recording so that the stop result ends the screen.
     */
    private boolean videoMode, recording, exitAfterStop;
    private String flashMode;
    /**
     * Id of the last dialog prepared with a positive id; confirm and cancel clicks dismiss this
     * one.
     */
    private int shownDialog;

    private SurfaceView surface;
    private ImageView perform, camera, recorder, flash, awb, burst, carMode, slowMotion, timelapse, battery;
    private TextView zoomLevel, timer, resolution, space;
    private ListView settingList;
    private ArrayAdapter<Setting> settings;

    /**
     * Runs both directly and through runOnUiThread; it touches views, so it may only run on the UI
     * thread.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            updateSettings();
            updateUi();
        }
    };

    /**
     * Takes effect for the next VideoPlayerActivity created, so it must be called before that
     * activity is started.
     */
    public static void setPlayback(FileRef video) {
        playback = video;
    }

    static boolean isCustomTimelapseEnabled(PtpViewerApplication app, PtpProtocol ptp) {
        // A custom app with capture interval 0 and video interval 5 gives true; an app that is not
        // custom always gives false.
        return app.isCustom() && (ptp.getCaptureTimelapseInterval() > 0 || ptp.getVideoTimelapseInterval() > 0);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.act_stream;
    }

    @Override
    protected int getActionbarTitle() {
        return 0;
    }

    @Override
    public SparseArray<Object> getCapabilities() {
        return null;
    }

    /**
     * The first mode is the camera's (recording counts as video mode), within what it supports.
     */
    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        ptp = app.getPtpProtocol();
        rtsp = app.getRtspProtocol();
        // The RTSP object is initialised here, before onResume attaches the surface and plays.
        rtsp.init(this);
        video = playback;
        playback = null;
        String mode = ptp.getDefaultMode();
        recording = PtpProtocol.MODE_VIDEO_ON.equals(mode);
        // With SUPPORT_BOTH, MODE_VIDEO_ON gives recording and video mode, and MODE_CAMERA gives
        // photo mode. SUPPORT_VIDEO gives video mode whatever the default mode, and any other
        // value gives photo mode.
        videoMode = ptp.getSupportedMode() == PtpProtocol.SUPPORT_BOTH
                ? recording || PtpProtocol.MODE_VIDEO_OFF.equals(mode)
                : ptp.getSupportedMode() == PtpProtocol.SUPPORT_VIDEO;
        flashMode = ptp.getCurrentFlashMode();
        // When a video is played, no event polling starts here, though onResume still sets the
        // listener.
        if (video == null) {
            // polls the camera's events until the app exits; the first poll already reports here
            ptp.setEventListener(this);
            ptp.checkEvent(this, this);
        }
    }

    @Override
    public void onInitUI() {
        super.onInitUI();
        surface = (SurfaceView) findViewById(R.id.player_surface);
        perform = (ImageView) findViewById(R.id.camera_perform);
        camera = (ImageView) findViewById(R.id.btn_camera);
        recorder = (ImageView) findViewById(R.id.btn_recorder);
        flash = (ImageView) findViewById(R.id.camera_flash_sel);
        awb = (ImageView) findViewById(R.id.camera_awb);
        burst = (ImageView) findViewById(R.id.camera_burst);
        carMode = (ImageView) findViewById(R.id.camera_carmode);
        slowMotion = (ImageView) findViewById(R.id.camera_slowmotion);
        timelapse = (ImageView) findViewById(R.id.camera_timelapse_type);
        battery = (ImageView) findViewById(R.id.battery);
        zoomLevel = (TextView) findViewById(R.id.zoom_level_txt);
        timer = (TextView) findViewById(R.id.camera_timer);
        resolution = (TextView) findViewById(R.id.camera_resolution);
        space = (TextView) findViewById(R.id.camera_available_space);
        settingList = (ListView) findViewById(R.id.camera_setting_screen);

        // Each listed view sends its clicks to onClick below; these are the ids its switch
        // handles.
        int[] buttons = {R.id.camera_perform, R.id.btn_camera, R.id.btn_recorder, R.id.camera_zoom_in,
                R.id.camera_zoom_out, R.id.camera_flash_sel, R.id.camera_timer, R.id.camera_resolution,
                R.id.camera_setting, R.id.camera_gallery};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // Mode buttons are hidden for a mode the camera cannot use, zoom controls when zoom is
        // unsupported, and the whole stream control bar during playback.
        show(camera, ptp.getSupportedMode() != PtpProtocol.SUPPORT_VIDEO);
        show(recorder, ptp.getSupportedMode() != PtpProtocol.SUPPORT_CAMERA);
        show(findViewById(R.id.camera_zoom_in), ptp.supportZoom());
        show(findViewById(R.id.camera_zoom_out), ptp.supportZoom());
        show(zoomLevel, ptp.supportZoom());
        show(findViewById(R.id.stream_ctrl), video == null);

        // one row for each setting the camera has, then the information rows
        Resources res = getResources();
        // types and supported are parallel arrays: row types[i] is added only when supported[i] is
        // true, so both must keep the same length and order; the format row is always present.
        int[] types = {Setting.POWER, Setting.FORMAT, Setting.AWB, Setting.CAPTURE_TL_INTERVAL,
                Setting.CAPTURE_TL_DURATION, Setting.VIDEO_TL_INTERVAL, Setting.VIDEO_TL_DURATION,
                Setting.BURST, Setting.BURST_INTERVAL, Setting.DATE_STAMP, Setting.CAR_MODE,
                Setting.SLOW_MOTION, Setting.IMAGE_RES, Setting.VIDEO_RES};
        boolean[] supported = {ptp.supportPower(), true, ptp.supportAwb(), ptp.supportCaptureTimelapseInterval(),
                ptp.supportCaptureTimelapseDuration(), ptp.supportVideoTimelapseInterval(),
                ptp.supportVideoTimelapseDuration(), ptp.supportBurst(), ptp.supportBurstInterval(),
                ptp.supportDateStamp(), ptp.supportCarMode(), ptp.supportSlowMotion(),
                ptp.supportImageSize(), ptp.supportVideoSize()};
        ArrayList<Setting> rows = new ArrayList<Setting>();
        for (int i = 0; i < types.length; i++) {
            if (supported[i]) {
                rows.add(new Setting(this, res, types[i]));
            }
        }
        // If the package lookup fails, the version row is still added, with a null value.
        String version = null;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        rows.add(new Setting(this, res, Setting.APP_VERSION, version));
        rows.add(new Setting(this, res, Setting.PRODUCT_NAME, ptp.getProductName()));
        rows.add(new Setting(this, res, Setting.FW_VERSION, ptp.getFwVersion()));
        if (Config.ADD_ABOUT) {
            rows.add(new Setting(this, res, Setting.ABOUT, getString(VersionManager.getAboutStringId())));
        }
        // Rows are recycled when the list passes one in; a disabled setting is drawn at 40 percent
        // opacity, and the click handler below ignores it.
        settings = new ArrayAdapter<Setting>(this, R.layout.preference_information, rows) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.preference_information, parent, false);
                }
                Setting s = getItem(position);
                ((TextView) row.findViewById(android.R.id.title)).setText(s.getTitle());
                ((TextView) row.findViewById(android.R.id.summary)).setText(s.getSub());
                row.setAlpha(s.isEnabled() ? 1f : 0.4f);
                return row;
            }
        };
        settingList.setAdapter(settings);
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Setting s = settings.getItem(position);
                if (s.isEnabled()) {
                    s.onClick(view);
                }
            }
        });
        // Runs last because updateUi dereferences every view bound above.
        updateUi();
    }

    @Override
    public void onInitOrientationUI(Configuration newConfig) {
    }

    /**
     * Attaches the surface and plays the stream; the camera is put back in its mode, which the
     * gallery changes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ptp.setEventListener(this);
        // The mode switch is skipped during playback and while recording, so coming back to the
        // screen does not interrupt a recording.
        if (video == null && !recording) {
            setMode(videoMode);
        }
        // The surface is attached before play starts; the live stream and a played video use
        // different play overloads, the latter with the intent's data string.
        rtsp.attachSurface(surface.getHolder().getSurface(), this, surface.getWidth(), surface.getHeight());
        watchStream(video == null ? rtsp.play(this, this, surface)
                : rtsp.play(this, this, surface, false, false, getIntent().getDataString()));
    }

    @Override
    public void onPause() {
        super.onPause();
        ptp.removeEventListener();
        // Cancelling the watched future first makes the watcher's get end with
        // CancellationException, so stopping the stream here brings up no reconnect dialog.
        stream.cancel(false);
        rtsp.stop(this);
        rtsp.detachSurface();
    }

    /**
     * A play or restart that fails or has not finished within the RTSP play timeout counts as a
     * failed stream.
     */
    private void watchStream(final Future<?> task) {
        stream = task;
        streamFailed.set(false);
        // A separate thread waits because get blocks; a timeout, an interrupt or the task's own
        // failure all end in onPtpTimedOut with ID_RTSP_PLAY.
        new Thread() {
            @Override
            public void run() {
                try {
                    task.get(GlobalConfig.RTSP_PLAY_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (CancellationException e) {
                    // stopped by onPause
                } catch (Exception e) {
                    onPtpTimedOut(ProtocolTask.ID_RTSP_PLAY);
                }
            }
        }.start();
    }

    @Override
    public void onPtpTimedOut(int opCode) {
        // Only the stream's timeout is handled here; every other op code goes to ExtendedActivity.
        if (opCode != ProtocolTask.ID_RTSP_PLAY) {
            super.onPtpTimedOut(opCode);
            return;
        }
        streamFailed.set(true);
        // This is called from the watcher thread, so the dialog is posted to the UI thread, and it
        // is skipped once the activity is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showDialog(DIALOG_RECONNECT);
                }
            }
        });
    }

    /**
     * Back stops a recording first; then the exit thread sets the camera idle and exits. A
     * played video just closes.
     */
    @Override
    public boolean onBack() {
        if (video != null) {
            return false;
        }
        // Back while recording sets exitAfterStop and asks the camera to stop. When onSucceeded
        // then gets ID_SET_VIDEO_MODE with false, it calls onBack again, which now takes the else
        // branch and starts the exit thread.
        if (recording) {
            exitAfterStop = true;
            showProgressDialog(R.string.stream_exit_recording, false);
            ptp.setVideoMode(this, this, surface, false);
        } else {
            exitThread = new ExitThread(this);
            exitThread.start();
            finish();
        }
        // True tells the base activity that back was consumed, so the platform's own back handling
        // does not also run.
        return true;
    }

    private void setMode(boolean video) {
        // videoMode changes at once and the screen is redrawn before the camera answers the
        // switch.
        videoMode = video;
        ptp.setSwitchMode(this, this, video ? PtpProtocol.MODE_VIDEO_OFF : PtpProtocol.MODE_CAMERA);
        updateUi();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The confirm and cancel buttons both dismiss the dialog recorded in shownDialog; only
        // confirm goes on to act on it.
        if (isConfirmButton(v) || isCancelButton(v)) {
            dismissDialog(shownDialog);
            if (!isConfirmButton(v)) {
                return;
            }
            if (shownDialog == DIALOG_RECONNECT) {
                // Reconnect restarts the stream and watches the new future with the same timeout
                // as a first play.
                watchStream(rtsp.restart(this, this, this));
            } else if (shownDialog == DIALOG_FORMAT) {
                // The progress dialog stays up until onFormatted, or until onSucceeded reports a
                // nonzero format result.
                showProgressDialog(R.string.setting_formating);
                ptp.formatSd(this, this, this, new AtomicBoolean(), new AtomicBoolean());
            } else {
                // Any other recorded dialog, such as DIALOG_I3_CONFIRM, runs the first entry of
                // I3_MENUS.
                ptp.getSetting(PtpProtocol.I3_MENUS[0]).execute(this);
            }
            return;
        }
        switch (v.getId()) {
            case R.id.camera_perform:
                // In photo mode the button captures under a progress dialog; in video mode it asks
                // for the opposite of the current recording state.
                if (!videoMode) {
                    showProgressDialog(R.string.stream_capturing);
                    ptp.captureImage(this, this);
                } else {
                    ptp.setVideoMode(this, this, surface, !recording);
                }
                break;
            case R.id.btn_camera:
            case R.id.btn_recorder:
                // Mode buttons do nothing while recording.
                if (!recording) {
                    setMode(v.getId() == R.id.btn_recorder);
                }
                break;
            case R.id.camera_zoom_in:
            case R.id.camera_zoom_out:
                ptp.zoom(this, v.getId() == R.id.camera_zoom_in);
                break;
            case R.id.camera_flash_sel:
                // Only the camera's supported flash modes are offered, with the current one
                // checked; a mode not in the list gives index -1, which checks none.
                ArrayList<String> modes = new ArrayList<String>();
                boolean[] supported = {ptp.supportFlashAuto(), ptp.supportFlashOn(), ptp.supportFlashOff(),
                        ptp.supportFlashRedEye()};
                for (int i = 0; i < FLASH.length; i++) {
                    if (supported[i]) {
                        modes.add(FLASH[i]);
                    }
                }
                String[] values = modes.toArray(new String[modes.size()]);
                choose(null, PtpProtocol.CONFIG_FLASH, values, values, modes.indexOf(flashMode));
                break;
            case R.id.camera_timer:
                // The current timer is looked up among the labels, not the values, which matches
                // what choose stores with setTimer.
                choose(getString(R.string.stream_set_timer), PtpProtocol.CONFIG_TIMER, ptp.getTimerModes(),
                        ptp.getTimerModesStr(), Arrays.asList(ptp.getTimerModesStr()).indexOf(ptp.getCurrentTimer()));
                break;
            case R.id.camera_resolution:
                showImageVideoResDialog(isVideoMode(), true, true);
                break;
            case R.id.camera_setting:
                // Toggles the list and refreshes its rows so their enabled states are current.
                show(settingList, settingList.getVisibility() != View.VISIBLE);
                updateSettings();
                break;
            case R.id.camera_gallery:
                startActivity(new Intent(this, VersionManager.getGallery()), VersionManager.getGallery());
                break;
            default:
                break;
        }
    }

    /**
     * A chooser that sets option to the chosen value; a chosen self-timer is also kept as the
     * current one.
     */
    private void choose(CharSequence title, final String option, final String[] values, final String[] labels, int checked) {
        new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(labels, checked,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        dialog.dismiss();
                        // For the timer, setTimer keeps the chosen label, not the value, before
                        // the value goes to the camera.
                        if (option.equals(PtpProtocol.CONFIG_TIMER)) {
                            ptp.setTimer(labels[pos]);
                        }
                        ptp.setConfigValue(VideoPlayerActivity.this, VideoPlayerActivity.this, option, values[pos]);
                    }
                }).show();
    }

    /**
     * Chooser of the photo or video resolutions; showSelection checks the current one.
     */
    void showImageVideoResDialog(final boolean video, boolean showSelection, final boolean showWaitingDialog) {
        // items holds display strings, while the chosen position indexes getVideoSize or
        // getImageSize, so each pair of lists must be in the same order.
        String[] items = video ? ptp.getVideoSizeStrComplete() : ptp.getImageSizeStrComplete();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(video ? R.string.stream_set_res_vid : R.string.stream_set_res_photo);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                dialog.dismiss();
                // dismissProgress closes the waiting dialog when the result arrives in onSucceeded
                // or onFailed.
                if (showWaitingDialog) {
                    showProgressDialog(R.string.dialog_configuring);
                }
                if (video) {
                    ptp.setVideoSize(VideoPlayerActivity.this, VideoPlayerActivity.this, ptp.getVideoSize()[pos]);
                } else {
                    ptp.setConfigValue(VideoPlayerActivity.this, VideoPlayerActivity.this,
                            PtpProtocol.CONFIG_IMAGE_SIZE, ptp.getImageSize()[pos]);
                }
            }
        };
        if (showSelection) {
            builder.setSingleChoiceItems(items, video ? ptp.getVideoPos() : ptp.getImagePos(), listener);
        } else {
            builder.setItems(items, listener);
        }
        builder.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The base class gets the first chance; only ids it returns null for are built here.
        Dialog d = super.onCreateDialog(id);
        if (d == null) {
            switch (id) {
                case DIALOG_RECONNECT:
                    d = createDialog(getString(R.string.stream_failed), R.string.dialog_reconnect,
                            R.string.gallery_cancel);
                    break;
                case DIALOG_FORMAT:
                    d = createDialog(getString(R.string.setting_format_confirm), R.string.setting_format,
                            R.string.gallery_cancel);
                    break;
                case DIALOG_I3_CONFIRM:
                    d = createDialog(getString(R.string.i3_d750_confirm), R.string.i3_d750_confirm_yes,
                            R.string.i3_d750_confirm_no);
                    break;
                default:
                    break;
            }
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only positive ids are recorded, so shownDialog keeps the last such dialog.
        if (id > 0) {
            shownDialog = id;
        }
    }

    private void dismissProgress() {
        // dismissDialog throws IllegalArgumentException for a dialog that was never shown, so
        // callers can call this whether or not a progress dialog is up.
        try {
            dismissDialog(DIALOG_PROGRESS);
        } catch (IllegalArgumentException e) {
            // no progress dialog was shown
        }
    }

    @Override
    public void onSucceeded(int type, int id, Object result) {
        if (id == ProtocolTask.ID_CHECK_EVENT || id >= ProtocolTask.ID_RTSP_CONNECT) {
            // event polls and stream loads change nothing on screen
            return;
        }
        if (id == ProtocolTask.ID_FORMAT_SD) {
            // the formatted event ends the wait
            if ((Integer) result != 0) {
                onFailed(type, id, null);
            }
            return;
        }
        if (result instanceof PtpProtocol.ConfigResult) {
            PtpProtocol.ConfigResult r = (PtpProtocol.ConfigResult) result;
            if (PtpProtocol.CONFIG_ZOOM_DIGITAL.equals(r.op)) {
                // Zoom results carry the new level as text; parseInt throws NumberFormatException
                // if it is not a number.
                ptp.setZoom(Integer.parseInt(r.newVal));
            } else if (PtpProtocol.CONFIG_FLASH.equals(r.op)) {
                flashMode = r.newVal;
            }
        } else if (id == ProtocolTask.ID_SET_VIDEO_MODE) {
            // The boolean result is the new recording state; false with exitAfterStop set
            // continues the exit begun in onBack.
            recording = (Boolean) result;
            if (exitAfterStop && !recording) {
                onBack();
            }
        }
        // Every result that gets this far closes any progress dialog and redraws the settings and
        // the controls.
        dismissProgress();
        refresh.run();
    }

    /**
     * Failures may be reported on the task's thread.
     */
    @Override
    public void onFailed(int type, final int id, final String failure) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // The order sets precedence: lack of space wins over the task id, so a capture
                // that fails for space shows the space message, and event-poll failures show
                // nothing.
                if (PtpProtocol.FAILED_NOT_ENOUGH_SPACE.equals(failure)) {
                    showInfoButton(R.string.stream_error_not_enough_space);
                } else if (id == ProtocolTask.ID_CAPTURE) {
                    showInfoButton(R.string.stream_capture_failed);
                } else if (id == ProtocolTask.ID_SET_VIDEO_MODE) {
                    showInfoButton(R.string.stream_error_recording);
                } else if (id != ProtocolTask.ID_CHECK_EVENT) {
                    showInfoButton(R.string.dialog_failed);
                }
            }
        });
    }

    void updateSettings() {
        // Makes the list call getView again, which re-reads each row's title, summary and enabled
        // state.
        settings.notifyDataSetChanged();
    }

    boolean isVideoMode() {
        return videoMode;
    }

    private static void show(View v, boolean visible) {
        // GONE rather than INVISIBLE, so hidden controls give up their layout space.
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateUi() {
        // Photo mode shows the shoot icon; video mode shows stop while recording and record
        // otherwise.
        perform.setImageResource(!videoMode ? R.drawable.btn_shoot : recording ? R.drawable.btn_record_stop : R.drawable.btn_record);
        camera.setImageResource(videoMode ? R.drawable.btn_camera_not_selected : R.drawable.btn_camera_selected);
        recorder.setImageResource(videoMode ? R.drawable.btn_recorder_selected : R.drawable.btn_recorder_not_selected);
        zoomLevel.setText(String.valueOf(ptp.getZoom()));
        show(flash, !videoMode && ptp.supportFlash());
        // A flash mode missing from FLASH gives -1 and leaves the previous icon.
        int f = Arrays.asList(FLASH).indexOf(flashMode);
        if (f >= 0) {
            flash.setImageResource(FLASH_ICONS[f]);
        }
        show(timer, !videoMode && ptp.supportTimer());
        timer.setText(ptp.getCurrentTimer());
        show(resolution, videoMode ? ptp.supportVideoSize() : ptp.supportImageSize());
        if (resolution.getVisibility() == View.VISIBLE) {
            resolution.setText(videoMode ? ptp.getCurrentVideoSizeNoFps() : ptp.getCurrentImageSizeNoDetail());
        }
        // Video mode shows the remaining recording time, photo mode the number of photos left.
        space.setText(videoMode ? ptp.getFreeVideoTimeStr() : String.valueOf(ptp.getFreeImages()));
        // A negative battery level hides the icon; the index is still clamped, so -1 sets
        // battery_0 and 7 sets battery_3.
        show(battery, app.battery.get() >= 0);
        battery.setImageResource(BATTERY[Math.min(3, Math.max(0, app.battery.get()))]);
        setAwbIcon();
        setBurstIcon();
        setCarModeIcon();
        setSlowMotionIcon();
        // Photo mode shows the capture time-lapse icon, video mode the video one.
        setTimelapseIcon(!videoMode);
    }

    void setAwbIcon() {
        show(awb, ptp.supportAwb());
        if (ptp.supportAwb()) {
            // Values above the last index use the last icon; 9, for example, shows index 4,
            // awb_incadescent.
            awb.setImageResource(AWB_ICONS[Math.min(ptp.getAwb(), AWB_ICONS.length - 1)]);
        }
    }

    void setBurstIcon() {
        show(burst, ptp.isBurstOn());
    }

    void setCarModeIcon() {
        // Car mode and slow motion count as on only at the value 1.
        show(carMode, ptp.getCarMode() == 1);
    }

    void setSlowMotionIcon() {
        show(slowMotion, ptp.getSlowMotion() == 1);
    }

    /**
     * Shows the photo or the video time-lapse icon while that time-lapse is on.
     */
    void setTimelapseIcon(boolean capture) {
        timelapse.setImageResource(capture ? R.drawable.timelapse_capture : R.drawable.timelapse_video);
        show(timelapse, capture ? ptp.getCaptureTimelapseInterval() > 0 : ptp.getVideoTimelapseInterval() > 0);
    }

    @Override
    public void updateCardInfo(final long event, final int param) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The event arrives as a long and is narrowed to int for the switch; unknown
                // events only redraw the screen.
                switch ((int) event) {
                    case PtpProtocol.PARAM_CARD_IN:
                        app.cardOut.set(false);
                        showInfoButton(R.string.dialog_card_inserted);
                        break;
                    case PtpProtocol.PARAM_CARD_OUT:
                        app.cardOut.set(true);
                        showInfoButton(R.string.dialog_card_removed);
                        break;
                    case PtpProtocol.PARAM_CARD_ERROR:
                        app.cardError.set(true);
                        showInfoButton(R.string.dialog_card_error);
                        break;
                    case PtpProtocol.PARAM_BATTERY:
                        app.battery.set(param);
                        break;
                    case PtpProtocol.PARAM_APP_EXIT:
                        // The app-exit event marks the application as exiting before the screen
                        // finishes.
                        app.setExiting(true);
                        finish();
                        break;
                    default:
                        break;
                }
                refresh.run();
            }
        });
    }

    @Override
    public void updateStorage(long freeImages, long freeKb, int freeMin) {
        // The counts passed in are not used; updateUi reads the free space from ptp.
        runOnUiThread(refresh);
    }

    @Override
    public void updateStorageStatus(boolean hasSpaceLeft) {
        // Only records the flag on the application and touches no views.
        app.storageAvailable.set(hasSpaceLeft);
    }

    @Override
    public void onFormatted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the progress dialog shown when formatting was confirmed.
                dismissProgress();
                showInfoButton(R.string.setting_formatted);
                refresh.run();
            }
        });
    }

    @Override
    public void onTimedOut() {
        // An event-poll timeout is passed on with ID_CHECK_EVENT, which onPtpTimedOut hands to the
        // base class.
        onPtpTimedOut(ProtocolTask.ID_CHECK_EVENT);
    }

    /**
     * This event and the ones after it need no reaction on this screen.
     */
    @Override
    public void onRecordingStopped() {
    }

    @Override
    public void onTimelapseStarted() {
    }

    @Override
    public void onTimelapseStopped() {
    }

    @Override
    public void onTimelapseTerminated() {
    }

    @Override
    public void onContinuousCaptureStopped() {
    }

    @Override
    public void onCaptureCompleted() {
    }

    @Override
    public void onFolderAdded() {
    }

    @Override
    public void onFileAdded() {
    }

    @Override
    public void onUnknown() {
    }

    /**
     * Started by back. Unless cancelled within a second (a new StarterActivity does so), it sets
     * the camera idle and exits through PtpProtocol.exit, which ends the process.
     */
    public static class ExitThread extends Thread {
        private final ExtendedActivity act;
        /**
         * Volatile, so a cancel from another thread is seen when the sleep ends.
         */
        private volatile boolean canceled;

        ExitThread(ExtendedActivity act) {
            this.act = act;
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            try {
                // An interrupt ends the wait early; the cancel check still decides whether to
                // exit.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if (!canceled) {
                PtpProtocol ptp = act.getPtpApplication().getPtpProtocol();
                // Idle is requested before exit, so the camera leaves its mode before the process
                // ends.
                ptp.setSwitchMode(act, act, PtpProtocol.MODE_IDLE);
                ptp.exit(act, act, false);
            }
        }
    }
}
