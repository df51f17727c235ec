/*
 * The constructor keeps the view, the image's bitmap and the mode, and draw works out a target
 * rectangle from getBounds on every call, so a size change needs no cached state. onBoundsChange
 * redraws the views in the static list set by setRefreshViews, except the owning view, and alpha
 * and colour filter act through the single Paint used for drawing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws a background image into the bounds of its view. Mode "fill" stretches it, "center" draws
 * it unscaled in the middle, and any other mode ("fit") scales it to fit, keeping its proportions.
 * The views of a refreshing screen are redrawn when the background changes size.
 */
public final class BackgroundDrawable extends Drawable {

	/**
	 * Shared by every instance and replaced whole by setRefreshViews; while it is empty, a bounds
	 * change redraws nothing.
	 */
	private static ArrayList<View> refreshViews = new ArrayList<View>();

	private final View view;
	private final Bitmap bitmap;
	private final String mode;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public BackgroundDrawable(final View view, final BitmapDrawable image, final String mode) {
		this.view = view;
		// A null image gives a null bitmap, and draw then returns without painting.
		this.bitmap = image == null ? null : image.getBitmap();
		this.mode = mode;
	}

	public static void setRefreshViews(final ArrayList<View> views) {
		refreshViews = views;
	}

	@Override
	public final void draw(final Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		Rect bounds = getBounds();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Rect target;
		if ("fill".equals(mode)) {
			target = new Rect(bounds);
		} else if ("center".equals(mode)) {
			// Example: bounds 100 wide and bitmap 40 wide give left = bounds.left + 30; a bitmap
			// wider than the bounds gives a negative offset and extends past them.
			int left = bounds.left + (bounds.width() - width) / 2;
			int top = bounds.top + (bounds.height() - height) / 2;
			target = new Rect(left, top, left + width, top + height);
		} else {
			// Example: bounds 200x100 and bitmap 400x100 give scales 0.5 and 1.0; the smaller,
			// 0.5, yields 200x50 placed with top offset (100-50)/2 = 25.
			float scale = Math.min((float) bounds.width() / width, (float) bounds.height() / height);
			int w = Math.round(width * scale);
			int h = Math.round(height * scale);
			int left = bounds.left + (bounds.width() - w) / 2;
			int top = bounds.top + (bounds.height() - h) / 2;
			target = new Rect(left, top, left + w, top + h);
		}
		// A null source rectangle draws the whole bitmap scaled into target.
		canvas.drawBitmap(bitmap, null, target, paint);
	}

	@Override
	protected final void onBoundsChange(final Rect bounds) {
		super.onBoundsChange(bounds);
		for (View refreshView : refreshViews) {
			if (refreshView != view) {
				refreshView.invalidate();
			}
		}
	}

	@Override
	public final void setAlpha(final int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public final void setColorFilter(final ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public final int getOpacity() {
		// In "center" and "fit" modes parts of the bounds stay uncovered, and the image may itself
		// have transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}
}
