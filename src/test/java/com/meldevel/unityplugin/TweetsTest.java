/*
 * Checks the timeline, search, reply, retweet, favourite, entity and trend loads as the script
 * runs them. Each load goes through call, which polls the JsonLoaded flag and then reads the Json.
 */
package com.meldevel.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import twitter4j.internal.org.json.JSONObject;

public class TweetsTest extends Hosted {

	@Test
	public void homeHoldsOwnAndFollowedTweetsNewestFirst() throws Exception {
		signInAs("bob");
		host.call("PostTweet from bob");
		signInAs("alice");
		host.call("TwitterFollowUser bob");
		host.call("PostTweet from alice");
		// Home merges alice's own tweets with those of the users she follows, newest first.
		assertEquals(List.of("from alice", "from bob"), tweets("TwitterHomeLoad 0"));
		// The argument order is followed|follower: bob is followed by alice.
		assertEquals("bob is followed by alice", true, host.call("TwitterIsFollowing bob|alice"));
		assertEquals(false, host.call("TwitterIsFollowing alice|bob"));
		host.call("TwitterUnFollowUser bob");
		assertEquals(List.of("from alice"), tweets("TwitterHomeLoad 0"));
	}

	@Test
	public void pagingStartsBelowTheLastShownId() throws Exception {
		signInAs("alice");
		post("one");
		post("two");
		String three = post("three");
		// Passing the id of "three" returns only the tweets below it.
		assertEquals(List.of("two", "one"), tweets("TwitterHomeLoad " + three));
		assertEquals(List.of("two", "one"), tweets("TwitterMeLoad " + three));
		// An id of 1 returns all three tweets, as 0 does.
		assertEquals(List.of("three", "two", "one"), tweets("TwitterHomeLoad 1"));
		// A non-numeric id fails the load: the Json read is null, and the flag reads false
		// afterwards.
		assertNull("a failed load", host.call("TwitterHomeLoad last"));
		assertEquals(false, host.call("TwitterHomeJsonLoaded"));
	}

	@Test
	public void timelinesOfAUserOfMentionsAndOfOneself() throws Exception {
		signInAs("alice");
		signInAs("bob");
		host.call("PostTweet hi @alice");
		signInAs("alice");
		host.call("PostTweet mine");
		assertEquals(List.of("hi @alice"), tweets("TwitterTimelineLoad bob|0"));
		// Connect holds the tweets that mention the signed-in user: bob's "hi @alice" appears
		// there, but alice's own tweet does not.
		assertEquals(List.of("hi @alice"), tweets("TwitterConnectLoad 0"));
		assertEquals(List.of("mine"), tweets("TwitterMeLoad 0"));
	}

	@Test
	public void searchFollowsNextPageLinks() throws Exception {
		signInAs("alice");
		for (int i = 1; i <= 20; i++) {
			host.call("PostTweet unity " + i);
		}
		host.call("PostTweet other");
		// 20 of the 21 tweets match "unity": page 0 holds unity 20 down to unity 6 (15 tweets),
		// and page 1 holds the remaining 5.
		assertEquals(15, tweets("TwitterDiscoverLoad unity|0").size());
		assertEquals(List.of("unity 5", "unity 4", "unity 3", "unity 2", "unity 1"), tweets("TwitterDiscoverLoad unity|1"));
		// Page 3 lies past the end, yet it still returns the last page's 5 tweets.
		assertEquals("the last page stays", 5, tweets("TwitterDiscoverLoad unity|3").size());
	}

	@Test
	public void repliesRetweetsAndFavourites() throws Exception {
		signInAs("alice");
		String root = post("root");
		signInAs("bob");
		// A second PostTweet argument makes the tweet a reply to that id.
		String reply = post("first reply|" + root);
		signInAs("alice");
		String last = post("second reply|" + reply);
		// Loading by the last reply walks the chain up to the root, newest first.
		assertEquals(List.of("second reply", "first reply", "root"), tweets("TwitterRepliesByIdLoad " + last));

		signInAs("bob");
		host.call("TwitterRetweet " + root);
		JSONObject retweet = load("TwitterMeLoad 0", "Tweets").getJSONObject(0);
		// A retweet shows in bob's own timeline under the original's author, id and text, flagged
		// as retweeted.
		assertEquals("as its original", List.of("alice", root, "root", "true"), List.of(retweet.getString("UserScreenName"),
				retweet.getString("StatusId"), retweet.getString("TweetText"), retweet.getString("Retweeted")));

		host.call("TwitterFavorite " + root);
		assertEquals(List.of("true"), field("TwitterFavoritesByUserScreenNameLoad bob|1", "Tweets", "Favorited"));
		host.call("TwitterDestroyFavorite " + root);
		// After the favourite is removed, bob's favourites page is empty.
		assertEquals(List.of(), tweets("TwitterFavoritesByUserScreenNameLoad bob|1"));
	}

	@Test
	public void entitiesKeepTheirOffsetsAndPhotosTheirSizes() throws Exception {
		signInAs("bob");
		signInAs("alice");
		String text = "see http://x.io @bob #fun $ACME";
		// In this text the URL spans 4 to 15, @bob 16 to 20, #fun 21 to 25 and $ACME 26 to 31,
		// with End exclusive as substring expects.
		String id = post(text);
		// The photo is 2048x1536 (4:3). The fitted sizes keep that ratio, and only the 150x150
		// thumbnail is cropped.
		host.world("photo " + id + "|http://x.io/p.png|2048|1536");
		JSONObject tweet = load("TwitterHomeLoad 0", "Tweets").getJSONObject(0);
		for (String[] entity : new String[][] { { "TwitterUrls", "http://x.io" }, { "UserMentions", "@bob" }, { "Hashtags", "#fun" },
				{ "Symbols", "$ACME" } }) {
			JSONObject found = tweet.getJSONArray(entity[0]).getJSONObject(0);
			assertEquals(entity[1], text.substring(found.getInt("Start"), found.getInt("End")));
		}
		JSONObject media = tweet.getJSONArray("Medias").getJSONObject(0);
		assertEquals("http://x.io/p.png", media.getString("Url"));
		StringBuilder sizes = new StringBuilder();
		for (int i = 0; i < media.getJSONArray("Sizes").length(); i++) {
			JSONObject size = media.getJSONArray("Sizes").getJSONObject(i);
			// Width, 'x', height and the resize type are joined with no separator, so 1024x768
			// with FIT reads "1024x768100".
			sizes.append(size.getInt("Width")).append('x').append(size.getInt("Height")).append(size.getInt("ResizeType")).append(' ');
		}
		// twitter4j's Size: FIT = 100, CROP = 101; the sizes come in the map's order
		assertEquals(List.of("1024x768100", "600x450100", "340x255100", "150x150101").stream().sorted().toList(),
				List.of(sizes.toString().trim().split(" ")).stream().sorted().toList());
	}

	@Test
	public void trendsAreTheTopHashtagsUnlessThePageIsPercent() throws Exception {
		signInAs("alice");
		host.call("PostTweet #b and #a");
		host.call("PostTweet more #a");
		// #a is used twice and #b once, so #a ranks first.
		assertEquals(List.of("#a", "#b"), field("TwitterTrendingLoad 48.8|2.3|1", "Trends", "Name"));
		// With "%" as the page the loaded flag never comes, so call gives up after its second and
		// answers "not loaded".
		assertEquals("not loaded", host.call("TwitterTrendingLoad 48.8|2.3|%"));
	}
}
