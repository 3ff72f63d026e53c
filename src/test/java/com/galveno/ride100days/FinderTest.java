/*
 * Runs the AR finder under Robolectric, with the test playing every device part: fake
 * accelerometer and magnetometer, a camera that reports a 60 degree view angle, simulated GPS
 * fixes, and the surface callbacks fired by hand. openFinder must come first, since it stores the
 * finder and its controller in fields that fix, sense, frame and the map helpers read, and that
 * leave later pauses and stops. hold turns an azimuth and a pitch into gravity and field readings.
 * Upright, the finder shows the camera preview and draws tags, read back through a shadow canvas;
 * lying flat, it shows the map, whose balloon overlays the helpers inspect and tap.
 */
package com.galveno.ride100days;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.galveno.MapLib.BalloonOverlayView;
import com.galveno.MapLib.GraphMapView;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.ar.ARActivity;
import com.galveno.ride100days.ar.AnimationManager;
import com.galveno.ride100days.ar.MyBalloonOverlay;
import com.galveno.ride100days.ar.MySurfaceView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The finder from Home, with the test as the phone: it holds the phone (accelerometer and
 * magnetometer events), moves it (location fixes), creates the camera's preview surface and
 * redraws the screen.
 */
public class FinderTest extends AppTestBase {

	/** Spots around P: resort 1 (0.7 km, SE) and dealer 1 (1.5 km, SE); dealer 11 and resort 2 NE; resort 3 S. */
	private static final double P_LAT = 36.705, P_LON = 137.845;
	/**
	 * These must match the spot names exactly, as they are compared with the drawn tag texts.
	 */
	private static final String RESORT1 = "しらかば高原スキー場", DEALER1 = "ボードショップ スノーライン", RESORT2 = "雪見平スノーリゾート";

	/**
	 * Set by openFinder and read by the helpers; screen stays null when a test never opens the
	 * finder.
	 */
	private Sensor accelerometer, magnetometer;
	private ARActivity finder;
	private ActivityController<ARActivity> screen;

	@Before
	public void device() {
		// Both sensors are added to the shadow manager before any screen starts, so the finder
		// finds them when it registers its listeners.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		// The camera reports its view angle, as real ones do.
		Camera camera = Camera.open();
		Camera.Parameters p = camera.getParameters();
		p.set("horizontal-view-angle", "60");
		camera.setParameters(p);
		camera.release();
	}

	/** The user leaves the finder. */
	@After
	public void leave() {
		// Skipped when no finder was opened, as in anAnimationStoppedBeforeItsTaskRunsEnds.
		if (screen != null) screen.pause().stop();
	}

	/** FRIEND1 checked in at resort 1 a moment ago; ME logs in. */
	private static HomeActivity friendAtResort1() throws Exception {
		send(r -> r.reg_User(FRIEND1, "powder_friend", "http://localhost:" + TWITTER_PORT + "/img/" + FRIEND1 + ".png"));
		// The check-in is in the current season, so the finder's friend lookup finds powder_friend
		// at resort 1.
		send(r -> r.set_CheckinInfo(FRIEND1, Ride100daysTime.getCurrentSeason(), 0, 1, "3,0,0,0,0,0,0", "", "", ""));
		HomeActivity home = launch();
		login(home);
		return home;
	}

	/** Home → finder, shown and focused; the system then creates the camera's preview surface. */
	private ARActivity openFinder(HomeActivity home) {
		click(home, R.id.btn_menu_finder);
		Intent[] next = new Intent[1];
		// Home's click only starts the finder; the intent is taken from the shadow and built with
		// a controller of the test's own, so the test drives its lifecycle and window focus.
		waitUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
		screen = Robolectric.buildActivity(ARActivity.class, next[0]).setup();
		finder = screen.get();
		screen.windowFocusChanged(true);
		MySurfaceView camera = finder.findViewById(R.id.camera);
		// Robolectric creates no surface, so every registered surfaceCreated is called and then
		// surfaceChanged is emitted with the view's size.
		for (SurfaceHolder.Callback c : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(camera.getHolder());
		shadowOf(camera).getFakeSurfaceHolder().emitSurfaceChanged(0, camera.getWidth(), camera.getHeight());
		return finder;
	}

	/**
	 * at waits after the fix; fix alone lets
	 * friendsFoundForASpotStayWithItWhenTheFixMovesOnMeanwhile control its own waits.
	 */
	private void at(double lat, double lon) {
		fix(lat, lon);
		idle(100);
	}

	private void fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) finder.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/**
	 * Holds the phone with its camera facing azimuth (degrees), pitched down by pitch (0 upright,
	 * PI/2 flat; negative tilts the camera up), in a field of 22 uT north and 40 uT down.
	 */
	private void hold(double azimuth, double pitch) {
		// The phone's axes are built in east, north, up coordinates; level is the horizontal unit
		// vector toward the azimuth, so 90 gives (1, 0, 0), east.
		double a = Math.toRadians(azimuth);
		double[] y = new double[3], z = new double[3];
		double[] level = {Math.sin(a), Math.cos(a), 0};
		for (int i = 0; i < 3; i++) {
			// y tilts from straight up (pitch 0) to level (pitch PI/2), and z from minus level,
			// with the back camera facing the azimuth, to straight up.
			y[i] = Math.sin(pitch) * level[i] + Math.cos(pitch) * (i == 2 ? 1 : 0);
			z[i] = Math.sin(pitch) * (i == 2 ? 1 : 0) - Math.cos(pitch) * level[i];
		}
		// x is y cross z, which completes a right-handed device frame.
		double[] x = {y[1] * z[2] - y[2] * z[1], y[2] * z[0] - y[0] * z[2], y[0] * z[1] - y[1] * z[0]};
		// At rest the accelerometer reads +9.81 along up, so each axis reads 9.81 times its up
		// component. For azimuth 0 and pitch 0: y=(0,0,1), z=(0,-1,0), x=(1,0,0), so gravity is
		// (0, 9.81, 0).
		float[] gravity = {(float) (9.81 * x[2]), (float) (9.81 * y[2]), (float) (9.81 * z[2])};
		// The world field (0, 22, -40) is projected onto each axis; the same pose gives (0, -40,
		// -22).
		float[] field = {(float) (22 * x[1] - 40 * x[2]), (float) (22 * y[1] - 40 * y[2]), (float) (22 * z[1] - 40 * z[2])};
		// The sensors report a few times, with a frame drawn between, as the screen refreshes faster.
		for (int i = 0; i < 2; i++) {
			sense(magnetometer, field);
			sense(accelerometer, gravity);
		}
	}

	private void sense(Sensor sensor, float[] values) {
		SensorEvent e = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build();
		shadowOf((SensorManager) finder.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(e);
		// The idle lets the finder handle the event before a frame is drawn.
		idle(50);
		frame();
	}

	/** Draws the finder's tag layer as the screen would, and returns what it wrote where. */
	private ShadowCanvas frame() {
		View tags = finder.findViewById(R.id.finderView);
		// createBitmap rejects a width or height of zero, which a view that is not yet laid out
		// reports, hence the floor of 1.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, tags.getWidth()), Math.max(1, tags.getHeight()), Bitmap.Config.ARGB_8888));
		// A hidden tag layer draws nothing, so tags() returns an empty list while the map is
		// shown.
		if (tags.getVisibility() == View.VISIBLE) tags.draw(canvas);
		return shadowOf(canvas);
	}

	private List<String> tags() {
		ShadowCanvas drawn = frame();
		List<String> texts = new ArrayList<>();
		// The list keeps the order in which the texts were drawn.
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
		return texts;
	}

	private void tapTag(String name) {
		ShadowCanvas drawn = frame();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			if (drawn.getDrawnTextEvent(i).text.equals(name)) {
				idle(600);
				// drawText's y is the baseline, so 5 px above it lands on the text itself.
				touch(finder.findViewById(R.id.finderView), drawn.getDrawnTextEvent(i).x, drawn.getDrawnTextEvent(i).y - 5);
				return;
			}
		}
		throw new AssertionError(name + " not drawn");
	}

	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one timestamp, making a plain tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	/** What the animation layer draws over the finder now. */
	private String animation() {
		View layer = finder.findViewById(R.id.animationView);
		Canvas canvas = new Canvas(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888));
		layer.draw(canvas);
		// getDescription lists the drawing calls, so the drawable names of animation frames show
		// up in it.
		return shadowOf(canvas).getDescription();
	}

	private GraphMapView map() {
		return findView(finder.findViewById(R.id.LY_mapView), GraphMapView.class);
	}

	/** The map's balloons as kind:id, and whether the heading wedge is drawn on top. */
	private List<String> balloons() {
		List<String> out = new ArrayList<>();
		for (Overlay o : map().getOverlays()) {
			// Every overlay that is not a balloon counts as the wedge; lyingFlat asserts that it
			// comes last, that is, drawn on top.
			out.add(o instanceof MyBalloonOverlay ? ((MyBalloonOverlay) o).getSpotInfo().kind + ":" + ((MyBalloonOverlay) o).getSpotInfo().id : "wedge");
		}
		return out;
	}

	private MyBalloonOverlay balloon(String kindId) {
		// balloons() maps the overlays one to one in order, so its index is the overlay's index.
		return (MyBalloonOverlay) map().getOverlays().get(balloons().indexOf(kindId));
	}

	/** Taps the spot's marker on the map, then the balloon that opens. */
	private void tapBalloon(String kindId) {
		SpotInfo spot = balloon(kindId).getSpotInfo();
		// GeoPoint takes microdegrees, so the degrees are multiplied by 1E6 and cut to int before
		// the projection to pixels.
		Point p = map().getProjection().toPixels(new GeoPoint((int) (spot.lat * 1E6), (int) (spot.lon * 1E6)), null);
		touch(map(), p.x, p.y);
		BalloonOverlayView<?> shown = findView(map(), BalloonOverlayView.class);
		// The tap on the marker must open the balloon view before the balloon is clicked.
		assertEquals(View.VISIBLE, shown.getVisibility());
		idle(600);
		shown.performClick();
	}

	private boolean previewing() {
		// The finder's camera is read from the private mCamera field of its surface view.
		Camera camera = ReflectionHelpers.getField(finder.findViewById(R.id.camera), "mCamera");
		return shadowOf(camera).isPreviewing();
	}

	@Test
	public void uprightShowsTheCameraWithATagPerSpotInViewAndFriendsAtResorts() throws Exception {
		openFinder(friendAtResort1());
		// South-east of dealer 1: looking north-west, dealer 1 (0.7 km) stands before resort 1 (1.5 km).
		at(36.69, 137.861);
		// Azimuth 305 faces north-west; pitch -0.4 rad tilts the camera about 23 degrees up from
		// upright.
		hold(305, -0.4);

		assertEquals(View.VISIBLE, finder.findViewById(R.id.finderView).getVisibility());
		assertEquals(View.GONE, map().getVisibility());
		assertTrue(previewing());
		waitUntil(() -> tags().contains("powder_friend"));
		// Tags come in drawing order: the friend's name, then resort 1, the farther spot, before
		// dealer 1.
		assertEquals(List.of("powder_friend", RESORT1, DEALER1), tags());
		// The animation layer draws frames named drawable/anim_..., which
		// withTheAnimationSetOffNoneIsDrawn asserts are absent.
		assertTrue(animation().contains("drawable/anim_"));

		// North: resort 2 (2.4 km); dealer 12 lies that way too, but beyond the finder's 5 km.
		hold(15, -0.4);
		assertEquals(List.of(RESORT2), tags());
	}

	@Test
	public void lyingFlatShowsTheMapWithBalloonsAndTheHeadingWedge() throws Exception {
		openFinder(friendAtResort1());
		at(P_LAT, P_LON);
		at(P_LAT, P_LON + 0.0001);
		// First upright, then laid flat facing east; flat switches to the map and stops the camera
		// preview.
		hold(90, 0);
		hold(90, Math.PI / 2);

		assertEquals(View.GONE, finder.findViewById(R.id.finderView).getVisibility());
		assertEquals(View.VISIBLE, map().getVisibility());
		assertFalse(previewing());
		List<String> spots = balloons();
		assertEquals("wedge", spots.get(spots.size() - 1));
		// Sorting makes the check independent of balloon order; only the wedge's last place is
		// asserted.
		assertEquals(List.of("dealer:1", "dealer:11", "resort:1", "resort:2", "resort:3", "wedge"), spots.stream().sorted().toList());
		waitUntil(() -> "powder_friend".equals(balloon("resort:1").getItems().get(0).getSnippet()));
		// A spot without friends gets an empty snippet, not a missing item.
		assertEquals("", balloon("dealer:1").getItems().get(0).getSnippet());

		// Facing east: the wedge is drawn around 0 degrees (the map's east), 60 degrees wide.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map().getWidth(), map().getHeight(), Bitmap.Config.ARGB_8888));
		map().draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(1, drawn.getArcPaintHistoryCount());
		// -30 within 2 degrees: east is 0 on the canvas, minus half of the 60 degree view; the
		// sweep equals the whole angle.
		assertEquals(-30, drawn.getDrawnArc(0).startAngle, 2);
		assertEquals(60, drawn.getDrawnArc(0).sweepAngle, 0.01);
	}

	@Test
	public void filtersShowAllDealersOrResorts() throws Exception {
		openFinder(friendAtResort1());
		// Dealers only from the start: the friends at resort 1 arrive while its balloon is hidden.
		click(finder, R.id.btn_finder_dealer);
		at(P_LAT, P_LON);
		// Azimuth 140, south-east from P, takes in both dealer 1 and resort 1, but the dealer
		// filter leaves only the dealer.
		hold(140, -0.4);

		assertEquals(List.of(DEALER1), tags());
		hold(140, Math.PI / 2);
		assertEquals(List.of("dealer:1", "dealer:11", "wedge"), balloons().stream().sorted().toList());
		click(finder, R.id.btn_finder_resort);
		assertEquals(List.of("resort:1", "resort:2", "resort:3", "wedge"), balloons().stream().sorted().toList());
		// The friend data that arrived while resorts were filtered out still reaches resort 1's
		// balloon once resorts are shown.
		waitUntil(() -> "powder_friend".equals(balloon("resort:1").getItems().get(0).getSnippet()));
		// The button of the active filter is disabled.
		assertFalse(finder.findViewById(R.id.btn_finder_resort).isEnabled());
		click(finder, R.id.btn_finder_all);
		// The all filter shows five balloons plus the wedge.
		assertEquals(6, balloons().size());
		hold(140, -0.4);
		assertTrue(tags().containsAll(List.of(DEALER1, RESORT1)));
	}

	@Test
	public void friendsFoundForASpotStayWithItWhenTheFixMovesOnMeanwhile() throws Exception {
		openFinder(friendAtResort1());
		// Flat, so the results land in map balloons.
		hold(0, Math.PI / 2);
		// At resort 1, then on towards resort 4 before resort 1's friends have come back.
		synchronized (api) {
			fix(36.70, 137.85);
			idle(300);
			fix(36.73, 137.87);
			idle(300);
		}
		waitUntil(() -> "powder_friend".equals(balloon("resort:1").getItems().get(0).getSnippet()));
		// Resort 4 must get an empty snippet, not resort 1's friend.
		waitUntil(() -> "".equals(balloon("resort:4").getItems().get(0).getSnippet()));
	}

	@Test
	public void anAnimationStoppedBeforeItsTaskRunsEnds() throws Exception {
		AnimationManager animation = new AnimationManager(RuntimeEnvironment.getApplication(), 480, 800);
		animation.setDisplayMode(AnimationManager.DISPLAY_FINDER);
		animation.setAnimationMode(0);
		// stopTask comes before the task starts; if the task then never ended, get would throw
		// TimeoutException after 5 s and fail the test.
		animation.stopTask();
		animation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		animation.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void aTagOrBalloonOpensTheSpotsInfoForCheckInWithinReach() throws Exception {
		openFinder(friendAtResort1());
		at(P_LAT, P_LON);
		hold(140, -0.4);

		// At 1.5 km from P, dealer 1 is within check-in distance, so its info opens in check-in
		// mode.
		tapTag(DEALER1);
		Intent info = shadowOf(finder).getNextStartedActivity();
		assertEquals(CiSpotInfoActivity.class.getName(), info.getComponent().getClassName());
		SpotInfo dealer = (SpotInfo) info.getSerializableExtra("spot_info");
		assertEquals("dealer:1", dealer.kind + ":" + dealer.id);
		assertTrue(info.getBooleanExtra("checkin_display", false));

		// 3.8 km from resort 1: beyond the check-in distance, the info opens to look only.
		hold(140, Math.PI / 2);
		// The fix moves after the phone is laid flat, so the map is showing for the balloon tap.
		at(36.73, 137.87);
		tapBalloon("resort:1");
		CiSpotInfoActivity shown = follow(finder);
		assertEquals(RESORT1, ((SpotInfo) shown.getIntent().getSerializableExtra("spot_info")).name);
		// The default of true makes this assertion fail if the extra is missing, not only if it is
		// true.
		assertFalse(shown.getIntent().getBooleanExtra("checkin_display", true));
	}

	@Test
	public void checkInButtonOpensTheCheckInListAtTheCurrentLocation() throws Exception {
		openFinder(friendAtResort1());
		at(P_LAT, P_LON);

		click(finder, R.id.btn_finder_check_in);
		CiListActivity list = follow(finder);
		// Doubles are compared within 1e-9, since the list must get P exactly.
		assertEquals(P_LAT, list.getIntent().getDoubleExtra("location_lat", 0), 1e-9);
		assertEquals(P_LON, list.getIntent().getDoubleExtra("location_lon", 0), 1e-9);
		// The list shows resort 1 from the passed location, with no fix of its own.
		waitUntil(() -> texts(list.getWindow().getDecorView()).contains(RESORT1));
	}

	@Test
	public void theDebugLocationStandsInForTheFix() throws Exception {
		HomeActivity home = launch();
		// The debug preferences are set after launch and before the finder opens.
		Ride100daysPref.setDebugMode(true);
		Ride100daysPref.setDebugLocationValid(true);
		Ride100daysPref.setDebugLocation(P_LAT, P_LON);
		openFinder(home);
		// A fix far from P; the tags below are still those seen from P.
		at(35.681, 139.767);
		hold(140, -0.4);

		assertEquals(List.of(DEALER1, RESORT1), tags());
	}

	@Test
	public void withTheAnimationSetOffNoneIsDrawn() throws Exception {
		HomeActivity home = launch();
		click(home, R.id.btn_menu_setting);
		SettingActivity setting = follow(home);
		click(setting, R.id.LY_finder_animation);
		// Item 1 of the dialog's list turns the animation off, as the next line checks.
		dialog().getListView().performItemClick(null, 1, 1);
		assertFalse(Ride100daysPref.isFinderAnimation());
		openFinder(home);
		at(P_LAT, P_LON);
		hold(140, -0.4);

		assertEquals(List.of(DEALER1, RESORT1), tags());
		assertFalse(animation().contains("drawable/anim_"));
	}

	@Test
	public void withoutAFixYetTheFinderWaitsAndShowsNoTags() throws Exception {
		openFinder(friendAtResort1());
		// Before any fix, the latest dialog is the progress dialog that waits for the location.
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		assertEquals(finder.getString(R.string.progress_msg_get_location), shadowOf(waiting).getMessage().toString());
		hold(140, -0.4);
		hold(140, -0.4);

		// The tag layer stays visible while upright, yet draws no tags without a location.
		assertEquals(View.VISIBLE, finder.findViewById(R.id.finderView).getVisibility());
		assertEquals(List.of(), tags());
		click(finder, R.id.btn_finder_check_in);
		Intent list = shadowOf(finder).getNextStartedActivity();
		assertEquals(CiListActivity.class.getName(), list.getComponent().getClassName());
		// Without a fix, the list is started with no location extras.
		assertFalse(list.hasExtra("location_lat"));
	}
}
