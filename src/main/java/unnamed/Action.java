/*
 * Mutable holder that configuration setters fill for one action and that readers query; it extends
 * ViewSpec. The eight input data-field slots and the output display options are created with the
 * object and never replaced, so callers change them through the returned references. Several
 * getters read fields stored under other names, noted at each.
 */
package unnamed;

/**
 * An application action: the crypto application it uses, its data fields and how the result is
 * shown.
 */
public final class Action extends ViewSpec {
    private ActionList parent;
    private String id;
    private boolean cryptoAppEnabled;
    private int cryptoAppIndex;
    private boolean generateResponseWithScore;
    private int inputType;
    private boolean displayImageContent;
    private int imageFormat;
    /**
     * Fixed at eight slots, each filled by the constructor.
     */
    private final InputDtf[] inputDtfs = new InputDtf[8];
    private final DisplayOptions outputData = new DisplayOptions();

    public Action() {
        // Every slot gets an object so getInputDtfs never yields a null element.
        for (int i = 0; i < this.inputDtfs.length; ++i) {
            this.inputDtfs[i] = new InputDtf();
        }
    }

    public final void setParent(ActionList parent) {
        this.parent = parent;
    }

    public final String getId() {
        return this.id;
    }

    /**
     * Returns the id, so getName and getId always agree.
     */
    public final String getName() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final boolean isCryptoAppEnabled() {
        return this.cryptoAppEnabled;
    }

    public final void setCryptoAppEnabled(boolean cryptoAppEnabled) {
        this.cryptoAppEnabled = cryptoAppEnabled;
    }

    public final int getApplicationIndex() {
        return this.cryptoAppIndex;
    }

    public final void setCryptoAppIndex(int cryptoAppIndex) {
        this.cryptoAppIndex = cryptoAppIndex;
    }

    /**
     * Reads the flag set by setGenerateResponseWithScore.
     */
    public final boolean isLocationEnabled() {
        return this.generateResponseWithScore;
    }

    public final void setGenerateResponseWithScore(boolean generateResponseWithScore) {
        this.generateResponseWithScore = generateResponseWithScore;
    }

    public final int getInputType() {
        return this.inputType;
    }

    public final void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /**
     * Reads the flag set by setDisplayImageContent.
     */
    public final boolean showsDataFields() {
        return this.displayImageContent;
    }

    public final void setDisplayImageContent(boolean displayImageContent) {
        this.displayImageContent = displayImageContent;
    }

    public final int getImageFormat() {
        return this.imageFormat;
    }

    public final void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    /**
     * Returns the array itself, not a copy, so writes into it change this action.
     */
    public final InputDtf[] getInputDtfs() {
        return this.inputDtfs;
    }

    public final DisplayOptions getOutputData() {
        return this.outputData;
    }
}
