package com.alrono.util;

import android.os.Environment;

import java.io.File;

public class Util {
    /**
     * Free bytes on the shared storage that downloads and the cache go to.
     */
    public static long getAvailableSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * Bytes of all files under dir, subfolders included.
     */
    public static long getTotalSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getTotalSize(f) : f.length();
            }
        }
        return size;
    }
}
