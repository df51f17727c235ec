package unnamed;

/**
 * The colours and images of the app: background resize mode, header, menu item, progress bar and
 * notification image.
 */
public final class Layout {
    private String backgroundResizeMode;
    private final Color2 backgroundColorInLogo = new Color2();
    private final Color2 headerTitleColor = new Color2();
    private final Color2 headerBackgroundColor = new Color2();
    private final MenuItemBackground selectedMenuItemBackground = new MenuItemBackground();
    private final Color2 menuItemBorderColor = new Color2();
    private final Color2 progressBar = new Color2();
    private String notificationImage;

    public final String getBackgroundResizeMode() {
        return this.backgroundResizeMode;
    }

    public final void setBackgroundResizeMode(String backgroundResizeMode) {
        this.backgroundResizeMode = backgroundResizeMode;
    }

    public final Color2 getBackgroundColorInLogo() {
        return this.backgroundColorInLogo;
    }

    public final Color2 getHeaderTitleColor() {
        return this.headerTitleColor;
    }

    public final Color2 getHeaderBackgroundColor() {
        return this.headerBackgroundColor;
    }

    public final MenuItemBackground getSelectedMenuItemBackground() {
        return this.selectedMenuItemBackground;
    }

    public final MenuItemBackground getConfig() {
        return this.selectedMenuItemBackground;
    }

    public final Color2 getMenuItemBorderColor() {
        return this.menuItemBorderColor;
    }

    public final Color2 getState() {
        return this.menuItemBorderColor;
    }

    public final Color2 getProgressBar() {
        return this.progressBar;
    }

    public final void setNotificationImage(String notificationImage) {
        this.notificationImage = notificationImage;
    }
}
