/*
 * Reports this device's GCM registration, its removal, and the signed-in Twitter account to the
 * game's server. Each public method turns its arguments into name, value pairs and hands them to
 * post. post builds a form body, sends it to the server_url resource plus a path, and only logs a
 * failed connection or an answer other than 200, so callers are never told whether the report
 * arrived.
 */
package com.meldevel.unityplugin.gcm;

import android.content.Context;
import android.util.Log;

import com.meldevel.unityplugin.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports the device and its Twitter account to the game's server (the server_url resource), one
 * form POST a report.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	public static void register(Context context, String regId) {
		post(context, "/register", "regId", regId);
	}

	public static void unregister(Context context, String regId) {
		post(context, "/unregister", "regId", regId);
	}

	public static void registerTwitterInfo(Context context, String regId, long userId, String token, String tokenSecret) {
		// userId goes out as its decimal text, since every field value is a String.
		post(context, "/twitter", "regId", regId, "userId", String.valueOf(userId), "token", token, "tokenSecret", tokenSecret);
	}

	/** Fields come as name, value pairs. */
	private static void post(Context context, String path, String... fields) {
		String url = context.getString(R.string.server_url) + path;
		try {
			StringBuilder body = new StringBuilder();
			// fields must come in pairs: an odd count reads past the end at fields[i + 1]. Only
			// values are encoded, so ("regId", "a b") gives "regId=a+b" and the field names must
			// already be form-safe.
			for (int i = 0; i < fields.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the written body and waits for the answer, so it has to come
			// after out.close().
			int status = conn.getResponseCode();
			conn.disconnect();
			// Only 200 counts as success; any other code, such as 201, is logged as an error.
			if (status != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "POST " + url + " answered " + status);
			}
		} catch (IOException e) {
			Log.e(TAG, "POST " + url + " failed", e);
		}
	}
}
