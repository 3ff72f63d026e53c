/*
 * Tests for Twitter login and logout, friend sync, Home's season counts and the tweet ticker. The
 * base class's twitter and api objects are seeded with users, follows, tweets, registrations and
 * check-ins before the app runs. Results are read from the stored state rather than only from the
 * screen: preferences, the friends database with its images and the serialized local hero list.
 * locked and unlocked check Home's four login-only buttons, and home and openSettings move between
 * Home and Settings the way a user does.
 */
package com.galveno.ride100days;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Database.FriendsInfo;
import com.galveno.twittermanager.TwitterManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TwitterTest extends AppTestBase {

	/**
	 * Taken once from the current time, so check-ins fall in the season Home counts.
	 */
	private static final int SEASON = Ride100daysTime.getCurrentSeason();
	private static final int[] LOCKED = {R.id.btn_menu_checkin, R.id.btn_menu_myseason, R.id.btn_menu_friends, R.id.btn_menu_ranking};

	private static void checkIn(long user, int spot) throws Exception {
		// Sends a set_CheckinInfo request for this user, season and spot; the other arguments are
		// fixed for every check-in.
		send(r -> r.set_CheckinInfo(user, SEASON, 0, spot, "3,0,0,0,0,0,0", "", "", ""));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * locked and unlocked are not negations of each other: a Home with mixed buttons fails both.
	 */
	private static boolean locked(HomeActivity home) {
		for (int id : LOCKED) {
			if (home.findViewById(id).isEnabled()) return false;
		}
		return true;
	}

	private static boolean unlocked(HomeActivity home) {
		for (int id : LOCKED) {
			if (!home.findViewById(id).isEnabled()) return false;
		}
		return true;
	}

	/** Settings' home button: Home again, as the app starts it. */
	private static HomeActivity home(Activity from) {
		click(from, R.id.btn_home);
		return follow(from);
	}

	private static SettingActivity openSettings(HomeActivity home) {
		click(home, R.id.btn_menu_setting);
		return follow(home);
	}

	/** A message dialog showing now, not a progress dialog. */
	private static String messageDialog() {
		// ProgressDialog is an AlertDialog, so it is filtered out to wait for the message dialog
		// that follows the progress.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return dialogMessage();
	}

	private static boolean progressShowing() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) return true;
		}
		return false;
	}

	/** Stored friends, id to screen name, each with its image. */
	private static Map<Long, String> friends() {
		// TreeMap keeps ids sorted; the equality checks against Map.of compare only the entries.
		Map<Long, String> out = new TreeMap<>();
		FriendsDb db = new FriendsDb(RuntimeEnvironment.getApplication());
		for (FriendsInfo f : db.getFriendsList()) {
			// Every stored friend must also have a stored image.
			assertNotNull(db.getBitmap(f.user_id));
			out.put(f.user_id, f.screen_name);
		}
		return out;
	}

	/** The stored local-hero spot list's size. */
	private static int localHeroSpots() {
		// Reads the serialized list; -1 means the file is missing or unreadable, which differs
		// from 0 for an empty list.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "LocalHeroList.object");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			return ((List<?>) in.readObject()).size();
		} catch (Exception e) {
			return -1;
		}
	}

	private static String ticker(HomeActivity home) {
		TextView tv = home.findViewById(R.id.LY_twitter_disp).findViewById(R.id.text_tw_text);
		// Gives an empty string when the ticker row has no tweet text view yet, so waitUntil can
		// keep polling.
		return tv == null ? "" : tv.getText().toString();
	}

	@Test
	public void loginFromSettingsLinksTheAccountAndUnlocksHome() throws Exception {
		HomeActivity home = launch();
		// Before login all four buttons are disabled.
		assertTrue(locked(home));

		SettingActivity setting = login(home);

		assertEquals(home.getString(R.string.common_authorized), text(setting, R.id.text_account_auth));
		assertFalse(setting.findViewById(R.id.LY_account).isEnabled());
		assertTrue(setting.findViewById(R.id.LY_account_logout).isEnabled());
		assertEquals(View.VISIBLE, setting.findViewById(R.id.LY_sync_twitter).getVisibility());
		// The stored user id is the one that signed in.
		assertEquals(ME, Ride100daysPref.getTwitterUserID());
		// The registration time comes from reg_User's reply.
		assertTrue(Ride100daysPref.getUserRegTime() > 0);
		// A new Home after login has all four buttons enabled.
		assertTrue(unlocked(home(setting)));
	}

	@Test
	public void syncSendsFriendIdsInBatchesAndStoresOnlyRegisteredFriends() throws Exception {
		// 152 friends: set_Friends gets them in two batches; the last one comes in the second.
		for (long id = 2000; id < 2150; id++) {
			twitter.addUser(id, "rider" + id, "ライダー" + id);
			twitter.follow(ME, id);
		}
		// Only registered users are kept; 2149 is the last id, so the second batch must be stored
		// too.
		register(FRIEND1, "powder_friend");
		register(2149, "rider2149");
		SettingActivity setting = login(launch());
		// Login itself runs a first sync.
		assertEquals(Map.of(FRIEND1, "powder_friend", 2149L, "rider2149"), friends());

		// FRIEND2 registers after login, so only the manual sync can bring it in.
		register(FRIEND2, "park_friend");
		click(setting, R.id.btn_sync_twitter);
		assertEquals(setting.getString(R.string.dlg_msg_sync_twitter_success), messageDialog());
		// The progress dialog is closed by the time success is shown.
		assertFalse(progressShowing());
		assertEquals(Map.of(FRIEND1, "powder_friend", FRIEND2, "park_friend", 2149L, "rider2149"), friends());
	}

	@Test
	public void logoutClearsAccountFriendsAndLocalHeroListAndLocksHome() throws Exception {
		register(FRIEND1, "powder_friend");
		// ME registers and checks in once, so the local hero list gets one spot.
		register(ME, "snow_me");
		checkIn(ME, 1);
		SettingActivity setting = login(launch());
		assertEquals(1, friends().size());
		// The list is written asynchronously after login, so the test waits for it.
		waitUntil(() -> localHeroSpots() == 1);

		click(setting, R.id.LY_account_logout);
		pressDialog(AlertDialog.BUTTON_POSITIVE);

		assertEquals(setting.getString(R.string.common_not_authorized), text(setting, R.id.text_account_auth));
		assertTrue(setting.findViewById(R.id.LY_account).isEnabled());
		assertFalse(Ride100daysPref.isAuthorized());
		assertEquals(0, Ride100daysPref.getTwitterUserID());
		assertEquals(0, friends().size());
		// Logout leaves the file holding an empty list: 0, not the -1 of a missing file.
		assertEquals(0, localHeroSpots());
		assertTrue(locked(home(setting)));
	}

	@Test
	public void homeShowsSeasonCountsFromTheServerAndKeepsThemCached() throws Exception {
		register(ME, "snow_me");
		checkIn(ME, 1);
		checkIn(ME, 2);
		HomeActivity home = home(login(launch()));
		// Two check-ins at two spots give 2 resorts but 1 riding day.
		waitUntil(() -> text(home, R.id.text_status_resorts).equals("2"));
		assertEquals("1", text(home, R.id.text_status_days));
		ImageView bg = home.findViewById(R.id.img_background);
		// These counts give the background2 image.
		assertEquals(R.drawable.background2, shadowOf(bg.getDrawable()).getCreatedFromResId());

		// Home shows the cached counts without asking again; 100 days change the background.
		Ride100daysPref.setRidingDaysCount(100);
		// The count is set only in preferences; the new Home must show it as cached.
		HomeActivity again = home(openSettings(home));
		// Gives any request time to overwrite the cached counts; 100 and 2 must survive it.
		idle(1000);
		assertEquals("100", text(again, R.id.text_status_days));
		assertEquals("2", text(again, R.id.text_status_resorts));
		bg = again.findViewById(R.id.img_background);
		// 100 days switch the background to background6.
		assertEquals(R.drawable.background6, shadowOf(bg.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tickerShowsLatestTweetsOneByOneCachedAndOpensTheAccountPage() throws Exception {
		twitter.post(TIMELINE, "新雪20cm");
		HomeActivity home = home(login(launch()));
		waitUntil(() -> ticker(home).equals("新雪20cm"));
		// The posted tweet shows first, then a tweet the test did not post, already on the
		// timeline, so tweets rotate one at a time.
		waitUntil(() -> ticker(home).equals("今シーズンもよろしく"));

		click(home, R.id.LY_twitter_disp);
		Intent browse = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// Tapping the ticker opens the account's page through ACTION_VIEW.
		assertEquals("http://twitter.com/sample_account", browse.getDataString());

		// Within 30 minutes a new Home shows the cached tweets, not the newer one.
		twitter.post(TIMELINE, "リフト運休");
		HomeActivity again = home(openSettings(home));
		waitUntil(() -> !ticker(again).isEmpty());
		// The cached first tweet shows again, not the newer post.
		assertEquals("新雪20cm", ticker(again));
	}

	@Test
	public void failedTickerFetchShowsTheErrorAndRetries() throws Exception {
		// The account's timeline can't be had at first.
		twitter.addUser(TIMELINE, "renamed_account", "お知らせ");
		HomeActivity home = home(login(launch()));
		String error = home.getString(R.string.progress_msg_timeline_load_error);
		waitUntil(() -> text(home, R.id.text_twitter_status).equals(error));

		twitter.addUser(TIMELINE, "sample_account", "お知らせ");
		// After the name is restored and a tweet posted, the same Home picks it up without being
		// reopened, showing that it retries.
		twitter.post(TIMELINE, "再開しました");
		waitUntil(() -> ticker(home).equals("再開しました"));
	}

	@Test
	public void loginWithoutNetworkShowsTheErrorAndChangesNothing() {
		SettingActivity setting = openSettings(launch());
		ConnectivityManager cm = (ConnectivityManager) setting.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is reported as disconnected Wi-Fi before the login click.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

		click(setting, R.id.LY_account);

		assertEquals(setting.getString(R.string.dlg_msg_err_network), messageDialog());
		// No authorize screen is started when there is no network.
		assertNull(shadowOf(setting).getNextStartedActivity());
		assertFalse(progressShowing());
		assertFalse(Ride100daysPref.isAuthorized());
		assertEquals(setting.getString(R.string.common_not_authorized), text(setting, R.id.text_account_auth));
	}

	@Test
	public void backOnTheAuthorizePageCancelsLoginAndALaterLoginWorks() throws Exception {
		SettingActivity setting = openSettings(launch());
		click(setting, R.id.LY_account);
		Activity authorize = follow(setting);
		// A progress dialog is up while the authorize screen loads.
		assertTrue(progressShowing());

		// Back cancels the login: the progress closes, the screen finishes and nothing is stored.
		authorize.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitUntil(() -> !progressShowing());
		assertTrue(authorize.isFinishing());
		assertFalse(Ride100daysPref.isAuthorized());
		assertTrue(setting.findViewById(R.id.LY_account).isEnabled());

		click(setting, R.id.LY_account);
		// enterPin completes the authorization on the newly started screen.
		enterPin(follow(setting));
		waitUntil(() -> Ride100daysPref.isAuthorized());
		assertEquals(setting.getString(R.string.dlg_msg_login_twitter_success), messageDialog());
	}

	@Test
	public void aCancelledNewAuthorizationKeepsTheSignedInAccount() throws Exception {
		SettingActivity setting = login(launch());
		// A second manager with no callback starts a new authorization over an existing login.
		TwitterManager manager = new TwitterManager(setting);
		manager.setCallBack(null);
		manager.authenticate();
		Activity authorize = follow(setting);
		authorize.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(300);

		// After that one is cancelled, the stored account can still tweet, and its first listed
		// tweet is this one.
		assertTrue(manager.tweet("まだつながっています"));
		assertEquals("まだつながっています", twitter.tweets(ME).get(0));
	}

	@Test
	public void loginFailsCleanlyWhenTheServerCannotRegister() throws Exception {
		// With the app server stopped, a valid PIN still cannot register the user, so login must
		// report failure and stay unauthorized.
		api.stop();
		SettingActivity setting = openSettings(launch());
		click(setting, R.id.LY_account);
		enterPin(follow(setting));

		assertEquals(setting.getString(R.string.dlg_msg_login_failed), messageDialog());
		assertFalse(progressShowing());
		assertFalse(Ride100daysPref.isAuthorized());
		assertEquals(setting.getString(R.string.common_not_authorized), text(setting, R.id.text_account_auth));
	}
}
