package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for Twitter's REST API 1.1 and its OAuth sign-in, as twitter4j 3.0.6 calls them: an
 * in-memory store of users, tweets, follows, favourites, lists and direct messages, and answers
 * computed from it in the JSON that twitter4j parses. A user exists once it signs in at the sign-in
 * page. OAuth signatures are not checked; an access token names its user (the id, a dash, the rest).
 */
public class TwitterServer {

	interface Item {
		long id();
	}

	record User(long id, String name, long created) {
	}

	record Tweet(long id, long user, String text, long replyTo, long retweetOf, long created) implements Item {
	}

	record Message(long id, long from, long to, String text, long created) implements Item {
	}

	record Photo(long id, String url, int width, int height) {
	}

	record UserList(long id, long owner, String name, List<Long> members) {
	}

	static class Refused extends RuntimeException {
		final int status, code;

		Refused(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private static final Pattern ENTITY = Pattern.compile("(https?://\\S+)|@(\\w+)|#(\\w+)|\\$([A-Za-z]+)");

	private final String base;
	private long nextId = 1000;
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final TreeMap<Long, Tweet> tweets = new TreeMap<>();
	private final List<long[]> follows = new ArrayList<>(); // follower, followed; oldest first
	private final List<long[]> favorites = new ArrayList<>(); // user, tweet; oldest first
	private final List<Message> messages = new ArrayList<>();
	private final List<UserList> lists = new ArrayList<>();
	private final Map<Long, Photo> photos = new HashMap<>();
	private final Map<String, String[]> requestTokens = new HashMap<>(); // callback, verifier, user id
	private final Map<String, Long> accessTokens = new HashMap<>();
	private final SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

	public TwitterServer(int port) throws IOException {
		base = "http://localhost:" + port;
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Forgets everyone and everything. */
	public synchronized void reset() {
		for (Collection<?> c : List.of(users.values(), tweets.values(), follows, favorites, messages, lists, photos.values(),
				requestTokens.values(), accessTokens.values())) {
			c.clear();
		}
	}

	/** Makes a list: the app makes none. Returns its id. */
	public synchronized long list(String owner, String name, String... members) {
		List<Long> ids = Arrays.stream(members).map(m -> existing(m).id).collect(Collectors.toList());
		UserList list = new UserList(nextId++, existing(owner).id, name, ids);
		lists.add(list);
		return list.id;
	}

	/** Attaches a photo of the given size to a tweet: the app posts none. */
	public synchronized void photo(long statusId, String url, int width, int height) {
		photos.put(tweet(statusId).id, new Photo(nextId++, url, width, height));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> q = form(uri.getRawQuery());
		q.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		Map<String, String> oauth = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(Objects.toString(exchange.getRequestHeaders().getFirst("Authorization"), ""));
		while (m.find()) {
			oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		Object answer;
		int status = 200;
		try {
			answer = answer(uri.getPath().replaceFirst("\\.json$", ""), q, oauth.get("oauth_token"));
		} catch (RuntimeException e) {
			Refused refused = e instanceof Refused r ? r : new Refused(400, 0, String.valueOf(e));
			status = refused.status;
			answer = obj("errors", List.of(obj("message", refused.getMessage(), "code", refused.code)));
		}
		if (answer instanceof URI redirect) {
			exchange.getResponseHeaders().set("Location", redirect.toString());
			exchange.sendResponseHeaders(302, -1);
		} else {
			byte[] body = (answer instanceof String s ? s : json(answer)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain" : "application/json;charset=utf-8");
			// Twitter's API answers also carry x-rate-limit-limit, x-rate-limit-remaining and
			// x-rate-limit-reset headers, which twitter4j reads into a rate limit status; this
			// stub sends none of them.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private Object answer(String path, Map<String, String> q, String token) {
		switch (path) {
		case "/oauth/request_token": {
			String requestToken = "request" + nextId++;
			requestTokens.put(requestToken, new String[] { q.get("oauth_callback"), null, null });
			return "oauth_token=" + requestToken + "&oauth_token_secret=secret" + nextId++ + "&oauth_callback_confirmed=true";
		}
		case "/oauth/authenticate": { // the sign-in page: the browser gives the screen_name that signs in
			String[] request = requestTokens.get(q.get("oauth_token"));
			String name = q.get("screen_name");
			if (request == null || name == null) {
				throw new Refused(401, 89, "Invalid or expired token");
			}
			User user = named(name);
			if (user == null) {
				user = add(new User(nextId++, name, System.currentTimeMillis()));
			}
			request[1] = "verifier" + nextId++;
			request[2] = String.valueOf(user.id);
			return URI.create(request[0] + "?oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + request[1]);
		}
		case "/oauth/access_token": {
			String[] request = requestTokens.get(token);
			if (request == null || request[1] == null || !request[1].equals(q.get("oauth_verifier"))) {
				throw new Refused(401, 89, "Invalid or expired token");
			}
			requestTokens.remove(token);
			User user = users.get(Long.parseLong(request[2]));
			String accessToken = user.id + "-access" + nextId++;
			accessTokens.put(accessToken, user.id);
			return "oauth_token=" + accessToken + "&oauth_token_secret=secret" + nextId++ + "&user_id=" + user.id + "&screen_name=" + user.name;
		}
		}
		Long caller = accessTokens.get(token);
		if (caller == null) {
			throw new Refused(401, 89, "Invalid or expired token");
		}
		return api(path.substring("/1.1/".length()), q, caller);
	}

	private Object api(String path, Map<String, String> q, long me) {
		switch (path) {
		case "account/verify_credentials":
			return user(users.get(me));
		case "statuses/update": { // a reply to no stored tweet is a plain tweet
			long replyTo = number(q, "in_reply_to_status_id", 0);
			// Twitter refuses a status whose text repeats the caller's previous one or runs over
			// the length limit; this stub stores any text as given.
			return status(add(new Tweet(nextId++, me, q.get("status"), tweets.containsKey(replyTo) ? replyTo : 0, 0, System.currentTimeMillis())), me);
		}
		case "statuses/home_timeline":
			return statuses(page(newest().filter(t -> t.user == me || follows(me, t.user)), q, 20), me);
		case "statuses/user_timeline": {
			long user = who(q, me).id;
			return statuses(page(newest().filter(t -> t.user == user), q, 20), me);
		}
		case "statuses/mentions_timeline": {
			Pattern mention = Pattern.compile("@" + Pattern.quote(users.get(me).name) + "\\b", Pattern.CASE_INSENSITIVE);
			return statuses(page(newest().filter(t -> mention.matcher(t.text).find()), q, 20), me);
		}
		case "search/tweets": {
			String query = q.get("q");
			// Twitter search understands operators such as OR, quoted phrases and from:name, and
			// matches whole words; this stub only requires every space-separated term to appear as
			// a case-insensitive substring, so operators are matched as literal text.
			String[] terms = query.toLowerCase().split("\\s+");
			long maxId = number(q, "max_id", Long.MAX_VALUE);
			int count = (int) number(q, "count", 15);
			List<Tweet> found = newest().filter(t -> t.id <= maxId && Arrays.stream(terms).allMatch(t.text.toLowerCase()::contains))
					.collect(Collectors.toList());
			List<Tweet> shown = found.subList(0, Math.min(count, found.size()));
			String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8);
			long newest = shown.isEmpty() ? 0 : shown.get(0).id;
			Map<String, Object> metadata = obj("completed_in", 0.001, "max_id", newest, "since_id", 0, "count", count, "query", encoded,
					"refresh_url", "?since_id=" + newest + "&q=" + encoded);
			if (found.size() > count) {
				metadata.put("next_results", "?max_id=" + (shown.get(count - 1).id - 1) + "&q=" + encoded + "&count=" + count);
			}
			return obj("statuses", statuses(shown, me), "search_metadata", metadata);
		}
		case "favorites/create":
		case "favorites/destroy": {
			Tweet tweet = tweet(number(q, "id", 0));
			// Twitter refuses to favourite a tweet the caller has already favourited; this stub
			// accepts the repeat and keeps a single favourite, moved to the newest position.
			favorites.removeIf(f -> f[0] == me && f[1] == tweet.id);
			if (path.endsWith("create")) {
				favorites.add(new long[] { me, tweet.id });
			}
			return status(tweet, me);
		}
		case "favorites/list": {
			long user = who(q, me).id;
			Stream<Tweet> favorited = reversed(favorites).stream().filter(f -> f[0] == user).map(f -> tweets.get(f[1]));
			return statuses(page(favorited, q, 20), me);
		}
		case "friendships/create":
		case "friendships/destroy": {
			User user = who(q, -1);
			follows.removeIf(f -> f[0] == me && f[1] == user.id);
			if (path.endsWith("create")) {
				follows.add(new long[] { me, user.id });
			}
			return user(user);
		}
		case "friendships/show": {
			User source = existing(q.get("source_screen_name")), target = existing(q.get("target_screen_name"));
			return obj("relationship", obj("source", side(source, target), "target", side(target, source)));
		}
		case "trends/closest":
			// Twitter answers trends/closest with the locations nearest the given lat and long;
			// this stub ignores them and always answers Worldwide.
			return List.of(obj("woeid", 1, "name", "Worldwide", "country", "", "placeType", obj("code", 19, "name", "Supername"), "parentid", 0,
					"url", base + "/trends/1"));
		case "trends/place":
			return List.of(trends(number(q, "id", 1)));
		case "users/show":
			return user(who(q, -1));
		case "users/lookup": {
			Stream<User> wanted = q.containsKey("user_id") ? Arrays.stream(q.get("user_id").split(",")).map(id -> users.get(Long.parseLong(id)))
					: Arrays.stream(q.get("screen_name").split(",")).map(this::named);
			List<Object> found = wanted.filter(Objects::nonNull).distinct().map(this::user).collect(Collectors.toList());
			if (found.isEmpty()) {
				throw new Refused(404, 17, "No user matches for specified terms.");
			}
			return found;
		}
		case "followers/ids":
			// Twitter returns at most 5000 ids per call and pages on with next_cursor; this stub
			// returns every id at once, with both cursors fixed at 0.
			return obj("ids", people(who(q, me).id, true), "next_cursor", 0, "previous_cursor", 0);
		case "friends/ids":
			return obj("ids", people(who(q, me).id, false), "next_cursor", 0, "previous_cursor", 0);
		case "lists/list": {
			long owner = who(q, me).id;
			return lists.stream().filter(l -> l.owner == owner).map(this::list).collect(Collectors.toList());
		}
		case "lists/memberships": {
			long member = who(q, me).id;
			return obj("lists", lists.stream().filter(l -> l.members.contains(member)).map(this::list).collect(Collectors.toList()),
					"next_cursor", 0, "previous_cursor", 0);
		}
		case "lists/statuses": {
			long id = number(q, "list_id", 0);
			UserList list = lists.stream().filter(l -> l.id == id).findFirst().orElseThrow(() -> new Refused(404, 34, "Sorry, that page does not exist"));
			return statuses(page(newest().filter(t -> list.members.contains(t.user)), q, 20), me);
		}
		case "direct_messages/new": {
			// Twitter refuses a direct message unless the recipient follows the sender; this stub
			// delivers it to any existing user.
			Message message = new Message(nextId++, me, who(q, -1).id, q.get("text"), System.currentTimeMillis());
			messages.add(message);
			return message(message);
		}
		case "direct_messages":
			return page(reversed(messages).stream().filter(d -> d.to == me), q, 20).stream().map(this::message).collect(Collectors.toList());
		}
		if (path.startsWith("statuses/show/")) {
			return status(tweet(Long.parseLong(path.substring("statuses/show/".length()))), me);
		}
		if (path.startsWith("statuses/retweet/")) {
			Tweet tweet = tweet(Long.parseLong(path.substring("statuses/retweet/".length())));
			Tweet original = tweet.retweetOf > 0 ? tweets.get(tweet.retweetOf) : tweet;
			String text = "RT @" + users.get(original.user).name + ": " + original.text;
			// Twitter refuses a second retweet of the same tweet by the same user; this stub adds
			// another retweet each time.
			return status(add(new Tweet(nextId++, me, text, 0, original.id, System.currentTimeMillis())), me);
		}
		throw new Refused(404, 34, "Sorry, that page does not exist");
	}

	// ------------------------------------------------------------ the store

	private User add(User user) {
		users.put(user.id, user);
		return user;
	}

	private Tweet add(Tweet tweet) {
		tweets.put(tweet.id, tweet);
		return tweet;
	}

	private User named(String name) {
		return users.values().stream().filter(u -> u.name.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	private User existing(String name) {
		User user = named(name);
		if (user == null) {
			throw new Refused(404, 50, "User not found.");
		}
		return user;
	}

	/** The user that user_id or screen_name names, else the caller (none when caller is -1). */
	private User who(Map<String, String> q, long caller) {
		User user = q.containsKey("user_id") ? users.get(number(q, "user_id", 0))
				: q.containsKey("screen_name") ? named(q.get("screen_name")) : users.get(caller);
		if (user == null) {
			throw new Refused(404, 50, "User not found.");
		}
		return user;
	}

	private Tweet tweet(long id) {
		Tweet tweet = tweets.get(id);
		if (tweet == null) {
			throw new Refused(404, 144, "No status found with that ID.");
		}
		return tweet;
	}

	private Stream<Tweet> newest() {
		return tweets.descendingMap().values().stream();
	}

	private static <T> List<T> reversed(List<T> list) {
		List<T> copy = new ArrayList<>(list);
		Collections.reverse(copy);
		return copy;
	}

	private boolean follows(long follower, long followed) {
		return follows.stream().anyMatch(f -> f[0] == follower && f[1] == followed);
	}

	/** A user's followers, or else friends (whom the user follows), newest first. */
	private List<Long> people(long user, boolean followers) {
		int known = followers ? 1 : 0;
		return reversed(follows).stream().filter(f -> f[known] == user).map(f -> f[1 - known]).collect(Collectors.toList());
	}

	/** Items newest first, cut by max_id, since_id, page and count. */
	private static <T extends Item> List<T> page(Stream<T> newestFirst, Map<String, String> q, int defaultCount) {
		long maxId = number(q, "max_id", Long.MAX_VALUE), sinceId = number(q, "since_id", 0);
		int count = (int) number(q, "count", defaultCount), page = (int) number(q, "page", 1);
		// Twitter caps count, at 200 for the timelines; this stub takes any count as given.
		return newestFirst.filter(i -> i.id() <= maxId && i.id() > sinceId).skip((long) (page - 1) * count).limit(count).collect(Collectors.toList());
	}

	private Map<String, Object> trends(long woeid) {
		Map<String, Long> tags = tweets.values().stream().filter(t -> t.retweetOf == 0).flatMap(t -> entities(t.text).stream())
				.filter(e -> e.startsWith("#")).collect(Collectors.groupingBy(e -> e, TreeMap::new, Collectors.counting()));
		List<Object> top = tags.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder())).limit(10)
				.map(e -> obj("name", e.getKey(), "query", URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8),
						"url", base + "/search?q=" + URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)))
				.collect(Collectors.toList());
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = iso.format(System.currentTimeMillis());
		return obj("as_of", now, "created_at", now, "locations", List.of(obj("name", "Worldwide", "woeid", woeid)), "trends", top);
	}

	// ------------------------------------------------------------ JSON as Twitter gives it

	private Map<String, Object> user(User u) {
		String image = base + "/images/" + u.id + "_normal.png";
		// Location and description are always empty here, lang is always en, and verified and
		// protected are always false, where Twitter gives each user's own profile values.
		return obj("id", u.id, "id_str", String.valueOf(u.id), "name", u.name, "screen_name", u.name, "location", "", "description", "",
				"lang", "en", "verified", false, "protected", false, "profile_image_url", image, "profile_image_url_https", image,
				"created_at", date.format(u.created), "statuses_count", tweets.values().stream().filter(t -> t.user == u.id).count(),
				"friends_count", people(u.id, false).size(), "followers_count", people(u.id, true).size(),
				"listed_count", lists.stream().filter(l -> l.members.contains(u.id)).count(),
				"favourites_count", favorites.stream().filter(f -> f[0] == u.id).count());
	}

	private List<Object> statuses(List<Tweet> list, long me) {
		return list.stream().map(t -> status(t, me)).collect(Collectors.toList());
	}

	private Map<String, Object> status(Tweet t, long me) {
		Tweet myRetweet = tweets.values().stream().filter(r -> r.user == me && r.retweetOf == t.id).findFirst().orElse(null);
		Map<String, Object> json = obj("id", t.id, "id_str", String.valueOf(t.id), "created_at", date.format(t.created), "text", t.text,
				"user", user(users.get(t.user)), "in_reply_to_status_id", t.replyTo > 0 ? t.replyTo : null,
				"favorited", favorites.stream().anyMatch(f -> f[0] == me && f[1] == t.id), "retweeted", myRetweet != null,
				"retweet_count", tweets.values().stream().filter(r -> r.retweetOf == t.id).count(),
				"favorite_count", favorites.stream().filter(f -> f[1] == t.id).count(), "entities", entities(t.text, photos.get(t.id)));
		if (t.retweetOf > 0) {
			json.put("retweeted_status", status(tweets.get(t.retweetOf), me));
		}
		if (myRetweet != null) {
			json.put("current_user_retweet", obj("id", myRetweet.id, "id_str", String.valueOf(myRetweet.id)));
		}
		return json;
	}

	private Map<String, Object> message(Message d) {
		User from = users.get(d.from), to = users.get(d.to);
		return obj("id", d.id, "id_str", String.valueOf(d.id), "text", d.text, "created_at", date.format(d.created), "sender_id", from.id,
				"sender_screen_name", from.name, "sender", user(from), "recipient_id", to.id, "recipient_screen_name", to.name,
				"recipient", user(to), "entities", entities(d.text, null));
	}

	private Map<String, Object> list(UserList l) {
		User owner = users.get(l.owner);
		String slug = l.name.toLowerCase().replaceAll("\\W+", "-");
		return obj("id", l.id, "id_str", String.valueOf(l.id), "name", l.name, "slug", slug, "full_name", "@" + owner.name + "/" + slug,
				"uri", "/" + owner.name + "/lists/" + slug, "description", "", "mode", "public", "following", false,
				"member_count", l.members.size(), "subscriber_count", 0, "user", user(owner));
	}

	private Map<String, Object> side(User user, User other) {
		return obj("id", user.id, "id_str", String.valueOf(user.id), "screen_name", user.name, "following", follows(user.id, other.id),
				"followed_by", follows(other.id, user.id), "blocking", false, "can_dm", follows(other.id, user.id));
	}

	/** The entities' texts as written: "http://...", "@name", "#tag", "$SYM". */
	private static List<String> entities(String text) {
		List<String> found = new ArrayList<>();
		Matcher m = ENTITY.matcher(text);
		while (m.find()) {
			found.add(m.group());
		}
		return found;
	}

	private Map<String, Object> entities(String text, Photo photo) {
		List<Object> urls = new ArrayList<>(), mentions = new ArrayList<>(), hashtags = new ArrayList<>(), symbols = new ArrayList<>();
		Matcher m = ENTITY.matcher(text);
		while (m.find()) {
			List<Integer> indices = List.of(m.start(), m.end());
			if (m.group(1) != null) {
				// Twitter wraps every link in the text in a t.co link and gives the original
				// separately as expanded_url; this stub leaves links unwrapped, so url,
				// expanded_url and display_url all come from the link as written.
				urls.add(obj("url", m.group(1), "expanded_url", m.group(1), "display_url", m.group(1).replaceFirst("https?://", ""), "indices", indices));
			} else if (m.group(2) != null && named(m.group(2)) != null) {
				User user = named(m.group(2));
				mentions.add(obj("id", user.id, "id_str", String.valueOf(user.id), "screen_name", user.name, "name", user.name, "indices", indices));
			} else if (m.group(3) != null) {
				hashtags.add(obj("text", m.group(3), "indices", indices));
			} else if (m.group(4) != null) {
				symbols.add(obj("text", m.group(4), "indices", indices));
			}
		}
		Map<String, Object> json = obj("urls", urls, "user_mentions", mentions, "hashtags", hashtags, "symbols", symbols);
		if (photo != null) {
			// In Twitter's answers a photo's t.co link is part of the tweet text and its indices
			// span that link; this stub adds no link, so both indices equal the text length.
			json.put("media", List.of(obj("id", photo.id, "id_str", String.valueOf(photo.id), "type", "photo", "indices", List.of(text.length(), text.length()),
					"url", photo.url, "expanded_url", photo.url, "display_url", photo.url, "media_url", photo.url, "media_url_https", photo.url,
					"sizes", obj("thumb", obj("w", 150, "h", 150, "resize", "crop"), "small", fit(photo, 340), "medium", fit(photo, 600),
							"large", fit(photo, 1024)))));
		}
		return json;
	}

	/** The photo scaled down, never up, to fit a square of the given side. */
	private static Map<String, Object> fit(Photo photo, int side) {
		double scale = Math.min(1, (double) side / Math.max(photo.width, photo.height));
		return obj("w", Math.round(photo.width * scale), "h", Math.round(photo.height * scale), "resize", "fit");
	}

	// ------------------------------------------------------------ plumbing

	private static long number(Map<String, String> q, String name, long absent) {
		return q.containsKey(name) ? Long.parseLong(q.get(name)) : absent;
	}

	/** Decodes a query or form body: a=b&c=d. */
	public static Map<String, String> form(String encoded) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			String[] nameValue = pair.split("=", 2);
			fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private static Map<String, Object> obj(Object... namesAndValues) {
		Map<String, Object> json = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			json.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return json;
	}

	private static String json(Object value) {
		if (value instanceof Map<?, ?> map) {
			return map.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
		}
		if (value instanceof Collection<?> list) {
			return list.stream().map(TwitterServer::json).collect(Collectors.joining(",", "[", "]"));
		}
		if (value instanceof String s) {
			StringBuilder quoted = new StringBuilder("\"");
			for (char c : s.toCharArray()) {
				quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			return quoted.append('"').toString();
		}
		return String.valueOf(value);
	}
}
