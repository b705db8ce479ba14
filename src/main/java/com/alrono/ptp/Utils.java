/*
 * Static helpers for camera file paths, download checks and registering downloaded videos with the
 * MediaStore.
 */
package com.alrono.ptp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

import java.io.File;

public class Utils {
    /**
     * The search starts at index 1, so a leading slash is skipped: "/card/DCIM/a.mov" becomes
     * "DCIM/a.mov"; with no later slash, indexOf gives -1 and the whole string is returned.
     */
    public static String removeFirstDir(String IDLStoragePath) {
        // Remove IDL named card
        return IDLStoragePath.substring(IDLStoragePath.indexOf("/", 1) + 1);
    }

    /**
     * Downloads again when the local file is missing or its length differs from the camera's
     * reported size.
     */
    public static boolean shouldDownloadVideo(FileRef ir, File file) {
        return !file.exists() || file.length() != ir.getSize();
    }

    public static void insertVideo(ContentResolver resolver, File file) {
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.MediaColumns.TITLE, "");
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
