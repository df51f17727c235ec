package unnamed;

/**
 * The reactivation settings entry: the address it opens.
 */
public final class ReactivationSetting {
    private final MessageTemplate message = new MessageTemplate();

    public final MessageTemplate getMessage() {
        return this.message;
    }
}
