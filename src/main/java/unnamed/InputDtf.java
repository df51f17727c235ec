package unnamed;

/**
 * One data field of an action: enabled, input type (0 typed, 1 scanned, 2 run-time), length limits
 * and run-time source (0 version, 1 rooting status, 2 serial number suffix, 3 counter).
 */
public final class InputDtf {
    private int inputType;
    private boolean enabled;
    private int minLength;
    private int maxLength;
    private int runtimeData;

    public final int getInputType() {
        return this.inputType;
    }

    public final void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final int getMinLength() {
        return this.minLength;
    }

    public final void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public final int getMaxLength() {
        return this.maxLength;
    }

    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public final int getSource() {
        return this.runtimeData;
    }

    public final void setRuntimeData(int runtimeData) {
        this.runtimeData = runtimeData;
    }
}
