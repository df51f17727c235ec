/*
 * Mutable holder for the look of the app. Every colour and the selected menu item background is a
 * final object created with the layout, so its getter never returns null and callers set values on
 * the returned object in place. Only the resize mode and the notification image are plain strings
 * replaced through setters, and both stay null until set.
 */
package unnamed;

/**
 * The colours and images of the app: background resize mode, header, menu item, progress bar and
 * notification image.
 */
public final class Layout {
    private String backgroundResizeMode;
    private final RgbaColor backgroundColorInLogo = new RgbaColor();
    private final RgbaColor headerTitleColor = new RgbaColor();
    private final RgbaColor headerBackgroundColor = new RgbaColor();
    /**
     * Unlike the other entries, this is a MenuItemBackground, not a single colour.
     */
    private final MenuItemBackground selectedMenuItemBackground = new MenuItemBackground();
    private final RgbaColor menuItemBorderColor = new RgbaColor();
    private final RgbaColor progressBar = new RgbaColor();
    private String notificationImage;

    /**
     * Null until setBackgroundResizeMode has been called.
     */
    public final String getBackgroundResizeMode() {
        return this.backgroundResizeMode;
    }

    public final void setBackgroundResizeMode(String backgroundResizeMode) {
        this.backgroundResizeMode = backgroundResizeMode;
    }

    public final RgbaColor getBackgroundColorInLogo() {
        return this.backgroundColorInLogo;
    }

    public final RgbaColor getHeaderTitleColor() {
        return this.headerTitleColor;
    }

    public final RgbaColor getHeaderBackgroundColor() {
        return this.headerBackgroundColor;
    }

    public final MenuItemBackground getSelectedMenuItemBackground() {
        return this.selectedMenuItemBackground;
    }

    public final RgbaColor getMenuItemBorderColor() {
        return this.menuItemBorderColor;
    }

    public final RgbaColor getProgressBar() {
        return this.progressBar;
    }

    public final void setNotificationImage(String notificationImage) {
        this.notificationImage = notificationImage;
    }
}
