/*
 * Contract for loading a set of animation frames and fetching them by number.
 */
package com.galveno.ride100days.ar;

import android.content.Context;
import android.graphics.Bitmap;

public interface AnimationBitmap {

    public void setAnimationBitmap(Context context, int animationNum);
    public Bitmap getAnime(int animationNum);
}
