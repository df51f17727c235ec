/*
 * Holds the settings of one transaction-signing action. The three views and three request
 * templates are created with the record and never reassigned, so callers fill them in place
 * through their getters. isOnlineValidation and isAutoLaunch store nothing themselves: the first
 * checks whether the validation template has an address, and the second compares the id with the
 * launch-at-startup id of the parent, which setParent supplies.
 */
package unnamed;

/**
 * A transaction-data-signing action: crypto applications for list authentication and signature,
 * its list, validation and rejection views and requests.
 */
public final class ActionRecord extends ViewSpec {
    /**
     * isAutoLaunch reads this only when it is an ActionList, so a null parent or any other kind of
     * parent gives false.
     */
    private ViewSpec parent;
    private String id;
    /**
     * Set by setAuthenticationCryptoAppIndex and read back through getListCryptoIndex; it stays 0
     * until set.
     */
    private int authenticationCryptoAppIndex;
    /**
     * Set by setSignatureCryptoAppIndex and read back through getSigningCryptoIndex.
     */
    private int signatureCryptoAppIndex;
    private boolean displayPopup;
    /**
     * Read through isListLocationEnabled; the signature counterpart below is read through
     * isSigningLocationEnabled.
     */
    private boolean generateResponseWithScoreForAuthentication;
    private boolean generateResponseWithScoreForSignature;
    /**
     * Final views built here, so getTransactionList, getTransactionValidation and
     * getTransactionRejection always return these same objects.
     */
    private final ViewSpec transactionList = new ViewSpec();
    private final ViewSpec transactionValidation = new ViewSpec();
    private final ViewSpec transactionRejection = new ViewSpec();
    private boolean transactionRejectionEnabled;
    /**
     * Copies for sending are made from these with createMessage, and the value of
     * validationRequest also decides isOnlineValidation.
     */
    private final MessageTemplate listRequest = new MessageTemplate();
    private final MessageTemplate validationRequest = new MessageTemplate();
    private final MessageTemplate rejectionRequest = new MessageTemplate();

    public final void setParent(ViewSpec parent) {
        this.parent = parent;
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final int getListCryptoIndex() {
        return this.authenticationCryptoAppIndex;
    }

    public final void setAuthenticationCryptoAppIndex(int authenticationCryptoAppIndex) {
        this.authenticationCryptoAppIndex = authenticationCryptoAppIndex;
    }

    public final int getSigningCryptoIndex() {
        return this.signatureCryptoAppIndex;
    }

    public final void setSignatureCryptoAppIndex(int signatureCryptoAppIndex) {
        this.signatureCryptoAppIndex = signatureCryptoAppIndex;
    }

    /** The signature is confirmed in a popup before it is sent. */
    public final boolean isConfirmationRequired() {
        return this.displayPopup;
    }

    /** The signature is validated by the server when the validation request has an address. */
    public final boolean isOnlineValidation() {
        // There is no stored flag here: a validation template whose value is null makes this
        // return false.
        return this.validationRequest.getValue() != null;
    }

    public final void setDisplayPopup(boolean displayPopup) {
        this.displayPopup = displayPopup;
    }

    public final boolean isListLocationEnabled() {
        return this.generateResponseWithScoreForAuthentication;
    }

    public final void setGenerateResponseWithScoreForAuthentication(boolean generateResponseWithScoreForAuthentication) {
        this.generateResponseWithScoreForAuthentication = generateResponseWithScoreForAuthentication;
    }

    public final boolean isSigningLocationEnabled() {
        return this.generateResponseWithScoreForSignature;
    }

    public final void setGenerateResponseWithScoreForSignature(boolean generateResponseWithScoreForSignature) {
        this.generateResponseWithScoreForSignature = generateResponseWithScoreForSignature;
    }

    public final ViewSpec getTransactionList() {
        return this.transactionList;
    }

    public final ViewSpec getTransactionValidation() {
        return this.transactionValidation;
    }

    public final ViewSpec getTransactionRejection() {
        return this.transactionRejection;
    }

    public final boolean isTransactionRejectionEnabled() {
        return this.transactionRejectionEnabled;
    }

    public final void setTransactionRejectionEnabled(boolean transactionRejectionEnabled) {
        this.transactionRejectionEnabled = transactionRejectionEnabled;
    }

    public final MessageTemplate getListRequest() {
        return this.listRequest;
    }

    public final MessageTemplate getValidationRequest() {
        return this.validationRequest;
    }

    public final MessageTemplate getRejectionRequest() {
        return this.rejectionRequest;
    }

    /** True for the action the applications list launches at startup. */
    public final boolean isAutoLaunch() {
        // The id null check comes first, so a record without an id is never auto-launched.
        // Example: a parent ActionList with launch-at-startup "sign" and id "sign" gives true,
        // while a null launch id gives false, because equals(null) is false.
        return this.parent instanceof ActionList && this.id != null
                && this.id.equals(((ActionList) this.parent).getLaunchAtStartup());
    }
}
