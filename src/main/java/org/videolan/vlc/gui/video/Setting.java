/*
 * Describes one entry of a camera settings list and handles taps on it. Either a fixed kind code
 * picks the title, value text and action, or a supplied I3Setting does all three. A tap either
 * opens a single-choice dialog whose pick goes to the PtpProtocol setter, or toggles a value, or
 * only explains why the change is blocked. Car mode, burst, slow motion and custom timelapse block
 * each other, and isEnabled and onClick apply the same checks. Each change follows one order:
 * dismiss the choice dialog, show the progress dialog, send the setter, then onSucceeded or
 * onFailed closes the progress dialog.
 */
package org.videolan.vlc.gui.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import com.alrono.config.GlobalConfig;
import com.alrono.ptp.OnResultListener;
import com.alrono.ptp.PtpProtocol;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.alrono.ptpviewer.R;
import com.jalnedor.ExtendedActivity;

/**
 * Each instance is bound to a single kind and is both the click listener and the result listener
 * for its own requests, so the result callbacks use the stored type field to decide which activity
 * icon to refresh.
 */
public class Setting implements View.OnClickListener, OnResultListener<Object> {

    /**
     * Kind codes accepted by the four-argument constructor run from POWER (0) to ABOUT (17);
     * getTitle, getSub and onClick switch on these exact values.
     */
    public final static int POWER = 0;
    public final static int FORMAT = 1;
    public final static int AWB = 2;
    public final static int CAPTURE_TL_INTERVAL = 3;
    public final static int CAPTURE_TL_DURATION = 4;
    public final static int BURST = 5;
    public final static int BURST_INTERVAL = 6;
    public final static int VIDEO_TL_INTERVAL = 7;
    public final static int VIDEO_TL_DURATION = 8;
    public final static int DATE_STAMP = 9;
    public final static int APP_VERSION = 10;
    public final static int PRODUCT_NAME = 11;
    public final static int FW_VERSION = 12;
    public final static int CAR_MODE = 13;
    public final static int SLOW_MOTION = 14;
    public final static int IMAGE_RES = 15;
    public final static int VIDEO_RES = 16;
    public final static int ABOUT = 17;
    /**
     * Only the I3Setting constructor assigns this code; the range check in the other constructor
     * rejects it, so I3 never reaches the kind switches.
     */
    public final static int I3 = 18;

    /**
     * Owning activity, used as the dialog context, the Context passed to every setter and the
     * target of all refresh calls after a result.
     */
    private final VideoPlayerActivity act;
    /**
     * Null for I3-backed settings; getTitle reads it only on the non-I3 path, so that combination
     * never dereferences it.
     */
    private final Resources res;
    /**
     * Fetched once at construction from the application singleton; every value string, current
     * index and setter call in this class goes through it.
     */
    private final PtpProtocol ptp = PtpViewerApplication.getInstance().getPtpProtocol();
    private final int type;
    /**
     * Fixed text returned by getSub for the APP_VERSION, PRODUCT_NAME, FW_VERSION and ABOUT kinds;
     * other kinds ignore it.
     */
    private final String sub;
    /**
     * When non-null, every query and click is delegated to this object and the kind switches are
     * skipped entirely.
     */
    private final I3Setting i3setting;
    /**
     * Only forwarded to showImageVideoResDialog for the two resolution kinds; it starts false and
     * setShowWaitingDialog can only raise it.
     */
    private boolean showWaitingDialog;

    /**
     * Passes a null sub, so getSub returns null for the four fixed-text kinds when this
     * constructor is used.
     */
    public Setting(VideoPlayerActivity act, Resources res, int type) {
        this(act, res, type, null);
    }

    public Setting(VideoPlayerActivity act, Resources res, int type, String sub) {
        this.act = act;
        this.res = res;
        this.type = type;
        this.sub = sub;
        this.i3setting = null;
        // Rejects codes outside 0..17, for example 18 (I3) fails with the message "type=18", which
        // keeps the default branches of the later switches unreachable for objects built here.
        if (type < POWER || type > ABOUT)
            throw new IllegalArgumentException("type=" + type);

    }

    /**
     * Builds an I3-backed entry with no Resources; title, value text and click handling all come
     * from i3setting.
     */
    public Setting(VideoPlayerActivity act, I3Setting i3setting) {
        this.act = act;
        this.res = null;
        this.type = Setting.I3;
        this.sub = null;
        this.i3setting = i3setting;
    }

    /**
     * Returns this so the call can be chained after construction; there is no way to clear the
     * flag again.
     */
    public Setting setShowWaitingDialog() {
        this.showWaitingDialog = true;
        return this;
    }

    public int getType() {
        return type;
    }

    /**
     * Always true for I3 entries and when the application is not in custom mode; otherwise a kind
     * is disabled by the first conflicting mode found. Example: VIDEO_TL_INTERVAL with car mode 0,
     * burst 3 and slow motion 0 returns false, while CAPTURE_TL_INTERVAL in the same state stays
     * enabled when GlobalConfig.isCustomizeI3() is true. Kinds not listed in the switch stay
     * enabled.
     */
    public boolean isEnabled() {
        boolean enabled = true;
        if(i3setting!=null|| !PtpViewerApplication.getInstance().isCustom()){
            return enabled;
        }
        // The conditions here match the branches in onClick, so a disabled row that is still
        // tapped shows the explanation for the same blocking mode instead of a choice dialog.
        switch (type) {
            case Setting.VIDEO_TL_INTERVAL:
                if (ptp.getCarMode() == 1) {
                    enabled = false;
                } else if (ptp.getBurst() > 0) {
                    enabled = false;
                } else if (ptp.getSlowMotion() == 1) {
                    enabled = false;
                }
                break;
            case Setting.VIDEO_TL_DURATION:
                if (ptp.getCarMode() == 1) {
                    enabled = false;
                } else if (ptp.getBurst() > 0) {
                    enabled = false;
                } else if (ptp.getSlowMotion() == 1) {
                    enabled = false;
                }
                break;
            // Capture timelapse differs from video timelapse only in that an active burst does not
            // block it when the I3 customisation is on.
            case Setting.CAPTURE_TL_INTERVAL:
                if (ptp.getCarMode() == 1) {
                    enabled = false;
                } else if (ptp.getBurst() > 0 && !GlobalConfig.isCustomizeI3()) {
                    enabled = false;
                } else if (ptp.getSlowMotion() == 1) {
                    enabled = false;
                }
                break;
            case Setting.CAPTURE_TL_DURATION:
                if (ptp.getCarMode() == 1) {
                    enabled = false;
                } else if (ptp.getBurst() > 0 && !GlobalConfig.isCustomizeI3()) {
                    enabled = false;
                } else if (ptp.getSlowMotion() == 1) {
                    enabled = false;
                }
                break;
            // Burst, burst interval, car mode and slow motion all give way to an active custom
            // timelapse; car mode and slow motion additionally block each other.
            case Setting.BURST_INTERVAL:
                if (VideoPlayerActivity.isCustomTimelapseEnabled(PtpViewerApplication.getInstance(), ptp)) {
                    enabled = false;
                }
                break;
            case Setting.BURST:
                if (VideoPlayerActivity.isCustomTimelapseEnabled(PtpViewerApplication.getInstance(), ptp)) {
                    enabled = false;
                }
                break;
            case Setting.CAR_MODE:
                if (VideoPlayerActivity.isCustomTimelapseEnabled(PtpViewerApplication.getInstance(), ptp)) {
                    enabled = false;
                } else if (ptp.getSlowMotion() == 1) {
                    enabled = false;
                }
                break;
            case Setting.SLOW_MOTION:
                if (VideoPlayerActivity.isCustomTimelapseEnabled(PtpViewerApplication.getInstance(), ptp)) {
                    enabled = false;
                } else if (ptp.getBurst() > 0) {
                    enabled = false;
                } else if (ptp.getCarMode() == 1) {
                    enabled = false;
                }
                break;
        }
        return enabled;
    }

    /**
     * Maps each kind to its fixed string resource and resolves it through res; I3 entries take
     * their title from i3setting instead, so res may be null for them.
     */
    public String getTitle() {
        String ttile;
        if (i3setting != null) {
            ttile = i3setting.getTtile();
        } else {
            int strId;
            switch (type) {
                case POWER:
                    strId = R.string.setting_power_supply;
                    break;
                case FORMAT:
                    strId = R.string.setting_format;
                    break;
                case AWB:
                    strId = R.string.setting_awb;
                    break;
                case CAPTURE_TL_INTERVAL:
                    strId = R.string.setting_cap_timescape_interval;
                    break;
                case CAPTURE_TL_DURATION:
                    strId = R.string.setting_cap_timescape_duration;
                    break;
                case BURST:
                    strId = R.string.setting_burst;
                    break;
                case BURST_INTERVAL:
                    strId = R.string.setting_burst_interval;
                    break;
                case VIDEO_TL_INTERVAL:
                    strId = R.string.setting_vid_timescape_interval;
                    break;
                case VIDEO_TL_DURATION:
                    strId = R.string.setting_vid_timescape_duration;
                    break;
                case DATE_STAMP:
                    strId = R.string.setting_datestamp;
                    break;
                case APP_VERSION:
                    strId = R.string.setting_app_version;
                    break;
                case PRODUCT_NAME:
                    strId = R.string.setting_product_name;
                    break;
                case FW_VERSION:
                    strId = R.string.setting_firmware_version;
                    break;
                case CAR_MODE:
                    strId = R.string.setting_car_mode;
                    break;
                case SLOW_MOTION:
                    strId = R.string.setting_slow_mo;
                    break;
                case IMAGE_RES:
                    strId = R.string.stream_set_res_photo;
                    break;
                case VIDEO_RES:
                    strId = R.string.stream_set_res_vid;
                    break;
                case ABOUT:
                    strId = R.string.setting_about;
                    break;
                // Unreachable for objects built through the range-checked constructor, since every
                // code 0..17 has a case.
                default:
                    throw new IllegalArgumentException();
            }
            ttile = res.getString(strId);
        }
        return ttile;
    }

    /**
     * Reads the current value text from ptp at call time, so the row shows fresh values once the
     * activity redraws after updateSettings. The result may be null: FORMAT yields a value only
     * while the card is out, and the fixed-text kinds return whatever sub was given.
     */
    public String getSub() {
        String subText;
        if (i3setting != null) {
            subText = i3setting.valStr();
        } else {
            switch (type) {
                case POWER:
                    subText = ptp.getPowerStr();
                    break;
                case FORMAT:
                    // With a card inserted the format row shows no value text at all; the no-SD
                    // text appears only when cardOut is set.
                    subText = PtpViewerApplication.getInstance().cardOut.get() ? ptp.getNoSdStr() : null;
                    break;
                case AWB:
                    subText = ptp.getAwbStr();
                    break;
                case CAPTURE_TL_INTERVAL:
                    subText = ptp.getCaptureTimelapseIntervalStr();
                    break;
                case CAPTURE_TL_DURATION:
                    subText = ptp.getCaptureTimelapseDurationStr();
                    break;
                case BURST:
                    subText = ptp.getBurstStr();
                    break;
                case BURST_INTERVAL:
                    subText = ptp.getBurstIntervalStr();
                    break;
                case VIDEO_TL_INTERVAL:
                    subText = ptp.getVideoTimelapseIntervalStr();
                    break;
                case VIDEO_TL_DURATION:
                    subText = ptp.getVideoTimelapseDurationStr();
                    break;
                case DATE_STAMP:
                    subText = ptp.getDateStampStr();
                    break;
                case APP_VERSION:
                case PRODUCT_NAME:
                case FW_VERSION:
                case ABOUT:
                    subText = sub;
                    break;
                case CAR_MODE:
                    subText = ptp.getCarModeStr();
                    break;
                case SLOW_MOTION:
                    subText = ptp.getSlowMotionStr();
                    break;
                case IMAGE_RES:
                    subText = ptp.getCurrentImageSizeComplete();
                    break;
                case VIDEO_RES:
                    subText = ptp.getCurrentVideoSizeNoFps();
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        return subText;
    }

    /**
     * I3 entries either toggle directly or open their own dialog. For list kinds the dialog
     * preselects the current index from ptp and sends the tapped position as the new index.
     * Example: if getAwb() returns 2 the third entry is checked, and tapping the fifth calls
     * setAwbValue(act, 4).
     */
    @Override
    public void onClick(View v) {
        if (i3setting != null) {
            if (i3setting.isCustom()) {
                i3setting.toggle(act);
            } else {
                i3setting.showDialog(act, true);
            }
        } else {
            switch (type) {
                case POWER:
                    // Copies the protocol's strings into a CharSequence array for
                    // setSingleChoiceItems; the getter is called once for the length and again for
                    // every element.
                    CharSequence[] items = new CharSequence[ptp.getPowerStrArray().length];
                    for (int j = 0; j < items.length; j++) {
                        items[j] = ptp.getPowerStrArray()[j];
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setTitle(R.string.setting_power_supply);
                    builder.setSingleChoiceItems(items, ptp.getPower(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int pos) {
                                    // Dismissing the choice dialog before showing the progress
                                    // dialog keeps only one dialog on screen, and the returned
                                    // request gets this Setting as its listener so onSucceeded or
                                    // onFailed closes the progress dialog.
                                    dialog.dismiss();
                                    act.showProgressDialog(R.string.dialog_configuring);
                                    ptp.setPowerValue(act, pos).setOnResultListener(Setting.this);
                                }
                            });
                    builder.show();
                    break;
                case FORMAT:
                    // formatting is only offered while a card is inserted
                    if (!PtpViewerApplication.getInstance().cardOut.get()) {
                        act.showDialog(2);
                    }
                    break;
                case AWB:
                    items = new CharSequence[ptp.getAwbStrArray().length];
                    for (int j = 0; j < items.length; j++) {
                        items[j] = ptp.getAwbStrArray()[j];
                    }
                    builder = new AlertDialog.Builder(act);
                    builder.setTitle(R.string.setting_awb);
                    builder.setSingleChoiceItems(items, ptp.getAwb(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int pos) {
                                    dialog.dismiss();
                                    act.showProgressDialog(R.string.dialog_configuring);
                                    ptp.setAwbValue(act, pos).setOnResultListener(Setting.this);
                                }
                            });
                    builder.show();
                    break;
                case CAPTURE_TL_INTERVAL:
                    // Checks run in the same order as isEnabled, so when both car mode and burst
                    // are active the car mode message is the one shown.
                    if (ptp.getCarMode() == 1) {
                        showCarModeSetDialog();
                    } else if (ptp.getBurst() > 0 && !GlobalConfig.isCustomizeI3()) {
                        showBurstSetDialog();
                    } else if (ptp.getSlowMotion() == 1) {
                        showSlowMotionSetDialog();
                    } else {
                        items = new CharSequence[ptp.getCaptureTimelapseIntervalStrArray().length];
                        for (int j = 0; j < items.length; j++) {
                            items[j] = ptp.getCaptureTimelapseIntervalStrArray()[j];
                        }
                        builder = new AlertDialog.Builder(act);
                        builder.setTitle(R.string.setting_cap_timescape_interval);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                act.showProgressDialog(R.string.dialog_configuring);
                                ptp.setCaptureTimelapseInterval(act, pos).setOnResultListener(Setting.this);
                            }
                        };
                        builder.setSingleChoiceItems(items, ptp.getCaptureTimelapseInterval(), listener);
                        builder.show();
                    }
                    break;
                case CAPTURE_TL_DURATION:
                    if (ptp.getCarMode() == 1) {
                        showCarModeSetDialog();
                    } else if (ptp.getBurst() > 0 && !GlobalConfig.isCustomizeI3()) {
                        showBurstSetDialog();
                    } else if (ptp.getSlowMotion() == 1) {
                        showSlowMotionSetDialog();
                    } else {
                        items = new CharSequence[ptp.getCaptureTimelapseDurationStrArray().length];
                        for (int j = 0; j < items.length; j++) {
                            items[j] = ptp.getCaptureTimelapseDurationStrArray()[j];
                        }
                        builder = new AlertDialog.Builder(act);
                        builder.setTitle(R.string.setting_cap_timescape_duration);
                        builder.setSingleChoiceItems(items, ptp.getCaptureTimelapseDuration(),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int pos) {
                                        dialog.dismiss();
                                        act.showProgressDialog(R.string.dialog_configuring);
                                        ptp.setCaptureTimelapseDuration(act, pos).setOnResultListener(Setting.this);
                                    }
                                });
                        builder.show();
                    }
                    break;
                case BURST:
                    if (VideoPlayerActivity.isCustomTimelapseEnabled(PtpViewerApplication.getInstance(), ptp)) {
                        showTimelapseSetDialog();
                    } else {
                        // Unlike the other lists, the preselected row is found by matching the
                        // current burst text against the entries rather than from a numeric
                        // getter; with no match it stays at 0, and with duplicate texts the last
                        // match wins.
                        items = new CharSequence[ptp.getBurstStrArray().length];
                        int idx = 0;
                        for (int j = 0; j < items.length; j++) {
                            items[j] = ptp.getBurstStrArray()[j];
                            if (ptp.getBurstStr().equals(items[j])) {
                                idx = j;
                            }
                        }
                        builder = new AlertDialog.Builder(act);
                        builder.setTitle(R.string.setting_burst);
                        builder.setSingleChoiceItems(items, idx, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                act.showProgressDialog(R.string.dialog_configuring);
                                // The chosen position is passed to configBurst as is; on success
                                // onSucceeded also refreshes the burst icon because this.type is
                                // BURST.
                                ptp.configBurst(act, pos).setOnResultListener(Setting.this);
                            }
                        });
                        builder.show();
                    }
                    break;
                case BURST_INTERVAL:
                    // An active custom timelapse blocks both burst settings, matching the
                    // BURST_INTERVAL branch of isEnabled.
                    if (VideoPlayerActivity.isCustomTimelapseEnabled(PtpViewerApplication.getInstance(), ptp)) {
                        showTimelapseSetDialog();
                    } else {
                        items = new CharSequence[ptp.getBurstIntervalStrArray().length];
                        for (int j = 0; j < items.length; j++) {
                            items[j] = ptp.getBurstIntervalStrArray()[j];
                        }
                        builder = new AlertDialog.Builder(act);
                        builder.setTitle(R.string.setting_burst_interval);
                        builder.setSingleChoiceItems(items, ptp.getBurstInterval(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                act.showProgressDialog(R.string.dialog_configuring);
                                ptp.setBurstInterval(act, pos).setOnResultListener(Setting.this);
                            }
                        });
                        builder.show();
                    }
                    break;
                case VIDEO_TL_INTERVAL:
                    // Video timelapse has no I3 exemption: any burst value above 0 blocks it,
                    // matching isEnabled.
                    if (ptp.getCarMode() == 1) {
                        showCarModeSetDialog();
                    } else if (ptp.getBurst() > 0) {
                        showBurstSetDialog();
                    } else if (ptp.getSlowMotion() == 1) {
                        showSlowMotionSetDialog();
                    } else {
                        items = new CharSequence[ptp.getVideoTimelapseIntervalStrArray().length];
                        for (int j = 0; j < items.length; j++) {
                            items[j] = ptp.getVideoTimelapseIntervalStrArray()[j];
                        }
                        builder = new AlertDialog.Builder(act);
                        builder.setTitle(R.string.setting_vid_timescape_interval);
                        builder.setSingleChoiceItems(items, ptp.getVideoTimelapseInterval(),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int pos) {
                                        dialog.dismiss();
                                        act.showProgressDialog(R.string.dialog_configuring);
                                        ptp.setVideoTimelapseInterval(act, pos).setOnResultListener(Setting.this);
                                    }
                                });
                        builder.show();
                    }
                    break;
                case VIDEO_TL_DURATION:
                    if (ptp.getCarMode() == 1) {
                        showCarModeSetDialog();
                    } else if (ptp.getBurst() > 0) {
                        showBurstSetDialog();
                    } else if (ptp.getSlowMotion() == 1) {
                        showSlowMotionSetDialog();
                    } else {
                        items = new CharSequence[ptp.getVideoTimelapseDurationStrArray().length];
                        for (int j = 0; j < items.length; j++) {
                            items[j] = ptp.getVideoTimelapseDurationStrArray()[j];
                        }
                        builder = new AlertDialog.Builder(act);
                        builder.setTitle(R.string.setting_vid_timescape_duration);
                        builder.setSingleChoiceItems(items, ptp.getVideoTimelapseDuration(),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int pos) {
                                        dialog.dismiss();
                                        act.showProgressDialog(R.string.dialog_configuring);
                                        ptp.setVideoTimelapseDuration(act, pos).setOnResultListener(Setting.this);
                                    }
                                });
                        builder.show();
                    }
                    break;
                case DATE_STAMP:
                    items = new CharSequence[ptp.getDateStampStrArray().length];
                    for (int j = 0; j < items.length; j++) {
                        items[j] = ptp.getDateStampStrArray()[j];
                    }
                    builder = new AlertDialog.Builder(act);
                    builder.setTitle(R.string.setting_datestamp);
                    builder.setSingleChoiceItems(items, ptp.getDateStamp(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int pos) {
                            dialog.dismiss();
                            act.showProgressDialog(R.string.dialog_configuring);
                            ptp.setDateStamp(act, pos).setOnResultListener(Setting.this);
                        }
                    });
                    builder.show();
                    break;
                // Fixed-text rows only display their sub text and do nothing on click.
                case APP_VERSION:
                case PRODUCT_NAME:
                case FW_VERSION:
                case ABOUT:
                    break;
                case CAR_MODE:
                    if (VideoPlayerActivity.isCustomTimelapseEnabled(PtpViewerApplication.getInstance(), ptp)) {
                        showTimelapseSetDialog();
                    } else if (ptp.getSlowMotion() == 1) {
                        showSlowMotionSetDialog();
                    } else {
                        // No choice dialog: the value flips directly, any non-zero car mode
                        // becomes 0 and 0 becomes 1, so a value of 2 is sent as 0.
                        act.showProgressDialog(R.string.dialog_configuring);
                        ptp.setCarModeValue(act, ptp.getCarMode() != 0 ? 0 : 1)
                                .setOnResultListener(this);
                    }
                    break;
                case SLOW_MOTION:
                    if (VideoPlayerActivity.isCustomTimelapseEnabled(PtpViewerApplication.getInstance(), ptp)) {
                        showTimelapseSetDialog();
                    } else if (ptp.getBurst() > 0) {
                        showBurstSetDialog();
                    } else if (ptp.getCarMode() == 1) {
                        showCarModeSetDialog();
                    } else {
                        // Same flip as car mode, gated first by custom timelapse, then burst, then
                        // car mode.
                        act.showProgressDialog(R.string.dialog_configuring);
                        ptp.setSlowMotionValue(act, ptp.getSlowMotion() != 0 ? 0 : 1)
                                .setOnResultListener(this);
                    }
                    break;
                case IMAGE_RES:
                    // The activity's resolution dialog is used instead of a dialog built here; the
                    // first argument selects video (true) or image (false), and this object
                    // registers no result listener on this path.
                    act.showImageVideoResDialog(false, true, showWaitingDialog);
                    break;
                case VIDEO_RES:
                    act.showImageVideoResDialog(true, true, showWaitingDialog);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * The four helpers only show an informational message naming the mode that currently blocks
     * the requested change; nothing is sent to the camera.
     */
    private void showTimelapseSetDialog() {
        act.showInfoButton(R.string.setting_timelapse_set);
    }

    private void showCarModeSetDialog() {
        act.showInfoButton(R.string.setting_car_mode_set);
    }

    private void showBurstSetDialog() {
        act.showInfoButton(R.string.setting_burst_set);
    }

    private void showSlowMotionSetDialog() {
        act.showInfoButton(R.string.setting_slow_motion_set);
    }

    /**
     * The type parameter belongs to the callback and is not compared; the icon to refresh is
     * chosen from this.type, so only AWB, BURST, CAR_MODE and SLOW_MOTION update an icon. Errors
     * in the refresh are printed and swallowed so the timelapse icon below is still updated.
     */
    @Override
    public void onSucceeded(int type, int id, Object result) {
        try {
            act.dismissDialog(ExtendedActivity.DIALOG_PROGRESS);
            act.updateSettings();
            if (this.type == AWB) {
                act.setAwbIcon();
            } else if (this.type == BURST) {
                act.setBurstIcon();
            } else if (this.type == CAR_MODE) {
                act.setCarModeIcon();
            } else if (this.type == SLOW_MOTION) {
                act.setSlowMotionIcon();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Runs outside the try block, so it happens after every success, passing true when the
        // activity is not in video mode.
        act.setTimelapseIcon(!act.isVideoMode());
    }

    /**
     * Closes the progress dialog and shows a generic failure message; settings are not refreshed,
     * so the rows keep showing the previous values.
     */
    @Override
    public void onFailed(int type, int id, String failure) {
        act.dismissDialog(ExtendedActivity.DIALOG_PROGRESS);
        act.showInfoButton(R.string.dialog_failed);
    }

    /**
     * Calls getTitle and isEnabled, so for a non-I3 entry it reads resources and may query ptp and
     * the application state.
     */
    @Override
    public String toString() {
        return getTitle() + ", enabled=" + isEnabled();
    }
}
