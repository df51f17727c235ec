/*
 * Performs the online registration step of a standard activation and then picks the next screen.
 * doWork builds a registration request and stores the server reply in response. It builds that
 * request in one of two ways: from key data derived from the activation password, or from the
 * configured request template with its placeholders filled. The task thread calls onSuccess only
 * after doWork returns and the task is not cancelled. onSuccess processes the reply and reads the
 * full activation data and user ID from the session context. It then shows a password screen,
 * submits the full activation directly, or shows a user ID screen.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

import java.util.Hashtable;

public class ActivationTask
extends UiTask {
    private String authorizationCode;
    private String registrationIdentifier;
    private String activationPassword;
    /**
     * Set by doWork only on the advanced branch and passed on to processActivationResponse in
     * onSuccess; it stays null on the template branch.
     */
    private KeyData keyData;
    /**
     * Written by doWork on the task thread and read by onSuccess afterwards on the same thread.
     */
    private Hashtable response;

    public ActivationTask(ProtocolHandler listener, String registrationIdentifier, String authorizationCode, String activationPassword) {
        this.listener = listener;
        this.registrationIdentifier = registrationIdentifier;
        this.authorizationCode = authorizationCode;
        this.activationPassword = activationPassword;
    }

    @Override
    protected final void doWork()
    throws ActivationException {
        // The current step must be a BaseActivationFlow whose activation method is a
        // StandardActivation. Otherwise the cast throws and the task ends through onError.
        ActivationData activationData = ((StandardActivation)((BaseActivationFlow)AbstractFlowManager.getInstance().getCurrentStep()).activationMethod).getActivationData();
        // On the advanced branch the request carries key data built from the activation password
        // and the selected profile's registration flag, and the method returns before the template
        // branch.
        if (AppHelpers.usesAdvancedOnlineActivation()) {
            this.keyData = ActivationMessages.buildKeyData(this.activationPassword);
            MessageTemplate generalRequestMessage = ActivationMessages.buildRegistrationMessageWithFlag(this.registrationIdentifier, this.authorizationCode, this.keyData, AbstractFlowManager.getInstance().getSelectedProfile().getRegistrationFlag());
            this.response = AbstractNetworkManager.getInstance().sendRequest(generalRequestMessage, activationData);
            return;
        }
        // On the template branch a new message is created from the configured registration request
        // for each run, and its placeholders are replaced in place.
        MessageTemplate generalRequestMessage = activationData.getOnlineData().getRegistrationRequest().createMessage();
        AppHelpers.fillPlaceholder(generalRequestMessage, "%_RegistrationIdentifier_%", this.registrationIdentifier);
        // A nonce is made only when the template asks for one, from 32 random bytes turned into
        // text by AppHelpers.toHex.
        if (AppHelpers.hasPlaceholder(generalRequestMessage, "%_Nonce_%")) {
            String nonce = AppHelpers.toHex(KeyUtil.randomBytes(32));
            // The nonce is recorded as the client nonce only when it is not null, but the
            // placeholder is filled either way.
            if (nonce != null) {
                ContextDataManager.addSessionContextWithOrigin(nonce, Type.CLIENT_NONCE, Origin.SERVER);
            }
            AppHelpers.fillPlaceholder(generalRequestMessage, "%_Nonce_%", nonce);
        }
        // The authorization code from the constructor is sent on this branch only when the online
        // data requires it.
        if (activationData.getOnlineData().isAuthorizationCodeRequired()) {
            AppHelpers.fillPlaceholder(generalRequestMessage, "%_AuthorizationCode_%", this.authorizationCode);
        }
        this.response = AbstractNetworkManager.getInstance().sendRequest(generalRequestMessage, activationData);
    }

    @Override
    protected final void onSuccess()
    throws ActivationException {
        // This must take the same branch as doWork, because keyData is set only in the first
        // branch.
        if (AppHelpers.usesAdvancedOnlineActivation()) {
            ActivationMessages.processActivationResponse(this.response, this.registrationIdentifier, this.keyData, AbstractFlowManager.getInstance().getSelectedProfile().getRegistrationFlag());
        } else {
            TokenActivator.activateFromServerData(this.response, this.registrationIdentifier);
        }
        // The step is looked up again rather than kept from doWork, so the same casts apply, and a
        // failed cast reaches onError because the task thread runs onSuccess inside its try block.
        StandardActivation standardActivation = (StandardActivation)((BaseActivationFlow)AbstractFlowManager.getInstance().getCurrentStep()).activationMethod;
        ActivationData activationData = standardActivation.getActivationData();
        ErrorMessages errorMessages = standardActivation.getExtraActivationData();
        try {
            String fullActivationData = (String) ContextDataManager.getSessionContext(Type.FULL_ACTIVATION_DATA, Origin.SERVER);
            String userId = (String) ContextDataManager.getSessionContext(Type.USER_ID, Origin.SERVER);
            // An InvalidActivationDataException thrown anywhere in this block is turned into an
            // ActivationException by the catch below.
            ParsedPacket tokenData = new ParsedPacket(fullActivationData);
            boolean passwordOnOwnScreen = AppHelpers.asksPasswordOnOwnScreen();
            boolean hasUserId = !AppHelpers.isNullOrEmpty(userId);
            // userIdMissing is true only when the configuration requires a user ID and none was
            // received: required plus an empty userId gives true, while not required always gives
            // false.
            boolean userIdMissing = FlowManager.getConfiguration().getActivations().isUserIdRequired() && !hasUserId;
            // First case: the token needs a password, the password is asked on its own screen and
            // no user ID is missing, so the combined user ID and password screen is shown.
            if (tokenData.isPasswordRequired() && passwordOnOwnScreen && !userIdMissing) {
                this.listener.show(AppHelpers.userIdPasswordScreen(errorMessages, userId, tokenData.isPasswordRequired(), tokenData.getMaxPasswordLength()));
                return;
            }
            // Second case: no password and no missing user ID leaves nothing to ask, so the
            // current step, cast to ActivationStateHandler, submits the full activation.
            if (!tokenData.isPasswordRequired() && !userIdMissing) {
                ((ActivationStateHandler)AbstractFlowManager.getInstance().getCurrentStep()).submitFullActivation();
                return;
            }
            // All remaining cases, a missing user ID or a password not asked on its own screen,
            // show the user ID screen with the password requirement, maximum length and
            // userIdMissing.
            this.listener.show(AppHelpers.userIdScreen(standardActivation, userId, tokenData.isPasswordRequired(), tokenData.getMaxPasswordLength(), userIdMissing));
        }
        catch (InvalidActivationDataException invalidActivationDataException) {
            // The return code is wrapped in a ChangeResult to build the error text, and the
            // original exception is kept as the cause.
            throw new ActivationException(AppHelpers.activationDataErrorText(activationData, new ChangeResult(invalidActivationDataException.returnCode), 0), invalidActivationDataException);
        }
    }
}
