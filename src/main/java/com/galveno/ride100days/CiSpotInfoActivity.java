/*
 * Shows one resort or dealer spot passed in the launching intent: its name, address and phone, a
 * season rating fetched from the app server for resorts, and rows for friends checked in here and
 * nearby. onCreate calls loadData, which reads and checks the extras and then lets makeView build
 * the layout and start the async lookups. Lookup callbacks hand every UI change to m_handler. Each
 * button, row and the back key share one IgnoreClick guard, and every screen change goes through
 * transitionDisplay using numeric screen IDs. In checkin mode a done button leads on to the
 * checkin setting screen; debug dummy mode swaps in fixed friend rows and a rating of 3.
 */
package com.galveno.ride100days;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_resort;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.Bundle.CheckinFriends;
import com.galveno.ride100days.Bundle.CheckinFriendsCallback;
import com.galveno.ride100days.Bundle.CheckinFriendsInfo;
import com.galveno.ride100days.Bundle.CheckinFriendsNear;
import com.galveno.ride100days.Bundle.CheckinFriendsNearCallback;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.localhero.LocalHeroSectionMaker;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements View.OnClickListener itself for the home and done buttons; list rows get their own
 * anonymous listeners that share the same click guard.
 */
public class CiSpotInfoActivity extends BaseActivity implements Ride100daysDef, View.OnClickListener {
	/**
	 * Boolean extra; true turns on checkin mode, which requires authorization, uses the checkin
	 * title bar and shows the done button.
	 */
	public static final String KEY_CHECKIN_DISPLAY = "checkin_display";
	public static final String KEY_SPOT_INFO = "spot_info";
	/**
	 * Boolean extra that only swaps the title bar background in non-checkin mode, taking priority
	 * over the resort/dealer choice.
	 */
	public static final String KEY_TAPPED_LOCAL_HERO_SPOT = "tapped_local_hero_spot";
	
	/**
	 * Created with the activity, so it posts to the thread that constructs the activity; all
	 * callback UI updates go through it.
	 */
	Handler m_handler = new Handler();
	
	private Context m_context;
	/**
	 * One guard shared by every listener: when check() returns true the event is dropped, so two
	 * quick taps cannot open two screens.
	 */
	private IgnoreClick m_ignoreClick = new IgnoreClick();
	private ProgressDialog m_ProgressDialog;
	private Ride100daysRequest m_appsrvRequest = new Ride100daysRequest();
	
	/**
	 * A single callback instance is reused per request; responseStart clears its flag and m_resort
	 * before each run.
	 */
	private GetResortRatingCallback m_getResortRatingCallback = new GetResortRatingCallback();
	/**
	 * Set by responseResort and read in responseFinished; staying null after a successful call
	 * makes the rating show as 0, "not evaluated".
	 */
	private Ride100days_resort m_resort= null;
	
	private boolean m_checkin_display;
	
	private SpotInfo m_spotInfo = null;
	/**
	 * Read from the "last_disp_id" extra, default 0; it is only compared with 400 to pick the done
	 * button label.
	 */
	private int m_lastDispID = 0;
	
	/**
	 * Friend count from the local FriendsDb; zero skips both friend lookups and shows the
	 * no-friends row instead.
	 */
	private int m_friendsNum = 0;
	private ArrayList<CheckinFriendsInfo> m_listCheckinFriendsInfo = null;
	private ArrayList<CheckinFriendsInfo> m_listCheckinFriendsNearInfo = null;
	
	/**
	 * Written by a tapped friend row right before transitionDisplay(1220), which copies it into
	 * the "user_id" extra.
	 */
	private long m_targetUserId = 0L;
	
	private boolean m_debugDummyMode = false;
	private boolean m_isTappedLocalHeroSpot = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_context = this;
		
		// Dummy data mode is only read when debug mode is on, so in normal builds the field stays
		// false.
		if(Ride100daysPref.isDebugMode()){
			m_debugDummyMode = Ride100daysPref.isDebugDummyDataMode();
			if(m_debugDummyMode){
				Toast toast = Toast.makeText(this, "デバッグモード：ダミーデータ表示してます。", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		
		// Either builds the screen or shows an error dialog that finishes the activity; nothing
		// else is initialised afterwards.
		loadData();
	}
	
	@Override
	public void onClick(View v) {
		if(m_ignoreClick.check()){
			LogUtil.w("Ride100days", "ignore consecutive click.");
			return;
		}
		switch(v.getId()){
		case R.id.btn_home:
			// ホーム画面へ遷移
			transitionDisplay(200);
			break;
		case R.id.btn_done:
			// Both 510 and 710 open CiSpotSettingActivity with the same spot_info extra, so the
			// kind only picks the ID here.
			if(m_spotInfo.kind == SpotKind.resort){
				// リゾートのチェックイン情報編集画面に遷移
				transitionDisplay(510);
			}else if(m_spotInfo.kind == SpotKind.dealer){
				// ディーラーのチェックイン情報編集画面に遷移
				transitionDisplay(710);
			}else{	// 想定外
				// A spot kind other than resort or dealer closes the screen once the dialog is
				// dismissed or cancelled.
				showErrDialogExit(getString(R.string.dlg_msg_err_unknown));
			}
			break;
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Only the back key's ACTION_DOWN is filtered; returning false without calling super keeps
		// a repeated back press from finishing the activity.
		if(e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN && m_ignoreClick.check()){
			LogUtil.w("Ride100days", "ignore consecutive click(back key).");
			return false;
		}
		return super.dispatchKeyEvent(e);
	}
	
	/**
	 * Shows the network error dialog as a side effect, so callers only choose the offline layout
	 * and add no message of their own.
	 */
	private boolean checkNetwork(){
		boolean bConnected = Ride100daysMisc.isConnected(m_context);
		if(!bConnected){
			showErrDialog(getString(R.string.dlg_msg_err_network));
		}
		return bConnected;
	}
	
	private void loadData(){
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// Without extras all fields keep their defaults, m_spotInfo stays null and the next
			// check ends the screen.
			m_checkin_display = extras.getBoolean(KEY_CHECKIN_DISPLAY, false);
			m_spotInfo = (SpotInfo)extras.getSerializable(KEY_SPOT_INFO);
			m_lastDispID = extras.getInt("last_disp_id", 0);
			m_isTappedLocalHeroSpot = extras.getBoolean(KEY_TAPPED_LOCAL_HERO_SPOT, false);
		}
		
		// Checkin mode without authorization is rejected before the spot is checked; both failures
		// use the generic error and finish on OK or back.
		if(m_checkin_display && !Ride100daysPref.isAuthorized()){
			showErrDialogExit(getString(R.string.dlg_msg_err_unknown));
		}else if(m_spotInfo == null){
			showErrDialogExit(getString(R.string.dlg_msg_err_unknown));
		}else{
			// 友達数を取得
			FriendsDb friendsDb = new FriendsDb(m_context);
			// Must be read before makeView, because initFriendsHereList and initFriendsNearList
			// branch on this count.
			m_friendsNum = friendsDb.getFriendsNum();
			
			makeView();
		}
	}
	
	private void makeView(){
		// setContentView happens here, not in onCreate, so the error paths above show their dialog
		// over an empty activity.
		setContentView(R.layout.d0500_ci_spot_info);
		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_done).setOnClickListener(this);
		findViewById(R.id.btn_tutorial).setVisibility(View.GONE);	// チュートリアルボタンは非表示
		
		if(m_checkin_display){
			((LinearLayout)findViewById(R.id.LY_titlebar)).setBackgroundResource(R.drawable.title_checkin);
			TextView tv = (TextView)findViewById(R.id.text_title);
			tv.setText(getString(R.string.d0500_header_title));
			
			findViewById(R.id.LY_done).setVisibility(View.VISIBLE);	// 完了ボタン表示
		}else{
			LinearLayout ly = (LinearLayout)findViewById(R.id.LY_titlebar);
			if (m_isTappedLocalHeroSpot) {
				ly.setBackgroundResource(R.drawable.title_myseason);
			} else if(m_spotInfo.kind == SpotKind.resort){
				ly.setBackgroundResource(R.drawable.title_resort_info);
			}else{
				ly.setBackgroundResource(R.drawable.title_dealer_info);
			}
			
			TextView tv = (TextView)findViewById(R.id.text_title);
			tv.setText(getString(R.string.d1200_header_title));
			
			findViewById(R.id.LY_done).setVisibility(View.GONE);	// 完了ボタン非表示
		}
		
		// スポット情報の表示
		TextView tv = (TextView)findViewById(R.id.text_spot_name);
		tv.setText(m_spotInfo.name);
		LinearLayout ly = (LinearLayout)findViewById(R.id.LY_spot_summary);
		// Clears the summary container before adding the one inflated row.
		ly.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View itemView;
		// Any kind other than resort, not just dealer, gets the dealer summary layout.
		if(m_spotInfo.kind == SpotKind.resort){
			// スポットサマリリスト行を生成
			itemView = inflater.inflate(R.layout.list_item_resort_summary, null);
		}else{
			// スポットサマリリスト行を生成
			itemView = inflater.inflate(R.layout.list_item_dealer_summary, null);
		}
		// スポット住所の表示
		tv = (TextView)itemView.findViewById(R.id.text_spot_address);
		tv.setText(m_spotInfo.address);
		// スポットTELの表示
		tv = (TextView)itemView.findViewById(R.id.text_spot_tel);
		tv.setText(m_spotInfo.tel);
		// スポットサマリリスト行のリスナー登録
		itemView.findViewById(R.id.LY_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_ignoreClick.check()){
					LogUtil.w("Ride100days", "ignore consecutive click.");
					return;
				}else{
					if(m_spotInfo.kind == SpotKind.resort){
						// リゾート詳細画面に遷移
						transitionDisplay(1300);
					}else{
						// ディーラー詳細画面に遷移
						transitionDisplay(1310);
					}
				}
			}
		});
		ly.addView(itemView);
		
		tv = (TextView)findViewById(R.id.text_div_friends_here);
		Button btn = (Button)findViewById(R.id.btn_done);
		if(m_spotInfo.kind == SpotKind.resort){	// リゾートの場合
			// 評価部分 表示
			findViewById(R.id.LY_sh_rating).setVisibility(View.VISIBLE);
			// -1 shows zero stars with the "not evaluated" label hidden until the server replies.
			setResortRating(-1.0f);
			tv.setText(getString(R.string.d0500_div_label_friends_here));
			// The label depends on where the user came from: previous screen ID 400 gets the plain
			// done text, any other ID the "from finder" variant.
			if(m_lastDispID == 400){
				btn.setText(getString(R.string.d0500_btn_done));
			}else{
				btn.setText(getString(R.string.d0500_from_finder_btn_done));
			}
		}else{									// リゾート以外の場合
			findViewById(R.id.LY_sh_rating).setVisibility(View.GONE);
			tv.setText(getString(R.string.d0700_div_label_friends_here));
			if(m_lastDispID == 400){
				btn.setText(getString(R.string.d0700_btn_done));
			}else{
				btn.setText(getString(R.string.d0700_from_finder_btn_done));
			}
		}
		
		// 他のユーザの情報を取得
		if(m_debugDummyMode){
			// ダミーデータを表示
			setResortRating(3.0f);
			// 友達リスト
			FriendsDb friendsDb = new FriendsDb(m_context);
			ArrayList<CheckinFriendsInfo> cfiList;
			cfiList = new ArrayList<CheckinFriendsInfo>();
			CheckinFriendsInfo cfi;
			cfi = new CheckinFriendsInfo();
			cfi.user_id = 1;
			cfi.screen_name = friendsDb.getScreenName(cfi.user_id);
			cfi.bitmap = friendsDb.getBitmap(cfi.user_id);
			cfi.datetime = Date.parse("2011/12/10 08:48:00");
			cfi.together = new String[]{ friendsDb.getScreenName(3L), friendsDb.getScreenName(4L) };
			cfi.spot_id = m_spotInfo.id;
			cfi.spot_name = m_spotInfo.name;
			cfiList.add(cfi);
			cfi = new CheckinFriendsInfo();
			cfi.user_id = 2;
			cfi.screen_name = friendsDb.getScreenName(cfi.user_id);
			cfi.bitmap = friendsDb.getBitmap(cfi.user_id);
			cfi.datetime = Date.parse("2011/12/03 12:11:00");
			cfi.together = null;
			cfi.spot_id = m_spotInfo.id;
			cfi.spot_name = m_spotInfo.name;
			cfiList.add(cfi);
			makeFriendsList((LinearLayout)findViewById(R.id.LY_friends_here_list), cfiList);
			// The nearby list still gets its search button, whose tap does start a real nearby
			// lookup.
			initFriendsNearList();
		}else{
			// 実データを表示
			if(checkNetwork()){
				if(m_spotInfo.kind == SpotKind.resort){	// リゾートの場合
					execAppServerAPI(2000);
				}
				initFriendsHereList();
				initFriendsNearList();
			}else{
				// Offline path: both lists show the not-found row and no search button is offered.
				setResortRating(-1.0f);				// 未評価
				// ネットワーク接続がなければ該当なしの状態で表示
				makeFriendsList((LinearLayout)findViewById(R.id.LY_friends_here_list), null);
				makeFriendsList((LinearLayout)findViewById(R.id.LY_friends_near_list), null);
			}
		}
		
		// Local Hero のセクションを生成
		localHeroRowMaker = new LocalHeroSectionMaker(this, m_spotInfo);
		localHeroRowMaker.makeRows();
	}
	
	/**
	 * Declared after makeView but assigned there; it holds the section maker for the life of the
	 * activity.
	 */
	LocalHeroSectionMaker localHeroRowMaker = null;
	
	/**
	 * Three cases: 0 shows the "not evaluated" label and empty stars, a negative value hides the
	 * label and shows empty stars, and a positive value such as 3.5 shows 3.5 stars with the label
	 * hidden. The raw value, even -1, is always stored in m_spotInfo.rating, and that object is
	 * later passed to the detail and setting screens.
	 */
	private void setResortRating(float rating){
		RatingBar rbar = (RatingBar)findViewById(R.id.rating_sh_resort);
		if(rating == 0.0f){
			findViewById(R.id.text_not_eval).setVisibility(View.VISIBLE);
			rbar.setRating(rating);
		}else if(rating < 0.0f){
			findViewById(R.id.text_not_eval).setVisibility(View.GONE);
			rbar.setRating(0.0f);
		}else{
			findViewById(R.id.text_not_eval).setVisibility(View.GONE);
			rbar.setRating(rating);
		}
		m_spotInfo.rating = rating;
	}
	
	/**
	 * With zero friends no request is sent and a fixed no-friends row fills the list.
	 */
	private void initFriendsHereList(){
		if(m_friendsNum > 0){
			// 友達がいる場合はここにいる友達を取得
			loadFriendsHereList();
		}else{
			// 友達がいない場合は友達ゼロ行を作成
			LinearLayout lyList = (LinearLayout)findViewById(R.id.LY_friends_here_list);
			lyList.removeAllViews();
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.list_item_no_friends, null);
			lyList.addView(itemView);
		}
	}
	
	/**
	 * The lookup is limited to checkins within the valid time from preferences; results arrive
	 * through m_checkinFriendsCallback.
	 */
	private void loadFriendsHereList(){
		// チェックイン ここにいる友達 を取得
		CheckinFriends cf = new CheckinFriends(m_context);
		cf.setCallback(m_checkinFriendsCallback);
		int validTime = Ride100daysPref.getCheckinFriendsValidTime();
		cf.execDetailMode(m_spotInfo.kind, m_spotInfo.id, validTime);
	}
	
	/**
	 * On completion the list is kept and shown collapsed to its first entry. On cancel or error
	 * the list is set to null so the not-found row appears; an error also shows the network
	 * dialog.
	 */
	private CheckinFriendsCallback m_checkinFriendsCallback = new CheckinFriendsCallback() {
		@Override
		public void responseCompleted(ArrayList<CheckinFriendsInfo> listCheckinFriendsInfo) {
			m_listCheckinFriendsInfo = listCheckinFriendsInfo;
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					makeFriendListOnlyOne((LinearLayout)findViewById(R.id.LY_friends_here_list), m_listCheckinFriendsInfo);
				}
			});
		}
		@Override
		public void responseCanceled() {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					m_listCheckinFriendsInfo = null;
					makeFriendsList((LinearLayout)findViewById(R.id.LY_friends_here_list), m_listCheckinFriendsInfo);
				}
			});
		}
		@Override
		public void responseError() {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					showErrDialog(getString(R.string.dlg_msg_err_network));
					
					m_listCheckinFriendsInfo = null;
					makeFriendsList((LinearLayout)findViewById(R.id.LY_friends_here_list), m_listCheckinFriendsInfo);
				}
			});
		}
	};
	/**
	 * Same flow as the "here" callback, except the nearby list is shown in full rather than
	 * collapsed to one row.
	 */
	private CheckinFriendsNearCallback m_checkinFriendsNearCallback = new CheckinFriendsNearCallback() {
		@Override
		public void responseCompleted(ArrayList<CheckinFriendsInfo> listCheckinFriendsInfo) {
			m_listCheckinFriendsNearInfo = listCheckinFriendsInfo;
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					makeFriendsList((LinearLayout)findViewById(R.id.LY_friends_near_list), m_listCheckinFriendsNearInfo);
				}
			});
		}
		@Override
		public void responseCanceled() {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					m_listCheckinFriendsNearInfo = null;
					makeFriendsList((LinearLayout)findViewById(R.id.LY_friends_near_list), m_listCheckinFriendsNearInfo);
				}
			});
		}
		@Override
		public void responseError() {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					showErrDialog(getString(R.string.dlg_msg_err_network));
					
					m_listCheckinFriendsNearInfo = null;
					makeFriendsList((LinearLayout)findViewById(R.id.LY_friends_near_list), m_listCheckinFriendsNearInfo);
				}
			});
		}
	};
	
	/**
	 * Nearby friends are not fetched on open; the list starts with a search button, or the
	 * no-friends row when the count is zero.
	 */
	private void initFriendsNearList(){
		final LinearLayout lyList = (LinearLayout)findViewById(R.id.LY_friends_near_list);
		lyList.removeAllViews();
		final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View itemView;
		if(m_friendsNum > 0){
			// 友達がいる場合のみ、「友達を見つける」ボタンを作成
			itemView = inflater.inflate(R.layout.list_item_start_friends_search, null);
			// 友達を見つける ボタンのリスナー登録
			itemView.findViewById(R.id.LY_row).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(m_ignoreClick.check()){
						LogUtil.w("Ride100days", "ignore consecutive click.");
						return;
					}else{
						// 友達検索中を作成
						lyList.removeAllViews();
						View itemView = inflater.inflate(R.layout.list_item_friends_searching, null);
						lyList.addView(itemView);
						// チェックイン近くの友達を取得
						loadFriendsNearList();
					}
				}
			});
		}else{
			// 友達がいない場合は、友達ゼロ行を表示
			itemView = inflater.inflate(R.layout.list_item_no_friends, null);
		}
		lyList.addView(itemView);
	}
	
	private void loadFriendsNearList(){
		// チェックイン近くの友達を取得
		CheckinFriendsNear cfn = new CheckinFriendsNear(m_context);
		cfn.setCallback(m_checkinFriendsNearCallback);
		int validTime = Ride100daysPref.getCheckinFriendsValidTime();
		cfn.execDetailMode(m_spotInfo.kind, m_spotInfo.id, validTime);
	}
	
	/**
	 * Shows only the first friend plus a "show others" row when there are more. For example, with
	 * 3 entries it shows entry 0 and the extra row, and tapping that row rebuilds the list with
	 * all 3; with 1 entry there is no extra row. Null or empty input shows the not-found row.
	 */
	private void makeFriendListOnlyOne(final LinearLayout lyParent, final ArrayList<CheckinFriendsInfo> cfiList){
		if(cfiList == null || cfiList.size() <= 0){
			// 該当なし
			makeFriendsList(lyParent, cfiList);
		}else{
			ArrayList<CheckinFriendsInfo> onlyOneList = new ArrayList<CheckinFriendsInfo>();
			CheckinFriendsInfo cfi = cfiList.get(0);
			onlyOneList.add(cfi);
			makeFriendsList(lyParent, onlyOneList);
			
			if(cfiList.size() != 1){
				// さらにチェックインしている友達が居るので、すべての友達一覧を表示する行
				final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				final View showOtherFriendsRow = inflater.inflate(R.layout.list_item_show_other_friends, null);
				showOtherFriendsRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// makeFriendsList clears the parent first, so the "show others" row is
						// removed when the full list is drawn.
						makeFriendsListOnUIThread(lyParent, cfiList);
					}
				});
				lyParent.addView(showOtherFriendsRow);
			}
		}
	}
	/**
	 * runOnUiThread runs the rebuild at once when called on the UI thread and posts it otherwise.
	 */
	private void makeFriendsListOnUIThread(final LinearLayout lyParent, final ArrayList<CheckinFriendsInfo> cfiList){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				makeFriendsList(lyParent, cfiList);
			}
		});
	}
	/**
	 * Always clears the parent first, so each call replaces the whole list; null and empty input
	 * both give a single not-found row.
	 */
	private void makeFriendsList(LinearLayout lyParent, ArrayList<CheckinFriendsInfo> cfiList){
		View itemView;
		lyParent.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		if(cfiList == null){
			itemView = inflater.inflate(R.layout.list_item_friends_not_found, null);
			lyParent.addView(itemView);
		}else if(cfiList.size() <= 0){
			// 該当なし
			itemView = inflater.inflate(R.layout.list_item_friends_not_found, null);
			lyParent.addView(itemView);
		}else{
			for(final CheckinFriendsInfo cfi : cfiList){
				itemView = inflater.inflate(R.layout.list_item_friend_detail, null);
				// アイコンが存在する場合は設定
				if(cfi.bitmap != null){
					ImageView iv = (ImageView)itemView.findViewById(R.id.img_picture);
					iv.setImageBitmap(cfi.bitmap);
				}
				// スクリーン名設定
				TextView tv = (TextView)itemView.findViewById(R.id.text_name);
				tv.setText(cfi.screen_name);
				// チェックイン日時設定
				tv = (TextView)itemView.findViewById(R.id.text_datetime);
				tv.setText(Ride100daysTime.getUnixtimeToFullDateTimeString(m_context, cfi.datetime));
				// スポット名設定
				tv = (TextView)itemView.findViewById(R.id.text_spot_name);
				if(cfi.spot_name != null){
					tv.setText(cfi.spot_name);
				}else{
					tv.setText(getString(R.string.common_unknown_spot));
				}
				// Names are joined with commas and no spaces, for example {"A", "B"} becomes
				// "A,B"; null means the friend was alone.
				if(cfi.together != null){
					// 一緒に設定
					tv = (TextView)itemView.findViewById(R.id.text_together);
					tv.setText(getString(R.string.common_together));
					String together = "";
					for(int tidx=0;tidx<cfi.together.length;tidx++){
						if(tidx > 0){ together += ","; }
						together += cfi.together[tidx];
					}
					tv = (TextView)itemView.findViewById(R.id.text_together_name);
					tv.setText(together);
				}else{
					// 単独
					tv = (TextView)itemView.findViewById(R.id.text_together);
					tv.setText(getString(R.string.common_alone));
					tv = (TextView)itemView.findViewById(R.id.text_together_name);
					tv.setText("");
				}
				// 行がタップされた場合
				LinearLayout ly = (LinearLayout)itemView.findViewById(R.id.LY_row);
				ly.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(m_ignoreClick.check()){
							LogUtil.w("Ride100days", "ignore consecutive click.");
							return;
						}
						// The ID must be stored first because transitionDisplay reads the field
						// rather than taking a parameter.
						m_targetUserId = cfi.user_id;
						transitionDisplay(1220);
					}
				});
				lyParent.addView(itemView);
			}
		}
	}
	
	/**
	 * OK only closes the dialog; the screen stays open.
	 */
	public void showErrDialog(String message){
		new AlertDialog.Builder(m_context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.common_error)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.create()
			.show();
	}
	/**
	 * OK and the back-key cancel both reach transitionDisplay(0), which finishes the activity, so
	 * the user cannot stay on a screen that failed to load.
	 */
	public void showErrDialogExit(String message){
		new AlertDialog.Builder(m_context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.common_error)
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					transitionDisplay(0);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {	// バックキーでキャンセルされた場合も画面終了
					transitionDisplay(0);
				}
			})
			.create()
			.show();
	}
	
	/**
	 * The dialog is created inside a posted runnable and is not cancelable, so only
	 * dismissProgressDialog removes it.
	 */
	private void showProgressDialog(final String msg){
		m_handler.post(new Runnable(){
			@Override
			public void run(){
				m_ProgressDialog = new ProgressDialog(m_context);
				m_ProgressDialog.setMessage(msg);
				m_ProgressDialog.setIndeterminate(true);
				m_ProgressDialog.setCancelable(false);
				m_ProgressDialog.show();
			}
		});
	}
	/**
	 * showProgressDialog posts to the same handler before the request is sent, and callbacks call
	 * this from runnables posted later to that queue, so by then the dialog already exists and
	 * isShowing is meaningful.
	 */
	private void dismissProgressDialog(){
		if(m_ProgressDialog != null && m_ProgressDialog.isShowing()){
			m_handler.post(new Runnable(){
				@Override
				public void run(){
					m_ProgressDialog.dismiss();
				}
			});
		}	
	}
	
	/**
	 * Only ID 0 finishes this activity; other IDs start a new screen on top, 200 uses CLEAR_TOP to
	 * return to an existing home screen, and unknown IDs are only logged.
	 */
	private void transitionDisplay(int dspID){
		Intent intent;
		switch(dspID){
		case 0:
			finish();
			break;
		case 200:
			intent = new Intent(m_context, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case 510:
		case 710:
			intent = new Intent(m_context, CiSpotSettingActivity.class);
			// Passes m_spotInfo, including any rating set by setResortRating.
			intent.putExtra("spot_info", m_spotInfo);
			startActivity(intent);
			break;
		case 1220:
			intent = new Intent(m_context, FriendInfoActivity.class);
			intent.putExtra("user_id", m_targetUserId);
			startActivity(intent);
			break;
		case 1300:
		case 1310:
			intent = new Intent(m_context, SpotDetailActivity.class);
			intent.putExtra("spot_info", m_spotInfo);
			startActivity(intent);
			break;
		default:
			LogUtil.e("Ride100days", "Unknown dspID("+dspID+")");
			break;
		}
	}
	
	/**
	 * アプリサーバ通信実行
	 */
	private void execAppServerAPI(int api_kind){
		switch(api_kind){
		case 2000:
			LogUtil.d("Ride100days", "[API-CALL]" + GetResortRatingCallback.API_NAME);
			showProgressDialog(getString(R.string.progress_msg_loading));
			int resort_id = m_spotInfo.id;
			int season_id = Ride100daysTime.getCurrentSeason();
			m_appsrvRequest.setResponseCallback(m_getResortRatingCallback);
			m_appsrvRequest.get_ResortRating(resort_id, season_id);
			break;
		default:
			LogUtil.e("Ride100days", "unknown api kind.("+api_kind+")");
			break;
		}
	}
	
	// Get_ResortRating
	private class GetResortRatingCallback extends Ride100daysResponseCallback {
		private static final String API_NAME = "get_ResortRating";
		/**
		 * Set in responseStatus and read inside the runnable posted by responseFinished.
		 */
		private boolean apiSuccessFlg;
		@Override
		public void responseStart() {
			LogUtil.d("Ride100days", "[API-R-START]"+API_NAME);
			apiSuccessFlg = false;
			m_resort = null;
		}
		@Override
		public void responseCanceled() {
			LogUtil.d("Ride100days", "[API-R-CANCEL]"+API_NAME);
			
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
				}
			});
		}
		@Override
		public void responseException(Exception e) {
			LogUtil.e("Ride100days", "[API-R-EXCEPTION]"+API_NAME+":"+e.toString());
			
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					showErrDialog(getString(R.string.dlg_msg_err_network));
				}
			});
		}
		@Override
		public void responseFinished() {
			LogUtil.d("Ride100days", "[API-R-FINISH]"+API_NAME);
			
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					if(apiSuccessFlg){
						// Cleared so the callback object starts clean for the next request.
						apiSuccessFlg = false;
						if(m_resort != null){
							setResortRating(m_resort.rating);
						}else{
							// A successful reply without resort data shows 0, which displays the
							// "not evaluated" label.
							setResortRating(0.0f);
						}
					}else{
						showErrDialog(getString(R.string.dlg_msg_err_network));
					}
				}
			});
		}
		@Override
		public void responseStatus(Ride100days_status status) {
			LogUtil.d("Ride100days", "[API-R-STATUS]"+API_NAME+":code["+status.code+"]");
			LogUtil.d("Ride100days", "[API-R-STATUS]"+API_NAME+":desc["+status.description+"]");
			
			// Status codes 0 to 999 inclusive count as success; for example -1 or 1000 leads to
			// the network error dialog in responseFinished.
			if(status.code >= 0 && status.code <= 999){
				apiSuccessFlg = true;
			}else{
				apiSuccessFlg = false;
			}
		}
		@Override
		public void responseResort(Ride100days_resort resort) {
			// Only stored here; it is displayed later in responseFinished on the handler thread.
			m_resort = resort;
		}
	};
	
}
