// Stand-in for Google Maps Android API v1 (com.google.android.maps), which can't be had.
// A plain view with no map tiles: it projects GeoPoints to pixels (Web Mercator at the zoom
// level, around the centre), draws its overlays and hands taps to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 10;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xe8, 0xee, 0xe0));
	}

	/**
	 * The API key is ignored here; the real view needs it to fetch map tiles.
	 */
	public MapView(Context context, String apiKey) {
		this(context, (AttributeSet) null);
	}

	/**
	 * Empty here: no zoom buttons or satellite imagery appear, unlike the real view.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	int setZoomLevel(int zoom) {
		mZoom = Math.max(1, Math.min(21, zoom));
		invalidate();
		return mZoom;
	}

	void setMapCenter(GeoPoint center) {
		mCenter = center;
		requestLayout();
		invalidate();
	}

	/** Pixels per degree of longitude at the zoom level (256 px tiles). */
	private double scale() {
		return 256.0 * Math.pow(2, mZoom) / 360.0;
	}

	private static double mercatorY(double latDeg) {
		double lat = Math.toRadians(latDeg);
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + lat / 2)));
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) out = new Point();
				double dx = (in.getLongitudeE6() - mCenter.getLongitudeE6()) / 1e6;
				double dy = mercatorY(in.getLatitudeE6() / 1e6) - mercatorY(mCenter.getLatitudeE6() / 1e6);
				out.set((int) Math.round(getWidth() / 2.0 + dx * scale()),
						(int) Math.round(getHeight() / 2.0 - dy * scale()));
				return out;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				double lon = mCenter.getLongitudeE6() / 1e6 + (x - getWidth() / 2.0) / scale();
				double my = mercatorY(mCenter.getLatitudeE6() / 1e6) - (y - getHeight() / 2.0) / scale();
				double lat = Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(my))) - Math.PI / 2);
				return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only the shadow=false pass runs here; the real view draws each overlay twice, shadow
		// first.
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only lifting a finger is handled, as a tap: the stub never pans or zooms on drags.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(p, this)) return true;
			}
		}
		return true;
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			// Alignment is ignored: children always sit bottom-centre on their point, unlike the
			// real view.
			if (lp instanceof LayoutParams && ((LayoutParams) lp).point != null) {
				getProjection().toPixels(((LayoutParams) lp).point, p);
				x = p.x - w / 2;
				y = p.y - h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.BOTTOM_CENTER);
	}

	/** Places a child with its bottom centre at a map point. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
