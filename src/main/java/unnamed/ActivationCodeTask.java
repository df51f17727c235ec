package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;

import java.util.Hashtable;

/**
 * Registers with a user identifier and a device code using encrypted key data, then hands the
 * decrypted payload to the license flow.
 */
public class ActivationCodeTask
extends UiTask {
    private String userIdentifier;
    private String deviceCode;
    private String encodedKey;
    private KeyData encryptedData;
    private Hashtable response;
    private String responseBody;

    public ActivationCodeTask(ProtocolHandler listener, String userIdentifier, String deviceCode, String encodedKey) {
        this.listener = listener;
        this.userIdentifier = userIdentifier;
        this.deviceCode = deviceCode;
        this.encodedKey = encodedKey;
    }

    @Override
    protected final void doWork()
    throws ActivationException {
        LicenseActivation licenseActivation = ((ActivationContext)((BaseActivationFlow)AbstractFlowManager.getInstance().getCurrentStep()).currentStep).getLicenseActivation();
        // The key data is kept in a field because onSuccess needs the same data to decrypt the
        // response.
        this.encryptedData = ActivationMessages.buildKeyData(this.encodedKey);
        MessageTemplate generalRequestMessage = ActivationMessages.buildRegistrationMessage(this.userIdentifier, this.deviceCode, this.encryptedData);
        this.response = AbstractNetworkManager.getInstance().sendRequest(generalRequestMessage, licenseActivation);
    }

    @Override
    protected final void onSuccess()
    throws ActivationException {
        // Decryption runs before the status check, so a failed decryption ends the task through
        // onError.
        this.responseBody = ActivationMessages.decryptActivationMessage(this.response, this.userIdentifier, this.encryptedData);
        ActivationResponse activationResponse = AppHelpers.parseActivationMessage(this.responseBody);
        // A non-zero status becomes an ActivationException, and the user ID is then never stored.
        if (activationResponse.getStatus() != 0) {
            LicenseActivation licenseActivation = ((ActivationContext)((BaseActivationFlow)AbstractFlowManager.getInstance().getCurrentStep()).currentStep).getLicenseActivation();
            throw new ActivationException(AppHelpers.invalidMessageText(licenseActivation, activationResponse.getStatus(), (byte)0));
        }
        // The user ID is read from the raw response, not from the decrypted body.
        String userId = (String)this.response.get("USERID");
        if (!AppHelpers.isNullOrEmpty(userId)) {
            ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.SERVER);
        }
        ((LicenseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).handleInstance(activationResponse.getActivationMessage());
    }
}
