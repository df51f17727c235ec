package unnamed;

/**
 * The online time synchronisation settings entry and its request.
 */
public final class OnlineSynchronization extends ViewSpec {
    private final MessageTemplate url = new MessageTemplate();

    public final MessageTemplate getRequest() {
        return this.url;
    }
}
