package unnamed;

/**
 * The reactivation settings entry: the address it opens.
 */
public final class ReactivationSetting {
    private final MessageTemplate url = new MessageTemplate();

    public final MessageTemplate getUrl() {
        return this.url;
    }
}
