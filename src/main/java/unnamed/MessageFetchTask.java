/*
 * Fetches a server message with the online synchronization request from the configuration and
 * shows it as an alert when the reply has a non-empty MESSAGE; otherwise onSuccess does nothing.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

import java.util.Hashtable;

public class MessageFetchTask
extends UiTask {
    /**
     * Set by doWork and read by onSuccess on the task thread; it stays null when the reply has no
     * MESSAGE.
     */
    private String message;

    public MessageFetchTask(ProtocolHandler listener) {
        this.listener = listener;
    }

    @Override
    protected final void doWork()
    throws ActivationException {
        // Requests the synchronization message defined by the online synchronization settings in
        // the configuration.
        OnlineSynchronization onlineSynchronization = FlowManager.getConfiguration().getSettings().getOnlineSynchronization();
        MessageTemplate generalRequestMessage = onlineSynchronization.getRequest().createMessage();
        Hashtable responseData = AbstractNetworkManager.getInstance().sendRequest(generalRequestMessage, onlineSynchronization);
        this.message = (String)responseData.get("MESSAGE");
    }

    @Override
    protected final void onSuccess() {
        if (!AppHelpers.isNullOrEmpty(this.message)) {
            this.listener.show(AppHelpers.serverMessageAlert(this.message));
        }
    }
}
