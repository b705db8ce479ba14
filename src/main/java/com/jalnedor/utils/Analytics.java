/*
 * Static wrapper that forwards screen views, events and social hits to Google Analytics'
 * EasyTracker, but only while the enabled flag is set. setGlobalContext must be called before any
 * tracking call made with tracking enabled, since every tracker lookup uses the stored context.
 */
package com.jalnedor.utils;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Analytics {

    private static boolean _enabled = false;
    private static Context _ctx;


    public static void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public static boolean isEnabled() {
        return _enabled;
    }

    public static void setGlobalContext(Context ctx) {
        // Keeps the application context, so an Activity passed in is not held by this static
        // field.
        _ctx = ctx.getApplicationContext();
    }

    public static void trackScreen(String screenName) {
        if (_enabled) {
            // The screen name is set on the tracker first, so the app-view hit sent next is
            // attributed to it.
            EasyTracker.getInstance(_ctx).set("&cd", screenName);
            EasyTracker.getInstance(_ctx).send(MapBuilder.createAppView().build());
        }
    }

    public static void trackEvent(String category, String action, String label, long value) {
        if (_enabled) {
            EasyTracker.getInstance(_ctx).send(MapBuilder.createEvent(category, action, label, value).build());
        }
    }

    public static void trackSocial(String network, String action, String target) {
        if (_enabled) {
            EasyTracker.getInstance(_ctx).send(MapBuilder.createSocial(network, action, target).build());
        }
    }

}
