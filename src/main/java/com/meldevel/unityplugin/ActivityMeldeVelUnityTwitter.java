/*
 * Adds Twitter access through twitter4j to a Unity-facing activity: a browser OAuth login, a token
 * pair and user id kept in the activity's preferences, and calls that read or post tweets, users,
 * lists, trends and direct messages. Login runs in order: TwitterAuthorizeApp builds the shared
 * twitter client and a request token and opens the browser, then
 * TwitterCheckIntentForAuthorization trades the callback's verifier for an access token, stores it
 * and registers it with the server. Later sessions call TwitterInitialize to rebuild the client
 * from storage. Most read calls start a worker thread that stores a JSON string in a field and
 * then sets its paired volatile flag, which the caller polls and then clears through the matching
 * Json getter.
 */
package com.meldevel.unityplugin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.meldevel.unityplugin.gcm.ServerUtilities;
import com.google.android.gcm.GCMRegistrar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import twitter4j.DirectMessage;
import twitter4j.GeoLocation;
import twitter4j.HashtagEntity;
import twitter4j.IDs;
import twitter4j.Location;
import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Relationship;
import twitter4j.ResponseList;
import twitter4j.StatusUpdate;
import twitter4j.SymbolEntity;
import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserMentionEntity;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.internal.org.json.JSONArray;
import twitter4j.internal.org.json.JSONException;
import twitter4j.internal.org.json.JSONObject;

/**
 * Log, which is called throughout, is inherited from ActivityMeldeVelUnity; the rest of the
 * Twitter state lives in the instance fields below and is shared with every worker thread started
 * here.
 */
public class ActivityMeldeVelUnityTwitter extends ActivityMeldeVelUnity{
	
    	/**
    	 * Both consumer values go into each of the three ConfigurationBuilder setups below, so the
    	 * request token, the access-token exchange and every later API call all depend on them
    	 * together.
    	 */
    	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    	private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";


        // OAuth callback and verifier parameter
        static final String TWITTER_CALLBACK_URL = "oauth://twitadex";
        /**
         * The browser redirect to TWITTER_CALLBACK_URL carries the OAuth verifier under this query
         * parameter, which TwitterCheckIntentForAuthorization reads back.
         */
        static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
        /**
         * Set by TwitterAuthorizeApp and read by TwitterCheckIntentForAuthorization; the
         * access-token exchange needs this same request token, so both steps must run on this
         * instance.
         */
        RequestToken requestToken;
        /**
         * Shared client for every method and worker thread; it stays null until
         * TwitterAuthorizeApp or TwitterInitialize assigns it.
         */
        Twitter twitter;
        
        // Preference keys
        private static final String TWITTER_USER_ID = "TwitterUserId_1.32";
		/**
		 * All three keys live in getPreferences(0), the activity's own private preferences;
		 * storing, reading and TwitterReset all use these same strings, so renaming one hides any
		 * value saved under the old name.
		 */
		private static final String TWITTER_ACCESS_TOKEN = "TwitterAccessToken_1.32";
        private static final String TWITTER_ACCESS_TOKEN_SECRET = "TwitterAccessTokenSecret_1.32";
                
	/**
	 * A stored user id above zero counts as a saved login; both a missing key (default 0) and the
	 * 0 written by TwitterReset read as not saved.
	 */
	public boolean TwitterAccountInfoSaved() {
		return getPreferences(0).getLong(TWITTER_USER_ID, 0) > 0;
	}

	/**
	 * Acts only when no login is saved and the launching intent's data starts with the callback
	 * URL. It exchanges requestToken and the verifier for an access token, then asks
	 * verifyCredentials for the numeric user id before storing. It returns true once the exchange
	 * succeeds, even when verifyCredentials throws and nothing is stored. Any exception from the
	 * exchange, including a null twitter or requestToken in this instance, is caught and leaves
	 * the result false.
	 */
	public boolean TwitterCheckIntentForAuthorization(){
		boolean authorized = false;
		
		if(!TwitterAccountInfoSaved())
		{
			final Uri uri = getIntent().getData();
			if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK_URL)) {
		    	String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
		    	try {
		    		AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
		    		try {
		    				// verifyCredentials is a second network call; its user id becomes the
		    				// marker TwitterAccountInfoSaved checks.
		    				twitterStoreAccessToken(twitter.verifyCredentials().getId(), accessToken);
					} catch (TwitterException ex) {
						Log(ex.getMessage());
					}
		    		authorized = true;	    		
		    	} catch (Exception e) {
		    	}
		    }
	    }
		
	    return authorized;
	}
	
	/**
	 * Starts the login only when no account is saved; otherwise it just shows a toast and leaves
	 * the twitter field unchanged. The new client carries only consumer credentials, and the
	 * request token it obtains is bound to TWITTER_CALLBACK_URL, so the browser's final redirect
	 * is what TwitterCheckIntentForAuthorization later recognises. The request-token call is a
	 * network call made on the calling thread.
	 */
	public void TwitterAuthorizeApp(){
		if(!TwitterAccountInfoSaved())
		{
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			confbuilder.setOAuthConsumerKey(ActivityMeldeVelUnityTwitter.TWITTER_CONSUMER_KEY);
			confbuilder.setOAuthConsumerSecret(ActivityMeldeVelUnityTwitter.TWITTER_CONSUMER_SECRET);
			Configuration configuration = confbuilder.build();
			
			TwitterFactory factory = new TwitterFactory(configuration);
			twitter = factory.getInstance();
			try{
				// Kept in the field because the later access-token exchange must present this same
				// request token.
				requestToken = twitter.getOAuthRequestToken(ActivityMeldeVelUnityTwitter.TWITTER_CALLBACK_URL);
				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
				
			} catch (TwitterException e) {
				// On failure requestToken keeps its previous value and no browser is opened.
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Already Logged into twitter", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * On every resume, once a client exists, a worker thread sends the GCM registration id, the
	 * client's user id and its access token pair to the server. Any exception, for example from a
	 * client built without an access token, is swallowed, so a resume never fails because of
	 * registration.
	 */
	@Override
    public void onResume() {
		super.onResume();
        // register with the server off the main thread
        new Thread(
            new Runnable() {
            	public void run() {
    				try{
    					if(twitter != null)
    						ServerUtilities.registerTwitterInfo(ActivityMeldeVelUnityTwitter.this, GCMRegistrar.getRegistrationId(ActivityMeldeVelUnityTwitter.this), twitter.getId(),twitter.getOAuthAccessToken().getToken(),twitter.getOAuthAccessToken().getTokenSecret());
    				} catch(Exception ex) {;}    				
            	}
            }
        ).start();
	}
	
	/**
	 * Returns an empty string when nothing is stored or after TwitterReset; TwitterInitialize
	 * treats an empty value as no token.
	 */
	public String GetAccessTokenSecret(){
		return getPreferences(0).getString(ActivityMeldeVelUnityTwitter.TWITTER_ACCESS_TOKEN_SECRET, "");
	}

	public String GetAccessToken(){
		return getPreferences(0).getString(ActivityMeldeVelUnityTwitter.TWITTER_ACCESS_TOKEN, "");
	}
	
	/**
	 * A single commit writes the user id and both token parts together, so TwitterAccountInfoSaved
	 * never sees the id without its tokens. commit() writes synchronously, so the values are saved
	 * before the registration thread starts.
	 */
	private void twitterStoreAccessToken(final long userId, AccessToken accessToken){
		final String token = accessToken.getToken();
		final String tokenSecret = accessToken.getTokenSecret();
		
        SharedPreferences pref = getPreferences(0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(ActivityMeldeVelUnityTwitter.TWITTER_USER_ID, userId);
        editor.putString(ActivityMeldeVelUnityTwitter.TWITTER_ACCESS_TOKEN, token);
        editor.putString(ActivityMeldeVelUnityTwitter.TWITTER_ACCESS_TOKEN_SECRET, tokenSecret);
        editor.commit();
        
        // register with the server off the main thread
        new Thread(
	           new Runnable() {
	                public void run() {
	    				try{
							// Sends the captured values rather than rereading the preferences.
							ServerUtilities.registerTwitterInfo(ActivityMeldeVelUnityTwitter.this, GCMRegistrar.getRegistrationId(ActivityMeldeVelUnityTwitter.this), userId,token,tokenSecret);
		    			} catch(Exception ex) {;}
	                }
	            }
        ).start();
	}

	/**
	 * Logs out by overwriting the keys with 0 and empty strings instead of removing them, which
	 * TwitterAccountInfoSaved and TwitterInitialize both read as absent. The twitter field is left
	 * as is, so an existing client keeps its tokens until TwitterInitialize runs again.
	 */
	public void TwitterReset() {
		SharedPreferences pref = getPreferences(0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(ActivityMeldeVelUnityTwitter.TWITTER_USER_ID, 0);
        editor.putString(ActivityMeldeVelUnityTwitter.TWITTER_ACCESS_TOKEN, "");
        editor.putString(ActivityMeldeVelUnityTwitter.TWITTER_ACCESS_TOKEN_SECRET, "");
        editor.commit();
	}
	
	/**
	 * Replaces the shared client with one built from the stored login. The access token is used
	 * only when both parts are non-empty. For example, token "abc" with secret "" takes the else
	 * branch and gives a client with consumer credentials only.
	 */
	public void TwitterInitialize() throws TwitterException{
		String token = this.GetAccessToken();
		String tokenSecret = this.GetAccessTokenSecret();
		if(!(token.equals("") || tokenSecret.equals(""))){
			ConfigurationBuilder cb = new ConfigurationBuilder();
			cb.setOAuthConsumerKey(ActivityMeldeVelUnityTwitter.TWITTER_CONSUMER_KEY)
			  .setOAuthConsumerSecret(ActivityMeldeVelUnityTwitter.TWITTER_CONSUMER_SECRET)
			  .setOAuthAccessToken(token)
			  .setOAuthAccessTokenSecret(tokenSecret)
			  .setJSONStoreEnabled(true);
			Configuration conf = cb.build();
			TwitterFactory tf = new TwitterFactory(conf);
			twitter = tf.getInstance();
		} else{
			ConfigurationBuilder cb = new ConfigurationBuilder();
			cb.setOAuthConsumerKey(ActivityMeldeVelUnityTwitter.TWITTER_CONSUMER_KEY)
			  .setOAuthConsumerSecret(ActivityMeldeVelUnityTwitter.TWITTER_CONSUMER_SECRET)
			  .setJSONStoreEnabled(true);
			Configuration conf = cb.build();
			
			TwitterFactory tf = new TwitterFactory(conf);
			twitter = tf.getInstance();
		}
	}

	/**
	 * Each result string is paired with a flag. A worker thread writes the string, then sets the
	 * volatile flag, so the Unity side that polls the flag reads this load's string.
	 */
	private String twitterHomeJson;
	/**
	 * Every pair follows one cycle: a Load method sets the string, or null on failure, and then
	 * sets the flag true. The JsonLoaded method reports the flag, and the Json getter clears it
	 * and returns the string. A true flag with a null string means the load failed.
	 */
	private volatile boolean twitterHomeSuccess = false;
	private String twitterTimelineJson;
	private volatile boolean twitterTimelineSuccess = false;
	private String twitterConnectJson;
	private volatile boolean twitterConnectSuccess = false;
	private String twitterMeJson;
	private volatile boolean twitterMeSuccess = false;
	private String twitterDiscoverJson;
	private volatile boolean twitterDiscoverSuccess = false;
	/**
	 * Unlike the other result strings, this one starts as "" rather than null, so reading it
	 * before any load returns an empty string.
	 */
	private String twitterProfileInfoJson = "";
	private volatile boolean twitterProfileInfoSuccess = false;
	private String twitterTrendingJson;
	private volatile boolean twitterTrendingSuccess = false;
	private String twitterUserListsJson;
	private volatile boolean twitterUserListsSuccess = false;
	private String twitterUserListedInJson;
	private volatile boolean twitterUserListedInSuccess = false;
	private String twitterUserFollowersJson;
	private volatile boolean twitterUserFollowersSuccess = false;
	private String twitterUserFriendsJson;
	private volatile boolean twitterUserFriendsSuccess = false;
	private String twitterUserListByIdJson;
	private volatile boolean twitterUserListByIdSuccess = false;
	private String twitterRepliesByIdJson;
	private volatile boolean twitterRepliesByIdSuccess = false;
	private String twitterFavoritesByScreenNameJson;
	private volatile boolean twitterFavoritesByScreenNameSuccess = false;
	private String twitterDirectMessageJson;
	private volatile boolean twitterDirectMessageSuccess = false;
	
	
	//-------------Home----------------------------------------------------//
	public void TwitterHomeLoad(final String lastStatusId){
		// Returns at once; the result arrives later through twitterHomeJson and its flag.
		Thread t = new Thread(new Runnable() {
			public void run() {
				List<twitter4j.Status> twitterResult;
				try {
					// lastStatusId is a decimal id string; subtracting one asks only for tweets
					// older than that tweet. For example, "1000" gives maxId 999 and a page of 20
					// tweets with ids up to 999. "0" or "1" gives maxId 0 or less and loads the
					// newest page with the server's default count. A non-numeric string throws
					// NumberFormatException, which ends in a null result.
					long maxId = Long.parseLong(lastStatusId) - 1;
					if (maxId > 0) {
						  Paging page = new Paging();
						  page.setMaxId(maxId);
						  page.setCount(20);
						  twitterResult = twitter.getHomeTimeline(page);
					} else {
						twitterResult = twitter.getHomeTimeline();
					}
					twitterHomeJson = getJsonForListOfStatus(twitterResult).toString();
					Log(twitterHomeJson);
					twitterHomeSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					Log("Oh No!");
					// The flag is still set on failure so the poller stops waiting; the null
					// string tells it the load failed.
					twitterHomeJson = null;
					twitterHomeSuccess = true;
				}
			}
		});
		t.start();
	}
	
	/**
	 * Wraps the statuses as {"Tweets":[...]} in list order, and an empty list gives {"Tweets":[]}.
	 * Each element comes from getJsonForSingleStatus, so a retweet appears as the tweet it
	 * retweeted.
	 */
	private JSONObject getJsonForListOfStatus(List<twitter4j.Status> twitterResult) throws JSONException {
		JSONObject returnJson = new JSONObject();
		JSONArray returnArray = new JSONArray();
		for(int i = 0; i < twitterResult.size(); i++)
		{
			twitter4j.Status t = twitterResult.get(i);
			JSONObject json = getJsonForSingleStatus(t);
			returnArray.put(json);
		}
		returnJson.put("Tweets", returnArray);
		return returnJson;
	}

	public boolean TwitterHomeJsonLoaded(){
		return twitterHomeSuccess;
	}
	
	/**
	 * Clearing the flag here means TwitterHomeJsonLoaded reports false again until the next load
	 * finishes.
	 */
	public String TwitterHomeJson(){
		twitterHomeSuccess = false;
		return twitterHomeJson;
	}
	
	//-------------timeline----------------------------------------------------//
	public void TwitterTimelineLoad(final String userName,final String lastStatusId) {
	
		// Same paging rule as the home load, applied to the named user's timeline; the unpaged
		// call returns that user's newest page.
		Thread t = new Thread(new Runnable() {
			public void run() {
				List<twitter4j.Status> twitterResult;
				try {
					long maxId = Long.parseLong(lastStatusId) - 1;
					if (maxId > 0) {
						  Paging page = new Paging();
						  page.setMaxId(maxId);
						  page.setCount(20);
						  twitterResult = twitter.getUserTimeline(userName,page);
					} else {
						 twitterResult = twitter.getUserTimeline(userName);
					}

					twitterTimelineJson = getJsonForListOfStatus(twitterResult).toString();
					Log(twitterTimelineJson);		
					twitterTimelineSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterTimelineJson = null;
					twitterTimelineSuccess = true;
				}
			}
		});
		t.start();
	}
	
	public boolean TwitterTimelineJsonLoaded(){
		return twitterTimelineSuccess;
	}
	
	public String TwitterTimelineJson(){
		twitterTimelineSuccess = false;
		return twitterTimelineJson;
	}
	
	//-------------Connect----------------------------------------------------//
	public void TwitterConnectLoad(final String lastStatusId){
		// Same paging rule, applied to the authenticated user's mentions; unlike the home load,
		// the result is not logged.
		Thread t = new Thread(new Runnable() {
			public void run() {
				List<twitter4j.Status> twitterResult;
				try {
					long maxId = Long.parseLong(lastStatusId) - 1;
					if (maxId > 0) {
						  Paging page = new Paging();
						  page.setMaxId(maxId);
						  page.setCount(20);
						  twitterResult = twitter.getMentionsTimeline(page);
					} else {
						 twitterResult = twitter.getMentionsTimeline();
					}
					twitterConnectJson = getJsonForListOfStatus(twitterResult).toString();
					twitterConnectSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterConnectJson = null;
					twitterConnectSuccess = true;
				}
			}
		});
		t.start();
	}
	
	public boolean TwitterConnectJsonLoaded(){
		return twitterConnectSuccess;
	}
	
	public String TwitterConnectJson(){
		twitterConnectSuccess = false;
		return twitterConnectJson;
	}

	//-------------Me----------------------------------------------------//
	public void TwitterMeLoad(final String lastStatusId) {
	
		// getUserTimeline with no name returns the authenticated user's own tweets, paged the same
		// way as the home load.
		Thread t = new Thread(new Runnable() {
			public void run() {
				List<twitter4j.Status> twitterResult;
				try {
					long maxId = Long.parseLong(lastStatusId) - 1;
					if (maxId > 0) {
						  Paging page = new Paging();
						  page.setMaxId(maxId);
						  page.setCount(20);
						  twitterResult = twitter.getUserTimeline(page);
					} else {
						 twitterResult = twitter.getUserTimeline();
					}
					twitterMeJson = getJsonForListOfStatus(twitterResult).toString();
					twitterMeSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterMeJson = null;
					twitterMeSuccess = true;
				}
			}
		});
		t.start();
	}
	
	public boolean TwitterMeJsonLoaded(){
		return twitterMeSuccess;
	}
	
	public String TwitterMeJson(){
		twitterMeSuccess = false;
		return twitterMeJson;
	}
	
	//-------------Discover----------------------------------------------------//
	public void TwitterDiscoverLoad(final String DiscoverSearch, final String page)
	{
		// page is the number of extra result pages to step through after the first search. For
		// example, "2" runs the first search and then follows nextQuery up to twice, returning the
		// third page's tweets. "0" returns the first page. When hasNext turns false, the loop
		// stops advancing and the last page reached is returned.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Query query = new Query(DiscoverSearch);
					int pages = Integer.parseInt(page);
					QueryResult result = twitter.search(query);
					for(int i = 0; i < pages; i++)
					{
						if(result.hasNext())
							result = twitter.search(result.nextQuery());
					}
					List<twitter4j.Status> twitterResult = result.getTweets();
					twitterDiscoverJson = getJsonForListOfStatus(twitterResult).toString();
					twitterDiscoverSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterDiscoverJson = null;
					twitterDiscoverSuccess = true;
				}
			}
		});
		t.start();
	}
	
	public boolean TwitterDiscoverJsonLoaded(){
		return twitterDiscoverSuccess;
	}
	
	public String TwitterDiscoverJson(){
		twitterDiscoverSuccess = false;
		return twitterDiscoverJson;
	}
	
	//-------------Profile Info----------------------------------------------------//
	public void TwitterProfileInfoLoad()
	{
		// The user-id lookup and showUser run on the calling thread; only the JSON building moves
		// to a worker thread. A TwitterException sets the failed result synchronously, and any
		// other exception reaches the caller.
		User u;
		try {
			long id = twitter.getId();
			u = twitter.showUser(id);
			this.LoadProfileForUser(u);
		} catch (TwitterException e) {
			twitterProfileInfoJson = null;
			twitterProfileInfoSuccess = true;
		}		
	}
	
	public void TwitterProfileInfoLoad(String userScreenName)
	{
		User u;
		try {
			// Same split as the no-argument version, looking the user up by screen name instead.
			u = twitter.showUser(userScreenName);
			this.LoadProfileForUser(u);
		} catch (TwitterException e) {			
			twitterProfileInfoJson = null;
			twitterProfileInfoSuccess = true;
		}	
	}
	
	/**
	 * The User is already fetched, so this thread only converts it to JSON and publishes it
	 * through the profile-info pair.
	 */
	private void LoadProfileForUser(final User u){
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					twitterProfileInfoJson = GetJsonForUser(u).toString();
					twitterProfileInfoSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterProfileInfoJson = null;
					twitterProfileInfoSuccess = true;
				}
			}
		});
		t.start();
	}
	
	/**
	 * Builds one flat object per user. The id is written as a decimal string, so the reader gets
	 * the full 64-bit value as text, while the counts are numbers and IsVerified is a boolean.
	 */
	private JSONObject GetJsonForUser(User u) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("UserId", String.valueOf(u.getId()));
		json.put("UserName", u.getName());
		json.put("UserScreenName", u.getScreenName());
		json.put("ProfileImageUrl", u.getBiggerProfileImageURL());
		json.put("ProfileBackgroundImageUrl", u.getProfileBannerURL());
		json.put("TweetCount", u.getStatusesCount());
		json.put("FollowingCount", u.getFriendsCount());
		json.put("FollowerCount", u.getFollowersCount());
		json.put("ListedCount", u.getListedCount());
		json.put("FavoritesCount", u.getFavouritesCount());
		json.put("UserDescription", u.getDescription());
		json.put("Language", u.getLang());
		json.put("Location", u.getLocation());
		json.put("IsVerified", u.isVerified());
		return json;
	}
	
	public boolean TwitterProfileInfoJsonLoaded(){
		return twitterProfileInfoSuccess;
	}
	
	public String TwitterProfileInfoJson(){
		twitterProfileInfoSuccess = false;
		return twitterProfileInfoJson;
	}
	
	//-------------Update Status----------------------------------------------------//
	public boolean PostTweet(String tweetText)
	{
		boolean posted = false;
		try {
			StatusUpdate newTweet = new StatusUpdate(tweetText);
			twitter.updateStatus(newTweet);
			posted = true;
		} catch (TwitterException e) {
			Log(e.getMessage());
		}
		return posted;

	}
	
	public boolean PostTweet(String tweetText, String replyToTweetId)
	{
		boolean posted = false;
		try {
			StatusUpdate newTweet = new StatusUpdate(tweetText);
			// The reply target is parsed as a long; a NumberFormatException is not a
			// TwitterException, so it reaches the caller instead of returning false.
			newTweet.inReplyToStatusId(Long.parseLong(replyToTweetId));
			twitter.updateStatus(newTweet);
			posted = true;
		} catch (TwitterException e) {
			Log(e.getMessage());
		}
		return posted;

	}
	
	public void TwitterRetweet(final String StatusId){
		// Runs on a worker thread with no result flag, so the caller gets no outcome; a failure
		// only shows up in the log.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					twitter.retweetStatus(Long.parseLong(StatusId));
				} catch (TwitterException e) {
					Log("Retweet Failed");
				}
			}
		});
		t.start();
	}
	
	public void TwitterFavorite(final String StatusId){
		// Same fire-and-forget pattern, marking the status as a favorite.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					twitter.createFavorite(Long.parseLong(StatusId));
				} catch (TwitterException e) {
					Log("Retweet Failed");
				}
			}
		});
		t.start();
	}
	
	public void TwitterDestroyFavorite(final String StatusId){
		// Same fire-and-forget pattern, removing the favorite mark.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					twitter.destroyFavorite(Long.parseLong(StatusId));
				} catch (TwitterException e) {
					Log("Destroy Favorite Failed");
				}
			}
		});
		t.start();
	}
	
	/**
	 * Runs on the calling thread. showFriendship treats Followed as the source and Follower as the
	 * target, so isSourceFollowedByTarget is true when Follower follows Followed. A
	 * TwitterException also gives false, so a failed lookup reads the same as not following.
	 */
	public boolean TwitterIsFollowing(String Followed, String Follower){
		boolean follows;
		try {
			Relationship relationship= twitter.showFriendship(Followed,Follower);
			follows = relationship.isSourceFollowedByTarget();
			
		} catch (TwitterException e) {
			Log(e.getMessage());
			follows = false;
		}
		return follows;
	}
	
	public void TwitterFollowUser(final String UserToFollow){
		// Follows by screen name on a worker thread; there is no result, and failures are only
		// logged.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					twitter.createFriendship(UserToFollow);
				} catch (TwitterException e) {
					Log("Follow Failed");
				}
			}
		});
		t.start();
	}
	
	public void TwitterUnFollowUser(final String UserToUnFollow){
		// Unfollows by screen name on a worker thread; there is no result, and failures are only
		// logged.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					twitter.destroyFriendship(UserToUnFollow);
				} catch (TwitterException e) {
					Log("Unfollow Failed");
				}
			}
		});
		t.start();
	}
	
	public void TwitterTrendingLoad(final double lat,final double lon,final String page)
	{
		// A page value of "%" skips the load entirely: no thread runs and the trending flag keeps
		// its current value.
		if(!page.equals("%"))
		{
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						// This starting value is used only when getClosestTrends returns no
						// locations.
						int woeId = 2450022;
						// Each location overwrites woeId, so the last location returned decides
						// whose trends are fetched; with two locations, the second one's id is
						// used.
						for(Location l : twitter.getClosestTrends(new GeoLocation(lat,lon)))
						{
							woeId = l.getWoeid();
						}
						Trends trends = twitter.getPlaceTrends(woeId);
						JSONObject json = getJsonForTrends(trends);
						twitterTrendingJson = json.toString();
						twitterTrendingSuccess = true;
					} catch (Exception e) {
						Log(e.getMessage());
						twitterTrendingJson = null;
						twitterTrendingSuccess = true;
					}
				}
			});
			t.start();
		}
	}
	
	/**
	 * append creates the "Trends" array on its first call, giving {"Trends":[{"Name":...},...]}.
	 * With no trends, the loop never runs and the result is {} with no "Trends" key.
	 */
	private JSONObject getJsonForTrends(Trends trends) throws JSONException
	{
		JSONObject resultJson = new JSONObject();
		for(Trend t : trends.getTrends())
		{
			JSONObject jsonTrend = new JSONObject();
			jsonTrend.put("Name", t.getName());
			resultJson.append("Trends", jsonTrend);
		}
		return resultJson;
	}
	
	public boolean TwitterTrendingJsonLoaded(){
		return twitterTrendingSuccess;
	}
	
	public String TwitterTrendingJson(){
		twitterTrendingSuccess = false;
		return twitterTrendingJson;
	}
	
	//--------------User lists--------------------------------------------------
	public void TwitterUserListsLoad(final String UserName)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Loads the lists the named user owns, all passed to getJsonForUserLists.
					ResponseList<UserList> userLists = twitter.getUserLists(UserName);
					JSONObject json = getJsonForUserLists(userLists);
					twitterUserListsJson = json.toString();
					twitterUserListsSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterUserListsJson = null;
					twitterUserListsSuccess = true;
				}
			}
		});
		t.start();
	}
	
	public boolean TwitterUserListsJsonLoaded(){
		return twitterUserListsSuccess;
	}
	
	public String TwitterUserListsJson(){
		twitterUserListsSuccess = false;
		return twitterUserListsJson;
	}
	
	//--------------Lists the user is a member of--------------------------------------------------
	public void TwitterUserListedInLoad(final String userName)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// A cursor of -1 asks for the first page of memberships, and only that page is
					// converted.
					ResponseList<UserList> userLists = twitter.getUserListMemberships(userName, -1);
					JSONObject json = getJsonForUserLists(userLists);
					twitterUserListedInJson = json.toString();
					twitterUserListedInSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterUserListedInJson = null;
					twitterUserListedInSuccess = true;
				}
			}
		});
		t.start();
	}
	
	public boolean TwitterUserListedInJsonLoaded(){
		return twitterUserListedInSuccess;
	}
	
	public String TwitterUserListedInJson(){
		twitterUserListedInSuccess = false;
		return twitterUserListedInJson;
	}
	
	//--------------User followers--------------------------------------------------
	public void TwitterUserFollowersLoad(final String userName, final int page)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Fetches the first cursor page of follower ids, then copies the 20 ids for
					// the requested page. Page 1 takes ids[0..19] and page 2 takes ids[20..39],
					// each placed at index i-(page-1)*20, so the slots are 0..19. Ids past the end
					// of the array are skipped by the length check. lookupUsers then fetches the
					// profiles in one request.
					IDs followerIds = twitter.getFollowersIDs(userName,-1);
					long[] ids = followerIds.getIDs();
					int pageLength = 20;
					long[] queryIds = new long[pageLength];
					for(int i = ((page-1) * pageLength); i < (page * pageLength); i++)
					{
						if(ids.length > i)
							queryIds[i - ((page-1) * pageLength)] = ids[i];
					}
					ResponseList<User> followers = twitter.lookupUsers(queryIds);
					twitterUserFollowersJson = GetJsonForListOfUsers(followers).toString();
					twitterUserFollowersSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterUserFollowersJson = null;
					twitterUserFollowersSuccess = true;
				}
			}
		});
		t.start();
	}
	
	/**
	 * Produces {"UserProfiles":[...]} in the order lookupUsers returned them, each element built
	 * by GetJsonForUser.
	 */
	private JSONObject GetJsonForListOfUsers(ResponseList<User> users) throws JSONException {
		JSONObject returnJson = new JSONObject();
		
		JSONArray returnArray = new JSONArray();
		for(int i = 0; i < users.size(); i++)
		{
			returnArray.put(GetJsonForUser(users.get(i)));
		}
		returnJson.put("UserProfiles", returnArray);
		return returnJson;
	}
	
	public boolean TwitterUserFollowersJsonLoaded(){
		return twitterUserFollowersSuccess;
	}
	
	public String TwitterUserFollowersJson(){
		twitterUserFollowersSuccess = false;
		return twitterUserFollowersJson;
	}
	
	//--------------User friends--------------------------------------------------
	public void TwitterUserFriendsLoad(final String userName, final int page)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Same paging as the follower load, starting from the ids of the accounts the
					// named user follows.
					IDs friendIds = twitter.getFriendsIDs(userName,-1);
					long[] ids = friendIds.getIDs();
					int pageLength = 20;
					long[] queryIds = new long[pageLength];
					for(int i = ((page-1) * pageLength); i < (page * pageLength); i++)
					{
						if(ids.length > i)
							queryIds[i - ((page-1) * pageLength)] = ids[i];
					}
					ResponseList<User> friends = twitter.lookupUsers(queryIds);
					twitterUserFriendsJson = GetJsonForListOfUsers(friends).toString();
					twitterUserFriendsSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterUserFriendsJson = null;
					twitterUserFriendsSuccess = true;
				}
			}
		});
		t.start();
	}
	
	public boolean TwitterUserFriendsJsonLoaded(){
		return twitterUserFriendsSuccess;
	}
	
	public String TwitterUserFriendsJson(){
		twitterUserFriendsSuccess = false;
		return twitterUserFriendsJson;
	}
	
	//--------------------------------JSON---------------------------------------
	
	private JSONObject getJsonForUserLists(ResponseList<UserList> userLists) throws JSONException
	{
		JSONObject resultJson = new JSONObject();
		for(UserList userList : userLists)
		{
			JSONObject jsonUserList = new JSONObject();
			jsonUserList.put("Name", userList.getName());
			jsonUserList.put("Id", userList.getId());
			resultJson.append("UserLists", jsonUserList);
		}
		return resultJson;
	}
	
	//--------------------User list by id-----------------------------------
	public void TwitterUserListByIdLoad(final String userListId,final String page)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// The list id is parsed as an int, and Paging(page, 20) uses page numbers, so
					// "1" gives the first 20 statuses of the list.
					int listId = Integer.parseInt(userListId);
					Paging pageValue = new Paging(Integer.parseInt(page),20);
					List<twitter4j.Status> statuses = twitter.getUserListStatuses(listId, pageValue);		
					twitterUserListByIdJson = getJsonForListOfStatus(statuses).toString();
					twitterUserListByIdSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterUserListByIdJson = null;
					twitterUserListByIdSuccess = true;
				}
			}
		});
		t.start();
	}
	
	public boolean TwitterUserListByIdJsonLoaded(){
		return twitterUserListByIdSuccess;
	}

	public String TwitterUserListByIdJson(){
		twitterUserListByIdSuccess = false;
		return twitterUserListByIdJson;
	}
	
	
	//--------------Chain of tweets a given tweet replies to-----------------------------------
	
	public void TwitterRepliesByIdLoad(final String replyToTweetId)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Walks the reply chain upward from the given tweet until a status reports no
					// positive parent id. The result starts with the given tweet and then lists
					// each ancestor; if C replies to B and B replies to A, the output order is C,
					// B, A. Each tweet costs one showStatus request, and a failure at any step
					// fails the whole load.
					long tweetId = Long.parseLong(replyToTweetId);
					List<twitter4j.Status> statuses = new LinkedList<twitter4j.Status>();
					twitter4j.Status originalStatus = twitter.showStatus(tweetId);
					statuses.add(originalStatus);
					long inReplyToStatusId = originalStatus.getInReplyToStatusId();
					while (inReplyToStatusId > 0) {
						originalStatus = twitter.showStatus(inReplyToStatusId);
						statuses.add(originalStatus);
						inReplyToStatusId = originalStatus.getInReplyToStatusId();
						
					}
					twitterRepliesByIdJson = getJsonForListOfStatus(statuses).toString();
					twitterRepliesByIdSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterRepliesByIdJson = null;
					twitterRepliesByIdSuccess = true;
				}
			}
		});
		t.start();
	
    }
	
	public boolean TwitterRepliesByIdJsonLoaded(){
		return twitterRepliesByIdSuccess;
	}
	
	public String TwitterRepliesByIdJson(){
		twitterRepliesByIdSuccess = false;
		return twitterRepliesByIdJson;
	}
	
	//--------------Favorites-----------------------------------------
	public void TwitterFavoritesByUserScreenNameLoad(final String userScreenName,final String page)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Page-number paging of 20 per page over the named user's favorites.
					Paging pageValue = new Paging(Integer.parseInt(page),20);
					List<twitter4j.Status> statuses = twitter.getFavorites(userScreenName, pageValue);		
					twitterFavoritesByScreenNameJson = getJsonForListOfStatus(statuses).toString();
					twitterFavoritesByScreenNameSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterFavoritesByScreenNameJson = null;
					twitterFavoritesByScreenNameSuccess = true;
				}
			}
		});
		t.start();
	
    }
	
	public boolean TwitterFavoritesByUserScreenNameJsonLoaded(){
		return twitterFavoritesByScreenNameSuccess;
	}
	
	public String TwitterFavoritesByUserScreenNameJson(){
		twitterFavoritesByScreenNameSuccess = false;
		return twitterFavoritesByScreenNameJson;
	}
	
	
	//-------------Direct Messages----------------------------------------------------//
	
	public void TwitterSendDirectMessage(String userScreenName,String text){
		try {
			twitter.sendDirectMessage(userScreenName,text);
		} catch (TwitterException e) {
			Log("DM failed");
		}
	}
	
	public void TwitterDirectMessageLoad(final String page)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Loads the authenticated user's received direct messages, 20 per page by page
					// number.
					Paging pageValue = new Paging(Integer.parseInt(page),20);
					List<DirectMessage> directMessages = twitter.getDirectMessages(pageValue);		
					twitterDirectMessageJson = getJsonForListOfDirectMessages(directMessages).toString();
					twitterDirectMessageSuccess = true;
				} catch (Exception e) {
					Log(e.getMessage());
					twitterDirectMessageJson = null;
					twitterDirectMessageSuccess = true;
				}
			}
		});
		t.start();
	}
	
	/**
	 * Uses the same top-level "Tweets" key as getJsonForListOfStatus, so both kinds of result
	 * share one outer shape.
	 */
	private JSONObject getJsonForListOfDirectMessages(List<DirectMessage> directMessages) throws JSONException{
		JSONObject returnJson = new JSONObject();
		JSONArray returnArray = new JSONArray();
		for(int i = 0; i < directMessages.size(); i++)
		{
			DirectMessage directMessage = directMessages.get(i);
			JSONObject json = getJsonForDirectMessage(directMessage);
			returnArray.put(json);
		}
		returnJson.put("Tweets", returnArray);
		return returnJson;
	}
	
	public boolean TwitterDirectMessageJsonLoaded(){
		return twitterDirectMessageSuccess;
	}
	
	public String TwitterDirectMessageJson(){
		twitterDirectMessageSuccess = false;
		return twitterDirectMessageJson;
	}
	
	/**
	 * Mirrors the status JSON for a message but adds sender and recipient names. Each entity array
	 * is created by append only when at least one entity exists, so a message without links has no
	 * "TwitterUrls" key. Start and End are character offsets into the message text.
	 */
	private JSONObject getJsonForDirectMessage(DirectMessage directMessage)  throws JSONException{
		JSONObject json = new JSONObject();
		json.put("SenderUserName", directMessage.getSender().getName());
		json.put("SenderUserScreenName", directMessage.getSender().getScreenName());
		json.put("RecipientUserName", directMessage.getRecipient().getName());
		json.put("RecipientUserScreenName", directMessage.getRecipient().getScreenName());
		json.put("StatusId", String.valueOf(directMessage.getId()));
		json.put("TweetText", directMessage.getText());
		
		for(URLEntity url : directMessage.getURLEntities())
		{
			JSONObject singleUrl = new JSONObject();
			singleUrl.put("Start", url.getStart());
			singleUrl.put("End", url.getEnd());
			singleUrl.put("ResultUrl", url.getExpandedURL());
			json.append("TwitterUrls", singleUrl);
		}
		
		for(UserMentionEntity user : directMessage.getUserMentionEntities())
		{
			JSONObject singleUser = new JSONObject();
			singleUser.put("Start", user.getStart());
			singleUser.put("End", user.getEnd());
			singleUser.put("ScreenName", user.getScreenName());
			json.append("UserMentions", singleUser);
		}
		
		for(HashtagEntity hashTag : directMessage.getHashtagEntities())
		{
			JSONObject singleTag = new JSONObject();
			singleTag.put("Start", hashTag.getStart());
			singleTag.put("End", hashTag.getEnd());
			singleTag.put("Text", hashTag.getText());
			json.append("Hashtags", singleTag);
		}

		// A new formatter on each call keeps worker threads from sharing one SimpleDateFormat; the
		// time is written to the minute in the device's default time zone.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		json.put("Created", format.format(directMessage.getCreatedAt()));
		
		return json;
	}
	
	//--------------------Tweet JSON-------------------------------------------------
	private JSONObject getJsonForSingleStatus(twitter4j.Status t) throws JSONException {
		JSONObject json;
		// A retweet is replaced by the retweeted status, so the output carries the original
		// author, id and text, and the retweeter does not appear.
		if(t.isRetweet())
		{
			json = getJsonForSingleStatus(t.getRetweetedStatus());
		}
		else
		{
			json = new JSONObject();
			json.put("UserName", t.getUser().getName());
			json.put("UserScreenName", t.getUser().getScreenName());
			json.put("StatusId", String.valueOf(t.getId()));
			json.put("TweetText", t.getText());
			// Uses the HTTPS image URL, while GetJsonForUser writes the non-HTTPS bigger image
			// URL.
			json.put("ProfileImageUrl", t.getUser().getBiggerProfileImageURLHttps());
			
			for(URLEntity url : t.getURLEntities())
			{
				JSONObject singleUrl = new JSONObject();
				singleUrl.put("Start", url.getStart());
				singleUrl.put("End", url.getEnd());
				singleUrl.put("ResultUrl", url.getExpandedURL());
				json.append("TwitterUrls", singleUrl);
			}
			
			for(UserMentionEntity user : t.getUserMentionEntities())
			{
				JSONObject singleUser = new JSONObject();
				singleUser.put("Start", user.getStart());
				singleUser.put("End", user.getEnd());
				singleUser.put("ScreenName", user.getScreenName());
				json.append("UserMentions", singleUser);
			}
			
			for(HashtagEntity hashTag : t.getHashtagEntities())
			{
				JSONObject singleTag = new JSONObject();
				singleTag.put("Start", hashTag.getStart());
				singleTag.put("End", hashTag.getEnd());
				singleTag.put("Text", hashTag.getText());
				json.append("Hashtags", singleTag);
			}
			
			for(SymbolEntity symbolEntity : t.getSymbolEntities())
			{
				JSONObject singleTag = new JSONObject();
				singleTag.put("Start", symbolEntity.getStart());
				singleTag.put("End", symbolEntity.getEnd());
				singleTag.put("Text", symbolEntity.getText());
				json.append("Symbols", singleTag);
			}
			
			for(MediaEntity media : t.getMediaEntities())
			{
				JSONObject singleMedia = new JSONObject();
				singleMedia.put("Type", media.getType());
				singleMedia.put("Id", media.getId());
				singleMedia.put("Url", media.getMediaURL());
				singleMedia.put("Start", media.getStart());
				singleMedia.put("End", media.getEnd());
				// Only the map's values are written; each becomes one entry with resize mode,
				// height and width, in the map's iteration order.
				Map<Integer,MediaEntity.Size> sizes = media.getSizes();
				for(MediaEntity.Size size : sizes.values())
				{
					JSONObject singleSize = new JSONObject();
					singleSize.put("ResizeType", size.getResize());
					singleSize.put("Height", size.getHeight());
					singleSize.put("Width", size.getWidth());
					singleMedia.append("Sizes", singleSize);
				}
				json.append("Medias", singleMedia);
			}
			
			// Both flags are written as the strings "true" or "false", unlike IsVerified in the
			// user JSON, which is a real boolean.
			json.put("Retweeted", String.valueOf(t.isRetweetedByMe()));
			json.put("Favorited", String.valueOf(t.isFavorited()));
			
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			json.put("Created", format.format(t.getCreatedAt()));
		}
		
		return json;
	}
	
}
