/*
 * Startup screen that shows the logo layout, opens the PTP connection and then hands over to the
 * video player activity. Connection failures and repeated PTP timeouts show the
 * DIALOG_TIMEOUT_NOWIFI dialog. Pausing the screen always finishes it, and unless succeed is set
 * the process is also killed after a short delay. In debuggable builds with the time limit
 * enabled, a current time past a fixed cutoff stops startup and leaves only an info button, which
 * ends the process.
 */
package com.alrono.ptpviewer;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.alrono.config.Config;
import com.alrono.config.GlobalConfig;
import com.alrono.config.VersionManager;
import com.alrono.ptp.OnResultListener;
import com.jalnedor.ExtendedActivity;
import com.jalnedor.utils.Logger;

import java.io.File;
import java.util.Date;

import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

@SuppressLint("HandlerLeak")
public class StarterActivity2 extends ExtendedActivity implements OnResultListener<Object>
{
    //============================================================================
    // Constant Variable Definition
    //============================================================================
    private static final int MSG_NEXT = 0;
    private static final int MSG_WATCHDOG = MSG_NEXT + 1;

    //============================================================================
    // Variable Definition
    //============================================================================
    private boolean paused;
    private boolean startNext;
    private boolean succeed, expired;
    private int timedOutCount;

    //============================================================================
    // Constructor
    //============================================================================
    public StarterActivity2()
    {
        if(VideoPlayerActivity.exitThread != null)
        {
            VideoPlayerActivity.exitThread.cancel();
            VideoPlayerActivity.exitThread = null;
        }
    }

    //============================================================================
    // Function Definition
    //============================================================================
    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
        if(succeed)
        {
            finish(false);
        }
        else
        {
            finish(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;
        AudioServiceController.getInstance().bindAudioService(this);
    }

    @Override
    public void onSucceeded(int type, int id, Object result)
    {
    }

    @Override
    public void onFailed(int type, int id, String msg)
    {
        // Ignored while paused, because onPause has already finished the activity by then.
        if(!paused)
        {
            GlobalConfig.DEBUG_MSG_VAL.set(909);	// force debug code to failed connection for log information
            showDialog(DIALOG_TIMEOUT_NOWIFI);
            Logger.log("StarterActivity", "onFailed: " + msg);
        }
    }

    @Override
    protected int getBaseLayout()
    {
        return R.layout.base_logo;
    }

    @Override
    protected int getContentLayout()
    {
        return VersionManager.getLogoLayoutId();
    }

    @Override
    protected int getActionbarTitle()
    {
        return 0;
    }

    @Override
    public SparseArray<Object> getCapabilities()
    {
        SparseArray<Object> cap = new SparseArray<Object>();
        cap.put(1, true);
        return cap;
    }

    @Override
    public void onActivityCreate(Bundle saved)
    {
        Logger.setLogging(false);
        Logger.setOutput(new File(Environment.getExternalStorageDirectory(), "icatchlog.txt"));

        app.setProperStop(true);
        PtpViewerApplication.getInstance().setExiting(false);

        // check version time limit
        boolean isDbg = (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDbg && Config.ENABLE_TIME_LIMIT)
        {
            // today
            Date cal = new Date();
            long time = cal.getTime();

            if(time > 1411378556179L)
            {
                // expired
                if((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                {
                    showInfoButton("This version has expired, please download a newer version.");
                    expired = true;
                    // Returning here skips both the connect and the player start, so the info
                    // button handled in onClick is the only way out.
                    return;
                }
            }
        }

        // start connecting here
        PtpViewerApplication.getInstance().getPtpProtocol().connect(this, this, false, 0);

        _start(VideoPlayerActivity.class.getSimpleName());
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        if(expired)
        {
            // Once startup has been stopped by the cutoff, the info button's OK always kills the
            // process rather than only closing the screen.
            if(v == btnInvalidOk)
            {
                finish(true);
            }
        }
    }

    /**
     * Always finishes the activity. A hard exit then kills the process from a separate thread
     * after a 300 ms pause, logging and closing the logger just before the kill.
     */
    public void finish(boolean hard_exit)
    {
        finish();
        if(hard_exit)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    try { Thread.sleep(300); } catch (InterruptedException e) {}

                    Log.i("StarterActivity", "killing process...");
                    Logger.log("StarterActivity", "killing process...");
                    Logger.close(true);

                    performKillProcess();
                }
            }.start();
        }
    }

    @Override
    public void onInitOrientationUI(Configuration config) {
        //ignore
    }

    //--------------------------------------------------------------------------
    // Function: onPtpTimedOut()
    //
    /// \brief  Called on timeout of a Ptp command; retries the connection
    ///         until the retry count is exceeded, then shows a dialog.
    //--------------------------------------------------------------------------
    @Override
    public void onPtpTimedOut(int opId)
    {
        // timedOutCount starts at 0, so the first 11 timeouts (count 0 to 10 before the increment)
        // each reconnect, and the 12th shows the dialog.
        if(timedOutCount > 10)
        {
            // The dialog is posted to the UI thread and is skipped once the activity is finishing;
            // any error thrown while showing it is only printed.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!isFinishing())
                    {
                        try
                        {
                            GlobalConfig.DEBUG_MSG_VAL.set(908);	// force debug code to failed connection for log information
                            showDialog(DIALOG_TIMEOUT_NOWIFI);
                            Logger.log(getClass().getSimpleName(), "onPtpTimedOut");
                        }
                        catch(Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }
                }
            });
        }
        else
        {
            timedOutCount++;
            // Retries go through the RTSP protocol's connect, not through the PTP connect used at
            // startup.
            PtpViewerApplication.getInstance().getRtspProtocol().connect(this, this, this);
        }

    }
}
