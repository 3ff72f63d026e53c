/*
 * Shows one user's profile for one season. The name and picture come from the local friends
 * database, or from a server request if that user is not stored. The season record, ranking and
 * check-ins come from the app server. onCreate calls loadData, which reads the intent extras, then
 * makeView. makeView builds the layout and the user row, then calls dispTargetSeason, which either
 * requests the season detail or shows the empty check-in state. GetSeasonInfoDetailCallback stores
 * the status and payload and posts UI work to m_handler; on success the record and ranking tables
 * are filled and check-in details are fetched one at a time. bAbort, set when leaving by back or
 * home, makes late network callbacks skip their UI work.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.galveno.ride100days.Database.FriendsInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.localhero.LocalHeroSpotSectionMaker;
import com.galveno.ride100days.localhero.apiv_1_2.UserInfoRequest;
import com.galveno.ride100days.localhero.model.UserInfo;

/**
 * Handles the home button through onClick and the back key through dispatchKeyEvent; both go
 * through m_ignoreClick, so repeated presses close together are dropped.
 */
public class FriendInfoActivity extends BaseActivity implements Ride100daysDef, View.OnClickListener
{
	// parameter name definition.
	public static final String KEY_USER_ID = "user_id";
	/**
	 * Intent extra keys read by loadData. If the user id is missing it stays 0; if the season is
	 * missing it falls back to Ride100daysTime.getCurrentSeason().
	 */
	public static final String KEY_SEASON_ID = "season_id";

	private Context	m_context;
	/**
	 * Created when the activity is constructed, so runnables posted from network callbacks run on
	 * the UI thread where views may be touched.
	 */
	Handler			m_handler		= new Handler();
	/**
	 * Set by a check-in row's click just before transitionDisplay(2000) reads it for the web view.
	 */
	private String	m_checkin_url;

	private IgnoreClick	m_ignoreClick = new IgnoreClick();

	/**
	 * Set only by doAbort and never cleared; every network callback checks it before changing the
	 * screen.
	 */
	private boolean					bAbort		= false;
    private Ride100daysRequest		m_appsrvRequest = new Ride100daysRequest();
	private GetSeasonInfoDetailCallback				m_getSeasonInfoDetailCallback		= new GetSeasonInfoDetailCallback();
	private Ride100days_season_info_detail			m_seasonInfoDetail;
	/**
	 * Index of the next entry in m_seasonInfoDetail.checkin to request; it is incremented right
	 * after each exec.
	 */
	private int										m_checkin_info_idx					= 0;
	/**
	 * The running check-in chain, or null when none runs; doAbort and loadSeasonInfoDetail use it
	 * to cancel.
	 */
	private CheckinDetail							m_checkinDetail						= null;
	// members end.
	
	// targets to display data.
	LinearLayout									m_lyRecord;
	LinearLayout									m_lyRanking;
	LinearLayout									m_lyCiList;
	/**
	 * Replaced on every dispTargetSeason call.
	 */
	LocalHeroSpotSectionMaker                        localHeroSpotSectionMaker;

	// parameter.
	private long									m_user_id						= 0;
	/**
	 * The season taken from the intent. m_targetSeasonId is the season dispTargetSeason last
	 * showed and the one sent to the season-detail API, while the spot rows still use this field.
	 */
	private int										m_season_id						= 0;
	
	// other.
	private int										m_targetSeasonId				= 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// call super proc.
		super.onCreate(savedInstanceState);
		// Must be set before loadData, because checkNetwork, the dialogs, FriendsDb and the
		// inflaters all use m_context.
		m_context = this;
		
		// show screen.
		loadData();
	}

    //
    // listener.
    //
	@Override
	public void onClick(View v)
	{
		// check consecutive click.
		if (m_ignoreClick.check()) {
			LogUtil.w("Ride100days", "ignore consecutive click.");
		}
		else {
			// Only btn_home is handled; makeView hides the tutorial button.
			switch (v.getId()) {
			case R.id.btn_home:
				transitionDisplay(200);
				break;
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Back is handled on ACTION_DOWN and not passed to super, so transitionDisplay(0) aborts
		// and finishes in place of the default back handling; all other key events go to super.
		boolean ret = false;

		// check [BACK] key.
		if(e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN){
			// check consecutive click.
			if (m_ignoreClick.check()) {
				LogUtil.w("Ride100days", "ignore consecutive click(back key).");
			}
			else {
				transitionDisplay(0);
			}
		}
		else {
			ret = super.dispatchKeyEvent(e);
		}
		
		return ret;
	}
	
	// method:check network.
	private boolean checkNetwork()
	{
		// On no connection it shows the network error dialog and returns false, so callers take
		// their offline path.
		boolean bConnected = Ride100daysMisc.isConnected(m_context);
		if (bConnected == false){
			showErrDialog(getString(R.string.dlg_msg_err_network));
		}
		return bConnected;
	}
	
	/**
	 * abort proc.
	 */
	protected void doAbort()
	{
		// Set before the cancels, so any callback that runs after this point sees isAbort() true
		// and leaves the views alone.
		bAbort = true;
		m_appsrvRequest.cancel();
		// Null when no check-in chain is running.
		if (m_checkinDetail != null) {
			m_checkinDetail.cancel();
		}
	}

	/**
	 * [accessor] abort?
	 * @return if true, abort called.
	 */
	private boolean isAbort()
	{
		return bAbort;
	}
	
	// load data.
	protected void loadData()
	{
		// get parameter.
		Bundle params = this.getIntent().getExtras();
		// With no extras at all, both m_user_id and m_season_id keep their initial 0.
		if(params != null){
			m_user_id	= params.getLong  (KEY_USER_ID	, 0);
			m_season_id	= params.getInt   (KEY_SEASON_ID, Ride100daysTime.getCurrentSeason());
		}

		// make display.
		makeView();
	}
	
	// make display.
	protected void makeView()
	{
	    Ride100daysMisc.debugHeapLog(m_context, "onCreate");
	    setContentView(R.layout.d1220_friend_info);
		// A riding-days count of 100 or more swaps in the alternate background image.
		if (Ride100daysPref.getRidingDaysCount() >= 100){
	    	((ImageView)findViewById(R.id.img_background)).setImageResource(R.drawable.background6);
		}
		setHeaderTitle();
		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_tutorial).setVisibility(View.GONE);
		
		// make drawable list.
		m_lyRecord = ((LinearLayout)findViewById(R.id.LY_record));
		m_lyRanking = ((LinearLayout)findViewById(R.id.LY_ranking));
		m_lyCiList = ((LinearLayout)findViewById(R.id.LY_checkin_list));
		
		// get friend data from local
		FriendsDb friendsDb = new FriendsDb(m_context);
		// A FriendsInfo is passed to makeUserInfoRow(UserInfo), so a local hit fills the row at
		// once without a server call.
		FriendsInfo fi = friendsDb.getFriendsInfo(m_user_id);

		// make row
		if(fi != null) {
			makeUserInfoRow(fi);
		} else {
			// Not a stored friend: the row is filled later from the request's callback, or cleared
			// if it fails.
			getUserDataFromServerAndMakeRow();
		}
		
		// load season info detail.
		dispTargetSeason(m_season_id);
	}

	// set header title.
	protected void setHeaderTitle()
	{
		LinearLayout ly = ((LinearLayout)findViewById(R.id.LY_titlebar));
		TextView text = ((TextView)findViewById(R.id.text_title));
		// A stored friend gets the friends title and background; any other user gets the ranking
		// title. This repeats the database lookup that makeView also does.
		if( isFriends(m_user_id) ) {
			ly.setBackgroundResource(R.drawable.title_friends);
			text.setText(R.string.d1220_header_title);
		} else {
			ly.setBackgroundResource(R.drawable.title_ranking);
			text.setText(R.string.d1000_header_title);
		}
	}
	
	private boolean isFriends(long userID) {
		FriendsDb db = new FriendsDb(this);
		FriendsInfo fi = db.getFriendsInfo(userID);
		if( fi != null ){
			return true;
		}
		return false;
	}
	
	private void makeUserInfoRow(final UserInfo userInfo){
		// Wrapped in runOnUiThread because this is also called from the server request callback;
		// on the UI thread it runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView textName = ((TextView)findViewById(R.id.text_name));
				textName.setText(userInfo.screen_name);
				
				ImageView img = (ImageView)findViewById(R.id.img_picture);
				img.setImageBitmap(userInfo.bitmap);
			}
		});
	}

	/**
	 * On failure only the name is blanked; the picture keeps whatever the layout set.
	 */
	private void makeUserInfoErrorRow(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView textName = ((TextView)findViewById(R.id.text_name));
				textName.setText("");
			}
		});
	}
	
	private void getUserDataFromServerAndMakeRow(){
		UserInfoRequest request = new UserInfoRequest(m_user_id);
        request.getUserInfo(new UserInfoRequest.CallBack() {
			@Override
			public void receivedUserInfo(UserInfo userInfo) {
				makeUserInfoRow(userInfo);
			}

			@Override
			public void failedRequest() {
				makeUserInfoErrorRow();
			}
		});
	}
	// display target season.
	protected void dispTargetSeason(int targetSeasonId)
	{
		// store season id.
		m_targetSeasonId = targetSeasonId;
		
		// display target season.
		String season = m_targetSeasonId + "-" + (m_targetSeasonId + 1);
		TextView tv			= (TextView)findViewById(R.id.text_season_caption);
		tv.setText(String.format(getString(R.string.d1220_season_caption), season));
		
		// check network.
		if (checkNetwork()) {
			// Offline, all three sections are cleared and only the no-check-in row is shown;
			// record and ranking stay empty.
			loadSeasonInfoDetail();
		}
		else {
			initSeasonInfoDetail();
			dispNoCheckin();
		}

        // Make Spot rows
        localHeroSpotSectionMaker = new LocalHeroSpotSectionMaker(this);
        // Spot rows are built whether or not the network is up.
        localHeroSpotSectionMaker.makeRows(m_user_id, m_season_id);
	}
	
	// initialize season info detail. (clear record, ranking and checkin lists.)
	private void initSeasonInfoDetail()
	{
		m_lyRecord.removeAllViews();
		m_lyRanking.removeAllViews();
		m_lyCiList.removeAllViews();
	}
	
	// load season info detail.
	private void loadSeasonInfoDetail()
	{
		// cancel checkin list(but use for display loading icon)
		if (m_checkinDetail != null){
	    	// The callback is detached before cancelling, so nothing from the old chain can reach
	    	// its callback and remove rows from the list rebuilt below.
	    	m_checkinDetail.setCallback(null);
			m_checkinDetail.cancel();
		}
		
		// initialize season detail.
		initSeasonInfoDetail();
		
		// display loading.
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each section gets a loading row. makeRecordList and makeRankingList clear theirs with
		// removeAllViews, and the check-in loading row stays last until the chain ends.
		m_lyRecord.addView(inflater.inflate(R.layout.list_item_data_loading, null));
		m_lyRanking.addView(inflater.inflate(R.layout.list_item_data_loading, null));
		m_lyCiList.addView(inflater.inflate(R.layout.list_item_data_loading, null));
		
		// send request.
		execAppServerAPI(5001);
	}
	
	// load checkin list.
	private void loadCheckinDetail()
	{
		// remove.
		m_lyCiList.removeAllViews();
		
		// check season info detail.
		if (m_seasonInfoDetail == null) {
			// No detail, a null check-in list and an empty list all end in the same no-check-in
			// row.
			dispNoCheckin();
		}
		else {
			if (m_seasonInfoDetail.checkin == null) {
				dispNoCheckin();
			}
			else {
				if (m_seasonInfoDetail.checkin.size() <= 0) {
					dispNoCheckin();
				}
				else {
					// display loading.
					LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// This loading row stays the last child while rows are inserted before it by
					// addCiList.
					m_lyCiList.addView(inflater.inflate(R.layout.list_item_data_loading, null));

					// retrieve first checkin_info.
					m_checkin_info_idx = 0;
					m_checkinDetail = new CheckinDetail(m_context);
					m_checkinDetail.setCallback(new CheckinDetailCallback() {
						@Override
						public void responseCompleted(final CheckinDetailInfo checkinDetailInfo) {
							// After an abort the reply is dropped, so no view is touched once the
							// screen is leaving.
							if (isAbort()) {
								// abort called.
			    				LogUtil.d("Ride100days", "CheckinDetail aborted.");
							}
							else {
								// The reply may arrive off the UI thread, so the row is added and
								// the next request started from a runnable on m_handler.
								m_handler.post(new Runnable() {
									public void run() {
										// add checkin list.
										addCiList(checkinDetailInfo);
										// check next ?
										if (m_checkin_info_idx < m_seasonInfoDetail.checkin.size()) {
											m_checkinDetail.exec(m_seasonInfoDetail.checkin.get(m_checkin_info_idx).checkin_id);
											m_checkin_info_idx++;
										}
										else {
											// remove loading.
											m_lyCiList.removeViewAt(m_lyCiList.getChildCount()-1);
											m_checkinDetail = null;
										}
									}
								});
							}
						}
						
						@Override
						public void responseCanceled() {
							// remove loading.
							m_lyCiList.removeViewAt(m_lyCiList.getChildCount()-1);
							m_checkinDetail = null;
						}
						
						@Override
						public void responseError() {
							if (isAbort()) {
								// abort called.
			    				LogUtil.d("Ride100days", "CheckinDetail aborted.");
							}
							else {
								// remove loading.
								m_lyCiList.removeViewAt(m_lyCiList.getChildCount()-1);
								m_checkinDetail = null;
		    					// An error stops the chain; rows already added stay and the error
		    					// dialog is shown.
		    					showErrDialog(getString(R.string.dlg_msg_err_network));
							}
						}
					});
					m_checkinDetail.exec(m_seasonInfoDetail.checkin.get(m_checkin_info_idx).checkin_id);
					m_checkin_info_idx++;
				}
			}
		}
	}
	
	// display no checkin.
	private void dispNoCheckin()
	{
		// remove.
		m_lyCiList.removeAllViews();
	
		// set record.
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.list_item_no_checkin, null);
		m_lyCiList.addView(v);
	}
	
	// add checkin list.
	private void addCiList(CheckinDetailInfo cdi)
	{
		// inflate table row object.
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.list_item_checkin, null);
		// Season-record and local-hero-report entries show a fixed label in the secondary text
		// color with the alone/together fields blank; any other spot shows its name and alone or
		// together.
		if (cdi.spot_kind == SpotKind.seasonrecord){
    		// datetime.
    		TextView tv = (TextView)v.findViewById(R.id.text_datetime);
			tv.setText(Ride100daysTime.getUnixtimeToFullDateTimeString(m_context,cdi.datetime));
			tv.setTextColor(getResources().getColor(R.color.secondary_text_color));
	
			// spot name.
			tv = (TextView)v.findViewById(R.id.text_spot_name);
			tv.setText(getString(R.string.common_season_record_entry));
			tv.setTextColor(getResources().getColor(R.color.secondary_text_color));
	
			// alone or together.
			// display none.
			tv = (TextView)v.findViewById(R.id.text_together);
			tv.setText("");
			tv = (TextView)v.findViewById(R.id.text_together_name);
			tv.setText("");
		}else if( cdi.spot_kind == SpotKind.localheroreport ){
    		// datetime.
    		TextView tv = (TextView)v.findViewById(R.id.text_datetime);
			tv.setText(Ride100daysTime.getUnixtimeToFullDateTimeString(m_context,cdi.datetime));
			tv.setTextColor(getResources().getColor(R.color.secondary_text_color));

			// spot name.
			tv = (TextView)v.findViewById(R.id.text_spot_name);
			tv.setText(getString(R.string.common_local_hero_report));
			tv.setTextColor(getResources().getColor(R.color.secondary_text_color));

			// alone or together.
			// display none.
			tv = (TextView)v.findViewById(R.id.text_together);
			tv.setText("");
			tv = (TextView)v.findViewById(R.id.text_together_name);
			tv.setText("");
		}else{
			// datetime.
			TextView tv = (TextView)v.findViewById(R.id.text_datetime);
			tv.setText(Ride100daysTime.getUnixtimeToFullDateTimeString(m_context,cdi.datetime));

			// spot name.
			tv = (TextView)v.findViewById(R.id.text_spot_name);
			tv.setText(cdi.spot_name);

			// alone or together.
			tv = (TextView)v.findViewById(R.id.text_together);
			// Null means alone. An empty array still shows the together label, with an empty name
			// list.
			if (cdi.together != null) {
				tv.setText(getString(R.string.common_together));

				// make together names. // [***],[***],[***]・・・
				String together = "";
				int tidx;
				// Joins names with commas and no spaces, e.g. {"x","y","z"} becomes "x,y,z".
				for (tidx = 0; tidx < cdi.together.length; tidx++) {
					if (tidx > 0){ together += ","; }
					together += cdi.together[tidx];
				}

				// set together names.
				tv = (TextView)v.findViewById(R.id.text_together_name);
				tv.setText(together);
			}
			else {
				tv.setText(getString(R.string.common_alone));

				tv = (TextView)v.findViewById(R.id.text_together_name);
				tv.setText("");
			}
		}

		// Each row's listener captures its own cdi, so the URL stored matches the row tapped.
		v.findViewById(R.id.LY_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check consecutive click.
				if (m_ignoreClick.check()) {
					LogUtil.w("Ride100days", "ignore consecutive click.");
				}
				else {
					m_checkin_url = cdi.checkin_url;
					transitionDisplay(2000);
				}
			}
		});
		// apply.
		int idx = m_lyCiList.getChildCount()-1;
		// Inserting at count-1 keeps the loading row last: with only the loading row the new row
		// goes at 0, and with [row, loading] it goes at 1.
		m_lyCiList.addView(v, idx);
	}

	// display record list.
	private void makeRecordList()
	{
		// remove.
		m_lyRecord.removeAllViews();
		
		// With no detail the section is left empty.
		if (m_seasonInfoDetail != null) {
			// set record.
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.table_personal_record, null);
			TextView tv				= (TextView)v.findViewById(R.id.text_record_ci_days);
			tv.setText(String.valueOf(m_seasonInfoDetail.days_count));
			tv						= (TextView)v.findViewById(R.id.text_record_ci_resorts);
			tv.setText(String.valueOf(m_seasonInfoDetail.resort_count));
			tv						= (TextView)v.findViewById(R.id.text_record_ci_dealer);
			tv.setText(String.valueOf(m_seasonInfoDetail.dealer_count));
			m_lyRecord.addView(v);
		}
	}
	
	// display ranking list.
	private void makeRankingList()
	{
		// remove.
		m_lyRanking.removeAllViews();
		
		if (m_seasonInfoDetail != null) {
			// set record.
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.table_personal_ranking, null);
			TextView tv				= (TextView)v.findViewById(R.id.text_ranking_ci_days);
			tv.setText(String.valueOf(m_seasonInfoDetail.days_ranking));
			tv						= (TextView)v.findViewById(R.id.text_ranking_ci_resorts);
			tv.setText(String.valueOf(m_seasonInfoDetail.resort_ranking));
			tv						= (TextView)v.findViewById(R.id.text_ranking_ci_dealer);
			tv.setText(String.valueOf(m_seasonInfoDetail.dealer_ranking));
			m_lyRanking.addView(v);
		}
	}
	
	/**
	 * [action:show error dialog.(do nothing when ok button.)]
	 * @param message error message.
	 */
	public void showErrDialog(String message)
	{
		// The OK button has no listener, so pressing it only dismisses the dialog.
		new AlertDialog.Builder(m_context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.common_error)
				.setMessage(message)
			    .setPositiveButton("OK", null)
				.create().show();
	}
	
	/**
	 * [action:show error dialog.(close this screen when ok button.)]
	 * @param message error message.
	 */
	public void showErrDialogExit(String message)
	{
		// Not cancelable, so the only way out is OK, which aborts and finishes through
		// transitionDisplay(0).
		new AlertDialog.Builder(m_context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.common_error)
				.setMessage(message)
				.setCancelable(false)
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	@Override
			        public void onClick(DialogInterface dialog, int whichButton) {
						transitionDisplay(0);
			            }
			    })
				.create().show();
	}

	/**
	 * [change display.]
	 * @param dspID display id.
	 */
	protected void transitionDisplay(int dspID)
	{
		Intent intent;
		
		// switch display.
		switch (dspID) {
		// 0 aborts and finishes. 200 aborts and opens home. 2000 opens the check-in page without
		// aborting, so loading goes on behind it.
		case 0:
			// abort.
			doAbort();
			// back.
			finish();
			break;
		case 200:
			// abort.
			doAbort();
			// call home.
			intent = new Intent(m_context, HomeActivity.class);
			// With CLEAR_TOP, if HomeActivity is already in the task, the activities above it,
			// this one included, are finished.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case 2000:
			// call webview.
			intent = new Intent(m_context, WebViewActivity.class);
			intent.putExtra("last_disp_id", 900);
			intent.putExtra("url", m_checkin_url);
			startActivity(intent);
			break;
		default:
			LogUtil.e("Ride100days", "Unknown dspID(" + dspID + ")");
			break;
		}
	}
	
	// method:exec appserver api.
	private void execAppServerAPI(int api_kind)
	{
    	// Only 5001 is known; any other kind is only logged.
    	switch (api_kind) {
    	case 5001:
    		LogUtil.d("Ride100days", "[API-CALL]get_SeasonInfoDetail");
            // request parameters.
            long user_id = m_user_id;
            int season_id = m_targetSeasonId;
            // API call.
	    	m_appsrvRequest.setResponseCallback(m_getSeasonInfoDetailCallback);
	    	m_appsrvRequest.get_SeasonInfoDetail(user_id, season_id);
    		break;
    	default:
    		LogUtil.e("Ride100days", "unknown api kind.(" + api_kind + ")");
    		break;
    	}
	}

	
	// response callback(get_season_info_detail
	private class GetSeasonInfoDetailCallback extends Ride100daysResponseCallback
	{
		private static final String			API_NAME		= "get_SeasonInfoDetail";
		/**
		 * Written by responseStatus and read later in the posted runnable of responseFinished.
		 */
		private boolean						apiSuccessFlg;
		
		@Override
		public void responseStart()
		{
			LogUtil.d("Ride100days", "[API-R-START]" + API_NAME);

			// Both are reset at the start, so a request that gets no status or no payload can't
			// show data from an earlier one.
			apiSuccessFlg = false;
			// initialize season info detail.
			m_seasonInfoDetail = null;
		}

		@Override
		public void responseCanceled()
		{
			LogUtil.d("Ride100days", "[API-R-CANCEL]" + API_NAME);
		}
		
		@Override
		public void responseException(Exception e)
		{
			// Logged even when aborted; only the screen update is skipped.
			LogUtil.e("Ride100days", "[API-R-EXCEPTION]" + API_NAME + ":" + e.toString());
			if (isAbort()) {
				// abort called.
				LogUtil.d("Ride100days", "[API-R-EXCEPTION]" + API_NAME + ":aborted.");
			}
			else {
				// request error.
				m_handler.post(new Runnable() {
					public void run() {
				    	// initialize season info detail display.
				    	initSeasonInfoDetail();
				    	// display nodata message.
				    	dispNoCheckin();
						// show error.
						showErrDialog(getString(R.string.dlg_msg_err_network));
					}
				});
			}
		}

		@Override
		public void responseFinished()
		{
			LogUtil.d("Ride100days", "[API-R-FINISH]" + API_NAME);
			if (isAbort()) {
				// abort called.
				LogUtil.d("Ride100days", "[API-R-FINISH]" + API_NAME + ":aborted.");
			}
			else {
				m_handler.post(new Runnable() {
					public void run() {
						if (apiSuccessFlg) {
							// Cleared once it is used, so the flag does not carry over into the
							// next request.
							apiSuccessFlg = false;
							
					    	// make display.
					    	makeRecordList();
					    	makeRankingList();
					    	// get checkin detail info.
					    	loadCheckinDetail();
						}
						else {
					    	// initialize season info detail display.
					    	initSeasonInfoDetail();
					    	// display nodata message.
					    	dispNoCheckin();
							// show error.
							showErrDialog(getString(R.string.dlg_msg_err_network));
						}
					}
				});
			}
		}

		@Override
		public void responseStatus(Ride100days_status status)
		{
			LogUtil.d("Ride100days", "[API-R-STATUS]" + API_NAME + ":code[" + status.code + "]");
			LogUtil.d("Ride100days", "[API-R-STATUS]" + API_NAME + ":desc[" + status.description + "]");

			// Codes 0 to 999 count as success, e.g. 0 or 999 pass while -1 or 1000 fail. With no
			// status call at all, the false from responseStart makes responseFinished show the
			// error.
			if (status.code >= 0 && status.code <= 999) {
				apiSuccessFlg = true;
			}
			else {
				apiSuccessFlg = false;
			}
		}
		
		@Override
		public void responseSeasonInfoDetail(Ride100days_season_info_detail seasonInfoDetail)
		{
			// store season info detail.
			m_seasonInfoDetail = seasonInfoDetail;
		}
	}
	
	//
	// accessor member functions.
	//

	protected String getCheckInURL(){return m_checkin_url;}
	/**
	 * Plain accessors that compute nothing.
	 */
	protected Context getContext(){return m_context;}
	
	// set parameter.
	protected void setUserId(long userID){m_user_id = userID;}
	/**
	 * The setters only store values and redraw nothing; the ids take effect when makeView or
	 * dispTargetSeason next read them.
	 */
	protected void setSeasonID(int seasonID){m_season_id = seasonID;}
	
	// get parameter.
	protected int getSeasonID(){return m_season_id;}

	// set drawable obj
	protected void setLyRecord(LinearLayout layout){m_lyRecord = layout;}
	/**
	 * These replace the target layouts that later removeAllViews and addView calls act on;
	 * makeView sets all three again from the content view.
	 */
	protected void setLyRanking(LinearLayout layout){m_lyRanking = layout;}
	protected void setLyCiList(LinearLayout layout){m_lyCiList = layout;}
}
