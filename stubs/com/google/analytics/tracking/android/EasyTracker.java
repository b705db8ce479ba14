// Stand-in for Google Analytics Android SDK v3's EasyTracker: sends nothing; every hit is logged
// under the tag "EasyTracker" as "send: {&t=event, &ec=..., ...}" (tests read it with ShadowLog).
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class EasyTracker {

    public static final String TAG = "EasyTracker";

    private static EasyTracker instance;

    /** Fields set on the tracker; every later hit carries them. */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public static synchronized EasyTracker getInstance(Context c) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> all = new LinkedHashMap<String, String>(fields);
        all.putAll(hit);
        Log.i(TAG, "send: " + all);
    }

    /** Automatic screen tracking: an app view named after the activity. */
    public void activityStart(Activity a) {
        Map<String, String> hit = MapBuilder.createAppView().build();
        hit.put("&cd", a.getClass().getName());
        send(hit);
    }

    public void activityStop(Activity a) {
        Log.i(TAG, "activityStop: " + a.getClass().getName());
    }
}
