package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen as the screen builders describe it: code, header, background, data items and the
 * buttons of the bottom row. A scan screen starts the scanner instead of showing views.
 */
public final class ScreenDescriptor {

	private final int screenCode;
	private final String title;
	private RgbaColor titleColor = new RgbaColor(255, 255, 255);
	private RgbaColor headerColor = new RgbaColor(0, 0, 0);
	private String backgroundImage;
	private String landscapeBackgroundImage;
	private RgbaColor overlay;
	private String backgroundResizeMode;
	private final List<ScreenItem> data = new ArrayList<ScreenItem>();
	private final List<ButtonSpec> buttons = new ArrayList<ButtonSpec>();
	private boolean scanRequested;
	private int scanType;
	private boolean refresh;
	private boolean longClickEnabled;
	private boolean shakeEnabled;

	public ScreenDescriptor(final int screenCode, final String title) {
		this.screenCode = screenCode;
		this.title = title == null ? "" : title;
	}

	public final int getScreenCode() {
		return screenCode;
	}

	public final String getTitle() {
		return title;
	}

	public final RgbaColor getTitleColor() {
		return titleColor;
	}

	public final RgbaColor getHeaderColor() {
		return headerColor;
	}

	public final void setHeaderColors(final RgbaColor titleColor, final RgbaColor headerColor) {
		this.titleColor = titleColor;
		this.headerColor = headerColor;
	}

	public final String getBackgroundImage() {
		return backgroundImage;
	}

	public final String getLandscapeBackgroundImage() {
		return landscapeBackgroundImage;
	}

	public final void setBackground(final String backgroundImage, final String landscapeBackgroundImage) {
		this.backgroundImage = backgroundImage;
		this.landscapeBackgroundImage = landscapeBackgroundImage;
	}

	/**
	 * The colour laid over the background image, null for none.
	 */
	public final RgbaColor getOverlay() {
		return overlay;
	}

	/**
	 * How the background image is fitted: "fit", "fill" or "center".
	 */
	public final String getBackgroundResizeMode() {
		return backgroundResizeMode;
	}

	public final void setOverlay(final RgbaColor overlay, final String backgroundResizeMode) {
		this.overlay = overlay;
		this.backgroundResizeMode = backgroundResizeMode;
	}

	/**
	 * Null when the screen has no data item, as the activity expects.
	 */
	public final List<ScreenItem> getData() {
		return data.isEmpty() ? null : data;
	}

	public final void addData(final ScreenItem item) {
		data.add(item);
	}

	public final List getButtons() {
		return buttons;
	}

	public final void addButton(final ButtonSpec button) {
		buttons.add(button);
	}

	public final boolean isScanRequested() {
		return scanRequested;
	}

	/**
	 * 0 QR code, 1 Cronto code, other both.
	 */
	public final int getScanType() {
		return scanType;
	}

	public final void requestScan(final int scanType) {
		this.scanRequested = true;
		this.scanType = scanType;
	}

	public final boolean isRefresh() {
		return refresh;
	}

	/**
	 * A long press on the menu tiles and separators sends request 20.
	 */
	public final boolean isLongClickEnabled() {
		return longClickEnabled;
	}

	public final boolean isShakeEnabled() {
		return shakeEnabled;
	}

	/**
	 * Request 20 is offered by long press and by shaking the device.
	 */
	public final void setExtraRequest(final boolean enabled) {
		this.longClickEnabled = enabled;
		this.shakeEnabled = enabled;
	}
}
