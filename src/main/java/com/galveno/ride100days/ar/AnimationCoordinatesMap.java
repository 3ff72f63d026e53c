/*
 * Moves one map-screen animation across the screen one step per call and reports through the
 * callback when it has left the screen. setCoordinatesInfo sets the start position and speed for
 * the mode and bitmap. Each getX and getY call both advances and returns one axis, so the view
 * should read each once per frame. Once the sprite is off screen, the callback fires on every
 * further call until setCoordinatesInfo is called again.
 */
package com.galveno.ride100days.ar;

import android.graphics.Bitmap;

import java.util.Random;

//******************************************************************
//* Class AnimationCoordinatesMap
//******************************************************************
public class AnimationCoordinatesMap implements AnimationCoordinates {
	int mScreenWidth;
	int mScreenHeight;
	int mX;
	int mY;
	int mMove_Y = 8;
	int mMove_X = 10;
	Bitmap mBitmap;
	static final int FRAME_RATE = 3;
	/**
	 * Counts getX calls down so the helicopter's horizontal sway is applied only every third call;
	 * setCoordinatesInfo does not reset it, so the count carries over between modes.
	 */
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
	public AnimationCoordinatesMap(int animationMode, int screenWidth, int screenHeight, Bitmap bitmap, AnimationCallBack animationCallBack) {
		setCoordinatesInfo(animationMode, screenWidth, screenHeight, bitmap, animationCallBack);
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
		mAnimationCallBack = animationCallBack;
		
		mBitmap = bitmap;
		
		mMove_Y = 8;
		mMove_X = 10;
		
		Random rnd = new Random();
		switch (mAnimationMode) {
		case AnimationBitmapMap.ANIME_HELI_OVERLOOK_L:
			// Starts near the left edge, with x from 50 to 99, at the bottom of the screen, from
			// where getY moves it upward 8 pixels a call.
			mX = rnd.nextInt(50) + 50;
			mY = mScreenHeight;
			break;
		case AnimationBitmapMap.ANIME_HELI_OVERLOOK_R:
			// Starts near the right edge, up to 49 pixels in from screenWidth minus the bitmap
			// width, just above the top, from where getY moves it downward.
			mX = screenWidth - mBitmap.getWidth() - rnd.nextInt(50);
			mY = 0 - mBitmap.getHeight();
			break;
		case AnimationBitmapMap.ANIME_YETI:
			// nextInt needs a positive bound, so the screen must be more than 50 pixels wider than
			// the bitmap; x then lands from 50 up to, but not including, screenWidth minus the
			// bitmap width.
			mX = rnd.nextInt(screenWidth - mBitmap.getWidth() - 50) + 50;
			mY = mScreenHeight;
			break;
		case AnimationBitmapMap.ANIME_CLOUD:
			mX = (mBitmap.getWidth() * -1);
			mY = screenHeight / 5;
			break;
		}
	}


	//******************************************************************
	//* Function	getX
	//* @return 	int X go
	//******************************************************************
	@Override
	public int getX() {
		switch (mAnimationMode) {
		case AnimationBitmapMap.ANIME_HELI_OVERLOOK_L:
			mFlameRate--;
			if (mFlameRate == 0) {
				// Sways by floor(cos(mY) * 10), between -10 and 10 pixels, with mY taken as
				// radians, so the shift changes as the helicopter climbs or falls.
				mX = mX + (int)Math.floor(Math.cos(mY) * 10);
				mFlameRate = FRAME_RATE;
			}
			break;
			
		case AnimationBitmapMap.ANIME_HELI_OVERLOOK_R:
			mFlameRate--;
			if (mFlameRate == 0) {
				mX = mX + (int)Math.floor(Math.cos(mY) * 10);
				mFlameRate = FRAME_RATE;
			}
			break;			
		case AnimationBitmapMap.ANIME_YETI:
			break;			
			
		case AnimationBitmapMap.ANIME_CLOUD:
			if (mX > mScreenWidth)  {
				mAnimationCallBack.didEndAnimation();
			} else {
				mX = mX + mMove_X;
			}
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
		case AnimationBitmapMap.ANIME_HELI_OVERLOOK_L:
			if (mY < (mBitmap.getHeight() * -1)) {
				mAnimationCallBack.didEndAnimation();
			} else {
				mY = mY - mMove_Y;
			}
			break;
		case AnimationBitmapMap.ANIME_HELI_OVERLOOK_R:
			if (mY > mScreenHeight) {
				mAnimationCallBack.didEndAnimation();
			} else {
				mY = mY + mMove_Y;
			}
			break;
		case AnimationBitmapMap.ANIME_YETI:
			if (mY > mScreenHeight) {
				mAnimationCallBack.didEndAnimation();
			} else {
				// Rises 8 pixels a call until it passes the turn line, then flips direction once
				// and sinks until it is below the screen: with height 480 and bitmap height 90 the
				// line is 480 - 60 = 420, and y goes 480, 472, ..., 416, then 424, 432, ... and
				// ends once it passes 480.
				if (mY < mScreenHeight - (mBitmap.getHeight() / 3 * 2)) {
					mMove_Y = mMove_Y * -1;
				}
				mY = mY - mMove_Y;
			}
			break;		
		case AnimationBitmapMap.ANIME_CLOUD:
			break;
		}
		
		return mY;
	}
	

}
