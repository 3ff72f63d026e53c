// Stand-in for Google Maps Android API v1 (com.google.android.maps), which can't be had:
// only the members the app calls, enough for its overlays and taps to run on a plain view.
package com.google.android.maps;

public class GeoPoint {
	private final int latE6;
	private final int lonE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		latE6 = latitudeE6;
		lonE6 = longitudeE6;
	}

	public int getLatitudeE6() { return latE6; }

	public int getLongitudeE6() { return lonE6; }
}
