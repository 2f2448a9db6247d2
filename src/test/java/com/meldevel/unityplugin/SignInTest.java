/*
 * Checks sign-in through the browser callback, the account report sent to the game's server, a
 * rejected verifier, and a session that outlives its activity until TwitterReset.
 */
package com.meldevel.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends Hosted {

	/**
	 * The newest report the game's server received.
	 */
	private String lastReport() {
		List<String> posts = UnityHost.appServer.posts;
		return posts.get(posts.size() - 1);
	}

	@Test
	public void signInStoresTheTokenAndReportsIt() {
		host.world("registered device-1");
		host.call("TwitterAuthorizeApp");
		host.world("signin alice"); // the callback reaches the activity through the manifest's filter
		assertEquals(true, host.call("TwitterCheckIntentForAuthorization"));
		assertEquals(true, host.call("TwitterAccountInfoSaved"));
		String token = (String) host.call("GetAccessToken");
		// The report carries the GCM id, a userId equal to the access token's part before its
		// first '-', and the token pair.
		assertEquals("/twitter {regId=device-1, userId=" + token.split("-")[0] + ", token=" + token + ", tokenSecret="
				+ host.call("GetAccessTokenSecret") + "}", lastReport());

		// With a session stored, authorizing again shows only a toast and opens no sign-in page.
		host.call("TwitterAuthorizeApp");
		assertEquals("Already Logged into twitter", ShadowToast.getTextOfLatestToast());
		assertNull("no sign-in page", shadowOf(host.activity).getNextStartedActivity());
	}

	@Test
	public void aWrongVerifierStoresNothing() throws IOException {
		host.call("TwitterAuthorizeApp");
		Uri callback = host.signIn("alice");
		// The callback is kept, but its verifier is swapped, so no token can be exchanged.
		host.open(Uri.parse(callback.toString().replaceFirst("oauth_verifier=\\w+", "oauth_verifier=wrong")));
		assertEquals(false, host.call("TwitterCheckIntentForAuthorization"));
		assertEquals(false, host.call("TwitterAccountInfoSaved"));
	}

	@Test
	public void aStoredSessionServesANewActivityUntilReset() {
		signInAs("alice");
		String token = (String) host.call("GetAccessToken");
		// A fresh activity with no sign-in of its own must pick up the stored session.
		host.launch();
		host.call("TwitterInitialize");
		host.world("resume");
		// The regex cuts the token out of "/twitter {…, token=T, tokenSecret=…}", so this passes
		// only if the resume reported the stored token again.
		assertEquals(token, lastReport().replaceAll(".* token=(\\S+), .*", "$1"));

		host.call("TwitterReset");
		assertEquals(false, host.call("TwitterAccountInfoSaved"));
		// After a reset the token reads as the empty string, not null.
		assertEquals("", host.call("GetAccessToken"));
	}
}
