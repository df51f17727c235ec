package unnamed;

/**
 * The request that activates an instance online.
 */
public final class OnlineInstanceActivation {
    private final MessageTemplate request = new MessageTemplate();

    public final MessageTemplate getRequest() {
        return this.request;
    }
}
