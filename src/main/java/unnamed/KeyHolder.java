package unnamed;

public final class KeyHolder implements android.support.v4.content.b {

    private final SessionConfig key;

    /**
     * Reads the separator's config once and keeps it.
     */
    public KeyHolder(final Separator separator)
    {
        this.key = separator.getConfig();
    }

    public final SessionConfig getKey() {
        return key;
    }

}
