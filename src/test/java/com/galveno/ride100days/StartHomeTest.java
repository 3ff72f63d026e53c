/*
 * Startup and Home menu tests. StartActivity shows a splash while unpacking the resort and dealer
 * databases, then opens Home and finishes; when the databases folder cannot be written it shows an
 * error and opens nothing. Home keeps four menu buttons disabled until a Twitter login and then
 * opens each screen. tap sends real touch events so that disabled buttons really refuse them, and
 * the opened screen is read from the next started intent.
 */
package com.galveno.ride100days;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.ar.ARActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

public class StartHomeTest extends AppTestBase {

	@Test
	public void launchUnzipsTheSpotDatabasesBehindTheSplashThenOpensHome() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The splash's view tree must contain the app name while the unpacking runs.
		assertTrue(texts(start.getWindow().getDecorView()).contains(start.getString(R.string.app_name)));
		HomeActivity home = follow(start);
		// Start finishes itself once Home is up, so back does not return to the splash.
		assertTrue(start.isFinishing());
		assertNotNull(home.findViewById(R.id.btn_menu_finder));
		// After a first unpack the stored database versions equal the bundled defaults.
		assertEquals(AppConfig.getDefaultResortDbVersion(), Ride100daysPref.getResortDbVersion());
		assertEquals(AppConfig.getDefaultDealerDbVersion(), Ride100daysPref.getDealerDbVersion());

		SpotDb db = new SpotDb(home);
		// Queries need an open database; closing it in finally keeps a failed assertion from
		// leaving it open.
		db.openDatabase();
		try {
			assertEquals("しらかば高原スキー場", db.getSpotInfo(SpotKind.resort, 1).name);
			// The first spot found within 3000 of 36.7, 137.85 is this resort, and the results
			// also include a dealer, which shows both databases were unpacked.
			ArrayList<SpotInfo> near = db.getSpotInArea(36.7, 137.85, 3000);
			assertEquals("しらかば高原スキー場", near.get(0).name);
			assertTrue(near.stream().anyMatch(s -> s.kind == SpotKind.dealer));
			assertTrue(db.getSpotDetailInfo(SpotKind.dealer, 1).length() > 0);
		} finally {
			db.closeDatabase();
		}
	}

	@Test
	public void databaseFailureShowsTheErrorDialogAndClosesTheApp() throws Exception {
		// A plain file where the databases folder belongs: the unzip has nowhere to write.
		File dir = RuntimeEnvironment.getApplication().getDatabasePath("resort").getParentFile();
		// Removes any existing folder, depth first, so createNewFile can put a plain file in its
		// place; the assertion fails if that does not happen.
		deleteTree(dir);
		assertTrue(dir.createNewFile());

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(start.getString(R.string.dlg_msg_err_create_database), dialogMessage());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(start.isFinishing());
		// Waits past any delayed start so a late Home launch would be caught.
		idle(1200);
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void homeMenuOpensEachScreenAndKeepsFourShutUntilTwitterLogin() throws Exception {
		HomeActivity home = launch();
		// Waits for Home's first dialog before scanning them.
		dialog();
		boolean notice = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// |= keeps the flag true once the notice is seen, while the loop still dismisses every
			// dialog.
			notice |= d.isShowing() && home.getString(R.string.dlg_msg_twitter_use_notice)
					.equals(shadowOf((AlertDialog) d).getMessage().toString());
			d.dismiss();
		}
		assertTrue(notice);

		// Without a Twitter login these four are disabled; the finder and settings buttons are
		// not.
		int[] shut = { R.id.btn_menu_checkin, R.id.btn_menu_myseason, R.id.btn_menu_friends, R.id.btn_menu_ranking };
		for (int id : shut) {
			assertFalse(home.findViewById(id).isEnabled());
		}
		// A real tap on a disabled button must start nothing.
		tap(home, R.id.btn_menu_checkin);
		assertNull(shadowOf(home).getNextStartedActivity());
		tap(home, R.id.btn_menu_finder);
		assertOpened(home, ARActivity.class);
		// The not-logged-in Twitter row leads to Settings, where the login happens.
		tap(home, R.id.LY_twitter_not_login);
		assertOpened(home, SettingActivity.class);

		// Logged in, Settings' home button brings a Home whose six buttons all open their screens.
		SettingActivity setting = login(home);
		click(setting, R.id.btn_home);
		home = follow(setting);
		// screens pairs with buttons by index, so both must keep the same order.
		Class<?>[] screens = { ARActivity.class, CiListActivity.class, MySeasonActivity.class,
				FriendsActivity.class, RankingActivity.class, SettingActivity.class };
		int[] buttons = { R.id.btn_menu_finder, R.id.btn_menu_checkin, R.id.btn_menu_myseason,
				R.id.btn_menu_friends, R.id.btn_menu_ranking, R.id.btn_menu_setting };
		for (int i = 0; i < buttons.length; i++) {
			tap(home, buttons[i]);
			assertOpened(home, screens[i]);
		}
	}

	private static void assertOpened(Activity from, Class<?> screen) {
		// Consumes the next started intent, so each call checks only the screen opened since the
		// previous one.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(screen.getSimpleName(), next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
	}

	/** A finger's tap: unlike performClick, a disabled view takes no click. */
	private static void tap(Activity activity, int id) {
		// Idles before the touch so earlier UI work has settled; the touch lands at (1, 1) inside
		// the view.
		idle(600);
		View v = activity.findViewById(id);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(100);
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			// Children go first because File.delete does not remove a directory that still has
			// entries; listFiles returns null for plain files.
			for (File c : children) deleteTree(c);
		}
		f.delete();
	}
}
