/*
 * Runs the finder screen: a camera view with FinderView and AnimationView on top, plus a
 * GraphMapView map, all driven by sensor and location callbacks. onCreate wires the views together
 * and gives the finder and the map the same IgnoreClick as this activity; onResume registers one
 * sensor listener for magnetic, orientation and accelerometer data and requests fine and coarse
 * location updates, and onPause removes both. Every fine fix and the first coarse fix go to
 * FinderView.updateTagList, and the first of them closes the progress dialog. The filter buttons
 * store a mode in the ARStatus singleton before asking the finder and map to refresh, and the
 * check-in button opens CiListActivity with the best fix that is accurate enough.
 */
package com.galveno.ride100days.ar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galveno.MapLib.GraphMapView;
import com.galveno.ride100days.BaseMapActivity;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.CiListActivity;
import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.HomeActivity;
import com.galveno.ride100days.R;
import com.galveno.ride100days.TutorialActivity;
import com.galveno.ride100days.Util.LogUtil;

public class ARActivity extends BaseMapActivity implements View.OnClickListener
{
    /**
     * One click guard shared with FinderView and GraphMapView, so a click accepted in one of them
     * can cause a quick click in another to be dropped.
     */
    private IgnoreClick m_ignoreClick = new IgnoreClick();
	MySensorEventListener mOrientationListener;

	MySurfaceView mMySurfaceView;
	FinderView mFinderView;
	AnimationView mAnimationView;
	private GraphMapView mGraphMapView;

	/**
	 * Latest fixes from each listener; the check-in button reads them, preferring the fine one.
	 */
	Location mFineLocation = null;
	Location mCoarseLocation = null;

	String mBestProviderFine;
	LocationManager mLocationManager;
	SensorManager mSensorManager;

	/**
	 * Set by the first coarse fix and never cleared, so later resumes of this activity request
	 * only the fine provider.
	 */
	private boolean mIsCalledLocationChangedCoarse = false;
    /**
     * Makes the GPS accuracy toast show at most once per activity instance.
     */
    private boolean mIsDisplayedWarnig = false;

	/**
	 * 位置情報の取得間隔(ミリ秒)
	 */
	static final int MIN_UPDATE_FLEQUENCY = 60 * 1000;

	/**
	 * 位置情報の取得間隔(m)
	 */
	static final int MIN_UPDATE_DISTANCE = 100;

    /**
     * True if at least one of the three sensor registrations in onResume succeeded; onPause checks
     * it before unregistering.
     */
    boolean mRegisteredSensor;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Keeps the display on while the camera finder is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.d0300_finder);

		LinearLayout title_bar = (LinearLayout) this.findViewById(R.id.LY_titlebar);
		title_bar.setBackgroundResource(R.drawable.title_finder);
		
		TextView tv = (TextView)this.findViewById(R.id.text_title);
        tv.setText(this.getString(R.string.d0300_header_title));

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        mMySurfaceView = (MySurfaceView) this.findViewById(R.id.camera);
        mFinderView = (FinderView) this.findViewById(R.id.finderView);
		// The finder needs the camera view, and the animation view draws against the finder, so
		// both links must be set before any sensor or location callback arrives.
		mFinderView.setMySurfaceView(mMySurfaceView);
        mFinderView.setIgnoreClick(m_ignoreClick);

		mAnimationView = (AnimationView) this.findViewById(R.id.animationView);
		mAnimationView.setLocationsView(mFinderView);

		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_tutorial).setOnClickListener(this);
		findViewById(R.id.btn_finder_all).setOnClickListener(this);
		findViewById(R.id.btn_finder_dealer).setOnClickListener(this);
		findViewById(R.id.btn_finder_resort).setOnClickListener(this);
		findViewById(R.id.btn_finder_check_in).setOnClickListener(this);

        //GraphMapViewの設定
        mGraphMapView = new GraphMapView(this, AppConfig.getMapKey());
        LinearLayout mapView = (LinearLayout)findViewById(R.id.LY_mapView);
        mapView.addView(mGraphMapView);
        mGraphMapView.setClickable(true);
        mGraphMapView.setIgnoreClick(m_ignoreClick);

        // The saved finder range sets both the map's search distance and its zoom, so the map
        // shows the same area that the finder covers.
        float distance = Ride100daysPref.getFinderRange();
        mGraphMapView.setDistance(distance);
        mGraphMapView.setMapZoom(distance);
        mFinderView.setGraphMapView(mGraphMapView);

		// A single listener object feeds both the finder and the map, so one unregisterListener
		// call in onPause stops all three sensors.
		mOrientationListener = new MySensorEventListener(mFinderView);
		mOrientationListener.setGraphMapView(mGraphMapView);

		//最初は全て表示する。
		findViewById(R.id.btn_finder_all).setEnabled(false);
		// The stored mode starts as DISPLAY_ALL, matching the disabled "all" button, so the
		// disabled button always marks the active filter.
		setDisplayMode(ARStatus.DISPLAY_ALL);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mAnimationView.startAnim();
		
		Sensor magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (magneticSensor != null)
		{
			// OR-assignment keeps the flag true if any earlier sensor registered, even when this
			// one does not.
			this.mRegisteredSensor |= mSensorManager.registerListener(this.mOrientationListener, magneticSensor,
					SensorManager.SENSOR_DELAY_UI);
		}

		Sensor orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (orientationSensor != null)
		{
			this.mRegisteredSensor |= mSensorManager.registerListener(this.mOrientationListener, orientationSensor,
					SensorManager.SENSOR_DELAY_UI);
		}

        Sensor accelerationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(accelerationSensor != null){
            this.mRegisteredSensor |= mSensorManager.registerListener(this.mOrientationListener, accelerationSensor,
                    SensorManager.SENSOR_DELAY_UI);
        }

		//現在地情報の取得設定
		Criteria criteria = new Criteria();
		criteria.setSpeedRequired(false);
		criteria.setAltitudeRequired(false);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		// With enabledOnly false a provider can be returned even when it is switched off, which is
		// why chkGpsService checks GPS separately.
		mBestProviderFine = mLocationManager.getBestProvider(criteria, false);
		// With no provider at all nothing is requested and no progress dialog is shown; the only
		// way forward is the OK button, which returns to HomeActivity with CLEAR_TOP.
		if (mBestProviderFine == null)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(getString(R.string.d0300_msg_failed_get_provider))
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int id) {
					Intent it = new Intent(getApplicationContext(), HomeActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);
				}
			});

			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}
		else
		{
			//高精度の位置情報取得のリクエスト
	        mLocationManager.requestLocationUpdates(mBestProviderFine,
	                0, MIN_UPDATE_DISTANCE, mFineLocationListener);
	        
	        //低精度の位置情報取得のリクエスト
	        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	        // The same criteria object is reused with coarse accuracy to pick a second provider
	        // that reports a first rough fix quickly.
	        String bestProviderCoarse = mLocationManager.getBestProvider(criteria,false);
	        // After a coarse fix has arrived once, coarse updates are not requested again; minTime
	        // and minDistance of 0 deliver its first fix as soon as possible.
	        if (bestProviderCoarse != null && !mIsCalledLocationChangedCoarse)
	        {
	        	mLocationManager.requestLocationUpdates(bestProviderCoarse,
	        			0, 0, mCoarseLocationListener);
	        }
            // The dialog stays up until the first fix from either listener calls
            // dissmissProgressDlg; cancelling it returns to HomeActivity.
            displayProgressDlg();

            // Runs after the requests are made, so updates are already pending while the user is
            // sent to the location settings.
            chkGpsService();

            //ログインしていない場合はチェックインボタンを無効にする
            if (!Ride100daysPref.isAuthorized())
            {
                findViewById(R.id.btn_finder_check_in).setEnabled(false);
            }
		}
	}
	
	
	/**
	 * If GPS is off, shows a dialog that cannot be dismissed by tapping outside: "settings" opens
	 * the system location settings and "cancel" returns to HomeActivity.
	 */
	private void chkGpsService()
	{
        boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gpsEnabled)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.dlg_msg_gps_disabled)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dlg_btn_setting), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                            startActivity(intent);
                        }
                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Intent it = new Intent(getApplicationContext(), HomeActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);
                }
            });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(mAnimationView != null){
			mAnimationView.stopAnim();
		}

        // unregisterListener without a sensor argument removes this listener from all the sensors
        // it was registered for.
        if(mRegisteredSensor) {
            mSensorManager.unregisterListener(mOrientationListener);
        }
        mRegisteredSensor = false;

		// Both location listeners are removed on every pause, including when onResume never
		// registered them because no provider was found.
		mLocationManager.removeUpdates(mCoarseLocationListener);
        mLocationManager.removeUpdates(mFineLocationListener);
		mMySurfaceView.stopPreview();

	}

	ProgressDialog mProgressDialog;
	private boolean mDisplayedProgressDlg = false;
	/**
	 * Shows the dialog at most once per activity: it is created only while no dialog exists and no
	 * fix has closed it yet.
	 */
	private void displayProgressDlg(){
		if(!mDisplayedProgressDlg){
			if (mProgressDialog == null){
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.progress_msg_get_location));
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent it = new Intent(getApplicationContext(), HomeActivity.class);
                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(it);
					}
				});
				mProgressDialog.show();
			}
		}
	}


	/**
	 * Runs on the first fix from either listener; the flag makes every later call a no-op, so the
	 * dialog is dismissed and the GPS accuracy toast is shown only once.
	 */
	private void dissmissProgressDlg(){
		if(!mDisplayedProgressDlg){
	        if (mProgressDialog != null){
	        	mProgressDialog.dismiss();
	        }
	        mDisplayedProgressDlg = true;
            if(!mIsDisplayedWarnig){
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.d0300_warning_for_gps_accuracy) , Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER , 0, 0);
                toast.show();
            }
            mIsDisplayedWarnig = true;
		}
	}


	/**
	 * Receives fine fixes at least 100 m apart (minTime 0), stores the latest one and passes each
	 * to the finder.
	 */
	LocationListener mFineLocationListener = new LocationListener()
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onLocationChanged(Location location)
		{
			dissmissProgressDlg();
			mFineLocation = location;
			
			// A fine fix that arrives before any coarse fix makes the coarse request unnecessary,
			// so it is dropped here.
			if (!mIsCalledLocationChangedCoarse)
			{
				mLocationManager.removeUpdates(mCoarseLocationListener);
			}
			
			mFinderView.updateTagList(location);
		}
	};
	
	/**
	 * Handles only the first coarse fix; afterwards it unregisters itself and later coarse values
	 * are only stored.
	 */
	LocationListener mCoarseLocationListener = new LocationListener()
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onLocationChanged(Location location)
		{
			mCoarseLocation = location;

			// The flag makes this block run once: unregister, close the dialog, show tags for the
			// rough position, then mark that the coarse fix was received.
			if (!mIsCalledLocationChangedCoarse)
			{
				mLocationManager.removeUpdates(mCoarseLocationListener);
				dissmissProgressDlg();
				mFinderView.updateTagList(location);
				mIsCalledLocationChangedCoarse = true;
			}
		}
	};


	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Re-enables all three filter buttons; each filter case then disables its own button to mark
	 * the selected mode.
	 */
	private void btnEnable(){
		findViewById(R.id.btn_finder_all).setEnabled(true);
		findViewById(R.id.btn_finder_dealer).setEnabled(true);
		findViewById(R.id.btn_finder_resort).setEnabled(true);
	}
	

	@Override
	public void onClick(View v) {
		// When the shared guard reports a recent click, every button here is ignored.
		if(m_ignoreClick.check()){
			LogUtil.w(this.getClass().getSimpleName(), "ignore consecutive click(btn_finder_check_in).");
			return;
		}
		
		switch (v.getId())
		{
			case R.id.btn_home:
				//HOMEに戻る
				Intent itHome = new Intent(getApplicationContext(), HomeActivity.class);
                itHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itHome);
                break;
			case R.id.btn_tutorial:
				Intent itTuto = new Intent(getApplicationContext(), TutorialActivity.class);
				itTuto.putExtra("last_disp_id", 300);
				startActivity(itTuto);
				break;
			case R.id.btn_finder_all:
				// Order matters: the mode is stored in ARStatus before the finder and the map are
				// told to refresh.
				btnEnable();
				findViewById(R.id.btn_finder_all).setEnabled(false);
				setDisplayMode(ARStatus.DISPLAY_ALL);
				mFinderView.updateTags();
				mGraphMapView.updateDisplayMode();
				break;
			case R.id.btn_finder_dealer:
				btnEnable();
				findViewById(R.id.btn_finder_dealer).setEnabled(false);

				// An open balloon for a resort spot is closed when switching to dealers, and the
				// resort case below does the same for dealer spots, so no balloon stays open for a
				// spot the filter hides.
				MyBalloonOverlay overlay = mGraphMapView.getBaloonOpendOverlay();
				if (overlay != null){
					if(overlay.getSpotInfo().kind.equals(SpotKind.resort)){
						mGraphMapView.hideBaloon();
					}
				}
				
				setDisplayMode(ARStatus.DISPLAY_DEALER);
				mFinderView.updateTags();
				mGraphMapView.updateDisplayMode();
				break;
			case R.id.btn_finder_resort:
				btnEnable();
				findViewById(R.id.btn_finder_resort).setEnabled(false);

		        overlay = mGraphMapView.getBaloonOpendOverlay();
				if (overlay != null){
					if(overlay.getSpotInfo().kind.equals(SpotKind.dealer)){
						mGraphMapView.hideBaloon();
					}
				}
                setDisplayMode(ARStatus.DISPLAY_RESORT);
				mFinderView.updateTags();
				mGraphMapView.updateDisplayMode();
				break;
			case R.id.btn_finder_check_in:
				Intent intent = new Intent(getApplicationContext(), CiListActivity.class);
				// A fine fix is used only if its accuracy radius is below the CiListActivity
				// threshold; otherwise the coarse fix is tried the same way, and if neither
				// passes, the intent carries no coordinates.
				if (mFineLocation != null && mFineLocation.getAccuracy() < CiListActivity.LOCATION_ACCURACY_THRESHOLD)
				{
					intent.putExtra("location_lat", mFineLocation.getLatitude());
					intent.putExtra("location_lon", mFineLocation.getLongitude());
				}
				else if (mCoarseLocation != null && mCoarseLocation.getAccuracy() < CiListActivity.LOCATION_ACCURACY_THRESHOLD)
				{
					intent.putExtra("location_lat", mCoarseLocation.getLatitude());
					intent.putExtra("location_lon", mCoarseLocation.getLongitude());
				}
				startActivity(intent);
				break;
		}
	}

	/**
	 * Static wrapper over the ARStatus singleton, so the mode can be set without an instance of
	 * this activity.
	 */
	public static void setDisplayMode(int mDisplayMode){
        ARStatus.getInstance().setDisplayMode(mDisplayMode);
	}

    public int getDisplayMode(){
        return ARStatus.getInstance().getDisplayMode();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key goes through the same click guard: a key press it rejects returns false
		// without calling super, so the activity stays open.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(m_ignoreClick.check()){
				LogUtil.w(this.getClass().getSimpleName(), "ignore consecutive click(back key).");
				return false;
			}
			
			// The camera preview is stopped before the default back handling closes the activity.
			if(mMySurfaceView != null){
				mMySurfaceView.stopPreview();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
