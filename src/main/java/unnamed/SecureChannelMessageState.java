package unnamed;


import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.App2AppHandler;
import com.cyvevex.dp4mobile.common.managers.BiometricManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.GlobalPasswordCache;

import java.util.List;

/**
 * Handles secure channel messages typed in by the user or handed over by another app.
 * fromExternalApp decides whether results and errors go back through App2AppHandler or are shown
 * on screen.
 */
public final class SecureChannelMessageState extends FlowState {
    /**
     * Resolved once, at construction, from the application id current at that moment.
     */
    private SecureChannelAction appSettings = (SecureChannelAction) FlowManager.getConfiguration().getApplications().getActions().get(FlowManager.getConfiguration().getApplications().getSecureChannelIndex());

    private String externalMessage;
    private boolean fromExternalApp;
    private boolean passwordError;

    public SecureChannelMessageState(ProtocolHandler handler) {
        super(handler);
    }

    @Override
    public final void refresh() {
        if (AppHelpers.usesGeolocation() && this.appSettings.isLocationEnabled()) {
            checkGeolocation();
        } else {
            execute();
        }
    }

    @Override
    protected final void execute() {
        try {
            // Reset active profile information
            AbstractFlowManager.getInstance().setSelectedProfile(null);
            if (this.fromExternalApp) {
                // Process the message handed over by the external app
                processTransaction(0x11);
            } else {
                this.navigator.show(AppHelpers.secureChannelScanScreen());
            }
        } catch (ActivationException ex) {
            // Errors in an external exchange are reported to the calling app, not shown on screen.
            if (this.fromExternalApp) {
                // Handle the error
                clearContext();
                App2AppHandler.getInstance().reportError(ex);
            } else if ("CameraPermissionRequired".equals(ex.getCode())) {
                // Unlike the generic branch below, the context is kept here.
                this.navigator.show(AppHelpers.errorDialog(ex, true));
            } else {
                this.navigator.show(AppHelpers.errorDialog(ex));
                clearContext();
            }
        }
    }

    /**
     * Must be called before execute. The flag is never reset on this instance, so every later step
     * takes the external path.
     */
    public final void setExternalMessage(String message) {
        this.fromExternalApp = true;
        this.externalMessage = message;
    }

    @Override
    public final void handleStep(int choice) {
        try {
            switch (this.navigator.getScreen()) {
                case 0x26:
                    processTransaction(choice);
                    break;
                case 0x27:
                    if (choice == 0) {
                        // The user has selected to cancel
                        clearContext();
                        if (this.fromExternalApp) {
                            App2AppHandler.getInstance().cancel();
                        } else {
                            AbstractFlowManager.getInstance().completeConfirmedFlow();
                        }
                    } else {
                        try {
                            // Get password from user input
                            String pin = this.navigator.getField(0x2);

                            // Get the stored message and parse its settings
                            ActivationMessage activationMessage = (ActivationMessage) ContextDataManager.getSessionContext(Type.SECURE_CHANNEL_MESSAGE);
                            ParsedChannelMessage settings = parseMessage(activationMessage);

                            // If biometric/fingerprint is enabled, verify the user with it first
                            // then get the PIN code from the secure storage
                            if (AppHelpers.usesBiometrics() && !GlobalPasswordCache.hasPassword()) {
                                // Get biometric status (success, error, cancel)
                                int biometryStatus = BiometricManager.getInstance().authenticate(
                                    this.appSettings.getLabel("BiometricDescriptionMessage").getText());

                                // Status 1 means failure and 2 means cancellation. Any other value
                                // is treated as success.
                                if (biometryStatus == 1) {
                                    throw new ActivationException(appSettings.getError("BiometricAuthenticationFailed").getText());
                                } else if (biometryStatus == 2) {
                                    // Cancelled
                                    throw new BiometricCancelledException();
                                } else {
                                    // Biometric success

                                    // Get user ID from storage manager
                                    ParsedPacket localId = AbstractStorageManager.getActiveToken();

                                    // Retrieve PIN code from secure storage
                                    String biometricPassword = BiometricManager.getInstance().retrieve(localId.getSerialNumber());

                                    // Save PIN code to cache to speed up the process
                                    GlobalPasswordCache.setPassword(biometricPassword);
                                    pin = biometricPassword;
                                }
                            }

                            // Get OTP from the parsed info using the user-provided PIN
                            AuthResult authResult = AppHelpers.signMessage(
                                pin, activationMessage, settings.getId(), this.appSettings, this.appSettings.isLocationEnabled()
                            );

                            if (this.fromExternalApp) {
                                // Send the response back to the external app
                                clearContext();
                                String responseStr = authResult.getValue();
                                App2AppHandler.getInstance().sendOtpResponse(responseStr);
                            } else {
                                // Show OTP to user
                                this.navigator.show(AppHelpers.secureChannelResponseScreen(
                                    settings, authResult, false
                                ));
                            }
                        } catch (ActivationException ex) {
                            // Password input errors are flagged so the outer handler shows them on
                            // screen even in an external exchange. This lets the user retry
                            // instead of ending the exchange with an error.
                            if ("PasswordEmpty".equals(ex.getCode()) || "PasswordCharactersNotAlphanumeric".equals(ex.getCode()) || "PasswordCharactersNotNumeric".equals(ex.getCode()) || "PasswordTooShort".equals(ex.getCode()) || "PasswordWrong".equals(ex.getCode())) {
                                this.passwordError = true;
                            }
                            throw ex;
                        } catch (BiometricCancelledException cancelled) {
                            // Cancelling biometrics is not an error; onBack decides which
                            // screen follows.
                            onBack();
                        }
                    }
                    break;
                case 0x28:
                    // Choice 0x1d ends with completeFlow(false) whether or not the message came from
                    // another app.
                    if (choice == 0x1d) {
                        clearContext();
                        AbstractFlowManager.getInstance().completeFlow(false);
                    } else if (this.fromExternalApp) {
                        clearContext();
                        if (choice == 0) {
                            App2AppHandler.getInstance().cancel();
                        } else {
                            // Any external choice other than cancel answers the caller with an
                            // empty response.
                            App2AppHandler.getInstance().sendOtpResponse("");
                        }
                    } else if (AppHelpers.closesInBackground() && AppHelpers.hasSingleAction()) {
                        this.navigator.closeApplication();
                    } else {
                        clearContext();
                        AbstractFlowManager.getInstance().completeConfirmedFlow();
                    }
                    break;
            }
        } catch (ActivationException ex) {
            // passwordError is cleared once used, so the next failure is reported normally.
            if (this.fromExternalApp && !this.passwordError) {
                clearContext();
                App2AppHandler.getInstance().reportError(ex);
            } else {
                this.passwordError = false;
                AbstractFlowManager flowManager = AbstractFlowManager.getInstance();
                flowManager.getCurrentView().show(AppHelpers.errorDialog(ex));
            }
        }
    }

    @Override
    public final void onBack() {
        try {
            if (!AbstractFlowManager.getInstance().resultPending) {
                if (navigator.getScreen() == 0x27) {
                    // Always reads the token of the first stored instance, so the instance list
                    // must not be empty here. When that token is type two, all instances are
                    // dropped, saved and the handler reset.
                    ParsedPacket localId = AbstractStorageManager.getTokenFor((LicenseInstance) AbstractStorageManager.getInstance().getState().getInstances().get(0));
                    // Reset licenses
                    if (localId.isTypeTwo()) {
                        AbstractStorageManager.getInstance().getState().getInstances().clear();
                        AbstractStorageManager.getInstance().save();
                        navigator.closeApplication();
                    }
                } else if (navigator.getScreen() == 0x26) {
                    navigator.show(AppHelpers.secureChannelScanScreen());
                }
            }
        } catch (ActivationException ex) {
            navigator.show(AppHelpers.errorDialog(ex));
        }
    }

    @Override
    public final void onAction(int action) {
        try {
            if (!AbstractFlowManager.getInstance().resultPending) {
                if (this.navigator.getScreen() == 0x26) {
                    // Action 0x11 removes the selected profile and persists the removal. The flow
                    // resumes if other instances remain and otherwise returns to the selection
                    // step.
                    if (action == 0x11) {
                        // Remove the selected license from the stored list
                        AbstractStorageManager.getInstance().getState().removeInstance(AbstractFlowManager.getInstance().getSelectedProfile());
                        AbstractStorageManager.getInstance().save();
                        AbstractFlowManager.getInstance().setSelectedProfile(null);

                        if (AbstractStorageManager.getInstance().getState().getInstances().size() > 0) {
                            clearContext();
                            AbstractFlowManager.getInstance().showMainMenu();
                        } else {
                            clearContext();
                            AbstractFlowManager.getInstance().startActivationStep(false);
                        }
                    } else {
                        clearContext();
                        AbstractFlowManager.getInstance().showMainMenu();
                    }
                }
            }
        } catch (ActivationException ex) {
            this.navigator.show(AppHelpers.errorDialog(ex));
        }
    }

    private void processTransaction(int index) throws ActivationException {
        // Index 0 means the user cancelled.
        if (index == 0) {
            // The user has selected to cancel
            clearContext();
            AbstractFlowManager.getInstance().completeConfirmedFlow();
        } else {
            // Get the encoded message, either from the external app or from user input
            String encodedMessage;

            if (this.fromExternalApp) {
                encodedMessage = this.externalMessage;
            }
            else {
                encodedMessage = this.navigator.getField(0xC);
            }

            // Parse the message text to an ActivationMessage
            ActivationResponse response = AppHelpers.parseActivationMessage(encodedMessage);

            // Fail if the input is not valid
            if (response.getStatus() != 0) {
                throw new ActivationException(AppHelpers.invalidMessageText(this.appSettings, response.getStatus(), (byte) 3));
            }

            ActivationMessage activationMessage = response.getActivationMessage();

            // Verify the message type if the incoming message was built from an external app
            if (this.fromExternalApp && activationMessage.type != 0x3) {
                throw new ActivationException("TransactionMessageNotValid", this.appSettings.getError("TransactionMessageNotValid").getText());
            }

            if (activationMessage.type == 0x0) {
                // TDS message

                // No TDS request configuration is available in the settings
                if (this.appSettings.getTdsRequestName() == null) {
                    throw new ActivationException("TransactionMessageNotValid", this.appSettings.getError("TransactionMessageNotValid").getText());
                }

                for (RequestState ctx : (List<RequestState>) FlowManager.getConfiguration().getActivations().getActivations()) {
                    // Names match case-insensitively, and every matching request is checked, not
                    // only the first one.
                    if (ctx.getName().toLowerCase().equals(this.appSettings.getTdsRequestName().toLowerCase())) {
                        MultiDeviceActivation actCtx = (MultiDeviceActivation) ctx;

                        // The configured TDS request must not use a secure channel signature method
                        if (!actCtx.getInstanceActivation().isOnline()) {
                            throw new ActivationException("TransactionMessageImageNotValid", this.appSettings.getError("TransactionMessageImageNotValid").getText());
                        }
                    }
                }

                // Start the TDS request with the message
                AbstractFlowManager.getInstance().startServiceStep(activationMessage, this.appSettings.getTdsRequestName(), this.navigator);
            } else if (activationMessage.type == 0x2) {
                // Deactivation

                // Get the instance
                selectLicense(activationMessage.serialNumber, (byte) 0x2);

                // Parse the activation message
                String deactivateMessage = resolveMessage(activationMessage);

                // Get the token vendor id from the message
                int vendorID = extractVendorId(deactivateMessage);

                // Reject the request if the license ID is not the one from the selected instance
                if (vendorID != AbstractStorageManager.getActiveToken().getVendorId()) {
                    throw new ActivationException("DeactivateMessageInstanceIncorrect", this.appSettings.getError("DeactivateMessageInstanceIncorrect").getText());
                }

                // Inform the user that the instance is about to be removed
                this.navigator.show(AppHelpers.deactivationPrompt());
            } else if (activationMessage.type == 0x3) {
                // OTP generation

                // Get the instance
                selectLicense(activationMessage.serialNumber, (byte) 0x3);

                // Get the crypto application inside that instance or display the error when
                // mismatched
                ParsedChannelMessage settings = parseMessage(activationMessage);
                ParsedPacket serviceId = AbstractStorageManager.getActiveToken();
                CryptoApplication cryptoApp = serviceId.getCryptoApplication(settings.getId());

                // The crypto application ID from the message is incorrect
                if (!KeyUtil.isPlaceholderBlock(cryptoApp) || this.appSettings.isLocationEnabled() && !cryptoApp.supportsLocation()) {
                    throw new ActivationException("TransactionMessageCryptoApplicationIndexIncorrect", this.appSettings.getError("TransactionMessageCryptoApplicationIndexIncorrect").getText());
                }

                // Branch order matters. A disabled setting shows the response with no result at
                // all. With AppHelpers.isTokenPasswordProtected() or a locked read-only setting, the message is stored and the PIN
                // is asked for later in mode 0x27. Everything else is signed at once.
                if (!settings.isEnabled()) {
                    sendResponse(settings, null);
                } else if (AppHelpers.isTokenPasswordProtected()) {
                    // Start transaction
                    completeTransaction(activationMessage, settings);
                } else if (settings.isReadOnly()) {
                    if (settings.isLocked()) {
                        // Start transaction
                        completeTransaction(activationMessage, settings);
                    } else {
                        // Generate the response
                        signWithSecureChannel(activationMessage, settings);
                    }
                } else {
                    // Generate the response
                    signWithSecureChannel(activationMessage, settings);
                }
            } else {
                // Throw a generic error for unknown message types
                throw new ActivationException("TransactionMessageNotValid", this.appSettings.getError("TransactionMessageNotValid").getText());
            }
        }
    }

    /**
     * Encrypted content is decoded with the application settings; plain content is used as is.
     */
    private String resolveMessage(ActivationMessage activationMessage) throws ActivationException {
        String inputMessage;
        if (activationMessage.encrypted) {
            inputMessage = AppHelpers.decryptMessage(activationMessage, this.appSettings);
        } else {
            inputMessage = activationMessage.content;
        }
        return inputMessage;
    }

    /**
     * Any parse failure is reported as TransactionMessageNotValid.
     */
    private ParsedChannelMessage parseMessage(ActivationMessage activationMessage) throws ActivationException {
        String messageText = resolveMessage(activationMessage);
        ParsedChannelMessage parsed;
        try {
            parsed = AppHelpers.parseTransactionMessage(messageText);
        } catch (CredentialImageException errCredentials) {
            throw new ActivationException("TransactionMessageNotValid", this.appSettings.getError("TransactionMessageNotValid").getText());
        }

        return parsed;
    }

    /**
     * Any parse failure is reported as DeactivateMessageNotValid.
     */
    private int extractVendorId(String messageText) throws ActivationException {
        int instanceId;
        try {
            instanceId = AppHelpers.parseDeactivationMessage(messageText).getId();
        } catch (CredentialImageException errCredentials) {
            throw new ActivationException("DeactivateMessageNotValid", this.appSettings.getError("DeactivateMessageNotValid").getText());
        }

        return instanceId;
    }

    private void completeTransaction(ActivationMessage activationMessage, ParsedChannelMessage settings) {
        // The message is stored in the session so that handleStep in mode 0x27 can read it back
        // once the PIN is entered.
        ContextDataManager.addSessionContext(activationMessage, Type.SECURE_CHANNEL_MESSAGE);
        AbstractFlowManager.getInstance().startBackgroundWatcher();
        this.navigator.show(AppHelpers.secureChannelMessageScreen(settings));
    }

    private void signWithSecureChannel(ActivationMessage activationMessage, ParsedChannelMessage settings) throws ActivationException {
        try {
            // Stays empty unless biometrics supply a password; this path never reads a typed PIN.
            String password = "";

            // If biometric/fingerprint is enabled, verify the user with it first
            // then get the PIN code from the secure storage
            if (AppHelpers.usesBiometrics() && !GlobalPasswordCache.hasPassword()) {
                // Get biometric status (success, error, cancel)
                int biometryStatus = BiometricManager.getInstance().authenticate(
                    this.appSettings.getLabel("BiometricDescriptionMessage").getText());

                if (biometryStatus == 1) {
                    throw new ActivationException(appSettings.getError("BiometricAuthenticationFailed").getText());
                } else if (biometryStatus == 2) {
                    // Cancelled
                    throw new BiometricCancelledException();
                } else {
                    // Biometric success

                    // Get user ID from storage manager
                    ParsedPacket localId = AbstractStorageManager.getActiveToken();

                    // Retrieve PIN code from secure storage
                    String biometricPassword = BiometricManager.getInstance().retrieve(localId.getSerialNumber());

                    // Save PIN code to cache to speed up the process
                    GlobalPasswordCache.setPassword(biometricPassword);
                    password = biometricPassword;
                }
            }

            AuthResult authResult = AppHelpers.signMessage(
                password, activationMessage, settings.getId(), this.appSettings, this.appSettings.isLocationEnabled()
            );

            if (this.fromExternalApp) {
                // External callers receive the value directly; otherwise the response view is
                // shown.
                App2AppHandler.getInstance().sendOtpResponse(authResult.getValue());
            } else {
                this.sendResponse(settings, authResult);
            }
        } catch (BiometricCancelledException cancelled) {
           onBack();
        }
    }

    private void sendResponse(ParsedChannelMessage settings, AuthResult result) {
        // Show the response
        this.navigator.show(AppHelpers.secureChannelResponseScreen(settings, result, this.fromExternalApp));
    }

    /**
     * Picks the first instance whose token text equals the serial; instances without a token are
     * skipped. When none matches, message type 3 raises the transaction error and any other type
     * raises the deactivation error.
     */
    private void selectLicense(String serial, byte messageType) throws ActivationException {
        List<LicenseInstance> licenses = AbstractStorageManager.getInstance().getState().getInstances();
        LicenseInstance matchingInstance = null;

        for (int licIndex = 0; licIndex < licenses.size() && matchingInstance == null; licIndex++) {
            // Check if the serial corresponds to the token of this license instance
            LicenseInstance currentInstance = licenses.get(licIndex);
            ParsedPacket localId = AbstractStorageManager.getTokenFor(currentInstance);
            // Exact, case-sensitive comparison.
            if (localId != null && serial.compareTo(localId.getSerialNumber()) == 0) {
                matchingInstance = currentInstance;
            }
        }

        // No stored instance has a matching license serial
        if (matchingInstance == null) {
            if (messageType == 0x3) {
                throw new ActivationException("TransactionMessageLicenseIncorrect", this.appSettings.getError("TransactionMessageLicenseIncorrect").getText());
            } else {
                throw new ActivationException("DeactivateMessageLicenseIncorrect", this.appSettings.getError("DeactivateMessageLicenseIncorrect").getText());
            }
        }

        AbstractFlowManager.getInstance().setSelectedProfile(matchingInstance);
    }
}
