/*
 * Map overlay that holds a list of overlay items shown with balloons. When a balloon is tapped, it
 * opens the spot detail screen for the single SpotInfo given through setSpotInfo. Items are added
 * with addItem, which repopulates the base overlay so that it re-reads size and createItem. A
 * marker tap first registers this overlay with the map view as the one whose balloon is open.
 */
package com.galveno.ride100days.ar;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.galveno.MapLib.BalloonItemizedOverlay;
import com.galveno.MapLib.GraphMapView;
import com.galveno.ride100days.CiSpotInfoActivity;
import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Util.LogUtil;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * バルーンが表示可能なItemizedOverlay
 */
public class MyBalloonOverlay extends BalloonItemizedOverlay<OverlayItem> {
	private Context mContext;
	private GraphMapView mMapView;

	private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();
	private SpotInfo mSpotInfo;

	public MyBalloonOverlay(Drawable defaultMarker, Drawable baloonImage, GraphMapView mapView) {
		super(boundCenter(defaultMarker), baloonImage, mapView);

		mContext = mapView.getContext();

		mMapView = mapView;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return getItems().get(i);
	}

	@Override
	public int size() {
		return getItems().size();
	}

	public void addItem(OverlayItem oi) {
		getItems().add(oi);
		populate();
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		// Returns false and starts nothing while the map view's click guard reports a consecutive
		// click; otherwise it launches the detail activity and returns true. The tapped index and
		// item are not used, because the spot always comes from setSpotInfo, so that must be set
		// before a tap.
		boolean ret = false;

		if (mMapView.getIgnoreClick() != null && mMapView.getIgnoreClick().check()) {
			LogUtil.w(getClass().getSimpleName(), "ignore consecutive click(onBalloonTap).");
		}
		else {
			// newのタイミングじゃないので直接intentよりコンテキストメンバから
			Intent intent = new Intent(mContext, CiSpotInfoActivity.class);

			// チェックインボタンの表示を判断する.
			if (Ride100daysPref.isAuthorized()) {
				// The check-in button flag is true only for an authorized user whose distance to
				// the spot passes the app's check-in distance rule.
				intent.putExtra("checkin_display", AppConfig.isCheckinValidDistance(getSpotInfo().distance));
			}
			else {
				intent.putExtra("checkin_display", false);
			}

			// スポット情報を渡す
			intent.putExtra("spot_info", getSpotInfo());
			mContext.startActivity(intent);

			ret = true;
		}

		return ret;
	}

	@Override
	protected boolean onTap(int index) {
		mMapView.setBaloonOpendOverlay(this);
		return super.onTap(index);
	}

	public void setItems(ArrayList<OverlayItem> mItems) {
		this.mItems = mItems;
	}

	public ArrayList<OverlayItem> getItems() {
		return mItems;
	}

	public void setSpotInfo(SpotInfo spotInfo) {
		this.mSpotInfo = spotInfo;
	}

	public SpotInfo getSpotInfo() {
		return mSpotInfo;
	}
}
