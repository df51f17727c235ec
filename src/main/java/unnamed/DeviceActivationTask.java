/*
 * Runs the instance activation of a multi-device activation on the task thread. doWork fills the
 * configured instance request with the five values given to the constructor and sends it.
 * onSuccess reads the instance activation message, challenge and optional user ID from the reply.
 * A parsed status other than zero becomes an ActivationException, which the task thread routes to
 * onError. Otherwise the current step, cast to LicenseActivationFlow, continues with the
 * activation message and the challenge.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;

import java.util.Hashtable;

/**
 * Sends the online instance activation request. If the returned status is zero, the license flow continues
 * with the payload and the challenge.
 */
public class DeviceActivationTask
extends UiTask {
    /**
     * These five constructor values are written only into request placeholders in doWork.
     */
    private String serialNumber;
    private String deviceCode;
    private String registrationIdentifier;
    private String nonce;
    private String initialVector;
    /**
     * Reply stored by doWork and read by onSuccess; it may be null.
     */
    private Hashtable response;

    public DeviceActivationTask(ProtocolHandler listener, String serialNumber, String deviceCode, String registrationIdentifier, String nonce, String initialVector) {
        this.listener = listener;
        this.serialNumber = serialNumber;
        this.deviceCode = deviceCode;
        this.registrationIdentifier = registrationIdentifier;
        this.nonce = nonce;
        this.initialVector = initialVector;
    }

    @Override
    protected final void doWork()
    throws ActivationException {
        // The current step must be a BaseActivationFlow whose activation method is a
        // MultiDeviceActivation.
        InstanceActivation instanceActivation = ((MultiDeviceActivation)((BaseActivationFlow)AbstractFlowManager.getInstance().getCurrentStep()).activationMethod).getInstanceActivation();
        // A new message is created from the template on each run, and every placeholder is filled
        // in place before sending.
        MessageTemplate generalRequestMessage = instanceActivation.getOnlineInstance().getRequest().createMessage();
        AppHelpers.fillPlaceholder(generalRequestMessage, "%_SerialNumber_%", this.serialNumber);
        AppHelpers.fillPlaceholder(generalRequestMessage, "%_DeviceCode_%", this.deviceCode);
        AppHelpers.fillPlaceholder(generalRequestMessage, "%_RegistrationIdentifier_%", this.registrationIdentifier);
        AppHelpers.fillPlaceholder(generalRequestMessage, "%_Nonce_%", this.nonce);
        AppHelpers.fillPlaceholder(generalRequestMessage, "%_InitialVector_%", this.initialVector);
        this.response = AbstractNetworkManager.getInstance().sendRequest(generalRequestMessage, instanceActivation);
    }

    @Override
    protected final void onSuccess()
    throws ActivationException {
        String challenge = null;
        String instanceActivationMessage = null;
        // Both guarded reads leave their value null when there is no reply.
        if (this.response != null) {
            instanceActivationMessage = (String)this.response.get("INSTANCE_ACTIVATION_MESSAGE");
        }
        if (this.response != null) {
            challenge = (String)this.response.get("CHALLENGE");
        }
        String userId = (String)this.response.get("USERID");
        // A non-empty user ID is stored in the session context with server origin, where later
        // steps such as ActivationTask read it back.
        if (!AppHelpers.isNullOrEmpty(userId)) {
            ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.SERVER);
        }
        // The message is parsed even when it is null; status 0 means success and any other status
        // selects the error text.
        ActivationResponse activationResponse = AppHelpers.parseActivationMessage(instanceActivationMessage);
        if (activationResponse.getStatus() != 0) {
            InstanceActivation instanceActivation = ((MultiDeviceActivation)((BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activationMethod).getInstanceActivation();
            // The byte 1 passed here differs from the 0 that LicenseActivationTask passes for the
            // same kind of failure.
            throw new ActivationException(AppHelpers.invalidMessageText(instanceActivation, activationResponse.getStatus(), (byte)1));
        }
        ((LicenseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activateWithUserId(activationResponse.getActivationMessage(), challenge);
    }
}
