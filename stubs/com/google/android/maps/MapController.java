// Stand-in for Google Maps Android API v1 (com.google.android.maps), which can't be had.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoomLevel(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		mMapView.setMapCenter(point);
	}
}
