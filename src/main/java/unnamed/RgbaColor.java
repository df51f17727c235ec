/*
 * Stores colour channels as plain ints with no range check. A value such as 300 or -1 is kept as
 * given.
 */
package unnamed;

/**
 * An RGB colour of the configuration with an alpha value (255, opaque, unless set).
 */
public class RgbaColor {
    private int red;
    private int green;
    private int blue;
    /**
     * The field initializer runs for both constructors, so either one yields alpha 255 until
     * setAlpha is called.
     */
    private int alpha = 255;

    public RgbaColor() {
    }

    /**
     * Takes no alpha, so a colour built here is opaque. The no-argument constructor leaves the
     * three channels at 0, which gives opaque black.
     */
    public RgbaColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public final int getRed() {
        return this.red;
    }

    public final void setRed(int red) {
        this.red = red;
    }

    public final int getGreen() {
        return this.green;
    }

    public final void setGreen(int green) {
        this.green = green;
    }

    public final int getBlue() {
        return this.blue;
    }

    public final void setBlue(int blue) {
        this.blue = blue;
    }

    public final int getAlpha() {
        return this.alpha;
    }

    public final void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
