/*
 * Robolectric tests for the settings screen. They cover linking and unlinking Facebook, which is
 * possible only after a Twitter login, and the expiry of that link when Home resumes after 59
 * days. They also cover the finder choices, the tutorial and home buttons, and the hidden debug
 * menu whose chosen location the check-in list uses. Each test starts from Home, reaches Settings
 * through the menu and checks views, Ride100daysPref values and the default shared preferences.
 * The helpers here clear leftover dialogs, pick list items, keep a lifecycle controller for the
 * next started activity and match dialog messages by prefix.
 */
package com.galveno.ride100days;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.SpotInfo;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class SettingTest extends AppTestBase {

	/**
	 * showing() matches this as a prefix, so the expiry dialog may add text after it.
	 */
	private static final String EXPIRED = "Facebookのログイン認証の有効期限が切れました。";

	@Test
	public void facebookRowLinksAndUnlinksWhileLoggedInToTwitter() throws Exception {
		HomeActivity home = launch();
		dismissAll();
		click(home, R.id.btn_menu_setting);
		// Before any Twitter login the Facebook row is disabled.
		assertFalse(((Activity) follow(home)).findViewById(R.id.LY_facebook).isEnabled());

		// Only after login does the row take clicks.
		SettingActivity s = login(home);
		assertTrue(s.findViewById(R.id.LY_facebook).isEnabled());
		click(s, R.id.LY_facebook);
		assertEquals(s.getString(R.string.dlg_msg_login_success), dialogMessage());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(s.getString(R.string.common_authorized), text(s, R.id.text_facebook_auth));
		assertTrue(Ride100daysPref.isFacebookAuth());
		// The stored link time must be within the last minute, so it was taken from the clock at
		// link time.
		assertTrue(System.currentTimeMillis() - Ride100daysPref.getFacebookAccessTokenTime() < 60000);
		// Reads the raw key from the default shared preferences, so the stored token is checked
		// independently of the Ride100daysPref flag.
		assertTrue(fbTokenStored(s));

		// The same row, clicked while linked, asks to unlink instead of linking.
		click(s, R.id.LY_facebook);
		assertEquals(s.getString(R.string.dlg_msg_logout_facebook), dialogMessage());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(s.getString(R.string.common_not_authorized), text(s, R.id.text_facebook_auth));
		assertFalse(Ride100daysPref.isFacebookAuth());
		assertFalse(fbTokenStored(s));
	}

	@Test
	public void facebookLinkOlderThan59DaysExpiresOnReturn() throws Exception {
		SettingActivity s = login(launch());
		click(s, R.id.LY_facebook);
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		click(s, R.id.btn_home);
		// A controller rather than the activity, so the test can pause and resume Home as a user
		// returning to the app would.
		ActivityController<HomeActivity> home = followController(s);
		// 59 days is 5,097,600,000 ms; the two cases below sit one minute on either side of it.
		long days59 = TimeUnit.DAYS.toMillis(59);

		// The user leaves the app and comes back to Home.
		Ride100daysPref.setFacebookAccessTokenTime(System.currentTimeMillis() - days59 + 60000);
		// One minute inside the limit: the resume check keeps the link and shows no expiry dialog;
		// idle lets the check run.
		home.pause().resume();
		idle(200);
		assertFalse(showing(EXPIRED));
		assertTrue(Ride100daysPref.isFacebookAuth());

		// One minute past the limit: the same resume must drop the link, show the expiry message
		// and remove the stored token.
		Ride100daysPref.setFacebookAccessTokenTime(System.currentTimeMillis() - days59 - 60000);
		home.pause().resume();
		idle(200);
		assertTrue(showing(EXPIRED));
		assertFalse(Ride100daysPref.isFacebookAuth());
		assertFalse(fbTokenStored(s));
		// Clears the expiry dialog before navigating on from Home.
		dismissAll();
		click(home.get(), R.id.btn_menu_setting);
		SettingActivity again = follow(home.get());
		// A freshly opened Settings must read the cleared state, not the state it showed before.
		assertEquals(s.getString(R.string.common_not_authorized), text(again, R.id.text_facebook_auth));
	}

	@Test
	public void finderSettingsStoreTheRawValueOfTheChosenItem() throws Exception {
		SettingActivity s = openSetting(launch());
		// The label before any choice is the default range.
		assertEquals("3時間", text(s, R.id.text_finder_time_range));
		// Item indexes are zero-based, so 2 is the third entry; its raw value 12 is stored and the
		// label becomes 12時間.
		choose(s, R.id.LY_finder_time_range, 2);
		assertEquals(12, Ride100daysPref.getCheckinFriendsValidTime());
		assertEquals("12時間", text(s, R.id.text_finder_time_range));
		choose(s, R.id.LY_finder_distance_range, 2);
		// The distance is stored in metres: 20000 is shown as 20km.
		assertEquals(20000, Ride100daysPref.getFinderRange());
		assertEquals("20km", text(s, R.id.text_finder_distance_range));
		choose(s, R.id.LY_finder_animation, 1);
		assertFalse(Ride100daysPref.isFinderAnimation());
		assertEquals("オフ", text(s, R.id.text_finder_animation));
	}

	@Test
	public void tutorialAndHomeButtonsAndEveryScreensTutorialPage() throws Exception {
		SettingActivity s = openSetting(launch());
		click(s, R.id.btn_tutorial);
		assertEquals("file:///android_asset/html/tutorial/setting.html", shownUrl(follow(s)));
		click(s, R.id.btn_home);
		Intent home = shadowOf(s).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Masking tests only this bit, so other flags on the intent do not matter.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// The ids the finder, check-in, my season, friends, ranking and setting screens pass.
		int[] ids = { 300, 400, 800, 900, 1000, 1100 };
		// pages pairs with ids by index, so both arrays must keep the same length and order.
		String[] pages = { "finder", "checkin", "myseason", "friends", "ranking", "setting" };
		for (int i = 0; i < ids.length; i++) {
			String url = shownUrl(start(new Intent(s, TutorialActivity.class).putExtra("last_disp_id", ids[i])));
			assertEquals("file:///android_asset/html/tutorial/" + pages[i] + ".html", url);
			// Strips the asset URL prefix to get the path the asset manager opens, e.g.
			// html/tutorial/finder.html.
			try (InputStream in = s.getAssets().open(url.substring("file:///android_asset/".length()))) {
				// The page must exist as an asset and hold a body, not just be named in the URL.
				assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<body>"));
			}
		}
	}

	@Test
	public void debugMenuSetsTheFakeLocationTheCheckinListUses() throws Exception {
		SettingActivity s = openSetting(launch());
		// Thirty menu key presses, each a down then an up, switch debug mode on.
		for (int i = 0; i < 30; i++) {
			s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		}
		click(s, R.id.btn_home);
		assertTrue(Ride100daysPref.isDebugMode());
		assertEquals("Debugメニュー ON", ShadowToast.getTextOfLatestToast());
		// Settings is reopened from the new Home so that its debug row is built with debug mode
		// on.
		s = openSetting(follow(s));
		assertEquals(View.VISIBLE, s.findViewById(R.id.LY_debug).getVisibility());
		// The map button stays disabled until the debug location box is checked.
		assertFalse(s.findViewById(R.id.btn_debug_map).isEnabled());
		// Each box starts unchecked, so one click turns each setting on.
		s.findViewById(R.id.chk_debug_location).performClick();
		s.findViewById(R.id.chk_debug_location_log).performClick();
		s.findViewById(R.id.chk_debug_show_distance).performClick();
		s.findViewById(R.id.chk_debug_dummy_data_mode).performClick();
		assertTrue(Ride100daysPref.isDebugLocationValid());
		assertTrue(Ride100daysPref.isDebugLocationLogValid());
		assertTrue(Ride100daysPref.isDebugShowDistance());
		assertTrue(Ride100daysPref.isDebugDummyDataMode());
		assertTrue(s.findViewById(R.id.btn_debug_map).isEnabled());

		click(s, R.id.btn_debug_map);
		DebugLocationMap map = follow(s);
		MapView mapView = findView(map.getWindow().getDecorView(), MapView.class);
		// GeoPoint takes microdegrees: 36688000 and 137840000 are 36.688 and 137.84 degrees, the
		// values asserted below within 0.0005.
		Point p = mapView.getProjection().toPixels(new GeoPoint(36688000, 137840000), null);
		// The point must lie inside the map view, or the touch below would miss it.
		assertTrue(p.x > 0 && p.x < mapView.getWidth() && p.y > 0 && p.y < mapView.getHeight());
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same pixel 50 ms apart make a tap that picks that point.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// Saving the current point stores the location and finishes the map screen.
		click(map, R.id.btn_current_location);
		assertTrue(map.isFinishing());
		assertEquals(36.688, Ride100daysPref.getDebugLocationLat(), 0.0005);
		assertEquals(137.84, Ride100daysPref.getDebugLocationLon(), 0.0005);

		// Logged in, the check-in list looks around the chosen point (くろゆり) instead of the device.
		click(s, R.id.btn_home);
		SettingActivity loggedIn = login(follow(s));
		click(loggedIn, R.id.btn_home);
		HomeActivity home = follow(loggedIn);
		click(home, R.id.btn_menu_checkin);
		CiListActivity list = follow(home);
		ListView lv = list.findViewById(R.id.list_ci_spot);
		// The adapter is set asynchronously, so the test waits for it before reading items.
		waitUntil(() -> lv.getAdapter() != null);
		// The first spot listed is the one at the chosen debug point, not one near the device.
		assertEquals("くろゆりスノーパーク", ((SpotInfo) lv.getAdapter().getItem(0)).name);
	}

	private static SettingActivity openSetting(HomeActivity home) {
		// Clears dialogs left on Home so the menu click and later dialog checks see only what this
		// test opens.
		dismissAll();
		click(home, R.id.btn_menu_setting);
		return follow(home);
	}

	private static void choose(Activity activity, int row, int item) {
		click(activity, row);
		// The row opens a list dialog, and clickOnItem picks an entry by zero-based index.
		shadowOf(dialog()).clickOnItem(item);
		// Gives the choice time to reach the preferences and the row's label before the caller
		// asserts.
		idle(100);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> followController(Activity from) {
		// A one-element array lets the lambda store the intent, since captured locals must be
		// effectively final.
		Intent[] next = new Intent[1];
		// getNextStartedActivity consumes each intent it returns, so polling keeps the first one
		// that appears.
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		try {
			Class<T> cls = (Class<T>) Class.forName(next[0].getComponent().getClassName());
			// setup runs create, start and resume, so the returned controller is already in the
			// resumed state that pause().resume() expects.
			return Robolectric.buildActivity(cls, next[0]).setup();
		} catch (ClassNotFoundException e) {
			// Rethrown as an assertion failure so a bad component name fails the test instead of
			// being checked.
			throw new AssertionError(e);
		}
	}

	private static String shownUrl(Activity tutorial) {
		// The tutorial's page is read from the shadow WebView's last loaded URL.
		return shadowOf((WebView) tutorial.findViewById(R.id.wv_content)).getLastLoadedUrl();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean fbTokenStored(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).contains("FB_ACCESS_TOKEN");
	}

	private static boolean showing(String message) {
		// Every dialog shown so far is scanned, since several can be open and the latest one need
		// not be the match.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The null check skips alert dialogs that carry no message, such as list dialogs.
			if (d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null
					&& shadowOf((AlertDialog) d).getMessage().toString().startsWith(message)) return true;
		}
		return false;
	}

	private static void dismissAll() {
		// Idles first so dialogs posted during startup are shown before they are dismissed.
		idle(100);
		for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
		// Resets the latest-alert record so later lookups cannot return a dialog dismissed here.
		ShadowAlertDialog.reset();
	}
}
