package unnamed;

/**
 * The request that activates an instance online.
 */
public final class OnlineInstanceActivation {
    private final MessageTemplate url = new MessageTemplate();

    public final MessageTemplate getRequest() {
        return this.url;
    }
}
