/*
 * Holds one checked-in friend's name, photo and a display name shortened with "..." to fit a tag
 * frame, as measured with the drawing paint.
 */
package com.galveno.ride100days.ar;

import android.graphics.Bitmap;
import android.graphics.Paint;

public class Friend
{
	private String friendName;
	private String displayFriendName;
	
	private Bitmap bitmap;
	
	public void setFriendName(String friendName)
	{
		this.friendName = friendName;
	}
	
	public String getFriendName()
	{
		return this.friendName;
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
	
	public Bitmap getBitmap()
	{
		return this.bitmap;
	}
	
	public void setDisplayFriendName(String displayName, Bitmap mTagBitmapFrame, Paint paint)
	{
		String dispName = displayName;
		boolean isOmit = false;
		
		// Shorten the name until it fits in the frame, then mark it as truncated
		while (getTextWidth(dispName, paint) > mTagBitmapFrame.getWidth() - 50)
		{
			dispName = dispName.substring(0, dispName.length() - 1);
			
			if (! isOmit)	isOmit = true;
		}
		
		// Truncation drops one more character to make room for "...", but only when at least three
		// characters remain.
		if (isOmit && (dispName.length() - 2) > 0) {
			dispName = dispName.substring(0, dispName.length() - 1);
			dispName += "...";
		}

		this.displayFriendName = dispName;
	}
	
	public String getDisplayFriendName()
	{
		return this.displayFriendName;
	}
	
	/**
	 * Adds the per-character widths, truncating the running total to int at each step: widths 7.6
	 * and 7.6 give 7, then 14, not 15.2.
	 */
	private int getTextWidth(String txt, Paint paint) {
		float[] strWidths = new float[txt.length()];
		paint.getTextWidths(txt, strWidths);
        int txtWidth = 0;
		for(int i = 0; i < strWidths.length; i++) {
			txtWidth = (int)(txtWidth + strWidths[i]);
		}
		return txtWidth;
	}
}
