/*
 * Loads three-frame bitmap animations from drawable resources and hands out the frames by number.
 * The constructor and setAnimationBitmap choose a set by one of the ANIME_ constants; the
 * helicopter, cloud and yeti sets decode three different images, while each road-sign set decodes
 * the same image three times, so its frames look alike. Callers then fetch frames 1 to 3 through
 * getAnime, and a call to setAnimationBitmap swaps the whole set.
 */
package com.galveno.ride100days.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galveno.ride100days.R;

public class AnimationBitmapFinder implements AnimationBitmap{

    public static final int ANIME_HELI_HORIZON = 0;
    public static final int ANIME_ROADSIGN1 = 1;
    public static final int ANIME_ROADSIGN2 = 2;
    public static final int ANIME_ROADSIGN3 = 3;
    public static final int ANIME_ROADSIGN4 = 4;
    public static final int ANIME_CLOUD = 5;
    public static final int ANIME_YETI = 6;

    private Bitmap mAnime1;
    private Bitmap mAnime2;
    private Bitmap mAnime3;

    public AnimationBitmapFinder(Context context, int anim){
        setAnimationBitmap(context, anim);
    }

    @Override
    public void setAnimationBitmap(Context context, int animationMode){

        // Bitmaps from the previous set are recycled first to free their memory, and this also
        // lets the private setters replace them, because the setters only overwrite a slot that is
        // empty or recycled.
        if(mAnime1 != null){
            mAnime1.recycle();
        }
        if(mAnime2 != null){
            mAnime2.recycle();
        }
        if(mAnime3 != null){
            mAnime3.recycle();
        }

        // Each case fills all three slots; for example ANIME_CLOUD (5) puts anim_cloud1,
        // anim_cloud2 and anim_cloud3 into frames 1, 2 and 3.
        switch(animationMode){
            case ANIME_HELI_HORIZON:
                setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_horizontal1));
                setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_horizontal2));
                setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_heli_horizontal3));
                break;
            case ANIME_ROADSIGN1:
                setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_burton));
                setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_burton));
                setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_burton));
                break;
            case ANIME_ROADSIGN2:
                setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_s_s));
                setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_s_s));
                setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_s_s));
                break;
            case ANIME_ROADSIGN3:
                setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_snow));
                setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_snow));
                setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_snow));
                break;
            case ANIME_ROADSIGN4:
                setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_turn));
                setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_turn));
                setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_roadsign_turn));
                break;
            case ANIME_CLOUD:
                setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_cloud1));
                setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_cloud2));
                setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_cloud3));
                break;
            case ANIME_YETI:
                setAnime1(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_yeti1));
                setAnime2(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_yeti2));
                setAnime3(BitmapFactory.decodeResource(context.getResources(), R.drawable.anim_yeti3));
                break;
        }



    }

    @Override
    public Bitmap getAnime(int animation_num){
        Bitmap anim = null;
        // Frame numbers start at 1: the values 1, 2 and 3 map to the three slots, and any other
        // value, including 0, returns null.
        switch(animation_num){
            case 1:
                anim = getAnime1();
                break;
            case 2:
                anim = getAnime2();
                break;
            case 3:
                anim = getAnime3();
                break;
        }
        return anim;
    }

    /**
     * Stores the bitmap only when the slot is null or its bitmap has been recycled; a slot holding
     * a live bitmap keeps it and the new one is not stored.
     */
    private void setAnime1(Bitmap anime1) {
        if(mAnime1 == null) {
            mAnime1 = anime1;
        }else{
            if(mAnime1.isRecycled()){
                mAnime1 = anime1;
            }
        }
    }

    public Bitmap getAnime1() {
        return mAnime1;
    }

    /**
     * Same rule as setAnime1, for the second frame.
     */
    private void setAnime2(Bitmap anime2) {
        if(mAnime2 == null) {
            mAnime2 = anime2;
        }else{
            if(mAnime2.isRecycled()){
                mAnime2 = anime2;
            }
        }
    }
    public Bitmap getAnime2() {
        return mAnime2;
    }

    /**
     * Same rule as setAnime1, for the third frame.
     */
    private void setAnime3(Bitmap anime3) {
        if(mAnime3 == null) {
            mAnime3 = anime3;
        }else{
            if(mAnime3.isRecycled()){
                mAnime3 = anime3;
            }
        }
    }

    public Bitmap getAnime3() {
        return mAnime3;
    }
}
