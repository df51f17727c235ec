package unnamed;

public final class KeyHolder implements ScreenItem {

    private final Color2 key;

    /**
     * Reads the separator's config once and keeps it.
     */
    public KeyHolder(final Separator separator)
    {
        this.key = separator.getColor();
    }

    public final Color2 getKey() {
        return key;
    }

}
