/*
 * Drives the check-in flow through its screens as a user would: Home opens the list, simulated GPS
 * fixes fill it with the spots in check-in reach, a row opens the spot info, its done button opens
 * the settings, and their done button opens the post. Each screen is reached by a click, and
 * follow then returns the activity that was started. The assertions read the extras each screen
 * hands to the next, the views' texts and the dialogs. Friends' registrations and check-ins are
 * posted to the server before the screens open, so anything loaded from it is awaited with
 * waitUntil rather than read at once. openList must run before fix, because the fix goes to the
 * listeners the open list has registered.
 */
package com.galveno.ride100days;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;

import com.galveno.ride100days.Bundle.ResortRatingInfo;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.localhero.LocalHeroInfoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckinScreensTest extends AppTestBase {

	/**
	 * These are compared with list rows and view texts, so they must match the spot data exactly.
	 */
	private static final String RESORT1 = "しらかば高原スキー場", RESORT2 = "雪見平スノーリゾート", RESORT3 = "くろゆりスノーパーク";
	private static final String DEALER1 = "ボードショップ スノーライン", DEALER11 = "スキー＆ボード 北アルプス館";

	/**
	 * One LocationManager of the application, shared by every test: its shadow turns the GPS
	 * provider on or off in openList and feeds fixes in fix.
	 */
	private final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE);

	@Test
	public void checkinListShowsSpotsInRangeNearestFirstAndOpensSpotInfo() throws Exception {
		CiListActivity list = openList(true);
		// A 30 m accuracy is precise enough that the rows can be read right after the fix, unlike
		// the 1.5 km fix in the rough-fix test.
		fix(36.70, 137.85, 30);
		// Resort 7 (0.7 km) is closed; dealer 12 (5.7 km) and the rest lie beyond the check-in distance.
		assertEquals(Arrays.asList(RESORT1, DEALER1, DEALER11, RESORT3, RESORT2), rowNames(list));

		// Index 2 is dealer 11, third in the order asserted above; the extras then prove that its
		// kind and id reached the info screen.
		tapRow(list, 2);
		CiSpotInfoActivity info = follow(list);
		Intent sent = info.getIntent();
		// The default of false makes this assertion fail if the extra is missing altogether.
		assertTrue(sent.getBooleanExtra("checkin_display", false));
		assertEquals(400, sent.getIntExtra("last_disp_id", 0));
		SpotInfo spot = (SpotInfo) sent.getSerializableExtra("spot_info");
		assertEquals(SpotKind.dealer, spot.kind);
		assertEquals(11, spot.id);
		// The info screen must show dealer 11's name together with its address and phone number.
		assertTrue(texts(info.getWindow().getDecorView()).containsAll(Arrays.asList(DEALER11, "長野県北安曇郡雪見村大字平2-30", "0261-00-2011")));
	}

	@Test
	public void checkinListCutsOffAtTheCheckinDistance() throws Exception {
		CiListActivity list = openList(true);
		// Resort 2 lies 2.95 km from here, dealer 1 3.06 km.
		fix(36.698, 137.89, 30);
		// Resort 2 at 2.95 km is kept and dealer 1 at 3.06 km is dropped, so the check-in distance
		// lies between those two.
		assertEquals(Arrays.asList(RESORT2), rowNames(list));
	}

	@Test
	public void roughFixIsTakenWhenTheWaitEndsAndNoSpotShowsItsRow() throws Exception {
		CiListActivity list = openList(true);
		// 1.5 km accuracy: kept, but the list waits for the 10 s timer.
		fix(35.68, 139.76, 1500);
		// Half a second after a rough fix the ListView still has no adapter: the fix alone does
		// not fill the list.
		idle(500);
		assertNull(((ListView) list.findViewById(R.id.list_ci_spot)).getAdapter());
		// When the wait ends with nothing in reach, LY_ci_spot shows the no-spot notice and the
		// ListView is taken out of the layout.
		waitUntil(() -> texts(list.findViewById(R.id.LY_ci_spot)).contains(list.getString(R.string.notice_msg_no_spot)));
		assertNull(list.findViewById(R.id.list_ci_spot));
	}

	@Test
	public void gpsOffOffersTheLocationSettings() throws Exception {
		// With GPS off, the dialog appears before any fix; its positive button must start the
		// system's location source settings.
		CiListActivity list = openList(false);
		assertEquals(list.getString(R.string.dlg_msg_gps_disabled), dialogMessage());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
	}

	@Test
	public void spotInfoShowsRatingFriendsHereAndNearAndLocalHeroes() throws Exception {
		friendsCheckedIn();
		CiSpotInfoActivity info = openSpotInfo(0);
		List<String> seen = texts(info.getWindow().getDecorView());
		assertTrue(seen.containsAll(Arrays.asList(RESORT1, "長野県北安曇郡雪見村大字白樺1-1", "0261-00-1001")));
		// The rating arrives from the server after the screen shows; 4.5 is the mean of 4 and 5,
		// the first values of the two ratings posted in friendsCheckedIn.
		waitUntil(() -> ((RatingBar) info.findViewById(R.id.rating_sh_resort)).getRating() == 4.5f);

		// Friends here: the latest check-in first, the other behind its row.
		ViewGroup here = info.findViewById(R.id.LY_friends_here_list);
		waitUntil(() -> texts(here).contains("park_friend"));
		assertFalse(texts(here).contains("powder_friend"));
		idle(600);
		// The last child is the row that folds the earlier check-in; clicking it adds
		// powder_friend after park_friend.
		here.getChildAt(here.getChildCount() - 1).performClick();
		idle(100);
		// names skips children without a text_name view, so the folding row itself is not listed.
		assertEquals(Arrays.asList("park_friend", "powder_friend"), names(here));

		// Friends nearby: only on request.
		ViewGroup near = info.findViewById(R.id.LY_friends_near_list);
		assertFalse(texts(near).contains("park_friend"));
		idle(600);
		// The near list starts with a single row whose click requests nearby friends; only after
		// it do park_friend and dealer 1, FRIEND2's second spot, appear.
		near.getChildAt(0).findViewById(R.id.LY_row).performClick();
		waitUntil(() -> texts(near).contains("park_friend"));
		assertTrue(texts(near).contains(DEALER1));

		ViewGroup heroes = info.findViewById(R.id.LY_local_hero_ci_spot_info);
		waitUntil(() -> texts(heroes).contains("powder_friend"));
	}

	@Test
	public void spotInfoRowsOpenTheirScreens() throws Exception {
		friendsCheckedIn();
		CiSpotInfoActivity info = openSpotInfo(0);

		idle(600);
		info.findViewById(R.id.LY_spot_summary).findViewById(R.id.LY_row).performClick();
		SpotDetailActivity detail = follow(info);
		// The shadow returns the HTML the detail screen loaded into its WebView, so the test can
		// check the markup directly.
		String html = shadowOf((WebView) detail.findViewById(R.id.wv_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.startsWith("<h3>" + RESORT1 + "</h3>"));

		ViewGroup here = info.findViewById(R.id.LY_friends_here_list);
		waitUntil(() -> texts(here).contains("park_friend"));
		idle(600);
		// Child 0 of the here list is the latest check-in, park_friend, so the friend screen must
		// receive FRIEND2's id.
		here.getChildAt(0).findViewById(R.id.LY_row).performClick();
		FriendInfoActivity friend = follow(info);
		assertEquals(FRIEND2, friend.getIntent().getLongExtra("user_id", 0));

		ViewGroup heroes = info.findViewById(R.id.LY_local_hero_ci_spot_info);
		waitUntil(() -> texts(heroes).contains("powder_friend"));
		idle(600);
		heroes.getChildAt(0).performClick();
		LocalHeroInfoActivity hero = follow(info);
		assertTrue(texts(hero.getWindow().getDecorView()).contains("powder_friend"));

		click(info, R.id.btn_done);
		CiSpotSettingActivity setting = follow(info);
		// Row 0 at this fix is resort 1, so the settings screen must get the spot with id 1.
		assertEquals(1, ((SpotInfo) setting.getIntent().getSerializableExtra("spot_info")).id);
	}

	@Test
	public void spotInfoWithoutFriendsShowsTheNoFriendsRows() throws Exception {
		CiSpotInfoActivity info = openSpotInfo(0);
		String none = info.getString(R.string.notice_msg_no_friends);
		assertTrue(texts(info.findViewById(R.id.LY_friends_here_list)).contains(none));
		assertTrue(texts(info.findViewById(R.id.LY_friends_near_list)).contains(none));
	}

	@Test
	public void checkinModeWithoutLoginShowsItsErrorAndCloses() throws Exception {
		launch();
		// The finder opens the list with its fix in the extras and does not check the login.
		Intent finder = new Intent(RuntimeEnvironment.getApplication(), CiListActivity.class)
				.putExtra("location_lat", 36.70).putExtra("location_lon", 137.85);
		// start opens the list directly, without Home and without a login, at the fix carried in
		// the extras.
		CiListActivity list = (CiListActivity) start(finder);
		tapRow(list, 0);
		CiSpotInfoActivity info = follow(list);
		// Opened without a login, the info screen shows the unknown-error dialog, and its positive
		// button finishes the screen.
		assertEquals(info.getString(R.string.dlg_msg_err_unknown), dialogMessage());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(info.isFinishing());
	}

	@Test
	public void checkinSettingsPassRatingsAndCompanionsToThePost() throws Exception {
		// Only FRIEND1 is registered and nobody has checked in, so the companion list holds one
		// row, at index 0.
		register(FRIEND1, "powder_friend");
		CiSpotInfoActivity info = openSpotInfo(0);
		click(info, R.id.btn_done);
		CiSpotSettingActivity setting = follow(info);
		// The detail ratings stay hidden until chk_rating_mode is clicked.
		assertEquals(View.GONE, setting.findViewById(R.id.LY_rating_detail).getVisibility());
		// One right press on the total bar and two on the snow bar lead to the asserted total 4
		// and snow 2; the detail bars that are never pressed are posted as 0.
		press(setting, R.id.rating_total, KeyEvent.KEYCODE_DPAD_RIGHT);
		click(setting, R.id.chk_rating_mode);
		assertEquals(View.VISIBLE, setting.findViewById(R.id.LY_rating_detail).getVisibility());
		press(setting, R.id.rating_snow, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(setting, R.id.rating_snow, KeyEvent.KEYCODE_DPAD_RIGHT);
		// A pressed bar hides its not-evaluated image: snow hides it, while park, never touched,
		// still shows it.
		assertEquals(View.INVISIBLE, setting.findViewById(R.id.img_not_eval_snow).getVisibility());
		assertEquals(View.VISIBLE, setting.findViewById(R.id.img_not_eval_park).getVisibility());
		ViewGroup companions = setting.findViewById(R.id.LY_together_list);
		waitUntil(() -> texts(companions).contains("powder_friend"));
		companions.getChildAt(0).findViewById(R.id.LY_row).performClick();

		click(setting, R.id.btn_done);
		CiSpotPostActivity post = follow(setting);
		Intent sent = post.getIntent();
		assertEquals(510, sent.getIntExtra("last_disp_id", 0));
		assertEquals(1, ((SpotInfo) sent.getSerializableExtra("spot_info")).id);
		// The companion checked at row 0 arrives as a list that holds FRIEND1 alone.
		assertEquals(Arrays.asList(FRIEND1), sent.getSerializableExtra("together_user_id"));
		ResortRatingInfo rating = (ResortRatingInfo) sent.getSerializableExtra("resort_rating_info");
		assertEquals(Arrays.asList(4, 0, 2, 0, 0, 0, 0),
				Arrays.asList(rating.total, rating.weather, rating.snow, rating.jam, rating.course, rating.park, rating.restaurant));
	}

	@Test
	public void dealerCheckinSettingsHaveNoRating() throws Exception {
		// Row 2 is dealer 11, at the same fix as the first test.
		CiSpotInfoActivity info = openSpotInfo(2);
		click(info, R.id.btn_done);
		CiSpotSettingActivity setting = follow(info);
		// A dealer has no rating section, and the post intent then carries no resort_rating_info
		// extra at all.
		assertEquals(View.GONE, setting.findViewById(R.id.LY_rating_div).getVisibility());
		click(setting, R.id.btn_done);
		Intent sent = follow(setting).getIntent();
		assertEquals(710, sent.getIntExtra("last_disp_id", 0));
		assertEquals(11, ((SpotInfo) sent.getSerializableExtra("spot_info")).id);
		assertFalse(sent.hasExtra("resort_rating_info"));
	}

	@Test
	public void aSixteenthCompanionShowsTheLimitWarning() throws Exception {
		// Sixteen followed and registered users, one more than the limit of 15 that the dialog
		// reports.
		for (int i = 0; i < 16; i++) {
			twitter.addUser(2000 + i, "mate" + i, "仲間" + i);
			twitter.follow(ME, 2000 + i);
			register(2000 + i, "mate" + i);
		}
		CiSpotInfoActivity info = openSpotInfo(0);
		click(info, R.id.btn_done);
		CiSpotSettingActivity setting = follow(info);
		ViewGroup companions = setting.findViewById(R.id.LY_together_list);
		// Waits for all 16 rows and for the first row's checkbox, so the clicks below hit rows
		// that are already built.
		waitUntil(() -> companions.getChildCount() == 16 && companions.getChildAt(0).findViewById(R.id.chk_select) != null);
		for (int i = 0; i < 16; i++) {
			companions.getChildAt(i).findViewById(R.id.LY_row).performClick();
		}
		// Only the sixteenth click brings up the limit dialog; row 15 stays unchecked, so the post
		// carries the first 15 users.
		assertEquals(String.format(setting.getString(R.string.dlg_msg_together_num), 15), dialogMessage());
		assertFalse(((CheckBox) companions.getChildAt(15).findViewById(R.id.chk_select)).isChecked());
		pressDialog(AlertDialog.BUTTON_POSITIVE);

		click(setting, R.id.btn_done);
		Intent sent = follow(setting).getIntent();
		assertEquals(15, ((List<?>) sent.getSerializableExtra("together_user_id")).size());
	}

	/** Logs ME in and opens the check-in list from Home, GPS on or off. */
	private CiListActivity openList(boolean gps) throws Exception {
		// The provider state is set before the list opens, so the list sees it at start; false
		// leads to the dialog in gpsOffOffersTheLocationSettings.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		SettingActivity setting = login(launch());
		click(setting, R.id.btn_home);
		HomeActivity home = follow(setting);
		click(home, R.id.btn_menu_checkin);
		return follow(home);
	}

	/** Opens the spot info of the list's row at index, at 36.70,137.85. */
	private CiSpotInfoActivity openSpotInfo(int row) throws Exception {
		CiListActivity list = openList(true);
		// The same fix as the first test, so row indexes follow its asserted order: 0 is resort 1
		// and 2 is dealer 11.
		fix(36.70, 137.85, 30);
		tapRow(list, row);
		return follow(list);
	}

	/** A fix from the provider both of the list's listeners get here. */
	private void fix(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(l);
		// The idle lets the main looper hand the fix to the list before the caller reads the rows.
		idle(100);
	}

	private static List<String> rowNames(CiListActivity list) {
		ListView lv = list.findViewById(R.id.list_ci_spot);
		List<String> names = new ArrayList<>();
		// Reads the adapter's SpotInfo items, not the row views, so rows scrolled off screen still
		// count, and the order is the adapter's.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add(((SpotInfo) lv.getAdapter().getItem(i)).name);
		return names;
	}

	private static void tapRow(CiListActivity list, int index) {
		// getChildAt counts only visible children, which matches the adapter index while the list
		// is scrolled to its top.
		waitUntil(() -> ((ListView) list.findViewById(R.id.list_ci_spot)).getChildCount() > index);
		idle(600);
		((ListView) list.findViewById(R.id.list_ci_spot)).getChildAt(index).findViewById(R.id.LY_row).performClick();
	}

	/** The friend names of a friends list, in order. */
	private static List<String> names(ViewGroup list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(R.id.text_name);
			// Children without a text_name view are skipped; the first text of each name view is
			// taken.
			if (name != null) names.add(texts(name).get(0));
		}
		return names;
	}

	/** A key press on a rating bar, as the user's D-pad gives it. */
	private static void press(Activity a, int id, int key) {
		// A down and an up together make one step, as a single D-pad click would.
		a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	/** FRIEND1 and then FRIEND2 register and check in at resort 1; FRIEND2 also at dealer 1. */
	private void friendsCheckedIn() throws Exception {
		register(FRIEND1, "powder_friend");
		register(FRIEND2, "park_friend");
		checkin(FRIEND1, 0, 1, "4,0,0,0,0,0,0");
		Thread.sleep(1100); // the server's times are whole seconds: FRIEND2's check-in comes later
		checkin(FRIEND2, 0, 1, "5,3,0,0,0,0,0");
		checkin(FRIEND2, 1, 1, "");
	}

	/** The user's phone posting a check-in. */
	private void checkin(long user, int kind, int spot, String rating) {
		// getCurrentSeason puts the check-in in the season of the test run; the three trailing
		// fields are sent empty.
		send(r -> r.set_CheckinInfo(user, Ride100daysTime.getCurrentSeason(), kind, spot, rating, "", "", ""));
	}

}
