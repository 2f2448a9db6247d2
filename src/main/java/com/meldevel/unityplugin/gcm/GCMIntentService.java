/*
 * Handles GCM callbacks in an intent service: registration and unregistration ids go to
 * ServerUtilities, and each incoming message becomes a status-bar notification. The notification
 * shows the message's title and message extras, and tapping it opens ActivityMeldeVelUnityTwitter
 * with the message's intentData extra attached.
 */
package com.meldevel.unityplugin.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.meldevel.unityplugin.ActivityMeldeVelUnityTwitter;
import com.meldevel.unityplugin.R;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService  {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		Log.i(TAG, "Service Instantiated");
	}
	protected GCMIntentService(String senderId) {
		super("This string needs to be populated for a custom GCM package location... Go Figure");
	}
	@Override
	protected void onRegistered(Context context, String registrationId) {
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		ServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String intentData = intent.getStringExtra("intentData");
		String title = intent.getStringExtra("title");
		// String.valueOf turns a missing message extra into the text "null" for the log.
		Log.i(TAG,String.valueOf(message));
		generateNotification(context, title,message,intentData);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Logs the error, then leaves the retry decision to the base class.
		return super.onRecoverableError(context, errorId);
	}

	 /**
	   * Issues a notification to inform the user that server has sent a message.
	   */
	 private static void generateNotification(Context context,String title, String message, String intentData) {
		 Context appContext = context.getApplicationContext();
		 NotificationManager mNotificationManager = (NotificationManager)
		    	        appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		              
		 NotificationCompat.Builder mBuilder =
		            new NotificationCompat.Builder(context);
		        Intent intent = new Intent(appContext,ActivityMeldeVelUnityTwitter.class);
		        // If the activity is already on top it gets this intent instead of a new instance
		        // being created, and any activities above it are cleared.
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        intent.putExtra("intentData", intentData);
		        // The notification's id is also the request code, so each notification keeps its own
		        // one-shot PendingIntent with its own intentData.
		        Random  rand = new Random();
		        // Picks an id from 0 to 999999.
		        int notificationId = rand.nextInt(1000000);
		        // FLAG_UPDATE_CURRENT puts this intent's extras on any existing PendingIntent with
		        // the same request code, and FLAG_ONE_SHOT lets it fire only once.
		        PendingIntent contentIntent = PendingIntent.getActivity(appContext, notificationId, intent,
		            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		        // The notification blinks a red light 500 ms on and 500 ms off, and it is
		        // dismissed when tapped.
		        mBuilder.setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(title)
		        .setContentText(message).setContentInfo(message).setTicker(message).setLights(Color.RED, 500, 500)
		        .setContentIntent(contentIntent)
		        .setAutoCancel(true);
		        Notification notification = mBuilder.build(); 
		        // Posting under an id already in use replaces that notification.
		        mNotificationManager.notify(notificationId, notification);
		    }
	
}
