/*
 * Checks GCM registration and push handling through UnityHost: the registration request made at
 * launch, the reports sent to the game's server, and taps on notifications that reach the running
 * activity.
 */
package com.meldevel.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

public class PushTest extends Hosted {

	@Test
	public void registrationAndUnregistrationReachTheGameServer() {
		// start() launched the activity with no stored id, so onCreate sent this request.
		assertEquals("com.google.android.c2dm.intent.REGISTER", host.registrationRequest.getAction());
		assertEquals("YOUR_GCM_SENDER_ID", host.registrationRequest.getStringExtra("sender"));
		host.world("registered device-1");
		host.launch();
		// Once "registered" has stored device-1, a relaunch finds the id and asks GCM for nothing.
		assertNull("an id is stored: no new request", host.registrationRequest);
		host.world("unregistered");
		assertEquals(List.of("/register {regId=device-1}", "/unregister {regId=device-1}"), UnityHost.appServer.posts);
	}

	@Test
	public void aTappedNotificationBringsItsDataToTheRunningActivity() {
		ActivityMeldeVelUnityTwitter running = host.activity;
		assertEquals("notification: Hi / You have a reply", host.world("push Hi|You have a reply|open:home"));
		assertEquals("notification: News / A new list", host.world("push News|A new list|open:lists"));
		// Tapping by title picks the first notification, even though the second came later.
		assertEquals("intentData: open:home", host.world("tap Hi"));
		// The tap's intent goes to the same activity instance; no new one is created.
		assertSame(running, host.activity);
		// With no title, tap uses the last notification pushed.
		assertEquals("intentData: open:lists", host.world("tap"));
	}
}
