/*
 * Shared layout values for the Android UI: one fully transparent color, padding and style sets for
 * each screen-density bucket, and three reusable LinearLayout parameter objects. All fields are
 * implicitly public, static and final.
 */
package unnamed;

import android.graphics.Color;
import android.widget.LinearLayout;

public interface LayoutConstants {
	/**
	 * Alpha 0 makes the color fully transparent whatever its RGB parts.
	 */
	int transparentColor = Color.argb(0, 0, 0, 0);

	Insets rowPadding = new Insets(5, 5, 5, 5);
	Insets fieldPadding = new Insets(15, 8, 15, 8);
	Insets imagePaddingLdpi = new Insets(6, 3, 6, 3);
	Insets imagePaddingMdpi = new Insets(8, 6, 8, 6);
	Insets imagePaddingTvdpi = new Insets(14, 12, 14, 12);
	/**
	 * Same values as imagePaddingTvdpi but a separate instance.
	 */
	Insets imagePaddingHdpi = new Insets(14, 12, 14, 12);
	Insets imagePaddingXhdpi = new Insets(18, 16, 18, 16);
	Insets imagePaddingXxhdpi = new Insets(22, 20, 22, 20);
	Insets imagePaddingXxxhdpi = new Insets(26, 24, 26, 24);
	/**
	 * The label padding set has no tvdpi entry, unlike the image, item, row-style and label-style
	 * sets.
	 */
	Insets labelPaddingLdpi = new Insets(2, 2, 2, 2);
	Insets labelPaddingMdpi = new Insets(2, 2, 2, 2);
	Insets labelPaddingHdpi = new Insets(3, 3, 3, 3);
	Insets labelPaddingXhdpi = new Insets(4, 4, 4, 4);
	Insets labelPaddingXxhdpi = new Insets(5, 5, 5, 5);
	Insets labelPaddingXxxhdpi = new Insets(6, 6, 6, 6);
	Insets itemPaddingLdpi = new Insets(2, 0, 4, 0);
	Insets itemPaddingMdpi = new Insets(3, 0, 6, 0);
	Insets itemPaddingTvdpi = new Insets(4, 0, 8, 0);
	Insets itemPaddingHdpi = new Insets(4, 0, 8, 0);
	Insets itemPaddingXhdpi = new Insets(5, 0, 10, 0);
	Insets itemPaddingXxhdpi = new Insets(6, 0, 12, 0);
	Insets itemPaddingXxxhdpi = new Insets(7, 0, 14, 0);
	/**
	 * Row-style values grow with density, from all zeros at ldpi to 110 and 140 in the second and
	 * fourth positions at xxxhdpi.
	 */
	Insets rowStyleLdpi = new Insets(0, 0, 0, 0);
	Insets rowStyleMdpi = new Insets(0, 15, 0, 25);
	Insets rowStyleTvdpi = new Insets(0, 40, 0, 50);
	Insets rowStyleHdpi = new Insets(0, 65, 0, 80);
	Insets rowStyleXhdpi = new Insets(0, 80, 0, 100);
	Insets rowStyleXxhdpi = new Insets(0, 95, 0, 120);
	Insets rowStyleXxxhdpi = new Insets(0, 110, 0, 140);
	Insets labelStyleLdpi = new Insets(0, 0, 0, 0);
	Insets labelStyleMdpi = new Insets(0, 0, 0, 20);
	Insets labelStyleTvdpi = new Insets(0, 0, 0, 30);
	Insets labelStyleHdpi = new Insets(0, 0, 0, 40);
	Insets labelStyleXhdpi = new Insets(0, 0, 0, 50);
	Insets labelStyleXxhdpi = new Insets(0, 0, 0, 60);
	Insets labelStyleXxxhdpi = new Insets(0, 0, 0, 70);

	/**
	 * Each LayoutParams here is a single mutable object shared by every view it is assigned to, so
	 * changing it changes them all. It fills the parent's width and wraps only the height.
	 */
	LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);

	/**
	 * Weight 1.0 lets this child share the LinearLayout's leftover space with other weighted
	 * children.
	 */
	LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);

}
