/*
 * Base for app screens. On resume it checks the Facebook access token and runs the local hero
 * check, but only when ResumeStatus reports an app launch or a return to the foreground. onPause
 * passes this activity to ResumeStatus.setPausedActivity, and StartActivity skips both steps.
 * showConnectingDialog and dismissConnectingDialog share the progressDialog field and both act on
 * the UI thread.
 */
package com.galveno.ride100days;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.galveno.ride100days.Util.ResumeStatus;
import com.galveno.ride100days.localhero.LocalHeroChecker;
import com.facebook.android.FBAccessTokenChecker;

public class BaseActivity extends Activity {
	
	/**
	 * Latest dialog made by showConnectingDialog; null until the first show.
	 */
	ProgressDialog progressDialog;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		checkWhenOnResume();
	}
	
	private void checkWhenOnResume(){
		if(!getClass().equals(StartActivity.class)) { // BaseActivityのonResumeでStartActivityの処理を実行しないようにする
			//FBAccessTokenが無効になっていたら新しいTokenを生成する
			
			switch(ResumeStatus.getOnResumeStatus(this)){
				case ResumeStatus.ON_RESUME_BY_APP_LAUNCHED:
				case ResumeStatus.ON_RESUME_BY_APP_FOREGROUND:
					FBAccessTokenChecker.getInstance().checkValidityAccessToken(this);
					LocalHeroChecker heroChecker = new LocalHeroChecker(this);
					heroChecker.checkDepriveLocalHero();
					break;
			}
		}
	}
	
	@Override
	protected void onPause() {
		if(!getClass().equals(StartActivity.class)) { // BaseActivityのonPauseでStartActivityの処理を実行しないようにする
			ResumeStatus.setPausedActivity(this);
		}
		super.onPause();
	}
	
	protected void showConnectingDialog(final String msg) {
		final Context activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each call creates a new dialog and replaces the field, so only the latest one is
				// dismissed later.
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(msg);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}
	
	protected void dismissConnectingDialog() {
		// Checked on the UI thread, after a show posted before this call has run.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}
}
