package unnamed;

/**
 * The RootDetection section: its policy ("block" refuses a rooted device) and its view.
 */
public final class RootDetection extends ViewSpec {
    private String policy;

    public final String getPolicy() {
        return this.policy;
    }

    public final void setPolicy(String policy) {
        this.policy = policy;
    }
}
