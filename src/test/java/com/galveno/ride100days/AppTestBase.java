/*
 * Base for Robolectric tests that drive the real app. Before each test it starts a local API
 * server on the app's configured port and a Twitter server seeded with four users, two follows and
 * one post; both are stopped afterwards. Helpers run the main looper while the app's worker
 * threads work, start activities as they are launched, tap views and dialog buttons with pauses,
 * and walk view trees. All of the helpers rest on waitUntil, which fails after 60 seconds.
 */
package com.galveno.ride100days;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.stubserver.ApiServer;
import com.galveno.stubserver.TwitterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs the app as Android would under Robolectric, with the app's server replacement and the
 * Twitter stand-in on this machine, and plays the user's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The account the Twitter stand-in logs in; its friends FRIEND1 (registered) and FRIEND2. */
	protected static final long ME = 1001, FRIEND1 = 1002, FRIEND2 = 1003, TIMELINE = 1;
	/**
	 * Must differ from AppConfig.API_PORT, since both servers run at the same time.
	 */
	protected static final int TWITTER_PORT = 18081;

	protected ApiServer api;
	protected TwitterServer twitter;

	@Before
	public void startServers() throws Exception {
		// Setting the APP_LOG environment variable sends the app's log output to stdout.
		if (System.getenv("APP_LOG") != null) ShadowLog.stream = System.out;
		api = ApiServer.start(AppConfig.API_PORT);
		twitter = TwitterServer.start(TWITTER_PORT);
		twitter.addUser(ME, "snow_me", "スノー太郎");
		twitter.addUser(FRIEND1, "powder_friend", "パウダー花子");
		twitter.addUser(FRIEND2, "park_friend", "パーク次郎");
		twitter.addUser(TIMELINE, "sample_account", "お知らせ");
		twitter.follow(ME, FRIEND1);
		twitter.follow(ME, FRIEND2);
		twitter.post(TIMELINE, "今シーズンもよろしく");
		twitter.setLoginUser(ME);
	}

	@After
	public void stopServers() {
		api.stop();
		twitter.stop();
	}

	/**
	 * Sends one request as another user's phone would, through the app's own request class, and
	 * waits for its reply, which must be OK.
	 */
	protected static void send(Consumer<Ride100daysRequest> call) {
		// One-element arrays let the anonymous callback write results that this method reads; code
		// starts at -1, so a reply without a status fails the assert.
		int[] code = {-1};
		boolean[] done = {false};
		Ride100daysRequest request = new Ride100daysRequest();
		request.setResponseCallback(new Ride100daysResponseCallback() {
			@Override public void responseStart() {}
			@Override public void responseStatus(Ride100days_status status) { code[0] = status.code; }
			@Override public void responseFinished() { done[0] = true; }
			// Cancel and exception also end the wait; the status check below then decides the
			// outcome.
			@Override public void responseCanceled() { done[0] = true; }
			@Override public void responseException(Exception e) { done[0] = true; }
		});
		call.accept(request);
		waitUntil(() -> done[0]);
		assertEquals(1, code[0]);
	}

	/** Another user's phone registering, as its app does at login. */
	protected static void register(long user, String screenName) {
		// The image URL points at the local Twitter server, with the user id as the file name.
		send(r -> r.reg_User(user, screenName, "http://localhost:" + TWITTER_PORT + "/img/" + user + ".png"));
	}

	/** Runs the main looper while the app's worker threads work, until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// The deadline is a fixed 60 seconds; the condition is checked before each step, so one
		// that already holds returns at once.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Advances the looper's clock by 100 ms, running posted tasks, then sleeps briefly in
			// real time so worker threads can make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper for a while. */
	protected static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Real time bounds the wait, while each step still advances the looper.
		waitUntil(() -> System.currentTimeMillis() >= end);
	}

	/** The activity that from starts next, created and resumed as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) {
		Intent[] next = new Intent[1];
		// Polls until the activity records a started intent; the assignment inside the lambda
		// keeps that intent.
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return (T) start(next[0]);
	}

	protected static Activity start(Intent intent) {
		try {
			// The class comes from the intent's explicit component, so this needs an explicit
			// intent.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup runs create, start, post-create, resume and visible; window focus is then
			// given, as on a device.
			return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps a view as a user would: the app ignores taps within 500 ms of the last one. */
	protected static void click(Activity activity, int id) {
		// The 600 ms wait clears the app's 500 ms tap guard; the 100 ms afterwards lets the
		// click's effects run.
		idle(600);
		activity.findViewById(id).performClick();
		idle(100);
	}

	/** Starts the app from its launcher activity and follows the splash to Home. */
	protected static HomeActivity launch() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The generic return is cast at this call site, so if the splash starts anything but
		// HomeActivity, this throws ClassCastException.
		return follow(start);
	}

	/** Logs in to Twitter from Settings, doing the browser's part on the authorize page. */
	protected static SettingActivity login(HomeActivity home) throws Exception {
		click(home, R.id.btn_menu_setting);
		SettingActivity setting = follow(home);
		// Tapping the account row starts the authorize screen, which follow then picks up.
		click(setting, R.id.LY_account);
		enterPin(follow(setting));
		// The first dialog appears once authorization is stored and the second once sync is set;
		// each is confirmed with its positive button.
		waitUntil(() -> Ride100daysPref.isAuthorized());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> Ride100daysPref.isTwitterSync());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		return setting;
	}

	/** The dialog showing now: waits for one. */
	protected static AlertDialog dialog() {
		// Also checks isShowing, because the latest dialog may be one that is already closed.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the dialog showing now. */
	protected static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Presses a button of the dialog showing now. */
	protected static void pressDialog(int which) {
		AlertDialog d = dialog();
		// Same 600 ms pause as click, for the same tap guard.
		idle(600);
		d.getButton(which).performClick();
		idle(100);
	}

	/** Reads the PIN from the authorize page and hands it to the page's JavaScript interface. */
	protected static void enterPin(Activity authorizeScreen) throws Exception {
		WebView web = findView(authorizeScreen.getWindow().getDecorView(), WebView.class);
		assertNotNull(web);
		String page;
		// Downloads the last loaded page directly to read its text.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		String pin = page.substring(page.indexOf("<code>"), page.indexOf("</code>") + 7);
		// The interface is looked up by its registered name and its method is called by
		// reflection; setAccessible allows a class that is not public.
		Object kicker = shadowOf(web).getJavascriptInterface("JSKicker");
		Method set = kicker.getClass().getMethod("setPINCode", String.class);
		set.setAccessible(true);
		set.invoke(kicker, pin);
	}

	protected static <V extends View> V findView(View root, Class<V> type) {
		// Depth-first and pre-order: the root is checked first, then its children in index order;
		// the first match wins, and null means none was found.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = findView(((ViewGroup) root).getChildAt(i), type);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** The texts a user sees on the screen. */
	protected static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		// A view that is not VISIBLE hides its whole subtree, so nothing below it is collected.
		if (root.getVisibility() != View.VISIBLE) return out;
		// Empty texts are skipped.
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
			out.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return out;
	}
}
