/*
 * Computes where a no-spot-info message and its tag bitmap go from the view size, falling back to
 * 800 by 500 before layout.
 */
package com.galveno.ride100days.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import com.galveno.ride100days.R;

public class FinderAlertDialog {
	Paint mPaint = new Paint();

	public String dlgText;
	public int dlgWidth;
	public int dlgHeight;
	public int txtWidth;
	public int txtHeight;
	public int displayTxt;
	public int displayTxtWidth;
	public int displayTxtHeight;
	public Bitmap mTagBitmapNoSpotInfo;
    
	public FinderAlertDialog(FinderView v, Context c) {
		mPaint.setAntiAlias(true);
	    mPaint.setTextSize(20);
	    mPaint.setColor(Color.BLACK); 
		
		mTagBitmapNoSpotInfo = BitmapFactory.decodeResource(c.getResources(), R.drawable.finder_no_spot_info);
		
		int screenWidth = v.getWidth();
		int screenHeight = v.getHeight();
		
		// Fall back to a default size when the view has not been laid out yet
		if (screenWidth == 0) screenWidth = 800;
		if (screenHeight == 0) screenHeight = 500;
		
		dlgText = c.getString(R.string.d0300_ar_msg_no_spot);
		// This is the left offset that centers the tag bitmap. Text width is estimated as
		// characters times the 20 px text size and centered within the tag: with screen 800, tag
		// 400 and 10 characters, 200 + (400 - 200) / 2 = 300.
		dlgWidth = (screenWidth - mTagBitmapNoSpotInfo.getWidth()) / 2;
		dlgHeight = screenHeight / 7;
		txtWidth = dlgText.length() * (int)mPaint.getTextSize();
		txtHeight = (int)mPaint.getTextSize();
		displayTxtWidth = dlgWidth + ((mTagBitmapNoSpotInfo.getWidth() - txtWidth) / 2);
		displayTxtHeight =  dlgHeight + ((dlgHeight + txtHeight) / 2);
	}


}
