/*
 * Runs one animation loop on a background thread: it picks a mode, cycles the current frame every
 * 300 ms, and when the sprite leaves the screen chooses a new random mode after a pause.
 * setDisplayMode must come before setAnimationMode, which picks the finder or map bitmap and
 * coordinate classes, creating them once and reusing them afterwards. The UI thread reads
 * getBitmap, getX, getY and getIsEventEnd while doInBackground writes mBitmap and the mode. The
 * coordinate callback and the loop share mEndEvent under mEndEventLock, and stopTask ends the loop
 * at its next check.
 */
package com.galveno.ride100days.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.galveno.ride100days.Util.LogUtil;

import java.util.Random;

//******************************************************************
//* AsyncTask AnimationManager
//******************************************************************
public class AnimationManager extends AsyncTask<Void, Void, Void> {
	private Context mContext;
	/**
	 * Defaults to the finder screen; it decides which bitmap and coordinate classes
	 * setAnimationMode uses and the range of random modes drawn later.
	 */
	private int mDisplayMode = DISPLAY_FINDER;
	
	private int mScreenWidth;
	private int mScreenHeight;
	private int mAnimeMode;
	private Bitmap mBitmap;
	/**
	 * Volatile so that a stopTask call from the UI thread is seen by the loop in doInBackground.
	 */
	private volatile boolean mStop = false;
	
	private AnimationBitmapFinder mAnimationBitmapFinder;
	private AnimationBitmapMap mAnimationBitmapMap;
	private AnimationBitmap mAnimationBitmap;
	
	private AnimationCoordinatesFinder mAnimationCoordinatesFinder;
	private AnimationCoordinatesMap mAnimationCoordinatesMap;
	private AnimationCoordinates mAnimationCoordinates;

	/**
	 * The coordinate callback sets this when the current animation has left the screen.
	 * doInBackground then picks a new mode. Both threads change it under mEndEventLock.
	 */
	private volatile boolean mEndEvent = false;
	private final Object mEndEventLock = new Object();
	
	static final public int DISPLAY_FINDER = 0;
	static final public int DISPLAY_MAP = 1;
	
	//******************************************************************
	//* CallBack class
	//******************************************************************
	private AnimationCallBack mAnimationCallBack = new AnimationCallBack() {
		
		@Override
		public void didEndAnimation() {
			synchronized (mEndEventLock) {
				mEndEvent = true;
			}
		}
	};
	
	//******************************************************************
	//* Constructor
	//* @param	Context context
	//* @param	int width
	//* @param	int height
	//******************************************************************
	public AnimationManager(Context context, int width, int height) {
		mContext = context;
		mScreenWidth = width;
		mScreenHeight = height;
	}
	
	//******************************************************************
	//* Function	setDisplayMode
	//* @param	int displayMode
	//******************************************************************
	public void setDisplayMode(int displayMode) {
		mDisplayMode = displayMode;
	}
	
	//******************************************************************
	//* Function	setAnimationMode
	//* @param	int animationMode
	//******************************************************************
	public void setAnimationMode(int animationMode){
		// Precondition: the display mode is DISPLAY_FINDER or DISPLAY_MAP, as only those branches
		// set mAnimationBitmap and mAnimationCoordinates, which are used below.
		mAnimeMode = animationMode;
		
		if (mDisplayMode == DISPLAY_FINDER) {
			if (mAnimationBitmapFinder == null) {
				mAnimationBitmapFinder = new AnimationBitmapFinder(mContext, animationMode);
			} else {
				// Reusing the holder recycles its previous frames before decoding the new set.
				mAnimationBitmapFinder.setAnimationBitmap(mContext, animationMode);
			}
			
			mAnimationBitmap = mAnimationBitmapFinder;
			
		} else if (mDisplayMode == DISPLAY_MAP) {
			if (mAnimationBitmapMap == null) {
				mAnimationBitmapMap = new AnimationBitmapMap(mContext, animationMode);
			} else {
				mAnimationBitmapMap.setAnimationBitmap(mContext, animationMode);
			}
			
			mAnimationBitmap = mAnimationBitmapMap;
		}
		
		// Frame 1 is fetched before the coordinates are set because the coordinate classes size
		// the start position and turn points from this bitmap.
		mBitmap = mAnimationBitmap.getAnime(1);
		
		if (mDisplayMode == DISPLAY_FINDER) {
			if (mAnimationCoordinatesFinder == null) {
				mAnimationCoordinatesFinder = new AnimationCoordinatesFinder(mAnimeMode, mScreenWidth, mScreenHeight, mBitmap, mAnimationCallBack);
			} else {
				mAnimationCoordinatesFinder.setCoordinatesInfo(mAnimeMode, mScreenWidth, mScreenHeight, mBitmap, mAnimationCallBack);
			}
			
			mAnimationCoordinates = mAnimationCoordinatesFinder;
			
		} else if (mDisplayMode == DISPLAY_MAP) {
			if (mAnimationCoordinatesMap == null) {
				mAnimationCoordinatesMap = new AnimationCoordinatesMap(mAnimeMode, mScreenWidth, mScreenHeight, mBitmap, mAnimationCallBack);
			} else {
				mAnimationCoordinatesMap.setCoordinatesInfo(mAnimeMode, mScreenWidth, mScreenHeight, mBitmap, mAnimationCallBack);
			}
			
			mAnimationCoordinates = mAnimationCoordinatesMap;
		}
	}
	
	//******************************************************************
	//* Function	getX
	//* @return int width
	//******************************************************************
	public int getX() {
		// Each call advances the sprite one step as well as returning its position.
		return mAnimationCoordinates.getX();
	}
	
	//******************************************************************
	//* Function	getY
	//* @return int height
	//******************************************************************
	public int getY() {
		return mAnimationCoordinates.getY();
	}
	
	//******************************************************************
	//* Function	getBitmap
	//* @return Bitmap bitmap
	//******************************************************************
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	//******************************************************************
	//* Function	getIsEventEnd
	//* @return boolean 
	//******************************************************************
	public boolean getIsEventEnd() {
		// Read without the lock; the field is volatile, so the draw loop sees the latest value.
		return mEndEvent;
	}
	
	//******************************************************************
	//* Function	stopTask
	//******************************************************************
	public void stopTask() {
		mStop = true;
	}
	
	//******************************************************************
	//* Function	isStopped
	//******************************************************************
	public boolean isStopped() {
		return mStop;
	}

	//******************************************************************
	//* asynchronous process
	//******************************************************************
	@Override
	protected Void doInBackground(Void... params) {
		try {
			while (!mStop) {
				
				synchronized (mEndEventLock) {
					if (mEndEvent) {
						Random rnd = new Random();
						if (mDisplayMode == DISPLAY_FINDER) {
							// Finder modes are drawn from 0 to 6 and map modes from 0 to 3,
							// matching the ranges AnimationView uses when it first starts each
							// manager.
							setAnimationMode(rnd.nextInt(7));
						} else if (mDisplayMode == DISPLAY_MAP) {
							setAnimationMode(rnd.nextInt(4));
						}
						
						// Waits 5 s before the next animation, with the lock released meanwhile.
						// mEndEvent stays true, so AnimationView draws nothing.
						mEndEventLock.wait(5000);
						// Cleared after the pause, so drawing resumes from the new mode's start
						// position.
						mEndEvent = false;
					}
				}
				
				// Rechecked after a possible 5 s wait, so a stop requested during the wait ends
				// the task without another frame cycle.
				if (mStop) return null;
				
				// One full cycle of frames 1, 2 and 3 takes about 900 ms, and stopTask is noticed
				// only after the cycle finishes.
				Thread.sleep(300);
				mBitmap = mAnimationBitmap.getAnime(1);
				
				Thread.sleep(300);
				mBitmap = mAnimationBitmap.getAnime(2);
				
				Thread.sleep(300);
				mBitmap = mAnimationBitmap.getAnime(3);
			}			
		} catch (Exception e) {
			// Any exception, including InterruptedException from cancelling the task, is logged
			// with its stack trace and ends the loop.
			LogUtil.e(this.getClass().getSimpleName(), e.getClass().toString());
			StackTraceElement[] ste = e.getStackTrace();
			for (StackTraceElement errStack : ste) {
				LogUtil.e(this.getClass().getSimpleName(), errStack.toString());
			}
		}
		
		return null;
	}

	//******************************************************************
	//* Function	onPostExecute
	//******************************************************************
	@Override
	protected void onPostExecute(Void result) {
		
	}	

}
