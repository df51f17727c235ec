package unnamed;

/**
 * The derivation code settings entry and how the code is shown.
 */
public final class RegenerateDerivationCode extends View2 {
    private final DisplayOptions outputData = new DisplayOptions();

    public final DisplayOptions getOutputData() {
        return this.outputData;
    }
}
