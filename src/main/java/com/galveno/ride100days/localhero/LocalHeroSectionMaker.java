/*
 * Builds the local-hero rows inside one spot's section of the parent activity's layout. makeRows
 * first shows a searching row, or a failure row when offline, then requests the top ranking for
 * the spot. On success the callback stores the list, flags ties for first place, and shows only
 * the first candidate plus a show-other row when there are more. Tapping that row rebuilds the
 * section with every candidate, and tapping a candidate row opens LocalHeroInfoActivity for it.
 * Every view change replaces the section's children and goes through the activity's runOnUiThread.
 */
package com.galveno.ride100days.localhero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.AppContext;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.R;
import com.galveno.ride100days.localhero.apiv_1_2.LocalHeroRequest;
import com.galveno.ride100days.localhero.apiv_1_2.LocalHeroRequestKeyValue;
import com.galveno.ride100days.localhero.model.LocalHeroCandidate;

import java.util.Iterator;
import java.util.List;

public class LocalHeroSectionMaker {
	static final String TAG = "LocalHeroRowMaker";
	SpotInfo spotInfo;
	Activity parentActivity;
	ViewGroup localHeroSection;
	/**
	 * Ranking from the last successful request, in the order received. It is null until
	 * receivedLocalHeroRanking runs, and both the top-only and full-ranking views read it.
	 */
	List<LocalHeroCandidate> mLocalHeroRanking;

	public LocalHeroSectionMaker(Activity parentActivity, SpotInfo spotInfo) {
		this.parentActivity = parentActivity;
		// Looked up once here, so the activity's content view must already hold this LinearLayout
		// when the maker is constructed; findViewById returns null otherwise.
		this.localHeroSection = (LinearLayout)parentActivity.findViewById(R.id.LY_local_hero_ci_spot_info);
		this.spotInfo = spotInfo;
	}

	public void makeRows() {
		if (isNetworkError()) {
			makeFailedRowOnUIThread();
		} else {
			// The searching row is posted before the request starts, so it stays in the section
			// until one of the three callbacks replaces it.
			makeLocalHeroSearchingRowOnUIThread();
			LocalHeroRequest localHeroRequest = new LocalHeroRequest();
			LocalHeroRequestKeyValue requestKeyValue = new LocalHeroRequestKeyValue(spotInfo.id, spotInfo.kind, LocalHeroRequest.LOCAL_HERO_COUNT_MAX);
			localHeroRequest.getRankingTopForSpot(requestKeyValue, new LocalHeroRequest.CallBack(){
				@Override
				public void receivedNoLocalHero() {
					makeNoLocalHeroRowOnUIThread();
				}
				@Override
				public void receivedLocalHeroRanking(List<LocalHeroCandidate> localHeroRankingList) {
					mLocalHeroRanking = localHeroRankingList;
					// The list field is assigned and the flags are set before the top row is
					// posted, because the posted runnable reads mLocalHeroRanking when it runs.
					checkRankingTop();
					makeLocalHeroOnlyTopOnUIThread();
				}
				@Override
				public void failedRequest() {
					makeFailedRowOnUIThread();
				}
			});
		}
	}
	
	// Marks the first candidate and every candidate tied with its check-in count as ranking top.
	private void checkRankingTop() {
		// Needs a non-empty ranking, because it.next() on an empty list throws
		// NoSuchElementException. Only equality with the first count is tested, so counts 12, 12,
		// 9 mark the first two candidates.
		Iterator<LocalHeroCandidate> it = mLocalHeroRanking.iterator();
		LocalHeroCandidate localHeroCandidate = it.next();
		localHeroCandidate.setRankingTop(true);
		int topCheckInCount = localHeroCandidate.getCheckInCount();
		while (it.hasNext()) {
			localHeroCandidate = it.next();
			if (localHeroCandidate.getCheckInCount() == topCheckInCount) {
				localHeroCandidate.setRankingTop(true);
			}
		}
	}

	private boolean isNetworkError() {
		return !Ride100daysMisc.isConnected(parentActivity);
	}

    private void runOnUIThread(Runnable runnable) {
        // Activity.runOnUiThread runs the task at once when called on the UI thread and posts it
        // otherwise, so the request callbacks may call these methods from any thread.
        parentActivity.runOnUiThread(runnable);
    }
    
    private void clearSection() {
        // Each make*Row method clears the section first, so it only ever holds the rows of the
        // latest state.
        localHeroSection.removeAllViews();
    }
    
    private void makeLocalHeroSearchingRowOnUIThread() {
    	runOnUIThread(new Runnable() {
    		@Override
    		public void run() {
    			makeLocalHeroSearchingRow();
    		}
    	});
    }
    private void makeLocalHeroSearchingRow() {
    	clearSection();
        View view = getLayoutInflater().inflate(R.layout.list_item_local_hero_searching, null);
        localHeroSection.addView(view);
    }
    
    private void makeNoLocalHeroRowOnUIThread() {
    	runOnUIThread(new Runnable() {
    		@Override
    		public void run() {
    			makeNoLocalHeroRow();
    		}
    	});
    }
    private void makeNoLocalHeroRow() {
    	clearSection();
        View view = getLayoutInflater().inflate(R.layout.list_item_local_hero_not_found, null);
        localHeroSection.addView(view);
    }

    private void makeFailedRowOnUIThread() {
    	runOnUIThread(new Runnable() {
    		@Override
    		public void run() {
    			makeFailedRow();
    		}
    	});
    }
    
    private void makeFailedRow() {
    	clearSection();
        View view = getLayoutInflater().inflate(R.layout.list_item_local_hero_get_failed, null);
        localHeroSection.addView(view);
    }

    
    private void makeLocalHeroOnlyTopOnUIThread() {
    	runOnUIThread(new Runnable() {
    		@Override
    		public void run() {
    			makeLocalHeroOnlyTop();
    		}
    	});
	}
	
    private void makeLocalHeroOnlyTop() {
    	clearSection();
    	// get(0) needs at least one candidate. The show-other row is added only for lists longer
    	// than one, and it is the only way to reach the full ranking from this view.
    	LocalHeroCandidate localHeroCandidate = mLocalHeroRanking.get(0);
    	View localHeroRow = getLocalHeroRow(localHeroCandidate);
    	localHeroSection.addView(localHeroRow);
    	if (mLocalHeroRanking.size() != 1) {
    		View showMoreLocalHeroRow = getLayoutInflater().inflate(R.layout.list_item_local_hero_show_other, null);
    		showMoreLocalHeroRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeLocalHeroRankingOnUIThread();
				}
    		});
    		localHeroSection.addView(showMoreLocalHeroRow);
    	}
    }

    private void makeLocalHeroRankingOnUIThread() {
    	runOnUIThread(new Runnable() {
    		@Override
    		public void run() {
    			makeLocalHeroRanking();
    		}
    	});
    }
    /**
     * Public, but it reads mLocalHeroRanking directly, so it must run on the UI thread and only
     * after a ranking has arrived.
     */
    public void makeLocalHeroRanking() {
        clearSection();

        Iterator<LocalHeroCandidate> it = mLocalHeroRanking.iterator();
        while (it.hasNext()) {
        	LocalHeroCandidate localHeroCandidate = it.next();        	
        	View view = getLocalHeroRow(localHeroCandidate);
        	localHeroSection.addView(view);
        }
	}
	
	private View getLocalHeroRow(final LocalHeroCandidate localHeroCandidate) {
		View localHeroRow = getLayoutInflater().inflate(R.layout.list_item_local_hero, null);

		ImageView userpicture = (ImageView)localHeroRow.findViewById(R.id.img_picture);
		userpicture.setImageBitmap(localHeroCandidate.getUserImage());
		
		TextView userName = (TextView)localHeroRow.findViewById(R.id.text_name);
		userName.setText(localHeroCandidate.getScreenName());
		// Friends are drawn in blue and the current user in red; any other kind keeps the text
		// color from the layout.
		int localHeroKind = localHeroCandidate.getKind();
		switch(localHeroKind) {
		case LocalHeroCandidate.FRIEND:
			userName.setTextColor(Color.BLUE);
			break;
		case LocalHeroCandidate.MYSELF:
			userName.setTextColor(Color.RED);
			break;
		default:
		}
		
		ImageView localHeroCrown = (ImageView)localHeroRow.findViewById(R.id.local_hero_crown);
		if (localHeroCandidate.shouldShowCrown()) {
			localHeroCrown.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the crown's space, so rows with and without a crown
			// keep the same layout.
			localHeroCrown.setVisibility(View.INVISIBLE);
		}
		
		TextView checkInCount = (TextView)localHeroRow.findViewById(R.id.text_check_in_count);
		checkInCount.setText(localHeroCandidate.getStringCheckInCount());

    	localHeroRow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The click is ignored whenever m_ignoreClick.check() returns true. The single
				// m_ignoreClick instance is shared by every row this maker builds.
				if (!m_ignoreClick.check()) {
					moveToLocalHeroInfoActivity(localHeroCandidate);
				}
			}
    	});
		return localHeroRow;
	}
	void moveToLocalHeroInfoActivity(LocalHeroCandidate localHeroCandidate) {
		Intent intent = new Intent(parentActivity, LocalHeroInfoActivity.class);
		// The candidate is passed whole as an extra, so LocalHeroCandidate must be Serializable or
		// Parcelable for this putExtra call to compile.
		intent.putExtra(LocalHeroInfoActivity.KEY_LOCAL_HERO_CANDIDATE, localHeroCandidate);
		parentActivity.startActivity(intent);
	}

    private LayoutInflater getLayoutInflater() {
        // Fetched from AppContext's context on every call rather than from parentActivity.
        return (LayoutInflater)(AppContext.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE));
    }

    private IgnoreClick m_ignoreClick = new IgnoreClick();
}
