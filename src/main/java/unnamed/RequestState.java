package unnamed;

public class RequestState
extends ViewSpec {
    private String name;
    private ErrorMessages extraActivationData;
    private PostActivation postActivation;
    private boolean active;

    /**
     * The argument goes to the ViewSpec constructor, and name stays null until setName is called.
     * The extra activation data and post-activation are created here and never replaced. The state starts inactive.
     */
    public RequestState(String title) {
        super(title);
        this.extraActivationData = new ErrorMessages();
        this.postActivation = new PostActivation();
        this.active = false;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final ErrorMessages getExtraActivationData() {
        return this.extraActivationData;
    }

    public final PostActivation getPostActivation() {
        return this.postActivation;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
