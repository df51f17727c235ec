/*
 * Holds the offline activation input settings as plain fields with no validation. Ints start at 0
 * and flags at false until their setters run.
 */
package unnamed;

/**
 * Offline activation input: whether an ERC is asked, the input type (0 typed, 1 scanned) and the
 * code format.
 */
public final class OfflineActivationData {
    private boolean displayImageContent;
    private boolean useErc;
    private int inputType;
    private int imageFormat;

    public final void setDisplayImageContent(boolean displayImageContent) {
        this.displayImageContent = displayImageContent;
    }

    public final boolean isUseErc() {
        return this.useErc;
    }

    /**
     * Reads the same useErc flag as isUseErc, so the two results always agree, and setUseErc
     * changes both at once.
     */
    public final boolean isPinRequired() {
        return this.useErc;
    }

    public final void setUseErc(boolean useErc) {
        this.useErc = useErc;
    }

    public final int getInputType() {
        return this.inputType;
    }

    public final void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public final int getImageFormat() {
        return this.imageFormat;
    }

    public final void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }
}
