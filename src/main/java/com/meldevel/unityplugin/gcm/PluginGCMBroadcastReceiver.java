/*
 * Directs GCM broadcasts to GCMIntentService by returning that class's fully qualified name.
 */
package com.meldevel.unityplugin.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class PluginGCMBroadcastReceiver extends GCMBroadcastReceiver{

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.meldevel.unityplugin.gcm.GCMIntentService";
	}

}
