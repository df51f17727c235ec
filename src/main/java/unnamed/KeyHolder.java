package unnamed;

public final class KeyHolder implements ScreenItem {

    private final RgbaColor key;

    /**
     * Reads the separator's config once and keeps it.
     */
    public KeyHolder(final Separator separator)
    {
        this.key = separator.getColor();
    }

    public final RgbaColor getKey() {
        return key;
    }

}
