/*
 * Base activity that builds the shared window layout, runs the progress, info and timeout dialogs,
 * and tracks every subclass's lifecycle so the app can shut down once nothing is visible. Static
 * counters guarded by KEY record pending starts, created activities and resumed activities:
 * startActivity(intent, class) and onPostCreate move a class name from pending to running, while
 * onResume and onPause adjust the resumed count. Each onPause starts a CheckThread that, after a
 * delay, exits the PTP session and kills the process if every activity is destroyed or paused.
 * Dialogs use the managed showDialog path, where show methods stage fields that onCreateDialog and
 * onPrepareDialog apply.
 */
package com.jalnedor;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrono.config.GlobalConfig;
import com.alrono.ptp.OnResultListener;
import com.alrono.ptp.ProtocolTask;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.alrono.ptpviewer.R;
import com.alrono.ptpviewer.StarterActivity;
import com.alrono.util.NetUtil;
import com.jalnedor.utils.Logger;
import com.markupartist.android.widget.ActionBar;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

/**
 * Implements the cancel, result, click and PTP-timeout callbacks so its dialogs and protocol calls
 * can pass the activity itself as the listener.
 */
public abstract class ExtendedActivity extends BaseActivity implements DialogInterface.OnCancelListener,
        OnResultListener<Object>, View.OnClickListener, ProtocolTask.OnPtpTimedOutListener {

    protected PtpViewerApplication app;

    /**
     * Set when the timeout dialog is built or prepared; onClick reads it to decide whether the OK
     * button exits the app or only closes the info dialog, and onCancel clears it.
     */
    protected final AtomicBoolean watchdogTimedOut = new AtomicBoolean();

    /**
     * Holds the progress dialog from onCreateDialog so onCancel can tell it apart from other
     * dialogs and the progress setters can reach its bars; null after that dialog is cancelled.
     */
    private Dialog progresDialog;

    public static final int DIALOG_PROGRESS = -1;

    public static final int DIALOG_PROGRESS_NONINTERRUPT = -2;

    public static final int DIALOG_INFO = -3;

    /**
     * Shown on lost Wi-Fi or a PTP timeout; its OK button finishes the app.
     */
    public static final int DIALOG_TIMEOUT_NOWIFI = -4;

    protected Button btnCancel, btnConfirm;

    protected Button btnInvalidOk;

    protected TextView progressView;

    /**
     * Staged by the show methods and applied in onPrepareDialog, because a managed dialog is built
     * only once and later shows reuse it.
     */
    private String loadingMsg, infoMsg;

    /**
     * cancelable applies to the progress dialog, infoNotCancelable is read when the info dialog is
     * built and prepared, and loading turns true each time the progress dialog is prepared and
     * false on cancel.
     */
    private boolean cancelable, infoNotCancelable, loading;

    /**
     * Read only when the progress dialog is first built; when null, the activity's own onCancel
     * handles cancellation.
     */
    private DialogInterface.OnCancelListener progressCancelListener;

    /**
     * When true, onDestroy leaves the starter's init state alone.
     */
    protected boolean restart;

    /**
     * Single lock for all the static counters below and for the homeCheckThread slot.
     */
    private static final Object KEY = new Object();

    /**
     * Global generation counter; an instance keeps the value seen at onPostCreate, and _idMatch
     * tells whether _incId has advanced it since.
     */
    private static int _instanceId;

    protected int instanceId;

    public static void _incId() {
        synchronized (KEY) {
            _instanceId++;
        }
    }

    protected static int _getId() {
        synchronized (KEY) {
            return _instanceId;
        }
    }

    protected static boolean _idMatch(int instanceId) {
        synchronized (KEY) {
            return instanceId == _instanceId;
        }
    }

    /**
     * Simple names of activity classes started but not yet past onPostCreate; a non-empty set
     * keeps both shutdown checks false during the gap between activities. Two starts of one class
     * collapse into a single entry.
     */
    private static final HashSet<String> starter = new HashSet<String>();

    protected static void _start(String startClass) {
        synchronized (KEY) {
            starter.add(startClass);
        }
    }

    protected static void _created(String startClass) {
        synchronized (KEY) {
            starter.remove(startClass);
            runningCount++;
        }
    }

    /**
     * Created activities not yet finished: +1 in onPostCreate, -1 in onPause when the activity is
     * finishing.
     */
    private static int runningCount;

    protected static void _selfFinish() {
        synchronized (KEY) {
            runningCount--;
        }
    }

    protected static boolean _allDestroyed() {
        synchronized (KEY) {
            return runningCount == 0 && starter.size() == 0;
        }
    }

    /**
     * Activities between onResume and onPause; 0 means none is in the foreground.
     */
    private static int resumedCount;

    protected static void _resumed() {
        synchronized (KEY) {
            resumedCount++;
        }
    }

    protected static void _paused() {
        synchronized (KEY) {
            resumedCount--;
        }
    }

    protected static boolean _allPaused() {
        synchronized (KEY) {
            return resumedCount == 0 && starter.size() == 0;
        }
    }

    protected AtomicBoolean isPaused = new AtomicBoolean();

    protected boolean isFirstResume = true;

    /**
     * Records the target's simple name before it exists, so a CheckThread running in the meantime
     * does not treat the app as gone.
     */
    public void startActivity(final Intent intent, Class targetClass) {
        super.startActivity(intent);

        _start(targetClass.getSimpleName());
    }

    protected int getBaseLayout() {
        return R.layout.base;
    }

    protected int getContentStubView() {
        return R.id.stub_content;
    }

    @Override
    protected void assignApplication() {
        super.assignApplication();

        app = (PtpViewerApplication)this.getApplication();
    }

    public PtpViewerApplication getPtpApplication() {
        return app;
    }

    protected boolean isCustomLayout() {
        return false;
    }

    protected int getCustomLayout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Captures the current generation before registering; _created then moves this class from
        // pending to running.
        instanceId = _getId();

        _created(this.getClass().getSimpleName());

        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onInitUI() {
        // Window flags and the no-title feature must be set before setContentView, which throws if
        // a feature is requested after content is added.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (isCustomLayout()) {
            setContentView(getCustomLayout());
        } else {
            setContentView(getBaseLayout());
        }

        // The stub is looked up in either layout, so a custom layout must also contain the content
        // stub id, or findViewById returns null here.
        ViewStub stub = (ViewStub)this.findViewById(getContentStubView());
        stub.setLayoutResource(this.getContentLayout());
        stub.inflate();

        // The action bar is optional; a title id of 0 leaves its title unset.
        ab = (ActionBar)findViewById(R.id.actionbar);
        if (ab != null) {
            ab.setVisibility(View.VISIBLE);
            if (this.getActionbarTitle() != 0)
                ab.setTitle(getActionbarTitle(), 0);
        }
        super.onInitUI();
    }

    protected abstract int getContentLayout();

    protected abstract int getActionbarTitle();

    protected ActionBar ab;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Android calls this once per id and caches the dialog; text and flags that change between
        // shows are applied in onPrepareDialog instead.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TIMEOUT_NOWIFI:
                // If a video stream has failed, dialog id 1 is dismissed first; the catch absorbs
                // the exception dismissDialog throws when that dialog was never shown.
                if (this instanceof VideoPlayerActivity) {
                    if (((VideoPlayerActivity)this).streamFailed.get())
                        try {
                            dismissDialog(1);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                }

                watchdogTimedOut.set(true);

                dialog = createInfoDialog(this.getResources().getString(R.string.dialog_timeout), R.string.dialog_btn_exit);
                // Back cannot cancel it, so the only way out is the OK button, which onClick turns
                // into an app exit.
                dialog.setCancelable(false);
                dialog.setOnCancelListener(this);
                break;
            case DIALOG_INFO:
                if (infoNotCancelable)
                    dialog = createInfoDialog(infoMsg, false);
                else
                    dialog = createInfoDialog(infoMsg);
                break;
            case DIALOG_PROGRESS_NONINTERRUPT:
                // This variant is never cancelable and has no prepare step, so its message stays
                // the one set when it was first built.
                dialog = progresDialog = createProgressDialog(loadingMsg, false);
                break;
            case DIALOG_PROGRESS:
                dialog = progresDialog = createProgressDialog(loadingMsg, cancelable);
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show, including reuses of a cached dialog.
        switch (id) {
            case DIALOG_TIMEOUT_NOWIFI:
                // Set again here because a cached timeout dialog skips onCreateDialog.
                watchdogTimedOut.set(true);
                break;
            case DIALOG_INFO:
                ((TextView)dialog.findViewById(R.id.dialog_msg)).setText(infoMsg);
                dialog.setCancelable(!infoNotCancelable);
                break;
            case DIALOG_PROGRESS:
                dialog.setCancelable(cancelable);
                progressView = (TextView)dialog.findViewById(R.id.dialog_msg);
                progressView.setText(loadingMsg);

                updateDownloadProgress();

                // Marks the progress as active so that a later cancel restarts the PTP executor.
                loading = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the progress dialog from onCreateDialog triggers the executor restart and the
        // onLoadingCanceled hook; a progress dialog built with a custom cancel listener does not
        // reach this method.
        if (progresDialog == dialog) {
            if (this.isLoading()) {
                app.restartPtpExecutor();
            }
            loading = false;
            progresDialog = null;

            onLoadingCanceled();
        }

        // Cleared on any cancel routed here, so OK on a later info dialog will not exit the app.
        watchdogTimedOut.set(false);
    }

    protected void onLoadingCanceled() {
    }

    protected void updateDownloadProgress() {
    }

    protected void setProgressIndeterminate() {
        if (progresDialog != null) {
            progresDialog.findViewById(R.id.dialog_progress).setVisibility(View.VISIBLE);
            progresDialog.findViewById(R.id.dialog_progress_2).setVisibility(View.GONE);
        }
    }

    /**
     * max is divided by 1024, so a max of 2,097,152 gives a bar max of 2048; cur is set as given.
     */
    protected void setProgressDeterminate(int cur, long max) {
        if (progresDialog != null) {
            progresDialog.findViewById(R.id.dialog_progress).setVisibility(View.GONE);
            ProgressBar pb = (ProgressBar)progresDialog.findViewById(R.id.dialog_progress_2);
            pb.setVisibility(View.VISIBLE);
            pb.setMax((int)(max / 1024));
            pb.setProgress(cur);
        }
    }

    /**
     * Divides cur by 1024 to match the scaled max: cur 1,048,576 sets progress 1024, half of a
     * 2048 max. Does nothing when no progress dialog is held.
     */
    protected void updateProgressDeterminate(long cur) {
        if (progresDialog != null) {
            ProgressBar pb = (ProgressBar)progresDialog.findViewById(R.id.dialog_progress_2);
            pb.setProgress((int)(cur / 1024));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void startCleanActivity(Class actClass) {
        // CLEAR_TASK with NEW_TASK empties the task before the new activity starts, then this one
        // finishes. The one-argument startActivity is used, so the target is not added to the
        // pending-start set.
        Intent i = new Intent(this, actClass);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    protected Dialog createProgressDialog(int stringId) {
        return createProgressDialog(this.getResources().getString(stringId));
    }

    protected Dialog createProgressDialog(int stringId, boolean cancelable) {
        return createProgressDialog(this.getResources().getString(stringId), cancelable);
    }

    protected Dialog createProgressDialog(String msg) {
        return createProgressDialog(msg, true);
    }

    public void showProgressDialog(int msgId) {
        showProgressDialog(msgId, null);
    }

    public void showProgressDialog(int msgId, DialogInterface.OnCancelListener listener) {
        // Always cancelable. As in every show method, requests are dropped while
        // VideoPlayerActivity flags the device invalid.
        if (VideoPlayerActivity.invalidDevice.get()) {
            Log.w("ExtendedActivity", "showProgressDialog blocked: " + msgId);
            return;
        }

        // The listener only takes effect if the progress dialog has not been built yet; a cached
        // dialog keeps the listener it was built with.
        this.progressCancelListener = listener;
        this.cancelable = true;
        loadingMsg = this.getResources().getString(msgId);
        showDialog(DIALOG_PROGRESS);
    }

    public void showProgressDialog(int msgId, boolean cancelable) {
        if (VideoPlayerActivity.invalidDevice.get()) {
            Log.w("ExtendedActivity", "showProgressDialog blocked: " + msgId);
            return;
        }

        this.cancelable = cancelable;
        if (!this.isFinishing()) {
            loadingMsg = this.getResources().getString(msgId);
            showDialog(DIALOG_PROGRESS);
        }
    }

    public void showProgressDialog(String msg) {
        if (VideoPlayerActivity.invalidDevice.get()) {
            Log.w("ExtendedActivity", "showProgressDialog blocked: " + msg);
            return;
        }

        // Keeps whatever cancelable flag an earlier call left.
        loadingMsg = msg;
        if (!this.isFinishing())
            showDialog(DIALOG_PROGRESS);
    }

    protected Dialog createProgressDialog(String msg, boolean cancelable) {
        Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialog;
        dialog.setContentView(R.layout.dialog_wait);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        if (this.progressCancelListener == null)
            dialog.setOnCancelListener(this);
        else
            dialog.setOnCancelListener(this.progressCancelListener);
        ((TextView)dialog.findViewById(R.id.dialog_msg)).setText(msg);
        return dialog;
    }

    protected Dialog createDialog(String msg, int confirmId, int cancelId) {
        Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialog;
        dialog.setContentView(R.layout.dialog_dualbutton);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);
        ((TextView)dialog.findViewById(R.id.dialog_msg)).setText(msg);

        // The tags let isConfirmButton and isCancelButton recognise these buttons even after
        // btnConfirm and btnCancel point to a newer dialog's buttons.
        btnConfirm = (Button)dialog.findViewById(R.id.dialog_confirm);
        btnConfirm.setOnClickListener(this);
        btnConfirm.setTag("confirm");
        btnConfirm.setText(confirmId);

        btnCancel = (Button)dialog.findViewById(R.id.dialog_cancel);
        btnCancel.setOnClickListener(this);
        btnCancel.setText(cancelId);
        btnCancel.setTag("cancel");

        return dialog;
    }

    public void showInfoButton(int msgId, boolean cancelable) {
        infoNotCancelable = cancelable;
        // A paused activity drops the request; only the cancel flag is updated.
        if (!isPaused.get()) {
            if (VideoPlayerActivity.invalidDevice.get()) {
                Log.w("ExtendedActivity", "showInfoButton blocked: " + msgId);
                return;
            }

            infoMsg = this.getString(msgId);
            showDialog(DIALOG_INFO);
        }
    }

    public void showInfoButton(int msgId) {
        infoNotCancelable = false;
        if (!isPaused.get()) {
            if (VideoPlayerActivity.invalidDevice.get()) {
                Log.w("ExtendedActivity", "showInfoButton blocked: " + msgId);
                return;
            }

            infoMsg = this.getString(msgId);
            showDialog(DIALOG_INFO);
        }
    }

    protected void showInfoButton(String msg) {
        infoNotCancelable = false;
        // Unlike the id variants, this one shows even while paused.
        if (VideoPlayerActivity.invalidDevice.get()) {
            Log.w("ExtendedActivity", "showInfoButton blocked: " + msg);
            return;
        }

        infoMsg = msg;
        showDialog(DIALOG_INFO);
    }

    protected Dialog createInfoDialog(int msgId) {
        // Built non-cancelable.
        return createInfoDialog(this.getString(msgId), -1, false);
    }

    private Dialog createInfoDialog(String msg) {
        return createInfoDialog(msg, -1);
    }

    private Dialog createInfoDialog(String msg, boolean cancelable) {
        return createInfoDialog(msg, -1, cancelable);
    }

    private Dialog createInfoDialog(String msg, int btnStringId) {
        return createInfoDialog(msg, btnStringId, true);
    }

    private Dialog createInfoDialog(String msg, int btnStringId, boolean cancelable) {
        // A btnStringId of -1 keeps the button text from the layout. The OK tag lets onClick match
        // the button after btnInvalidOk is reassigned.
        Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialog;
        dialog.setContentView(R.layout.dialog_singlebutton);
        dialog.setCancelable(cancelable);
        ((TextView)dialog.findViewById(R.id.dialog_msg)).setText(msg);

        btnInvalidOk = (Button)dialog.findViewById(R.id.dialog_ok);
        btnInvalidOk.setOnClickListener(this);
        btnInvalidOk.setTag("btnInvalidOk");
        if (btnStringId != -1)
            btnInvalidOk.setText(btnStringId);

        return dialog;
    }

    public boolean isCancelButton(android.view.View v) {
        return ((v == btnCancel) || (v.getTag() != null && v.getTag().equals("cancel")));
    }

    public boolean isConfirmButton(android.view.View v) {
        return ((v == btnConfirm) || (v.getTag() != null && v.getTag().equals("confirm")));
    }

    private boolean toRestart;

    protected boolean toRestart() {
        return toRestart;
    }

    @Override
    public void onClick(View v) {
        // Only the single-button OK is handled here; after a timeout it marks the app exiting and
        // finishes, otherwise it closes the info dialog.
        if (v == btnInvalidOk || (v.getTag() != null && v.getTag().equals("btnInvalidOk"))) {
            if (watchdogTimedOut.get()) {
                dismissDialog(DIALOG_TIMEOUT_NOWIFI);
                app.setExiting(true);
                this.finish();
                watchdogTimedOut.set(false);
            } else
                dismissDialog(DIALOG_INFO);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isPaused.set(true);

        // A finishing activity leaves the running count; every pause leaves the resumed count.
        if (this.isFinishing()) {
            _selfFinish();
        }

        _paused();

        // Each pause restarts the shutdown timer: a pending check is cancelled and replaced.
        synchronized (KEY) {
            boolean create = true;   // a pending check that has already begun exiting is not replaced
            if (homeCheckThread != null) {
                create = homeCheckThread.cancel();
            }
            if (create) {
                homeCheckThread = new CheckThread();
                homeCheckThread.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any non-starter activity destroyed without restart set resets the starter's init state.
        if (!(this instanceof StarterActivity) && !this.restart) {
            StarterActivity.resetInited();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        isPaused.set(false);

        // Checked on every resume; without Wi-Fi the timeout dialog appears and its OK exits the
        // app. 906 is written to the shared debug value first.
        if (!NetUtil.isConnected(this, ConnectivityManager.TYPE_WIFI)) {
            GlobalConfig.DEBUG_MSG_VAL.set(906);
            showDialog(DIALOG_TIMEOUT_NOWIFI);
        }

        _resumed();

        isFirstResume = false;
    }

    public boolean isFirstResume() {
        return isFirstResume;
    }

    public boolean isLoading() {
        return loading;
    }

    // Waits briefly after a pause, then shuts the app down if all activities are gone or paused.
    class CheckThread extends Thread {
        /**
         * Guards canceled and cancelable so cancel() and the exit decision cannot interleave.
         */
        private final Object PRIVATE_KEY = new Object();

        /**
         * Turns false once exiting has begun; cancel() returns it so onPause knows not to start a
         * replacement.
         */
        private boolean cancelable = true;

        @Override
        public void run() {
            try {
                // The starter activity gets a longer wait; an interrupt just ends the wait early.
                Thread.sleep((ExtendedActivity.this instanceof StarterActivity) ? 6000 : 4000);
            } catch (InterruptedException e) {
            }

            // Shuts down only if no activity is running or none is resumed, with no start pending,
            // and the application reports a proper stop.
            if ((_allDestroyed() || _allPaused()) && app.isProperStop()) {
                Log.w(getClass().getSimpleName(), "check destroy confirmed, finishing");
                Logger.log(getClass().getSimpleName(), "check destroy confirmed, finishing");
                Logger.close(true);

                synchronized (PRIVATE_KEY) {
                    if (!canceled) { // if user wake up app within window, cancel ASAP.

                        // Set before finishing so a concurrent onPause keeps this thread in the
                        // slot instead of starting another.
                        cancelable = false;

                        ExtendedActivity.this.finish();
                        app.setExiting(true);

                        app.getPtpProtocol().setSwitchMode(ExtendedActivity.this, ExtendedActivity.this, "4");
                        app.getPtpProtocol().exit(ExtendedActivity.this, ExtendedActivity.this, true, new OnResultListener<Object>() {
                            @Override
                            public void onSucceeded(int opCode, int event, Object obj) {
                                // Success and failure both kill the process, so shutdown completes
                                // even when the PTP exit fails.
                                ExtendedActivity.this.performKillProcess();
                                synchronized (KEY) {
                                    homeCheckThread = null;
                                }
                            }

                            @Override
                            public void onFailed(int opCode, int event, String msg) {
                                ExtendedActivity.this.performKillProcess();
                                synchronized (KEY) {
                                    homeCheckThread = null;
                                }
                            }
                        });
                    }
                }
            } else {
                synchronized (KEY) {
                    // Clearing the slot lets the next onPause start a fresh check without
                    // cancelling a finished one; a newer check in the slot stays.
                    if (homeCheckThread == this) {
                        // Only clears its own entry, so a check started by a later pause is not
                        // lost.
                        homeCheckThread = null;
                    }
                }
            }
        }

        /**
         * Set by cancel() and read only after the wait, so a wake-up within the window stops the
         * exit.
         */
        private boolean canceled;

        public boolean cancel() {
            synchronized (PRIVATE_KEY) {
                this.canceled = true;
                return cancelable;
            }
        }
    }

    /**
     * Static, so one slot is shared by every activity and each pause replaces at most one pending
     * check.
     */
    private static CheckThread homeCheckThread;

    @Override
    public void onPtpTimedOut(int opCode) {
        // The callback may arrive off the UI thread, so showing the dialog is posted to it; a
        // finishing activity skips it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(getClass().getSimpleName(), "ptpTimedOut, isFinishing=" + isFinishing());
                Logger.log(getClass().getSimpleName(), "ptpTimedOut, isFinishing=" + isFinishing());
                if (!ExtendedActivity.this.isFinishing()) {
                    GlobalConfig.DEBUG_MSG_VAL.set(907);
                    showDialog(ExtendedActivity.DIALOG_TIMEOUT_NOWIFI);
                }
            }
        });
    }

    public void performKillProcess() {
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);

        // Kills the package's background processes, then ends this VM with System.exit(0).
        am.killBackgroundProcesses(this.getPackageName());

        System.exit(0);
    }
}
