/*
 * Checks profiles, follower and friend pages, lists and direct messages through Hosted's helpers.
 * Each test switches user with signInAs, so every call acts as whoever signed in last.
 */
package com.meldevel.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import twitter4j.internal.org.json.JSONObject;

public class PeopleTest extends Hosted {

	@Test
	public void profilesCountTweetsAndFollows() throws Exception {
		signInAs("alice");
		host.call("PostTweet one");
		host.call("PostTweet two");
		signInAs("bob");
		host.call("TwitterFollowUser alice");
		// The profile is loaded only after TwitterInitialize, with bob as the signed-in user.
		host.call("TwitterInitialize");
		host.call("TwitterProfileInfoLoad");
		JSONObject own = new JSONObject((String) host.call("TwitterProfileInfoJson"));
		// Bob has posted nothing and follows only alice, so he has 0 tweets and follows 1.
		assertEquals(List.of("bob", 0, 1), List.of(own.getString("UserScreenName"), own.getInt("TweetCount"), own.getInt("FollowingCount")));
		JSONObject alice = new JSONObject((String) host.call("TwitterProfileInfoLoad alice"));
		// Alice posted "one" and "two", and bob is her only follower, so she has 2 tweets and 1
		// follower.
		assertEquals(List.of("alice", 2, 1), List.of(alice.getString("UserScreenName"), alice.getInt("TweetCount"), alice.getInt("FollowerCount")));
	}

	@Test
	public void followersAndFriendsComeTwentyAPage() throws Exception {
		signInAs("alice");
		List<String> followers = new ArrayList<>();
		for (int i = 1; i <= 21; i++) {
			signInAs("fan" + i);
			host.call("TwitterFollowUser alice");
			// Each fan goes to the front, so the list ends newest first (fan21 … fan1), the order
			// the follower pages must match.
			followers.add(0, "fan" + i);
		}
		// 21 followers at 20 a page: page 1 holds fan21 down to fan2, and page 2 holds only fan1.
		assertEquals(followers.subList(0, 20), field("TwitterUserFollowersLoad alice|1", "UserProfiles", "UserScreenName"));
		assertEquals(followers.subList(20, 21), field("TwitterUserFollowersLoad alice|2", "UserProfiles", "UserScreenName"));
		// Past the end the load still reports loaded, but its Json is null, so call returns null
		// rather than "not loaded".
		assertNull("a page past the end", host.call("TwitterUserFollowersLoad alice|3"));
		assertEquals(List.of("alice"), field("TwitterUserFriendsLoad fan21|1", "UserProfiles", "UserScreenName"));
	}

	@Test
	public void listsTheirMembershipsAndTweets() throws Exception {
		signInAs("bob");
		host.call("PostTweet by bob");
		signInAs("alice");
		host.call("PostTweet by alice");
		// The world line answers "list <id>"; dropping the prefix leaves the id of alice's list
		// "Friends", whose one member is bob.
		String id = ((String) host.world("list alice|Friends|bob")).substring("list ".length());
		assertEquals(List.of("Friends"), field("TwitterUserListsLoad alice", "UserLists", "Name"));
		assertEquals(List.of(id), field("TwitterUserListedInLoad bob", "UserLists", "Id"));
		assertEquals(List.of(), field("TwitterUserListedInLoad alice", "UserLists", "Id"));
		// A list's timeline holds its members' tweets only, so alice's own tweet is left out.
		assertEquals(List.of("by bob"), tweets("TwitterUserListByIdLoad " + id + "|1"));
	}

	@Test
	public void directMessagesComeUnderTweets() throws Exception {
		signInAs("bob");
		signInAs("alice");
		host.call("TwitterSendDirectMessage bob|hi #there");
		signInAs("bob");
		// A direct message comes in the same "Tweets" array as tweets, with sender, recipient and
		// hashtags parsed from its text.
		JSONObject message = load("TwitterDirectMessageLoad 1", "Tweets").getJSONObject(0);
		assertEquals(List.of("alice", "bob", "hi #there", "there"), List.of(message.getString("SenderUserScreenName"),
				message.getString("RecipientUserScreenName"), message.getString("TweetText"),
				message.getJSONArray("Hashtags").getJSONObject(0).getString("Text")));
	}
}
