/*
 * Map view that shows spot markers with balloons and a translucent view-direction wedge.
 * setTagObject turns each TagObject into its own MyBalloonOverlay and files it into the resort,
 * dealer and all lists. It then appends the shared GraphOverlay to each list, and displayOverlay
 * copies the list picked by the ARStatus display mode into the map's overlays. updateDisplayMode
 * repeats only that copy step, while addFriendInfoToOverlay and setTitle rewrite a resort marker's
 * snippet in place. The center, azimuth, distance and view-angle setters forward to the
 * GraphOverlay that draws the wedge, and any touch first hides the balloon registered through
 * setBaloonOpendOverlay.
 */
package com.galveno.MapLib;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galveno.ride100days.Bundle.CheckinFriendsInfo;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.ar.ARStatus;
import com.galveno.ride100days.ar.Friend;
import com.galveno.ride100days.ar.MyBalloonOverlay;
import com.galveno.ride100days.ar.TagObject;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class GraphMapView extends MapView {
	/**
	 * setTagObject rebuilds the three lists below, and each ends with mGraphOverlay, which
	 * setTitle relies on when it skips the last entry.
	 */
	List<Overlay> mListDealer = new ArrayList<Overlay>();
	List<Overlay> mListResort = new ArrayList<Overlay>();
	List<Overlay> mListAll = new ArrayList<Overlay>();
	
	GraphOverlay mGraphOverlay = new GraphOverlay(this);
	float mCenterW;
	float mCenterH;
	Paint mBgPaint;
	MapController mMapController;
	MyBalloonOverlay mMyBalloonOverlay;
	private IgnoreClick m_ignoreClick;
	
	/**
	 * Unlike the apiKey constructor, this one leaves the wedge distance at 0 until setDistance is
	 * called.
	 */
	public GraphMapView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBuiltInZoomControls(true); 
		setSatellite(false);

		mMapController = this.getController();
	}

	public GraphMapView(Context context, String apiKey) 
	{
		super(context, apiKey);
		
		setBuiltInZoomControls(true); 
		setSatellite(false);
		
		mMapController = this.getController();
		
		mGraphOverlay.setDistance(Ride100daysPref.getFinderRange());
	}	
	
	public void setTagObject(List<TagObject> tagList)
	{
		List<Overlay> mapOverlays = getOverlays();
		// All old overlays are dropped and the three lists are rebuilt from scratch, so repeated
		// calls do not stack markers.
		mapOverlays.clear();
		
		mListDealer.clear();
		mListResort.clear();
		mListAll.clear();
		
		for(TagObject to : tagList)
		{
			MyBalloonOverlay overlay = createOverray(to);
			
			// Any kind other than resort is filed as a dealer.
			if(to.getSpotInfo().kind.equals(SpotKind.resort))
				mListResort.add(overlay);
			else
				mListDealer.add(overlay);
			
			mListAll.add(overlay);
		}
		// Adding the wedge after the markers puts it last in every list.
		mListResort.add(mGraphOverlay);
		mListDealer.add(mGraphOverlay);
		mListAll.add(mGraphOverlay);
		
		displayOverlay(mapOverlays);
	}
	
	private void displayOverlay(List<Overlay> mapOverlays)
	{
		// A display mode that matches none of the three constants adds nothing, leaving the map
		// with no overlays.
		if(ARStatus.getInstance().getDisplayMode() == ARStatus.DISPLAY_ALL)
		{
			//resort / dealer
			mapOverlays.addAll(mListAll);
		}
		else if(ARStatus.getInstance().getDisplayMode() == ARStatus.DISPLAY_DEALER)
		{
			//dealer
			mapOverlays.addAll(mListDealer);
		}
		else if(ARStatus.getInstance().getDisplayMode() == ARStatus.DISPLAY_RESORT)
		{
			//resort
			mapOverlays.addAll(mListResort);
		}

	}
	
	private MyBalloonOverlay createOverray(TagObject to)
	{
		Drawable drawable_marker;
		Drawable drawable_baloon;
		
		// Any kind other than dealer gets the resort icons here.
		if(to.getSpotInfo().kind.equals(SpotKind.dealer))
		{
			drawable_marker = this.getResources().getDrawable(R.drawable.finder_dealer);
			drawable_baloon = this.getResources().getDrawable(R.drawable.finder_dealer);
		}
		else
		{
			drawable_marker = this.getResources().getDrawable(R.drawable.finder_resort);
			drawable_baloon = this.getResources().getDrawable(R.drawable.finder_resort);
		}
		
		MyBalloonOverlay overlay = new MyBalloonOverlay(drawable_marker, drawable_baloon, this);

		// Degrees are scaled to the integer microdegrees that GeoPoint takes; for example,
		// latitude 35.681236 becomes 35681236.
		GeoPoint gp = new GeoPoint((int)(to.getSpotInfo().lat * 1E6), (int)(to.getSpotInfo().lon * 1E6));
		String spotName = to.getSpotInfo().name;
		
		if(Ride100daysPref.isDebugShowDistance())
		{
			spotName = to.getSpotInfo().distance + "m " + spotName;
		}
		
		// Names of 25 or more characters are cut to 21 plus "...", so a 30-character name shows as
		// 24 characters.
		if(spotName.length() >= 25)
		{
			spotName = spotName.substring(0, 21);
			spotName += "...";
		}
		
		OverlayItem oi;
		
		// Only resort balloons list checked-in friends; dealers get an empty snippet.
		if(to.getSpotInfo().kind.equals(SpotKind.resort))
		{
			String frindInfo = createFriendInfo(to);
			
			oi = new OverlayItem(gp, spotName, frindInfo);
		}
		else
		{
			String frindInfo = "";
			oi = new OverlayItem(gp, spotName, frindInfo);
		}
			
		overlay.setSpotInfo(to.getSpotInfo());
		overlay.addItem(oi);
		
		return overlay;
	}

	/**
	 * Joins friend names with commas into a snippet. With up to three friends, the joined text is
	 * cut to 34 characters plus "..." once it reaches 38. With four or more, only the first three
	 * names are joined and a "more" suffix string is appended; the second suffix is used after
	 * cutting to 29 characters when the text reaches 33. An empty list yields "".
	 */
	private String createFriendInfo(TagObject to)
	{
		List<Friend> friendList = to.getFriendList();
		
		String frindInfo = "";
		boolean isFirstFriend = true;

		if(friendList.size() <= 3)
		{
			for(Friend friend : friendList)
			{
				if(isFirstFriend)
					isFirstFriend = false;
				else
					frindInfo += ",";

				frindInfo += friend.getFriendName();
			}
			
			if(frindInfo.length() >= 38)
			{
				frindInfo = frindInfo.substring(0, 34);
				frindInfo += "...";
			}

		}
		else
		{
			// Example: four friends whose first three names join to 40 characters are cut to 29
			// and get the second suffix; if they join to 20 characters, all 20 are kept and the
			// first suffix is added.
			for(int i=0;i<3;i++)
			{
				Friend friend = friendList.get(i);
				
				if(isFirstFriend)
					isFirstFriend = false;
				else
					frindInfo += ",";

				frindInfo += friend.getFriendName();
			}
			
			if(frindInfo.length() >= 33)
			{
				frindInfo = frindInfo.substring(0, 29);
				frindInfo += getContext().getString(R.string.d0300_map_friend_info_more2);
			}
			else
			{
				frindInfo += getContext().getString(R.string.d0300_map_friend_info_more1);
			}
		}
		
		return frindInfo;
	}
		
	/**
	 * Builds the snippet by the same rules as createFriendInfo but from screen_name, then passes
	 * it to setTitle for the resort with this spot ID.
	 */
	public void addFriendInfoToOverlay(int spotID, ArrayList<CheckinFriendsInfo> listCheckinFriendsInfo){
		String frindInfo = "";
		boolean isFirstFriend = true;

		if(listCheckinFriendsInfo.size() <= 3)
		{
			for(CheckinFriendsInfo cfi : listCheckinFriendsInfo)
			{
				if(isFirstFriend)
					isFirstFriend = false;
				else
					frindInfo += ",";

				frindInfo += cfi.screen_name;
			}
			
			if(frindInfo.length() >= 38)
			{
				frindInfo = frindInfo.substring(0, 34);
				frindInfo += "...";
			}

		}
		else
		{
			for(int i=0;i<3;i++)
			{
				CheckinFriendsInfo cfi = listCheckinFriendsInfo.get(i);
				
				if(isFirstFriend)
					isFirstFriend = false;
				else
					frindInfo += ",";

				frindInfo += cfi.screen_name;
			}
			
			if(frindInfo.length() >= 33)
			{
				frindInfo = frindInfo.substring(0, 29);
				frindInfo += getContext().getString(R.string.d0300_map_friend_info_more2);
			}
			else
			{
				frindInfo += getContext().getString(R.string.d0300_map_friend_info_more1);
			}
		}
		
		setTitle(spotID, frindInfo);
	}
	
	/**
	 * The string becomes the item's snippet, not its title. The point and title of the existing
	 * first item are kept, and a new single-item list replaces the old one.
	 */
	public void setTitle(int spotId, String title)
	{
		// All overlays, not only those of the current display mode, so a later mode switch shows
		// the update too.
		List<Overlay> overlayList = mListAll;
		
		if(overlayList.size() == 0){
			return;
		}
		
		synchronized (overlayList) {
			// the last overlay is the graph overlay, so it is skipped
			for(int i=0;i<overlayList.size()-1;i++)
			{
				// A failed cast or lookup on one overlay is logged, and the loop moves on to the
				// next overlay.
				try{
					MyBalloonOverlay mbo = (MyBalloonOverlay)overlayList.get(i);
					OverlayItem  overlayItem = mbo.getItem(0);
					
					// Only resort overlays with a matching id change; if several overlays share
					// that id, all of them change.
					if(mbo.getSpotInfo().id == spotId && mbo.getSpotInfo().kind == SpotKind.resort){
						ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
						OverlayItem item = new OverlayItem(overlayItem.getPoint(), overlayItem.getTitle(), title);
						items.add(item);
						mbo.setItems(items);
					}
					
				}
				catch(Exception e){
					LogUtil.e(this.getClass().getSimpleName(),e.getClass().toString());
					for(StackTraceElement errStack : e.getStackTrace()){
						LogUtil.e(this.getClass().getSimpleName(),errStack.toString());
					}
				}
			}
		}
		
		return ;
	}
	
	/**
	 * Reapplies the current display mode to the existing lists without rebuilding markers, so a
	 * mode switch keeps the snippets set by setTitle.
	 */
	public void updateDisplayMode()
	{
		List<Overlay> mapOverlays = getOverlays();
		mapOverlays.clear();
		
		displayOverlay(mapOverlays);

	}

	/**
	 * Float equality picks the zoom: exactly 5000 gives 13, exactly 10000 gives 12, and every
	 * other distance gives 11.
	 */
	public void setMapZoom(float distance)
	{
	    if(distance == 5000)
	    	setZoom(13);
	    else if(distance == 10000)
	    	setZoom(12);
	    else if(distance == 20000)
	    	setZoom(11);
	    else if(distance == 30000)
	    	setZoom(11);
	    else
	    	setZoom(11);	
	}
	
	public void hideBaloon()
	{
		if(mMyBalloonOverlay != null)
			mMyBalloonOverlay.hideBalloon();
	}	
	
	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// A touch anywhere closes the open balloon before the map handles the gesture.
		hideBaloon();
		
		return super.onTouchEvent(ev);
	}
	
	public void setZoom(int zoomLevel){
		mMapController.setZoom(zoomLevel);
	}
	
	public void setCenter(GeoPoint point)
	{
		// The wedge center and the map center are set together, so right after this call the wedge
		// sits at the middle of the map.
		mGraphOverlay.setCenterPoint(point);
		mMapController.setCenter(point);
	}
	
	public void setAzimuth(float azimuth)
	{
		mGraphOverlay.setAzimuth(azimuth);
		// Only the azimuth setter invalidates; distance and view-angle changes appear at the next
		// redraw.
		invalidate();
	}
	
	public void setDistance(float distance)
	{
		mGraphOverlay.setDistance(distance);
		
	}
	
	public void setViewAngle(float viewAngle)
	{
		mGraphOverlay.setViewAngle(viewAngle);
	}

	/**
	 * Records the overlay whose balloon is open, so hideBaloon and touches can close it.
	 */
	public void setBaloonOpendOverlay(MyBalloonOverlay overlay)
	{
		mMyBalloonOverlay = overlay;
	}
	
	public MyBalloonOverlay getBaloonOpendOverlay()
	{
		return mMyBalloonOverlay;
	}
	public void setIgnoreClick(IgnoreClick ic){
		m_ignoreClick = ic;
	}
	public IgnoreClick getIgnoreClick(){
		return m_ignoreClick;
	}
}
