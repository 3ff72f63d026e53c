/*
 * Finds friends who checked in at spots near a given spot and delivers them to a
 * CheckinFriendsNearCallback. exec starts a worker thread that walks m_phase through a fixed
 * sequence: load up to ten nearby spots from SpotDb, ask the server for each spot's checked-in
 * friends until ten are gathered or the spots run out, fill in spot names, screen names and
 * bitmaps locally, fetch each check-in's details, then sort newest first. Server responses resume
 * the sequence through m_handler, and nextPhase starts a new thread whenever it is not called on
 * the current worker. Results, cancellations and failures are all posted back through m_handler.
 */
package com.galveno.ride100days.Bundle;

import android.content.Context;
import android.os.Handler;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_checkin_info_get;
import com.galveno.Ride100daysApiV1.Ride100days_friends_checkin_friends;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.Util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * CheckinFriendsNear
 * 指定スポット周辺チェックイン情報
 */
public class CheckinFriendsNear implements Ride100daysDef {
	private static final String TAG = "CheckinFriendsNear";

	/**
	 * Nearby spots kept after the target spot itself is dropped; this also bounds how many
	 * get_CheckinFriends requests one run can send.
	 */
	private static final int MAX_NEAR_SPOT_NUM = 10;
	/**
	 * Radius passed to getSpotInArea around the target spot's lat/lon.
	 */
	private static final int MAX_SPOT_SEARCH_RANGE = 100000;

	// チェックイン取得上限人数
	private static final int MAX_CHECKIN_FIRENDS_NUM = 10;
	
	private static int FUNC_KIND_DETAIL = 1;
	
	//--- メンバ変数
	// コンテキスト
	private Context m_context;
	// ハンドラ
	Handler m_handler = new Handler();
	// スレッド
	private Thread m_thread = null;
	// コールバック
	CheckinFriendsNearCallback m_callback = null;
	// キャンセル要求有無
	private boolean m_bCancel = false;
	// 周辺スポット
	private ArrayList<SpotInfo> m_siList = null;
	// アプリケーションサーバリクエスト
	private Ride100daysRequest m_appsrvRequest = new Ride100daysRequest();
	// API
	// チェックイン女子取得API用コールバック
	private GetCheckinFriendsCallback m_getCheckinFriendsCallback = new GetCheckinFriendsCallback();
	// チェックイン情報取得API用コールバック
	private GetCheckinInfoCallback m_getCheckinInfoCallback = new GetCheckinInfoCallback();
	// チェックイン女子APIで取得したのリスト
	private ArrayList<Ride100days_friends_checkin_friends> m_listCheckinFriends;
	// 対象スポットアイテム
	private SpotInfo m_targetSpotInfo;
	// 対象チェックイン女子アイテム
	private CheckinFriendsInfo m_targetCheckinFriendsInfo;
	
	// ユーザID
	private long m_user_id = 0;
	// シーズンID
	private int m_season_id = 0;

	// SPOTID
	private int m_spot_id = 0;
	
	// SPOT種別
	private SpotKind m_spot_kind;
	
	// 有効時間
	private int m_valid_time = 0;
	
	// SPOT配列Index
	private int m_spot_info_idx = 0;
	// チェックイン配列Index
	private int m_checkin_info_idx = 0;
	
	// 取得したチェックイン女子リスト
	private ArrayList<CheckinFriendsInfo> m_listCheckinFriendsInfo = null;

	// 現在のフェーズ
	private int m_phase = 0;

	//--- メソッド
	// コンストラクタ
	public CheckinFriendsNear(Context context){
		m_context = context;
	}
	// コールバック設定
	public void setCallback(CheckinFriendsNearCallback callback){
		// The callback may stay null; each posted delivery checks it before calling.
		m_callback = callback;		
	}
	// READ関数
	public void execDetailMode(SpotKind spot_kind, int spot_id, int valid_time){
		// valid_time is forwarded unchanged to every get_CheckinFriends request of the run.
		exec(FUNC_KIND_DETAIL, spot_kind, spot_id, valid_time);
	}
	// キャンセル
	public void cancel() {
		// The flag is checked only when execCurrentPhase enters a phase, so work already inside a
		// phase keeps going; m_appsrvRequest.cancel() is what acts on an outstanding server
		// request.
		m_bCancel = true;
		//スレッド終了処理はしない
		//自然消滅させる
		m_appsrvRequest.cancel();
	}
	
	private void exec(int func_kind, SpotKind spot_kind, int spot_id, int valid_time) {
		// Only one run at a time: a live worker makes the new request fail through the callback
		// instead of starting a second thread.
		if (m_thread != null && m_thread.isAlive()){
			LogUtil.e(TAG, "already running...");
			callbackFailed();
			return;
		}

		// キャンセルフラグ初期化
		m_bCancel = false;
		// フェーズ初期化
		m_phase = 0;
		
		//****************
		// twitter user id取得
		//****************
		m_user_id = Ride100daysPref.getTwitterUserID();
		// A zero id fails the run before any thread is started.
		if (m_user_id == 0){
			LogUtil.e(TAG, "twitter user id is 0");
			callbackFailed();
			return;
		}
		
		//****************
		// season id
		//****************
		m_season_id = Ride100daysTime.getCurrentSeason();

		m_spot_kind = spot_kind;

		//****************
		// spot id
		//****************
		m_spot_id = spot_id;

		// 有効時間
		m_valid_time = valid_time;
		
		//****************
		// twitter連携可否
		//****************
		if (!Ride100daysPref.isTwitterSync()){
			// Without sync the run jumps to phase 2 with an empty list, which phase 2 completes at
			// once without touching the spot database or the server.
			LogUtil.w(TAG, "twitter sync failed status.-->return blank list.");
			m_listCheckinFriendsInfo = new ArrayList<CheckinFriendsInfo>();
			m_phase = 2;
		}

		//****************
		// スレッド起動
		//****************
		m_thread = new Thread(new Runnable(){
			@Override
			public void run() {
				execCurrentPhase();
			}
		});
		m_thread.start();
	}
	
	/**
	 * On the worker thread the next phase runs on the current thread; otherwise, as when called
	 * from a handler-posted response, a new thread is started for it.
	 */
	private void nextPhase(){

		// 次フェーズを呼び出す
		if (Thread.currentThread() == m_thread){
			// Continues inline on the worker, so phases 0 to 1 and 2 to 3 share one thread.
			m_phase++;
			execCurrentPhase();
			return;
		}
		// スレッド自体終了していたら新規スレッドにて次フェーズ処理実行
		m_thread = new Thread(new Runnable(){
			@Override
			public void run() {
				// Reached when called from a handler-posted response (the end of phase 1 or 3), so
				// the following phase's database and request work runs off the handler's thread.
				m_phase++;
				execCurrentPhase();
			}
		});
		m_thread.start();
	}
	
	//-----------------------------------------------------------------
	// 各種処理実行(フェーズ別)
	//-----------------------------------------------------------------
	private void execCurrentPhase(){
		
		// キャンセルされた場合のチェック
		if (m_bCancel){
			// Every phase entry, including those resumed after a server response, honours cancel()
			// here.
			callbackCanceled();
			return;
		}

		switch (m_phase) {
		//-------------------------------------
		// 最初
		//-------------------------------------
		case 0:
			
			LogUtil.d(TAG, "START[" + m_phase + "]: get near spot.");

			// 近隣スポット取得
			m_siList = getNearSpot(m_spot_kind, m_spot_id);
			// A missing target spot, a null area result or a database error all come back as null
			// and end the run as a failure.
			if (m_siList == null) {
				callbackFailed();
				return;
			}
			
			// 次フェーズへ移行
			nextPhase();
			
			break;

		//-------------------------------------
		// 周辺スポットリスト検索
		//-------------------------------------
		case 1:

			LogUtil.d(TAG, "START[" + m_phase + "]: search check-in friends.");

			// index
			m_spot_info_idx = 0;
			// New list per run; entries then accumulate across all per-spot responses.
			m_listCheckinFriendsInfo = new ArrayList<CheckinFriendsInfo>();
			
			// 近隣スポットが無い場合は0件で終了
			if (m_siList.isEmpty()){
				// With no nearby spots the run completes with an empty list and skips the later
				// phases.
				callbackCompleted();
				break;
			}

			// APIコール(0番indexから順に)
			execAppServerAPI(3003);

			// Phase 1 ends without calling nextPhase; GetCheckinFriendsCallback advances the phase
			// once it stops requesting.
			break;

		//-------------------------------------
		// ローカルDB
		//-------------------------------------
		case 2:

			// 0件の場合は何もしない
			if (m_listCheckinFriendsInfo.size() <= 0){
				// 最終処理
				callbackCompleted();
				break;
			}

			LogUtil.d(TAG, "START[" + m_phase + "]: local db.");

			// スポット名
			for (CheckinFriendsInfo cfi_item : m_listCheckinFriendsInfo){
				for (SpotInfo si_item : m_siList){
					// The match needs both kind and id; an entry with no match keeps its existing
					// spot_name.
					if (cfi_item.spot_kind == si_item.kind && cfi_item.spot_id == si_item.id){
						cfi_item.spot_name = si_item.name;
					}
				}
			}

			// 友達のscreen_name取得
			FriendsDb f_db = new FriendsDb(m_context);
			for (CheckinFriendsInfo cfi_item : m_listCheckinFriendsInfo){
				// Replaces the screen_name copied from the server response with the FriendsDb
				// value, and loads the bitmap that was preset to null.
				cfi_item.screen_name = f_db.getScreenName(cfi_item.user_id);
				cfi_item.bitmap = f_db.getBitmap(cfi_item.user_id);
			}
			
			// 次フェーズへ移行
			nextPhase();

			break;

		//-------------------------------------
		// チェックイン女子に対するチェックイン情報取得
		//-------------------------------------
		case 3:

			// index
			m_checkin_info_idx = 0;
			// APIコール
			execAppServerAPI(3000);

			// The list is non-empty here because phase 2 completes early on zero entries;
			// GetCheckinInfoCallback loops over every entry and calls nextPhase after the last.
			break;

		//-------------------------------------
		// 最終処理
		//-------------------------------------
		case 4:
			// ソート（降順）
			Collections.sort(m_listCheckinFriendsInfo, new CheckinFriendsInfoComparator());
			// 最終処理
			callbackCompleted();
			
			// Newest check-in first: datetime values 100 and 200 end up ordered 200, 100.
			break;
		default:
			break;
		}
	}
	
	//----------------------------
	// 近隣スポット取得
	//----------------------------
	private ArrayList<SpotInfo> getNearSpot(SpotKind spotkind, int spotId) {

		ArrayList<SpotInfo> ret_array = null;

		SpotDb spotdb = new SpotDb(m_context);

		try{
			spotdb.openDatabase();

			// 指定スポット取得
			SpotInfo target_spot = spotdb.getSpotInfo(spotkind, spotId);
	
			if (target_spot == null){
				spotdb.closeDatabase();
				return null;
			}
			
			// 指定範囲内のスポットリスト取得
			ret_array = spotdb.getSpotInArea(target_spot.lat, target_spot.lon, MAX_SPOT_SEARCH_RANGE);
			
			// 該当なし
			if (ret_array == null){
				spotdb.closeDatabase();
				// Otherwise the first entry is dropped as the target spot itself; an empty list
				// makes that remove(0) throw, which the catch turns into null.
				return null;
			}
	
			// 始まりは指定スポット自身
			ret_array.remove(0);
			
			// MAX件数分
			while (ret_array.size() > MAX_NEAR_SPOT_NUM){
				// Removing index 10 repeatedly trims the tail: 14 entries lose indices 10 to 13
				// one at a time, leaving the first 10 in the order the database returned them.
				ret_array.remove(MAX_NEAR_SPOT_NUM);
			}
			
			spotdb.closeDatabase();
		}
		catch (Exception e) {
			spotdb.closeDatabase();
			return null;
		}

		return ret_array;
	}
	//----------------------------
	// SPOT種別変換
	//----------------------------
	private SpotKind cnvSpotKindEnum(int spot_kind){
		SpotKind spot_kind_enum;

		// 種別変換
		if (spot_kind == SpotKind.dealer.getValue()){
			// Any value other than dealer's, including unknown ones, maps to resort.
			spot_kind_enum = SpotKind.dealer;
		}
		else{
			spot_kind_enum = SpotKind.resort;
		}
		
		return spot_kind_enum;
	}
	//----------------------------
	// 完了
	//----------------------------
	private void callbackCompleted(){
		// Posted so the callback runs on the looper of the thread that created m_handler; the list
		// is read when the post runs, not when it is queued.
		m_handler.post(new Runnable(){
			@Override
			public void run() {
				LogUtil.d(TAG, "Callback: completed.");
				if (m_callback != null){
					m_callback.responseCompleted(m_listCheckinFriendsInfo);
				}
			}
		});
	}

	//----------------------------
	// キャンセル
	//----------------------------
	private void callbackCanceled(){
		m_handler.post(new Runnable(){
			@Override
			public void run() {
				LogUtil.d(TAG, "Callback: canceled.");
				if (m_callback != null){
					m_callback.responseCanceled();
				}
			}
		});
	}
	//----------------------------
	// 失敗
	//----------------------------
	private void callbackFailed(){
		m_handler.post(new Runnable(){
			@Override
			public void run() {
				LogUtil.e(TAG, "Callback: failed.(phase=" + m_phase + ")");
				if (m_callback != null){
					m_callback.responseError();
				}
			}
		});
	}
	
	//-----------------------------------------------------------------
	//  アプリケーションサーバAPI実行
	//-----------------------------------------------------------------
    private void execAppServerAPI(int api_kind){

        // 3003 targets m_siList[m_spot_info_idx] and 3000 targets
        // m_listCheckinFriendsInfo[m_checkin_info_idx]; both advance their index before sending,
        // so the response handlers compare that index with the list size to decide whether to
        // continue.
        switch (api_kind){
        //--------------------------------------
        // チェックイン情報取得
        //--------------------------------------
        case 3000:
            LogUtil.d(TAG, "[API-CALL]get_checkin_info");

            // 対象チェックイン女子アイテム
            m_targetCheckinFriendsInfo = m_listCheckinFriendsInfo.get(m_checkin_info_idx);

            // チェックインID
            int checkin_id = m_targetCheckinFriendsInfo.checkin_id;

            // index更新
            m_checkin_info_idx++;

            // The shared request object reports to the callback set last, so the callback is set
            // right before each call.
            m_appsrvRequest.setResponseCallback(m_getCheckinInfoCallback);
            m_appsrvRequest.get_CheckinInfo(checkin_id);
        	break;

        //--------------------------------------
        // チェックイン女子取得
        //--------------------------------------
        case 3003:
            LogUtil.d(TAG, "[API-CALL]get_checkin_friends");

            // 対象スポットアイテム
            m_targetSpotInfo = m_siList.get(m_spot_info_idx);

            // SPOT_INFO INDEX更新
            m_spot_info_idx++;

            m_appsrvRequest.setResponseCallback(m_getCheckinFriendsCallback);
            m_appsrvRequest.get_CheckinFriends(
            		m_user_id,
            		m_season_id,
            		m_targetSpotInfo.kind.getValue(),
            		m_targetSpotInfo.id,
            		m_valid_time);
        	break;

    	default:
    		LogUtil.e(TAG, "unknown api kind.(" + api_kind + ")");
    		break;
    	}
	}
	
	//-----------------------------------------------------------------
	// アプリケーションサーバAPI コールバッククラス
	//-----------------------------------------------------------------
	//--------------------------------------
	// チェックイン女子取得
	//--------------------------------------
	private class GetCheckinFriendsCallback extends Ride100daysResponseCallback {
		
		// API名称
	    private final static String API_NAME = "get_CheckinFriends";

	    // 成功フラグ
	    private boolean apiSuccessFlg;
	    
	    /**
	     * Each response starts a new raw list, so m_listCheckinFriends holds only one spot's rows.
	     */
	    @Override
		public void responseStart() {
			LogUtil.d(TAG, "[API-R-START]" + API_NAME);

			// 成功フラグ
			apiSuccessFlg = false;
			
			// アイテムリスト生成
			m_listCheckinFriends = new ArrayList<Ride100days_friends_checkin_friends>();
		}

	    @Override
		public void responseCanceled(){
			// Reports the cancellation directly, without going through execCurrentPhase's flag
			// check.
			LogUtil.d(TAG, "[API-R-CANCEL]" + API_NAME);
			
			// キャンセル通知
			callbackCanceled();
		}
		/**
		 * 例外発生
		 * @param e:発生例外インスタンス
		 */
		@Override
		public void responseException(Exception e){
			LogUtil.e(TAG, "[API-R-EXCEPTION]" + API_NAME + ":" + e.toString());

			// 失敗通知
			callbackFailed();
		}
		/**
		 * 終了通知
		 */
		@Override
		public void responseFinished() {
			// Success depends on responseStatus having set the flag during this response; without
			// an in-range status the run fails.
			LogUtil.d(TAG, "[API-R-FINISH]" + API_NAME);

			// 正常時
			if (apiSuccessFlg){
				// 成功フラグ初期化
				apiSuccessFlg = false;
				// Merging is posted to m_handler, so list updates and the next request run on the
				// handler's thread in order with its other posted work.
				m_handler.post(new Runnable(){
					@Override
					public void run() {
						
						// 重複チェック用
						Map<Long, Boolean> detect = new HashMap<Long, Boolean>();

						// 人数分のリスト作成
						for(Ride100days_friends_checkin_friends item : m_listCheckinFriends){
					
							// Duplicates are skipped only within this one response; a user_id
							// found at two different spots is added twice.
							if(detect.get(item.user_id) != null) {
								continue;
							}		
							detect.put(item.user_id, true);
							
							// アイテムインスタンス
							CheckinFriendsInfo cfi = new CheckinFriendsInfo();
							// プリセット
							cfi.user_id = item.user_id;
							cfi.screen_name = item.screen_name;
							cfi.checkin_id = item.checkin_id;
							cfi.bitmap = null;
							// Spot fields come from the spot being queried; phase 3 later
							// overwrites them with the values from get_CheckinInfo.
							cfi.spot_kind = m_targetSpotInfo.kind;
							cfi.spot_id = m_targetSpotInfo.id;
							
							// リスト追加
							m_listCheckinFriendsInfo.add(cfi);

							// 上限数を超えたら処理中断
							if (m_listCheckinFriendsInfo.size() >= MAX_CHECKIN_FIRENDS_NUM){
								// The cap counts entries from all spots: with 7 already held, a
								// response with 5 new users adds 3 and stops.
								break;
							}
						}
						
						// 上限件数に到達した
						if (m_listCheckinFriendsInfo.size() >= MAX_CHECKIN_FIRENDS_NUM){
							// 次のフェーズに移行
							nextPhase();
							// Reaching the cap ends the search even if spots remain; otherwise the
							// search stops once m_spot_info_idx, already advanced past the spot
							// just answered, equals the spot count, e.g. 10 after the tenth spot.
							return;
						}
						// SPOT検索数に到達した（配列終わりまでIndexが進んだ）
						if (m_spot_info_idx >= m_siList.size()){
							// 次のフェーズに移行
							nextPhase();
							return;
						}
						// 再度APIコールする
						execAppServerAPI(3003);
						
						return;
					}
				});
			}
			// 異常時
			else{
				callbackFailed();
			}
		}
	    /**
	     * ステータス通知
	     * @param status:ステータス
	     */
	    @Override
	    public void responseStatus(Ride100days_status status) {
			// Codes 0 to 999 count as success; any other code leaves the flag false, and
			// responseFinished then reports failure.
			LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":code[" + status.code + "]");
			LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":desc[" + status.description + "]");
	
			// ステータスコード正常範囲
			if ((status.code >= 0) && (status.code <= 999)){
				// 成功フラグ
				apiSuccessFlg = true;
			}
			else{
				// 成功フラグ
				apiSuccessFlg = false;
			}
	    }
	    /**
		 * 友達のチェックイン女子情報受信
		 * @param friends:チェックイン女子情報
		 */		
		@Override
		public void responseFriendsCheckinFriends(Ride100days_friends_checkin_friends friends) {
			// アイテム追加
			m_listCheckinFriends.add(friends);
		}
	}

	//--------------------------------------
	// チェックイン情報取得
	//--------------------------------------
	private class GetCheckinInfoCallback extends Ride100daysResponseCallback {
		// API名称
	    private final static String API_NAME = "get_CheckinInfo";

	    // 成功フラグ
	    private boolean apiSuccessFlg;
	    
	    @Override
		public void responseStart() {
			LogUtil.d(TAG, "[API-R-START]" + API_NAME);

			// 成功フラグ
			apiSuccessFlg = false;

			// アイテムリスト生成
			m_listCheckinFriends = new ArrayList<Ride100days_friends_checkin_friends>();
		}
		@Override
		/**
		 * リクエストキャンセル通知
		 */
		public void responseCanceled(){
			LogUtil.d(TAG, "[API-R-CANCEL]" + API_NAME);
			
			// キャンセル通知
			callbackCanceled();
		}
		/**
		 * 例外発生
		 * @param e:発生例外インスタンス
		 */
		@Override
		public void responseException(Exception e){
			LogUtil.e(TAG, "[API-R-EXCEPTION]" + API_NAME + ":" + e.toString());

			// 失敗通知
			callbackFailed();
		}
		/**
		 * 終了通知
		 */
		@Override
		public void responseFinished() {
			LogUtil.d(TAG, "[API-R-FINISH]" + API_NAME);

			// 正常時
			if (apiSuccessFlg){
				// 成功フラグ初期化
				apiSuccessFlg = false;
				// m_checkin_info_idx was advanced when the request was sent, so with 3 entries the
				// third response sees 3 and moves on to phase 4.
				m_handler.post(new Runnable(){
					@Override
					public void run() {
						// INDEX比較
						// 一度全てのアイテムをチェックインIDを用いて参照する
						if (m_checkin_info_idx < m_listCheckinFriendsInfo.size()){
							execAppServerAPI(3000);
							return;
						}
						// 次フェーズに移行
						nextPhase();
						return;
					}
				});
			}
			// 異常時
			else{
				callbackFailed();
			}
		}
	    /**
	     * ステータス通知
	     * @param status:ステータス
	     */
	    @Override
	    public void responseStatus(Ride100days_status status) {
			LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":code[" + status.code + "]");
			LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":desc[" + status.description + "]");
	
			// ステータスコード正常範囲
			if ((status.code >= 0) && (status.code <= 999)){
				// 成功フラグ
				apiSuccessFlg = true;
			}
			else{
				// 成功フラグ
				apiSuccessFlg = false;
			}
	    }
	    /**
		 * チェックイン情報受信
		 * @param checkin:チェックイン情報
		 */		
		@Override
		public void responseCheckinGet(Ride100days_checkin_info_get checkin) {
			
			// スポット種別
			m_targetCheckinFriendsInfo.spot_kind = cnvSpotKindEnum(checkin.kind);
			// spot_id
			m_targetCheckinFriendsInfo.spot_id = checkin.spot_id;
			// 来訪日時
			m_targetCheckinFriendsInfo.datetime = Date.parse(checkin.datetime);

			// 来店されている友達
			if (checkin.friends.size() > 0){
				// together is assigned only when the server lists companions; otherwise it keeps
				// its earlier value.
				m_targetCheckinFriendsInfo.together = new String[checkin.friends.size()];
				for (int i=0; i<checkin.friends.size(); i++){
					m_targetCheckinFriendsInfo.together[i] = checkin.friends.get(i).screen_name;
				}
			}

			// チェックインURL
			m_targetCheckinFriendsInfo.checkin_url = checkin.checkin_url;
		}
	}

	// 比較関数
	private static class CheckinFriendsInfoComparator implements Comparator<CheckinFriendsInfo> {
		@Override
		public int compare(CheckinFriendsInfo s, CheckinFriendsInfo t) {
			// The arguments are swapped so larger datetime values come first.
			return Long.compare(t.datetime, s.datetime);
		}
	}	
}
