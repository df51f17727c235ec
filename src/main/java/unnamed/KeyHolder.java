/*
 * Screen item holding only the colour read from a separator at construction.
 */
package unnamed;

public final class KeyHolder implements ScreenItem {

    private final RgbaColor color;

    public KeyHolder(final Separator separator)
    {
        this.color = separator.getColor();
    }

    public final RgbaColor getColor() {
        return color;
    }

}
