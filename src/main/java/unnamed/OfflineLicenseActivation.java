package unnamed;

/**
 * Offline license input: the format of the scanned code.
 */
public final class OfflineLicenseActivation {
    private int imageFormat;

    public final int getImageFormat() {
        return this.imageFormat;
    }

    public final void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }
}
