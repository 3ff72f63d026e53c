/*
 * Covers the pages that show season records: my season, the friends list and friend page, other
 * users' pages, local-hero spot pages, check-in web pages, and the notice shown when another rider
 * takes a local-hero spot. The last two tests drive request classes directly. checkIn seeds the
 * server with a season, a kind (0 resort, 1 dealer, as the ALPS check-ins show), a name and
 * companion ids. tap waits out the app's tap guard, and pages fill asynchronously, so checks wait
 * on displayed texts.
 */
package com.galveno.ride100days;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.Ride100daysApiV1.Ride100days_user_get_user_info;
import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Util.ResumeStatus;
import com.galveno.ride100days.localhero.LocalHeroInfoActivity;
import com.galveno.ride100days.localhero.apiv_1_2.UserInfoRequest;
import com.galveno.ride100days.localhero.model.UserInfo;
import com.galveno.stubserver.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** My season, friends, friend and local-hero pages, the check-in page and the lost-local-hero notice. */
public class SeasonFriendsTest extends AppTestBase {

	private static final long OTHER = 1004;
	private static final int NOW = Ride100daysTime.getCurrentSeason();
	/** Resorts 1 to 4 and dealer 11 of the bundled spot databases. */
	private static final String SHIRAKABA = "しらかば高原スキー場", YUKIMI = "雪見平スノーリゾート", ALPS = "スキー＆ボード 北アルプス館",
			KUROYURI = "くろゆりスノーパーク", MISUZU = "みすず高原スキー場";

	@Test
	public void mySeasonShowsRecordCheckinsAndLocalHeroSpotsOpensCheckinPageAndPost() throws Exception {
		HomeActivity home = launch();
		login(home);
		register(FRIEND1, "powder_friend");
		// FRIEND1 is passed as a companion, so this row later shows the "together" label with
		// powder_friend.
		checkIn(ME, NOW, 0, 1, SHIRAKABA, String.valueOf(FRIEND1));
		checkIn(ME, NOW, 1, 11, ALPS, "");
		click(home, R.id.btn_menu_myseason);
		MySeasonActivity season = follow(home);
		ViewGroup list = season.findViewById(R.id.LY_checkin_list);
		waitUntil(() -> list.getChildCount() == 2 && texts(list).contains(SHIRAKABA));

		assertEquals(List.of(NOW + "-" + (NOW + 1) + " シーズン"), texts(season.findViewById(R.id.text_season_caption)));
		// Days, resorts, dealers; then the places in the rankings.
		assertEquals(List.of("1", "1", "1"), values(season.findViewById(R.id.LY_record)));
		assertEquals(List.of("1", "1", "1"), values(season.findViewById(R.id.LY_ranking)));
		// Newest first: the dealer alone, then the resort with FRIEND1.
		assertEquals(List.of(ALPS, "ひとりで"), texts(list.getChildAt(0)).subList(1, 3));
		assertEquals(List.of(SHIRAKABA, "一緒に：", "powder_friend"), texts(list.getChildAt(1)).subList(1, 4));
		ViewGroup heroSpots = season.findViewById(R.id.LY_local_hero_spot_list);
		waitUntil(() -> texts(heroSpots).contains(SHIRAKABA));
		// The local-hero list pairs a spot name with its check-in count text.
		assertEquals(List.of(SHIRAKABA, "1回"), texts(heroSpots.getChildAt(0)));

		tap(list.getChildAt(1));
		WebViewActivity web = follow(season);
		// Each page passes its own last_disp_id: 800 from my season, 900 from a friend page, 3000
		// from a local-hero page.
		assertEquals(800, web.getIntent().getIntExtra("last_disp_id", 0));
		assertCheckinPage(web, SHIRAKABA);

		click(season, R.id.btn_myseason_post);
		CiSpotPostActivity post = follow(season);
		assertEquals(800, post.getIntent().getIntExtra("last_disp_id", 0));
		assertEquals("今シーズンは1か所のゲレンデで1日滑りました！",
				((EditText) post.findViewById(R.id.edit_comment)).getText().toString());
	}

	@Test
	public void seasonPickerGoesFromRegistrationSeasonToNowAndEmptySeasonShowsNoCheckinRow() throws Exception {
		HomeActivity home = launch();
		login(home);
		checkIn(ME, NOW - 1, 0, 2, YUKIMI, "");
		// ME registered two seasons ago.
		Ride100daysPref.setUserRegTime(new GregorianCalendar(NOW - 2, 11, 1).getTimeInMillis());
		click(home, R.id.btn_menu_myseason);
		MySeasonActivity season = follow(home);
		ViewGroup list = season.findViewById(R.id.LY_checkin_list);
		// ME has no check-ins in the current season, so the list shows the no-check-in notice, yet
		// the post button stays visible.
		waitUntil(() -> texts(list).contains(season.getString(R.string.notice_msg_no_checkin)));
		assertEquals(View.VISIBLE, season.findViewById(R.id.btn_myseason_post).getVisibility());
		ViewGroup heroSpots = season.findViewById(R.id.LY_local_hero_spot_list);
		waitUntil(() -> texts(heroSpots).equals(List.of(season.getString(R.string.notice_msg_local_hero_spot_not_found))));

		click(season, R.id.btn_select_season);
		ListView seasons = findView(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		idle(100);
		assertEquals(3, seasons.getAdapter().getCount());
		assertEquals((NOW - 2) + "-" + (NOW - 1), seasons.getAdapter().getItem(2));
		shadowOf(seasons).performItemClick(1);
		waitUntil(() -> texts(list).contains(YUKIMI));
		assertEquals(List.of((NOW - 1) + "-" + NOW + " シーズン"), texts(season.findViewById(R.id.text_season_caption)));
		// In a past season the post button is hidden.
		assertEquals(View.INVISIBLE, season.findViewById(R.id.btn_myseason_post).getVisibility());
		waitUntil(() -> texts(heroSpots).equals(List.of(YUKIMI, "1回")));
	}

	@Test
	public void localHeroSpotOpensSpotWhoseLocalHeroOpensTheirPage() throws Exception {
		HomeActivity home = launch();
		login(home);
		register(FRIEND1, "powder_friend");
		checkIn(FRIEND1, NOW, 0, 2, YUKIMI, "");
		checkIn(ME, NOW, 0, 2, YUKIMI, "");
		click(home, R.id.btn_menu_myseason);
		MySeasonActivity season = follow(home);
		ViewGroup heroSpots = season.findViewById(R.id.LY_local_hero_spot_list);
		waitUntil(() -> texts(heroSpots).contains(YUKIMI));
		tap(heroSpots.getChildAt(0));
		CiSpotInfoActivity spot = follow(season);
		assertTrue(spot.getIntent().getBooleanExtra("tapped_local_hero_spot", false));
		assertEquals(List.of(YUKIMI), texts(spot.findViewById(R.id.text_spot_name)));
		ViewGroup heroes = spot.findViewById(R.id.LY_local_hero_ci_spot_info);
		waitUntil(() -> texts(heroes).contains("powder_friend"));

		tap(heroes.getChildAt(0));
		LocalHeroInfoActivity hero = follow(spot);
		assertEquals(List.of("powder_friend"), texts(hero.findViewById(R.id.text_name)));
		ViewGroup list = hero.findViewById(R.id.LY_checkin_list);
		waitUntil(() -> texts(list).contains(YUKIMI) && list.getChildCount() == 1);
		// One day, one resort and no dealers.
		assertEquals(List.of("1", "1", "0"), values(hero.findViewById(R.id.LY_record)));
		ViewGroup theirSpots = hero.findViewById(R.id.LY_local_hero_spot_list);
		waitUntil(() -> texts(theirSpots).equals(List.of(YUKIMI, "1回")));
		tap(list.getChildAt(0));
		WebViewActivity web = follow(hero);
		assertEquals(3000, web.getIntent().getIntExtra("last_disp_id", 0));
		assertCheckinPage(web, "powder_friend");
	}

	@Test
	public void friendsListShowsLatestCheckinAndOpensFriendPage() throws Exception {
		register(FRIEND1, "powder_friend");
		register(FRIEND2, "park_friend");
		checkIn(FRIEND1, NOW, 1, 11, ALPS, "");
		checkIn(FRIEND1, NOW, 0, 1, SHIRAKABA, "");
		HomeActivity home = launch();
		login(home);
		click(home, R.id.btn_menu_friends);
		FriendsActivity friends = follow(home);
		ViewGroup rows = friends.findViewById(R.id.LY_friends_list);
		assertEquals(2, rows.getChildCount());
		// The order of friends is not fixed, so powder_friend's row is looked up. With exactly two
		// rows, index ^ 1 gives the other.
		View row = rows.getChildAt(texts(rows.getChildAt(0)).get(0).equals("powder_friend") ? 0 : 1);
		View other = rows.getChildAt(rows.indexOfChild(row) ^ 1);
		// Filled one friend after the other; FRIEND2 has not checked in this season.
		waitUntil(() -> texts(row).contains(SHIRAKABA) && other.findViewById(R.id.tbl_last_checkin).getVisibility() == View.INVISIBLE);
		assertEquals(List.of("park_friend"), texts(other));
		assertEquals(List.of(SHIRAKABA, "ひとりで"), texts(row).subList(2, 4));
		// The friend sync stored the picture in FriendsDb, and its pixel matches the colour the
		// twitter server serves for FRIEND1.
		Bitmap picture = new FriendsDb(friends).getBitmap(FRIEND1);
		assertEquals(twitterPicture(FRIEND1), picture.getPixel(0, 0));
		assertTrue(picture.sameAs(bitmap(row.findViewById(R.id.img_picture))));

		tap(row.findViewById(R.id.LY_row));
		FriendInfoActivity page = follow(friends);
		assertEquals(List.of("powder_friend"), texts(page.findViewById(R.id.text_name)));
		assertTrue(picture.sameAs(bitmap(page.findViewById(R.id.img_picture))));
		assertEquals(List.of(page.getString(R.string.d1220_header_title)), texts(page.findViewById(R.id.text_title)));
		ViewGroup list = page.findViewById(R.id.LY_checkin_list);
		waitUntil(() -> list.getChildCount() == 2 && texts(list).contains(ALPS));
		assertEquals(List.of("1", "1", "1"), values(page.findViewById(R.id.LY_record)));
		assertEquals(List.of("1", "1", "1"), values(page.findViewById(R.id.LY_ranking)));
		ViewGroup heroSpots = page.findViewById(R.id.LY_local_hero_spot_list);
		// The first spot alone, then all of them when asked.
		waitUntil(() -> texts(heroSpots).size() == 3);
		assertEquals(List.of(ALPS, "1回"), texts(heroSpots).subList(0, 2));
		tap(heroSpots.getChildAt(1));
		assertEquals(List.of(ALPS, "1回", SHIRAKABA, "1回"), texts(heroSpots));
		// Check-ins are listed newest first, so child 1 is the earlier ALPS check-in.
		tap(list.getChildAt(1));
		WebViewActivity web = follow(page);
		assertEquals(900, web.getIntent().getIntExtra("last_disp_id", 0));
		assertCheckinPage(web, ALPS);
	}

	@Test
	public void otherUsersPageTakesNameAndPictureFromServer() throws Exception {
		// OTHER is added to the twitter server, so the page can load the name and picture from
		// there, since OTHER is no friend of ME.
		twitter.addUser(OTHER, "mogul_rider", "モーグル三郎");
		register(OTHER, "mogul_rider");
		checkIn(OTHER, NOW, 0, 1, SHIRAKABA, "");
		checkIn(OTHER, NOW, 0, 2, YUKIMI, "");
		HomeActivity home = launch();
		login(home);
		click(home, R.id.btn_menu_ranking);
		RankingActivity ranking = follow(home);
		ViewGroup days = ranking.findViewById(R.id.TL_ci_days_ranking);
		waitUntil(() -> texts(days).contains("mogul_rider"));
		click(ranking, R.id.TL_ci_days_ranking);
		RankingDetailActivity detail = follow(ranking);
		ViewGroup table = detail.findViewById(R.id.TL_ranking);
		tap(table.getChildAt(0));
		FriendInfoActivity page = follow(detail);
		waitUntil(() -> texts(page.findViewById(R.id.text_name)).equals(List.of("mogul_rider")));
		waitUntil(() -> bitmap(page.findViewById(R.id.img_picture)).getPixel(0, 0) == twitterPicture(OTHER));
		// A non-friend's page uses the d1000 header title, whereas a friend page uses d1220.
		assertEquals(List.of(page.getString(R.string.d1000_header_title)), texts(page.findViewById(R.id.text_title)));
		ViewGroup list = page.findViewById(R.id.LY_checkin_list);
		waitUntil(() -> list.getChildCount() == 2 && texts(list).contains(SHIRAKABA));
	}

	@Test
	public void lostLocalHeroSpotsAreToldOnLaunchAndReturn() throws Exception {
		register(ME, "snow_me");
		register(FRIEND1, "powder_friend");
		// ME holds KUROYURI and MISUZU with one check-in each. FRIEND1's two check-ins at KUROYURI
		// then overtake ME there.
		checkIn(ME, NOW, 0, 3, KUROYURI, "");
		checkIn(ME, NOW, 0, 4, MISUZU, "");
		HomeActivity home = launch();
		login(home); // the friend sync stores the spots where ME is local hero
		checkIn(FRIEND1, NOW, 0, 3, KUROYURI, "");
		checkIn(FRIEND1, NOW, 0, 3, KUROYURI, "");
		home.finish();
		// Clearing the paused activity makes the next start look like a fresh launch, so
		// StartActivity runs and hands over the home intent.
		ResumeStatus.setPausedActivity(null); // a new process
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// A one-element array lets the lambda store the intent it found.
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
		ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class, next[0]).setup();
		waitForDeprived(again.get(), KUROYURI);
		pressDialog(AlertDialog.BUTTON_POSITIVE);

		// ME still holds MISUZU until FRIEND1 takes it while the app is in the background.
		checkIn(FRIEND1, NOW, 0, 4, MISUZU, "");
		checkIn(FRIEND1, NOW, 0, 4, MISUZU, "");
		// Going through the whole background and return cycle triggers the check again, which now
		// finds MISUZU lost.
		again.pause().stop().restart().start().resume();
		waitForDeprived(again.get(), MISUZU);
	}

	private static void waitForDeprived(Activity activity, String spot) {
		// The format arguments are the spot, the new local hero's name, then the spot again.
		String told = String.format(activity.getString(R.string.dlg_msg_deprived_local_hero), spot, "powder_friend", spot);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& told.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void serverDownShowsErrorNoCheckinRowAndFailedLocalHeroRow() throws Exception {
		HomeActivity home = launch();
		login(home);
		// With the server stopped, my season shows the network error, the no-check-in row and the
		// local-hero failure row.
		api.stop();
		click(home, R.id.btn_menu_myseason);
		MySeasonActivity season = follow(home);
		assertEquals(season.getString(R.string.dlg_msg_err_network), dialogMessage());
		ViewGroup list = season.findViewById(R.id.LY_checkin_list);
		assertEquals(List.of(season.getString(R.string.notice_msg_no_checkin)), texts(list));
		ViewGroup heroSpots = season.findViewById(R.id.LY_local_hero_spot_list);
		waitUntil(() -> texts(heroSpots).equals(List.of(season.getString(R.string.notice_msg_local_hero_spot_get_failed))));
	}

	/**
	 * The WebView shadow renders nothing, so the page at the loaded URL is fetched directly and
	 * searched for the expected text.
	 */
	private static void assertCheckinPage(Activity web, String spotName) throws Exception {
		WebView view = web.findViewById(R.id.wv_content);
		waitUntil(() -> shadowOf(view).getLastLoadedUrl() != null);
		String page;
		try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		assertTrue(page, page.contains(spotName));
	}

	private static void checkIn(long user, int season, int kind, int spot, String name, String friends) throws InterruptedException {
		send(r -> r.set_CheckinInfo(user, season, kind, spot, "3,0,0,0,0,0,0", friends, name, ""));
	}

	/** Taps a row as a user would: the app ignores taps within 500 ms of the last one. */
	private static void tap(View row) {
		idle(600);
		row.performClick();
		// The short idle lets the click's effect, such as starting the next screen, run before the
		// caller follows it.
		idle(100);
	}

	/** The bold values of a record or ranking table. */
	private static List<String> values(ViewGroup section) {
		// Takes the texts at positions 1, 3 and 5, so the section must hold at least six texts.
		List<String> all = texts(section);
		return List.of(all.get(1), all.get(3), all.get(5));
	}

	/** The colour of the Twitter stand-in's picture of a user. */
	private static int twitterPicture(long user) {
		return java.awt.Color.HSBtoRGB((user * 0.618034f) % 1f, 0.6f, 0.85f);
	}

	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Writes down what a request reports, in order. */
	private static Ride100daysResponseCallback recorder(List<String> seen) {
		return new Ride100daysResponseCallback() {
			@Override public void responseStart() { seen.add("start"); }
			@Override public void responseStatus(Ride100days_status status) { seen.add("status " + status.code); }
			@Override public void responseUserInfo(Ride100days_user_get_user_info info) { seen.add("user " + info.screen_name); }
			@Override public void responseFinished() { seen.add("finished"); }
			@Override public void responseCanceled() { seen.add("canceled"); }
			@Override public void responseException(Exception e) { seen.add("exception"); }
		};
	}

	@Test
	public void aNewRequestCutsOffTheOneStillWaitingWhoseEndGoesToItsOwnCallback() throws Exception {
		register(FRIEND1, "powder_friend");
		List<String> first = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();
		Ride100daysRequest request = new Ride100daysRequest();
		long took;
		// The server holds the first reply back.
		synchronized (api) {
			request.setResponseCallback(recorder(first));
			request.get_UserInfo(FRIEND1);
			Thread.sleep(1500);
			request.setResponseCallback(recorder(second));
			long start = System.currentTimeMillis();
			request.get_UserInfo(FRIEND1);
			took = System.currentTimeMillis() - start;
		}
		// The second request is issued while the lock is held, yet it must not block until its
		// reply; its callbacks finish only after the lock is released.
		assertTrue(took + " ms", took < 10000);
		waitUntil(() -> second.contains("finished"));
		assertEquals(List.of("exception"), first);
		assertEquals(List.of("start", "status 1", "user powder_friend", "finished"), second);
	}

	@Test
	public void aUserInfoRequestThatFailedOnceAnswersItsNextCall() throws Exception {
		UserInfoRequest request = new UserInfoRequest(FRIEND1);
		// With the server down, the blocking call returns null.
		api.stop();
		assertNull(request.getUserInfo());
		// The restarted server starts with no users, so FRIEND1 is registered again before the
		// retry.
		api = ApiServer.start(AppConfig.API_PORT);
		register(FRIEND1, "powder_friend");
		UserInfo[] got = {null};
		request.getUserInfo(new UserInfoRequest.CallBack() {
			@Override public void receivedUserInfo(UserInfo info) { got[0] = info; }
			@Override public void failedRequest() {}
		});
		waitUntil(() -> got[0] != null);
		assertEquals("powder_friend", got[0].screen_name);
	}
}
