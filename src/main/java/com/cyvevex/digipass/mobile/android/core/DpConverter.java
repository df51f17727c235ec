package com.cyvevex.digipass.mobile.android.core;

/**
 * Converts sizes in dp to pixels of the current display.
 */
public final class DpConverter {

	private DpConverter() {
	}

	public static int toPixels(final int dp) {
		return Math.round(dp * DPMobileApplication.getContext().getResources().getDisplayMetrics().density);
	}
}
