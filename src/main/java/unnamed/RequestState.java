package unnamed;

public class RequestState
extends ViewSpec {
    private String name;
    private ErrorMessages requestData;
    private MessageCatalog responseData;
    private boolean active;

    /**
     * The argument goes to the ViewSpec constructor, and name stays null until setName is called.
     * Request and response data are created here and never replaced. The state starts inactive.
     */
    public RequestState(String state) {
        super(state);
        this.requestData = new ErrorMessages();
        this.responseData = new MessageCatalog();
        this.active = false;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final ErrorMessages getExtraActivationData() {
        return this.requestData;
    }

    public final MessageCatalog getPostActivation() {
        return this.responseData;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
