/*
 * Holds a minimum and maximum length as two plain ints, each read and written on its own, and both
 * start at 0 until set.
 */
package unnamed;

/**
 * Length limits of one data field.
 */
public final class DataField {
    private int minLength;
    private int maxLength;

    public final int getMin() {
        return this.minLength;
    }

    public final void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public final int getMax() {
        return this.maxLength;
    }

    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
