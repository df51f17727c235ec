/*
 * Runs the transaction (TDS) list flow for one ActionRecord. execute picks a profile or shows the
 * instance list, then proceed either asks for the list password or signs a list request and starts
 * a TransactionListTask. onRequest dispatches on the current screen mode: 0x07 takes the list
 * password, 0x0D picks an entry from the list, 0x08 signs or rejects the picked transaction, and
 * 0x14 submits a confirmed signature. The session context entries TRANSACTION_LIST,
 * SELECTED_TRANSACTION and RESPONSE carry data between these modes. The static flags are shared by
 * every instance and steer what onBack does. Any ActivationException ends in an error dialog.
 */
package unnamed;


import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.BiometricManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.GlobalPasswordCache;

import java.util.List;

public final class TransactionListState extends BasePermissionFlow {
    /**
     * Set outside this class. While true, back in modes 0x08 and 0x14 does nothing. The
     * constructor does not reset it, so its value carries over from earlier flows.
     */
    public static boolean awaitingRefresh;

    /**
     * When true, back in mode 0x08 reshows the list. It is reset in the constructor and in the
     * finally block of onBack.
     */
    public static boolean refreshing;

    /**
     * Read only in mode 0x07 on back: when true, the flow restarts instead of deferring to
     * super.onBack.
     */
    public static boolean listChanged;

    /** Set while a transaction is being signed. */
    private static boolean signingInProgress;

    /**
     * Supplies the labels, errors, crypto indices, location settings and the confirmation and
     * online validation options used throughout the flow.
     */
    private final ActionRecord request;

    public TransactionListState(ActionRecord request, ProtocolHandler handler) {
        super(handler);

        this.request = request;
        // Resets three of the four shared flags for a new flow. awaitingRefresh is left as it was.
        listChanged = false;
        signingInProgress = false;
        refreshing = false;
    }

    @Override
    public final void refresh() {
        // Location is needed if either the list request or the signing uses it, so a single check
        // covers both steps.
        if ((AppHelpers.usesGeolocation() && (this.request.isSigningLocationEnabled() || this.request.isListLocationEnabled()))) {
            // Handle permissions and location management
            checkGeolocation();
        } else {
            execute();
        }
    }

    @Override
    public final void onRequest(int choice) {
        try {
            switch (this.navigator.getScreen()) {
                case 0x07: {
                    if(choice == 0) {
                        // The user cancelled the operation
                        clearContext();
                        AbstractFlowManager.getInstance().completeConfirmedFlow();
                    }
                    else {
                        try {
                            // Start the transaction list task
                            String userPassword = navigator.getField(0x2);
                            // The typed password may be replaced by the biometric one inside
                            // fetchTdsList.
                            fetchTdsList(userPassword);
                        }
                        catch (BiometricCancelledException cancelled) {
                            // A cancelled biometric prompt is not an error; back handling for mode
                            // 0x07 decides what follows.
                            onBack();
                        }
                    }
                    break;
                }
                case 0x08: {
                    try {
                        if (choice == 0) {
                            // Get the transaction list
                            List<?> transactionList =
                                (List<?>) ContextDataManager.getSessionContext(
                                    Type.TRANSACTION_LIST
                                );

                            // A list with a single entry (opened at once by the list task), or no
                            // list left after a rejection or validation, continues the flow instead of
                            // showing the list view.
                            if (transactionList == null || transactionList.size() == 1) {
                                clearContext();
                                AbstractFlowManager.getInstance().completeConfirmedFlow();
                            } else {
                                // Show the TDS list view
                                navigator.show(
                                    AppHelpers.transactionListScreen(request, transactionList)
                                );
                            }
                        } else if (choice == 0x1F) {
                            // Choice 0x1F rejects the transaction stored under
                            // SELECTED_TRANSACTION by mode 0x0D.
                            SelectedTransaction selectedTransaction =
                                (SelectedTransaction) ContextDataManager.getSessionContext(
                                    Type.SELECTED_TRANSACTION
                                );
                            String selectedTransactionId = selectedTransaction.getId();

                            // Dropping the list means that, after the rejection, choice 0 here or
                            // back through showTransactionList ends the flow instead of showing an
                            // outdated list.
                            ContextDataManager.removeSessionContext(Type.TRANSACTION_LIST);

                            // Reject the selected transaction
                            TransactionTask task = new TransactionTask(request, navigator, selectedTransactionId);
                            String message = request.getLabel("TransactionRejectionWaitMessage").getText();
                            // The third argument is the label key of the wait message passed
                            // beside its text.
                            task.start(TransactionTask.class.getName(), message, "TransactionRejectionWaitMessage");
                        } else {
                            // A transaction has been selected

                            // Get the selected transaction
                            SelectedTransaction selectedTransaction = (SelectedTransaction) ContextDataManager.getSessionContext(Type.SELECTED_TRANSACTION);

                            // Get the selected transaction's fields and sort them by sequence
                            int numFields = AbstractStorageManager.getActiveToken().getCryptoApplication(request.getSigningCryptoIndex()).getDataFieldCount();
                            // Slots are placed by field sequence, which is 1-based. For example, a
                            // field with sequence 3 and value "250" lands in fields[2]. Fields
                            // with sequence 0 or below are skipped, and unfilled slots stay null.
                            // A sequence above numFields would throw
                            // ArrayIndexOutOfBoundsException.
                            String[] fields = new String[numFields];
                            List<TransactionField> unsortedFields = selectedTransaction.getFields();
                            for (TransactionField field : unsortedFields) {
                                int sequence = field.getSequence();
                                if (sequence > 0) {
                                    fields[sequence - 1] = field.getValue();
                                }
                            }

                            // Get the password

                            String password;
                            // While this is set, onBack in mode 0x08 defers to super. It is
                            // cleared once a response is generated, or when signing fails or is
                            // cancelled.
                            signingInProgress = true;
                            // Biometrics are used only when enabled and no password is cached.
                            // Otherwise the typed field 0x2 is used, even if a password is cached.
                            if((AppHelpers.usesBiometrics() && !GlobalPasswordCache.hasPassword())){
                                ParsedPacket localId = AbstractStorageManager.getActiveToken();
                                String description = request.getLabel("BiometricDescriptionMessage").getText();

                                int result = BiometricManager.getInstance().authenticate(description);
                                if (result == 1) {
                                    throw new ActivationException(request.getError("BiometricAuthenticationFailed").getText());
                                } else if (result == 2) {
                                    // Cancelled
                                    throw new BiometricCancelledException();
                                } else {
                                    // Success
                                    password = BiometricManager.getInstance().retrieve(localId.getSerialNumber());
                                    // Caching the password means later signing in this session
                                    // skips the biometric prompt.
                                    GlobalPasswordCache.setPassword(password);
                                }
                            }
                            else{
                                password = navigator.getField(0x2);
                            }

                            // Generate the response
                            AuthResult authResponse = AppHelpers.signTransaction(
                                request,
                                request.getSigningCryptoIndex(),
                                password,
                                fields,
                                request.isSigningLocationEnabled()
                            );
                            // Reached only if signing returned. The failure paths clear the flag
                            // in the BiometricCancelledException and ActivationException handlers.
                            signingInProgress = false;
                            // With confirmation, the response is stored and the signature screen
                            // is shown, and mode 0x14 with choice 0x0A submits it later. Removing
                            // first keeps a single RESPONSE entry.
                            if (request.isConfirmationRequired()) {
                                // The transaction requires a security verification
                                ContextDataManager.removeSessionContext(Type.RESPONSE);
                                ContextDataManager.addSessionContext(authResponse, Type.RESPONSE);

                                navigator.show(
                                    AppHelpers.transactionSignatureScreen(request, authResponse)
                                );
                            } else {
                                String cypherdigits = authResponse.getValue();

                                // No security checks are required, send the response
                                validateTransaction(cypherdigits, selectedTransaction.getId());
                            }
                        }
                    } catch (BiometricCancelledException cancelled) {
                        // Must be cleared before onBack, or mode 0x08 back would defer to super
                        // instead of returning to the list.
                        signingInProgress = false;
                        onBack();
                    }
                    break;
                }

                case 0x0D: {
                    if (choice == 0) {
                        // The user has selected to cancel
                        clearContext();
                        AbstractFlowManager.getInstance().completeConfirmedFlow();
                    } else {
                        // An entry of the transaction list has been selected

                        List<?> transactionList = (List<?>) ContextDataManager.getSessionContext(
                            Type.TRANSACTION_LIST
                        );
                        // List choices are offset by 200. For example, choice 202 selects
                        // transactionList.get(2), the third entry.
                        SelectedTransaction selectedTransaction =
                            (SelectedTransaction) transactionList.get(choice - 200);

                        // Remove existing selected transaction before adding new one
                        ContextDataManager.removeSessionContext(Type.SELECTED_TRANSACTION);
                        // Replaces any earlier selection, so modes 0x08 and 0x14 always read the
                        // entry chosen last.
                        ContextDataManager.addSessionContext(
                            selectedTransaction,
                            Type.SELECTED_TRANSACTION
                        );

                        AbstractFlowManager.getInstance().startBackgroundWatcher();

                        // Show the transaction to the user
                        navigator.show(
                            AppHelpers.transactionDetailScreen(request, selectedTransaction)
                        );
                    }
                    break;
                }

                case 0x14: {
                    // Transaction validation
                    if (choice == 0x0A) {
                        // Get the authentication method response
                        AuthResult authResponse = (AuthResult) ContextDataManager.getSessionContext(
                                Type.RESPONSE
                        );

                        // Get the selected transaction from the session context manager
                        SelectedTransaction selectedTransaction =
                            (SelectedTransaction) ContextDataManager.getSessionContext(
                                Type.SELECTED_TRANSACTION
                            );

                        // Send the authentication response
                        String cryptoDigits = authResponse.getValue();
                        // Submits the response that was stored in mode 0x08 before the
                        // confirmation screen was shown.
                        validateTransaction(cryptoDigits, selectedTransaction.getId());
                    } else {
                        // The user has selected to cancel
                        clearContext();
                        AbstractFlowManager.getInstance().completeConfirmedFlow();
                    }
                    break;
                }
            }
        } catch (ActivationException ex) {
            // Clears the flag so that a failed signature does not leave back in mode 0x08 stuck on
            // super.onBack.
            signingInProgress = false;
            this.navigator.show(
                AppHelpers.errorDialog(ex)
            );
        }
    }

    @Override
    public final void onBack() {
        try {
            // While a result is pending, back is ignored in every mode.
            if (AbstractFlowManager.getInstance().resultPending) {
                return;
            }

            switch (this.navigator.getScreen()) {
                // Mode 0x00 ends the flow.
                case 0x00: {
                    clearContext();
                    AbstractFlowManager.getInstance().completeConfirmedFlow();
                    break;
                }
                case 0x01: {
                    if (AbstractFlowManager.getInstance().resultPending) {
                        return;
                    }

                    clearContext();
                    break;
                }
                case 0x07: {
                    // A changed list must be fetched again, so the flow starts over rather than
                    // returning to the previous step.
                    if (listChanged) {
                        // Return to the beginning of the flow when the TDS list has changed
                        clearContext();
                        AbstractFlowManager.getInstance().completeConfirmedFlow();
                    } else {
                        super.onBack();
                    }
                    break;
                }
                case 0x08: {
                    // Checks run in order. A refresh shows the list at once. Then, without
                    // confirmation and outside signing, back shows the list if the token is
                    // usable, else goes back a flow step. While awaitingRefresh is set, it does
                    // nothing. With confirmation required or during signing, super.onBack handles
                    // it.
                    if (refreshing) {
                        showTransactionList();
                    } else if (!(this.request.isConfirmationRequired()) && !signingInProgress) {
                        if (!awaitingRefresh) {
                            if (AppHelpers.isTokenUsable()) {
                                showTransactionList();
                            } else {
                                clearContext();
                                AbstractFlowManager.getInstance().goBack();
                            }
                        }
                    } else {
                        super.onBack();
                    }
                    break;
                }
                case 0x14: {
                    // Security verification

                    if (!awaitingRefresh) {
                        // Leaves the confirmation screen for the list. If the list was removed,
                        // showTransactionList ends the flow.
                        showTransactionList();
                    }
                    break;
                }
            }
        } catch (ActivationException ex) {
            this.navigator.show(
                AppHelpers.errorDialog(ex)
            );
        } finally {
            // Runs on the early return at the top too, so every back clears refreshing.
            refreshing = false;
        }
    }

    @Override
    public final void onAction(int action) { }

    @Override
    protected final void cancelSelection() {
        clearContext();
        AbstractFlowManager.getInstance().completeConfirmedFlow();
    }

    @Override
    protected final void execute() {
        try {
            // A valid notification session skips profile selection and proceeds with the current
            // profile.
            if (AbstractNotificationManager.isSessionValid()){
                proceed();
            }
            else if(AppHelpers.hasActivatedInstance()&& AppHelpers.allowsMultipleInstances() && AppHelpers.getInstanceCount() >1){
                // With more than one activated instance and multiple instances allowed, the user
                // picks one first.
                this.navigator.show(
                        AppHelpers.instanceListScreen()
                );
            }

            else{
                // Otherwise the first stored instance becomes the selected profile, if one is
                // activated. The flow proceeds even when none is.
                if(AppHelpers.hasActivatedInstance()){
                    AbstractFlowManager.getInstance().setSelectedProfile(
                            (LicenseInstance) AbstractStorageManager.getInstance().getState().getInstances().get(0)
                    );
                }
                proceed();
            }
        } catch (ActivationException ex) {
            this.navigator.show(
                AppHelpers.errorDialog(ex)
            );

            // Context is cleared after the dialog so the failed flow leaves no session data
            // behind.
            clearContext();
        }
    }

    @Override
    protected final void proceed() throws ActivationException {
        // A password-protected token needs the password before the list request can be signed.
        if (AppHelpers.isTokenPasswordProtected()) {
            // Ask for the password that opens the TDS list
            navigator.show(
                AppHelpers.transactionListPasswordScreen(request)
            );
        } else {
            try {
                // Start the TDS list task
                fetchTdsList(null);
            }
            catch (BiometricCancelledException cancelled) {
                onBack();
            }
        }
    }

    /**
     * Launches a TDS list request task.
     *
     * @param userPassword The password entered by the user, or null
     * @throws ActivationException if biometric authentication fails or the response cannot be generated.
     * @throws BiometricCancelledException if biometric authentication was cancelled
     */
    private void fetchTdsList(String userPassword) throws ActivationException, BiometricCancelledException {
        String password;
        // Same gate as signing in mode 0x08: biometrics are used only when enabled and no password
        // is cached.
        if((AppHelpers.usesBiometrics() && !GlobalPasswordCache.hasPassword())){
            ParsedPacket localId = AbstractStorageManager.getActiveToken();
            // Use biometric
            String description = request.getLabel("BiometricDescriptionMessage").getText();

            int result = BiometricManager.getInstance().authenticate(description);
            if (result == 1) {
                // On failure while in mode 0x00, the mode is moved to 0x1F before the exception is
                // thrown. onBack has no case for 0x1F, so back there only clears refreshing.
                if (this.navigator.getScreen() == 0x0){
                    this.navigator.setScreen(0x1F);
                }
                throw new ActivationException(request.getError("BiometricAuthenticationFailed").getText());
            } else if (result == 2) {
                // Cancelled
                throw new BiometricCancelledException();
            } else {
                // Success
                password = BiometricManager.getInstance().retrieve(localId.getSerialNumber());
                // Add password in cache
                GlobalPasswordCache.setPassword(password);
                // The parameter is overwritten only on biometric success. Otherwise the caller's
                // value, typed or null, is signed.
                userPassword = password;
            }
        }
        // The list request is signed with the list crypto index and no data fields. Its value is
        // what TransactionListTask sends.
        AuthResult authResult = AppHelpers.signTransaction(
            request,
            request.getListCryptoIndex(),
            userPassword,
            null,
            request.isListLocationEnabled()
        );

        TransactionListTask task = new TransactionListTask(request, navigator, authResult.getValue());

        String message = request.getLabel("GetTDSListWaitMessage").getText();
        task.start(TransactionListTask.class.getName(), message, "GetTDSListWaitMessage");
    }

    /**
     * Submits the signed response for the given transaction.
     *
     * @param authResult   The authentication response.
     * @param transactionId The transaction identifier.
     * @throws ActivationException if the submission fails.
     */
    private void validateTransaction(String signature, String transactionId) throws ActivationException {
        // The list is dropped before submission, so any later showTransactionList ends the flow
        // instead of showing stale entries.
        ContextDataManager.removeSessionContext(Type.TRANSACTION_LIST);

        // Online validation sends the signature through a background task. Offline validation
        // clears the context and hands a validation request to the flow manager.
        if (this.request.isOnlineValidation()) {
            // Send the request using a background task
            TransactionTask task = new TransactionTask(request, this.navigator, signature, transactionId);
            String message = this.request.getLabel("TransactionValidationtWaitMessage").getText();
            task.start(TransactionTask.class.getName(), message, "TransactionValidationtWaitMessage");
        } else {
            // Cleanup session context
            clearContext();
            AbstractFlowManager.getInstance().handleRequest(
                AppHelpers.transactionValidationRequest(request, signature, transactionId)
            );
        }
    }

    /**
     * Shows the stored list when it has entries. A missing or empty list clears the context and
     * completes the flow. Errors are caught here and shown as a dialog, so callers need no
     * handler.
     */
    private void showTransactionList() {
        List<?> transactionList = (List<?>) ContextDataManager.getSessionContext(Type.TRANSACTION_LIST);

        if (transactionList != null && !transactionList.isEmpty()) {
            navigator.show(
                AppHelpers.transactionListScreen(request, transactionList)
            );
        } else {
            clearContext();
            try {
                AbstractFlowManager.getInstance().completeConfirmedFlow();
            } catch (ActivationException ex) {
                this.navigator.show(
                    AppHelpers.errorDialog(ex)
                );
            }
        }
    }
}
