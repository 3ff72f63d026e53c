/*
 * Draws the running animation over the finder or map screen, using one AnimationManager per
 * screen. Both managers start when the window gains focus and the finder animation preference is
 * on. Each onDraw draws the sprite for whichever screen FinderView reports as shown, then
 * invalidates itself so drawing repeats every frame. startAnim and stopAnim let the host restart
 * or halt the background loops.
 */
package com.galveno.ride100days.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import com.galveno.ride100days.Common.Ride100daysPref;

import java.util.Random;

public class AnimationView extends View {
	private AnimationManager mAnimationFinderMgr; 
	private AnimationManager mAnimationMapMgr; 
	private FinderView mLocationsView;

	
	public AnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//******************************************************************
	//* Start of animation
	//******************************************************************
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {	
			if (Ride100daysPref.isFinderAnimation()) {
				if (mAnimationFinderMgr == null) {
					mAnimationFinderMgr = new AnimationManager(this.getContext(), getWidth(), getHeight());
					mAnimationFinderMgr.setDisplayMode(AnimationManager.DISPLAY_FINDER);
					mAnimationFinderMgr.setAnimationMode(new Random().nextInt(7));
					// The thread pool executor lets the finder and map loops run at the same time
					// instead of being queued one after another.
					mAnimationFinderMgr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
				}
				if (mAnimationMapMgr == null) {
					mAnimationMapMgr = new AnimationManager(this.getContext(), getWidth(), getHeight());
					mAnimationMapMgr.setDisplayMode(AnimationManager.DISPLAY_MAP);
					mAnimationMapMgr.setAnimationMode(new Random().nextInt(4));
					mAnimationMapMgr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
				}
			} else {
				// Running tasks are told to stop before their references are dropped.
				stopAnim();
				mAnimationFinderMgr = null;
				mAnimationMapMgr = null;
			}
	
			invalidate(); 		
		}
	}

	
	//******************************************************************
	//* Function	onDraw
	//* @param	Canvas canvas
	//******************************************************************
	@Override 
	protected void onDraw(Canvas canvas) { 
		// setLocationsView must be called before the first draw, since the choice of screen comes
		// from that view.
		Boolean is_displayed_map = mLocationsView.getIsDisplayedMap();
		
		if (is_displayed_map) {
			if (mAnimationMapMgr != null) {
				// Nothing is drawn while the current animation has ended and the manager is
				// pausing before the next one.
				if (!mAnimationMapMgr.getIsEventEnd()) {
					// getX and getY each advance the sprite, so the animation moves one step per
					// draw and its speed follows the frame rate.
					canvas.drawBitmap(mAnimationMapMgr.getBitmap(), mAnimationMapMgr.getX(), mAnimationMapMgr.getY(), null);
				}
			}
		} else {
			if (mAnimationFinderMgr != null) {
				if (!mAnimationFinderMgr.getIsEventEnd()) {
					canvas.drawBitmap(mAnimationFinderMgr.getBitmap(), mAnimationFinderMgr.getX(), mAnimationFinderMgr.getY(), null);
				}
			}
		}
		
		invalidate(); 
	} 

	public void setLocationsView(FinderView view) {
		mLocationsView = view;
	}

	public FinderView getLocationsView() {
		return mLocationsView;
	}

	public void startAnim() {
		if (Ride100daysPref.isFinderAnimation()) {
			if (mAnimationFinderMgr != null) {
				if (mAnimationFinderMgr.isStopped()) {
					// A finished AsyncTask cannot be executed again, so a stopped manager is
					// replaced by a new one; managers that were never created are left for
					// onWindowFocusChanged to start.
					mAnimationFinderMgr = new AnimationManager(this.getContext(), getWidth(), getHeight());
					mAnimationFinderMgr.setDisplayMode(AnimationManager.DISPLAY_FINDER);
					mAnimationFinderMgr.setAnimationMode(new Random().nextInt(7));
					mAnimationFinderMgr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
				}
			}
			
			if (mAnimationMapMgr != null) {
				if (mAnimationMapMgr.isStopped()) {
					mAnimationMapMgr = new AnimationManager(this.getContext(), getWidth(), getHeight());
					mAnimationMapMgr.setDisplayMode(AnimationManager.DISPLAY_MAP);
					mAnimationMapMgr.setAnimationMode(new Random().nextInt(4));
					mAnimationMapMgr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
				}
			}
		}
	}

	public void stopAnim() {
		if (mAnimationFinderMgr != null) {
			// Only sets the stop flags; each loop exits at its next check, after its current sleep
			// or wait.
			mAnimationFinderMgr.stopTask();
		}
		
		if (mAnimationMapMgr != null) {
			mAnimationMapMgr.stopTask();
		}
	}

}
