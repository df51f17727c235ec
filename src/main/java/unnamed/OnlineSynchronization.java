package unnamed;

/**
 * The online time synchronisation settings entry and its request.
 */
public final class OnlineSynchronization extends ViewSpec {
    private final MessageTemplate url = new MessageTemplate();

    public final MessageTemplate getUrl() {
        return this.url;
    }

    public final MessageTemplate getRequest() {
        return this.url;
    }
}
