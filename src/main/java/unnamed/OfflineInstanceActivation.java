/*
 * Stores how the offline instance activation code is shown, through one setter per field with no
 * checks. Values stay 0, false or null until set.
 */
package unnamed;

/**
 * How the offline instance activation shows its code: format, response pattern and centring.
 */
public final class OfflineInstanceActivation {
    private int imageFormat;
    private boolean responsePatternEnabled;
    /**
     * Stored whatever responsePatternEnabled holds; the two fields are set independently of each
     * other.
     */
    private String responsePattern;
    private boolean centered;

    public final void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public final void setResponsePatternEnabled(boolean responsePatternEnabled) {
        this.responsePatternEnabled = responsePatternEnabled;
    }

    public final void setResponsePattern(String responsePattern) {
        this.responsePattern = responsePattern;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }
}
