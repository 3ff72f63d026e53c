/*
 * Drives the check-in post screen end to end under Robolectric against the local API and twitter
 * servers that AppTestBase provides, checking both what the user sees and what reaches those
 * servers. Most tests follow the same path. They seed server state with register and checkInAs,
 * then log in. They reach CiSpotPostActivity either through the real chain of screens or by
 * building its intent with postScreen. They press done and wait for the closing dialog with
 * result(), then read back the tweet and the check-in page the servers now hold. The picture
 * helpers feed generated PNGs so that scaling can be measured. Two tests hold the lock on api to
 * delay a reply, so their call order and sleeps matter.
 */
package com.galveno.ride100days;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galveno.Ride100daysApiV1.Ride100days_checkin_info_set;
import com.galveno.Ride100daysApiV1.Ride100days_season_checkin_info;
import com.galveno.ride100days.Bundle.Checkin;
import com.galveno.ride100days.Bundle.CheckinCallback;
import com.galveno.ride100days.Bundle.ResortRatingInfo;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Posting: check-ins with picture, tweet and Facebook; the 100th day; local hero; season record. */
public class PostTest extends AppTestBase {

	/**
	 * The name of resort 1 in the bundled spot database; default comments and local-hero report
	 * texts are built from it.
	 */
	private static final String RESORT1 = "しらかば高原スキー場";

	/**
	 * Walks the full chain home → check-in list → spot info → check-in settings → post, then
	 * checks the default comment, the picture scaling and the tweet's links.
	 */
	@Test
	public void resortCheckinFromHomeWithCameraPictureTweetsPostsToFacebookAndGoesHome() throws Exception {
		// FRIEND1 has checked in here twice, so ME does not become its local hero.
		register(FRIEND1, "powder_friend");
		checkInAs(FRIEND1, 0, 1);
		checkInAs(FRIEND1, 0, 1);
		HomeActivity home = launch();
		SettingActivity setting = login(home);
		// Linking Facebook in settings and confirming is what makes chk_facebook start checked on
		// the post screen further down.
		click(setting, R.id.LY_facebook);
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		click(setting, R.id.btn_home);
		home = follow(setting);

		click(home, R.id.btn_menu_checkin);
		CiListActivity list = follow(home);
		// A fresh fix with accuracy and both timestamps set is fed to the LocationManager shadow
		// so the spot list can fill; row 0 is then expected to be RESORT1, as the default comment
		// proves.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(36.7);
		here.setLongitude(137.85);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		ListView spots = list.findViewById(R.id.list_ci_spot);
		waitUntil(() -> spots.getAdapter() != null);
		// Waits past the 500 ms window in which the app ignores a tap that follows another.
		idle(600);
		// getView builds a new view for position 0 instead of finding the one on screen; clicking
		// its LY_row still opens the spot info screen, as follow confirms.
		spots.getAdapter().getView(0, null, spots).findViewById(R.id.LY_row).performClick();
		CiSpotInfoActivity info = follow(list);
		click(info, R.id.btn_done);
		CiSpotSettingActivity ciSetting = follow(info);
		click(ciSetting, R.id.btn_done);
		CiSpotPostActivity post = follow(ciSetting);

		String comment = RESORT1 + "で滑っています！";
		assertEquals(comment, ((EditText) post.findViewById(R.id.edit_comment)).getText().toString());
		// The counter holds the character count of the current text, which here is the default
		// comment's length.
		assertEquals(String.valueOf(comment.length()), text(post, R.id.text_comment_counter));
		assertTrue(((CheckBox) post.findViewById(R.id.chk_twitter)).isChecked());
		assertTrue(((CheckBox) post.findViewById(R.id.chk_facebook)).isChecked());

		// The camera writes its picture to the MediaStore row the app hands it.
		Intent camera = pickPicture(post, 0);
		// Menu item 0 is the camera. It gets an EXTRA_OUTPUT uri that the test backs with PNG
		// bytes before reporting RESULT_OK.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] photo = png(1600, 1200);
		shadowOf(post.getContentResolver()).registerInputStreamSupplier(out, () -> new ByteArrayInputStream(photo));
		shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
		// The 1600×1200 picture is shown 120 px wide, so the longer side is fit to 120. The
		// gallery test's 800×1200 picture comes out 120 px high.
		assertEquals(120, shownPicture(post).getIntrinsicWidth());

		click(post, R.id.btn_done);
		AlertDialog done = result();
		assertEquals("ゲレンデにチェックインしました。", shadowOf(done).getMessage().toString());
		String tweet = twitter.tweets(ME).get(0);
		// The tweet is the comment, the check-in page URL, the picture's short URL and the tag.
		// The id is 3 because FRIEND1's two seeded check-ins took ids 1 and 2. Group 2 is the
		// picture key used to build the large-image URL.
		Matcher m = Pattern.compile(Pattern.quote(comment) + " (http://\\S+checkin\\.html\\?id=3) http://localhost:18081/twipple\\.jp/(\\w+) #snowdays").matcher(tweet);
		assertTrue(tweet, m.matches());
		String large = "http://localhost:18081/twipple.jp/show/large/" + m.group(2);
		assertTrue(read(m.group(1)).contains("<img src=\"" + large + "\">"));
		BufferedImage uploaded = ImageIO.read(new URL(large));
		// The upload is scaled so its longer side is 960: 1600×1200 becomes 960×720.
		assertEquals(960, Math.max(uploaded.getWidth(), uploaded.getHeight()));

		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertHome(post);
	}

	/**
	 * Uses dealers 1 and 11, which ME has never visited, so each first check-in makes ME their
	 * local hero. It also covers the 140-character tweet cut.
	 */
	@Test
	public void dealerCheckinsAtANewSpotOfferTheLocalHeroReportOnceAndCutAnOverlongTweet() throws Exception {
		register(FRIEND1, "powder_friend");
		launchAndLogin();
		SpotInfo shop = spot(SpotKind.dealer, 1), other = spot(SpotKind.dealer, 11);

		// First check-in at the shop: ME tops it, and NO goes home.
		CiSpotPostActivity post = postScreen(710, shop, FRIEND1);
		// The default comment names the companion passed as together, by the screen name
		// registered for FRIEND1.
		assertEquals("powder_friendさんと" + shop.name + "に来ました！", text(post, R.id.edit_comment));
		click(post, R.id.btn_done);
		AlertDialog hero = result();
		assertEquals("ローカルヒーロー", shadowOf(hero).getTitle().toString());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertHome(post);

		// Again at the same shop: already its local hero, so the plain success. The over-long
		// comment goes to the server whole and is cut to fit the tweet.
		post = postScreen(710, shop);
		String comment = "パウダー最高".repeat(30);
		((EditText) post.findViewById(R.id.edit_comment)).setText(comment);
		// Six characters repeated 30 times gives 180, well past what a tweet can hold.
		assertEquals("180", text(post, R.id.text_comment_counter));
		click(post, R.id.btn_done);
		assertEquals("ショップにチェックインしました。", shadowOf(result()).getMessage().toString());
		String tweet = twitter.tweets(ME).get(0);
		// The tweet is cut to exactly 140 characters. The comment is shortened and ends in "...",
		// followed by the URL and the tag.
		assertEquals(140, tweet.length());
		// id=2 because the first shop check-in took id 1. Only the first 20 comment characters are
		// pinned, since the cut length depends on the URL's length.
		assertTrue(tweet, tweet.matches(Pattern.quote(comment.substring(0, 20)) + ".*\\.\\.\\. http://\\S+checkin\\.html\\?id=2 #snowdays"));
		// The repeated comment has no spaces, so after the split, element 1 is the check-in page
		// URL. The page holds the whole 180-character comment.
		assertTrue(read(tweet.split(" ")[1]).contains(comment));
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertHome(post);

		// Another new shop: OK opens the local-hero report, which posts and goes home.
		post = postScreen(710, other);
		click(post, R.id.btn_done);
		result();
		// Here the negative button leads to the report screen, while the positive button used
		// above goes home.
		pressDialog(AlertDialog.BUTTON_NEGATIVE);
		CiSpotPostActivity report = follow(post);
		assertEquals("ローカルヒーロー報告", text(report, R.id.text_spot_name));
		String reportComment = other.name + "のローカルヒーローになりました！（チェックイン1回）";
		assertEquals(reportComment, text(report, R.id.edit_comment));
		click(report, R.id.btn_done);
		assertEquals("ローカルヒーロー報告を投稿しました。", shadowOf(result()).getMessage().toString());
		// The report comment is short enough that the tweet starts with it whole, followed by a
		// space.
		assertTrue(twitter.tweets(ME).get(0).startsWith(reportComment + " "));
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertHome(report);
	}

	/**
	 * Seeds 99 earlier riding days so that today's check-in is the 100th and opens the
	 * congratulations screen before the local-hero offer.
	 */
	@Test
	public void hundredthRidingDayOpensCongratulationsWhoseDoneOffersTheLocalHeroReport() throws Exception {
		// 99 earlier riding days at another resort, on the server's clock set back day by day.
		register(ME, "snow_me");
		// Each pass moves the server clock back by day days, from 99 to 1, so every seeded
		// check-in falls on a separate day at resort 2.
		for (int day = 99; day >= 1; day--) {
			api.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(-day)));
			checkInAs(ME, 0, 2);
		}
		// The clock is reset so today's check-in counts as day 100 rather than repeating an
		// earlier day.
		api.setClock(Clock.systemDefaultZone());
		launchAndLogin();

		CiSpotPostActivity post = postScreen(510, spot(SpotKind.resort, 1));
		click(post, R.id.btn_done);
		CongratulationsActivity congrats = follow(post);
		// 99 seeded days plus today's gives 100.
		assertEquals(100, Ride100daysPref.getRidingDaysCount());
		click(congrats, R.id.btn_done);
		assertEquals("ローカルヒーロー", shadowOf(result()).getTitle().toString());
		pressDialog(AlertDialog.BUTTON_NEGATIVE);
		CiSpotPostActivity report = follow(congrats);
		assertEquals(RESORT1 + "のローカルヒーローになりました！（チェックイン1回）", text(report, R.id.edit_comment));
	}

	@Test
	public void congratulationsDoneGoesStraightHomeWhenNotLocalHero() {
		launch();
		// The latest dialog is recorded first; assertSame at the end proves the done button showed
		// no new dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CongratulationsActivity.class);
		intent.putExtra(CiSpotPostActivity.KEY_IS_BECOME_LOCAL_HERO, false);
		intent.putExtra(CiSpotPostActivity.KEY_SPOT_INFO, spot(SpotKind.resort, 1));
		Activity congrats = start(intent);
		click(congrats, R.id.btn_done);
		assertHome(congrats);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void seasonRecordPostFromMySeasonReloadsMySeason() throws Exception {
		register(ME, "snow_me");
		checkInAs(ME, 0, 1);
		HomeActivity home = launchAndLogin();
		click(home, R.id.btn_menu_myseason);
		MySeasonActivity season = follow(home);
		waitUntil(() -> texts(season.getWindow().getDecorView()).contains(RESORT1));
		String entry = season.getString(R.string.common_season_record_entry);
		// Before the post, the season record entry is absent, so its later appearance proves
		// MySeason reloaded.
		assertFalse(texts(season.getWindow().getDecorView()).contains(entry));

		click(season, R.id.btn_myseason_post);
		CiSpotPostActivity post = follow(season);
		String comment = "今シーズンは1か所のゲレンデで1日滑りました！";
		assertEquals(comment, text(post, R.id.edit_comment));
		click(post, R.id.btn_done);
		assertEquals("シーズン記録を投稿しました。", shadowOf(result()).getMessage().toString());
		assertTrue(twitter.tweets(ME).get(0).startsWith(comment + " "));
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		// A post started from MySeason finishes with RESULT_OK instead of starting HomeActivity.
		assertTrue(post.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

		// The result is handed back to MySeason by hand, as the framework would on return, which
		// triggers the reload.
		shadowOf(season).receiveResult(post.getIntent(), shadowOf(post).getResultCode(), null);
		waitUntil(() -> texts(season.getWindow().getDecorView()).contains(entry));
	}

	@Test
	public void failedPostShowsItsErrorAndStays() {
		launch();
		CiSpotPostActivity post = postScreen(710, spot(SpotKind.dealer, 1));
		// No connection: nothing is sent.
		ConnectivityManager cm = (ConnectivityManager) post.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the offline case.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the app shows its network error and sends nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(post, R.id.btn_done);
		assertEquals(post.getString(R.string.dlg_msg_err_network), dialogMessage());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		shadowOf(cm).setActiveNetworkInfo(network);

		// A user the server does not know, then the server down.
		Ride100daysPref.setTwitterUserID(ME);
		String failed = "ショップへのチェックインに失敗しました。";
		for (int i = 0; i < 2; i++) {
			// Pass 0 meets the unknown user and pass 1 meets a stopped server; both must show the
			// same failure and leave the screen open.
			if (i == 1) api.stop();
			click(post, R.id.btn_done);
			assertEquals(failed, shadowOf(result()).getMessage().toString());
			pressDialog(AlertDialog.BUTTON_POSITIVE);
			assertFalse(post.isFinishing());
			assertNull(shadowOf(post).getNextStartedActivity());
		}
	}

	@Test
	public void failedUploadTweetAndFacebookPostWarnUnderTheSuccessTitle() throws Exception {
		register(FRIEND1, "powder_friend");
		checkInAs(FRIEND1, 0, 1);
		checkInAs(FRIEND1, 0, 1);
		launchAndLogin();
		// Facebook counts as linked, but its session is gone.
		Ride100daysPref.setFacebookAuth(true);
		Ride100daysPref.setFacebookAccessTokenTime(System.currentTimeMillis());
		CiSpotPostActivity post = postScreen(510, spot(SpotKind.resort, 1));
		attachGalleryPicture(post);
		// In Twitter's place, a server whose upload reply has no picture URL and which fails
		// everything else.
		twitter.stop();
		// Binds TWITTER_PORT once the twitter server has stopped. Upload replies 200 with no
		// picture URL, and every other path replies 500.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TWITTER_PORT), 0);
		broken.createContext("/", ex -> {
			// The request body is read in full before the reply is sent.
			ex.getRequestBody().readAllBytes();
			byte[] body = (ex.getRequestURI().getPath().endsWith("/api/upload") ? "<rsp stat=\"ok\"></rsp>" : "{}").getBytes();
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/api/upload") ? 200 : 500, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		broken.start();
		try {
			click(post, R.id.btn_done);
			AlertDialog done = result();
			assertEquals("ゲレンデにチェックインしました。", shadowOf(done).getTitle().toString());
			String msg = shadowOf(done).getMessage().toString();
			assertTrue(msg, msg.startsWith("SNSへの投稿の一部に失敗しました。\n写真のアップロードに失敗しました。\n"));
			assertTrue(msg, msg.contains("\nTwitterへの投稿に失敗しました。"));
			assertTrue(msg, msg.contains("\nFacebookへの投稿に失敗しました。\n　no session"));
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			broken.stop(0);
		}
		// The upload gave no picture URL, so check-in 3's page has no image.
		assertFalse(read("http://localhost:18080/api/checkin.html?id=3").contains("<img"));
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertHome(post);
	}

	@Test
	public void galleryPictureIsShownSmallSurvivesACameraCancelAndCanBeRemoved() {
		launch();
		CiSpotPostActivity post = postScreen(510, spot(SpotKind.resort, 1));
		CheckBox facebook = post.findViewById(R.id.chk_facebook);
		// Without a Facebook link the box starts unchecked, and a tap only shows a notice.
		assertFalse(facebook.isChecked());
		facebook.performClick();
		assertFalse(facebook.isChecked());
		assertEquals(post.getString(R.string.dlg_msg_not_auth_fecebook), dialogMessage());
		pressDialog(AlertDialog.BUTTON_POSITIVE);

		attachGalleryPicture(post);
		BitmapDrawable shown = shownPicture(post);
		assertEquals(120, shown.getIntrinsicHeight());

		Intent camera = pickPicture(post, 0);
		// A cancelled camera makes the app delete the MediaStore row it created, while the gallery
		// picture stays shown.
		shadowOf(post).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(post.getContentResolver()).getDeletedUris().contains(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		assertEquals(120, shownPicture(post).getIntrinsicHeight());

		click(post, R.id.LY_picture);
		// With a picture attached the menu has three items. Item 2 removes the picture, after
		// which the menu has two.
		assertEquals(3, shadowOf(dialog()).getItems().length);
		idle(600);
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(R.drawable.btn_camera, shadowOf(((ImageView) post.findViewById(R.id.img_picture)).getDrawable()).getCreatedFromResId());
		click(post, R.id.LY_picture);
		assertEquals(2, shadowOf(dialog()).getItems().length);
	}

	@Test
	public void cameraPictureArrivesWhenTheScreenWasRebuiltWhileTheCameraWasOpen() {
		launch();
		ActivityController<CiSpotPostActivity> screen = Robolectric.buildActivity(CiSpotPostActivity.class, postIntent(710, spot(SpotKind.dealer, 1))).setup();
		// The camera is opened before recreate(), so its output uri must survive the new instance
		// for the picture to appear.
		Intent camera = pickPicture(screen.get(), 0);
		byte[] photo = png(1600, 1200);
		shadowOf(screen.get().getContentResolver()).registerInputStreamSupplier(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(photo));
		// The system rebuilds the screen (a turn of the phone) while the camera app is open.
		screen.recreate();
		shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(120, shownPicture(screen.get()).getIntrinsicWidth());
	}

	/**
	 * Drives Checkin directly. A second exec while the first awaits its reply reports an error at
	 * once, and the first still completes later with id 1.
	 */
	@Test
	public void aSecondPostWhileTheFirstAwaitsItsReplyIsRefused() throws Exception {
		launchAndLogin();
		List<String> seen = new CopyOnWriteArrayList<>();
		Checkin checkin = new Checkin(RuntimeEnvironment.getApplication());
		checkin.setCallback(new CheckinCallback() {
			@Override public void responseCompleted(Ride100days_checkin_info_set set, Ride100days_season_checkin_info season) { seen.add("completed " + set.checkin_id); }
			@Override public void responseWarning(Ride100days_checkin_info_set set, Ride100days_season_checkin_info season, String msg) { seen.add("warning"); }
			@Override public void responseCanceled() { seen.add("canceled"); }
			@Override public void responseError() { seen.add("error"); }
		});
		checkin.setPostKind(1);
		checkin.setSpotId(1);
		checkin.setFriends(new ArrayList<Long>());
		checkin.setComment("");
		// The server holds the first check-in's reply back; its worker thread has ended by then.
		synchronized (api) {
			checkin.exec();
			Thread.sleep(1500);
			checkin.exec();
			idle(300);
		}
		waitUntil(() -> seen.size() == 2);
		idle(300);
		// The error comes first because the refused call is reported while the first reply is
		// still held.
		assertEquals(List.of("error", "completed 1"), seen);
	}

	/**
	 * Logs in from settings and returns to home, leaving HomeActivity as the current screen.
	 */
	private HomeActivity launchAndLogin() throws Exception {
		SettingActivity setting = login(launch());
		click(setting, R.id.btn_home);
		return follow(setting);
	}

	/** The post screen as the check-in settings screen starts it. */
	private static CiSpotPostActivity postScreen(int lastDispId, SpotInfo spot, Long... together) {
		return (CiSpotPostActivity) start(postIntent(lastDispId, spot, together));
	}

	/**
	 * Puts extras under the literal keys the post screen reads. Only lastDispId 510 adds a
	 * ResortRatingInfo, and the together ids are passed as an ArrayList.
	 */
	private static Intent postIntent(int lastDispId, SpotInfo spot, Long... together) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CiSpotPostActivity.class);
		i.putExtra("last_disp_id", lastDispId);
		i.putExtra("spot_info", spot);
		i.putExtra("together_user_id", new ArrayList<>(Arrays.asList(together)));
		if (lastDispId == 510) i.putExtra("resort_rating_info", new ResortRatingInfo());
		return i;
	}

	/**
	 * Reads a spot from the bundled SpotDb, turning any failure into an AssertionError, and always
	 * closes the database.
	 */
	private static SpotInfo spot(SpotKind kind, int id) {
		SpotDb db = new SpotDb(RuntimeEnvironment.getApplication());
		try {
			db.openDatabase();
			return db.getSpotInfo(kind, id);
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			db.closeDatabase();
		}
	}

	/** Taps the picture row and picks a menu item; returns the intent the app started. */
	private static Intent pickPicture(Activity post, int item) {
		click(post, R.id.LY_picture);
		idle(600);
		shadowOf(dialog()).clickOnItem(item);
		return shadowOf(post).getNextStartedActivityForResult().intent;
	}

	/** The gallery hands back a picture file. */
	private static void attachGalleryPicture(Activity post) {
		Intent gallery = pickPicture(post, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		try {
			File file = new File(post.getCacheDir(), "gallery.png");
			Files.write(file.toPath(), png(800, 1200));
			shadowOf(post).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static BitmapDrawable shownPicture(Activity post) {
		return (BitmapDrawable) ((ImageView) post.findViewById(R.id.img_picture)).getDrawable();
	}

	/** The dialog that ends a post (not its progress dialog). */
	private static AlertDialog result() {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Going home must set FLAG_ACTIVITY_CLEAR_TOP; the mask ignores any other flags.
	 */
	private static void assertHome(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A check-in sent as the user's own app sends it. */
	private void checkInAs(long user, int kind, int spot) {
		send(r -> r.set_CheckinInfo(user, Ride100daysTime.getCurrentSeason(), kind, spot, "", "", "", "setup"));
	}

	/**
	 * Fills the left half blue and the right half white, then encodes the image as PNG bytes.
	 */
	private static byte[] png(int w, int h) {
		try {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, x < w / 2 ? 0x3366CC : 0xFFFFFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Fetches a URL and decodes the body as UTF-8.
	 */
	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
