package unnamed;

/**
 * The colour of menu item backgrounds and separators.
 */
public final class MenuItemBackground extends RgbaColor {
}
