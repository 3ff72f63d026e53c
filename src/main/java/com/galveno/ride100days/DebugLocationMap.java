/*
 * Lets the user pick a debug location on a map. A tap moves the map's center to the tapped point,
 * and the button saves the current center in preferences and closes the screen. The map opens on
 * the saved location, or on a fixed default when none is saved.
 */
package com.galveno.ride100days;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * デバッグ用現在地設定画面<br>
 * 地図をタップした位置が中心(十字)になり、ボタンで中心をデバッグ用現在地として保存する。
 * チェックイン一覧とFinderはデバッグ位置有効の間この位置を使う。
 */
public class DebugLocationMap extends BaseMapActivity {

	/** デバッグ位置が未設定のときの中心 */
	private static final int DEFAULT_LAT_E6 = 36700000;
	private static final int DEFAULT_LON_E6 = 137850000;

	/**
	 * Created in code with the map key from AppConfig, then added to the LY_map container.
	 */
	private MapView m_mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_location_map);

		m_mapView = new MapView(this, AppConfig.getMapKey());
		m_mapView.setClickable(true);
		((LinearLayout)findViewById(R.id.LY_map)).addView(m_mapView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		m_mapView.getController().setZoom(13);

		double lat = Ride100daysPref.getDebugLocationLat();
		double lon = Ride100daysPref.getDebugLocationLon();
		// A stored 0 in either coordinate counts as unset, which covers the never-saved case; a
		// saved point with latitude or longitude exactly 0 also opens at the default.
		if (lat == 0 || lon == 0) {
			m_mapView.getController().setCenter(new GeoPoint(DEFAULT_LAT_E6, DEFAULT_LON_E6));
		} else {
			// Degrees are scaled to microdegrees and truncated toward zero: 12.3456789 becomes
			// 12345678.
			m_mapView.getController().setCenter(new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6)));
		}
		// This overlay consumes every map tap, so a tap moves the center instead of passing
		// through.
		m_mapView.getOverlays().add(new Overlay() {
			@Override
			public boolean onTap(GeoPoint p, MapView mapView) {
				mapView.getController().setCenter(p);
				return true;
			}
		});

		findViewById(R.id.btn_current_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GeoPoint center = m_mapView.getMapCenter();
				// Saves the current center, not the last tapped point, so panning after the tap is
				// kept; dividing microdegrees back gives at most six decimal places.
				Ride100daysPref.setDebugLocation(center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6);
				finish();
			}
		});
	}
}
