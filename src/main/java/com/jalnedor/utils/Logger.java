/*
 * Appends timestamped, tab-separated lines to a file and echoes each one to logcat. One lock
 * serializes all static state. The writer opens lazily on the first log call made while logging is
 * on, so setOutput must come first. close(false) lets a later log call reopen the file, while
 * close(true) stops file output for good.
 */
package com.jalnedor.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class Logger
{
    private static final Object lock = new Object();

    private static File _output;
    private static boolean _logging;
    private static boolean _closed;

    private static BufferedWriter writer;

    public static void setLogging(boolean logging) {
        synchronized (lock) {
            _logging = logging;
        }
    }

    public static void setOutput(File output) {
        synchronized (lock) {
            _output = output;
        }
    }

    public static void log(String tag, String msg) {
        synchronized (lock) {
            if (!_logging)
                return;
            if (writer == null) {
                // After a permanent close, no writer is reopened and messages are dropped.
                if (_closed)
                    return;
                try {
                    // FileWriter opens without append mode, so each reopen after close(false)
                    // overwrites the file from the start.
                    writer = new BufferedWriter(new FileWriter(_output));
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            try {
                StringBuilder b = new StringBuilder();
                Calendar c = Calendar.getInstance();
                // Fields are not zero-padded, so a time of 9:05:03.007 is written as 9:5:3.7.
                b.append(c.get(Calendar.HOUR_OF_DAY)).append(":").append(c.get(Calendar.MINUTE))
                    .append(":").append(c.get(Calendar.SECOND)).append(".").append(c.get(Calendar.MILLISECOND))
                    .append("\t").append(tag).append("\t").append(msg).append("\n");
                Log.e("Logger", "log: " + b);
                // Text goes to the buffer and reaches the file only when the buffer fills or close
                // flushes it.
                writer.write(b.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Close the output stream.
     * @param permanent closing permanently prevents opening output again.
     */
    public static void close(boolean permanent) {
        synchronized (lock) {
            if (permanent)
                _closed = true;
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                writer = null;
            }
        }
    }
}
