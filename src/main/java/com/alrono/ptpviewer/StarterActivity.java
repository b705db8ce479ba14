/*
 * Launch activity that shows the logo layout while the camera connection starts. Its static
 * initializer loads the native libraries. When Wi-Fi is connected it posts MSG_NEXT after a delay,
 * which leads to startNext. startNext runs once, marks the app as initialised and opens either the
 * gallery or the RTSP connection and video player. A watchdog message retries the RTSP connect up
 * to a limit, then shows the timeout dialog. Pausing always finishes the activity and also kills
 * the process unless a success result has arrived.
 */
package com.alrono.ptpviewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.alrono.config.Config;
import com.alrono.config.GlobalConfig;
import com.alrono.config.VersionManager;
import com.alrono.ptp.OnResultListener;
import com.alrono.ptp.ProtocolTask;
import com.alrono.util.NetUtil;
import com.jalnedor.ExtendedActivity;
import com.jalnedor.utils.Logger;
import com.kos.agphoto2.api.LibrariesHelper;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

@SuppressLint("HandlerLeak")
public class StarterActivity extends ExtendedActivity implements OnResultListener<Object> {
    /**
     * Static and process-wide: startNext sets it and other code can clear it through resetInited.
     */
    private static final AtomicBoolean initied;

    static {
        LibrariesHelper.loadNativeLibraries();
        initied = new AtomicBoolean();
    }

    public static boolean isInited() {
        return initied.get();
    }

    public static void resetInited() {
        initied.set(false);
    }

    private static void setInited() {
        initied.set(true);
    }

    private static final int MSG_START_NEXT = 0;
    private static final int MSG_NEXT = 1;
    private static final int MSG_WATCHDOG = 2;

    private boolean expired;
    /**
     * Set by a type 2 success or by the gallery launch. onPause uses it to decide whether to kill
     * the process.
     */
    private boolean succeed;
    private final long startTime;
    private boolean paused;
    private int timedOutCount;

    public StarterActivity() {
        // Cancels any pending exit thread left by the video player before this launch continues.
        if (VideoPlayerActivity.exitThread != null) {
            VideoPlayerActivity.exitThread.cancel();
            VideoPlayerActivity.exitThread = null;
        }
        // The construction time is the reference for the logo display delay in onSucceeded.
        startTime = System.currentTimeMillis();
    }

    /**
     * Guards startNext so its body runs once per activity instance.
     */
    private boolean startNext;

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Removing the watchdog stops further RTSP retries once the activity leaves the
        // foreground.
        handler.removeMessages(MSG_WATCHDOG);
        if (succeed) {
            finish(false);
        } else {
            finish(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        AudioServiceController.getInstance().bindAudioService(this);
    }

    @Override
    public void onSucceeded(int type, int id, Object result) {
        // Type 1 results drive the startup sequence; type 2 marks final success.
        if (type == 1) {
            switch (id) {
                case ProtocolTask.ID_CONNECT: {
                    Log.e("StarterActivity", "ID_CONNECT: 60000");

                    if (Config.NO_STREAMING) {
                        startNext();
                    } else {
                        // Without an immediate start, the watchdog fires after the RTSP connect
                        // timeout and triggers a retry through onPtpTimedOut.
                        handler.sendEmptyMessageDelayed(MSG_WATCHDOG, GlobalConfig.RTSP_CONNECT_TIMEOUT);
                    }
                    break;
                }

                case ProtocolTask.ID_SWITCH_MODE:
                    if (!Config.NO_STREAMING) {
                        if (GlobalConfig.isCustomizeLD()) {
                            // The delay is the remaining logo time. For example, if LOGO_TIMING_LD
                            // were 3000 and 2500 ms had passed, the delay is 500 ms; below 10 ms
                            // the next step starts at once.
                            int delay = GlobalConfig.LOGO_TIMING_LD - ((int) (System.currentTimeMillis() - startTime));
                            if (delay < 10) {
                                startNext();

                            } else {
                                handler.sendEmptyMessageDelayed(MSG_START_NEXT, delay);
                            }
                        } else {
                            startNext();
                        }
                    }
                    break;

                default:
                    break;
            }
        } else if (type == 2) {
            succeed = true;
            // If a success result arrives after pausing, the activity finishes without killing the
            // process.
            if (paused) {
                finish(false);
            }
        }
    }

    @Override
    public void onFailed(int type, int id, String failure) {
        // Failures reported while paused are ignored, so no dialog opens over another screen.
        if (!paused) {
            GlobalConfig.DEBUG_MSG_VAL.set(911);
            showDialog(DIALOG_TIMEOUT_NOWIFI);
            Logger.log("StarterActivity", "onFailed: " + failure);
        }
    }

    @Override
    protected int getBaseLayout() {
        return R.layout.base_logo;
    }

    @Override
    protected int getContentLayout() {
        return VersionManager.getLogoLayoutId();
    }

    @Override
    protected int getActionbarTitle() {
        return 0;
    }

    @Override
    public SparseArray<Object> getCapabilities() {
        SparseArray<Object> cap = new SparseArray<Object>();
        cap.put(1, true);
        return cap;
    }

    private Handler handler;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        Logger.setLogging(false);
        Logger.setOutput(new File(Environment.getExternalStorageDirectory(), "icatchlog.txt"));
        // Marks a proper start and clears the exiting flag before any connection work begins.
        app.setProperStop(true);
        PtpViewerApplication.getInstance().setExiting(false);
        // The handler binds to the looper of the creating thread, the main thread here, so its
        // messages run on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START_NEXT:
                        startNext();
                        break;

                    case MSG_NEXT:
                        if (Config.INIT_IN_START) {
                            showProgressDialog(R.string.dialog_connecting_to_cam, false);
                        } else {
                            startNext();
                        }
                        break;

                    case MSG_WATCHDOG:
                        // A watchdog that fires while the activity is paused does nothing.
                        if (!isPaused.get()) {
                            onPtpTimedOut(ProtocolTask.ID_RTSP_CONNECT);
                        }
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // On a debuggable build with the time limit enabled and past the fixed cutoff, only the
        // expiry notice is shown and no connection starts.
        boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebuggable && Config.ENABLE_TIME_LIMIT && (new Date().getTime() > 1411378556179L) && (getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            showInfoButton("This version has expired, please download a newer version.");
            expired = true;
        } else {
            if (Config.INIT_IN_START) {
                // Starts the PTP connection, then feeds a success result straight into
                // onSucceeded; both branches pass the same arguments.
                PtpViewerApplication.getInstance().getPtpProtocol().connect(this, this, false, 0);
                if (Config.NO_STREAMING) {
                    onSucceeded(1, 10, null);
                } else {
                    onSucceeded(1, 10, null);
                }
            }

            // Without a Wi-Fi connection nothing is scheduled, and the activity stays on the logo.
            if (NetUtil.isConnected(this, ConnectivityManager.TYPE_WIFI)) {
                int delay = 1000;
                if (GlobalConfig.isCustomizeLD()) {
                    delay = 3000;
                }
                handler.sendEmptyMessageDelayed(MSG_NEXT, delay);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the OK button of the expiry notice finishes and kills the process, and only after
        // expiry has been set.
        if ((expired) && (v == btnInvalidOk)) {
            finish(true);
        }
    }

    public void finish(boolean exit) {
        finish();
        if (exit) {
            // Killing on a background thread after 300 ms gives finish() time to proceed and
            // flushes the logger before the process ends.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                    }
                    Log.i("StarterActivity", "killing process...");
                    Logger.log("StarterActivity", "killing process...");
                    Logger.close(true);
                    performKillProcess();
                }
            }.start();
        }
    }

    private void startNext() {
        if (!startNext) {
            try {
                throw new IllegalStateException("Tracer: startNext");
            } catch (IllegalStateException e) {
                e.printStackTrace();

                // Only with NO_WIFI_SCREEN does this set the inited flag and launch the next
                // screen. The guard flag below is set either way, so later calls do nothing.
                if (Config.NO_WIFI_SCREEN) {
                    setInited();
                    if (Config.NO_STREAMING) {
                        succeed = true;
                        Intent i = new Intent(StarterActivity.this, VersionManager.getGallery());
                        // The clear-task and clear-top flags remove this activity and any others
                        // from the back stack when the gallery opens.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i, VersionManager.getGallery());
                    } else {
                        PtpViewerApplication.getInstance().getRtspProtocol().connect(this, this, this);
                        _start(VideoPlayerActivity.class.getSimpleName());
                    }
                }
                startNext = true;
            }
        }
    }

    @Override
    public void onInitOrientationUI(Configuration newConfig) {
        // do nothing
    }

    @Override
    public void onPtpTimedOut(int opId) {
        // Timeouts 1 to 11 each retry. The count reaches 11 after the eleventh retry, so the next
        // timeout shows the dialog on the UI thread instead.
        if (timedOutCount > 10) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        try {
                            GlobalConfig.DEBUG_MSG_VAL.set(910);
                            showDialog(DIALOG_TIMEOUT_NOWIFI);
                            Logger.log(getClass().getSimpleName(), "onPtpTimedOut");
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // A retry happens only while the activity is visible. It increments the count,
            // reconnects RTSP and re-arms the watchdog for the next timeout.
            if (!isPaused.get() && !isFinishing()) {
                timedOutCount++;
                PtpViewerApplication.getInstance().getRtspProtocol().connect(this, this, this);
                handler.sendEmptyMessageDelayed(MSG_WATCHDOG, GlobalConfig.RTSP_CONNECT_TIMEOUT);
            }
        }
    }
}
