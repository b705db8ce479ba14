// Stand-in for the GCM client library's GCMRegistrar (gcm.jar): a plain push-service stand-in.
// register() plays the push service: it makes a registration id and delivers it, as the
// registration intent, to the app's <package>.GCMIntentService (started with startService).
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    /** Push messaging needs Android 2.2 (API 8) or later. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Push messaging needs API 8, device has "
                    + Build.VERSION.SDK_INT);
        }
    }

    /** The manifest must declare the service that receives the registration id. */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(serviceOf(context), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No service " + serviceOf(context).getClassName()
                    + " declared in the manifest");
        }
    }

    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        Log.i("GCMRegistrar", "register " + Arrays.toString(senderIds) + ": " + regId);
        context.startService(new Intent(ACTION_REGISTRATION).setComponent(serviceOf(context))
                .putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    private static ComponentName serviceOf(Context context) {
        return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
    }
}
