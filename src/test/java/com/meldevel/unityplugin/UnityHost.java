package com.meldevel.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.AppServer;
import stubs.TwitterServer;

/**
 * The example host: runs a script against the plugin a line at a time, doing Unity's part (method
 * calls by name, polling each load) and, on lines that start with "!", the rest of the world's:
 * the browser, GCM, the notification shade. Android is Robolectric's. The tests drive the plugin
 * through it too.
 *
 * mvn -q test -Dtest=UnityHost -Dscript=FILE (without -Dscript, UnityHost.script beside this file)
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	/**
	 * Static: one pair of servers for the whole test run, bound once; start() empties them.
	 */
	static TwitterServer twitterServer;
	static AppServer appServer;

	ActivityController<ActivityMeldeVelUnityTwitter> controller;
	ActivityMeldeVelUnityTwitter activity;
	/** What GCMRegistrar asked GCM for when the activity started, if anything. */
	Intent registrationRequest;
	Notification lastNotification;
	private int toastsShown, postsShown;

	@Test
	public void script() throws Exception {
		start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "src/test/java/com/meldevel/unityplugin/UnityHost.script")))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String printed = run(line);
				System.out.println("> " + line + (printed.isEmpty() ? "" : "\n" + printed));
			}
		}
	}

	/** Starts the two stand-ins (once), empties them and starts the game's activity. */
	public void start() throws IOException {
		// Guards the one-time creation; binding a port twice would throw BindException.
		synchronized (UnityHost.class) {
			if (twitterServer == null) {
				twitterServer = new TwitterServer(18081);
				appServer = new AppServer(18082);
			}
		}
		twitterServer.reset();
		appServer.posts.clear();
		launch();
	}

	/** Starts (again) the game's activity, as Unity does. */
	public void launch() {
		controller = Robolectric.buildActivity(ActivityMeldeVelUnityTwitter.class).setup();
		activity = controller.get();
		// Pops the intent GCMRegistrar started; null when onCreate asked for nothing.
		registrationRequest = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** One script line, and what it printed: its answer, then any toast and any report to the game's server. */
	public String run(String line) {
		StringBuilder out = new StringBuilder();
		try {
			// Decided before the call, so a load that answers null still prints "null".
			boolean load = !line.startsWith("!") && line.split(" ", 2)[0].endsWith("Load");
			Object answer = line.startsWith("!") ? world(line.substring(1)) : call(line);
			out.append(answer == null && !load ? "" : "  " + answer + "\n");
		} catch (RuntimeException e) {
			out.append("  threw ").append(e).append('\n');
		}
		// Only toasts and reports new since the last line are printed.
		if (ShadowToast.shownToastCount() > toastsShown) {
			toastsShown = ShadowToast.shownToastCount();
			out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		for (; postsShown < appServer.posts.size(); postsShown++) {
			out.append("  game server: ").append(appServer.posts.get(postsShown)).append('\n');
		}
		return out.toString().stripTrailing();
	}

	/**
	 * Unity's part: "Method arg|arg..." calls the activity's public method of that name and number
	 * of arguments. After a method whose name ends in Load, polls the matching JsonLoaded and
	 * returns the Json, as a game script does ("not loaded" when the flag never comes).
	 */
	public Object call(String line) {
		String name = line.split(" ", 2)[0];
		// With -1, trailing empty arguments stay: "Send a|" gives "a" and "". A line with no space
		// passes none.
		String[] args = line.contains(" ") ? line.split(" ", 2)[1].split("\\|", -1) : new String[0];
		Object answer = settle(() -> invoke(name, args));
		if (!name.endsWith("Load")) {
			return answer;
		}
		// e.g. TwitterHomeLoad polls TwitterHomeJsonLoaded, then returns TwitterHomeJson.
		String result = name.substring(0, name.length() - "Load".length());
		// Busy-polls for up to a second.
		for (long deadline = System.currentTimeMillis() + 1000; System.currentTimeMillis() < deadline; ) {
			if ((Boolean) invoke(result + "JsonLoaded")) {
				return invoke(result + "Json");
			}
		}
		return "not loaded";
	}

	private Object invoke(String name, String... args) {
		for (Method method : ActivityMeldeVelUnityTwitter.class.getMethods()) {
			// Matched on name and argument count only; of overloads with the same count, the first
			// one getMethods gives wins.
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				Class<?>[] types = method.getParameterTypes();
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					String arg = args[i];
					// A bad number throws NumberFormatException before the call; other types get
					// the text.
					values[i] = types[i] == int.class ? Integer.valueOf(arg) : types[i] == long.class ? Long.valueOf(arg)
							: types[i] == double.class ? Double.valueOf(arg) : types[i] == boolean.class ? Boolean.valueOf(arg) : arg;
				}
				try {
					return method.invoke(activity, values);
				} catch (InvocationTargetException e) {
					// Unwrapped so the script prints the plugin's own exception.
					throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("no method " + name + " with " + args.length + " arguments");
	}

	/** The rest of the world's part: a line that started with "!". */
	public Object world(String line) {
		String[] words = line.split(" ", 2);
		String[] args = words.length > 1 ? words[1].split("\\|", -1) : new String[0];
		return settle(() -> {
			switch (words[0]) {
			case "signin":
				Uri callback = signIn(args[0]);
				open(callback);
				return "browser: signed in as " + args[0] + ", back to " + callback;
			case "registered":
				gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", args[0]));
				return null;
			case "unregistered":
				gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", activity.getPackageName()));
				return null;
			case "push":
				lastNotification = null;
				// Notifications already shown, so the loop below keeps only the new one, the last
				// found if several.
				Set<Notification> before = Set.copyOf(notifications());
				gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", args[0]).putExtra("message", args[1])
						.putExtra("intentData", args[2]));
				for (Notification n : notifications()) {
					lastNotification = before.contains(n) ? lastNotification : n;
				}
				return lastNotification == null ? "no notification" : "notification: " + shadowOf(lastNotification).getContentTitle()
						+ " / " + shadowOf(lastNotification).getContentText();
			case "tap":
				Notification tapped = lastNotification;
				for (Notification n : notifications()) {
					// "tap Title" picks that notification; a bare "tap" takes the last pushed.
					tapped = args.length > 0 && args[0].equals(shadowOf(n).getContentTitle()) ? n : tapped;
				}
				// Robolectric records the activity the PendingIntent starts, but does not deliver
				// it.
				tapped.contentIntent.send();
				// singleTask: Android hands the intent to the running activity
				controller.newIntent(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
				return "intentData: " + activity.getIntent().getStringExtra("intentData");
			case "resume":
				// Pause then resume, so the activity's onResume runs again.
				controller.pause().resume();
				return null;
			case "list":
				return "list " + twitterServer.list(args[0], args[1], args[2].split(","));
			case "photo":
				twitterServer.photo(Long.parseLong(args[0]), args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
				return null;
			default:
				throw new IllegalArgumentException("no world line !" + words[0]);
			}
		});
	}

	/** The browser, on the sign-in page that the activity opened: signs in as name and returns the page's callback. */
	public Uri signIn(String name) throws IOException {
		// The page the activity started last, from TwitterAuthorizeApp; with none this throws
		// NullPointerException.
		Intent page = shadowOf(activity).getNextStartedActivity();
		HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString() + "&screen_name="
				+ URLEncoder.encode(name, "UTF-8")).openConnection();
		// The Location is the app's callback, which the browser hands to Android, not fetched over
		// HTTP.
		connection.setInstanceFollowRedirects(false);
		return Uri.parse(connection.getHeaderField("Location"));
	}

	/** The browser opens a link: Android routes it by the manifest, to the running activity. */
	public void open(Uri link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolved through the manifest's filters; a link that no filter of the game's activity
		// takes throws.
		ResolveInfo target = activity.getPackageManager().resolveActivity(intent, 0);
		if (target == null || !target.activityInfo.name.equals(ActivityMeldeVelUnityTwitter.class.getName())) {
			throw new IllegalStateException("no activity opens " + link);
		}
		controller.newIntent(intent);
	}

	/** GCM delivers an intent: to the manifest's receiver, which starts the intent service. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void gcm(Intent intent) throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// The package name as category, as GCM's broadcasts carry, so the manifest's receiver
		// matches.
		context.sendBroadcast(intent.addCategory(context.getPackageName()));
		// Runs the receiver, which starts the intent service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf((Application) context).getNextStartedService();
		ServiceController<? extends Service> service = Robolectric.buildService((Class) Class.forName(started.getComponent().getClassName()), started)
				.create().startCommand(0, 1);
		// IntentService works on its own looper; idling it runs onHandleIntent before destroy.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		service.destroy();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Runs an action and waits for the threads that it started, as the next script line would. */
	private static Object settle(Callable<Object> action) {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try {
			Object answer = action.call();
			for (Thread thread : new ArrayList<>(Thread.getAllStackTraces().keySet())) {
				// Only new non-daemon threads are joined, for up to 10 s each.
				if (!before.contains(thread) && !thread.isDaemon()) {
					thread.join(10000);
				}
			}
			return answer;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Checked exceptions come out wrapped, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
