package com.meldevel.unityplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.internal.org.json.JSONArray;
import twitter4j.internal.org.json.JSONException;
import twitter4j.internal.org.json.JSONObject;

/** The tests' start: the plugin and the stand-ins as the example host runs them. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {

	/**
	 * A fresh host per test; the servers it starts are static and shared, and start() empties
	 * them.
	 */
	final UnityHost host = new UnityHost();

	@Before
	public void start() throws IOException {
		host.start();
	}

	/** The sign-in of the sample script, after signing out whoever was signed in. */
	void signInAs(String name) {
		// Reset first, or TwitterAuthorizeApp only toasts "Already Logged into twitter" and opens
		// no sign-in page.
		host.call("TwitterReset");
		host.call("TwitterAuthorizeApp");
		host.world("signin " + name);
		host.call("TwitterCheckIntentForAuthorization");
	}

	/** The array under key in a load's JSON; empty when the key is left out. */
	JSONArray load(String line, String key) throws JSONException {
		JSONObject json = new JSONObject((String) host.call(line));
		return json.has(key) ? json.getJSONArray(key) : new JSONArray();
	}

	/** One field of each object under key in a load's JSON. */
	List<String> field(String line, String key, String field) throws JSONException {
		JSONArray array = load(line, key);
		List<String> values = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			values.add(array.getJSONObject(i).getString(field));
		}
		return values;
	}

	List<String> tweets(String line) throws JSONException {
		return field(line, "Tweets", "TweetText");
	}

	/** Posts a tweet and returns its id, as the newest in the poster's own timeline. */
	String post(String text) throws JSONException {
		host.call("PostTweet " + text);
		// Load 0 starts from the newest, so item 0 is the tweet just posted.
		return field("TwitterMeLoad 0", "Tweets", "StatusId").get(0);
	}
}
