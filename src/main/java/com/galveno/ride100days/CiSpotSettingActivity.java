/*
 * Check-in settings screen for the spot passed in the "spot_info" extra. The call chain is
 * onCreate → loadData → makeView → initFriendslist → loadFriendsList. That last step reads friends
 * on a worker thread and posts back through m_handler to makeFriendsSelectList. For resort spots
 * it shows the spot's existing rating plus seven editable rating bars whose values collect in
 * m_resortRatingInfo, and for every spot it lists friends whose checkboxes maintain
 * m_togetherUserIdList. The done button hands the spot, the selected IDs and, for resorts only,
 * the ratings to CiSpotPostActivity. Errors show a dialog that finishes the activity on OK or
 * cancel.
 */
package com.galveno.ride100days;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Bundle.ResortRatingInfo;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Database.FriendsInfo;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.Util.LogUtil;

import java.util.ArrayList;

public class CiSpotSettingActivity extends BaseActivity implements Ride100daysDef, View.OnClickListener, RatingBar.OnRatingBarChangeListener {
	//----------
	// 定数定義
	//----------
	private static final int MAX_TOGETHER_NUM = 15;

	//----------
	// extra key
	//----------
	public static final String KEY_SPOT_INFO = "spot_info";

	//----------
	// メンバ変数定義
	//----------
	private Context m_context;
	/**
	 * Created while the activity is constructed, so it is bound to the UI thread; the
	 * friend-loading worker posts its list building through it because views may only be touched
	 * there.
	 */
	Handler m_handler = new Handler();
	/**
	 * Shared by onClick and the back key: when check() returns true the event is dropped as a
	 * repeated click.
	 */
	private IgnoreClick m_ignoreClick = new IgnoreClick();
	private SpotInfo m_spotInfo = null;
	/**
	 * Resort ratings edited on this screen; defaults are set in loadData, rating bars write into
	 * it, and it is sent to the post screen only for resort spots.
	 */
	private ResortRatingInfo m_resortRatingInfo = new ResortRatingInfo();
	/**
	 * IDs of friends currently checked, in the order they were checked; only the checkbox
	 * listeners in makeFriendsSelectList add or remove entries.
	 */
	private ArrayList<Long> m_togetherUserIdList = new ArrayList<Long>();
	/**
	 * Written by the worker thread in loadFriendsList and read in the runnable it posts to the UI
	 * thread; null there means the database returned no list.
	 */
	private ArrayList<FriendsInfo> m_listFriendsInfo = null;

	//==========================================================================
	// 生成時の処理
	//==========================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//----- このビューのContextを取得 -----
		m_context = this;
		// loadData also builds the whole view; when the spot extra is missing, no content view is
		// set and only the error dialog appears.
		loadData();
	}

	//==========================================================================
	// 各種イベント処理
	//==========================================================================
	//--------------------------------------------------------------------------
	// ボタンクリック
	//--------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		if (m_ignoreClick.check() == true) {
			LogUtil.w("Ride100days","ignore consecutive click.");
			return;
		}

		switch (v.getId()) {
		case R.id.btn_home:
			transitionDisplay(200);
			break;
		case R.id.chk_rating_mode:
			boolean dispDetail;
			CheckBox ch = (CheckBox) v;
			dispDetail = ch.isChecked();
			setRatingDetailMode(dispDetail);
			break;
		case R.id.btn_done:
			// The destination depends on spot kind: resorts go to 520, which includes ratings, and
			// dealers to 720 without them; any other kind shows an error dialog and finishes.
			if (m_spotInfo.kind==SpotKind.resort) {
				transitionDisplay(520);
			} else if (m_spotInfo.kind==SpotKind.dealer) {
				transitionDisplay(720);
			} else {
				showErrDialogExit(getString(R.string.dlg_msg_err_unknown));
			}
			break;
		default:
			break;
		}
	}
	//--------------------------------------------------------------------------
	// ハードキーのイベントを処理。
	// 連続したバックキー押下は無視する。
	//--------------------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		boolean ret;

		// Only ACTION_DOWN of the back key is filtered; returning false without calling super
		// means a repeated press inside IgnoreClick's window is not processed, so it cannot close
		// the screen twice.
		if (e.getKeyCode()==KeyEvent.KEYCODE_BACK && e.getAction()==KeyEvent.ACTION_DOWN && m_ignoreClick.check()) {
			LogUtil.w("Ride100days","ignore consecutive click(back key).");
			ret = false;
		} else {
			ret = super.dispatchKeyEvent(e);
		}
		return ret;
	}

	//==========================================================================
	// その他メソッド
	//==========================================================================
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// A user drag on the total bar below one star is forced back to 1.0, e.g. 0.5 becomes 1
		// and total is stored as 1. rating_total has no case in the switch below, so it returns at
		// default and its not-evaluated marker keeps the state set in makeView.
		if ( (fromUser) && (ratingBar.getId()==R.id.rating_total) ) {
			if (rating<1.0F) {
				ratingBar.setRating(1.0F);
			}
			// The cast truncates, so a fractional bar value such as 2.5 is stored as 2.
			m_resortRatingInfo.total = (int) ratingBar.getRating();
		}
		int eval_id;
		switch (ratingBar.getId()) {
		case R.id.rating_weather:
			eval_id = R.id.img_not_eval_weather;
			m_resortRatingInfo.weather = (int) rating;
			break;
		case R.id.rating_snow:
			eval_id = R.id.img_not_eval_snow;
			m_resortRatingInfo.snow = (int) rating;
			break;
		case R.id.rating_jam:
			eval_id = R.id.img_not_eval_jam;
			m_resortRatingInfo.jam = (int) rating;
			break;
		case R.id.rating_course:
			eval_id = R.id.img_not_eval_course;
			m_resortRatingInfo.course = (int) rating;
			break;
		case R.id.rating_park:
			eval_id = R.id.img_not_eval_park;
			m_resortRatingInfo.park = (int) rating;
			break;
		case R.id.rating_restaurant:
			eval_id = R.id.img_not_eval_restaurant;
			m_resortRatingInfo.restaurant = (int) rating;
			break;
		default:
			return;
		}
		// A detail rating of zero means not evaluated, so its marker image is shown; INVISIBLE
		// rather than GONE keeps the marker's space so the row does not shift.
		if (rating<=0.0F) {
			LogUtil.d("Ride100days","-----VISIBLE("+rating+")");
			findViewById(eval_id).setVisibility(View.VISIBLE);
		} else {
			LogUtil.d("Ride100days","-----INVISIBLE("+rating+")");
			findViewById(eval_id).setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Sets both the detail panel and the checkbox, so calling it from makeView with false leaves
	 * the two in agreement.
	 */
	private void setRatingDetailMode(boolean dispDetail) {
		if (dispDetail==true) {
			findViewById(R.id.LY_rating_detail).setVisibility(View.VISIBLE);
			CheckBox ch = (CheckBox) findViewById(R.id.chk_rating_mode);
			ch.setChecked(true);
		} else {
			findViewById(R.id.LY_rating_detail).setVisibility(View.GONE);
			CheckBox ch = (CheckBox) findViewById(R.id.chk_rating_mode);
			ch.setChecked(false);
		}
	}

	//--------------------------------------------------------------------------
	// データの読み込み
	//--------------------------------------------------------------------------
	private void loadData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_spotInfo = (SpotInfo) extras.getSerializable(KEY_SPOT_INFO);
		}
		// A missing extras bundle or a null spot both end here, with an error dialog that finishes
		// the activity.
		if (m_spotInfo == null) {
			showErrDialogExit(getString(R.string.dlg_msg_err_unknown));
		} else {
			if (m_spotInfo.kind==SpotKind.resort) {
				// Every launch starts from total 3 and all detail ratings 0, meaning not
				// evaluated.
				m_resortRatingInfo.total = 3;
				m_resortRatingInfo.weather = m_resortRatingInfo.snow = m_resortRatingInfo.jam = m_resortRatingInfo.course = m_resortRatingInfo.park = m_resortRatingInfo.restaurant = 0;
			}
			makeView();
		}
	}

	//--------------------------------------------------------------------------
	// ビューの作成
	//--------------------------------------------------------------------------
	private void makeView() {
		if (m_spotInfo==null) {
			return;
		}

		// The layout must be set before any findViewById below, or those lookups would find
		// nothing.
		setContentView(R.layout.d0510_ci_spot_setting);
		//----- ヘッダー -----
		LinearLayout ly = (LinearLayout) findViewById(R.id.LY_titlebar);
		ly.setBackgroundResource(R.drawable.title_checkin);
		TextView tv = (TextView) findViewById(R.id.text_title);
		tv.setText(getString(R.string.d0510_header_title));
		View btn = findViewById(R.id.btn_home);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.btn_done);
		btn.setOnClickListener(this);
		// 評価内容表示切替
		btn = findViewById(R.id.chk_rating_mode);
		btn.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean dispDetail;
					CheckBox ch = (CheckBox) v;
					dispDetail = ch.isChecked();
					setRatingDetailMode(dispDetail);
				}
			}
		);
		// チュートリアル非表示
		btn = findViewById(R.id.btn_tutorial);
		btn.setVisibility(View.GONE);

		//----- スポット名 -----
		tv = (TextView) findViewById(R.id.text_spot_name);
		tv.setText(m_spotInfo.name);

		//----- スポット評価 -----
		if (m_spotInfo.kind==SpotKind.resort) {
			findViewById(R.id.LY_sh_rating).setVisibility(View.VISIBLE);
			RatingBar rbar = (RatingBar) findViewById(R.id.rating_sh_resort);
			// The spot's stored rating has three cases: 0 means not yet rated and shows the label,
			// a negative value marks a spot excluded from rating and shows an empty bar without
			// the label, and a positive value is shown as is.
			if (m_spotInfo.rating==0.0F) {
				// 未評価
				findViewById(R.id.text_not_eval).setVisibility(View.VISIBLE);
				rbar.setRating(m_spotInfo.rating);
			} else if (m_spotInfo.rating<0.0F) {
				// 評価対象外スポット
				findViewById(R.id.text_not_eval).setVisibility(View.GONE);
				rbar.setRating(0.0F);
			} else {
				// 通常の評価
				findViewById(R.id.text_not_eval).setVisibility(View.GONE);
				rbar.setRating(m_spotInfo.rating);
			}
			// 区切り線
			findViewById(R.id.LY_rating_div).setVisibility(View.VISIBLE);
			// 詳細評価非表示
			setRatingDetailMode(false);
			// 詳細評価
			final int ratingId[][] = {
				{R.id.rating_total, R.id.img_not_eval_total},
				{R.id.rating_weather, R.id.img_not_eval_weather},
				{R.id.rating_snow, R.id.img_not_eval_snow},
				{R.id.rating_jam, R.id.img_not_eval_jam},
				{R.id.rating_course, R.id.img_not_eval_course},
				{R.id.rating_park, R.id.img_not_eval_park},
				{R.id.rating_restaurant, R.id.img_not_eval_restaurant},
			};
			// Each row of ratingId pairs a rating bar with its not-evaluated image; the switch
			// picks the matching field of m_resortRatingInfo as the starting value.
			for (int i=0; i<ratingId.length; i++) {
				rbar = (RatingBar) findViewById(ratingId[i][0]);
				rbar.setOnRatingBarChangeListener(this);
				int rating = 0;
				switch (ratingId[i][0]) {
				case R.id.rating_total:
					rating = m_resortRatingInfo.total;
					break;
				case R.id.rating_weather:
					rating = m_resortRatingInfo.weather;
					break;
				case R.id.rating_snow:
					rating = m_resortRatingInfo.snow;
					break;
				case R.id.rating_jam:
					rating = m_resortRatingInfo.jam;
					break;
				case R.id.rating_course:
					rating = m_resortRatingInfo.course;
					break;
				case R.id.rating_park:
					rating = m_resortRatingInfo.park;
					break;
				case R.id.rating_restaurant:
					rating = m_resortRatingInfo.restaurant;
					break;
				}
				rbar.setRating(rating);
				// With the defaults from loadData, total 3 hides its marker while all six detail
				// markers start visible.
				if (rating<=0) {
					findViewById(ratingId[i][1]).setVisibility(View.VISIBLE);
				} else {
					findViewById(ratingId[i][1]).setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// Non-resort spots have no rating section, so the section and its divider are hidden.
			findViewById(R.id.LY_sh_rating).setVisibility(View.GONE);
			// 区切り線
			findViewById(R.id.LY_rating_div).setVisibility(View.GONE);
		}

		//----- 一緒に行ったfriendsの選択リスト -----
		initFriendslist();
	}

	//--------------------------------------------------------------------------
	// 一緒に行ったfriendsの選択リスト：初期化
	//--------------------------------------------------------------------------
	private void initFriendslist() {
		// The friend count decides between loading the selectable list and showing a single
		// no-friends row.
		FriendsDb friendsDb = new FriendsDb(m_context);
		int friendsNum = friendsDb.getFriendsNum();

		if (friendsNum > 0) {
			// 一緒に行った友達選択
			findViewById(R.id.LY_together_description).setVisibility(View.VISIBLE);
			loadFriendsList();
		} else {
			// 友達がいない場合
			findViewById(R.id.LY_together_description).setVisibility(View.GONE);
			LinearLayout lyList = (LinearLayout) findViewById(R.id.LY_together_list);
			lyList.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.list_item_no_friends, null);
			lyList.addView(itemView);
		}
	}
	//--------------------------------------------------------------------------
	// 一緒に行ったfriendsの選択リスト：データの読み込み
	//--------------------------------------------------------------------------
	private void loadFriendsList() {
		//----- 検索中メッセージ表示 -----
		LinearLayout lyList = (LinearLayout) findViewById(R.id.LY_together_list);
		// The searching placeholder stays until the worker's posted runnable replaces it in
		// makeFriendsSelectList.
		lyList.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.list_item_friends_searching, null);
		lyList.addView(itemView);
		//----- 友達の情報を取得 -----
		new Thread(new Runnable() {
			@Override
			public void run() {
				FriendsDb friendsDb = new FriendsDb(m_context);
				m_listFriendsInfo = friendsDb.getFriendsList();
				//----- UIスレッドでリストを作成 -----
				m_handler.post(new Runnable (){
					@Override
					public void run() {
						// A null list from the database is treated as an error that finishes the
						// screen.
						if (m_listFriendsInfo==null) {
							showErrDialogExit(getString(R.string.dlg_msg_err_unknown));
						} else {
							makeFriendsSelectList();
						}
					}} );
			}
		}).start();
	}
	//--------------------------------------------------------------------------
	// 一緒に行ったfriendsの選択リスト：作成
	//--------------------------------------------------------------------------
	private void makeFriendsSelectList() {
		//----- ビュー領域を初期化 -----
		LinearLayout lyList = (LinearLayout) findViewById(R.id.LY_together_list);
		// Clears the searching placeholder before the friend rows are added.
		lyList.removeAllViews();
		//----- 友達リスト作成 -----
		if (m_listFriendsInfo != null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (final FriendsInfo fi : m_listFriendsInfo) {
				//----- ビュー作成 -----
				View itemView = inflater.inflate(R.layout.list_item_friend_select, null);
				TextView tv = (TextView) itemView.findViewById(R.id.text_name);
				tv.setText(fi.screen_name);
				ImageView iv = (ImageView) itemView.findViewById(R.id.img_picture);
				if (fi.bitmap != null) iv.setImageBitmap(fi.bitmap);
				final CheckBox chk = (CheckBox) itemView.findViewById(R.id.chk_select);
				// Every row starts unchecked; m_togetherUserIdList is not cleared here, and
				// onCreate leaves it empty.
				chk.setChecked(false);
				LinearLayout ly = (LinearLayout) itemView.findViewById(R.id.LY_row);
				ly.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping anywhere in the row toggles the checkbox, which fires the change
						// listener below, so row taps and checkbox taps follow one path.
						chk.toggle(); // リスナーが呼ばれる
					}});
				chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Unchecking removes the first matching ID and returns.
						if (isChecked==false) {
							for (int i=0; i<m_togetherUserIdList.size(); i++) {
								if (m_togetherUserIdList.get(i) == fi.user_id) {
									m_togetherUserIdList.remove(i);
									return;
								}
							}
						} else if (m_togetherUserIdList.size()>=MAX_TOGETHER_NUM) {
							// With 15 IDs already stored, a sixteenth check is undone here. That
							// setChecked(false) re-enters this listener with isChecked false, but
							// the ID was never added, so the removal loop finds nothing.
							chk.setChecked(false);
							showErrDialog(String.format(getString(R.string.dlg_msg_together_num), MAX_TOGETHER_NUM));
						} else {
							m_togetherUserIdList.add(fi.user_id);
						}
					}});
				//----- ビューを追加 -----
				lyList.addView(itemView);
			}
		}
	}

	//--------------------------------------------------------------------------
	// ダイアログを表示（エラー1ボタン＋終了処理あり）
	//--------------------------------------------------------------------------
	public void showErrDialogExit(String message) {
		// Both the OK button and cancelling the dialog call transitionDisplay(0), which finishes
		// the activity.
		new AlertDialog.Builder(m_context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.common_error)
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				transitionDisplay(0);
			}})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				transitionDisplay(0);
			}})
		.create().show();
	}
	//--------------------------------------------------------------------------
	// ダイアログを表示（エラー1ボタン）
	//--------------------------------------------------------------------------
	public void showErrDialog(String message) {
		// Only dismisses; the screen stays open and its state is kept.
		new AlertDialog.Builder(m_context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.common_error)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.create().show();
	}
	//--------------------------------------------------------------------------
	// 表示遷移
	//   0 : 今のことを何もせずに閉じたい場合
	//--------------------------------------------------------------------------
	private void transitionDisplay(int dspID) {
		// 0 finishes this screen. 200 opens HomeActivity with FLAG_ACTIVITY_CLEAR_TOP, which
		// clears activities above an existing home instance in the task. 520 and 720 open the post
		// screen. This activity itself is finished only for 0.
		switch(dspID) {
		case 0:
			finish();
			break;
		case 200:
			Intent intent = new Intent(m_context, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case 520:
		{
			Intent i = new Intent(m_context, CiSpotPostActivity.class);
			// last_disp_id tells CiSpotPostActivity which screen it came from: 510 for resort
			// check-ins, 710 for dealers.
			i.putExtra("last_disp_id", 510);
			i.putExtra("spot_info", m_spotInfo);
			i.putExtra("together_user_id", m_togetherUserIdList);
			i.putExtra("resort_rating_info", m_resortRatingInfo);
			startActivity(i);
			break;
		}
		case 720:
		{
			Intent i = new Intent(m_context, CiSpotPostActivity.class);
			i.putExtra("last_disp_id", 710);
			i.putExtra("spot_info", m_spotInfo);
			i.putExtra("together_user_id", m_togetherUserIdList);
			startActivity(i);
			break;
		}
		default:
			// Unknown IDs are only logged; no screen change happens.
			LogUtil.e("Ride100days","Unknown dspID("+dspID+")");
			break;
		}
	}
}
