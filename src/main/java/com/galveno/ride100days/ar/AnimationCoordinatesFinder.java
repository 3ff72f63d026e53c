package com.galveno.ride100days.ar;

import android.graphics.Bitmap;

import java.util.Random;

//******************************************************************
//* Class AnimationCoordinatesFinder
//******************************************************************
public class AnimationCoordinatesFinder implements AnimationCoordinates {
	int mScreenWidth;
	int mScreenHeight;
	int mX;
	int mY;
	int mMove_Y = 5;
	int mMove_X = 10;
	Bitmap mBitmap;
	/**
	 * mFlameRate counts down from FRAME_RATE. Mode 0 changes Y only when it reaches 0, so three
	 * getY calls give one Y change.
	 */
	static final int FRAME_RATE = 3;
	int mFlameRate = FRAME_RATE;
	
	int mAnimationMode;
	AnimationCallBack mAnimationCallBack;

	//******************************************************************
	//* Function	Constructor
	//* @param	int animationMode animation mode
	//* @param	int screenWidth width of screen
	//* @param	int screenHeight Height of screen
	//* @param	Bitmap bitmap of Character on animation
	//* @param	AnimationCallBack animationCallBack Call back class
	//******************************************************************
	public AnimationCoordinatesFinder(int animationMode, int screenWidth, int screenHeight, Bitmap bitmap, AnimationCallBack animationCallBack) {
		this.setCoordinatesInfo(animationMode, screenWidth, screenHeight, bitmap, animationCallBack);
	}
	
	//******************************************************************
	//* Function	setCoordinatesInfo
	//* @param	int animationMode animation mode
	//* @param	int screenWidth width of screen
	//* @param	int screenHeight Height of screen
	//* @param	Bitmap bitmap of Character on animation
	//* @param	AnimationCallBack animationCallBack Call back class
	//******************************************************************
	public void setCoordinatesInfo(int animationMode, int screenWidth, int screenHeight, Bitmap bitmap, AnimationCallBack animationCallBack) {
		mAnimationMode = animationMode;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mBitmap = bitmap;
		mAnimationCallBack = animationCallBack;
		
		// Reset the speeds because move_yeti_roadsign flips the sign of mMove_Y. A reused instance
		// would otherwise start by moving down.
		mMove_Y = 5;
		mMove_X = 10;
		
		// Modes 0 to 6 are handled. Mode 0 enters from the right edge and mode 5 enters from just
		// left of the screen, both at a fifth of the height. The other modes rise from the bottom.
		// Any other mode keeps the previous mX and mY.
		switch (mAnimationMode) {
		case AnimationBitmapFinder.ANIME_HELI_HORIZON:
			mX = mScreenWidth;
			mY = screenHeight / 5;
			break;			
		case AnimationBitmapFinder.ANIME_ROADSIGN1:
			setFirstCoordinates(screenWidth);
			break;			
		case AnimationBitmapFinder.ANIME_ROADSIGN2:
			setFirstCoordinates(screenWidth);
			break;			
		case AnimationBitmapFinder.ANIME_ROADSIGN3:
			setFirstCoordinates(screenWidth);
			break;			
		case AnimationBitmapFinder.ANIME_ROADSIGN4:
			setFirstCoordinates(screenWidth);
			break;			
		case AnimationBitmapFinder.ANIME_CLOUD:
			mX = (mBitmap.getWidth() * -1);
			mY = screenHeight / 5;
			break;			
		case AnimationBitmapFinder.ANIME_YETI:
			setFirstCoordinates(screenWidth);
			break;
		}
	}
	
	//******************************************************************
	//* Function	setFirstCoordinates
	//* @param	int screenWidth
	//******************************************************************
	private void setFirstCoordinates(int screenWidth) {
		Random rnd = new Random();
		// Random.nextInt needs a positive bound, so the screen must be wider than the bitmap plus
		// 50. For example, with width 480 and bitmap 100 the bound is 330 and X falls between 50
		// and 379.
		mX = rnd.nextInt(screenWidth - mBitmap.getWidth() - 50) + 50;
		mY = mScreenHeight;
		
	}

	//******************************************************************
	//* Function	getX
	//* @return 	int X go
	//******************************************************************
	@Override
	public int getX() {
		switch (mAnimationMode) {
		case AnimationBitmapFinder.ANIME_HELI_HORIZON:
			// Moves 10 px left per call. The animation ends once the bitmap is fully past the left
			// edge.
			if (mX < (mBitmap.getWidth() * -1)) {
				mAnimationCallBack.didEndAnimation();
			} else {
				mX = mX - mMove_X;
			}
			break;			
		case AnimationBitmapFinder.ANIME_ROADSIGN1:
			break;			
		case AnimationBitmapFinder.ANIME_ROADSIGN2:
			break;			
		case AnimationBitmapFinder.ANIME_ROADSIGN3:
			break;			
		case AnimationBitmapFinder.ANIME_ROADSIGN4:
			break;			
		case AnimationBitmapFinder.ANIME_CLOUD:
			if (mX > mScreenWidth) {
				mAnimationCallBack.didEndAnimation();
			} else {
				mX = mX + mMove_X;
			}
			break;			
		case AnimationBitmapFinder.ANIME_YETI:
			break;
		}
		return mX;
	}

	//******************************************************************
	//* Function	getY
	//* @return 	int Y go
	//******************************************************************
	@Override
	public int getY() {
		switch (mAnimationMode) {
		case AnimationBitmapFinder.ANIME_HELI_HORIZON:
			// Y only sways once every FRAME_RATE calls
			mFlameRate--;
			if (mFlameRate != 0) {
				break;
			}
			mFlameRate = FRAME_RATE;
			// The sine of the pixel X gives an irregular sway of between -10 and 10 px.
			mY = mY + (int)Math.floor(Math.sin(mX) * 10);
			break;			
			
		case AnimationBitmapFinder.ANIME_ROADSIGN1:
			move_yeti_roadsign();
			break;			
		case AnimationBitmapFinder.ANIME_ROADSIGN2:
			move_yeti_roadsign();
			break;			
		case AnimationBitmapFinder.ANIME_ROADSIGN3:
			move_yeti_roadsign();
			break;			
		case AnimationBitmapFinder.ANIME_ROADSIGN4:
			move_yeti_roadsign();
			break;			
		case AnimationBitmapFinder.ANIME_CLOUD:
			break;			
		case AnimationBitmapFinder.ANIME_YETI:
			move_yeti_roadsign();
			break;
				
		}
		
		return mY;
	}

	//******************************************************************
	//* Function	move_yeti_roadsign
	//******************************************************************
	private void move_yeti_roadsign() {
		// Rises by mMove_Y per call until it passes two thirds of the bitmap height above the
		// bottom, then turns back and ends below the screen. For example, with height 800 and
		// bitmap 150, the turn happens at Y 700 (150 / 3 * 2 = 100).
		if (mY > mScreenHeight) {
			mAnimationCallBack.didEndAnimation();
		} else {
			// Turn back down after rising two thirds of the bitmap height
			if (mY < mScreenHeight - (mBitmap.getHeight() / 3 * 2)) {
				mMove_Y = mMove_Y * -1;
			}
			mY = mY - mMove_Y;
		}
	}

}
