/*
 * Shows one season of the signed-in user's records on a single screen: counts, rankings, a
 * check-in history list and a local-hero section, with a dialog to switch between seasons from the
 * registration season to the current one. onCreate calls loadData, which builds the season labels
 * and calls makeView; makeView inflates the layout and hands over to dispTargetSeason, which is
 * also called on every later season change. In normal mode dispTargetSeason asks the app server
 * for season detail, and GetSeasonInfoDetailCallback posts the result to the UI thread. The result
 * fills the record and ranking tables and then starts a chain of check-in detail requests, one at
 * a time, that adds one row per check-in. A shared abort flag, set when leaving the screen, stops
 * late callbacks from touching the UI.
 */
package com.galveno.ride100days;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_season_info_detail;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.Bundle.CheckinDetail;
import com.galveno.ride100days.Bundle.CheckinDetailCallback;
import com.galveno.ride100days.Bundle.CheckinDetailInfo;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.localhero.LocalHeroSpotSectionMaker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for the home, tutorial, season-select and post buttons that
 * makeView wires to it.
 */
public class MySeasonActivity extends BaseActivity implements Ride100daysDef, View.OnClickListener {

	//**********************************************************
	//Intent Extra Key
	public static final String KEY_SEASON_ID = "season_id";
	
	//**********************************************************
	//UI			

	/** レコード（回数、場数） */
	LinearLayout	m_lyRecord;

	/** ランキング（回数、場数） */
	LinearLayout	m_lyRanking;

	/** CIリスト */
	LinearLayout	m_lyCiList;

	/** LocalHeroリスト */
	LocalHeroSpotSectionMaker	localHeroSpotSectionMaker;
	
	/** シーズン選択ボタン */
	Button			m_btnSelectSeason;

	/** マイレコード投稿ボタン */
	Button			m_btnMySeasonPost;

	//**********************************************************
	//WORK
	
	private Context m_context;

	/** チェックインURL */
	private String  m_checkin_url;
	
	/** UIスレッドへのポスト用 */
	Handler	m_handler = new Handler();
	/**
	 * One guard shared by the buttons, the back key and every check-in row, so a quick second tap
	 * on any of them is dropped.
	 */
	private IgnoreClick		m_ignoreClick		= new IgnoreClick();
	/** 中断判定 */
	private boolean			bAbort				= false;

	//**********************************************************
	//App Server Response
	private Ride100daysRequest						m_appsrvRequest		= new Ride100daysRequest();
	/**
	 * Reused for every season request; its success flag is cleared each time a response starts.
	 */
	private GetSeasonInfoDetailCallback				m_getSeasonInfoDetailCallback = new GetSeasonInfoDetailCallback();
	/**
	 * Stays null until a season-detail response arrives or dummy data is built, and is set back to
	 * null when each new response starts; the record, ranking and check-in views all read from it.
	 */
	private Ride100days_season_info_detail			m_seasonInfoDetail = null;

	/** CI情報詳細取得インデックス（チェックインリスト） */
	private int							m_checkin_info_idx = 0;

	/** CI情報詳細要求 */
	private CheckinDetail				m_checkinDetail = null;

	//**********************************************************
	//WORK
	/** シーズンリスト */ 
	private SparseArray<String>		m_seasons = new SparseArray<String>();
	/** ユーザ登録した時の年 */
	private int				m_regSeasonId = 0;
	/** 現在の年 */
	private int				m_nowSeasonId = 0;
	/** 指定・指定されたシーズン */
	private int				m_targetSeasonId = 0;

	/** デバッグ・ダミーデータモードか？ */
	private boolean			m_debugDummyMode = false;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		m_context = this;

        // デバッグモードの場合のみデバッグモード状態を取得
        if ( Ride100daysPref.isDebugMode() ) {
            // The dummy-data setting is read only when debug mode is on, so in a normal build
            // m_debugDummyMode stays false.
            m_debugDummyMode = Ride100daysPref.isDebugDummyDataMode();
            
            if(m_debugDummyMode){
                Toast   toast = Toast.makeText(this, "デバッグモード：ダミーデータ表示してます。", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        
        // Builds the season list and the whole screen; onCreate has no other setup.
        loadData();
		
	}
	
	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		// A tap that comes too soon after the last accepted one does nothing and is only logged.
		if( m_ignoreClick.check() ) {
			LogUtil.w("Ride100days", "ignore consecutive click.");
			return;
		}

		switch(v.getId()){
			case R.id.btn_home:            //ホーム
				// The numbers are screen IDs that transitionDisplay maps to targets: 200 home,
				// 2100 tutorial, 801 post screen.
				transitionDisplay(200);
				break;

			case R.id.btn_tutorial:     // 100日ロードの歩き方
		        transitionDisplay(2100);
		        break;

			case R.id.btn_select_season: //シーズン変更
				showSelectSeasonDialog();
				break;
				
			case R.id.btn_myseason_post://投稿(Button)
				transitionDisplay(801);
				break;
		}
		
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean bRet = false;
		// Only the key-down of BACK is handled, so the matching key-up does not trigger a second
		// transition.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if( m_ignoreClick.check() ) {
				LogUtil.w("Ride100days", "ignore consecutive click(back key).");
				return bRet;
			}
			// Aborts pending requests and finishes; the event is not passed to super, so the
			// default back handling does not run.
			transitionDisplay(0);
		} else {
			bRet = super.dispatchKeyEvent(event);
		}

		return bRet;
	}

	/**
	 * ネットワーク接続チェック
	 * @return true:接続OK / false:接続NG
	 */
	private boolean checkNetwork() {
		// When offline, the error dialog is shown here, so callers only choose the fallback view.
		boolean bConnected = Ride100daysMisc.isConnected(m_context); 
		if( !bConnected ) {
			showErrDialog(getString(R.string.dlg_msg_err_network));
		}
		return bConnected;
	}
	/**
	 * 中断
	 */
	private void doAbort() {
		// Setting the flag before cancelling lets any callback that still arrives see isAbort()
		// and skip UI work.
		bAbort = true;

		//リクエスト中断
		m_appsrvRequest.cancel();
		// A check-in chain exists only while check-in rows are loading; at other times the field
		// is null.
		if( m_checkinDetail != null ) {
			m_checkinDetail.cancel();
		}

	}
	/**
	 * 中断判定
	 * @return true:中断 / false:継続
	 */
	private boolean isAbort() {
		return bAbort;
	}

	/**
	 * データ読み込み（アクティビティからの指定値取得も）
	 */
	private void loadData() {

		//バンドルからのデータ取得 -->
		Bundle extras = getIntent().getExtras();
		// Without extras m_targetSeasonId stays 0, and makeView then shows the current season;
		// with extras but no key, the current season is the default.
		if( extras != null ) {
			// 表示するシーズンをbundleから取得
			m_targetSeasonId = extras.getInt(KEY_SEASON_ID, Ride100daysTime.getCurrentSeason());
		}

		// シーズンの取得
		m_regSeasonId = Ride100daysTime.getSeason(Ride100daysPref.getUserRegTime());	//ユーザ登録シーズン
		m_nowSeasonId = Ride100daysTime.getCurrentSeason();	//今のシーズン

		// A registration season later than the current one would give an empty season list, so the
		// screen stops here.
		if( m_nowSeasonId < m_regSeasonId ) {//今のシーズンが登録シーズンより少ない。
			//こんなことはあり得ないので
			//このエラーはダイアログを表示させて終了する。
			showErrDialogExit(getString(R.string.dlg_msg_err_unknown));
			// makeView is skipped, so the only thing shown is the error dialog, whose OK button
			// closes the activity.
			return;
		}

		// 今日を含むシーズンから登録シーズンまでをリストアップ
		for( int y = m_nowSeasonId; y >= m_regSeasonId; y-- ) {
			// Keyed by the starting year, e.g. y = 2012 gives the label "2012-2013"; the loop runs
			// from the current season down, so reg 2011 and now 2013 gives three entries.
			m_seasons.put(y, String.valueOf(y) + "-" + String.valueOf(y + 1));
		}

		//Viewの生成
		makeView();
		
	}

	/**
	 * Viewの生成
	 */
	private void makeView() {
		Ride100daysMisc.debugHeapLog(m_context, "onCreate");

		//画面生成
		setContentView(R.layout.d0800_myseason);

        // The count comes from preferences that responseSeasonInfoDetail writes only for the
        // current season, so it reflects the last load of that season.
        if (Ride100daysPref.getRidingDaysCount() >= 100) {
            ImageView ImgBackGround = (ImageView)findViewById(R.id.img_background);
            ImgBackGround.setImageResource(R.drawable.background6);
        }

		//ヘッダ画像設定
		LinearLayout titleLayout = (LinearLayout)findViewById(R.id.LY_titlebar);
		titleLayout.setBackgroundResource(R.drawable.title_myseason);
		TextView titleView = (TextView)findViewById(R.id.text_title);
		titleView.setText(getString(R.string.d0800_header_title));

		//ボタンの配線
		findViewById(R.id.btn_home).setOnClickListener(this);           //ホーム（Button）
	    findViewById(R.id.btn_tutorial).setOnClickListener(this);       // 100日ロードの歩き方
		findViewById(R.id.btn_select_season).setOnClickListener(this); //シーズン選択（Button）
		findViewById(R.id.btn_myseason_post).setOnClickListener(this);  //投稿（Button）
		// 記録・記録リスト・ボタンのリソース　取得
		m_lyRecord			= (LinearLayout)findViewById(R.id.LY_record);
		m_lyRanking			= (LinearLayout)findViewById(R.id.LY_ranking);
		m_lyCiList			= (LinearLayout)findViewById(R.id.LY_checkin_list);
		m_btnSelectSeason   = (Button)findViewById(R.id.btn_select_season);
		m_btnMySeasonPost	= (Button)findViewById(R.id.btn_myseason_post);

		// 0 means no season was passed in the intent.
		if( m_targetSeasonId != 0 ) {
			//指定されたシーズンで画面表示
			dispTargetSeason(m_targetSeasonId);
		} else {
			//カレントシーズンで画面表示
			dispTargetSeason(m_nowSeasonId);
		}
	}
	/**
	 * 指定したシーズンの内容で画面表示
	 */
	private void dispTargetSeason(int targetSeasonId) {

		// Stored before the request is sent, because execAppServerAPI reads the season ID from
		// this field.
		m_targetSeasonId = targetSeasonId;
		
        // 年度のキャプション GO!
        TextView captionView = (TextView)findViewById(R.id.text_season_caption);
        // The label is looked up in m_seasons, which holds only seasons from registration to now.
        captionView.setText(String.format(getString(R.string.d0800_season_caption), m_seasons.get(m_targetSeasonId)));
		
		//カレントシーズン以外だったら投稿できないようにする
		if( m_targetSeasonId == m_nowSeasonId ) {
			// Posting is offered only for the current season; for past seasons the button is
			// hidden but still takes up its space.
			findViewById(R.id.btn_myseason_post).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btn_myseason_post).setVisibility(View.INVISIBLE);
		}
		
		if (m_debugDummyMode) {
			// Fixed values stand in for a server response so the layout can be checked without a
			// network.
			m_seasonInfoDetail = new Ride100days_season_info_detail();
			m_seasonInfoDetail.days_count    = 2;
			m_seasonInfoDetail.resort_count  = 2;
			m_seasonInfoDetail.dealer_count  = 2;
			m_seasonInfoDetail.days_ranking  = 7;
			m_seasonInfoDetail.resort_ranking = 7;
			m_seasonInfoDetail.dealer_ranking = 4;
			
			makeRecordList();
			makeRankingList();
			
			FriendsDb friendsDb = new FriendsDb(m_context);
			// 実データと同じく「読み込み中」の行の上に並べる
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_lyCiList.removeAllViews();
			// addCiList inserts each row before the last child, so a placeholder row is added
			// first to act as that last child and removed once the rows are in.
			m_lyCiList.addView(inflater.inflate(R.layout.list_item_data_loading, null));
			CheckinDetailInfo cdi = new CheckinDetailInfo();
			cdi.spot_name = "アルツ磐梯";
			cdi.datetime = Date.parse("2011/11/02 13:06:00");
			cdi.together = new String[] {friendsDb.getScreenName(2L), friendsDb.getScreenName(3L)};	
			addCiList(cdi);
			CheckinDetailInfo cdi2 = new CheckinDetailInfo();
			cdi2.spot_name = "湯沢高原";
			cdi2.datetime = Date.parse("2011/11/01 08:15:00");
			cdi2.together = null;
			addCiList(cdi2);
			// After both rows are added, the last child is the placeholder, so removing it leaves
			// only the two dummy rows.
			m_lyCiList.removeViewAt(m_lyCiList.getChildCount() - 1);	//プログレスバーを消す
		} else {
        // 記録・記録リスト・ボタンを読み込み　GO!
		// （通信環境があれば読み込む）
			if( checkNetwork() ) {		//ネットワークに接続している？
				// The screen is filled later, on the UI thread, by GetSeasonInfoDetailCallback.
				loadSeasonInfoDetail(); //シーズン情報取得（記録・記録リストを読み込み）
			} else {
				// Offline, the tables are left empty, the list shows the no-check-in row and the
				// season button stays usable.
				initSeasonInfoDetail(); //記録・記録リスト・ボタンを初期化
				dispNoCheckin();        //記録リストの「チェックなし」を表示
			}
		}
        
        // Rebuilt on every season change, for the same user and season.
        localHeroSpotSectionMaker = new LocalHeroSpotSectionMaker(this);
        localHeroSpotSectionMaker.makeRows(Ride100daysPref.getTwitterUserID(), targetSeasonId);
	}

	/**
	 * 記録・記録リスト・ボタンの情報をリセットする（初期化）
	 */
	private void initSeasonInfoDetail() {

		// Clears all three sections, then sets the buttons to their idle state: season switch on,
		// posting off until a load succeeds.
		m_lyRecord.removeAllViews();	// 記録を全削除
		m_lyRanking.removeAllViews();   // ランキングを全削除
		m_lyCiList.removeAllViews();	// 記録リストを全削除
		m_btnSelectSeason.setEnabled(true);	//ボタン: 「表示年変更」=有効 
		m_btnMySeasonPost.setEnabled(false);//ボタン：「マイレコード投稿」=無効

	}
	/**
	 * シーズン情報詳細読み込み
	 */
	private void loadSeasonInfoDetail() {

		// A chain still loading rows for the previous season is detached and cancelled, so its
		// rows never land in the new list.
		if( m_checkinDetail != null ) {
			m_checkinDetail.setCallback(null);
			m_checkinDetail.cancel();
			m_checkinDetail = null;
		}

		// 記録部分を初期化
		initSeasonInfoDetail();

		// 「読み込み中」の View をいれる
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each section shows a loading row until the response replaces it.
		m_lyRecord.addView(inflater.inflate(R.layout.list_item_data_loading, null));
		m_lyRanking.addView(inflater.inflate(R.layout.list_item_data_loading, null));
		m_lyCiList.addView(inflater.inflate(R.layout.list_item_data_loading, null));
		// Both buttons stay off until responseFinished reports success, so the season cannot
		// change mid-request and posting cannot start without counts.
		m_btnSelectSeason.setEnabled(false); //ボタン: 「表示年変更」=無効 
		m_btnMySeasonPost.setEnabled(false); //ボタン：「マイレコード投稿」=無効		
		// 情報詳細読み込み（#5001シーズン情報詳細取得）
		execAppServerAPI(5001);
	}

	/**
	 * チェックインリスト読み込み( CI情報詳細読み込み)
	 * */
	private void loadCheckinDetail() {

		// チェックインリストをクリーン
		m_lyCiList.removeAllViews();

		// Any of these three cases, null detail, null list or empty list, ends in the single
		// no-check-in row.
		if(m_seasonInfoDetail == null){
			//エラーが発生
			dispNoCheckin();
		}
		else if(m_seasonInfoDetail.checkin == null){
			//チェックインなし
			dispNoCheckin();
		}
		else if(m_seasonInfoDetail.checkin.size() <= 0){
			//チェックインなし
			dispNoCheckin();
		}
		else{
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The loading row stays last while rows are inserted above it and is removed when the
			// chain ends.
			m_lyCiList.addView(inflater.inflate(R.layout.list_item_data_loading, null));
			
			// CIリストの取得処理
			m_checkin_info_idx = 0;
			// Requests run one at a time: each completion starts the next, and m_checkin_info_idx
			// always points at the next entry to request.
			m_checkinDetail = new CheckinDetail(m_context);
			m_checkinDetail.setCallback(new CheckinDetailCallback() {
				@Override
				public void responseCompleted(final CheckinDetailInfo checkinDetailInfo) {
					// After doAbort, results are only logged.
					if(isAbort()){
						LogUtil.d("Ride100days", "CheckinDetail aborted.");
					} else {
						// The callback may run off the UI thread, so view changes are posted; the
						// null check inside drops results from a chain that loadSeasonInfoDetail
						// already stopped.
						m_handler.post(new Runnable(){
							@Override
							public void run() {
								// 別シーズンの読み込みで止めた連鎖の結果は捨てる
								if( m_checkinDetail == null ) {
									return;
								}

								//読み込んだCIをリストに反映
								addCiList(checkinDetailInfo);

								//読み込み完了していないCIがある
								if( m_checkin_info_idx < m_seasonInfoDetail.checkin.size() ) {
									//次を開始
									m_checkinDetail.exec(m_seasonInfoDetail.checkin.get(m_checkin_info_idx).checkin_id);
									// Example with two check-ins: the first exec makes the index
									// 1; the first completion adds a row, requests entry 1 and
									// makes it 2; the second completion adds a row, finds 2 is not
									// below 2, and removes the loading row.
									m_checkin_info_idx++;
								//読み込み完了済み
								} else {
									// The loading row is the last child, so this removes it and
									// leaves only the check-in rows.
									m_lyCiList.removeViewAt(m_lyCiList.getChildCount() - 1);	//プログレスバーを消す
									m_checkinDetail = null;
								}
							}
						});
					}
				}

				@Override
				public void responseCanceled() {
					// On cancel, the loading row is removed and the field cleared, whether or not
					// the screen is being left.
					m_lyCiList.removeViewAt(m_lyCiList.getChildCount() - 1);	//プログレスバーを消す
					m_checkinDetail = null;
				}
	
				@Override
				public void responseError() {
					// After an abort the error is only logged; otherwise the rows loaded so far
					// stay, the loading row goes and a network error is shown.
					if(isAbort()){
						LogUtil.d("Ride100days", "CheckinDetail aborted.");
					} else {
						m_lyCiList.removeViewAt(m_lyCiList.getChildCount() - 1);	//プログレスバーを消す
						m_checkinDetail = null;
						showErrDialog(getString(R.string.dlg_msg_err_network));
					}
				}
	
			});
			
			// Starts the chain with entry 0; later entries are requested from responseCompleted.
			m_checkinDetail.exec(m_seasonInfoDetail.checkin.get(m_checkin_info_idx).checkin_id);
			m_checkin_info_idx++;
		}
	}

	/**
	 * 「チェックインなし」の表示
	 * */
	private void dispNoCheckin(){

		// Replaces any loading or partial rows with the single no-check-in row.
		m_lyCiList.removeAllViews();	//記録リストを全削除

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(R.layout.list_item_no_checkin, null);
		m_lyCiList.addView(convertView);
	}
	
	/**
	 * チェックインリストに追加する
	 * @param cdi チェックイン情報
	 */
	private void addCiList(CheckinDetailInfo cdi){
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(R.layout.list_item_checkin, null);
		
		// Season-record and local-hero entries show a fixed label in the secondary color in place
		// of the spot name, with blank companion fields.
		if( cdi.spot_kind == SpotKind.seasonrecord ) {
			TextView datetimeView = (TextView)convertView.findViewById(R.id.text_datetime);
			datetimeView.setText(Ride100daysTime.getUnixtimeToFullDateTimeString(m_context, cdi.datetime));
			datetimeView.setTextColor(getResources().getColor(R.color.secondary_text_color));
			TextView spotNameView = (TextView)convertView.findViewById(R.id.text_spot_name);
			spotNameView.setText(getString(R.string.common_season_record_entry));
			spotNameView.setTextColor(getResources().getColor(R.color.secondary_text_color));
			TextView togetherView = (TextView)convertView.findViewById(R.id.text_together);
			togetherView.setText("");
			TextView togetherNameView = (TextView)convertView.findViewById(R.id.text_together_name);
			togetherNameView.setText("");
		} else if( cdi.spot_kind == SpotKind.localheroreport ) {
			TextView datetimeView = (TextView)convertView.findViewById(R.id.text_datetime);
			datetimeView.setText(Ride100daysTime.getUnixtimeToFullDateTimeString(m_context, cdi.datetime));
			datetimeView.setTextColor(getResources().getColor(R.color.secondary_text_color));
			TextView spotNameView = (TextView)convertView.findViewById(R.id.text_spot_name);
			spotNameView.setText(getString(R.string.common_local_hero_report));
			spotNameView.setTextColor(getResources().getColor(R.color.secondary_text_color));
			TextView togetherView = (TextView)convertView.findViewById(R.id.text_together);
			togetherView.setText("");
			TextView togetherNameView = (TextView)convertView.findViewById(R.id.text_together_name);
			togetherNameView.setText("");
		} else {
			TextView datetimeView = (TextView)convertView.findViewById(R.id.text_datetime);
			datetimeView.setText(Ride100daysTime.getUnixtimeToFullDateTimeString(m_context, cdi.datetime));
			TextView spotNameView = (TextView)convertView.findViewById(R.id.text_spot_name);
			spotNameView.setText(cdi.spot_name);
			TextView togetherView = (TextView)convertView.findViewById(R.id.text_together);
			// Null means the user was alone; otherwise the names are joined with commas, e.g.
			// {"A", "B"} gives "A,B".
			if (cdi.together != null) {
				togetherView.setText(getString(R.string.common_together));
				String together = "";
				for (int tidx = 0; tidx < cdi.together.length; tidx++) {
					if (tidx > 0) {
						together += ",";
					}
					together += cdi.together[tidx];
				}
				TextView togetherNameView = (TextView)convertView.findViewById(R.id.text_together_name);
				togetherNameView.setText(together);
			} else {
				togetherView.setText(getString(R.string.common_alone));
				TextView togetherNameView = (TextView)convertView.findViewById(R.id.text_together_name);
				togetherNameView.setText("");
			}
		}
		
		// The row tap goes through the same guard as the buttons.
		convertView.findViewById(R.id.LY_row).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( m_ignoreClick.check() ) {
					LogUtil.w("Ride100days", "ignore consecutive click.");
					return;
				}
				// The URL is stored in a field because transitionDisplay(2000) reads it from there
				// when it builds the web view intent.
				m_checkin_url  = cdi.checkin_url;	//チェックインURLを取得
				transitionDisplay(2000);
			}

		});
		
		// Inserts before the last child, which must be the loading row; with children [loading],
		// idx is 0 and the new row goes on top of it.
		int idx = m_lyCiList.getChildCount() - 1;
		m_lyCiList.addView(convertView, idx);	//プログレスバーの手前に追加

	}
	/**
	 * マイレコード（回数記録）をリスト表示
	 */	
	private void makeRecordList() {
		// 全て消す。
		m_lyRecord.removeAllViews();
		// With no detail the section stays empty.
		if(m_seasonInfoDetail != null){
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.table_personal_record, null);
	
			TextView daysView = (TextView)view.findViewById(R.id.text_record_ci_days);
			daysView.setText(String.valueOf(m_seasonInfoDetail.days_count));
			TextView resortsView = (TextView)view.findViewById(R.id.text_record_ci_resorts);
			resortsView.setText(String.valueOf(m_seasonInfoDetail.resort_count));
			TextView dealerView = (TextView)view.findViewById(R.id.text_record_ci_dealer);
			dealerView.setText(String.valueOf(m_seasonInfoDetail.dealer_count));
			
			m_lyRecord.addView(view);
		}
	}
	/**
	 * マイランキング（記録ランキング）をリスト表示
	 */
	private void makeRankingList() {
		// 全て消す。
		m_lyRanking.removeAllViews();
		// Same pattern as makeRecordList, but for the three ranking values.
		if(m_seasonInfoDetail != null){
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.table_personal_ranking, null);
	
			TextView daysView = (TextView)view.findViewById(R.id.text_ranking_ci_days);
			daysView.setText(String.valueOf(m_seasonInfoDetail.days_ranking));
			TextView resortsView = (TextView)view.findViewById(R.id.text_ranking_ci_resorts);
			resortsView.setText(String.valueOf(m_seasonInfoDetail.resort_ranking));
			TextView dealerView = (TextView)view.findViewById(R.id.text_ranking_ci_dealer);
			dealerView.setText(String.valueOf(m_seasonInfoDetail.dealer_ranking));
			
			m_lyRanking.addView(view);
		}
	}
	/**
	 * シーズン選択ダイアログ表示
	 */
	private void showSelectSeasonDialog() {

		// 年度選択ボタン用のダイアログ
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.d0800_btn_select_season);

		// 登録年から今年までを選択肢に入れる。
		List<String> seasonList = new ArrayList<String>();
		// Same order as the labels in m_seasons, newest first, so list position 0 is the current
		// season.
		for( int y = m_nowSeasonId; y >= m_regSeasonId; y-- ) {
			seasonList.add(m_seasons.get(y));
		}

		SeasonSelectionListener listener = new SeasonSelectionListener();

		ListView listView = new ListView(this);
		listView.setBackgroundResource(R.color.default_bg_color);
		ArrayAdapter<String> listAdaptor = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, seasonList);
		listView.setAdapter(listAdaptor);
		listView.setOnItemClickListener(listener);

		alertDialogBuilder.setView(listView);

		AlertDialog dialog = alertDialogBuilder.create();
		// The listener needs the dialog to dismiss it, and the dialog exists only after create, so
		// it is passed in afterwards.
		listener.setDialog(dialog);
		dialog.show();

	}

	class SeasonSelectionListener implements AdapterView.OnItemClickListener {
		private AlertDialog dialog = null;

		public AlertDialog getDialog() {
			return dialog;
		}

		public void setDialog(AlertDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			dialog.dismiss();
			// Position counts back from the current season, e.g. now 2013 and position 2 gives
			// season 2011.
			dispTargetSeason(m_nowSeasonId - position);
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the post screen (801) triggers a reload of the current
		// season, so the new counts show.
		if( resultCode == RESULT_OK ) {
			switch(requestCode) {
				case 801:
					//カレントシーズン表示へ
					dispTargetSeason(m_nowSeasonId);
					break;
			}
		}
	}

	/**
	 * エラーダイアログ表示
	 * @param message	メッセージ
	 */
	public void showErrDialog(String message) {

		// The OK button only closes the dialog and the screen stays as it is.
		new AlertDialog.Builder(m_context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.common_error)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.create()
		.show();

	}

	/**
	 * エラーダイアログ表示して終了
	 * @param message	メッセージ
	 */
	public void showErrDialogExit(String message) {

		// Not cancelable, so OK is the only way out, and it finishes the activity.
		new AlertDialog.Builder(m_context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.common_error)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				transitionDisplay(0);
			}

		} )
		.create()
		.show();

	}

	/**
	 * 画面遷移
	 * @param dspID  遷移先ID
	 */
	private void transitionDisplay(int dspID){

		Intent intent;
		switch(dspID){
		case 2000: //WEBV-URL
			// WEBVIEW アクティビティを呼び出す
			intent = new Intent(m_context, WebViewActivity.class);
			// 800 is passed as the ID of the screen the user came from.
			intent.putExtra("last_disp_id", 800);
			intent.putExtra("url", m_checkin_url);
			startActivity(intent);	
			break;
		case 200:            //ホーム
			doAbort();
        	intent = new Intent(m_context, HomeActivity.class);
			// CLEAR_TOP returns to an existing home activity in the task and clears the screens
			// above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
			break;
		case 2100:     // 100日ロードの歩き方
            intent = new Intent(m_context, TutorialActivity.class);

            intent.putExtra("last_disp_id", 800);
            startActivity(intent);
            break;
		case 801:   //投稿
        	intent = new Intent(m_context, CiSpotPostActivity.class);
        	// The counts come from the season detail that is loaded; the post button is enabled
        	// only after a successful load of the current season.
        	intent.putExtra("last_disp_id", 800);
        	// 表示中のシーズンでの記録を渡す
        	intent.putExtra("resort_cnt",  m_seasonInfoDetail.resort_count);
    		intent.putExtra("riding_cnt",  m_seasonInfoDetail.days_count);
        	// The result comes back in onActivityResult with request code 801.
        	startActivityForResult(intent, 801);
			break;
		case 0://終了
			// Pending requests are cancelled before finishing, so their callbacks skip the UI.
			doAbort();
			finish();
			break;
		default:
			LogUtil.e("Ride100days", "Unknown dspID(" + dspID + ")");
			break;
		}

	}

	/**
	 * APIサーバリクエスト発行
	 * @param api_kind		API種別
	 */
	private void execAppServerAPI(int api_kind){
				
		switch(api_kind){
			case 5001://#5001シーズン情報詳細取得
				LogUtil.d("Ride100days", "[API-CALL]get_SeasonInfoDetail");
				
				// The request uses the season held in m_targetSeasonId, which dispTargetSeason
				// sets first.
				long user_id     = Ride100daysPref.getTwitterUserID(); 
				int seasonId = m_targetSeasonId;
				
				m_appsrvRequest.setResponseCallback(m_getSeasonInfoDetailCallback);
				m_appsrvRequest.get_SeasonInfoDetail(user_id, seasonId);
				break;
			default:
				LogUtil.e("Ride100days", "unknown api kind.(" + api_kind + ")");
			break;
		}

	}

	/**
	 * シーズン情報詳細応答
	 */
	private class GetSeasonInfoDetailCallback extends Ride100daysResponseCallback {

		/**
		 * Used only as a prefix in log lines.
		 */
		private static final String API_NAME = "get_SeasonInfoDetail";

		// API成功フラグ
		private boolean apiSuccessFlg;

		@Override
		public void responseStart() {
			LogUtil.d("Ride100days", "[API-R-START]"+API_NAME);

			// フラグを初期化
			apiSuccessFlg = false;
			// Clearing the detail here keeps an older result from being shown if this response has
			// no detail.
			m_seasonInfoDetail = null;

		}

		@Override
		public void responseCanceled() {
			LogUtil.d("Ride100days", "[API-R-CANCEL]"+API_NAME);
		}

		@Override
		public void responseException(Exception e) {
			LogUtil.e("Ride100days", "[API-R-EXCEPTION]"+API_NAME+":" + e.toString());
			// After an abort, the exception is only logged.
			if(isAbort()){
				LogUtil.d("Ride100days", "[API-R-EXCEPTION]"+API_NAME+":aborted.");
			}else{
				// エラー時の処理
				m_handler.post(new Runnable(){
					@Override
					public void run() {
						initSeasonInfoDetail(); 	             //記録・記録リスト・ボタンを初期化
						dispNoCheckin();                         //記録リストの「チェックなし」を表示	
						showErrDialog(getString(R.string.dlg_msg_err_network));
					}
				});
			}
		}

		@Override
		public void responseFinished() {
			LogUtil.d("Ride100days", "[API-R-FINISH]"+API_NAME);
			if(isAbort()){
				LogUtil.d("Ride100days", "[API-R-FINISH]"+API_NAME+":aborted.");
			}else{
				m_handler.post(new Runnable(){
					@Override
					public void run() {
						// The flag is set by responseStatus; without a success status the screen
						// falls back to empty tables and the no-check-in row, and shows a network
						// error.
						if(apiSuccessFlg) {
							//フラグをもとに戻す
							apiSuccessFlg = false;
							m_btnSelectSeason.setEnabled(true);	//ボタン: 「表示年変更」=有効 
							m_btnMySeasonPost.setEnabled(true);	//ボタン：「マイレコード投稿」=有効
							
							// 記録を貼り付け
							makeRecordList();
							// ランキングを貼り付け
							makeRankingList();
							// チェックイン記録リストをセット
							loadCheckinDetail();
						} else {
							initSeasonInfoDetail(); 	             //記録・記録リスト・ボタンを初期化
							dispNoCheckin();                         //記録リストの「チェックなし」を表示
							showErrDialog(getString(R.string.dlg_msg_err_network));
						}
					}
				});
			}
		}

		@Override
		public void responseStatus(Ride100days_status status) {

			LogUtil.d("Ride100days", "[API-R-STATUS]"+API_NAME+":code[" + status.code + "]");
			LogUtil.d("Ride100days", "[API-R-STATUS]"+API_NAME+":desc[" + status.description + "]");
			// Codes 0 to 999 count as success; negative codes and codes of 1000 or more count as
			// failure.
			if(status.code >= 0 && status.code <= 999) {
				//API成功
				apiSuccessFlg = true;
			} else {
				//API失敗
				apiSuccessFlg = false;
			}

		}

		@Override
		public void responseSeasonInfoDetail(Ride100days_season_info_detail seasonInfoDetail) {
			// Stored here but drawn later in responseFinished, once the status is known.
			m_seasonInfoDetail = seasonInfoDetail;
			if( m_targetSeasonId == m_nowSeasonId ) {
				 //カレントシーズンだったらSharedPreferenceにも情報を記録しておく
				Ride100daysPref.setSeasonInfoValid(true);
				// Only current-season figures are saved, so viewing a past season never overwrites
				// the stored counts that makeView checks for the 100-day background.
				Ride100daysPref.setRidingDaysCount(seasonInfoDetail.days_count);
				Ride100daysPref.setCheckinResortCount(seasonInfoDetail.resort_count);
			}
		}

	}

}
