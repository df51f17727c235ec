package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;

import java.util.Hashtable;

/**
 * Sends the online post-activation request. On return code "0" it marks the selected profile as
 * activated and saves it.
 */
public class AuthenticationTask
extends UiTask {
    private MessageTemplate request;
    private Hashtable response;

    public AuthenticationTask(ProtocolHandler listener, MessageTemplate request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected final void doWork()
    throws ActivationException {
        // The current step must be a BaseActivationFlow. The PostActivation of its activation method
        // supplies the labels and errors of the request.
        PostActivation postActivation = ((BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activationMethod.getPostActivation();
        this.response = AbstractNetworkManager.getInstance().sendRequest(this.request, postActivation);
        if (this.cancelled) {
        }
    }

    @Override
    protected final void onSuccess()
    throws ActivationException {
        BaseActivationFlow activationFlow = (BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep();
        PostActivation postActivation = activationFlow.activationMethod.getPostActivation();
        // A missing response leaves both the return code and the message null, which leads to the
        // parse error below.
        String returnCode = this.response != null ? (String)this.response.get("RETCODE") : null;
        String message = this.response != null ? (String)this.response.get("MESSAGE") : null;
        // Only the exact string "0" counts as success. The profile is saved before the step
        // finishes.
        if (returnCode != null && "0".equals(returnCode)) {
            AbstractFlowManager.getInstance().getSelectedProfile().setActivated(true);
            AbstractStorageManager.getInstance().save();
            activationFlow.finishStep();
            // The server message is shown only if the post-activation options allow it. In that case the
            // flow is marked finished instead of being restarted.
            boolean showMessage = postActivation.getOnlinePost().showsServerMessage();
            if (!AppHelpers.isNullOrEmpty(message) && showMessage) {
                this.listener.show(AppHelpers.serverMessageAlert(message));
                activationFlow.finished = true;
                return;
            }
            AbstractFlowManager.getInstance().setViewAndClearStep(this.listener);
            AbstractFlowManager.getInstance().refreshAndStartSelection();
            return;
        }
        // A failed return code without a message is reported as an unparseable HTTP response.
        if (message == null) {
            throw new ActivationException("CouldNotParseHTTPResponse", postActivation.getLabel("CouldNotParseHTTPResponse").getText());
        }
        this.listener.show(AppHelpers.serverMessageAlert(message));
    }
}
