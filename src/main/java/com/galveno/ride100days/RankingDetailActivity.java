/*
 * Shows one of four ranking lists handed in by the launching screen and lets the user open a
 * detail screen from a row. onCreate calls loadData, which reads the ranking kind, the season and
 * the list for that kind from the intent extras. Only after those checks does makeView set the
 * layout and call the builder for that kind. Each builder fills the same table with one inflated
 * row and one separator per entry, giving tied values the same rank. Row click handlers store the
 * chosen user or spot in a field and then call transitionDisplay, which reads that field when it
 * builds the next screen's intent.
 */
package com.galveno.ride100days;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galveno.Ride100daysApiV1.Ride100days_ranking_days_user;
import com.galveno.Ride100daysApiV1.Ride100days_ranking_dealer_user;
import com.galveno.Ride100daysApiV1.Ride100days_ranking_resort;
import com.galveno.Ride100daysApiV1.Ride100days_ranking_resort_user;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Database.FriendsInfo;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.Util.LogUtil;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////////////////////
//
// RankingDetailActivity class
//
//
///////////////////////////////////////////////////////////////////////////////

public class RankingDetailActivity extends BaseActivity implements Ride100daysDef, View.OnClickListener {

	/**
	 * Set to the activity itself in onCreate and used as the context for the databases and the
	 * outgoing intents.
	 */
	private Context m_context;
	/**
	 * One guard is shared by the home button, the BACK key and every row handler, so it decides
	 * for all of these inputs whether a press is dropped.
	 */
	private IgnoreClick m_ignoreClick = new IgnoreClick();

	/**
	 * Extra keys the launching screen must fill; loadData throws when the kind or the list for it
	 * is missing.
	 */
	public static final String KEY_RANKING_KIND = "ranking_kind";
	public static final String KEY_RANKING_DATA = "ranking_data";
	public static final String KEY_SEASON_ID = "season_id";
	
	/**
	 * Values for KEY_RANKING_KIND. NONE is the default when the extra is absent, and loadData
	 * rejects it, so a caller must pass one of the other four.
	 */
	public static final int RANKING_KIND_NONE = 0;
	public static final int RANKING_KIND_CI_RESORT = 1;
	public static final int RANKING_KIND_CI_DAYS = 2;
	public static final int RANKING_KIND_CI_DEALER = 3;
	public static final int RANKING_KIND_RESORT = 4;
	
	private int m_rankingKind = RANKING_KIND_NONE;
	
	/**
	 * loadData fills only the list that matches m_rankingKind; the other three stay null, and
	 * makeView calls only the builder that reads the filled one.
	 */
	private ArrayList<Ride100days_ranking_days_user> m_listRidingDaysRanking = null;
	private ArrayList<Ride100days_ranking_resort_user> m_listCiResortRanking = null;
	private ArrayList<Ride100days_ranking_dealer_user> m_listCiDealerRanking = null;
	private ArrayList<Ride100days_ranking_resort> m_listResortRanking = null;
	/**
	 * Falls back to the current season in loadData and is forwarded to the my-season and
	 * friend-info screens.
	 */
	private int m_season_id = 0;
	/**
	 * Written by a row click just before transitionDisplay(1220) reads it; it keeps the last
	 * clicked user and is never reset.
	 */
	private long m_targetUserId = 0;
	/**
	 * Written by a resort row click just before transitionDisplay(1200) reads it; it keeps the
	 * last clicked spot.
	 */
	private SpotInfo m_targetSpotInfo = null;
	
	// -----------------------------------------------------------------------
	//
	// onCreate
	//
	// create Activity
	//
	// -----------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_context = this;

		// All visible setup, including setContentView, happens inside loadData through makeView,
		// so a bad intent throws before any layout is set.
		loadData();

	}   	// end of onCreate(Bundle)

	// -----------------------------------------------------------------------
	//
	// onClick
	//
	// Process click event of button.
	//
	// -----------------------------------------------------------------------
	@Override
	public void onClick(View view) {
		// A true result means this press is to be ignored; it is logged and dropped without
		// changing screens.
		if (m_ignoreClick.check() == true) {
			LogUtil.w("Ride100days", "ignore consecutive click.");
			return;
		}

		// Only the home button is registered with this listener; ranking rows get their own
		// anonymous listeners.
		switch (view.getId()) {
	        case R.id.btn_home:
	        	transitionDisplay(200);		// home
	        	break;
	        default :
	        	break;
        }

	}

    // --------------------------------------------------------------------
    //
    // dispatchKeyEvent override
    //      (to capture BACK key input)
    //
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the press of BACK is filtered; the release of BACK and all other keys always reach
        // super.
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
        {
    		if (m_ignoreClick.check() == true) {
    			LogUtil.w("Ride100days", "ignore consecutive click(back key).");
    			// Returning here without calling super means the default BACK handling never sees
    			// this press.
    			return false;
    		}
        }

        return super.dispatchKeyEvent(event);
    }
     
	
	// -----------------------------------------------------------------------
	//
	// loadData
	//
	// Load ranking data from intent extras.
	//
	// -----------------------------------------------------------------------
	private void loadData() {
		Bundle extras = getIntent().getExtras();
		
		if (extras == null) {
			// InternalError is an Error, not an Exception, so catch (Exception) blocks do not stop
			// it and the activity fails to start.
			throw new InternalError("requires intent data.");
		}
		
		m_rankingKind = extras.getInt(KEY_RANKING_KIND, RANKING_KIND_NONE);
		// Bundle.getInt uses the default only when the key is absent, so a caller that passes 0
		// gets season 0 rather than the current season.
		m_season_id = extras.getInt(KEY_SEASON_ID, Ride100daysTime.getCurrentSeason());
		// The default branch catches NONE and any value outside the four known kinds.
		switch (m_rankingKind) {
		default:
			throw new InternalError("unknown ranking kind.");
			
		case RANKING_KIND_CI_DAYS:
			// Only the ArrayList part of this cast is checked here. The element type is unchecked,
			// so a list of another type fails later with ClassCastException when the rows are
			// built.
			m_listRidingDaysRanking = (ArrayList<Ride100days_ranking_days_user>) extras.getSerializable(KEY_RANKING_DATA);
			if (m_listRidingDaysRanking == null) {
				throw new InternalError("riding days ranking data is null.");
			}
			break;
			
		case RANKING_KIND_CI_RESORT:
			m_listCiResortRanking = (ArrayList<Ride100days_ranking_resort_user>) extras.getSerializable(KEY_RANKING_DATA);
			if (m_listCiResortRanking == null) {
				throw new InternalError("checkin resort ranking data is null.");
			}
			break;
			
		case RANKING_KIND_CI_DEALER:
			m_listCiDealerRanking = (ArrayList<Ride100days_ranking_dealer_user>) extras.getSerializable(KEY_RANKING_DATA);
			if (m_listCiDealerRanking == null) {
				throw new InternalError("checkin dealer ranking data is null.");
			}
			break;
			
		case RANKING_KIND_RESORT:
			m_listResortRanking = (ArrayList<Ride100days_ranking_resort>) extras.getSerializable(KEY_RANKING_DATA);
			if (m_listResortRanking == null) {
				throw new InternalError("checked-in resort data is null.");
			}
			break;
		}
		
		// Reached only after the list for the current kind has been checked non-null, which every
		// builder relies on.
		makeView();
	}
	
	// -----------------------------------------------------------------------
	//
	// makeView
	//
	// Make view.
	//
	// -----------------------------------------------------------------------
	private void makeView() {

    	Ride100daysMisc.debugHeapLog(m_context, "onCreate");

        // Set layout
        setContentView(R.layout.d1001_ranking_detail);
        
        // display background
        if (Ride100daysPref.getRidingDaysCount() >= 100)
        {
            ((ImageView) findViewById(R.id.img_background)).setImageResource(R.drawable.background6);
        }

        // set title-bar skin.
        LinearLayout LY_titlebar = (LinearLayout)findViewById(R.id.LY_titlebar);
        LY_titlebar.setBackgroundResource(R.drawable.title_ranking);

        // title-bar string
    	TextView text_title = (TextView)findViewById(R.id.text_title);
    	text_title.setText(getString(R.string.d1001_header_title));

    	// home button
        View Btn_home = findViewById(R.id.btn_home);
        Btn_home.setOnClickListener(this);

    	// tutorial button(not used)
        View Btn_tutorial = findViewById(R.id.btn_tutorial);
        Btn_tutorial.setVisibility(View.GONE);

    	// set ranking title
    	TextView tvRankingTitle = (TextView)findViewById(R.id.text_ranking_title);
    	// Each case sets the title first and then builds the rows. The default branch is not
    	// normally reached, because loadData has already rejected unknown kinds.
    	switch (m_rankingKind) {
    	case RANKING_KIND_CI_DAYS:
    		tvRankingTitle.setText(getString(R.string.ranking_ci_days));
    		
    		makeRidingDaysRanking();
    		break;
    		
    	case RANKING_KIND_CI_DEALER:
    		tvRankingTitle.setText(getString(R.string.ranking_ci_dealer));
    		
    		makeCiDealerRanking();
    		break;
    		
    	case RANKING_KIND_CI_RESORT:
    		tvRankingTitle.setText(getString(R.string.ranking_ci_resorts));
    		
    		makeCiResortRanking();
    		break;
    		
    	case RANKING_KIND_RESORT:
    		tvRankingTitle.setText(getString(R.string.ranking_resort));
    		
    		makeResortRanking();
    		break;

    	default:
    		throw new InternalError("unknown ranking kind.");
    	}
	}

	// -----------------------------------------------------------------------
	//
	// makeRidingDaysRanking
	//
	// Make riding days ranking.
	//
	// -----------------------------------------------------------------------
	private void makeRidingDaysRanking() {
	   	// The table is cleared first, so a rebuild never stacks new rows on top of old ones.
	   	TableLayout table = (TableLayout)findViewById(R.id.TL_ranking);
    	table.removeAllViews();

    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
		FriendsDb friendsDb = new FriendsDb(m_context);
		// May be null; in that case no row is marked as a friend.
		ArrayList<FriendsInfo> listFriendsInfo = friendsDb.getFriendsList();

	   	// Ties share a rank. The rank changes only when a value differs from the previous row, and
	   	// then it jumps to that row's 1-based position. Example with days 50, 50, 40: row 0 gets 1
	   	// because 50 differs from -1, row 1 keeps 1, and row 2 gets disp_count + 1 = 3. Ties are
	   	// found only between neighbours, so the ranks make sense only if the list arrives sorted
	   	// by value.
	   	int rank = 1; 
	   	int save_count = -1;
	   	int disp_count = 0;
	   	// Compared with each row's user_id to find the user's own row.
	   	long self_id = Ride100daysPref.getTwitterUserID();
    	for(final Ride100days_ranking_days_user ranking : m_listRidingDaysRanking) {
    		boolean bFriends = false;
    		boolean bSelf = false;
    		
    		if (listFriendsInfo != null) {
    			// A linear scan for each row, so building the table costs rows times friends
    			// comparisons.
    			for(FriendsInfo friend : listFriendsInfo) {
    				if (friend.user_id == ranking.user_id) {
    					bFriends = true;
    					break;
    				}
    			}
    		}
    		
    		if (self_id == ranking.user_id) {
    			bSelf = true;
    		}
    		
    		// Inflated without a parent; the table becomes its parent in addView below.
    		View itemView = inflater.inflate(R.layout.tr_ranking, null);
    		
    		if (ranking.days_cont != save_count) {
    			rank = disp_count + 1;
    		}
    		save_count = ranking.days_cont;      
    		
    		TextView tv = (TextView)itemView.findViewById(R.id.text_rank);
			// When a row is both a friend and the user, the friend colour wins. The click target
			// below still depends only on bSelf.
			if (bFriends) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
			else if (bSelf) { tv.setTextColor(getResources().getColor(R.color.ranking_text_self_color)); }
    		tv.setText(String.valueOf(rank));
    		
    		tv = (TextView)itemView.findViewById(R.id.text_name);
			if (bFriends) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
			else if (bSelf) { tv.setTextColor(getResources().getColor(R.color.ranking_text_self_color)); }
    		tv.setText(ranking.screen_name);
    		
    		tv = (TextView)itemView.findViewById(R.id.text_data);
			if (bFriends) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
			else if (bSelf) { tv.setTextColor(getResources().getColor(R.color.ranking_text_self_color)); }
    		tv.setText(String.valueOf(ranking.days_cont));
    		
    		// The user's own row opens their season screen. Every other row, friend or not, opens
    		// the friend-info screen for that user.
    		if (bSelf) {
    			
        		itemView.setOnClickListener(new View.OnClickListener() {	    	   	
    	        			@Override
			        		public void onClick(View v) {
		    					if (m_ignoreClick.check() == true) {
		    						LogUtil.w("Ride100days", "ignore consecutive click.");
		    						return;
		    					}
        						transitionDisplay(800);		// my season

        					}
        			});
    		}
    		else {
    			
        		itemView.setOnClickListener(new View.OnClickListener() {	    	   	
    	        			@Override
			        		public void onClick(View v) {
		    					if (m_ignoreClick.check() == true) {
		    						LogUtil.w("Ride100days", "ignore consecutive click.");
		    						return;
		    					}
        						
        						// Must be stored before the call, because transitionDisplay reads
        						// the field rather than taking a parameter. Because ranking is
        						// final, each listener captures its own row's entry.
        						m_targetUserId = ranking.user_id;
        						transitionDisplay(1220);		// friend info
        					}
        			});
    		}

    		table.addView(itemView);
    		// A separator follows every entry, including the last one.
    		table.addView(inflater.inflate(R.layout.tr_ranking_sep, null));
    		
    		// Counts the rows already shown; it supplies the position whenever the rank changes.
    		disp_count++;
    	}  	  		
	}
	
	// -----------------------------------------------------------------------
	//
	// makeCiResortRanking
	//
	// Make checked-in resort ranking.
	//
	// -----------------------------------------------------------------------
	private void makeCiResortRanking() {
	   	// Builds rows in the same way as makeRidingDaysRanking, with the same tie ranking and
	   	// click targets, but ranks by resort_count.
	   	TableLayout table = (TableLayout)findViewById(R.id.TL_ranking);
    	table.removeAllViews();

    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
		FriendsDb friendsDb = new FriendsDb(m_context);
		ArrayList<FriendsInfo> listFriendsInfo = friendsDb.getFriendsList();

	   	int rank = 1; 
	   	int save_count = -1;
	   	int disp_count = 0;
	   	long self_id = Ride100daysPref.getTwitterUserID();
    	for(final Ride100days_ranking_resort_user ranking : m_listCiResortRanking) {
    		boolean bFriends = false;
    		boolean bSelf = false;
    		
    		if (listFriendsInfo != null) {
    			for(FriendsInfo friend : listFriendsInfo) {
    				if (friend.user_id == ranking.user_id) {
    					bFriends = true;
    					break;
    				}
    			}
    		}
    		
    		if (self_id == ranking.user_id) {
    			bSelf = true;
    		}
    		
    		View itemView = inflater.inflate(R.layout.tr_ranking, null);
    		
    		// Example: resort counts 12, 9, 9, 7 give ranks 1, 2, 2, 4.
    		if (ranking.resort_count != save_count) {
    			rank = disp_count + 1;
    		}
    		save_count = ranking.resort_count;      
    		
    		TextView tv = (TextView)itemView.findViewById(R.id.text_rank);
			if (bFriends) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
			else if (bSelf) { tv.setTextColor(getResources().getColor(R.color.ranking_text_self_color)); }
    		tv.setText(String.valueOf(rank));
    		
    		tv = (TextView)itemView.findViewById(R.id.text_name);
			if (bFriends) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
			else if (bSelf) { tv.setTextColor(getResources().getColor(R.color.ranking_text_self_color)); }
    		tv.setText(ranking.screen_name);
    		
    		tv = (TextView)itemView.findViewById(R.id.text_data);
			if (bFriends) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
			else if (bSelf) { tv.setTextColor(getResources().getColor(R.color.ranking_text_self_color)); }
    		tv.setText(String.valueOf(ranking.resort_count));
    		
    		if (bSelf) {
    			
        		itemView.setOnClickListener(new View.OnClickListener() {	    	   	
    	        			@Override
			        		public void onClick(View v) {
		    					if (m_ignoreClick.check() == true) {
		    						LogUtil.w("Ride100days", "ignore consecutive click.");
		    						return;
		    					}
        						transitionDisplay(800);		// my season

        					}
        			});
    		}
    		else {
    			
        		itemView.setOnClickListener(new View.OnClickListener() {	    	   	
    	        			@Override
			        		public void onClick(View v) {
		    					if (m_ignoreClick.check() == true) {
		    						LogUtil.w("Ride100days", "ignore consecutive click.");
		    						return;
		    					}
        						
        						// Set before the call, since friend info reads m_targetUserId.
        						m_targetUserId = ranking.user_id;
        						transitionDisplay(1220);		// friend info
        					}
        			});
    		}

    		table.addView(itemView);
    		table.addView(inflater.inflate(R.layout.tr_ranking_sep, null));
    		
    		disp_count++;
    	}  	  		
	}
	
	// -----------------------------------------------------------------------
	//
	// makeCiDealerRanking
	//
	// Make checked-in dealer ranking.
	//
	// -----------------------------------------------------------------------
	private void makeCiDealerRanking() {
	   	// Builds rows in the same way as makeRidingDaysRanking, with the same tie ranking and
	   	// click targets, but ranks by dealer_cont.
	   	TableLayout table = (TableLayout)findViewById(R.id.TL_ranking);
    	table.removeAllViews();

    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
		FriendsDb friendsDb = new FriendsDb(m_context);
		ArrayList<FriendsInfo> listFriendsInfo = friendsDb.getFriendsList();

	   	int rank = 1; 
	   	int save_count = -1;
	   	int disp_count = 0;
	   	long self_id = Ride100daysPref.getTwitterUserID();
    	for(final Ride100days_ranking_dealer_user ranking : m_listCiDealerRanking) {
    		boolean bFriends = false;
    		boolean bSelf = false;
    		
    		if (listFriendsInfo != null) {
    			for(FriendsInfo friend : listFriendsInfo) {
    				if (friend.user_id == ranking.user_id) {
    					bFriends = true;
    					break;
    				}
    			}
    		}
    		
    		if (self_id == ranking.user_id) {
    			bSelf = true;
    		}
    		
    		View itemView = inflater.inflate(R.layout.tr_ranking, null);
    		
    		// Example: dealer_cont values 5, 5, 5, 2 give ranks 1, 1, 1, 4, because the fourth row
    		// takes disp_count + 1 = 4.
    		if (ranking.dealer_cont != save_count) {
    			rank = disp_count + 1;
    		}
    		save_count = ranking.dealer_cont;      
    		
    		TextView tv = (TextView)itemView.findViewById(R.id.text_rank);
			if (bFriends) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
			else if (bSelf) { tv.setTextColor(getResources().getColor(R.color.ranking_text_self_color)); }
    		tv.setText(String.valueOf(rank));
    		
    		tv = (TextView)itemView.findViewById(R.id.text_name);
			if (bFriends) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
			else if (bSelf) { tv.setTextColor(getResources().getColor(R.color.ranking_text_self_color)); }
    		tv.setText(ranking.screen_name);
    		
    		tv = (TextView)itemView.findViewById(R.id.text_data);
			if (bFriends) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
			else if (bSelf) { tv.setTextColor(getResources().getColor(R.color.ranking_text_self_color)); }
    		tv.setText(String.valueOf(ranking.dealer_cont));
    		
    		if (bSelf) {
    			
        		itemView.setOnClickListener(new View.OnClickListener() {	    	   	
    	        			@Override
			        		public void onClick(View v) {
		    					if (m_ignoreClick.check() == true) {
		    						LogUtil.w("Ride100days", "ignore consecutive click.");
		    						return;
		    					}
        						transitionDisplay(800);		// my season

        					}
        			});
    		}
    		else {
    			
        		itemView.setOnClickListener(new View.OnClickListener() {	    	   	
    	        			@Override
			        		public void onClick(View v) {
		    					if (m_ignoreClick.check() == true) {
		    						LogUtil.w("Ride100days", "ignore consecutive click.");
		    						return;
		    					}
        						
        						// Set before the call, since friend info reads m_targetUserId.
        						m_targetUserId = ranking.user_id;
        						transitionDisplay(1220);		// friend info
        					}
        			});
    		}

    		table.addView(itemView);
    		table.addView(inflater.inflate(R.layout.tr_ranking_sep, null));
    		
    		disp_count++;
    	}  	  		
	}
	
	// -----------------------------------------------------------------------
	//
	// makeResortRanking
	//
	// Make resort ranking.
	//
	// -----------------------------------------------------------------------
	private void makeResortRanking() {
	   	TableLayout table = (TableLayout)findViewById(R.id.TL_ranking);
    	table.removeAllViews();

    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
		// Rows here are resorts, not users, so there are no friend or self checks. Colour and
		// clickability depend only on whether the resort is found.
		SpotDb spotDb = new SpotDb(m_context);

		try {
			spotDb.openDatabase();
		}
		catch (Exception e) {
			LogUtil.e("Ride100days", "spot db failure.");
			// With a null database, every row falls back to the unknown-spot name, keeps its
			// default colours and gets no click handler.
			spotDb = null;
		}

	   	int rank = 1; 
	   	int save_count = -1;
	   	int disp_count = 0;
    	for(final Ride100days_ranking_resort ranking : m_listResortRanking) {
    		View itemView = inflater.inflate(R.layout.tr_ranking, null);
    		
    		// Same tie rule as the other builders, applied to cont.
    		if (ranking.cont != save_count) {
    			rank = disp_count + 1;
    		}
    		save_count = ranking.cont;      
    		
			String spot_name;
			// Declared final so the click handler can capture it. It is null whenever the name is
			// unknown, and that null also decides the colour and whether the row is clickable.
			final SpotInfo targetSpotInfo;
			
    		if (spotDb != null) {
    			// A resort_id with no match returns null, and only that row is treated as unknown.
    			targetSpotInfo = spotDb.getSpotInfo(SpotKind.resort, ranking.resort_id);
    			
    			if (targetSpotInfo == null) {
    				spot_name = getString(R.string.common_unknown_spot);
    			}
    			else {
    				spot_name = targetSpotInfo.name;
    			}
    		}
    		else {
    			spot_name = getString(R.string.common_unknown_spot);
    			
    			targetSpotInfo = null;
    		}
    		
    		TextView tv = (TextView)itemView.findViewById(R.id.text_rank);
			if (targetSpotInfo != null) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
    		tv.setText(String.valueOf(rank));
    		
    		tv = (TextView)itemView.findViewById(R.id.text_name);
			if (targetSpotInfo != null) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
    		tv.setText(spot_name);
    		
    		tv = (TextView)itemView.findViewById(R.id.text_data);
			if (targetSpotInfo != null) { tv.setTextColor(getResources().getColor(R.color.ranking_text_selectable_color)); }
    		tv.setText(String.valueOf(ranking.cont));
    		
    		// Rows without spot info get no listener at all, so clicking them does nothing.
    		if (targetSpotInfo != null) {
	    		itemView.setOnClickListener(new View.OnClickListener() {	    	   	
	        			@Override
			    		public void onClick(View v) {
        					if (m_ignoreClick.check() == true) {
        						LogUtil.w("Ride100days", "ignore consecutive click.");
        						return;
        					}
        					
	            			// Stored before the call, because transitionDisplay passes
	            			// m_targetSpotInfo rather than a parameter.
	            			m_targetSpotInfo = targetSpotInfo;
        					transitionDisplay(1200);		// check-in spot info
	            		}
	    			});
    		}

    		table.addView(itemView);
    		table.addView(inflater.inflate(R.layout.tr_ranking_sep, null));
    		
    		disp_count++;
    	}  	  		

    	if (spotDb != null) {
    		// Closed only after all rows are built, since getSpotInfo is called once per row, and
    		// only if the open succeeded.
    		spotDb.closeDatabase();
    	}
	}
	
	
	// -----------------------------------------------------------------------
	//
	// transitionDisplay
	//
	// Change other Activity.
	//
	// dspID	display id.
	// 
	// -----------------------------------------------------------------------

	private void transitionDisplay(int	dspID){
   		Intent intent = null;
   		
       	// Each id builds its own intent with the extras that screen reads; the ids match the calls
       	// made by onClick and the row handlers.
       	switch( dspID ){
       		case 200:		// home
       			intent = new Intent( m_context, HomeActivity.class);
       			// With CLEAR_TOP, if a HomeActivity is already in the task, the activities above
       			// it, including this one, are finished and it comes to the front.
       			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity( intent );
       			break;

       		case 800:		// my season
       			intent = new Intent( m_context, MySeasonActivity.class);
       			// Passes the season this ranking was opened for, not necessarily the current one.
       			intent.putExtra("season_id", m_season_id);
    			startActivity( intent );
       			break;
	   			
       		case 1220:		// friend info
       			intent = new Intent( m_context, FriendInfoActivity.class);
       			// Reads m_targetUserId, so the caller must set it before calling.
       			intent.putExtra("user_id", m_targetUserId);
       			intent.putExtra("season_id", m_season_id);
    			startActivity( intent );
       			break;

       		case 1200:		// check-in spot info
       			intent = new Intent( m_context, CiSpotInfoActivity.class);
       			// Reads m_targetSpotInfo, which a resort row sets just before calling.
       			intent.putExtra("spot_info", m_targetSpotInfo);
       			// Tells the spot screen it is being opened for viewing, not as part of a check-in.
       			intent.putExtra("checkin_display", false);
    			startActivity( intent );
       			break;

	   		default:
	   			// An unknown id is only logged, and the screen does not change.
	   			LogUtil.e("Ride100days", "Unknown dspID(" + dspID + ")");
	   			break;
		}
	}
}
