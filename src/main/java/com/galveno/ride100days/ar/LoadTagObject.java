/*
 * Queries the spot database for spots within the display range of a location and wraps each one in
 * a TagObject that starts hidden. FinderView calls loadTagObject once per location update and
 * merges the result with the tags it already shows. The database is closed both after a successful
 * query and when the query throws.
 */
package com.galveno.ride100days.ar;

import android.content.Context;
import android.location.Location;

import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class LoadTagObject {
	Context mContext;
	FinderView mLocationsView;
	Location mLocation;
	int mDisplayRange;
	/**
	 * Holds the last tag created by loadTagObject.
	 */
	public TagObject mTagObject = null;

	public LoadTagObject(Context context, FinderView locationsView,	Location location, int displayRange) {
		this.mContext = context;
		this.mLocationsView = locationsView;
		this.mLocation = location;
		this.mDisplayRange = displayRange;
	}

	/**
	 * Returns one tag per spot in range, an empty list when there are none, or null when the query
	 * throws or gives no list.
	 */
	public List<TagObject> loadTagObject() {
		LogUtil.d(getClass().getSimpleName(), " loadTagObject()");
		
		List<SpotInfo> spotList = null;
		List<TagObject> tagList = new ArrayList<TagObject>();

		SpotDb spotDb = new SpotDb(mContext);
		try {
			spotDb.openDatabase();
			
			LogUtil.d(getClass().getSimpleName(), "mLocation.getLatitude()  *** " + mLocation.getLatitude());
			
			spotList = spotDb.getSpotInArea(
					mLocation.getLatitude(),
					mLocation.getLongitude(),
					mDisplayRange);
			spotDb.closeDatabase();

		} catch (Exception e) {
			LogUtil.e(getClass().getSimpleName(), e.getClass().toString());
			for(StackTraceElement errStack : e.getStackTrace()) {
				LogUtil.e(getClass().getSimpleName(), errStack.toString());
			}
			spotDb.closeDatabase();
			// On failure, the error and stack are logged and null is returned instead of an empty
			// list.
			return null;
		}
		
		if ( spotList != null )
		{
			synchronized(this)
			{
				for ( SpotInfo si : spotList )
				{
					TagObject tagObject = new TagObject();
					tagObject.setSpotInfo(si);
					mTagObject = tagObject;
					// Tags stay hidden until FinderView's updateTag places them within the field
					// of view.
					tagObject.isDisplay = false;
					
					tagList.add(tagObject);
				}
				return tagList;
			}
		}
		else
		{
			LogUtil.d(getClass().getSimpleName(), "spotList == null");
			return null;
		}
	}
}
