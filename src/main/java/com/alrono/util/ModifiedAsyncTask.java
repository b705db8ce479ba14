/*
 * Runs each task's doInBackground on one static single-thread executor and posts the outcome to
 * the main looper. execute calls onPreExecute on the caller, wraps doInBackground in a FutureTask
 * whose done hook picks onPostExecute or onCancelled by the cancelled flag, then queues it under
 * the class lock that restart also holds.
 */
package com.alrono.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask with a restartable executor: onPreExecute runs on the calling thread, doInBackground
 * on the shared background thread, then onPostExecute, or onCancelled once cancelled, on the main
 * thread.
 */
public abstract class ModifiedAsyncTask<Params, Progress, Result> {
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private final AtomicBoolean cancelled = new AtomicBoolean();

    private FutureTask<Result> future;

    /**
     * Drops the tasks still queued from an earlier screen and starts a fresh background thread.
     */
    public static synchronized void restart() {
        // Interrupts the running task and drops queued ones; dropped tasks never reach done, so
        // neither result hook runs for them.
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        // The flag is set even before execute or after completion, when false is returned;
        // delivery still goes to onCancelled if it has not run yet.
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    public final ModifiedAsyncTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        final Handler handler = new Handler(Looper.getMainLooper());
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                Result r = null;
                try {
                    // get throws after a cancel or when doInBackground threw, so the hooks then
                    // receive null.
                    r = get();
                } catch (Exception e) {
                    // cancelled or failed: no result
                }
                final Result result = r;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) {
                            onCancelled(result);
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        };
        synchronized (ModifiedAsyncTask.class) {
            executor.execute(future);
        }
        return this;
    }
}
