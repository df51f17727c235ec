/*
 * Static helpers that turn screen model objects into Android views and attach them to a caller's
 * LinearLayout. Text-bearing views go through createTextView, which hands styling to
 * applyTextStyle. Larger builders such as addSection and createEditField compose those pieces into
 * nested layouts. Every builder that takes addToList appends its outermost view to the caller's
 * list when the flag is true. Button labels and digit views send clicks to the AbstractFlowManager
 * singleton. Many calls read the current activity, asset manager and density from
 * DPMobileApplication, so that state must be set up first.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ZenitheToken.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import com.cyvevex.digipass.mobile.android.core.DpConverter;

/**
 * Builds the views for the credential screens. All sizes and paddings come from LayoutConstants or
 * per-density tables selected by the value of DPMobileApplication.getDensityDpi().
 */
public final class ViewFactory implements LayoutConstants {
	/**
	 * The percentage of display width used for separators. With integer math, a 720-pixel display
	 * gives 720 * 85 / 100 = 612 pixels.
	 */
	private static int widthPercent = 85;
	/**
	 * The corner radius for separator backgrounds, passed to PaintDrawable.setCornerRadius, which
	 * takes pixels, so it is not scaled by density.
	 */
	private static int cornerRadius = 4;
	
	/**
	 * The LabelView is tagged through both its constructor and ViewHelper.tag. The params object
	 * is stored as given, so callers that reuse one params object share it across views.
	 */
	public static LabelView createLabel(Context context, int tag, String text, LinearLayout.LayoutParams layoutParams) {
		LabelView lv = new LabelView(context, tag);
		ViewHelper.tag(lv, tag);
		lv.setText(text);
		lv.setLayoutParams(layoutParams);
		return lv;
	}
	
	/**
	 * Builds a credential's label from its token text and style. Only copyable credentials get a
	 * context-menu registration and the copy-on-long-press listener. The view is tagged with the
	 * credential's code rather than an id.
	 */
	public static TextView createFieldLabel(Credential c) {
		TextView tv = createTextView(DPMobileApplication.getActivity(), c.getToken().getText(), c.getToken().getTextLayout(), null);
		if (c.isCopyable()) {
			DPMobileApplication.getActivity().registerForContextMenu(tv);
			tv.setOnLongClickListener(new CopyLongClickListener(c));
		}
		ViewHelper.tag(tv, c.getCode());
		return tv;
	}
	
	/**
	 * A horizontal row using the shared wrapParams and rowPadding constants, with a transparent
	 * background so the parent shows through.
	 */
	public static LinearLayout createRowLayout(Context context) {
		LinearLayout rowLayout = new LinearLayout(context);
		rowLayout.setLayoutParams(wrapParams);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setHorizontalGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		rowLayout.setBackgroundColor(Color.TRANSPARENT);
		Insets.applyPadding(rowLayout, rowPadding);
		return rowLayout;
	}
	
	/**
	 * textStyle must be non-null, because applyTextStyle reads it without a check. A null text
	 * leaves the view empty but still styled.
	 */
	public static TextView createTextView(Context context, String text, TextLayout textStyle, Insets insets) {
		TextView tv = new TextView(context);
		// The underline span covers the whole text, from 0 to its full length.
		if (textStyle != null && textStyle.isUnderlined() && text != null) {
			SpannableString spannable = new SpannableString(text);
			spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
			tv.setText(spannable);
		} else if (text != null) {
			tv.setText(text);
		}
		applyTextStyle(tv, textStyle, null);
		return tv;
	}
	
	/**
	 * Sets gravity, padding, the italic prefix, typeface, colour and size, in that order.
	 * textLayout must be non-null. The method works from the view's current text, so it can style
	 * views built elsewhere.
	 */
	public static void applyTextStyle(TextView tv, TextLayout textLayout, Insets insets) {
		// Alignment 1 centres the text, and 8 right-aligns it with a 2 dp right padding. Alignment
		// 4, and any other value, falls back to left.
		if (textLayout.getAlignment() != 4) {
			if (textLayout.getAlignment() == 1) {
				tv.setGravity(Gravity.CENTER);
			} else if (textLayout.getAlignment() == 8) {
				tv.setPadding(0, 0, DpConverter.toPixels(2), 0);
				tv.setGravity(Gravity.RIGHT);
			} else {
				tv.setGravity(Gravity.LEFT);
			}
		} else {
			tv.setGravity(Gravity.LEFT);
		}
		// This runs after the alignment step, so non-null insets replace all four paddings,
		// including the 2 dp set for alignment 8.
		if (insets != null) {
			tv.setPadding(insets.getLeft(), insets.getTop(), insets.getRight(), insets.getBottom());
		}
		// Italic text gets two spaces prefixed on every call, so styling an italic view twice adds four.
		if (textLayout.isItalic()) {
			tv.setText("  " + tv.getText());
		}
		// Each italic and bold combination maps to the matching Typeface style, built from the
		// layout's font family.
		if (textLayout.isItalic() && textLayout.isBold()) {
			tv.setTypeface(Typeface.create(textLayout.getFontFamily(), Typeface.BOLD_ITALIC), Typeface.BOLD_ITALIC);
		} else if (textLayout.isItalic() && !textLayout.isBold()) {
			tv.setTypeface(Typeface.create(textLayout.getFontFamily(), Typeface.ITALIC), Typeface.ITALIC);
		} else if (!textLayout.isItalic() && textLayout.isBold()) {
			tv.setTypeface(Typeface.create(textLayout.getFontFamily(), Typeface.BOLD), Typeface.BOLD);
		} else {
			tv.setTypeface(Typeface.create(textLayout.getFontFamily(), Typeface.NORMAL), Typeface.NORMAL);
		}
		// Only red, green and blue are used, and Color.rgb makes the text fully opaque whatever
		// alpha the layout's colour holds.
		RgbaColor c = textLayout.getColor();
		tv.setTextColor(Color.rgb(c.getRed(), c.getGreen(), c.getBlue()));
		// The size is in density-independent pixels, so it scales with screen density but not with
		// the user's font-size setting.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textLayout.getTextSize());
	}
	
	/**
	 * Builds a vertical container with a styled label above a WatchedEditText, adds it to
	 * parentLayout, and returns the edit field so the caller can read its input. Everything about
	 * the field comes from editableField: the id, the initial value, the hint from the label
	 * detail, numeric or text mode, the maximum length, masking and the read-only state.
	 */
	public static EditText createEditField(Context context, EditableField editableField, LinearLayout parentLayout, boolean addToList, ArrayList arrayList) {
    	LinearLayout editFieldLayout = new LinearLayout(context);
    	editFieldLayout.setOrientation(LinearLayout.VERTICAL);
		editFieldLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
		Insets.applyPadding(editFieldLayout, fieldPadding);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
																			   LinearLayout.LayoutParams.WRAP_CONTENT);
		editFieldLayout.setLayoutParams(layoutParams);
		TextView tv = createTextView(DPMobileApplication.getActivity(), editableField.getLabel().getText(), editableField.getLabel().getTextLayout(), null);
		Activity activity = DPMobileApplication.getActivity();
		int id = editableField.getId();
		String value = editableField.getValue();
		String hint = editableField.getLabel().getDetail();
		boolean numeric = editableField.isNumeric();
		int maxLength = editableField.getMaxLength();
		boolean password = editableField.isPassword();
		boolean readOnly = editableField.isReadOnly();
		boolean revealed = editableField.isRevealed();
		EditText et = new WatchedEditText(activity);
		et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		et.setHorizontallyScrolling(false);
		ViewHelper.tag(et, id);
		// An id of -1 means no explicit view id; the tag is set either way.
		if (id != -1) {
			et.setId(id);
		}
		// Numeric fields accept digits only, with no sign or decimal point. They are masked only
		// when the field is a password that is not revealed.
		if (numeric) {
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			if (password && !revealed) {
				et.setTransformationMethod(new PasswordTransformationMethod());
			}
			et.setKeyListener(new DigitsKeyListener(false, false));
		} else {
			// Text fields are masked whenever password is set, whatever isRevealed returns.
			if (password) {
				et.setTransformationMethod(new PasswordTransformationMethod());
			}
			// The visible-password variation and the no-suggestions flag keep the keyboard from
			// offering predictions. The multi-line flag lets long text wrap until
			// FocusInputListener switches the field to single-line on focus.
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// Only text fields get the focus listener, which handles the keyboard, the line mode
			// and re-masking.
			et.setOnFocusChangeListener(new FocusInputListener(activity, et, password));
		}
		et.setEllipsize(TextUtils.TruncateAt.END);
		if (hint != null) {
			et.setHint(hint);
		}
		// A maxLength of -1 means no limit. The filter is installed before the value is set, so
		// setText is filtered too: maxLength 4 with the value "123456" shows "1234".
		if (maxLength != -1) {
			et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		}
		// Because the field is a WatchedEditText, this setText from code also reports user
		// activity to the flow manager.
		if (value != null) {
			et.setText(value);
		}
		// Read-only fields are disabled and cannot take focus, so their focus listener never
		// fires.
		if (readOnly) {
			et.setClickable(false);
			et.setFocusable(false);
			et.setEnabled(false);
		}
		ViewHelper.tag(tv, editableField.getId());
		ViewHelper.tag(et, editableField.getId());
		editFieldLayout.addView(tv);
		editFieldLayout.addView(et);
		parentLayout.addView(editFieldLayout);
		// The list receives the container, not the EditText, and arrayList must be non-null
		// whenever addToList is true.
		if (addToList) {
			arrayList.add(editFieldLayout);
		}
		return et;
	}
	
	/**
	 * Adds a horizontal row of two text cells, built from cellPair's left and right items.
	 */
	public static void addTwoCellRow(Context context, CellPair cellPair, LinearLayout destinationLayout) {
		LinearLayout buttonLinearLayout = new LinearLayout(context);
		buttonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLinearLayout.setBackgroundColor(Color.TRANSPARENT);
		buttonLinearLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
		Insets.applyPadding(buttonLinearLayout, fieldPadding);
		buttonLinearLayout.setWeightSum(1.0f);
		LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
																	  LinearLayout.LayoutParams.FILL_PARENT);
		buttonLinearLayout.setLayoutParams(vlp);
		TextView leftCell = ViewFactory.createTextView(context, cellPair.getLeft().getText(), cellPair.getLeft().getTextLayout(), null);
		// A width of 0 with weight 0.5, in a row whose weightSum is 1, gives each cell exactly
		// half the row whatever its text length. Each cell gets its own params object.
		LinearLayout.LayoutParams vlp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		leftCell.setLayoutParams(vlp2);
		TextView rightCell = ViewFactory.createTextView(context, cellPair.getRight().getText(), cellPair.getRight().getTextLayout(), null);
		vlp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		rightCell.setLayoutParams(vlp2);
		buttonLinearLayout.addView(leftCell);
		buttonLinearLayout.addView(rightCell);
		destinationLayout.addView(buttonLinearLayout);
	}
	
	/**
	 * Adds a row of two LabelViews tagged with buttonRow's left and right ids. Clicks on either go
	 * to the flow manager singleton.
	 */
	public static void addButtonRow(Context context, ButtonRow buttonRow, LinearLayout destinationLayout) {
		LinearLayout buttonLinearLayout = new LinearLayout(context);
		buttonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLinearLayout.setBackgroundColor(Color.TRANSPARENT);
		buttonLinearLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
		Insets.applyPadding(buttonLinearLayout, fieldPadding);
		buttonLinearLayout.setWeightSum(1.0f);
		LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
																	  LinearLayout.LayoutParams.FILL_PARENT);
		buttonLinearLayout.setLayoutParams(vlp);
		// Both labels share one params object, with width 0 and weight 0.5, so they split the row
		// evenly, and changing it for one changes it for both.
		vlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		LabelView button_left = ViewFactory.createLabel(context, buttonRow.getLeftId(), buttonRow.getLeftLabel().getText(), vlp);
		LabelView button_right = ViewFactory.createLabel(context, buttonRow.getRightId(), buttonRow.getRightLabel().getText(), vlp);
		buttonLinearLayout.addView(button_left);
		// The cast throws ClassCastException if the flow manager instance does not implement
		// View.OnClickListener.
		button_left.setOnClickListener((View.OnClickListener) com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance());
		buttonLinearLayout.addView(button_right);
		button_right.setOnClickListener((View.OnClickListener) com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance());
		destinationLayout.addView(buttonLinearLayout);
	}
	
	/**
	 * Every entry in section.getExtras() must be a CellPair, or the cast throws. An empty list
	 * produces a container with only the title.
	 */
	public static ViewGroup addSection(Context context, CredentialBundle section, LinearLayout destinationLayout, boolean addToList, ArrayList arrayList) {
		LinearLayout tokenContainer = new LinearLayout(context);
		tokenContainer.setOrientation(LinearLayout.VERTICAL);
		tokenContainer.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
		Insets.applyPadding(tokenContainer, fieldPadding);
		LinearLayout.LayoutParams noBorderPadding = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
																				  LinearLayout.LayoutParams.WRAP_CONTENT);
		tokenContainer.setLayoutParams(noBorderPadding);

		// The title is built through createFieldLabel, so a copyable credential's section title
		// also copies its text on long press.
		TextView sectionLabelTextView = createFieldLabel(section.getCredential());
		// Keeps the label's existing paddings and adds 5 dp at the bottom, which separates the
		// title from the rows.
		sectionLabelTextView.setPadding(sectionLabelTextView.getPaddingLeft(), sectionLabelTextView.getPaddingTop(), sectionLabelTextView.getPaddingRight(), sectionLabelTextView.getPaddingBottom()+DpConverter.toPixels(5));
		tokenContainer.addView(sectionLabelTextView);

		List sectionRows = section.getExtras();
		for (int i = 0; i < sectionRows.size(); i++) {
			CellPair twoCellRow = (CellPair) sectionRows.get(i);
			addTwoCellRow(context, twoCellRow, tokenContainer);
		}
		destinationLayout.addView(tokenContainer);
		if (addToList) {
			arrayList.add(tokenContainer);
		}
		return tokenContainer;
	}
	
	/**
	 * Builds one DigitView for a keyed session. The label text, the detail used as the icon value,
	 * and the text style come from the session's label, and the paddings are chosen per density.
	 * The view is added to mainLinearLayout and sends clicks to the flow manager. When
	 * vibrateOnLongClick is set, long presses go through VibrateLongClickListener.
	 */
	public static void addDigitView(KeyedSession s, LinearLayout mainLinearLayout, DisplayMetrics metrics, boolean vibrateOnLongClick, boolean addToList, ArrayList arrayList) {
		IconItem iconItem = s.getLabel();
		Activity activity = DPMobileApplication.getActivity();
		int tag = s.getId(); 
		String iconValue = iconItem.getDetail();
		String label = iconItem.getText();
		TextLayout textLayout = iconItem.getTextLayout(); 
		DigitView digitView;
		Insets imagePadding = imagePaddingLdpi;
		// For image padding, each listed density has its own table, and any other density uses the
		// hdpi table.
		switch (DPMobileApplication.getDensityDpi()) {
		case DisplayMetrics.DENSITY_LOW:
			imagePadding = imagePaddingLdpi;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			imagePadding = imagePaddingMdpi;
			break;
		case DisplayMetrics.DENSITY_TV:
			imagePadding = imagePaddingTvdpi;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			imagePadding = imagePaddingHdpi;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			imagePadding = imagePaddingXhdpi;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			imagePadding = imagePaddingXxhdpi;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			imagePadding = imagePaddingXxxhdpi;
			break;
		default:
			imagePadding = imagePaddingHdpi;
			break;
		}
		Insets imageStyle = imagePadding;
		Insets lbdpi = labelPaddingLdpi;
		// Label padding has no tvdpi table, so tvdpi and unlisted densities both use the hdpi
		// values.
		switch (DPMobileApplication.getDensityDpi()) {
		case DisplayMetrics.DENSITY_LOW:
			lbdpi = labelPaddingLdpi;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			lbdpi = labelPaddingMdpi;
			break;
		case DisplayMetrics.DENSITY_TV:
			lbdpi = labelPaddingHdpi;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			lbdpi = labelPaddingHdpi;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			lbdpi = labelPaddingXhdpi;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			lbdpi = labelPaddingXxhdpi;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			lbdpi = labelPaddingXxxhdpi;
			break;
		default:
			lbdpi = labelPaddingHdpi;
			break;
		}
		Insets labelStyle = lbdpi;
		Insets rwdpi = itemPaddingHdpi; 
		// Item padding has its own table for each listed density and uses hdpi for unlisted ones.
		switch (DPMobileApplication.getDensityDpi()) {
		case DisplayMetrics.DENSITY_LOW:
			rwdpi = itemPaddingLdpi;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			rwdpi = itemPaddingMdpi;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			rwdpi = itemPaddingHdpi;
			break;
		case DisplayMetrics.DENSITY_TV:
			rwdpi = itemPaddingTvdpi;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			rwdpi = itemPaddingXhdpi;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			rwdpi = itemPaddingXxhdpi;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			rwdpi = itemPaddingXxxhdpi;
			break;
		default:
			rwdpi = itemPaddingHdpi;
			break;
		}
		Insets rowStyle = rwdpi;
		AssetManager assetManager = DPMobileApplication.getAssetManager();
		MenuItemBackground menuItemBackground = s.getBackground();
		RgbaColor color_font = s.getBorderColor();
		digitView = new DigitView(activity, tag, iconValue, label, textLayout, 
				imageStyle, labelStyle, rowStyle, assetManager, null ,  null, menuItemBackground, color_font, metrics);
		mainLinearLayout.addView(digitView);
		digitView.setOnClickListener((View.OnClickListener) com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance());
		if (vibrateOnLongClick) {
			digitView.setOnLongClickListener(new VibrateLongClickListener());
		}
		if (addToList) {
			arrayList.add(digitView);
		}
	}
	
	/**
	 * Returns an uncancellable builder whose only content is a custom title: the prompt's title at
	 * size 20 scaled pixels, with 10-pixel padding. Nothing is shown here; the caller adds the
	 * rest and shows the dialog.
	 */
	public static AlertDialog.Builder createMessageDialog(Context context, Prompt prompt) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		TextView tv = new TextView(context);
		tv.setTextSize(20);
		tv.setText(prompt.getTitle());
		tv.setPadding(10, 10, 10, 10);
		builder.setCustomTitle(tv);
		builder.setCancelable(false);
		return builder;
	}

	/**
	 * Adds a separator 85 percent of the display width, with 10 dp margins above and below and a
	 * rounded background in the given colour and alpha.
	 */
	public static void addSeparator(RgbaColor background, LinearLayout destinationLinearLayout, boolean setOnLongClickVibrator, boolean addToList, ArrayList arrayList) {
		int margin = DpConverter.toPixels(10);
		WindowManager wm = (WindowManager) DPMobileApplication.getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		width = width * widthPercent / 100;
		LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.FILL_PARENT);
		separatorLayoutParams.setMargins(0, margin, 0, margin);
		LayoutInflater separatorInflater = LayoutInflater.from(DPMobileApplication.getActivity());
		// It is inflated with a null root, so the layout file's own params are dropped and the
		// params built above are the ones that apply.
		View separatorView = separatorInflater.inflate(R.layout.separator, null);
		separatorView.setLayoutParams(separatorLayoutParams);
		PaintDrawable pd = new PaintDrawable();
		pd.getPaint().setColor(Color.rgb(background.getRed(), background.getGreen(), background.getBlue()));
		// The alpha must be set after setColor, because setColor also sets the paint's alpha, and
		// Color.rgb would leave it fully opaque.
		pd.getPaint().setAlpha(background.getAlpha());
		pd.setCornerRadius(cornerRadius);
		separatorView.setBackgroundDrawable(pd);
		destinationLinearLayout.addView(separatorView);
		if (setOnLongClickVibrator) {
			separatorView.setOnLongClickListener(new VibrateLongClickListener());
		}
		if (addToList) {
			arrayList.add(separatorView);
		}
	}
	
	/**
	 * Shows the splash image from the named asset inside splashContainer, on a background colour
	 * read from the splashscreenBackgroundColor property. An IOException while reading the asset
	 * is rethrown as an ActivationException that keeps the cause.
	 */
	public static void showSplashScreen(Context context, ViewGroup splashContainer, String splashFilename) throws ActivationException {
		try {
			// A null or empty filename means no splash: nothing is inflated and no exception is
			// thrown.
			if (splashFilename != null && !splashFilename.equals("")) {
				LayoutInflater splashInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflating with a non-null root attaches the layout and returns the root, so
				// splashLayout is splashContainer itself. The container must therefore be a
				// LinearLayout, and the container gets the background colour.
				LinearLayout splashLayout = (LinearLayout) splashInflater.inflate(R.layout.splash_screen, splashContainer);
				ImageView splashImageView = (ImageView) splashLayout.findViewById(R.id.splash_screen_image);
				InputStream is = DPMobileApplication.getAssetManager().open(splashFilename);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(is);
				is.close();
				Bitmap outputBitmap = Bitmap.createBitmap(bitmapDrawable.getBitmap());
				splashImageView.setImageBitmap(outputBitmap);
				String splashColor = StaticProperties.getProperty("splashscreenBackgroundColor");
				RgbaColor splashBackgroundColor = new RgbaColor();
				// parseColorHex fills splashBackgroundColor in place. Only its red, green and blue
				// reach the background, so the background is opaque.
				ConfigParser.parseColorHex(splashColor, splashBackgroundColor);
				splashLayout.setBackgroundColor(Color.rgb(splashBackgroundColor.getRed(), splashBackgroundColor.getGreen(), splashBackgroundColor.getBlue()));
			}
		} catch (IOException e) {
			throw new ActivationException("Unable to draw the splashscreen.", e);
		}
	}
	
	/**
	 * Returns a density-dependent number, used unchanged as the toast's y offset in pixels. It is
	 * 20 for ldpi and 40 for mdpi. It is 60 for tvdpi, hdpi and unlisted densities, then 70, 80
	 * and 90 for xhdpi through xxxhdpi.
	 */
	public static int getToastYOffset() {
		int heightPercent = 60;
		switch (DPMobileApplication.getDensityDpi()) {
		case DisplayMetrics.DENSITY_LOW:
			heightPercent = 20;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			heightPercent = 40;
			break;
		case DisplayMetrics.DENSITY_TV:
			heightPercent = 60;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			heightPercent = 60;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			heightPercent = 70;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			heightPercent = 80;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			heightPercent = 90;
			break;
		default:
			heightPercent = 60;
			break;
		}
		return heightPercent;
	}
	
	/**
	 * Returns the row insets table for the current density. Unlike addDigitView's lookups,
	 * unlisted densities such as 420 fall back to the mdpi table.
	 */
	public static Insets getRowStyle() {
		Insets hdpi = rowStyleMdpi;
		switch (DPMobileApplication.getDensityDpi()) {
		case DisplayMetrics.DENSITY_LOW:
			hdpi = rowStyleLdpi;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			hdpi = rowStyleMdpi;
			break;
		case DisplayMetrics.DENSITY_TV:
			hdpi = rowStyleTvdpi;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			hdpi = rowStyleHdpi;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			hdpi = rowStyleXhdpi;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			hdpi = rowStyleXxhdpi;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			hdpi = rowStyleXxxhdpi;
			break;
		default:
			hdpi = rowStyleMdpi;
			break;
		}
		return hdpi;
	}
	
	/**
	 * The same density lookup as getRowStyle, for label insets, also falling back to mdpi.
	 */
	public static Insets getLabelStyle() {
		Insets hdpi = labelStyleMdpi;
		switch (DPMobileApplication.getDensityDpi()) {
		case DisplayMetrics.DENSITY_LOW:
			hdpi = labelStyleLdpi;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			hdpi = labelStyleMdpi;
			break;
		case DisplayMetrics.DENSITY_TV:
			hdpi = labelStyleTvdpi;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			hdpi = labelStyleHdpi;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			hdpi = labelStyleXhdpi;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			hdpi = labelStyleXxhdpi;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			hdpi = labelStyleXxxhdpi;
			break;
		default:
			hdpi = labelStyleMdpi;
			break;
		}
		return hdpi;
	}
}
