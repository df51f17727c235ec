/*
 * Immutable padding values, set once in the constructor. applyPadding copies all four onto a view
 * in the left, top, right, bottom order that View.setPadding expects.
 */
package unnamed;

import android.view.View;

/**
 * Padding in pixels: left, top, right, bottom.
 */
public final class Insets {

	private final int left;
	private final int top;
	private final int right;
	private final int bottom;

	public Insets(final int left, final int top, final int right, final int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public final int getLeft() {
		return left;
	}

	public final int getTop() {
		return top;
	}

	public final int getRight() {
		return right;
	}

	public final int getBottom() {
		return bottom;
	}

	/**
	 * Replaces any padding the view already had.
	 */
	public static void applyPadding(final View view, final Insets insets) {
		view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
	}
}
