/*
 * Base for map screens. On app launch or return to the foreground it checks the Facebook access
 * token before super.onResume, and onPause records this activity with ResumeStatus. Unlike
 * BaseActivity, there is no StartActivity exclusion, and it reports no route displayed.
 */
package com.galveno.ride100days;

import com.galveno.ride100days.Util.ResumeStatus;
import com.facebook.android.FBAccessTokenChecker;
import com.google.android.maps.MapActivity;

public class BaseMapActivity extends MapActivity {
	
	protected boolean isRouteDisplayed(){
		return false;
	}
	
	@Override
	protected void onResume() {
		switch(ResumeStatus.getOnResumeStatus(this)){
			case ResumeStatus.ON_RESUME_BY_APP_LAUNCHED:
			case ResumeStatus.ON_RESUME_BY_APP_FOREGROUND:
				FBAccessTokenChecker.getInstance().checkValidityAccessToken(this);
				break;
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		ResumeStatus.setPausedActivity(this);
		super.onPause();
	}

}
