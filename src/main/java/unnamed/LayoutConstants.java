package unnamed;

import android.graphics.Color;
import android.widget.LinearLayout;

/**
 * Fields are implicitly public static final and are created once, when the interface is
 * initialized.
 */
public interface LayoutConstants {
	int transparentColor = Color.argb(0, 0, 0, 0);

	Insets paddingSmall = new Insets(5, 5, 5, 5);
	Insets paddingMedium = new Insets(15, 8, 15, 8);
	Insets paddingTiny = new Insets(6, 3, 6, 3);
	Insets paddingCompact = new Insets(8, 6, 8, 6);
	Insets paddingWide = new Insets(14, 12, 14, 12);
	/**
	 * Same values as paddingWide but a separate instance.
	 */
	Insets paddingWideAlt = new Insets(14, 12, 14, 12);
	Insets paddingLarge = new Insets(18, 16, 18, 16);
	Insets paddingXLarge = new Insets(22, 20, 22, 20);
	Insets paddingXXLarge = new Insets(26, 24, 26, 24);
	Insets paddingMini = new Insets(2, 2, 2, 2);
	Insets paddingMiniAlt = new Insets(2, 2, 2, 2);
	Insets padding3 = new Insets(3, 3, 3, 3);
	Insets padding4 = new Insets(4, 4, 4, 4);
	Insets padding5 = new Insets(5, 5, 5, 5);
	Insets padding6 = new Insets(6, 6, 6, 6);
	Insets spacingTiny = new Insets(2, 0, 4, 0);
	Insets spacingSmall = new Insets(3, 0, 6, 0);
	Insets spacingMedium = new Insets(4, 0, 8, 0);
	Insets spacingMediumAlt = new Insets(4, 0, 8, 0);
	Insets spacingLarge = new Insets(5, 0, 10, 0);
	Insets spacingXLarge = new Insets(6, 0, 12, 0);
	Insets spacingXXLarge = new Insets(7, 0, 14, 0);
	Insets noInsets = new Insets(0, 0, 0, 0);
	Insets topBottomSmall = new Insets(0, 15, 0, 25);
	Insets topBottomMedium = new Insets(0, 40, 0, 50);
	Insets topBottomLarge = new Insets(0, 65, 0, 80);
	Insets topBottomXLarge = new Insets(0, 80, 0, 100);
	Insets topBottomXXLarge = new Insets(0, 95, 0, 120);
	Insets topBottomXXXLarge = new Insets(0, 110, 0, 140);
	Insets noInsetsAlt = new Insets(0, 0, 0, 0);
	Insets bottom20 = new Insets(0, 0, 0, 20);
	Insets bottom30 = new Insets(0, 0, 0, 30);
	Insets bottom40 = new Insets(0, 0, 0, 40);
	Insets bottom50 = new Insets(0, 0, 0, 50);
	Insets bottom60 = new Insets(0, 0, 0, 60);
	Insets bottom70 = new Insets(0, 0, 0, 70);

	/**
	 * Each LayoutParams here is one shared, mutable object, so changing it affects every view that
	 * holds it. FILL_PARENT has the same value as MATCH_PARENT.
	 */
	LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);

	/**
	 * Weight 1.0 gives the view a share of the spare space along the layout's orientation.
	 */
	LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);

}
