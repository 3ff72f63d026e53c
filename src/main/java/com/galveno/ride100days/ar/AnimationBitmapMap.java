/*
 * Loads and holds the three animation frames for one of four map-screen animation modes, decoding
 * them from drawable resources. setAnimationBitmap recycles the current frames before decoding the
 * new set. The private setters only accept a new frame when the slot is empty or recycled, so that
 * recycle step is what lets a mode change replace the frames. getAnime then hands out frame 1, 2
 * or 3 by number to the caller that cycles through them.
 */
package com.galveno.ride100days.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.LogUtil;

public class AnimationBitmapMap implements AnimationBitmap {
	private Bitmap mAnime1;
	private Bitmap mAnime2;
	private Bitmap mAnime3;

	/**
	 * Mode values accepted by setAnimationBitmap run from 0 to 3, which is why AnimationManager
	 * can draw a random map mode with nextInt(4).
	 */
	static public final int ANIME_HELI_OVERLOOK_L = 0;
	static public final int ANIME_HELI_OVERLOOK_R = 1;
	static public final int ANIME_YETI = 2;
	static public final int ANIME_CLOUD = 3;
	
	//******************************************************************
	//* Function	getAnime
	//* @return 	bitmap
	//******************************************************************
	@Override
	public Bitmap getAnime(int animation_num) {
		Bitmap result = null;
		// Selects a frame by its number, not by a mode constant: 1, 2 and 3 map to the three
		// frames, and any other value, including 0, returns null.
		switch (animation_num) {
		case 1:
			result = this.getAnime1();
			break;
		case 2:
			result = this.getAnime2();
			break;
		case 3:
			result = this.getAnime3();
			break;
			
		default:
			break;
		}
		return result;
	}
	
	//******************************************************************
	//* Function	Constructor
	//* @param	Context context,
	//* @param	int Animation Mode
	//******************************************************************
	public AnimationBitmapMap(Context context, int animationMode) {
		this.setAnimationBitmap(context, animationMode);
	}
		
	//******************************************************************
	//* Function	setAnimationBitmap
	//* @param	Context context,
	//* @param	int Animation Mode
	//******************************************************************
	@Override
	public void setAnimationBitmap(Context context, int animationMode) {
		// Frames from the previous mode are recycled first; because each setter keeps an existing
		// frame unless it is recycled, skipping this would leave the old frames in place.
		if (mAnime1 != null) mAnime1.recycle();
		if (mAnime2 != null) mAnime2.recycle();
		if (mAnime3 != null) mAnime3.recycle();

		switch (animationMode) {
		case ANIME_HELI_OVERLOOK_L:
			setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_overlook1_l));	
			setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_overlook2_l));
			setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_overlook3_l));
			break;	
		case ANIME_HELI_OVERLOOK_R:
			setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_overlook1_r));	
			setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_overlook2_r));
			setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_overlook3_r));
			break;	
		case ANIME_YETI:
			setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_yeti1));	
			setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_yeti2));
			setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_yeti3));
			break;	
		case ANIME_CLOUD:
			setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_cloud1));	
			setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_cloud2));
			setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_cloud3));
			break;	
			
		// An unknown mode is logged and falls back to the left-hand helicopter frames, so the
		// three slots are still filled.
		default:
			LogUtil.e(this.getClass().getSimpleName(), "******* invalid animationMode");	
			setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_overlook1_l));	
			setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_overlook2_l));
			setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_overlook3_l));
		}
				
	}

	private void setAnime1(Bitmap mAnime1) {
		// Assigns only when the slot is empty or its bitmap has been recycled; otherwise the new
		// bitmap is ignored and the current frame stays.
		if (this.mAnime1 == null) {
			this.mAnime1 = mAnime1;	
		} else {			
			if (this.mAnime1.isRecycled()) {
				this.mAnime1 = mAnime1;
			}
		}
	}

	public Bitmap getAnime1() {
		return mAnime1;
	}

	private void setAnime2(Bitmap mAnime2) {
		if (this.mAnime2 == null) {
			this.mAnime2 = mAnime2;	
		} else {			
			if (this.mAnime2.isRecycled()) {
				this.mAnime2 = mAnime2;
			}
		}
	}

	public Bitmap getAnime2() {
		return mAnime2;
	}

	private void setAnime3(Bitmap mAnime3) {
		if (this.mAnime3 == null) {
			this.mAnime3 = mAnime3;	
		} else {			
			if (this.mAnime3.isRecycled()) {
				this.mAnime3 = mAnime3;
			}
		}
	}

	public Bitmap getAnime3() {
		return mAnime3;
	}

}
