/*
 * Reuses the friend-info screen to show a local hero candidate passed in as a parcelable intent
 * extra. loadData reads the candidate and a season id, which defaults to the current season, then
 * sets the user id and builds the view. makeView fills the friend-info layout with a changed title
 * bar and the candidate's picture and screen name. transitionDisplay maps display ids to
 * navigation.
 */
package com.galveno.ride100days.localhero;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.FriendInfoActivity;
import com.galveno.ride100days.HomeActivity;
import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.WebViewActivity;
import com.galveno.ride100days.localhero.model.LocalHeroCandidate;

/* ユーザ情報 */
public class LocalHeroInfoActivity extends FriendInfoActivity {

	public static final String KEY_LOCAL_HERO_CANDIDATE = "local_hero_candidate";
	
	LocalHeroSpotSectionMaker localHeroSpotSectionMaker;
	
	LocalHeroCandidate localHeroCandidate;
	
	protected void loadData(){
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
        	// The extra under this key must hold a LocalHeroCandidate; any other parcelable type
        	// makes this cast fail.
        	localHeroCandidate = (LocalHeroCandidate)extras.getParcelable(KEY_LOCAL_HERO_CANDIDATE);
        	setUserId(localHeroCandidate.getUserIdLong());
			int seasonID = extras.getInt(
					"season_id",
					Ride100daysTime.getCurrentSeason());
			setSeasonID(seasonID);
        }

        setUserId(localHeroCandidate.getUserIdLong());
        // makeView reads the candidate's image and screen name, so it must run after the candidate
        // is loaded.
        // makeView shows the season through the base class, which also fills the local-hero spots.
        makeView();
	}
	
	/**
	 * ViewにListenerの設定を行う.
	 *
	 */
	protected void makeView(){
		setContentView(R.layout.d1220_friend_info);
		// From 100 riding days on, the background is swapped: 99 keeps the layout's image, while
		// 100 shows background6.
		if (Ride100daysPref.getRidingDaysCount() >= 100) {
			ImageView img = (ImageView) findViewById(R.id.img_background);
			img.setImageResource(R.drawable.background6);
		}
		// タイトルバーのラベルを変更。
		LinearLayout ly;
		ly = (LinearLayout)findViewById(R.id.LY_titlebar);
		ly.setBackgroundResource(R.drawable.title_checkin);
		TextView tv;
		tv = (TextView)findViewById(R.id.text_title);
		tv.setText(getString(R.string.d0500_header_title));
		View btn;
		btn = findViewById(R.id.btn_home);
		btn.setOnClickListener(this);

		btn = findViewById(R.id.btn_tutorial);
		btn.setVisibility(View.GONE);

		ly = (LinearLayout)findViewById(R.id.LY_record);
		setLyRecord(ly);

		ly = (LinearLayout)findViewById(R.id.LY_ranking);
		setLyRanking(ly);

		ly = (LinearLayout)findViewById(R.id.LY_checkin_list);
		setLyCiList(ly);
		
		ImageView iv;
		
		// user image
		iv = (ImageView)findViewById(R.id.img_picture);
    	iv.setImageBitmap(localHeroCandidate.getUserImage());
    	
		// user name
    	tv = (TextView)findViewById(R.id.text_name);
    	tv.setText(localHeroCandidate.getScreenName());
    	
		// ride season 
    	dispTargetSeason(getSeasonID());
    	
	}
	
	/**
	 * Id 0 aborts and closes this screen. Id 200 aborts and returns to HomeActivity with
	 * CLEAR_TOP, which closes the activities above an existing HomeActivity in the task. Id 2000
	 * opens the check-in URL in a web view with last_disp_id 3000. Any other id is only logged.
	 */
	protected void transitionDisplay(int dspID) {
		switch(dspID) {
		case 0:
			 doAbort();
			 finish();
			break;
		case 200:
			 doAbort();
			 Intent intent = new Intent(getContext(), HomeActivity.class);
			 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivity(intent);
			break;
		case 2000:
			intent = new Intent(getContext(), WebViewActivity.class);
			intent.putExtra("last_disp_id", 3000);
			String url = getCheckInURL();
			intent.putExtra("url", url);
			startActivity(intent);
			break;
		default:
			LogUtil.e("Ride100days", "Unknown dspID("+ dspID +")");
			break;
		}
	}
}
