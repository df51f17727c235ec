package unnamed;

/**
 * The derivation code settings entry and how the code is shown.
 */
public final class RegenerateDerivationCode extends ViewSpec {
    private final DisplayOptions outputData = new DisplayOptions();

    public final DisplayOptions getOutputData() {
        return this.outputData;
    }
}
