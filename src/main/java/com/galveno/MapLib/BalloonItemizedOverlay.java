/*
 * Shows one shared balloon view above whichever overlay item the user taps, placed on the map at
 * that item's point, and passes a tap on the balloon to onBalloonTap, which subclasses override.
 * The balloon view is created on the first item tap and reused after that. Each later tap detaches
 * it from the map before refilling it and adding it again, so this class keeps at most one balloon
 * attached. hideBalloon only hides the balloon; the view stays attached until the next item tap.
 */
package com.galveno.MapLib;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * タップされたアイテムの上にバルーン(BalloonOverlayView)を表示するItemizedOverlay<br>
 * バルーンがタップされると onBalloonTap を呼ぶ。
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final GraphMapView mapView;
	private final Drawable balloonImage;
	/**
	 * Null until the first item tap; after that, the single balloon that every tap reuses.
	 */
	private BalloonOverlayView<Item> balloonView;

	public BalloonItemizedOverlay(Drawable defaultMarker, Drawable balloonImage, GraphMapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		this.balloonImage = balloonImage;
	}

	/**
	 * バルーンがタップされた
	 */
	protected boolean onBalloonTap(int index, Item item) {
		// By default does nothing and reports the tap as not handled; onTap's click listener
		// ignores the return value.
		return false;
	}

	@Override
	protected boolean onTap(final int index) {
		// setItemsで差し替えられた内容を表示するため、createItemから取得する
		final Item item = createItem(index);
		if (balloonView == null) {
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), 0, balloonImage);
		} else {
			// Detaching first keeps the addView call below from failing on a view that already has
			// a parent.
			mapView.removeView(balloonView);
		}
		balloonView.setData(item);
		// The listener captures this tap's index and item, so a balloon tap reports the item the
		// balloon currently shows.
		balloonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});
		// Undoes a GONE left by hideBalloon.
		balloonView.setVisibility(View.VISIBLE);
		mapView.addView(balloonView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		// Returning true marks the tap as handled by this overlay.
		return true;
	}

	/**
	 * バルーンを閉じる
	 */
	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}
}
