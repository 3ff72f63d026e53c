/*
 * Drives the home screen: it builds six menu buttons, a status strip and a rotating timeline
 * panel, scales them over a background laid out for a 540-pixel-wide frame, and opens the matching
 * screen when a button is tapped. On each resume it shows a loading or not-logged-in panel
 * depending on authorization, starts a worker thread that fetches timeline entries and cycles
 * through them, and either shows cached season counts or requests them from the app server. The
 * server callback and the timeline thread run off the UI thread and hand all view changes to the
 * shared Handler, which is created with the activity and so posts to the UI thread. onPause stops
 * the timeline thread, and a flag keeps the login notices to one check per activity instance.
 */
package com.galveno.ride100days;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_season_info;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.Bundle.BurtonTimeLine;
import com.galveno.ride100days.Bundle.BurtonTimeLineData;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.ar.ARActivity;

import java.util.ArrayList;

/**
 * ホーム画面 <p>
 */
public class HomeActivity extends BaseActivity implements Ride100daysDef, View.OnClickListener {

	/** SharedPreference名([com.galveno.ride100days.HomeActivity]) */
	private static final String SHARED_PREFERENCES_NAME = "com.galveno.ride100days.HomeActivity";


	// Handler
	Handler m_handler = new Handler();
	
	/** ボタン(FINDER) */
	private Button m_btnMenuFinder;
	/** ボタン(CHECK IN) */
	private Button m_btnMenuCheckIn;
	/** ボタン(MY SEASON) */
	private Button m_btnMenuMySeason;
	/** ボタン(FRIENDS) */
	private Button m_btnMenuFriends;
	/** ボタン(RANKING) */
	private Button m_btnMenuRanking;
	/** ボタン(SETTING) */
	private Button m_btnMenuSetting;
	
	/** 連続クリック防止オブジェクト */
	private IgnoreClick m_ignoreClick = new IgnoreClick();
	
	// App Server
	/** AppServerリクエスト用オブジェクト */
	private Ride100daysRequest m_appsrvRequest = new Ride100daysRequest();
	/** AppServer レスポンスコールバック(get_SeasonInfo) */
	private GetSeasonInfoCallback m_getSeasonInfoCallback = new GetSeasonInfoCallback();
	/** コンテキスト */
	private Context m_context;

	/** ログイン時処理済み */
	private boolean m_bLoginNotice = false;
	/** デバッグ時ダミーデータ表示指定 */
	private boolean m_debugDummyMode = false;

	/** Twipple通知済フラグ */
	private static final String SHARED_PREFERENCES_KEY_V1_3_TWIPPLE_NOTICE = "TWIPPLE_NOTICE";
	/** タイムラインスレッド */
	private TimeLineThread m_timeLineThread;

	
	
	/** onCreate */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The context is kept before the view is built because the timeline thread, the dialogs
		// and the intents all use m_context.
		m_context = this;

		// Builds the layout and binds the six button fields; onResume dereferences these fields,
		// so this must run first.
		loadData();
	}

	/** onResume */
	@Override
	protected void onResume() {
		super.onResume();
		
		// デバッグモード時のみ有効にする
		if (Ride100daysPref.isDebugMode()) {
			// The dummy flag is read before debugDispVersion below, which hides the version label
			// while dummy data is shown.
			m_debugDummyMode = Ride100daysPref.isDebugDummyDataMode();
			// ダミーモードの場合、その旨を表示する
			if (m_debugDummyMode == true) {
				Toast.makeText(this, "デバッグモード：ダミーデータ表示してます。", Toast.LENGTH_SHORT).show();
			}
			// debug log
			LogUtil.showDebugLog(true);
		} else {
			// debug log
			LogUtil.showDebugLog(false);
		}

		// デバグ版でバージョン表示
		debugDispVersion();

		Ride100daysMisc.debugHeapLog(m_context, "onResume");

		LinearLayout lyTwLoading = (LinearLayout)findViewById(R.id.LY_twitter_loading);
		LinearLayout lyTwNotLogin = (LinearLayout)findViewById(R.id.LY_twitter_not_login);
		LinearLayout lyTwTimeLine = (LinearLayout)findViewById(R.id.LY_twitter_disp);
		TextView tvTwLoadingStatus = (TextView)findViewById(R.id.text_twitter_status);
		// Authorized: the timeline panel stays hidden and the loading message shows until the
		// worker thread posts its first entry.
		if (Ride100daysPref.isAuthorized()) {
			// タイムライン
			lyTwTimeLine.setVisibility(View.GONE);
			lyTwLoading.setVisibility(View.VISIBLE);
			lyTwNotLogin.setVisibility(View.GONE);
			
			// The progress bar shows only while loading; the status text stays visible in both
			// branches.
			findViewById(R.id.pbar).setVisibility(View.VISIBLE);
			tvTwLoadingStatus.setVisibility(View.VISIBLE);
			tvTwLoadingStatus.setText(R.string.progress_msg_timeline_loading);
			
			// タイムライン開始
			startTimeLine();
		} else {
			// 未ログイン表示
			lyTwTimeLine.setVisibility(View.GONE);
			lyTwLoading.setVisibility(View.GONE);
			// No thread is started without authorization; the not-logged-in panel is tappable and
			// leads to the settings screen.
			lyTwNotLogin.setVisibility(View.VISIBLE);
			
			findViewById(R.id.pbar).setVisibility(View.GONE);
			tvTwLoadingStatus.setVisibility(View.VISIBLE);
		}

		
		boolean bAuth = Ride100daysPref.isAuthorized();
		// Only the four menus that need the server follow authorization; Finder and Setting stay
		// enabled either way.
		m_btnMenuCheckIn.setEnabled(bAuth);
		m_btnMenuMySeason.setEnabled(bAuth);
		m_btnMenuFriends.setEnabled(bAuth);
		m_btnMenuRanking.setEnabled(bAuth);
		
		if (bAuth) {
			// A valid cached result is shown straight from preferences; otherwise get_SeasonInfo
			// is requested and its callback fills in the counts later.
			if (Ride100daysPref.isSeasonInfoValid()) {
				dispSeasonInfo();
			} else {
				execAppServerAPI(5000);
			}
		} else {
			// Unauthorized users always see zero days and zero resorts.
			dispSeasonInfo(0, 0);
		}
		
	}

	
	/* (非 Javadoc)
	 * @see com.galveno.ride100days.BaseActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		Ride100daysMisc.debugHeapLog(m_context, "onPause");
		
		// Because the thread is stopped here, startTimeLine creates a fresh one on every resume.
		stopTimeLine();
	}

	/** クリックイベント */
	@Override
	public void onClick(View v) {
		// 連続クリックはエラーとして処理しない
		if (m_ignoreClick.check()) {
			// A tap that IgnoreClick.check() rejects as following too closely on the previous one
			// is dropped without navigating.
			LogUtil.w("Ride100days", "ignore consecutive click.");
			return;
		}

		// 画面遷移の決定
		switch (v.getId()) {
		// Each view id maps to a screen code handled by transitionDisplay; the not-logged-in panel
		// reuses 1100, so it opens the same settings screen as the Setting button.
		case R.id.btn_menu_finder:
			transitionDisplay(300); break;
		case R.id.btn_menu_checkin:
			transitionDisplay(400); break;
		case R.id.btn_menu_myseason:
			transitionDisplay(800); break;
		case R.id.btn_menu_friends:
			transitionDisplay(900); break;
		case R.id.btn_menu_ranking:
			transitionDisplay(1000); break;
		case R.id.btn_menu_setting:
			transitionDisplay(1100); break;
		case R.id.LY_twitter_disp:
			transitionDisplay(9200); break;
		case R.id.LY_twitter_not_login:
			transitionDisplay(1100); break;
		default:
			LogUtil.w("Ride100days", "Unknown id(" + v.getId() + ")");
			break;
		}
	}


	/** キーイベントの処理 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 戻るキーの処理
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 連続クリックはログ出力に留める
			if (m_ignoreClick.check()) {
				LogUtil.w("Ride100days", "ignore consecutive click(back key).");
				// Returning false without calling super swallows a back press rejected by the same
				// IgnoreClick object the buttons use, so a tap followed quickly by back is also
				// ignored.
				return false;
			}
		}

		// Other keys, back key-up events and back presses that pass the check go to the normal
		// dispatch.
		return super.dispatchKeyEvent(event);
	}

	/** このウィンドウのフォーカス状態が変更した際に呼び出される */
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returns after every dialog closes or another screen comes back, so adjustElements
		// reruns each time, while checkLogin's flag keeps its checks from repeating.
		if (hasFocus) {
			// Layout waits for focus because the background image's height is still 0 during
			// onResume.
			adjustElements();
			
			// ログイン通知は最後に実施
			checkLogin();
		}
	}
	
	// --------------------------------------------------------------
	// ローカルI/F
	// --------------------------------------------------------------
	/** データ読込 */
	private void loadData() {
		// 画面生成
		makeView();
	}

	/** 画面生成 */
	private void makeView() {
		// 画面初期化
		setContentView(R.layout.d0200_home);

		// デバグ版でバージョン表示
		debugDispVersion();

		// ボタン領域(0)
		m_btnMenuFinder = (Button)findViewById(R.id.btn_menu_finder);
		m_btnMenuFinder.setOnClickListener(this);

		// ボタン領域(1)
		m_btnMenuCheckIn = (Button)findViewById(R.id.btn_menu_checkin);
		m_btnMenuCheckIn.setOnClickListener(this);

		// ボタン領域(2)
		m_btnMenuMySeason = (Button)findViewById(R.id.btn_menu_myseason);
		m_btnMenuMySeason.setOnClickListener(this);

		// ボタン領域(3)
		m_btnMenuFriends = (Button)findViewById(R.id.btn_menu_friends);
		m_btnMenuFriends.setOnClickListener(this);

		// ボタン領域(4)
		m_btnMenuRanking = (Button)findViewById(R.id.btn_menu_ranking);
		m_btnMenuRanking.setOnClickListener(this);

		// ボタン領域(5)
		m_btnMenuSetting = (Button)findViewById(R.id.btn_menu_setting);
		m_btnMenuSetting.setOnClickListener(this);
		
		// Twitter領域(0)
		findViewById(R.id.LY_twitter_disp).setOnClickListener(this);
		
		// Not Login領域(0)
		findViewById(R.id.LY_twitter_not_login).setOnClickListener(this);
		
	}

	/**
	 * debugフラグ-デバグ版でバージョン表示<br>
	 */
	private void debugDispVersion() {
		TextView tv = (TextView)findViewById(R.id.text_debug);
		// When the layout has no debug label the lookup yields null and nothing is changed.
		if (tv != null) {
			// The label appears only in debuggable builds, and even there it is hidden while dummy
			// data is on.
			if (AppConfig.isDebugAble()) {
				if (m_debugDummyMode) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setText("デバッグ版(" + AppConfig.getVersionName() + ")");
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * レイアウト調整<br>
	 * このメソッドは onWindowFocusChanged()内で呼ぶ必要がある<br>
	 *  (onResume内では高さ取得できない）
	 */
	private void adjustElements() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		int disp_w = wm.getDefaultDisplay().getWidth();
		// Width comes from the display but height from the background image view, so the vertical
		// centring uses the area the background actually occupies.
		int disp_h = findViewById(R.id.img_background).getHeight();


		// 背景
		int img[][] = {{0, 0, 540, 773}};
		// Every position below is in pixels of a 540 x 773 reference frame multiplied by this
		// single factor; a 1080-pixel-wide display gives 2.0.
		float ratioH = (float)disp_w / img[0][2];
		// Example: 773 x 2.0 = 1546 pixels of frame height.
		int main_menu_h = (int)((float)img[0][3] * ratioH);
		int main_menu_w = disp_w;
		// The frame always spans the full display width, so this x offset is always 0.
		int main_menu_x = (disp_w - main_menu_w) / 2;
		// Centres the frame vertically: a 1800-pixel background with a 1546-pixel frame gives
		// (1800 - 1546) / 2 = 127; a frame taller than the background makes this negative.
		int main_menu_y = (disp_h - main_menu_h) / 2;
		ImageView iv = (ImageView)findViewById(R.id.img_menu_frame);

		RelativeLayout.LayoutParams lpFrame = new RelativeLayout.LayoutParams(main_menu_w, main_menu_h);
		lpFrame.setMargins(main_menu_x, main_menu_y, 0, 0);
		iv.setLayoutParams(lpFrame);


		// ステータス部
		// 日数：188
		// 開始位置
		int status_y = 188;
		// The status strip sits 188 reference pixels below the frame top: 188 x 2.0 = 376, plus
		// 127 gives a top margin of 503.
		int rely_y = (int)((float)status_y * ratioH);
		status_y = main_menu_y + rely_y;
		// 位置、幅の設定
		RelativeLayout.LayoutParams lpStatus = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpStatus.setMargins(0, status_y, 0, 0);
		LinearLayout ly = (LinearLayout)findViewById(R.id.LY_status);
		ly.setLayoutParams(lpStatus);



		// メニュー部
		// Finder,   20, 250, 279, 140
		// Check in,264, 252, 298, 105,
		// MySeason, 24, 342, 260, 100,
		// Friends,  272, 335,  283, 135,
		// Ranking,  22, 444,  280, 165,
		// Setting,  274, 440, 274, 116
		int[][] menu = {
				 {20, 250, 279, 140},
				 {264, 252, 298, 105},
				 {24, 342, 260, 100},
				 {272, 335, 283, 135},
				 {22, 444, 280, 165},
				 {274, 440, 274, 116}
			};

		// The order of these ids must match the rows of menu, since both are read with the same
		// index.
		int btnId[] = {
				R.id.btn_menu_finder,
				R.id.btn_menu_checkin,
				R.id.btn_menu_myseason,
				R.id.btn_menu_friends,
				R.id.btn_menu_ranking,
				R.id.btn_menu_setting
			};
		// Each menu row is {x, y, width, height} in reference pixels; sizes are shrunk by 0.90625
		// but positions are not. For Finder at scale 2.0: x 40, y 500 + 127 = 627, width
		// (int)505.69 = 505, height (int)253.75 = 253.
		for (int index = 0; index < menu.length; index++) {
			int pos_x = (int)((float)menu[index][0] * ratioH) + main_menu_x;
			int pos_y = (int)((float)menu[index][1] * ratioH) + main_menu_y;
			int width = (int)((float)menu[index][2] * 0.90625f * ratioH);
			int height = (int)((float)menu[index][3] * 0.90625f * ratioH);
			Button btn = (Button)findViewById(btnId[index]);
	
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.setMargins(pos_x, pos_y, 0, 0);
	
			btn.setLayoutParams(lp);
		}


		// Twitter部
		//x = 90, y = 654, width = 420, height = 74
		// 位置
		int posx = (int)((float)90 * ratioH);
		// The timeline panel uses the same scaling; at 2.0 it lands at x 180, y 1308 + 127 = 1435,
		// with size 840 x 148.
		int posy = (int)((float)654 * ratioH);
		posx = main_menu_x + posx;
		posy = main_menu_y + posy;
		// 幅
		int twwidth = (int)((float)420 * ratioH);
		// 高さ
		int twheight = (int)((float)74 * ratioH);
		LinearLayout lytwtter = (LinearLayout)findViewById(R.id.LY_twitter);
		RelativeLayout.LayoutParams lptwtter = new RelativeLayout.LayoutParams(twwidth, twheight);
		lptwtter.setMargins(posx, posy, 0, 0);
		lytwtter.setLayoutParams(lptwtter);

	}

	/** 季節情報表示 */
	private void dispSeasonInfo() {
		if (m_debugDummyMode) {
			// Dummy mode replaces the stored counts with fixed values of 16 days and 4 resorts.
			dispSeasonInfo(16, 4);
		} else {
			// These counts are the ones GetSeasonInfoCallback.responseSeasonInfo writes to
			// preferences.
			dispSeasonInfo(Ride100daysPref.getRidingDaysCount(), Ride100daysPref.getCheckinResortCount());
		}
	}

	/** 季節情報表示 */
	private void dispSeasonInfo(int days_count, int resort_count) {
		// 日数
		TextView tv = (TextView)findViewById(R.id.text_status_days);
		tv.setText(String.valueOf(days_count));

		// リゾート数
		TextView tvResorts = (TextView)findViewById(R.id.text_status_resorts);
		tvResorts.setText(String.valueOf(resort_count));
		
		// 背景の変更
		ImageView iv = (ImageView)findViewById(R.id.img_background);
		// 99 days keeps background2; 100 or more switches to background6.
		if (days_count < 100) {
			iv.setImageResource(R.drawable.background2);
		} else {
			iv.setImageResource(R.drawable.background6);
		}
	}
	
	/** タイムライン開始 */
	private void startTimeLine() {
		// The old thread is told to stop first so two threads do not keep posting entries into the
		// same panel; it may still be sleeping, but it checks the stop flag before every UI
		// change.
		stopTimeLine();
		
		// タイムラインスレッド開始
		m_timeLineThread = new TimeLineThread();
		m_timeLineThread.start();
	}

	/** タイムライン停止 */
	private void stopTimeLine() {
		// タイムラインスレッド停止
		if (m_timeLineThread != null) {
			// This only sets the flag; the thread exits once its current fetch or sleep ends,
			// which can take up to 15000 ms.
			m_timeLineThread.stopDisp();
			// A new Thread object is needed for each start because a Thread cannot be started
			// twice.
			m_timeLineThread = null;
		}
	}
	
	

	/** ログインの通知 */
	@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
	private void checkLogin() {
		// ログイン処理は１回に止める
		if (m_bLoginNotice == false) {

			// 最初のみ通知を行う
			if (!Ride100daysPref.isAuthorized()) {
				// ログイン通知
				showInfoDialog(null, getString(R.string.dlg_msg_twitter_use_notice));
			}

			// Twipple通知
			SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			// The second notice is tracked in this activity's own preferences file, so it appears
			// once per installation, not once per activity instance.
			boolean noticed = pref.getBoolean(SHARED_PREFERENCES_KEY_V1_3_TWIPPLE_NOTICE, false);
			if (noticed == false) {
				// When both notices apply this dialog opens after the login notice, so the two are
				// stacked.
				showInfoDialog(getString(R.string.common_notice), getString(R.string.dlg_msg_twipple_v1_3_notice));
				// 通知済みフラグを設定
				pref.edit().putBoolean(SHARED_PREFERENCES_KEY_V1_3_TWIPPLE_NOTICE, true).commit();
			}
		}
		// Set even when no dialog was shown, so later focus changes in this activity never repeat
		// either check.
		m_bLoginNotice = true;
	}
	
	/** ダイアログの表示 */
	private void showInfoDialog(String title, String message) {
		// 情報ダイアログ
		new AlertDialog.Builder(m_context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.create().show();
	}

	/** 画面遷移 */
	private void transitionDisplay(int dspID) {
		// Codes come from onClick; any value not listed here does nothing.
		switch (dspID) {
		case 400:
			// 画面遷移
			// CiListActivityオブジェクトを生成
			{
				Intent intent = new Intent(m_context, CiListActivity.class);
				startActivity(intent);
			}
			break;
		case 9200:
			// タイムラインのページをブラウザで表示
			{
				// Code 9200 hands the timeline's web address to whatever app handles ACTION_VIEW
				// instead of opening an in-app screen.
				Uri uri = Uri.parse(BurtonTimeLine.BURTON_TWITTER_URL);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
			break;
		case 800:
			// 画面遷移
			// MySeasonActivityオブジェクトを生成
			{
				Intent intent = new Intent(m_context, MySeasonActivity.class);
				startActivity(intent);
			}
			break;
		case 1100:
			// 画面遷移
			// SettingActivityオブジェクトを生成
			{
				Intent intent = new Intent(m_context, SettingActivity.class);
				startActivity(intent);
			}
			break;
		case 900:
			// 画面遷移
			// FriendsActivityオブジェクトを生成
			{
				Intent intent = new Intent(m_context, FriendsActivity.class);
				startActivity(intent);
			}
			break;
		case 1000:
			// 画面遷移
			// RankingActivityオブジェクトを生成
			{
				Intent intent = new Intent(m_context, RankingActivity.class);
				startActivity(intent);
			}
			break;
		// The Finder button maps to 300, which opens ARActivity.
		case 300:
			// 画面遷移
			// ARActivityオブジェクトを生成
			{
				Intent intent = new Intent(m_context, ARActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
	
	
	
	/**
	 * AppServer接続(API選択)
	 *
	 * @param api_kind 5000:get_SeasonInfo
	 */
	private void execAppServerAPI(int api_kind) {
		// リクエスト内容
		switch (api_kind) {
		case 5000:
			LogUtil.d("Ride100days", "[API-CALL]get_SeasonInfo");
			
			// The request pairs the stored user id with the season that
			// Ride100daysTime.getCurrentSeason() returns.
			long user_id = Ride100daysPref.getTwitterUserID();
			int season_id = Ride100daysTime.getCurrentSeason();
			LogUtil.d("Ride100days", "--user_id[" + user_id + "],season_id[" + season_id + "]");
			
			// The callback is attached before the call so every response event for this request
			// reaches GetSeasonInfoCallback.
			m_appsrvRequest.setResponseCallback(m_getSeasonInfoCallback);
			m_appsrvRequest.get_SeasonInfo(user_id, season_id);
			break;
		default:
			LogUtil.e("Ride100days", "unknown api kind.(" + api_kind + ")");
			break;
		}
	}



	// --------------------------------------------------------------
	// ローカルクラス
	// --------------------------------------------------------------
	// ------------------
	// コールバッククラス
	// ------------------
	/** AppServer レスポンスコールバック(get_SeasonInfo) */
	private class GetSeasonInfoCallback extends Ride100daysResponseCallback {
		/** API名称 */
		private static final String API_NAME = "get_SeasonInfo";
		
		/** 処理成功フラグ */
		private boolean apiSuccessFlg;

		/**
		 * Clearing the stored result when a response begins means a cancelled or failed request
		 * leaves the cache invalid, so the next onResume requests it again.
		 */
		@Override
		public void responseStart() {
			// レスポンス開始
			LogUtil.d("Ride100days", "[API-R-START]" + API_NAME);
			// 成功フラグをＯＦＦ
			apiSuccessFlg = false;
			Ride100daysPref.setSeasonInfoValid(false);
			Ride100daysPref.setRidingDaysCount(0);
			Ride100daysPref.setCheckinResortCount(0);
		}

		@Override
		public void responseCanceled() {
			// レスポンスキャンセル
			LogUtil.d("Ride100days", "[API-R-CANCEL]" + API_NAME);
			// レスポンスはワーカースレッドなのでUIスレッドで表示
			m_handler.post(new Runnable() {
				// Cancellation shows zero counts, matching the zeros stored in responseStart.
				public void run() { dispSeasonInfo(0, 0); }
			});
		}

		@Override
		public void responseException(Exception ex) {
			// レスポンスエラー終了
			LogUtil.e("Ride100days", "[API-R-EXCEPTION]" + API_NAME + ":" + ex.toString());
			// レスポンスはワーカースレッドなのでUIスレッドで表示
			m_handler.post(new Runnable() {
				// An exception is treated like a cancellation: zeros on screen, invalid cache in
				// preferences.
				public void run() { dispSeasonInfo(0, 0); }
			});
		}

		@Override
		public void responseFinished() {
			// レスポンス正常終了
			LogUtil.d("Ride100days", "[API-R-FINISH]" + API_NAME);

			// Handler内でさらにUIスレッドへ
			m_handler.post(new Runnable()
			{
				public void run()
				{
					// apiSuccessFlg comes from responseStatus; on success the counts stored by
					// responseSeasonInfo are shown, and the flag is reset so a later response
					// starts from failure.
					if (apiSuccessFlg) {
						apiSuccessFlg = false;
						dispSeasonInfo();
					} else {
						dispSeasonInfo(0, 0);
					}
				}
			});
		}

		@Override
		public void responseStatus(Ride100days_status status) {
			// レスポンスステータス受信
			LogUtil.d("Ride100days", "[API-R-STATUS]" + API_NAME + ":code[" + status.code + "]");
			LogUtil.d("Ride100days", "[API-R-STATUS]" + API_NAME + ":desc[" + status.description + "]");
			
			// Status codes 0 through 999 count as success; for example 200 succeeds while -1 or
			// 1000 fails.
			if (status.code >= 0 && status.code <= 999) {
				// エラー以外
				apiSuccessFlg = true;
			} else {
				// エラー
				apiSuccessFlg = false;
			}
		}

		@Override
		public void responseSeasonInfo(Ride100days_season_info season_info) {
			// 季節情報（１件）受信
			Ride100daysPref.setSeasonInfoValid(true);
			// Values are only stored here; they reach the screen when responseFinished runs
			// dispSeasonInfo on the UI thread.
			Ride100daysPref.setRidingDaysCount(season_info.days_count);
			Ride100daysPref.setCheckinResortCount(season_info.resort_count);
		}

	};
	
	// -------
	// ThreadClass
	// -------
	/** タイムラインスレッド */
	private class TimeLineThread extends Thread {
		 
		/** タイムライン表示間隔(msec) */
		private static final int TIMELINE_STEP_INTERVAL = 5000;
		/** タイムライン再トライ間隔(msec) */
		private static final int RETRY_INTERVAL = 15000;
	
		 
		/**
		 * The entry view currently on screen, read and written only inside Handler runnables, so
		 * only on the UI thread.
		 */
		View itemView_;
		/**
		 * Field initializers run in the constructor, which startTimeLine calls on the UI thread,
		 * so these view lookups happen there too.
		 */
		BurtonTimeLine burtonTimeLine_ = new BurtonTimeLine(m_context);
		ArrayList<BurtonTimeLineData> listTimeLineData_ = null;
		int curidx_ = 0;
		/**
		 * volatile because stopDisp writes it on the UI thread while the loop reads it on the
		 * worker thread.
		 */
		volatile boolean bStop_ = false;
		LinearLayout lyMessage_ = (LinearLayout)findViewById(R.id.LY_twitter_loading);
		LinearLayout lyTwitter_ = (LinearLayout)findViewById(R.id.LY_twitter_disp);
		TextView tvStatus_ = (TextView)findViewById(R.id.text_twitter_status);
 
 
		/** 停止指示 */
		public void stopDisp() {
			bStop_ = true;
		}
		 
		private void startDisp() {
			while (bStop_ == false) {
				// タイムラインデータのチェック
				if (listTimeLineData_ != null) {
					// 時間チェック（先頭データが古いかどうか）
					BurtonTimeLineData timeLineData = listTimeLineData_.get(0);
					// A list whose first entry BurtonTimeLine.isNeedRefresh judges stale is
					// discarded and fetched again.
					if (BurtonTimeLine.isNeedRefresh(timeLineData)) {
						// リフレッシュ
						listTimeLineData_ = null;
					}
				} else {
					listTimeLineData_ = null;
				}
				// Before each fetch the panel switches back to the loading message.
				if (listTimeLineData_ == null) {
					// 取得前表示
					m_handler.post(new Runnable() {
						public void run() {
							lyTwitter_.setVisibility(View.GONE);
							lyMessage_.setVisibility(View.VISIBLE);
							tvStatus_.setText(R.string.progress_msg_timeline_loading);
						}
					});
					
					// TimeLine
					listTimeLineData_ = burtonTimeLine_.getTimeLine();
					// タイムライン取得ができなかった場合は、表示しない
					if (listTimeLineData_ == null) {
						// 取得エラー表示
						m_handler.post(new Runnable() {
							public void run() {
								// A failed fetch replaces the loading text with the error text and
								// leaves the list null.
								tvStatus_.setText(R.string.progress_msg_timeline_load_error);
							}
						});
						try {
							// After a failed fetch the thread waits 15000 ms; since the list is
							// still null it skips display and tries again on the next pass.
							Thread.sleep(RETRY_INTERVAL);
						} catch (Exception ex) {
							// 問題ないのでなにもしない
						}
					}
					// Each newly fetched list starts from its first entry.
					curidx_ = 0;
				}
				// Checked after a fetch or retry wait so a stop issued meanwhile ends the loop
				// before anything else is posted.
				if (bStop_) {
					break;
				}
				// 表示
				if (listTimeLineData_ != null) {
					// Entries rotate round-robin: with 3 entries the order is 0, 1, 2, 0, and so
					// on, one every 5000 ms.
					final BurtonTimeLineData timeLineData = listTimeLineData_.get(curidx_);
					curidx_++;
					if (curidx_ >= listTimeLineData_.size()) {
						curidx_ = 0;
					}
					// タイムライン表示
					final String twText = timeLineData.twText;
					m_handler.post(new Runnable() {
						public void run() {
							// The stop flag is checked again on the UI thread because this
							// runnable may run after onPause.
							if (!bStop_) {
								// ロード終了
								lyMessage_.setVisibility(View.GONE);
								// タイムライン表示
								lyTwitter_.setVisibility(View.VISIBLE);
								// タイムライン表示（アニメーション設定）
								final View itemView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tw_timeline_item, null);
								TextView tv = (TextView)itemView.findViewById(R.id.text_tw_text);
								if (m_debugDummyMode) {
									tv.setText("Facebookのアルバム「EXAMPLE WORLD TOUR @Sendai Oct, 2011」に写真を18枚アップロードしました http://fb.me/example");
								} else {
									tv.setText(twText);
								}
								
								// There is nothing to fade out on the first entry of a thread.
								if (itemView_ != null) {
									// 古いものは消す
									Animation anim = AnimationUtils.loadAnimation(m_context, R.anim.alpha_open_exit);
									itemView_.startAnimation(anim);
								}
								// 新しいものは少しあとに表示(今のものを消してから)
								m_handler.postDelayed(new Runnable() {
									public void run() {
										// The new item is attached 500 ms after the old one starts
										// fading out; it replaces whatever the panel held and
										// becomes the item faded out next time.
										if (!bStop_) {
											Animation anim = AnimationUtils.loadAnimation(m_context, R.anim.alpha_open_enter);
											itemView.startAnimation(anim);
	
											// 表示を中止するものを消す
											lyTwitter_.removeAllViews();
											// 新しいものを書き込む
											lyTwitter_.addView(itemView);
	
											itemView_ = itemView;
										}
									}
								}, 500);
							}
						}
					});
					try {
						// Interrupts are ignored; stopping relies only on bStop_.
						Thread.sleep(TIMELINE_STEP_INTERVAL);
					} catch (Exception ex) {
						// 問題ないのでなにもしない
					}
				}
			}
		}
		 
		public void run() {
			// Returns, and so ends the thread, only once bStop_ has been seen as true.
			startDisp();
			LogUtil.d("Ride100days", "timeline thread end.");
		}
		 
	}


}
