package unnamed;

/**
 * A help entry of the activation list: its menu item and the address it opens.
 */
public final class OnlineHelp extends ViewSpec {
    private final MessageTemplate url = new MessageTemplate();

    public final MessageTemplate getUrl() {
        return this.url;
    }
}
