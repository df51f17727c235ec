/*
 * Runs the license activation of a multi-device activation in two phases on the task thread.
 * doWork derives key data from the activation password, builds the registration message from the
 * registration ID, authorization code and key data, and sends it. onSuccess decrypts the reply
 * with the same key data and registration ID and parses it. On status 0 it passes the activation
 * message to the current LicenseActivationFlow through handleInstance. A non-zero status becomes
 * an ActivationException that reaches onError.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;

import java.util.Hashtable;

/**
 * Registers with a registration identifier and an authorization code using key data, then hands the
 * decrypted payload to the license flow.
 */
public class LicenseActivationTask
extends UiTask {
    private String registrationId;
    private String authorizationCode;
    private String activationPassword;
    /**
     * Kept from doWork to onSuccess because the reply is decrypted with the same key data that
     * built the request.
     */
    private KeyData keyData;
    private Hashtable response;
    /**
     * Decrypted reply text, set in onSuccess just before it is parsed.
     */
    private String responseBody;

    public LicenseActivationTask(ProtocolHandler listener, String registrationId, String authorizationCode, String activationPassword) {
        this.listener = listener;
        this.registrationId = registrationId;
        this.authorizationCode = authorizationCode;
        this.activationPassword = activationPassword;
    }

    @Override
    protected final void doWork()
    throws ActivationException {
        LicenseActivation licenseActivation = ((MultiDeviceActivation)((BaseActivationFlow)AbstractFlowManager.getInstance().getCurrentStep()).activationMethod).getLicenseActivation();
        this.keyData = ActivationMessages.buildKeyData(this.activationPassword);
        MessageTemplate generalRequestMessage = ActivationMessages.buildRegistrationMessage(this.registrationId, this.authorizationCode, this.keyData);
        this.response = AbstractNetworkManager.getInstance().sendRequest(generalRequestMessage, licenseActivation);
    }

    @Override
    protected final void onSuccess()
    throws ActivationException {
        this.responseBody = ActivationMessages.decryptActivationMessage(this.response, this.registrationId, this.keyData);
        ActivationResponse activationResponse = AppHelpers.parseActivationMessage(this.responseBody);
        if (activationResponse.getStatus() != 0) {
            LicenseActivation licenseActivation = ((MultiDeviceActivation)((BaseActivationFlow)AbstractFlowManager.getInstance().getCurrentStep()).activationMethod).getLicenseActivation();
            throw new ActivationException(AppHelpers.invalidMessageText(licenseActivation, activationResponse.getStatus(), (byte)0));
        }
        // The user ID is taken from the raw reply, not the decrypted body, and stored only after
        // the status check has passed.
        String userId = (String)this.response.get("USERID");
        if (!AppHelpers.isNullOrEmpty(userId)) {
            ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.SERVER);
        }
        ((LicenseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).handleInstance(activationResponse.getActivationMessage());
    }
}
