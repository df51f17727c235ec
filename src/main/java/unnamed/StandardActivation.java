package unnamed;

/**
 * A standard activation method: its menu item, activation data, extra data and post-activation.
 */
public final class StandardActivation extends RequestState {
    private final ActivationData activationData = new ActivationData();

    public StandardActivation() {
        super(null);
    }

    public final ActivationData getActivationData() {
        return this.activationData;
    }

    /** The online post-activation request sends the challenge. */
    public final boolean isChallengeProvided() {
        String query = getPostActivation().getOnlinePost().getRequest().getQuery();
        return query != null && query.indexOf("%_Challenge_%") >= 0;
    }
}
