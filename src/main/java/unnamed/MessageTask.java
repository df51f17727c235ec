/*
 * Sends a given request with the given view resources and shows the server MESSAGE and
 * CONFIRMATIONCODE together in one alert. When both are empty, the current step's context is
 * cleared and the confirmed flow is completed instead.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;

import java.util.Hashtable;

public class MessageTask
extends UiTask {
    private MessageTemplate request;
    private ViewSpec resources;
    private String message;
    private String confirmationCode;

    public MessageTask(ProtocolHandler listener, ViewSpec resources, MessageTemplate request) {
        this.listener = listener;
        this.resources = resources;
        this.request = request;
    }

    @Override
    protected final void doWork()
    throws ActivationException {
        Hashtable responseData = AbstractNetworkManager.getInstance().sendRequest(this.request, this.resources);
        // A null reply leaves both fields null, which onSuccess handles like an empty reply.
        if (responseData != null) {
            this.message = (String)responseData.get("MESSAGE");
            this.confirmationCode = (String)responseData.get("CONFIRMATIONCODE");
        }
    }

    @Override
    protected final void onSuccess() {
        StringBuffer messageBody = new StringBuffer();
        if (!AppHelpers.isNullOrEmpty(this.message)) {
            messageBody.append(this.message);
        }
        if (!AppHelpers.isNullOrEmpty(this.confirmationCode)) {
            // The newline is added only when a message comes first: for message "Done" and code
            // "1234" the text is "Done", a newline, the ResultHostCode label, then "1234".
            if (!AppHelpers.isNullOrEmpty(this.message)) {
                messageBody.append('\n');
            }
            messageBody.append(this.resources.getLabel("ResultHostCode").getText());
            messageBody.append(this.confirmationCode);
        }
        if (!AppHelpers.isNullOrEmpty(messageBody.toString())) {
            this.listener.show(AppHelpers.serverMessageAlert(messageBody.toString()));
            return;
        }
        AbstractFlowManager.getInstance().getCurrentStep().clearContext();
        AbstractFlowManager.getInstance().completeConfirmedFlow();
    }
}
