// Stand-in for Google Maps Android API v1 (com.google.android.maps), which can't be had:
// draws each item's marker at its point and hands a tap on a marker to onTap(int).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected static Drawable boundCenter(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		ArrayList<Item> items = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		mItems = items;
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// On the shadow pass this stub draws nothing, unlike the real overlay, which draws marker
		// shadows; every item gets the default marker, as items here have no own marker.
		if (shadow || mDefaultMarker == null) return;
		Point p = new Point();
		for (Item item : mItems) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		if (mDefaultMarker == null) return false;
		Point t = mapView.getProjection().toPixels(tapped, null);
		Point p = new Point();
		Rect bounds = mDefaultMarker.getBounds();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(mItems.get(i).getPoint(), p);
			if (bounds.contains(t.x - p.x, t.y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
