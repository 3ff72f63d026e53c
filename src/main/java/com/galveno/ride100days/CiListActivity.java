/*
 * Shows the check-in spots within the check-in distance of the device and lets the user open a
 * spot's detail screen. A location comes from the intent extras, from a debug preference, or from
 * LocationManager, in that order. For LocationManager, onResume starts a ten-second timer and
 * registers a fine and a coarse listener. A fix better than the accuracy threshold ends the wait
 * at once; a rougher fix is stored and used only after the timer has fired. Whichever path ends
 * the wait calls loadData, which queries SpotDb and fills the list through ListAdapter or shows a
 * no-spot row. The timer thread and the main thread share m_deviceLocation and
 * m_locationTimerExpired, each guarded by its own lock object.
 */
package com.galveno.ride100days;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.Util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CiListActivity extends BaseActivity implements Ride100daysDef,View.OnClickListener {

    /**
     * Holds the activity itself; used for the database, dialogs, intents and the adapter.
     */
    private Context m_context;
	/**
	 * Replaced by each showProgressDialog call; dismissProgressDialog only dismisses it while it
	 * is showing.
	 */
	private ProgressDialog m_ProgressDialog;

	/**
	 * Set once in onCreate; every debugLocationLog call and all listener logging depend on it.
	 */
	private boolean	m_debugLocationLog = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * timer thread run on the UI thread.
	 */
	Handler m_handler = new Handler();
	
	/**
	 * One guard shared by the buttons, the back key and the list rows, so a rapid second press on
	 * any of them is dropped.
	 */
	private IgnoreClick m_ignoreClick = new IgnoreClick();

	/**
	 * Obtained in onCreate only when the intent gave no location, including the debug-location
	 * case; it stays null when the intent supplied one, which is why onPause checks it.
	 */
	LocationManager locationManager = null;
	/**
	 * Wait in milliseconds: 10 * 1000 = 10,000 ms before the timer decides.
	 */
	private static final int LOCATION_WAIT_TIME = 10 * 1000;
	/**
	 * Compared with Location.getAccuracy() in metres. The fine listener accepts only values
	 * strictly below it and the coarse listener treats values at or above it as rough, so exactly
	 * 1000 counts as rough in both.
	 */
	public static final float	LOCATION_ACCURACY_THRESHOLD	= 1000;
	/**
	 * Public extra keys, so another screen can pass a known position; both values must be non-zero
	 * to be used.
	 */
	public static final String	KEY_LOCATION_LAT	= "location_lat";
	public static final String	KEY_LOCATION_LON	= "location_lon";
	/**
	 * Written by both listeners and read by the timer thread under m_deviceLocationSync; when it
	 * is non-null, onResume skips location acquisition.
	 */
	private Location	m_deviceLocation = null;
	private Object		m_deviceLocationSync = new Object();
	private Object		m_locationTimerSync = new Object();
	private Timer		m_locationTimer = null;
	/**
	 * True once a fix has been accepted or the wait timer has fired. The timer returns without
	 * action when it is already true. Read and changed under m_locationTimerSync.
	 */
	private Boolean		m_locationTimerExpired = false;

	/**
	 * Result of the last area query; null or empty makes makeView show the no-spot row.
	 */
	private ArrayList<SpotInfo> m_spotList = null;

    /**
     * Set by a row click just before transitionDisplay(500 or 700) puts it in the intent.
     */
    private SpotInfo m_targetSpotInfo = null;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_context = this;

        setContentView(R.layout.d0400_ci_list);

        // タイトルバー背景を変える
        LinearLayout LY_titlebar = (LinearLayout)findViewById(R.id.LY_titlebar);
        LY_titlebar.setBackgroundResource(R.drawable.title_checkin);
        // ヘッダータイトル文言
        TextView tv = (TextView)findViewById(R.id.text_title);
        tv.setText(getString(R.string.d0400_header_title));
        // 「HOME」ボタンを制御対象
        findViewById(R.id.btn_home).setOnClickListener(this);
        // 「チュートリアル」ボタンを制御対象
        findViewById(R.id.btn_tutorial).setOnClickListener(this);

        // debugLocationログでの表示を行うか否か
        if (Ride100daysPref.isDebugMode() == true &&
        	Ride100daysPref.isDebugLocationLogValid() == true )
        {
        	m_debugLocationLog = true;
        }
        else
        {
        	m_debugLocationLog = false;
        }
    
		// インテントからのデータ受け取り
		boolean haveLocation = false;
		// Extras may be absent when the screen is started without a location; then the acquisition
		// path below runs.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
		{
			// 緯度・経度
			double Lat = bundle.getDouble(KEY_LOCATION_LAT, 0);
			double Lon = bundle.getDouble(KEY_LOCATION_LON, 0);

			if (m_debugLocationLog == true)
			{
				debugLocationLog(null);
				debugLocationLog("finder intent.");
				debugLocationLog("lat:" + Lat);
				debugLocationLog("lon:" + Lon);
			}

			// A latitude or longitude of exactly 0 counts as absent, e.g. lat 35.0 with lon 0
			// falls through to acquisition.
			if (Lat != 0 && Lon != 0)
			{
				// Marking the wait as over keeps this location through onPause, and its being
				// non-null makes onResume skip acquisition.
				synchronized(m_locationTimerSync)
				{
					m_locationTimerExpired	= true;
				}
				
				// 受け取った緯度経度を設定
				m_deviceLocation = new Location("");
				m_deviceLocation.setLatitude(Lat);
				m_deviceLocation.setLongitude(Lon);
				haveLocation = true;

				// 画面表示のデータロード
				loadData();
		   }
		}
		
		// 緯度・経度情報が無かった場合
		if (haveLocation == false)
		{
			// The log is cleared first so each acquisition starts with a fresh debug trace.
			if (m_debugLocationLog == true)
			{
				debugLocationLog(null);
				Date date = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				debugLocationLog("Start..." + dateFormat.format(date));
			}

	        // テストモードの場合
			if( Ride100daysPref.isDebugMode() == true )
			{
				// The debug location only replaces acquisition when debug mode, the debug-location
				// setting and two non-zero coordinates all hold.
				if (Ride100daysPref.isDebugLocationValid() == true)
				{
					double lat = Ride100daysPref.getDebugLocationLat();
					double lon = Ride100daysPref.getDebugLocationLon();
					
					if(lat != 0 && lon !=0)
					{
						if (m_debugLocationLog == true)
						{
							debugLocationLog("DBG-lat:" + lat);
							debugLocationLog("DBG-lon:" + lon);
						}

						// Same reason as the intent case: onPause keeps this faked location and
						// onResume starts no listeners.
						synchronized(m_locationTimerSync)
						{
							m_locationTimerExpired	= true;
						}
						
						// デバッグ用の緯度経度と設定
						m_deviceLocation = new Location("");
						m_deviceLocation.setLatitude(lat);
						m_deviceLocation.setLongitude(lon);
						
						// 画面表示のデータロード
						loadData();
	
						// Tells the tester that the list is based on the faked position.
						Toast toast = Toast.makeText(this, "デバッグモード：現在地を偽装してます。", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}

			// LocationManager を取得
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		}
    }

	@Override
	protected void onResume() {
		// Runs on first start and after each return to the screen; acquisition only starts again
		// if no location was kept.
		super.onResume();

		// 緯度・経度情報が無い場合
        if (m_deviceLocation == null)
        {
	        // Cancelling this dialog finishes the activity, which abandons the search.
	        showProgressDialog(getString(R.string.progress_msg_get_location));
        	
        	// 位置情報取得に失敗した場合に備えて、待ち時間に達したらタイムオーバーするタイマ設定
        	synchronized(m_locationTimerSync)
        	{
        		// Reset so that the timer and the coarse listener both see a new wait in progress.
        		m_locationTimerExpired = false;
        	}
    		// A new Timer for each resume; onPause cancels it and drops the reference.
    		m_locationTimer = new Timer();
    		TimerTask task = new TimerTask()
    		{
    			@Override
    			public void run()
    			{
					// Whichever side sets the flag first claims the result; a listener that
					// already accepted a fix leaves the timer nothing to do.
					synchronized(m_locationTimerSync)
					{
						if (m_locationTimerExpired == true)
						{
							LogUtil.d("Ride100days", "-----Location Timer Expired.[already available->end]");
							return;
						}
						else
						{
							// Setting the flag here also lets the coarse listener accept its next
							// fix whatever its accuracy.
							m_locationTimerExpired = true;
						}
	    			}
					
					synchronized(m_deviceLocationSync)
					{
						// With no fix yet, both listeners stay registered. The next coarse fix,
						// however rough, then ends the wait, while fineLocationListener still
						// needs one under the threshold.
						if (	m_deviceLocation == null )
						{
							// まだ取得できてない
							LogUtil.d("Ride100days", "-----Location Timer Expired.[unavailable->continue]");
						}
						else
						{
							LogUtil.d("Ride100days", "-----Location Timer Expired.[available->end]");

							// 終了処理
							locationManager.removeUpdates(fineLocationListener);
							locationManager.removeUpdates(coarseLocationListener);

							// Listener removal happens on the timer thread, but the dialog and the
							// views must be touched on the main thread, so that work is posted
							// through m_handler.
							m_handler.post(new Runnable() {
								@Override
								public void run() {
									// progress終了
									dismissProgressDialog();

									// 画面表示のデータロード
									loadData();
								}
							});
						}
					}
    			}
    		};
    		// One-shot task, run once after LOCATION_WAIT_TIME unless cancelled first.
    		m_locationTimer.schedule(task,LOCATION_WAIT_TIME);
    		
    		// リスナー起動
			Criteria criteria = new Criteria();
			// The same criteria object is queried twice, first for a fine provider and then, after
			// lowering the accuracy, for a coarse one.
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			// Passing false means disabled providers may be returned, and both lookups may name
			// the same provider.
			String bestProvider = locationManager.getBestProvider(criteria, false);
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);	// 精度を粗くしてみる
			String coarseProvider = locationManager.getBestProvider(criteria, false);
			// Zero minimum time and distance deliver every update; both listeners feed the same
			// m_deviceLocation.
			locationManager.requestLocationUpdates(coarseProvider, 0, 0, coarseLocationListener);
			// After registration, chkGpsService warns when GPS is off; the listeners keep running
			// while its dialog is shown.
			locationManager.requestLocationUpdates(bestProvider, 0, 0, fineLocationListener);

			// GPS設定チェック
			chkGpsService();
		}
    }

	@Override
	protected void onPause() {
		// Stops the whole acquisition so no timer or listener callback arrives while the screen is
		// hidden.
		super.onPause();

		// progress終了
		dismissProgressDialog();

		// タイマー、リスナー破棄
		if (m_locationTimer != null)
		{
			LogUtil.d("Ride100days", "----------Location Timer cancel.");
			// Cancelling stops a pending task from firing after the pause.
			m_locationTimer.cancel();
			m_locationTimer = null;
		}
		if (locationManager != null)
		{
			locationManager.removeUpdates(coarseLocationListener);
			locationManager.removeUpdates(fineLocationListener);
		}
		
		synchronized(m_locationTimerSync)
		{
			// Before the wait ends, any stored rough fix is dropped so the next onResume searches
			// again; once the flag is true the location is kept and the list is not rebuilt on
			// resume.
			if (m_locationTimerExpired == false)
			{
				// タイマ終了前の現在地はクリアしておく
				synchronized(m_deviceLocationSync)
				{
					m_deviceLocation = null;
				}
			}
		}
	}

	/********************************************************************************
	 * ボタンクリック
	 *******************************************************************************/
    @Override
    public void onClick(View v) {
    	// 意図しないボタン二重押しを無視する
    	if (m_ignoreClick.check() == true)
    	{
			LogUtil.w("Ride100days", "ignore consecutive click.");
    	}
    	else
    	{
    	// Only the tutorial and HOME buttons are registered; any other id does nothing.
    	switch (v.getId()) {
    	// チュートリアル
    	case (R.id.btn_tutorial): {
    		transitionDisplay(2100);
    		break;
    	}
      	case (R.id.btn_home):	/* HOME */
      		/* 無条件でHOMEへ */
            transitionDisplay(200);
        	break;
        }
    	}
    }

	/********************************************************************************
	 * バックキーイベント処理
	 *******************************************************************************/
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// The result is what the framework receives as the handled state for this event.
    	boolean	ret = true;

    	// 意図しないボタン二重押しを無視する
    	if (	event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
    			event.getAction() == KeyEvent.ACTION_DOWN &&
    			m_ignoreClick.check() == true )
    	{
    		// A repeated back press is not passed to super, so no back navigation happens for it.
    		ret = false;
			LogUtil.w("Ride100days", "ignore consecutive click(back key).");
    	}
    	else
    	{
    		ret = super.dispatchKeyEvent(event);
    	}
    	
    	return ret;
    }
    /************************************************************************************
	 * デバッグログ表示
	 ***********************************************************************************/
    private void debugLocationLog(String msg)
    {
        // Nothing is written unless debug location logging was enabled in onCreate.
        if (m_debugLocationLog == true)
        {
        	EditText ed = (EditText) findViewById(R.id.edit_debug_log);
        	// A null message clears the text but leaves the view's visibility unchanged.
        	if (msg == null)
        	{
        		ed.setText("");
        	}
        	else
        	{
        		ed.setVisibility(View.VISIBLE);
        		ed.setText(ed.getText() + "\n" + msg);
    			// Moving the caret to the end keeps the newest line in view.
    			ed.setSelection(ed.getText().length());
        	}
        }
    }
	/************************************************************************************
	 * GPS 有効・無効のチェック
	 ***********************************************************************************/
	private void chkGpsService()
	{
		// Only the GPS provider is checked; the dialog cannot be dismissed except through its two
		// buttons.
		if( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) )
		{
			//GPSが未設定だったら、その旨をアラートで表示する
			final AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
			// アラートダイアログのメッセージを設定します
			alertDialogBuilder2.setMessage(R.string.dlg_msg_gps_disabled).setCancelable(false)
				.setPositiveButton(getString(R.string.dlg_btn_setting), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Opens the system location settings so the user can enable GPS.
						transitionDisplay(9100);
					}
				});
			alertDialogBuilder2.setNegativeButton(getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = alertDialogBuilder2.create();
			alert.show();
		}
	}

	
    /************************************************************************************
	 * データリスト作成
	 ***********************************************************************************/
    private void loadData()
    {
		// 現在地からチェックイン範囲半径にあるスポットを取得する
		SpotDb db = new SpotDb(m_context);
		
		try
		{
			// Needs m_deviceLocation to be non-null; it is called from onCreate, from either
			// listener and from the timer's posted runnable.
			db.openDatabase();
			m_spotList = db.getSpotInArea(	m_deviceLocation.getLatitude(), m_deviceLocation.getLongitude(),
											AppConfig.getCheckinValidDistance());
			db.closeDatabase();
		}
		catch(Exception e)
		{
			// The error dialog finishes the activity on OK or cancel, and makeView is skipped.
			showErrDialogExit(getString(R.string.dlg_msg_err_open_database));
			return;
		}

		// 画面表示更新
		makeView();
    }
    
    /************************************************************************************
	 * 画面表示更新
	 ***********************************************************************************/
    private void makeView()
    {
    	// ListView クリア
        ListView lv = (ListView) findViewById(R.id.list_ci_spot);
        // The adapter is cleared first so earlier rows disappear even when the no-spot row is
        // shown.
        lv.setAdapter(null);
    	
        if (m_spotList == null)
        {
           	dispNoSpot();
        }
        else if (m_spotList.size() <= 0)
        {
        	dispNoSpot();
        }
        else
        {
        	ListAdapter adapter = new ListAdapter(m_context, m_spotList);
            lv.setAdapter(adapter);
        }
    }
    
    /************************************************************************************
	 * スポットが無い場合表示更新
	 ***********************************************************************************/
    private void dispNoSpot()
    {
		// Every child of the spot area is removed and replaced by a single no-spot row.
		LinearLayout lyList = (LinearLayout)findViewById( R.id.LY_ci_spot );
		lyList.removeAllViews();
		
    	LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	View itemView = factory.inflate(R.layout.list_item_no_spot, null);

    	lyList.addView(itemView);
    }

    /**********************************************************************************
	 *  エラーダイアログを表示し、OKでダイアログを終了させる
	 **********************************************************************************/
    public void showErrDialogExit( String message )
    {
    	// Used for a failure that leaves the screen unusable, so both OK and cancel end the
    	// activity.
    	new AlertDialog.Builder(m_context)
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setTitle(R.string.common_error)
    	.setMessage(message)
    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which){
    			transitionDisplay(0);
    		}
    	})
    	.setOnCancelListener(new DialogInterface.OnCancelListener(){
    		@Override
    		public void onCancel(DialogInterface dialog){
    			transitionDisplay(0);
    		}
		}).create().show();
    }

    /********************************************************************************
	 * プログレスダイアログ表示
	 *******************************************************************************/
	private void showProgressDialog(String msg) {
		// A new dialog each call; cancelling it by back finishes the activity.
		m_ProgressDialog = new ProgressDialog(this);
		m_ProgressDialog.setMessage(msg);
		m_ProgressDialog.setIndeterminate(true);
		m_ProgressDialog.setCancelable(true);
		m_ProgressDialog.setOnCancelListener(new ProgressDialog.OnCancelListener(){
    				@Override
    				public void onCancel(DialogInterface dialog){
    					transitionDisplay(0);
    				}
    			});
		m_ProgressDialog.show();
	}

	/********************************************************************************
	 * プログレスダイアログ非表示
	 *******************************************************************************/
	private void dismissProgressDialog() {
		// The isShowing check lets this run safely on every pause and every accepted fix, even
		// when no dialog is up.
		if (		m_ProgressDialog != null
				&&	m_ProgressDialog.isShowing() == true)
		{
			m_ProgressDialog.dismiss();
		}
	}

	/********************************************************************************
	 * 画面遷移処理
	 * @param dspID	遷移先画面ID
	 *******************************************************************************/
	private void transitionDisplay(int dspID) {
		// Screen codes: 0 finishes, 200 goes home, 500 and 700 open the detail screen, 2100 opens
		// the tutorial and 9100 opens location settings; any other code is only logged.
		switch (dspID) {
		case 0:
			// 終了
        	finish();
        	break;
		case 200:
			{
                // HOME画面
                Intent intent = new Intent(m_context, HomeActivity.class);
                	// HomeActivityまで戻す
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ACTIVITY_CLEAR_TOP returns to an existing HomeActivity and closes the
                // screens above it.
                startActivity(intent);
                break;
			}		
		// Resorts and spots both go to CiSpotInfoActivity; only the stored SpotInfo differs.
		case 500:	// 地域詳細
		case 700:	// スポット詳細
			{
                // 地域／スポット詳細画面
                Intent intent = new Intent(m_context, CiSpotInfoActivity.class);
                // チェックイン表示フラグ
                intent.putExtra("checkin_display", true);
                // Reads the item stored by the row click, which must happen before this call.
                intent.putExtra("spot_info", m_targetSpotInfo);
			    // 直近の通常遷移画面ID
			    intent.putExtra("last_disp_id", 400);
                startActivity(intent);
                break;
			}		
    
		case 2100:
			{
			// チュートリアル画面
			Intent intent = new Intent(m_context, TutorialActivity.class);
		    // 直近の通常遷移画面ID
		    intent.putExtra("last_disp_id", 400);
			startActivity(intent);
			break;
			}		

		// Uses the system settings action, so no app screen is involved.
		case 9100:
			// GPS設定
	        Intent intent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
	        startActivity(intent);
	        break;

		default:
        	// An unknown code does not change the screen.
        	LogUtil.e("Ride100days", "Unknown dspID(" + dspID + ")");
        	break;
		}
	}

	/**
	 * Registered from onResume on the main thread, so its callbacks run there and can touch the
	 * dialog and views directly.
	 */
	LocationListener fineLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			if (m_debugLocationLog == true)
			{
				debugLocationLog("H:status(" + provider + ")");
			}
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			if (m_debugLocationLog == true)
			{
				debugLocationLog("H:enabled(" + provider + ")");
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			if (m_debugLocationLog == true)
			{
				debugLocationLog("H:disabled(" + provider + ")");
			}
		}

		@Override
		public void onLocationChanged(Location location)
		{
			if (m_debugLocationLog == true)
			{
				// The accuracy is logged first so each fix's quality shows in the trace.
				debugLocationLog("H:" + location.getAccuracy());
				
				debugLocationLog("- lat:" + location.getLatitude());
				debugLocationLog("- lon:" + location.getLongitude());
				debugLocationLog("- alt:" + location.getAltitude());
				
				Date date = new Date();
				date.setTime(location.getTime());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				debugLocationLog("- time:" + dateFormat.format(date));
			}
			
			synchronized(m_deviceLocationSync)
			{
				// Even a rough fix is stored, so the timer can use it when it fires.
				m_deviceLocation = location;

				// A 25 m fix ends the wait immediately; a 1200 m fix is only stored and the wait
				// goes on.
				if (location.getAccuracy() < LOCATION_ACCURACY_THRESHOLD)
				{
					LogUtil.d("Ride100days", "----------Location Timer cancel.");
					// Cancelling the timer keeps its task from running loadData a second time.
					m_locationTimer.cancel();
					synchronized(m_locationTimerSync)
					{
						m_locationTimerExpired	= true;
					}

					// progress終了
					dismissProgressDialog();

					// GPSのリスナー破棄
					locationManager.removeUpdates(fineLocationListener);
					locationManager.removeUpdates(coarseLocationListener);

			        // 画面表示のデータロード
					loadData();
				}
			}
		}
	};

	/**
	 * Like the fine listener, but it can end the wait with a rough fix once the timer has fired.
	 */
	LocationListener coarseLocationListener = new LocationListener()
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			if (m_debugLocationLog == true)
			{
				debugLocationLog("L:status(" + provider + ")(" + status + ")");
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (m_debugLocationLog == true)
			{
				debugLocationLog("L:enabled(" + provider + ")");
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			if (m_debugLocationLog == true)
			{
				debugLocationLog("L:disabled(" + provider + ")");
			}

		}

		@Override
		public void onLocationChanged(Location location)
		{
			if (m_debugLocationLog == true)
			{
				debugLocationLog("L:" + location.getAccuracy());
				debugLocationLog("- lat:" + location.getLatitude());
				debugLocationLog("- lon:" + location.getLongitude());
				debugLocationLog("- alt:" + location.getAltitude());
				
				Date date = new Date();
				date.setTime(location.getTime());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				debugLocationLog("- time:" + dateFormat.format(date));
			}
			
			synchronized(m_deviceLocationSync)
			{
				m_deviceLocation = location;

				// 精度が粗い場合はタイマ満了後のみ採用する
				if (location.getAccuracy() >= LOCATION_ACCURACY_THRESHOLD)
				{
					// A 1500 m fix at 4 s returns here and waits; the same fix after the timer
					// fired with no location falls through and is accepted. A fix under 1000 m is
					// accepted at once.
					synchronized(m_locationTimerSync)
					{
						if (m_locationTimerExpired == false)
						{
							return;
						}
					}
				}

				LogUtil.d("Ride100days", "----------Location Timer cancel.");
				// Same ending as the fine listener: stop the timer, mark the wait over, drop both
				// listeners and load the list.
				m_locationTimer.cancel();
				synchronized(m_locationTimerSync)
				{
					m_locationTimerExpired	= true;
				}

				// progress終了
				dismissProgressDialog();

				// GPSのリスナー破棄
				locationManager.removeUpdates(fineLocationListener);
				locationManager.removeUpdates(coarseLocationListener);

		        // 画面表示のデータロード
				loadData();
			}
		}
	};

    /********************************************************************************
     *ListAdapterクラス
     *******************************************************************************/
	class ListAdapter extends ArrayAdapter<SpotInfo> {
	    private LayoutInflater mInflater;
	    private TextView m_tvName;
	    private LinearLayout m_LY_row;

	    public ListAdapter(Context context, List<SpotInfo> objects) {
	        // The resource id is 0 because getView inflates its own row layout.
	        super(context, 0, objects);
	        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view;

	        // Every call inflates a new row; convertView is not reused.
	        view = mInflater.inflate(R.layout.list_item_spot, null);
		    
	    	final SpotInfo item = getItem(position);
	        // A null item yields a row with no name and no click handler.
	        if (item != null) {
	            m_tvName = (TextView)view.findViewById(R.id.text_name);
	            m_tvName.setText(item.name);
	            
	            // 行自体をクリックしたら地域／スポット詳細画面に遷移
	            m_LY_row = (LinearLayout)view.findViewById(R.id.LY_row);
	            
	            // The click stores the item in m_targetSpotInfo before transitionDisplay, which
	            // reads it; resorts go to code 500 and everything else to 700.
	            m_LY_row.setOnClickListener(new View.OnClickListener() {
	    	        @Override
	    	        public void onClick(View v) {
	    	        	// 意図しないボタン二重押しを無視する
	    	        	if (m_ignoreClick.check() == true)
	    	        	{
	    					LogUtil.w("Ride100days", "ignore consecutive click.");
	    	        	}
	    	        	else
	    	        	{
	    	                // 選択Spot情報の保持
	    				    m_targetSpotInfo = item;
	    				    
	    		        	// 選択地域による遷移先の切り替え
	    		        	if (item.kind == SpotKind.resort) {
	    		        		// リゾートの場合
	    		                transitionDisplay(500);	// 地域詳細
	    		          	} else {
	    		          		// スポットの場合
	    		                transitionDisplay(700);	// スポット詳細
	    		          	}
	    	            }
	    	        }
	    	    });
	        }
	        // The inflated row is returned whether or not it was filled.
	        return view;
	    }
	}
}
