package com.alrono.ptpviewer;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the single worker thread that runs the PTP task queue.
 */
public class MyThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "PtpTask");
    }
}
