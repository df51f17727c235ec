package unnamed;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import java.io.IOException;
import java.io.InputStream;

/**
 * A menu tile: the icon (assets images/) left of the label, on a transparent background that takes
 * the selected-item colour while pressed, with a border line in the border colour below it. A click
 * sends the tile's request code.
 */
public final class DigitView extends LabelView {

	private final Paint borderPaint = new Paint();

	/**
	 * iconBitmap and background replace the icon read from the assets and the pressed-state
	 * background when they are not null.
	 */
	public DigitView(final Activity activity, final int requestCode, final String icon, final String label, final TextLayout textLayout,
			final Insets imagePadding, final Insets labelPadding, final Insets rowPadding, final AssetManager assetManager,
			final Bitmap iconBitmap, final Drawable background, final MenuItemBackground selectedBackground, final RgbaColor borderColor,
			final DisplayMetrics metrics) {
		super(activity, requestCode);
		setText(label);
		if (textLayout != null) {
			ViewFactory.applyTextStyle(this, textLayout, null);
		}
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setLayoutParams(LayoutConstants.wrapParams);
		Insets.applyPadding(this, rowPadding);
		Bitmap bitmap = iconBitmap;
		if (bitmap == null && icon != null) {
			try {
				InputStream is = assetManager.open("images/" + icon);
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (IOException e) {
				bitmap = null;
			}
		}
		if (bitmap != null) {
			// the icon is 32 dp square plus its padding
			int size = Math.round(32 * metrics.density);
			BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, true));
			drawable.setBounds(0, 0, size, size);
			setCompoundDrawables(drawable, null, null, null);
			setCompoundDrawablePadding(labelPadding.getLeft() + imagePadding.getRight());
		}
		if (background != null) {
			setBackgroundDrawable(background);
		} else {
			StateListDrawable states = new StateListDrawable();
			if (selectedBackground != null) {
				states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.argb(selectedBackground.getAlpha(),
						selectedBackground.getRed(), selectedBackground.getGreen(), selectedBackground.getBlue())));
			}
			states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
			setBackgroundDrawable(states);
		}
		borderPaint.setColor(borderColor == null ? Color.TRANSPARENT : Color.rgb(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue()));
	}

	@Override
	protected final void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, borderPaint);
	}
}
