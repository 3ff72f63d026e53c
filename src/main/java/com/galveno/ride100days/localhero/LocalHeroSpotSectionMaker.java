/*
 * Fills the parent activity's spot-list section with the spots returned by getMyRankingTop for a
 * user and season. makeRows shows a searching row, or a failure row when offline, then sends the
 * request. The callback then shows a not-found row, a failure row, or the first spot followed by a
 * show-other row. Tapping the show-other row lists every spot, and tapping a spot opens
 * CiSpotInfoActivity for it. Every view change clears the section and runs through runOnUiThread.
 */
package com.galveno.ride100days.localhero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galveno.ride100days.CiSpotInfoActivity;
import com.galveno.ride100days.Common.AppContext;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.R;
import com.galveno.ride100days.localhero.apiv_1_2.LocalHeroRequestKeyValue;
import com.galveno.ride100days.localhero.apiv_1_2.LocalHeroSpotRequest;
import com.galveno.ride100days.localhero.model.LocalHeroSpot;

import java.util.Iterator;
import java.util.List;

public class LocalHeroSpotSectionMaker {
	static final String TAG = "LocalHeroSpotSectionMaker";
	/**
	 * Set by receivedLocalHeroSpots and read later by the posted runnables; it is null until that
	 * callback runs.
	 */
	List<LocalHeroSpot> localHeroSpotList;

	Activity parentActivity;
	ViewGroup localHeroSpotSection;
	/**
	 * Field initializers run before the constructor body, so this inflater is fetched once per
	 * instance and reused for every row.
	 */
	LayoutInflater layoutInflater = getLayoutInflater();

	public LocalHeroSpotSectionMaker(Activity parentActivity) {
		this.parentActivity = parentActivity;
		localHeroSpotSection = (LinearLayout)this.parentActivity.findViewById(R.id.LY_local_hero_spot_list);
	}

	public void makeRows(long userID) {
		// The one-argument form defaults the season to Ride100daysTime.getCurrentSeason().
		makeRows(userID, Ride100daysTime.getCurrentSeason());
	}

	public void makeRows(long userID, int season) {
		if (isNetworkError()) {
			makeFailedGetLocalHeroSpotRow();
		} else {
			makeLocalHeroSearchingRow();
			LocalHeroSpotRequest localHeroSpotRequest = new LocalHeroSpotRequest();
			LocalHeroRequestKeyValue requestKeyValue = new LocalHeroRequestKeyValue(userID, 100, season);
			localHeroSpotRequest.getMyRankingTop(requestKeyValue, new LocalHeroSpotRequest.CallBack(){
				@Override
				public void receivedNoLocalHeroSpot() {
					makeNoLocalHeroSpotRow();
				}
				@Override
				public void receivedLocalHeroSpots(List<LocalHeroSpot> localHeroSpots) {
					localHeroSpotList = localHeroSpots;
					makeLocalHeroSpotOnlyTop();
				}
				@Override
				public void failedRequest() {
					makeFailedGetLocalHeroSpotRow();
				}
			});
		}
	}
	void makeSimpleRow(int layoutId) {
		// Held in a final local so the anonymous Runnable can capture it.
		final int resource = layoutId;
		runOnUIThread(new Runnable() {
    		@Override
    		public void run() {
    			clearSection();
    			View simpleRow = layoutInflater.inflate(resource, null);
    			localHeroSpotSection.addView(simpleRow);
    		}
    	});
	}
	void makeNoLocalHeroSpotRow() {
		makeSimpleRow(R.layout.list_item_local_hero_spot_not_found);
	}
	void makeLocalHeroSearchingRow() {
		makeSimpleRow(R.layout.list_item_local_hero_spot_searching);
	}
	void makeFailedGetLocalHeroSpotRow() {
		makeSimpleRow(R.layout.list_item_local_hero_spot_get_failed);
	}

	void makeLocalHeroSpotOnlyTop() {
		runOnUIThread(new Runnable() {
    		@Override
    		public void run() {
    			_makeLocalHeroSpotOnlyTop();
    		}
    	});
	}
	void _makeLocalHeroSpotOnlyTop() {
		clearSection();
		// get(0) needs a non-empty list. The show-other row follows only when
		// shoudMakeOtherLocalHeroSpot finds more than one spot: three spots give one spot row plus
		// show-other, and one spot gives just its row.
		final LocalHeroSpot localHeroSpot = localHeroSpotList.get(0);
        View localHeroSpotRow = getLocalHeroSpotRow(localHeroSpot);
        addView(localHeroSpotRow);

        if (shoudMakeOtherLocalHeroSpot()) {
        	View showMoreLocalHeroSpotRow = infrateLayout(R.layout.list_item_local_hero_spot_show_other);
        	showMoreLocalHeroSpotRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeLocalHeroSpotsAll();
				}
			});
        	addView(showMoreLocalHeroSpotRow);
		}
    }
	boolean shoudMakeOtherLocalHeroSpot() {
		return (localHeroSpotList.size() > 1);
	}

	void makeLocalHeroSpotsAll() {
		runOnUIThread(new Runnable() {
    		@Override
    		public void run() {
    			_makeLocalHeroSpotsAll();
    		}
    	});
	}
    void _makeLocalHeroSpotsAll() {
        // Rebuilds the section from the stored list in its received order, without the show-other
        // row.
        clearSection();
        Iterator<LocalHeroSpot> it = localHeroSpotList.iterator();
        while (it.hasNext()) {
        	LocalHeroSpot localHeroSpot = it.next();        	
        	View localHeroSpotRow = getLocalHeroSpotRow(localHeroSpot);
        	addView(localHeroSpotRow);
        }
	}
	
	View getLocalHeroSpotRow(final LocalHeroSpot localHeroSpot) {
		View localHeroSpotRow = layoutInflater.inflate(R.layout.list_item_local_hero_spot, null);

		TextView spotName = (TextView)localHeroSpotRow.findViewById(R.id.text_name);
		spotName.setText(localHeroSpot.getSpotInfo().name);
		
		TextView checkInCountText = (TextView)localHeroSpotRow.findViewById(R.id.text_check_in_count);
		checkInCountText.setText(localHeroSpot.checkInCountString());

		localHeroSpotRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToSpotInfoView(localHeroSpot.getSpotInfo());
			}
		});
		return localHeroSpotRow;
	}

	private void moveToSpotInfoView(SpotInfo spotInfo) {
		// The spot screen opens with checkin_display false and tapped_local_hero_spot true. These
		// extra keys are plain strings, so renaming one here breaks its match with the code that
		// reads it.
		boolean checkin_display = false;
		Intent intent = new Intent(parentActivity, CiSpotInfoActivity.class);
		intent.putExtra("checkin_display", checkin_display);
		intent.putExtra("spot_info", spotInfo);
		intent.putExtra("tapped_local_hero_spot", true);
		parentActivity.startActivity(intent);
	}

	private boolean isNetworkError() {
		// Checked once, before any request is made.
		return !Ride100daysMisc.isConnected(parentActivity);
	}

    private void clearSection() {
        localHeroSpotSection.removeAllViews();
    }
    private void runOnUIThread(Runnable runnable) {
        parentActivity.runOnUiThread(runnable);
    }
    private LayoutInflater getLayoutInflater() {
    	return (LayoutInflater)(AppContext.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE));
    }
    void addView(View view) {
    	localHeroSpotSection.addView(view);
    }
    View infrateLayout(int layoutId) {
    	return layoutInflater.inflate(layoutId, null);
    }
}
