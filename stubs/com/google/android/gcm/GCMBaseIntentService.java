// Stand-in for the GCM client library's GCMBaseIntentService (gcm.jar): receives the registration
// intent GCMRegistrar (the push-service stand-in) sends and hands the id to onRegistered.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction()) && regId != null) {
            onRegistered(this, regId);
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
