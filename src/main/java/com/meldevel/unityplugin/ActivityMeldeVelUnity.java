package com.meldevel.unityplugin;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: asks GCM for a registration id when it has none, and keeps the newest
 * intent (the Twitter sign-in callback, a tapped notification's intentData) for getIntent().
 */
public class ActivityMeldeVelUnity extends UnityPlayerActivity {

	private static final String TAG = "ActivityMeldeVelUnity";
	// The same sender id as GCMIntentService's.
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only with no stored id ("") is GCM asked again, so a relaunch after registering sends no
		// request.
		if (GCMRegistrar.getRegistrationId(this).equals("")) {
			GCMRegistrar.register(this, GCM_SENDER_ID);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent() keeps the launch intent and misses a callback or tap handed to
		// the running activity.
		setIntent(intent);
	}

	/** Callers pass e.getMessage(), which may be null. */
	public void Log(String message) {
		android.util.Log.i(TAG, String.valueOf(message));
	}
}
