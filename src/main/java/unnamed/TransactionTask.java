/*
 * Sends either a transaction validation that carries a signature or a rejection for a transaction
 * ID, depending on which constructor built the task, then handles the reply. doWork sets
 * TransactionListState.awaitingRefresh; onSuccess clears it, and TaskThread clears it on failure.
 * If the reply has no message and no confirmation code, an empty or missing list completes the
 * flow and a non-empty list is stored and shown. Otherwise an alert shows the message and code
 * together, any non-empty list is stored, and refreshing is set.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;

import java.util.Hashtable;
import java.util.List;

public class TransactionTask
extends UiTask {
    private ActionRecord action;
    private String signature;
    private String transactionId;
    /**
     * False for the signature form and true for the rejection form; doWork picks the request
     * builder from it.
     */
    private boolean rejection;
    private Hashtable response;

    /**
     * The full form carries the signature.
     */
    public TransactionTask(ActionRecord action, ProtocolHandler listener, String signature, String transactionId) {
        this.listener = listener;
        this.signature = signature;
        this.transactionId = transactionId;
        this.action = action;
        this.rejection = false;
    }

    /**
     * The simple form (a rejection) has no signature, so signature stays null.
     */
    public TransactionTask(ActionRecord action, ProtocolHandler listener, String transactionId) {
        this.listener = listener;
        this.transactionId = transactionId;
        this.action = action;
        this.rejection = true;
    }
    
    @Override
    protected final void doWork()
    throws ActivationException {
        // Set before the request is built and sent, so it is true for the whole time the request
        // is in flight.
        TransactionListState.awaitingRefresh = true;
        MessageTemplate generalRequestMessage = this.rejection ? AppHelpers.rejectionRequest(this.action, this.transactionId) : AppHelpers.transactionValidationRequest(this.action, this.signature, this.transactionId);
        this.response = AbstractNetworkManager.getInstance().sendRequest(generalRequestMessage, this.action);
    }

    @Override
    protected final void onSuccess()
    throws ActivationException {
        TransactionListState.awaitingRefresh = false;
        List transactionList = (List)this.response.get("TRANSACTIONLIST");
        // The list is checked with false as the second argument, while TransactionListTask passes
        // true.
        AppHelpers.checkTransactionList(this.action, false, transactionList);
        String message = (String)this.response.get("MESSAGE");
        String confirmationCode = (String)this.response.get("CONFIRMATIONCODE");
        // Nothing to show, so the list alone decides the next view.
        if (AppHelpers.isNullOrEmpty(message) && AppHelpers.isNullOrEmpty(confirmationCode)) {
            if (transactionList == null || transactionList.isEmpty()) {
                AbstractFlowManager.getInstance().setViewAndClearStep(this.listener);
                AbstractFlowManager.getInstance().completeConfirmedFlow();
                return;
            }
            ContextDataManager.addSessionContextWithOrigin(transactionList, Type.TRANSACTION_LIST, Origin.SERVER);
            this.listener.show(AppHelpers.transactionListScreen(this.action, transactionList));
            return;
        }
        StringBuffer stringBuffer = new StringBuffer();
        if (!AppHelpers.isNullOrEmpty(message)) {
            stringBuffer.append(message);
        }
        if (!AppHelpers.isNullOrEmpty(confirmationCode)) {
            if (!AppHelpers.isNullOrEmpty(message)) {
                stringBuffer.append('\n');
            }
            stringBuffer.append(this.action.getLabel("ResultHostCode").getText());
            stringBuffer.append(confirmationCode);
        }
        // On the alert path an empty or missing list is not stored.
        if (transactionList != null && !transactionList.isEmpty()) {
            ContextDataManager.addSessionContextWithOrigin(transactionList, Type.TRANSACTION_LIST, Origin.SERVER);
        }
        this.listener.show(AppHelpers.serverMessageAlert(stringBuffer.toString()));
        // Set only on the alert path, after the alert has been shown.
        TransactionListState.refreshing = true;
    }
}
