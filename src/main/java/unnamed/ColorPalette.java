/*
 * Holds four shared TextLayout constants, each wrapping an RgbaColor built from three components;
 * highlight, link and border use (0, 0, 255) and textColor uses (0, 0, 0).
 */
package unnamed;

/**
 * Defines the different fonts used.
 */
public abstract interface ColorPalette {
    public static final TextLayout highlightColor = new TextLayout(new RgbaColor(0, 0, 255));
    public static final TextLayout linkColor = new TextLayout(new RgbaColor(0, 0, 255));
    public static final TextLayout textColor = new TextLayout(new RgbaColor(0, 0, 0));
    public static final TextLayout borderColor = new TextLayout(new RgbaColor(0, 0, 255));
}
