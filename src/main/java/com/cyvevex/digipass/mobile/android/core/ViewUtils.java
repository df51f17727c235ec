package com.cyvevex.digipass.mobile.android.core;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;

import unnamed.BackgroundDrawable;
import unnamed.RgbaColor;

/**
 * Builds the content area of a screen below its header, loads images from the assets folder
 * images/ and reports the exceptions caught in the activity.
 */
public final class ViewUtils {

	public static final LinearLayout.LayoutParams defaultParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	private ViewUtils() {
	}

	/**
	 * Adds a scrolling content area to root, drawn over the background image, and returns the
	 * vertical layout that the screen's views go into. The overlay colour fills what the image
	 * leaves free. The secure-channel response (screen 40) is centred vertically: its content alone
	 * fills the height, as a separator (FILL_PARENT high) in a filled content would take all the
	 * free height.
	 */
	public static LinearLayout createScreenLayout(final LinearLayout root, final String backgroundImage, final RgbaColor overlay,
			final String overlayMode, final boolean refresh, final boolean screen40) {
		ScrollView scroll = new ScrollView(root.getContext());
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
		scroll.setFillViewport(screen40);
		root.addView(scroll);
		applyOverlay(overlay, scroll);
		BitmapDrawable image = loadBitmap(backgroundImage);
		if (image != null) {
			scroll.setBackgroundDrawable(new BackgroundDrawable(scroll, image, overlayMode));
		}
		LinearLayout content = new LinearLayout(root.getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (screen40) {
			content.setGravity(Gravity.CENTER_VERTICAL);
		}
		scroll.addView(content);
		return content;
	}

	/**
	 * Paints the overlay colour behind the layout: on its parent, as the layout itself carries the
	 * background image.
	 */
	public static void applyOverlay(final RgbaColor overlay, final View layout) {
		if (overlay == null) {
			return;
		}
		View target = layout.getParent() instanceof View ? (View) layout.getParent() : layout;
		target.setBackgroundColor(Color.rgb(overlay.getRed(), overlay.getGreen(), overlay.getBlue()));
	}

	/**
	 * Null for an empty name or a missing image.
	 */
	public static BitmapDrawable loadBitmap(final String imageName) {
		if (imageName == null || imageName.length() == 0) {
			return null;
		}
		try {
			InputStream is = DPMobileApplication.getAssetManager().open("images/" + imageName);
			try {
				return new BitmapDrawable(DPMobileApplication.getContext().getResources(), is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static void handleException(final Exception e) {
		Logger.error(e);
	}
}
