/*
 * Mutable int holder that starts at 0 and accepts any value, negatives included.
 */
package unnamed;

public final class Counter {

    private int count;

    public final int getCount() {
        return count;
    }

    public final void setCount(final int count) {
        this.count = count;
    }

}
