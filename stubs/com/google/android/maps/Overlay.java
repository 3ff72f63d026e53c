// Stand-in for Google Maps Android API v1 (com.google.android.maps), which can't be had.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap at a map point; true when this overlay handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
