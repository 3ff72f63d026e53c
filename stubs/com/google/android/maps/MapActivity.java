// Stand-in for Google Maps Android API v1 (com.google.android.maps), which can't be had.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
