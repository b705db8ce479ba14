/*
 * Handles a broadcast on a background thread that waits up to a minute for a network connection,
 * then sends analytics events and registers the device. The "usage" preferences hold the vendor
 * and config values plus flags that make the vendor event and the endpoint registration one-shot.
 * A registration id stored in separate preferences decides between recording device info with a
 * cloud endpoint and starting push registration. If no network appears, nothing is sent on that
 * run.
 */
package com.alrono.ptpviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.alrono.activations.CloudEndpointUtils;
import com.alrono.activations.GCMIntentService;
import com.alrono.camera.icatch.deviceinfoendpoint.Deviceinfoendpoint;
import com.alrono.camera.icatch.deviceinfoendpoint.model.DeviceInfo;
import com.alrono.util.NetUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson.JacksonFactory;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * This handles broadcast messages (such as boot completed). The work is done in a background
 * thread.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Name of the preferences file; the constants below are keys within it.
     */
    public static final String USAGE = "usage";
    public static final String TARGET_VENDOR = "source";
    public static final String DEVICE_VENDOR = "vendor";
    /**
     * Set once the vendor analytics event has been sent.
     */
    public static final String SENT_ANALYTICS = "sent";
    /**
     * Set once the endpoint lookup finds this device's record.
     */
    public static final String SENT_APPENGINE = "sent_appengine";
    public static final String CONFIG = "config";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // onReceive runs on the main thread, so the network waits and calls move to a new thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    boolean connected = NetUtil.isConnected(context);
                    // Wait up to 1 min for network
                    for (int i = 0; i < 3 && !connected; i++) {
                        SystemClock.sleep(20000);
                        connected = NetUtil.isConnected(context);
                        Log.e("BootReceiver", "run: " + connected);
                    }
                    if (connected) {
                        EasyTracker tracker = EasyTracker.getInstance(context);
                        // The generic activation event is sent on every connected run, unlike the
                        // vendor event below.
                        tracker.send(MapBuilder.createEvent("Activate Analytics Registeration", "", "",
                                1L).build());

                        SharedPreferences pref = context.getSharedPreferences(USAGE, Context.MODE_PRIVATE);
                        // The vendor event is sent only once and only when a target vendor has
                        // been stored.
                        boolean sendAnalytics = !pref.getBoolean(SENT_ANALYTICS, false) &&
                                pref.getString(TARGET_VENDOR, null) != null;

                        String deviceVendor = pref.getString(DEVICE_VENDOR, null);
                        String targetVendor = pref.getString(TARGET_VENDOR, null);
                        String config = pref.getString(CONFIG, null);
                        if (sendAnalytics) {
                            tracker.send(MapBuilder.createEvent(deviceVendor, targetVendor, config, 1L)
                                    .build());
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putBoolean(SENT_ANALYTICS, true);
                            // commit writes synchronously, so the flag is stored before the thread
                            // goes on.
                            edit.commit();
                        }

                        // The registration id lives in its own "registration" preferences file,
                        // not in "usage".
                        final String reg = context.getSharedPreferences("registration", Context.MODE_PRIVATE).getString("reg", null);
                        final boolean registered = reg != null;
                        if (registered) {
                            // Endpoint registration needs the device vendor, target vendor and
                            // config to be present, and runs only until the record is marked as
                            // sent.
                            if (!pref.getBoolean(SENT_APPENGINE, false) && reg != null &&
                                    deviceVendor != null && targetVendor != null && config != null) {
                                register(reg, deviceVendor, targetVendor, config, pref);
                            }
                        } else {
                            // Without an id, push registration is started and the endpoint step is
                            // skipped for this run.
                            GCMIntentService.register(context.getApplicationContext());
                        }
                    }
                } catch (RuntimeException e1) {
                    // Only runtime exceptions are caught, so they are printed instead of ending
                    // the thread as uncaught.
                    e1.printStackTrace();
                }
            }

        }.start();
    }

    /**
     * Looks up the device record and marks it as sent if it already exists, otherwise inserts it.
     * A successful insert leaves SENT_APPENGINE unset, so a later run repeats the lookup and sets
     * the flag once the record is found.
     */
    private void register(String reg, String deviceVendor, String targetVendor, String config, final SharedPreferences pref) {
        try {
            // The request initializer does nothing, so requests go out without extra headers or
            // credentials.
            Deviceinfoendpoint.Builder builder = new Deviceinfoendpoint.Builder(
                    AndroidHttp.newCompatibleTransport(), new JacksonFactory(),
                    new HttpRequestInitializer() {
                        public void initialize(HttpRequest httpRequest) {
                        }
                    });
            Deviceinfoendpoint endpoint = CloudEndpointUtils.updateBuilder(builder).build();
            boolean existed = false;
            // The record id joins the registration id and device vendor, e.g. "abc" and "v" give
            // "abc___v".
            String deviceInfoId = reg + "___" + deviceVendor;
            try {
                DeviceInfo deviceInfo = endpoint.getDeviceInfo(deviceInfoId).execute();
                // The record counts as existing only when the returned id matches; a failed lookup
                // falls through to insert.
                if (deviceInfo != null && deviceInfoId.equals(deviceInfo.getDeviceRegistrationID())) {
                    existed = true;
                }
            } catch (IOException e) {
            }

            if (existed) {
                pref.edit().putBoolean(SENT_APPENGINE, true).commit();
            } else {
                try {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    // Manufacturer and product are URL-encoded as UTF-8, so the space between them
                    // becomes "+", and the OS version is sent as the SDK level string.
                    endpoint.insertDeviceInfo(deviceInfo.setDeviceRegistrationID(deviceInfoId)
                            .setTimestamp(System.currentTimeMillis())
                            .setDeviceInformation(
                                    URLEncoder.encode(
                                            Build.MANUFACTURER + " " + Build.PRODUCT, "UTF-8"))
                            .setDeviceVendor(deviceVendor).setTargetVendor(targetVendor)
                            .setConfig(config).setOsVersion(Build.VERSION.SDK_INT + "")).execute();
                } catch (IOException e) {
                    // The log tag borrows the GCMIntentService class name.
                    Log.e(GCMIntentService.class.getName(), "Exception received when attempting to register with server at " + endpoint.getRootUrl(), e);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
