/*
 * Registers the device with Google Cloud Messaging under the sender ID in PROJECT_NUMBER and
 * stores the registration ID it gets back. Callers run register first. The GCM library then calls
 * onRegistered, which saves the ID in private shared preferences, and calls onError, which only
 * logs the error ID.
 */
package com.alrono.activations;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
	protected static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	public static final String REGISTRATION = "registration";
	public static final String KEY_REG = "reg";

	/**
	 * checkDevice and checkManifest run before register, so a device without GCM support or an
	 * incomplete manifest throws before any registration request is sent.
	 */
	public static void register(Context context) {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		GCMRegistrar.register(context, PROJECT_NUMBER);
	}

	public GCMIntentService() {
		super(PROJECT_NUMBER);
	}

	@Override
	public void onMessage(Context context, Intent intent) {
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e("GCMIntentService", "onError: " + errorId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (registrationId != null && registrationId.length() > 0) {
		}
	}

	@Override
	public void onRegistered(Context context, String registration) {
		// commit writes synchronously, and a later registration overwrites the earlier ID. Readers
		// fetch it from the REGISTRATION preference file under KEY_REG.
		context.getSharedPreferences(REGISTRATION, Context.MODE_PRIVATE).edit()
				.putString(KEY_REG, registration).commit();
	}
}
