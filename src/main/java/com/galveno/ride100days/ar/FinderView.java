/*
 * Draws on-screen tags for nearby spots over a surface view and switches between that view and a
 * map as the device is tilted. A location update in updateTagList loads the spots in range and
 * merges them with the tags already shown. It then measures distances, sorts the tags farthest
 * first, hands them to the map view, and fetches checked-in friends for each newly added resort,
 * one request at a time. Orientation events store heading and pitch, place each tag on screen
 * through updateTags and updateTag, and invalidate the view. onDraw paints the frames, icons,
 * names and friend frames, and clears the mIsDrawing flag that throttles those events; touching a
 * shown tag opens the spot info screen.
 */
package com.galveno.ride100days.ar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.galveno.MapLib.GraphMapView;
import com.galveno.ride100days.Bundle.CheckinFriends;
import com.galveno.ride100days.Bundle.CheckinFriendsCallback;
import com.galveno.ride100days.Bundle.CheckinFriendsInfo;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.CiSpotInfoActivity;
import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.LogUtil;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FinderView extends View implements OrientationEventListener
{
	/**
	 * Map shown instead of this view in map mode; updateTagList and onOrientationChanged use it
	 * without a null check, so it must be set first.
	 */
	private GraphMapView mGraphMapView;
	/**
	 * Its preview starts and stops with mode changes, and its angle gives the field of view used
	 * to place tags.
	 */
	MySurfaceView mMySurfaceView;
	private int mDisplayRange = 0;
	private boolean mIsDisplayedMap = true;
	
	/**
	 * Location used for every distance and bearing; in debug mode it can be a preference location
	 * rather than the reported one.
	 */
	public Location mDeviceLocation;
	Paint mPaint = new Paint();

	/**
	 * Tags drawn and touched; compareList replaces this list with a new one rather than editing
	 * it.
	 */
	private List<TagObject> mTagList = new ArrayList<TagObject>();
	/**
	 * Tags that were new in the latest update; the friend request chain walks this list by index.
	 */
	private List<TagObject> mAddTagList = new ArrayList<TagObject>();
	/**
	 * Heading handled as radians: updateTag adds 2π when it is negative.
	 */
	private float mAzimuth;
	private float mPitch;
	/**
	 * Horizontal field of view in degrees, converted with toRadians where used.
	 */
	private float mAngle;
	boolean mIsDrawing = false;
	
	private Bitmap mTagBitmapFrame;
	private Bitmap mTagBitmapFrameMore;
	private Bitmap mTagBitmapDealer;
	private Bitmap mTagBitmapResort;
	/**
	 * The spot icon and each friend photo are scaled into a box of this size.
	 */
	public static final int BITMAP_WIDTH = 25;
	public static final int BITMAP_HEIGHT = 25;
	
	private MyCheckinFriendsCallback mMyCheckinFriendsCallback;
	/**
	 * Index in mAddTagList of the resort whose friend request is pending; endCheck resumes just
	 * after it.
	 */
	int mCountCheckInFriend = 0;
	/**
	 * Spot id of the latest friend request, copied by each new callback when it is created.
	 */
	int mSpotID_CheckInFriend = 0;
	
	private FinderAlertDialog mFinderAlertDialog;
	/**
	 * Set when a load finds no spots, so that onDraw shows the dialog bitmap and text.
	 */
	boolean mHasNotSpotInfo = false;
	
	boolean mCalledFirstLocationChanged = true;
	
	/**
	 * Optional guard against quick repeated taps; when null, every tap is handled.
	 */
	private IgnoreClick m_ignoreClick;

	public FinderView(Context context) {
		super(context);
		mMyCheckinFriendsCallback = new MyCheckinFriendsCallback();
		init();
	}
	
	public FinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMyCheckinFriendsCallback = new MyCheckinFriendsCallback();
		init();
	}
	
	public FinderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMyCheckinFriendsCallback = new MyCheckinFriendsCallback();
		init();
	}
		
	public void setIsDisplayedMap(boolean isDisplayedMap)
	{
		mIsDisplayedMap = isDisplayedMap;
	}
	
	public boolean getIsDisplayedMap()
	{
		return mIsDisplayedMap;
	}
	
	public void setGraphMapView(GraphMapView graphMapView)
	{
		mGraphMapView = graphMapView;
	}
	
	public GraphMapView getGraphMapView()
	{
		return mGraphMapView;
	}
	
	public void setMySurfaceView(MySurfaceView mySurfaceView)
	{
		mMySurfaceView = mySurfaceView;
	}
	
	/**
	 * A surface view that is missing or reports 0 gives the default of 60 degrees.
	 */
	private void updateAngle() {
		if(mMySurfaceView == null) {
			this.mAngle = 60;
		} else {
			this.mAngle = mMySurfaceView.getAngle();
			if(mAngle == 0) this.mAngle = 60;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		if (hasFocus)
		{
			// The dialog is built once, on first focus; until then onDraw skips the no-spot
			// message even when the flag is set.
			if (mFinderAlertDialog == null)
			{
				mFinderAlertDialog = new FinderAlertDialog(this, this.getContext());
			}
		}
	}
	
	@Override
    protected void onWindowVisibilityChanged(int visibility) {}
	
	/**
	 * Returns the entries of newList whose id and kind match no old tag, and as a side effect sets
	 * mTagList to the old tags that do match. Old TagObject instances are kept, so their friend
	 * lists and positions survive. An old tag that matches two new entries is kept twice.
	 */
	public List<TagObject> compareList(List<TagObject> oldList, List<TagObject> newList)
	{
		
		if (oldList != null)
		{
			List<TagObject> existTag = new ArrayList<TagObject>();
			for (TagObject toOld : oldList) {
				for (TagObject toNew : newList) {
					if (toOld.getSpotInfo().id == toNew.getSpotInfo().id && toOld.getSpotInfo().kind == toNew.getSpotInfo().kind)
					{
						existTag.add(toOld);
					}
				}
			}
			mTagList = existTag;
			
			List<TagObject> addList = new ArrayList<TagObject>();
			for (TagObject toNew : newList) {
				boolean isMatch = false;
				for (TagObject toOld : oldList) {
					if (toOld.getSpotInfo().id == toNew.getSpotInfo().id && toOld.getSpotInfo().kind == toNew.getSpotInfo().kind)
					{
						isMatch = true;
					}
				}
				
				if (! isMatch)
				{
					addList.add(toNew);
				}
			}
			newList = addList;
		}

		// With a null oldList, newList comes back unchanged and mTagList is left alone.
		return newList;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (this) {
			if ((mFinderAlertDialog != null) && mHasNotSpotInfo)
			{
				canvas.drawBitmap(mFinderAlertDialog.mTagBitmapNoSpotInfo, mFinderAlertDialog.dlgWidth, mFinderAlertDialog.dlgHeight, null);
				canvas.drawText(mFinderAlertDialog.dlgText, mFinderAlertDialog.displayTxtWidth, mFinderAlertDialog.displayTxtHeight, mFinderAlertDialog.mPaint);
			}
			
			// The list is sorted farthest first, so nearer tags are painted over farther ones.
			for (TagObject to : mTagList) {
				drawTag(canvas, to);
			}
			
			// Clearing the flag lets the next orientation event place the tags again, giving one
			// position update per drawn frame.
			if(mIsDrawing){
				mIsDrawing = false;
			}
		}
	}
	
	/**
	 * Refreshes each tag's distance and screen position from the stored heading and pitch, then
	 * requests a redraw.
	 */
	protected void updateTags() {
		Location location = this.mDeviceLocation;
		if (location != null) {
			float[] distance = new float[3];
			for (TagObject to : mTagList) {
				Location.distanceBetween(location.getLatitude(),
						location.getLongitude(), to.getSpotInfo().lat, to
								.getSpotInfo().lon, distance);
				to.setDistance(distance[0]);
				updateTag(to, distance);
			}	
			// The redraw reaches onDraw, which clears mIsDrawing.
			invalidate();
		} else {
			// With no location there is no redraw to clear the flag, so it is cleared here;
			// otherwise orientation updates would stop.
			mIsDrawing = false;
		}
	}
	
	protected void init() {
		Context context = this.getContext();
		
		mTagBitmapFrame = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.finder_frame_rsrt_dlr);
		mTagBitmapFrameMore = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.finder_frame_rsrt_dlr_slim);
		mTagBitmapDealer = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.finder_dealer);
		mTagBitmapResort = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.finder_resort);
		
		mPaint.setAntiAlias(true);
		// The same paint also measures names when they are shortened to fit a frame.
		mPaint.setTextSize(15f);
		mPaint.setColor(Color.WHITE);
	}
	
	/**
	 * Sets whether the tag is shown and, when shown, its frame rectangle centred on the projected
	 * point. A display mode other than the three cases leaves isDisplay as it was before the
	 * field-of-view check.
	 */
	private void updateTag(TagObject tag, float[] distance) {
		
		int mode = ARStatus.getInstance().getDisplayMode();
		switch(mode){
		case ARStatus.DISPLAY_ALL:
			tag.isDisplay = true;
			break;
		case ARStatus.DISPLAY_DEALER:
			if(tag.getSpotInfo().kind == SpotKind.dealer){
				tag.isDisplay = true;
			} else {
				tag.isDisplay = false;
			}
			break;
		case ARStatus.DISPLAY_RESORT:
			if(tag.getSpotInfo().kind == SpotKind.resort){
				tag.isDisplay = true;
			} else {
				tag.isDisplay = false;
			}
			break;
		}
		
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		
		// Location.distanceBetween puts the initial bearing in degrees in distance[1], so this is
		// in radians within -π to π.
		double spotAzimuth = Math.toRadians(distance[1]);
	    double azimuth = mAzimuth;
	    if (azimuth < 0) {
	        azimuth += 2*Math.PI;
	    }

	    // Signed angle from the device heading to the spot, wrapped into (-PI, PI)
	    double theta;
	    // Example: heading 350° (6.109 rad) and bearing 10° (0.175 rad) differ by 5.93, which is
	    // more than π, so theta = 0.175 - 6.109 + 2π = 0.349 rad, i.e. 20° to the right.
	    if (azimuth < spotAzimuth) {
	        if (spotAzimuth - azimuth < Math.PI) {
	            theta= spotAzimuth - azimuth;
	        } else {
	            theta = spotAzimuth - azimuth - 2*Math.PI;
	        }
	    } else {
	        if (azimuth - spotAzimuth < Math.PI) {
	            theta = spotAzimuth - azimuth;
	        } else {
	            theta = spotAzimuth - azimuth + 2*Math.PI;
	        }
	    }
		
	    // With a 60° field, any spot more than 30° off the heading is hidden; its old rect stays,
	    // but isDisplay blocks both drawing and touch.
	    if (Math.abs(theta) > Math.toRadians(mAngle/2)) {
	        tag.isDisplay = false;
	    } else {
	        
	        // Example: width 480, field 60° (1.047 rad) and theta 0.349 give x = 240 + 480/1.047 ×
	        // 0.349 = 400.
	        int deltaAz = (int)((int)(viewWidth/2) + (viewWidth/(Math.toRadians(mAngle)))*theta);
	        int x = deltaAz;
	        
	        float centerPitch = (int) (viewHeight * .5);
	        // The atan result in radians is scaled by the view height, so a spot at altitude 0
	        // adds no offset.
	        int deltaPitch = (int) (Math.atan(tag.getSpotInfo().alt / distance[0]) * viewHeight);
	        
	        // Pitch shifts every tag vertically: with height 800 and pitch 0.1, sin ≈ 0.0998 gives
	        // 159, so a tag at altitude 0 lands at y = 400 - 159 = 241.
	        int deltaXs = (int)(FloatMath.sin(mPitch) * viewHeight * 2);
	        int y = (int) (centerPitch - deltaPitch - deltaXs);
	        
	        
	        tag.rect.left = x - ( mTagBitmapFrame.getWidth() / 2 );
	        tag.rect.top = y - ( mTagBitmapFrame.getHeight() / 2 );
	        tag.rect.right = tag.rect.left + mTagBitmapFrame.getWidth();
	        tag.rect.bottom = tag.rect.top + mTagBitmapFrame.getHeight();
	        
	        // The touch rect is copied from the new rect, so it must follow the rect update.
	        setTouchRect(tag);
	    }
	}
	
	/**
	 * Copies the tag's frame into its touch rect, and for resorts extends it upward over the
	 * friend frames that drawFriendInfo stacks above the tag.
	 */
	private void setTouchRect(TagObject tag){
		
		tag.getTouchRect().left = tag.rect.left;
		tag.getTouchRect().top = tag.rect.top;
		tag.getTouchRect().right = tag.rect.right;
		tag.getTouchRect().bottom = tag.rect.bottom;
		
		// Friend frames are stacked above a resort tag, so extend the touch area upwards
        if(tag.getSpotInfo().kind.equals(SpotKind.resort)){
        	if(tag.getFriendList().size() == 1){
        		tag.getTouchRect().top -= mTagBitmapFrame.getHeight();
        	}
        	if(tag.getFriendList().size() == 2){
        		tag.getTouchRect().top -= mTagBitmapFrame.getHeight() * 2;
        	}
        	if(tag.getFriendList().size() == 3){
        		tag.getTouchRect().top -= mTagBitmapFrame.getHeight() * 3;
        	}
        	// Four or more friends are drawn as three friend frames plus the slim "more" frame,
        	// matching drawFriendInfo's size > 3 case.
        	if(tag.getFriendList().size() >= 4){
        		tag.getTouchRect().top -= (mTagBitmapFrame.getHeight() * 3) + mTagBitmapFrameMore.getHeight();
        	}
        	
        }
		
	}
	
	/**
	 * Hidden tags are skipped; the friend frames are drawn before the spot name.
	 */
	private void drawTag(Canvas canvas, TagObject tag) {
		
		if(tag.isDisplay){
			canvas.drawBitmap(mTagBitmapFrame, tag.rect.left, tag.rect.top, null);
			
			int dealer_resort_X = tag.rect.left + 10;
			int dealer_resort_Y = tag.rect.top + 5;
			// Any kind other than dealer gets the resort icon.
			if (tag.getSpotInfo().kind == SpotKind.dealer)
			{
				canvas.drawBitmap(mTagBitmapDealer, null, new Rect(dealer_resort_X, dealer_resort_Y, dealer_resort_X + BITMAP_WIDTH, dealer_resort_Y + BITMAP_HEIGHT), null);
			}
			else
			{
				canvas.drawBitmap(mTagBitmapResort, null, new Rect(dealer_resort_X, dealer_resort_Y, dealer_resort_X + BITMAP_WIDTH, dealer_resort_Y + BITMAP_HEIGHT), null);
			}
			
			drawFriendInfo(canvas, tag);

			// The name is placed right of the icon; 25 is its text baseline within the frame.
			int textX = tag.rect.left + 40;
			int textY = tag.rect.top + 25;
			canvas.drawText(tag.getDisplaySpotName(), textX, textY, mPaint);
			
		}
	}
	
	
	/**
	 * Stacks friend frames upward from the tag's top edge, each one frame height above the last.
	 */
	private void drawFriendInfo(Canvas canvas, TagObject tag){
		int FriendX = tag.rect.left;
		int FriendY = tag.rect.top; 
		if(!tag.getFriendList().isEmpty()){
			int num = 0;
			// With more than three friends the slim "more" frame sits directly above the tag, and
			// the friend frames stack above it.
			if(tag.getFriendList().size() > 3){
	        	FriendY -= mTagBitmapFrameMore.getHeight(); 
				canvas.drawBitmap(mTagBitmapFrameMore, FriendX, FriendY, null);
	            canvas.drawText(this.getContext().getString(R.string.d0300_ar_frame_title_more), FriendX+10, FriendY+15, mPaint);
			}
			
        	for (Friend friend : tag.getFriendList()) {
        		// At most three friends are drawn; any others appear only through the "more"
        		// frame.
        		if(num == 3) return;
					FriendY -= tag.rect.height(); 
					canvas.drawBitmap(mTagBitmapFrame, FriendX, FriendY, null);
					
					int profileX = FriendX + 10;
					int profileY = FriendY + 5;
					Rect displayRect = new Rect(profileX, profileY, profileX + BITMAP_WIDTH, profileY + BITMAP_HEIGHT);
					// A friend without a photo leaves the icon box empty, but the name is still
					// drawn.
					if(friend.getBitmap() != null){
						canvas.drawBitmap(friend.getBitmap(), null, displayRect, null);
					}
					canvas.drawText(friend.getDisplayFriendName(), FriendX + 40, FriendY + 25, mPaint);
	                
	            	num++;
        	}
		}
	}
	
	/**
	 * Only ACTION_DOWN is handled here; other actions go to the default View handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		synchronized (this) {
			
			if ( event.getAction() == MotionEvent.ACTION_DOWN )
			{
				if ((m_ignoreClick != null) && m_ignoreClick.check())
				{
					LogUtil.w(getClass().getSimpleName(), "ignore consecutive click(onTouchEvent).");
					return false;
				}

				// Walks from the end, where the nearest tags are, so the tag painted on top wins
				// when frames overlap.
				for (int i = mTagList.size()-1; i >= 0; i--)
				{
					TagObject to = mTagList.get(i);
					int x = (int)event.getX();
					int y = (int)event.getY();

					if (to.getTouchRect().contains(x, y) && to.isDisplay)
					{
						Intent intent = new Intent(this.getContext(), CiSpotInfoActivity.class);
						
						// Check-in is offered only to an authorized user within the valid check-in
						// distance of the spot.
						if(Ride100daysPref.isAuthorized()){
							intent.putExtra("checkin_display", AppConfig.isCheckinValidDistance(to.getSpotInfo().distance));
						}else{
							intent.putExtra("checkin_display", false);
						}
						intent.putExtra("spot_info", to.getSpotInfo());
						this.getContext().startActivity(intent);
						return true;
					}
				}
				// Under Android touch dispatch, returning false on ACTION_DOWN means this view
				// gets no more events of that gesture.
				return false;
			}
			
			return super.onTouchEvent(event);
		}
	}
	
	
	/**
	 * Rebuilds the tag list for a new location; a null location only resets mHasNotSpotInfo.
	 */
	public void updateTagList(Location location) {
		synchronized (this) {
			mHasNotSpotInfo = false;

			LogUtil.d(getClass().getSimpleName(), "updateTagList Called.");
			if (location != null) {
				mDeviceLocation = location;
				
				if (Ride100daysPref.isDebugMode() && Ride100daysPref.isDebugLocationValid()) {
					double lat = Ride100daysPref.getDebugLocationLat();
					double lon = Ride100daysPref.getDebugLocationLon();
					// The debug location is used only when both of its coordinates are nonzero.
					if (lat != 0 && lon != 0) {
						mDeviceLocation = new Location("");
						mDeviceLocation.setLatitude(lat);
						mDeviceLocation.setLongitude(lon);
					}
				}
				
				// GeoPoint takes microdegrees: latitude 35.5 becomes 35500000.
				GeoPoint gp = new GeoPoint( (int)(mDeviceLocation.getLatitude()*1E6),
                        (int)(mDeviceLocation.getLongitude()*1E6));
				mGraphMapView.setCenter(gp);

				mDisplayRange = Ride100daysPref.getFinderRange();
				
				updateAngle();

				List<TagObject> newList = (new LoadTagObject(getContext(), this,
						mDeviceLocation, mDisplayRange)).loadTagObject();

				if (newList.size() != 0) {
					// compareList swaps in the retained old tags first, so addAll appends the new
					// tags to that pruned list.
					mAddTagList = compareList(mTagList, newList);
					mTagList.addAll(mAddTagList);

					// Friend requests start at index 0 of the newly added tags only; retained tags
					// keep the friends they already have.
					checkInFriends(0);
					
					float[] distance = new float[3];
					for (TagObject to : mTagList) {
						Location.distanceBetween(mDeviceLocation.getLatitude(),
								mDeviceLocation.getLongitude(), to.getSpotInfo().lat, to
										.getSpotInfo().lon, distance);
						to.setDistance(distance[0]);
						// The spot's stored distance is truncated to whole metres (1234.9 becomes
						// 1234); onTouchEvent uses it for the check-in test.
						to.getSpotInfo().distance = (int) distance[0];
						// The shortened name is measured against the frame bitmap with the drawing
						// paint.
						to.setDisplaySpotName(mTagBitmapFrame, mPaint);
						
					}
					try {
						// Sorting farthest first sets both the painting order and the reverse
						// touch search; a failed sort is logged and the list stays as it was.
						Collections.sort(mTagList, new TagListComparator());
					} catch (Exception e){
						LogUtil.e(getClass().getSimpleName(), e.getClass().toString());
						for(StackTraceElement errStack : e.getStackTrace()) {
							LogUtil.e(getClass().getSimpleName(), errStack.toString());
						}
					}

					this.mGraphMapView.setTagObject(mTagList);
				} else {
					// With no spots in range, both lists are emptied and the map gets the empty
					// list.
					mHasNotSpotInfo = true;
					this.mTagList.clear();
					this.mAddTagList.clear();
					this.mGraphMapView.setTagObject(mTagList);
				}
			}
		}
	}
	
	public void onProviderDisabled(String provider) {
		
	}
	
	public void onProviderEnabled(String provider) {
		
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
    
    // Sorts farthest spots first
    private class TagListComparator implements Comparator<TagObject> {	
       public int compare(TagObject ob0, TagObject ob1)
       {
           float dist0 = ob0.getDistance();
           float dist1 = ob1.getDistance();
               
           // Equal distances give 0, as the sort requires.
           return Float.compare(dist1, dist0);
       }
   }
    
	/**
	 * Finds the first resort tag at or after the index and starts one friend request for it. A
	 * reply is matched by the spot id its callback kept, and only the latest request's reply moves
	 * the chain on. The counter resets when no resort remains.
	 */
	private void checkInFriends(int transactionNum)
	{
		// Without authorization nothing is requested and the counter is left unchanged.
		if (Ride100daysPref.isAuthorized())
		{
			for (int i = transactionNum; i<mAddTagList.size(); i++)
			{
				TagObject tagObject = mAddTagList.get(i);
				if (tagObject.getSpotInfo().kind == SpotKind.resort)
				{
					CheckinFriends cf = new CheckinFriends(getContext());
					
					int validTime = Ride100daysPref.getCheckinFriendsValidTime();

					// This must come before the callback is created, because the callback's field
					// initializer copies it.
					mSpotID_CheckInFriend = tagObject.getSpotInfo().id;
					// Each request gets its own callback, which keeps this spot id for its reply.
					mMyCheckinFriendsCallback = new MyCheckinFriendsCallback();
					cf.setCallback(mMyCheckinFriendsCallback);
					cf.execSimpleMode(tagObject.getSpotInfo().kind,	mSpotID_CheckInFriend, validTime);

					// Recording the index lets endCheck continue from the next tag.
					mCountCheckInFriend = i;

					// The map shows a loading title for this spot until friends arrive.
					mGraphMapView.setTitle(mSpotID_CheckInFriend,
							getContext().getString(
									R.string.d0300_map_getting_check_in_friend)
									);
					return;
				}
			}
			
			// No resort from the index onward, so the chain ends and the counter resets.
			mCountCheckInFriend = 0;
		}
	}
	
	
	/**
	 * Each completed or failed reply to the latest request advances to the next resort via
	 * endCheck. A cancel does not, so the chain stops there.
	 */
	public class MyCheckinFriendsCallback extends CheckinFriendsCallback
	{
		/** The spot this callback's request was made for. */
		private final int mSpotID = mSpotID_CheckInFriend;

		/**
		 * Adds the returned friends to the resort tag and map overlay, then moves the chain on if
		 * this is the latest callback.
		 */
		@Override
		public void responseCompleted(ArrayList<CheckinFriendsInfo> listCheckinFriendsInfo) {
			try {
				if(mTagList != null){
					
					
					// A null friend list adds nothing but still advances the chain. Friends are
					// fetched for resorts only, so the resort tag with the id receives them.
					if (listCheckinFriendsInfo != null) {
						TagObject tagObject = null;
						for (TagObject to : mTagList) {
							// If more than one tag matches, the last one in the list receives the
							// friends.
							if (to.getSpotInfo().id == mSpotID && to.getSpotInfo().kind == SpotKind.resort) {
								tagObject = to;
							}
						}
						
						addFriendInfoToTagObject(listCheckinFriendsInfo, tagObject);
						
						mGraphMapView.addFriendInfoToOverlay(mSpotID, listCheckinFriendsInfo);
					}
					
					// A reply to a request that a later location update replaced ends here.
					if (this == mMyCheckinFriendsCallback) {
						endCheck();
					}
					
				}
			} catch (Exception e) {
				// Any exception, including one while adding friends, is logged and skips endCheck,
				// so the chain stops here.
				LogUtil.e(getClass().getSimpleName(), e.getClass().toString());
				for(StackTraceElement errStack : e.getStackTrace()) {
					LogUtil.e(getClass().getSimpleName(), errStack.toString());
				}
			}
		}
		
		
		/**
		 * Appends each friend with a name shortened to fit a frame; a null photo is allowed, and
		 * drawFriendInfo skips it.
		 */
		private void addFriendInfoToTagObject(ArrayList<CheckinFriendsInfo> listCheckinFriendsInfo, TagObject tagObject){
			for (CheckinFriendsInfo cfi : listCheckinFriendsInfo) {
				Friend friend = new Friend();
				friend.setFriendName(cfi.screen_name);
				friend.setDisplayFriendName(cfi.screen_name, mTagBitmapFrame, mPaint);
				friend.setBitmap(cfi.bitmap);
				tagObject.getFriendList().add(friend);
			}
		}
		
		@Override
		public void responseCanceled(){
			LogUtil.e(FinderView.this.getClass().getSimpleName(), "CheckinFriendsCallback responseCanceled() Called.");
		}
		
		@Override
		public void responseError() 
		{
			LogUtil.e(FinderView.this.getClass().getSimpleName(), "CheckinFriendsCallback responseError() Called.");
			
			if (this == mMyCheckinFriendsCallback) {
				endCheck();
			}
		}
		
		// Moves on to the next added tag that still needs its friends fetched
		private void endCheck()
		{
			// Example: with five added tags and the pending index 2, the count becomes 3 and
			// checkInFriends searches from index 3.
			mCountCheckInFriend++;
			
			if(mCountCheckInFriend >= mAddTagList.size()){
				mCountCheckInFriend = 0;
				return;
			}else{
				checkInFriends(mCountCheckInFriend);
			}
		}
	}

	/**
	 * Switches modes on pitch, then stores heading and pitch and places the tags when no earlier
	 * update is still waiting to be drawn.
	 */
	@Override
	public void onOrientationChanged(float azimuth, float pitch, float roll, float angle) {
		if (!mIsDisplayedMap) {
			// The pitch bands differ, from 1.3 to 1.7 around π/2 (≈1.571) for map mode and from -1
			// to 1 for tag mode, so a pitch between 1 and 1.3 changes neither mode.
			if (pitch > 1.3 && pitch < 1.7) {
				setIsDisplayedMap(true);
				this.setVisibility(View.GONE);
				mGraphMapView.setVisibility(View.VISIBLE);
				mMySurfaceView.stopPreview();
				// Returning here skips placing tags that are now hidden.
				return;
			}
		} else {
			if (pitch < 1 && pitch > -1) {
				setIsDisplayedMap(false);
				this.setVisibility(View.VISIBLE);
				mGraphMapView.setVisibility(View.GONE);
				mMySurfaceView.startPreview();
			}
		}
        // The flag is read outside the lock and set inside it; onDraw or updateTags clears it.
        if (! mIsDrawing) {
			synchronized(this) {
				mIsDrawing = true;
				mAzimuth = azimuth;
				mPitch = pitch;
				updateTags();
            }
        }
	}
	
	public void setIgnoreClick(IgnoreClick m_ignoreClick) {
		this.m_ignoreClick = m_ignoreClick;
	}
	
	public IgnoreClick getIgnoreClick() {
		return this.m_ignoreClick;
	}
}
