/*
 * Builds the pop-up balloon for a map item. The constructor inflates the balloon layout into an
 * inner LinearLayout and adds that layout to this frame. setData then fills the title and snippet
 * views from an OverlayItem and hides whichever one the item lacks.
 */
package com.galveno.MapLib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galveno.ride100days.R;
import com.google.android.maps.OverlayItem;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	private LinearLayout layout;
	private TextView title;
	private TextView snippet;

	public BalloonOverlayView(Context context, int balloonBottomOffset,
			Drawable balloonImage) {
		super(context);

		// The bottom padding equals balloonBottomOffset, which lifts the balloon content that many
		// pixels above its anchor; 10 pixels pad each side.
		setPadding(10, 0, 10, balloonBottomOffset);

		setLayout(new LinearLayout(context));
		getLayout().setVisibility(VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with the inner layout as root attaches the inflated views to it, so the
		// findViewById lookups below search that tree.
		View child = inflater.inflate(R.layout.balloon_overlay, getLayout());

		title = (TextView) child.findViewById(R.id.balloon_item_title);
		snippet = (TextView) child.findViewById(R.id.balloon_item_snippet);
		ImageView baloon = (ImageView) child.findViewById(R.id.baloon_bitmap);
		baloon.setBackgroundDrawable(balloonImage);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(getLayout(), params);
	}

	public void setData(Item item) {
		// Only null hides a field; an empty string, such as the snippet of dealer items, leaves
		// the view visible with no text.
		getLayout().setVisibility(VISIBLE);
		if (item.getTitle() != null) {
			title.setVisibility(VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setVisibility(GONE);
		}
		if (item.getSnippet() != null) {
			snippet.setVisibility(VISIBLE);
			snippet.setText(item.getSnippet());
		} else {
			snippet.setVisibility(GONE);
		}
	}

	public void setLayout(LinearLayout layout) {
		this.layout = layout;
	}

	public LinearLayout getLayout() {
		return layout;
	}
}
