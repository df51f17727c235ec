package com.cyvevex.digipass.mobile.android.core;

/**
 * Converts sizes in dp to pixels of the current display.
 */
public final class b {

	private b() {
	}

	public static int toPixels(final int dp) {
		return Math.round(dp * DPMobileApplication.getContext().getResources().getDisplayMetrics().density);
	}
}
