/*
 * Fetches the transaction list for a session using a one-time password and stores it in the
 * session context. A list with exactly one entry selects that transaction, starts the background
 * watcher and shows its detail screen. Any other size shows the list screen.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;

import java.util.Hashtable;
import java.util.List;

public class TransactionListTask
extends UiTask {
    private ActionRecord session;
    private String otp;
    private Hashtable response;

    public TransactionListTask(ActionRecord session, ProtocolHandler listener, String otp) {
        this.listener = listener;
        this.otp = otp;
        this.session = session;
    }

    @Override
    protected final void doWork()
    throws ActivationException {
        // The flag is cleared as the fetch starts, and TaskThread sets it back to true if the task
        // fails.
        TransactionListState.listChanged = false;
        MessageTemplate generalRequestMessage = AppHelpers.transactionListRequest(this.session, this.otp);
        this.response = AbstractNetworkManager.getInstance().sendRequest(generalRequestMessage, this.session);
    }

    @Override
    protected final void onSuccess()
    throws ActivationException {
        List transactionList = (List)this.response.get("TRANSACTIONLIST");
        // The list is checked with true as the second argument before anything is stored;
        // TransactionTask passes false.
        AppHelpers.checkTransactionList(this.session, true, transactionList);
        ContextDataManager.addSessionContextWithOrigin(transactionList, Type.TRANSACTION_LIST, Origin.SERVER);
        if (transactionList.size() == 1) {
            SelectedTransaction selectedTransaction = (SelectedTransaction)transactionList.get(0);
            // Any earlier selection is removed before the single entry is added as the selected
            // transaction.
            ContextDataManager.removeSessionContext(Type.SELECTED_TRANSACTION);
            ContextDataManager.addSessionContext(selectedTransaction, Type.SELECTED_TRANSACTION);
            AbstractFlowManager.getInstance().startBackgroundWatcher();
            this.listener.show(AppHelpers.transactionDetailScreen(this.session, selectedTransaction));
            return;
        }
        this.listener.show(AppHelpers.transactionListScreen(this.session, transactionList));
    }
}
