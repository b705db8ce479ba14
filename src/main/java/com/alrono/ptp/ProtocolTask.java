/*
 * Base for camera operations that run as Runnables on some executor; subclasses put their work in
 * onRun and report through onSucceed or onFailed. run() refuses a second run and drops tasks the
 * application says to purge. It also skips all work while operations are globally disabled, except
 * for connect. Around onRun it starts a Watchdog that calls the timeout listener if the task is
 * not done within watchTime ms. Results reach the listener either posted to the activity's UI
 * thread or directly on the running thread. The type is derived from the id: ids of 100 and up are
 * RTSP, lower ones USB.
 */
package com.alrono.ptp;

import android.app.Activity;
import android.util.Log;

import com.alrono.config.GlobalConfig;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.jalnedor.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ProtocolTask<R> implements Runnable {
    /**
     * Ids below 100 index IDS directly, and ids of 100 and up index IDS_RTSP at id - 100, so each
     * array's order must match these values.
     */
    public final static int ID_CONNECT = 0;   // 0
    public final static int ID_CONFIG = 1;    // 1
    public final static int ID_TRAVERSE = 2;  // 2
    public final static int ID_GET_IMAGE = 3; // 3
    public final static int ID_GET_VIDEO = 4; // 4
    public final static int ID_ABORT_VIDEO = 5; // 5
    public final static int ID_CAPTURE = 6; // 6
    public final static int ID_STOP_CONTINUOUS_CAPTURE = 7; // 7
    public final static int ID_DEL_FILES = 8; // 8
    public final static int ID_CONFIG_VALUE = 9; // 9
    public final static int ID_SWITCH_MODE = 10; // 10
    public final static int ID_SET_VIDEO_SIZE = 11; // 11
    public final static int ID_SET_VIDEO_MODE = 12; // 12
    public final static int ID_CHECK_EVENT = 13; // 13
    public final static int ID_UPDATE_STORAGE = 14; // 14
    public final static int ID_FORMAT_SD = 15; // 15
    public final static int ID_UPDATE_DOWNLOAD_PROGRESS = 16; // 16
    public final static int ID_UPDATE_DOWNLOAD_RATE = 17; // 17
    public final static int ID_EXIT = 18; // 18
    public final static int ID_CODE = 19; // 19
    public final static int ID_I3_TIMELAPSE = 20; // 20
    public final static int ID_I3_SETTING = 21;
    public final static int ID_I3_CAMERA = 22;
    public final static int ID_I3_VIDEO = 23;

    public final static int ID_RTSP_CONNECT = 100;
    public final static int ID_RTSP_PLAY = 101;
    public final static int ID_RTSP_BIND = 102;

    /**
     * Each position must equal its id's value, e.g. index 2 holds "ID_TRAVERSE".
     */
    private static final String[] IDS = {
            "ID_CONNECT",
            "ID_CONFIG",
            "ID_TRAVERSE",
            "ID_GET_IMAGE",
            "ID_GET_VIDEO",
            "ID_ABORT_VIDEO",
            "ID_CAPTURE",
            "ID_STOP_CONTINUOUS_CAPTURE",
            "ID_DEL_FILES",
            "ID_CONFIG_VALUE",
            "ID_SWITCH_MODE",
            "ID_SET_VIDEO_SIZE",
            "ID_SET_VIDEO_MODE",
            "ID_CHECK_EVENT",
            "ID_UPDATE_STORAGE",
            "ID_FORMAT_SD",
            "ID_UPDATE_DOWNLOAD_PROGRESS",
            "ID_UPDATE_DOWNLOAD_RATE",
            "ID_EXIT",
            "ID_CODE",
            "ID_I3_TIMELAPSE",
            "ID_I3_SETTING",
            "ID_I3_CAMERA",
            "ID_I3_VIDEO"
    };
    private static final String[] IDS_RTSP = {
            "ID_RTSP_CONNECT",
            "ID_RTSP_PLAY",
            "ID_RTSP_BIND"
    };

    private final static int TYPE_USB = 1;
    private final static int TYPE_RTSP = 2;

    /**
     * Static, so it is shared by every task in the process; while it is false, run skips onRun for
     * every id except ID_CONNECT.
     */
    private static final AtomicBoolean allowOp = new AtomicBoolean(true);

    /**
     * Only a flag: run never checks it, so subclasses must poll it in onRun.
     */
    protected final AtomicBoolean isCanceled = new AtomicBoolean();

    protected final int type;
    protected final int id;
    protected boolean isUnique;
    protected boolean resultOnUiThread;
    /**
     * Set only after the purge check passes, so a purged task can be run again later and is
     * checked again.
     */
    protected boolean hasRan;
    protected OnResultListener<R> listener;
    protected boolean cancelProcessed;
    private final int watchTime;
	private Activity act;
	private OnPtpTimedOutListener timeoutListener;

    /**
     * 2 gives "ID_TRAVERSE" and 101 gives "ID_RTSP_PLAY"; a negative id or one past either array's
     * end throws ArrayIndexOutOfBoundsException.
     */
    public static String idToString(int id) {
        if (id < 100) {
            return IDS[id];
        } else {
            return IDS_RTSP[id - 100];
        }
    }
    public static void enableOps() {
        allowOp.set(true);
    }

    public static void disableOps() {
        allowOp.set(false);
    }

	public ProtocolTask(Activity act, OnPtpTimedOutListener timeoutListener, int id, boolean isUnique) {
		this(act, timeoutListener, id, isUnique, true);
	}

    public ProtocolTask(Activity act, OnPtpTimedOutListener timeoutListener, int id, boolean isUnique, boolean resultOnUiThread) {
		this(act, timeoutListener, id, isUnique, resultOnUiThread, GlobalConfig.WATCHDOG_TIMEOUT);
	}

    public ProtocolTask(Activity act, OnPtpTimedOutListener timeoutListener, int id, boolean isUnique, boolean resultOnUiThread, int watchTime) {
		this.act = act;
		this.timeoutListener = timeoutListener;
        this.id = id;
        this.isUnique = isUnique;
        this.resultOnUiThread = resultOnUiThread;
        if (id >= 100) {
            this.type = TYPE_RTSP;
        } else {
            this.type = TYPE_USB;
        }
        this.watchTime = watchTime;
    }

    public int getId() {
        return id;
    }

    /**
     * Only sets the flag: onRun is not interrupted and the watchdog keeps running.
     */
    public void cancel() {
        isCanceled.set(true);
    }

    public void setOnResultListener(OnResultListener<R> listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (hasRan) {
            Log.e("PtpTask", "Attempting to run a task more than once");
            return;
        }

        if (PtpViewerApplication.getInstance().shouldPurge(type, id)) {
            Log.e("PtpTask", "Purging task type=" + type + ", id=" + id);
            Logger.log("PtpTask", "Purging task type=" + type + ", id=" + id);
            return;
        }
        hasRan = true;

        // A task skipped here, or purged above, gets no success or failure callback at all.
        if (allowOp.get() || id == ID_CONNECT) {  // Always allow connection
            // The Watchdog starts its timer thread in its constructor, and only when
            // timeoutListener is not null.
            Watchdog dog = new Watchdog(timeoutListener, id, watchTime);
            try {
                long start = System.currentTimeMillis();
                Log.w("PtpTask", "Task ID<" + idToString(id) + "> started");
                Logger.log("PtpTask", "Task ID<" + idToString(id) + "> started");
                onRun();
                Log.w("PtpTask", "Task ID<" + idToString(id) + "> finished, time = " + (System.currentTimeMillis() - start) + " ms");
                Logger.log("PtpTask", "Task ID<" + idToString(id) + "> finished, time = " + (System.currentTimeMillis() - start) + " ms");
                // Cancelling only sets a flag; the watchdog thread still sleeps its full time and
                // then exits without calling the listener.
                dog.cancel();
            } catch (RuntimeException e) {
                dog.cancel();
                e.printStackTrace();
                // Reported like any failure, on the UI thread when resultOnUiThread is set; the
                // exception is then rethrown to whatever runs this task.
                onFailed(e.getMessage());
                throw e;
            }
        }
    }

    public abstract void onRun();

    /**
     * With no listener the result is dropped; on the UI-thread path, listener is read again when
     * the posted Runnable runs.
     */
    public void onSucceed(final R result) {
        if (listener != null) {
            if (resultOnUiThread) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSucceeded(type, id, result);
                    }
                });
            } else {
                listener.onSucceeded(type, id, result);
            }
        }
    }

    public void onFailed(final String failureCode) {
        if (listener != null) {
            if (resultOnUiThread) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(type, id, failureCode);
                    }
                });
            } else {
                listener.onFailed(type, id, failureCode);
            }
        }
    }

    /**
     * Same as onFailed(String) with a null failure code.
     */
    public void onFailed() {
        if (listener != null) {
            if (resultOnUiThread) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(type, id, null);
                    }
                });
            } else {
                listener.onFailed(type, id, null);
            }
        }
    }

    public interface OnPtpTimedOutListener {
        public void onPtpTimedOut(int id);
    }

	/**
	 * Runs one timer thread per task: it sleeps sleepTime ms and then calls the listener with the
	 * task id unless it was cancelled in the meantime.
	 */
	static class Watchdog extends Thread {
		private final AtomicBoolean canceled = new AtomicBoolean();
		private final OnPtpTimedOutListener listener;
		private final int id;
        private final int sleepTime;

		public Watchdog(OnPtpTimedOutListener listener, int id) {
			this(listener, id, GlobalConfig.WATCHDOG_TIMEOUT);
		}

		public Watchdog(OnPtpTimedOutListener listener, int id, int sleepTime) {
			this.listener = listener;
			this.id = id;
            this.sleepTime = sleepTime;
			// Because the thread starts only with a listener present, run never calls a null
			// listener.
			if (listener != null) {
				start();
			}
		}

		public void cancel() {
			canceled.set(true);
		}

		public int getPtpId() {
			return id;
		}

		@Override
		public void run() {
			setName("Watchdog");
			try {
				// An interrupt ends the sleep early and falls through to the cancel check, so an
				// uncancelled watchdog then fires the timeout at once.
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!canceled.get()) {
				Logger.log(getClass().getSimpleName(), ">>> Watchdog timed-out");
				listener.onPtpTimedOut(id);
			}
		}
	}
}
