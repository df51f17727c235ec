/*
 * Drives the activation screens of one flow step, for both offline code entry and online
 * credential activation. onRequest switches on the navigator's current screen mode and the chosen
 * menu item, checks the typed or scanned fields and writes them to ContextDataManager's session
 * context under an origin. It then shows the next screen, starts an ActivationTask, or calls
 * TokenActivator or ActivationMessages followed by continueFlow. onBack picks the back action from
 * the inherited flags flowContinued, onlineMode and finished, the failed flag set when a password
 * is rejected, and the current screen. startSelectedMethod, activate and activateWithCodes are the
 * entry points that show the first screen.
 */
package unnamed;


import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

import java.util.Hashtable;

/**
 * Activation step that dispatches on protocolHandler.getScreen(). Values from the form (UI), a
 * scanned image (SCANNER), the server (SERVER) or an external launch (AUTOLAUNCH) are kept in
 * session context by origin. Later steps read the first origin that holds a value.
 */
public final class ActivationStateHandler extends BaseActivationFlow {
    /**
     * The handler is passed to BaseActivationFlow, which supplies the navigator, activationMethod
     * and flag fields used below, none of which this class declares.
     */
    public ActivationStateHandler(final ProtocolHandler protocolHandler) {
        super(protocolHandler);
    }

    /**
     * Any ActivationException raised in any case is caught at the end of this method and shown as
     * an error dialog, so the caller never receives it. In most modes, item 0 is routed to
     * navigateDefault. A mode with no case below does nothing.
     */
    @Override
    protected final void onRequest(final int selectedMenuItem) {
        try {
            switch (this.navigator.getScreen()) {
                case 16: {
                    if (selectedMenuItem == 0) {
                        this.navigateDefault();
                        break;
                    }
                    final ActivationData activationData = ((StandardActivation) this.activationMethod).getActivationData();
                    // The image text comes from field 12 and the integer argument from field 15. A
                    // field 15 value that is not a decimal integer makes Integer.parseInt throw
                    // NumberFormatException, which the ActivationException handler at the end of
                    // the method does not catch.
                    final Hashtable scannedFields = AppHelpers.parseScannedFields(this.navigator.getField(12), Integer.parseInt(this.navigator.getField(15)), activationData, true);
                    final ActivationData imageActivationData = ((StandardActivation) this.activationMethod).getActivationData();
                    // Both SN and AC must be present and SN must be exactly 10 characters long.
                    // For example, a 9-character serial fails here with "ImageInvalid" before
                    // validateSerialNumber runs.
                    if (!scannedFields.containsKey("SN") || !scannedFields.containsKey("AC") || ((String) scannedFields.get("SN")).length() != 10) {
                        final String key = "ImageInvalid";
                        throw new ActivationException(key, imageActivationData.getError(key).getText());
                    }
                    // The token is read once and used for both the lock test and the code-length
                    // rule below. validateSerialNumber on the next line can throw with its own key
                    // rather than "ImageInvalid".
                    final ParsedPacket activeToken = AbstractStorageManager.getActiveToken();
                    ActivationHelper.validateSerialNumber((String) scannedFields.get("SN"), imageActivationData);
                    final String code = (String) scannedFields.get("AC");
                    // The activation code is tested with AppHelpers.isHex when the token is locked and with AppHelpers.isDigits
                    // otherwise. Every failure in this block reports the same "ImageInvalid" key.
                    if (activeToken.isLocked() && !AppHelpers.isHex(code)) {
                        final String key = "ImageInvalid";
                        throw new ActivationException(key, imageActivationData.getError(key).getText());
                    }
                    if (!activeToken.isLocked() && !AppHelpers.isDigits(code)) {
                        final String key = "ImageInvalid";
                        throw new ActivationException(key, imageActivationData.getError(key).getText());
                    }
                    // A scanned activation code must match the length AppHelpers.activationCodeLength(activeToken) exactly,
                    // as a code typed in mode 9 must.
                    if (code.length() != AppHelpers.activationCodeLength(activeToken)) {
                        final String key = "ImageInvalid";
                        throw new ActivationException(key, imageActivationData.getError(key).getText());
                    }
                    // The first two values are known to be present. The other four come from
                    // Hashtable.get, which returns null for an absent key, so they may be null
                    // when they are written under SCANNER below.
                    final String serialNumber = (String) scannedFields.get("SN");
                    final String activationCode = (String) scannedFields.get("AC");
                    final String activationPassword = (String) scannedFields.get("ACTIVATION_PASSWORD");
                    final String userId = (String) scannedFields.get("USERID");
                    final String erc = (String) scannedFields.get("ERC");
                    final String challenge = (String) scannedFields.get("CHALLENGE");
                    ContextDataManager.addSessionContextWithOrigin(serialNumber, Type.SERIAL_NUMBER, Origin.SCANNER);
                    ContextDataManager.addSessionContextWithOrigin(activationCode, Type.ACTIVATION_CODE, Origin.SCANNER);
                    ContextDataManager.addSessionContextWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.SCANNER);
                    ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.SCANNER);
                    ContextDataManager.addSessionContextWithOrigin(erc, Type.ERC, Origin.SCANNER);
                    ContextDataManager.addSessionContextWithOrigin(challenge, Type.CHALLENGE, Origin.SCANNER);
                    // With nothing left to ask (no code, no PIN, and either a scanned USERID or
                    // AppHelpers.isUserIdRequired() false), there are two direct paths. A set counter plus AppHelpers.asksPasswordAfterScan() goes to
                    // the AppHelpers.activationCodesPasswordScreen status, and an unset counter submits straight away. Every other
                    // combination shows the form with the scanned values.
                    final ParsedPacket currentToken = AbstractStorageManager.getActiveToken();
                    if (currentToken.isPasswordRequired() && AppHelpers.asksPasswordOnOwnScreen() && !activationData.usesActivationPassword() && (scannedFields.containsKey("USERID") || !AppHelpers.isUserIdRequired()) && !activationData.getOfflineData().isPinRequired()) {
                        this.navigator.show(AppHelpers.activationCodesPasswordScreen((StandardActivation) this.activationMethod));
                        break;
                    }
                    // A token that needs a password while AppHelpers.asksPasswordOnOwnScreen() is
                    // false matches neither this test nor the one above, so it reaches the form
                    // below.
                    if (!currentToken.isPasswordRequired() && !activationData.usesActivationPassword() && (scannedFields.containsKey("USERID") || !AppHelpers.isUserIdRequired()) && !activationData.getOfflineData().isPinRequired()) {
                        this.submitFormData();
                        break;
                    }
                    // The last argument is true only when the scan carried a non-empty USERID. For
                    // example, an image without USERID gives false.
                    this.navigator.show(AppHelpers.activationCodesScreen((StandardActivation) this.activationMethod, serialNumber, activationCode, activationPassword, userId, erc, challenge, !AppHelpers.isNullOrEmpty(userId)));
                    break;
                }
                case 29: {
                    try {
                        if (selectedMenuItem == 0) {
                            // Item 0 goes back unless AppHelpers.isUserIdRequired() holds and the server supplied no user
                            // id. In that case the user-id prompt is shown again with the UI value
                            // and the packet's counter flag and length.
                            if (!AppHelpers.isUserIdRequired() || ContextDataManager.getSessionContext(Type.USER_ID, Origin.SERVER) != null) {
                                this.navigateDefault();
                                break;
                            }
                            // FULL_ACTIVATION_DATA is parsed again here only to read the counter
                            // flag and the maximum password length for the prompt. A parse failure
                            // is handled by the catch below.
                            final String fullActivationData = (String) ContextDataManager.getSessionContext(Type.FULL_ACTIVATION_DATA);
                            final ParsedPacket parsedPacket = new ParsedPacket(fullActivationData);
                            final String userId = (String) ContextDataManager.getSessionContext(Type.USER_ID, Origin.UI);
                            this.navigator.show(AppHelpers.userIdScreen((StandardActivation) this.activationMethod, userId, parsedPacket.isPasswordRequired(), parsedPacket.getMaxPasswordLength(), true));
                            break;
                        }
                        this.submitFullActivation();
                        break;
                    }
                    catch (final InvalidActivationDataException ex) {
                        // The parse failure's return code is wrapped in a ChangeResult and turned
                        // into message text by AppHelpers.activationDataErrorText. The original
                        // exception is kept as the cause, and the outer handler shows the dialog.
                        final ActivationData activationData = ((StandardActivation) this.activationMethod).getActivationData();
                        throw new ActivationException(AppHelpers.activationDataErrorText(activationData, new ChangeResult(ex.returnCode), 0), ex);
                    }
                }
                // When AppHelpers.asksPasswordOnOwnScreen() holds and the token counter is set, the form is stored rather than
                // submitted. The user id check comes before every write, so a rejection stores
                // nothing. Fields for which AppHelpers.isNullOrEmpty is true are not written.
                case 15: {
                    if (selectedMenuItem == 0) {
                        this.navigateDefault();
                        break;
                    }
                    if (!AppHelpers.asksPasswordOnOwnScreen() || !AbstractStorageManager.getActiveToken().isPasswordRequired()) {
                        this.submitFormData();
                        break;
                    }
                    // Field numbers follow the same layout used by submitFormData: 9 serial, 4
                    // user id, 3 activation code, 8 ERC, 11 challenge and 5 activation password.
                    final String serialNumber = this.navigator.getField(9);
                    final String userId = this.navigator.getField(4);
                    final String activationCode = this.navigator.getField(3);
                    String erc = this.navigator.getField(8);
                    final String challenge = this.navigator.getField(11);
                    final String activationPassword = this.navigator.getField(5);
                    // The ERC is upper-cased before it is stored, so "ab12" is kept as "AB12". It
                    // is only upper-cased when AppHelpers.isNullOrEmpty(erc) is false.
                    if (!AppHelpers.isNullOrEmpty(erc)) {
                        erc = erc.toUpperCase();
                    }
                    // The user-id error text comes from the extra activation data, not from
                    // ActivationData as the other errors in this method do.
                    final ErrorMessages errorMessages = ((StandardActivation) this.activationMethod).getExtraActivationData();
                    final boolean userIdRequired = AppHelpers.isUserIdRequired();
                    if (AppHelpers.isNullOrEmpty(userId) && userIdRequired) {
                        final String key = "UserIdentifierEmpty";
                        throw new ActivationException(key, errorMessages.getError(key).getText());
                    }
                    if (!AppHelpers.isNullOrEmpty(serialNumber)) {
                        ContextDataManager.addSessionContextWithOrigin(serialNumber, Type.SERIAL_NUMBER, Origin.UI);
                    }
                    if (!AppHelpers.isNullOrEmpty(userId)) {
                        ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.UI);
                    }
                    if (!AppHelpers.isNullOrEmpty(activationCode)) {
                        ContextDataManager.addSessionContextWithOrigin(activationCode, Type.ACTIVATION_CODE, Origin.UI);
                    }
                    if (!AppHelpers.isNullOrEmpty(erc)) {
                        ContextDataManager.addSessionContextWithOrigin(erc, Type.ERC, Origin.UI);
                    }
                    if (!AppHelpers.isNullOrEmpty(challenge)) {
                        ContextDataManager.addSessionContextWithOrigin(challenge, Type.CHALLENGE, Origin.UI);
                    }
                    if (!AppHelpers.isNullOrEmpty(activationPassword)) {
                        ContextDataManager.addSessionContextWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.UI);
                    }
                    this.navigator.show(AppHelpers.activationCodesPasswordScreen((StandardActivation) this.activationMethod));
                    break;
                }
                // Checks run in this order and stop at the first failure: suffix presence, suffix
                // length of seven, rebuilt serial, activation code presence, exact code length,
                // user id when AppHelpers.isUserIdRequired() holds, then the challenge.
                case 9: {
                    if (selectedMenuItem == 0) {
                        this.navigateDefault();
                        break;
                    }
                    // In this mode, field 9 holds only the seven-character suffix. The first three
                    // characters are taken from the active token's stored serial at the
                    // validateSerialNumber call below.
                    final String serialNumberSuffix = this.navigator.getField(9);
                    final String password = this.navigator.getField(2);
                    final String passwordConfirmation = this.navigator.getField(14);
                    final String userId = this.navigator.getField(4);
                    final String activationCode = this.navigator.getField(3);
                    String erc = this.navigator.getField(8);
                    final String challenge = this.navigator.getField(11);
                    if (!AppHelpers.isNullOrEmpty(erc)) {
                        erc = erc.toUpperCase();
                    }
                    final ParsedPacket activeToken = AbstractStorageManager.getActiveToken();
                    final ActivationData activationData = ((StandardActivation) this.activationMethod).getActivationData();
                    if (AppHelpers.isNullOrEmpty(serialNumberSuffix)) {
                        final String key = "SerialNumberSuffixEmpty";
                        throw new ActivationException(key, activationData.getError(key).getText());
                    }
                    if (serialNumberSuffix.length() != 7) {
                        final String key = "SerialNumberSuffixIncorrectLength";
                        throw new ActivationException(key, activationData.getError(key).getText());
                    }
                    if (activeToken.isSerialSuffixRequired() && AppHelpers.isNullOrEmpty(serialNumberSuffix)) {
                        final String key = "SerialNumberSuffixEmpty";
                        throw new ActivationException(key, activationData.getError(key).getText());
                    }
                    // The checked serial is rebuilt as the token serial's first three characters
                    // plus the suffix, so 3 + 7 gives the 10 characters the scan path at mode 16
                    // requires.
                    ActivationHelper.validateSerialNumber(activeToken.getSerialNumber().substring(0, 3) + serialNumberSuffix, activationData);
                    if (AppHelpers.isNullOrEmpty(activationCode)) {
                        final String key = "ActivationCodeEmpty";
                        throw new ActivationException(key, activationData.getError(key).getText());
                    }
                    // The code length must equal AppHelpers.activationCodeLength(activeToken)
                    // exactly. A shorter or longer code fails with
                    // "ActivationCodeIncorrectLength", a different key from the scan path's
                    // "ImageInvalid".
                    if (activationCode.length() != AppHelpers.activationCodeLength(activeToken)) {
                        final String key = "ActivationCodeIncorrectLength";
                        throw new ActivationException(key, activationData.getError(key).getText());
                    }
                    final ErrorMessages errorMessages = ((StandardActivation) this.activationMethod).getExtraActivationData();
                    if (AppHelpers.isUserIdRequired() && AppHelpers.isNullOrEmpty(userId)) {
                        final String key = "UserIdentifierEmpty";
                        throw new ActivationException(key, errorMessages.getError(key).getText());
                    }
                    // validateChallenge may throw for the active token. Because it runs after the
                    // user-id check, an empty user id is reported first when both are wrong.
                    ActivationHelper.validateChallenge(activeToken, challenge);
                    if (!AppHelpers.asksPasswordOnOwnScreen() || !AbstractStorageManager.getActiveToken().isPasswordRequired()) {
                        // failed is reset before each password attempt and set only when
                        // validatePassword throws. onBack reads it in modes 28 and 29 to
                        // stop re-running the automatic step after a rejected password.
                        this.failed = false;
                        try {
                            ActivationHelper.validatePassword(activeToken, password, passwordConfirmation, errorMessages);
                        }
                        catch (final ActivationException ex) {
                            this.failed = true;
                            throw ex;
                        }
                        // The suffix, not the rebuilt ten-character serial, is passed as the
                        // serial number. continueFlow runs only if activateWithCode returns
                        // normally.
                        this.finishActivation(serialNumberSuffix, password, passwordConfirmation, userId, activationCode, erc, challenge);
                        break;
                    }
                    // On the counter path, the seven-character suffix rather than the rebuilt
                    // serial is stored as SERIAL_NUMBER. Every field is stored whatever AppHelpers.isNullOrEmpty
                    // reports, and the password is not validated here.
                    ContextDataManager.addSessionContextWithOrigin(serialNumberSuffix, Type.SERIAL_NUMBER, Origin.UI);
                    ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.UI);
                    ContextDataManager.addSessionContextWithOrigin(activationCode, Type.ACTIVATION_CODE, Origin.UI);
                    ContextDataManager.addSessionContextWithOrigin(erc, Type.ERC, Origin.UI);
                    ContextDataManager.addSessionContextWithOrigin(challenge, Type.CHALLENGE, Origin.UI);
                    // The next request comes from the password screen. When that screen is
                    // submitted, its values are read back from the UI origin.
                    this.navigator.show(AppHelpers.offlinePasswordScreen(errorMessages));
                    break;
                }
                case 21: {
                    // The menu item is passed to selectItem. That method is not declared in this
                    // class, so it comes from BaseActivationFlow.
                    this.selectItem(selectedMenuItem);
                    break;
                }
                case 11: {
                    if (selectedMenuItem == 0) {
                        this.navigateDefault();
                        break;
                    }
                    // activationData comes from the flow manager's current step rather than from
                    // this.currentStep.
                    final ActivationData activationData = ((StandardActivation) ((BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activationMethod).getActivationData();
                    CredentialImage credentialImage;
                    try {
                        // Field 12 carries the credential image text. Any CredentialImageException
                        // is replaced by the "CredentialMessageImageNotValid" error, with the
                        // original exception dropped.
                        credentialImage = AppHelpers.parseCredentialImage(this.navigator.getField(12));
                    }
                    catch (final CredentialImageException ex) {
                        final String key = "CredentialMessageImageNotValid";
                        throw new ActivationException(key, activationData.getError(key).getText());
                    }
                    // Each credential is read from the image only when the flow uses it. An unused
                    // one stays null and never counts as missing. The registration id follows
                    // registrationIdRequired, the authorization code authorizationCodeRequired, the
                    // activation password activationPasswordRequired, and the user id isUserIdRequired.
                    final boolean registrationIdRequired = activationData.getOnlineData().isIdentifierRequired();
                    final boolean authorizationCodeRequired = activationData.getOnlineData().isAuthorizationCodeRequired();
                    final boolean activationPasswordRequired = activationData.usesActivationPassword();
                    // The user-id rule is read straight from the FlowManager configuration rather
                    // than through AppHelpers.isUserIdRequired().
                    final boolean userIdMandatory = FlowManager.getInstance().getConfiguration().getActivations().isUserIdRequired();
                    String registrationId;
                    if (registrationIdRequired) {
                        registrationId = credentialImage.getRegistrationId();
                    }
                    else {
                        registrationId = null;
                    }
                    String authorizationCode;
                    if (authorizationCodeRequired) {
                        authorizationCode = credentialImage.getAuthorizationCode();
                    }
                    else {
                        authorizationCode = null;
                    }
                    String activationPassword;
                    if (activationPasswordRequired) {
                        activationPassword = credentialImage.getActivationPassword();
                    }
                    else {
                        activationPassword = null;
                    }
                    String userId;
                    if (userIdMandatory) {
                        userId = credentialImage.getUserId();
                    }
                    else {
                        userId = null;
                    }
                    final boolean registrationIdEmpty = AppHelpers.isNullOrEmpty(registrationId);
                    final boolean authorizationCodeEmpty = AppHelpers.isNullOrEmpty(authorizationCode);
                    final boolean activationPasswordEmpty = AppHelpers.isNullOrEmpty(activationPassword);
                    // A value counts as missing only if it is both empty and required. For
                    // example, a required registration id that is absent from the image gives
                    // registrationIdMissing true, and the prompt below marks just that field.
                    final boolean registrationIdMissing = registrationIdEmpty && registrationIdRequired;
                    final boolean authorizationCodeMissing = authorizationCodeEmpty && authorizationCodeRequired;
                    final boolean activationPasswordMissing = activationPasswordEmpty && activationPasswordRequired;
                    // These three are stored under SCANNER even when null. The user id is stored
                    // only when AppHelpers.isNullOrEmpty(userId) is false.
                    ContextDataManager.addSessionContextWithOrigin(registrationId, Type.REGISTRATION_ID, Origin.SCANNER);
                    ContextDataManager.addSessionContextWithOrigin(authorizationCode, Type.AUTHORIZATION_CODE, Origin.SCANNER);
                    ContextDataManager.addSessionContextWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.SCANNER);
                    if (!AppHelpers.isNullOrEmpty(userId)) {
                        ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.SCANNER);
                    }
                    // When nothing is missing, the credentials are saved under UI and the selected
                    // profile before the task starts. The wait message text and its key
                    // "GetActivationDataWaitMessage" are passed to start.
                    if (!registrationIdMissing && !authorizationCodeMissing && !activationPasswordMissing) {
                        this.saveCredentials(registrationId, authorizationCode, activationPassword);
                        final ActivationTask activationTask = new ActivationTask(this.navigator, registrationId, authorizationCode, activationPassword);
                        activationTask.start(ActivationTask.class.getName(), activationData.getLabel("GetActivationDataWaitMessage").getText(), "GetActivationDataWaitMessage");
                        break;
                    }
                    // The three nulls mean the prompt opens with no prefilled values, unlike the
                    // call in activate.
                    this.navigator.show(AppHelpers.onlineActivationScreen(activationData, registrationIdMissing, authorizationCodeMissing, activationPasswordMissing, null, null, null));
                    break;
                }
                // Each typed value overrides and is stored under UI. A field for which AppHelpers.isNullOrEmpty is true
                // falls back to the SCANNER value only, so values stored under AUTOLAUNCH by
                // activate are not consulted here. The values are checked before the task starts.
                case 10: {
                    if (selectedMenuItem == 0) {
                        this.navigateDefault();
                        break;
                    }
                    final BaseActivationFlow activationFlow = (BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep();
                    final ActivationData activationData = ((StandardActivation) activationFlow.activationMethod).getActivationData();
                    // Fields 7, 6, 5 and 4 hold the registration id, authorization code,
                    // activation password and user id.
                    final String registrationIdInput = this.navigator.getField(7);
                    final String authorizationCodeInput = this.navigator.getField(6);
                    final String activationPasswordInput = this.navigator.getField(5);
                    final String userIdInput = this.navigator.getField(4);
                    String registrationId;
                    if (AppHelpers.isNullOrEmpty(registrationIdInput)) {
                        registrationId = (String) ContextDataManager.getSessionContext(Type.REGISTRATION_ID, Origin.SCANNER);
                    }
                    else {
                        registrationId = registrationIdInput;
                        ContextDataManager.addSessionContextWithOrigin(registrationIdInput, Type.REGISTRATION_ID, Origin.UI);
                    }
                    String authorizationCode;
                    if (AppHelpers.isNullOrEmpty(authorizationCodeInput)) {
                        authorizationCode = (String) ContextDataManager.getSessionContext(Type.AUTHORIZATION_CODE, Origin.SCANNER);
                    }
                    else {
                        authorizationCode = authorizationCodeInput;
                        ContextDataManager.addSessionContextWithOrigin(authorizationCodeInput, Type.AUTHORIZATION_CODE, Origin.UI);
                    }
                    String activationPassword;
                    if (AppHelpers.isNullOrEmpty(activationPasswordInput)) {
                        activationPassword = (String) ContextDataManager.getSessionContext(Type.ACTIVATION_PASSWORD, Origin.SCANNER);
                    }
                    else {
                        activationPassword = activationPasswordInput;
                        ContextDataManager.addSessionContextWithOrigin(activationPasswordInput, Type.ACTIVATION_PASSWORD, Origin.UI);
                    }
                    // A typed user id is stored under UI. An empty one leaves the stored user ids
                    // as they are, and the user id is not passed to the task.
                    if (AppHelpers.isNullOrEmpty(userIdInput)) {
                        ContextDataManager.getSessionContext(Type.USER_ID, Origin.SCANNER);
                    }
                    else {
                        ContextDataManager.addSessionContextWithOrigin(userIdInput, Type.USER_ID, Origin.UI);
                    }
                    // validateInputs is not declared in this class. It runs after the UI writes
                    // above, so if it throws, those writes stay but saveCredentials and the task
                    // do not run.
                    validateInputs(registrationId, authorizationCode, activationPassword);
                    this.saveCredentials(registrationId, authorizationCode, activationPassword);
                    final ActivationTask activationTask = new ActivationTask(this.navigator, registrationId, authorizationCode, activationPassword);
                    activationTask.start(ActivationTask.class.getName(), activationData.getLabel("GetActivationDataWaitMessage").getText(), "GetActivationDataWaitMessage");
                    break;
                }
                case 12: {
                    if (selectedMenuItem == 0) {
                        this.navigateDefault();
                        break;
                    }
                    final ActivationData activationData = ((StandardActivation) this.activationMethod).getActivationData();
                    final ErrorMessages errorMessages = ((StandardActivation) this.activationMethod).getExtraActivationData();
                    try {
                        final String fullActivationData = (String) ContextDataManager.getSessionContext(Type.FULL_ACTIVATION_DATA);
                        final ParsedPacket parsedPacket = new ParsedPacket(fullActivationData);
                        // Without a set counter, or when AppHelpers.asksPasswordOnOwnScreen() is false, the full activation is
                        // submitted directly. Otherwise the user id is checked and stored under
                        // UI, and the counter prompt is shown.
                        if (!parsedPacket.isPasswordRequired() || !AppHelpers.asksPasswordOnOwnScreen()) {
                            this.submitFullActivation();
                            break;
                        }
                        final String userId = this.navigator.getField(4);
                        final boolean userIdRequired = AppHelpers.isUserIdRequired();
                        if (AppHelpers.isNullOrEmpty(userId) && userIdRequired) {
                            final String key = "UserIdentifierEmpty";
                            throw new ActivationException(key, errorMessages.getError(key).getText());
                        }
                        // This write also happens when the user id is empty but not required, so
                        // an empty value can be stored under UI.
                        ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.UI);
                        this.navigator.show(AppHelpers.userIdPasswordScreen(errorMessages, userId, parsedPacket.isPasswordRequired(), parsedPacket.getMaxPasswordLength()));
                        break;
                    }
                    catch (final InvalidActivationDataException ex) {
                        throw new ActivationException(AppHelpers.activationDataErrorText(activationData, new ChangeResult(ex.returnCode), 0), ex);
                    }
                }
                case 28: {
                    this.handleActivationRequest(selectedMenuItem);
                    break;
                }
                case 30: {
                    // All six values are read with UI before SCANNER, before the item is examined.
                    // Only item 0 uses them, because submitFormData reads the fields itself.
                    final String serialNumber = (String) ContextDataManager.getFirstSessionContext(Type.SERIAL_NUMBER, new Origin[] { Origin.UI, Origin.SCANNER });
                    final String userId = (String) ContextDataManager.getFirstSessionContext(Type.USER_ID, new Origin[] { Origin.UI, Origin.SCANNER });
                    final String activationCode = (String) ContextDataManager.getFirstSessionContext(Type.ACTIVATION_CODE, new Origin[] { Origin.UI, Origin.SCANNER });
                    final String erc = (String) ContextDataManager.getFirstSessionContext(Type.ERC, new Origin[] { Origin.UI, Origin.SCANNER });
                    final String challenge = (String) ContextDataManager.getFirstSessionContext(Type.CHALLENGE, new Origin[] { Origin.UI, Origin.SCANNER });
                    final String activationPassword = (String) ContextDataManager.getFirstSessionContext(Type.ACTIVATION_PASSWORD, new Origin[] { Origin.UI, Origin.SCANNER });
                    if (selectedMenuItem != 0) {
                        this.submitFormData();
                        break;
                    }
                    final ActivationInfo activationInfo = FlowManager.getInstance().getConfiguration().getActivations();
                    final ActivationData activationData = ((StandardActivation) ((BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activationMethod).getActivationData();
                    // Only the SCANNER origin counts here. A user id typed under UI does not stop
                    // the form from being shown again.
                    final boolean userIdScanned = ContextDataManager.getSessionContext(Type.USER_ID, Origin.SCANNER) != null;
                    final boolean activationPasswordRequired = activationData.usesActivationPassword();
                    final boolean userIdMissing = activationInfo.isUserIdRequired() && !userIdScanned;
                    final boolean pinRequired = activationData.getOfflineData().isPinRequired();
                    // When no activation password, missing user id or PIN remains to be asked,
                    // item 0 leaves through navigateDefault instead of showing the form.
                    if (!activationPasswordRequired && !userIdMissing && !pinRequired) {
                        this.navigateDefault();
                        break;
                    }
                    // substring(3) drops the first three characters, so a 10-character serial
                    // becomes the seven-character suffix that the form's field 9 expects in mode
                    // 9.
                    this.navigator.show(AppHelpers.activationCodesScreen((StandardActivation) this.activationMethod, serialNumber.substring(3), activationCode, activationPassword, userId, erc, challenge, userIdScanned));
                    break;
                }
                case 41: {
                    this.navigateDefault();
                    break;
                }
            }
        }
        catch (final ActivationException ex) {
            // Only the "CameraPermissionRequired" code gets the two-argument dialog with true.
            // What that flag does is decided by AppHelpers.errorDialog.
            if ("CameraPermissionRequired".equals(ex.getCode())) {
                this.navigator.show(AppHelpers.errorDialog(ex, true));
            }
            else {
                this.navigator.show(AppHelpers.errorDialog(ex));
            }
        }
    }

    /**
     * The branches are tested in order and the first match wins. Screen-specific branches come
     * after the flowContinued and finished branches, so those two flags override the current
     * screen.
     */
    @Override
    public final void onBack() {
        try {
            final StandardActivation standardActivation = (StandardActivation) this.activationMethod;
            // An offline flow that has already continued marks the selected profile as not pending
            // and as activated. It saves storage before execute runs again, so the saved state
            // holds even if execute fails.
            if (this.flowContinued && !this.onlineMode) {
                AbstractFlowManager.getInstance().getSelectedProfile().setPending(false);
                AbstractFlowManager.getInstance().getSelectedProfile().setActivated(true);
                AbstractStorageManager.getInstance().save();
                this.execute();
            }
            else if (this.finished) {
                // The view is set and the step cleared before the selection restarts. The finished
                // flag is cleared only afterwards.
                AbstractFlowManager.getInstance().setViewAndClearStep(this.navigator);
                AbstractFlowManager.getInstance().refreshAndStartSelection();
                // The flag is cleared only after refreshAndStartSelection returns, so if the restart throws, it
                // stays set for the next check.
                this.finished = false;
            }
            else if (this.navigator.getScreen() == 11) {
                // Leaving the credential scan clears every session context of every origin before
                // the scan screen is shown again.
                ContextDataManager.clearSessionContexts();
                this.navigator.show(AppHelpers.credentialScanScreen(standardActivation));
            }
            else if (this.navigator.getScreen() == 29 && !this.onlineMode) {
                final ActivationData activationData = standardActivation.getActivationData();
                ParsedPacket parsedPacket;
                try {
                    final String fullActivationData = (String) ContextDataManager.getSessionContext(Type.FULL_ACTIVATION_DATA);
                    parsedPacket = new ParsedPacket(fullActivationData);
                }
                catch (final InvalidActivationDataException ex) {
                    throw new ActivationException(AppHelpers.activationDataErrorText(activationData, new ChangeResult(ex.returnCode), 0), ex);
                }
                // When failed is set by a rejected password in mode 9 or 28, back on this screen
                // does nothing, and the current screen stays.
                if (!this.failed) {
                    final String uiUserId = (String) ContextDataManager.getSessionContext(Type.USER_ID, Origin.UI);
                    final String serverUserId = (String) ContextDataManager.getSessionContext(Type.USER_ID, Origin.SERVER);
                    final String scannedUserId = (String) ContextDataManager.getSessionContext(Type.USER_ID, Origin.SCANNER);
                    // The user-id prompt is shown only when AppHelpers.isUserIdRequired() holds and neither the server
                    // nor the scanner supplied a user id. Any UI value prefills it.
                    if (AppHelpers.isUserIdRequired() && serverUserId == null && scannedUserId == null) {
                        this.navigator.show(AppHelpers.userIdScreen(standardActivation, uiUserId, parsedPacket.isPasswordRequired(), parsedPacket.getMaxPasswordLength(), true));
                    }
                    else if (AppHelpers.asksForCredentials(true)) {
                        this.navigator.show(AppHelpers.onlineActivationScreen(activationData));
                    }
                    else {
                        this.navigateDefault();
                    }
                }
            }
            else if (this.navigator.getScreen() == 28 && !this.onlineMode) {
                if (!this.failed) {
                    // Item 0 reshows the offline form, prefilled from the context with UI read
                    // before SCANNER.
                    this.handleActivationRequest(0);
                }
            }
            else if (this.navigator.getScreen() == 16 && !this.onlineMode) {
                // Leaving the scan confirmation clears all session contexts, so values from the
                // previous scan are not reused by the next one.
                ContextDataManager.clearSessionContexts();
                this.navigator.show(AppHelpers.activationScanScreen(standardActivation));
            }
            else if (this.flowContinued && !AbstractFlowManager.getInstance().resultPending) {
                final boolean licenseRemovalEnabled = standardActivation.getPostActivation().getOnlinePost().isLicenseRemovalEnabled();
                final boolean biometricUsed = AbstractFlowManager.getInstance().getSelectedProfile().isBiometricUsed();
                // With license removal on and no biometric use, the profile is stored and saved
                // before the selection is cleared, and then activation restarts. Otherwise the
                // context is cleared and the main menu is shown.
                if (licenseRemovalEnabled && !biometricUsed) {
                    AbstractStorageManager.getInstance().getState().storeProfile(AbstractFlowManager.getInstance().getSelectedProfile());
                    AbstractStorageManager.getInstance().save();
                    AbstractFlowManager.getInstance().setSelectedProfile(null);
                    this.restartActivation();
                }
                else {
                    this.clearContext();
                    AbstractFlowManager.getInstance().showMainMenu();
                }
            }
            else if (this.navigator.getScreen() != 9 && this.navigator.getScreen() != 15 && !AppHelpers.asksForCredentials(true) && !AppHelpers.offersActivationChoice() && !AbstractFlowManager.getInstance().resultPending) {
                this.exitFlow();
            }
            else {
                super.onBack();
            }
        }
        catch (final ActivationException ex) {
            this.navigator.show(AppHelpers.errorDialog(ex));
        }
    }

    /**
     * Item 0 shows the form prefilled from context, reading UI before SCANNER. Any other item
     * validates the typed password and finishes with the context values. Called from onRequest
     * mode 28 and, with item 0, from onBack.
     */
    private void handleActivationRequest(final int selectedMenuItem) throws ActivationException {
        // Every value is looked up with UI first, then SCANNER, through getFirstSessionContext, so
        // a typed value overrides a scanned one.
        final String serialNumber = (String) ContextDataManager.getFirstSessionContext(Type.SERIAL_NUMBER, new Origin[] { Origin.UI, Origin.SCANNER });
        final String userId = (String) ContextDataManager.getFirstSessionContext(Type.USER_ID, new Origin[] { Origin.UI, Origin.SCANNER });
        final String activationCode = (String) ContextDataManager.getFirstSessionContext(Type.ACTIVATION_CODE, new Origin[] { Origin.UI, Origin.SCANNER });
        String erc = (String) ContextDataManager.getFirstSessionContext(Type.ERC, new Origin[] { Origin.UI, Origin.SCANNER });
        final String challenge = (String) ContextDataManager.getFirstSessionContext(Type.CHALLENGE, new Origin[] { Origin.UI, Origin.SCANNER });
        // Only the ERC is normalised, so "ab12" from the context becomes "AB12". The other values
        // are used exactly as stored.
        if (!AppHelpers.isNullOrEmpty(erc)) {
            erc = erc.toUpperCase();
        }
        if (selectedMenuItem == 0) {
            this.navigator.show(AppHelpers.offlineActivationScreen((StandardActivation) this.activationMethod, serialNumber, activationCode, erc, userId, challenge));
        }
        else {
            // The password and its confirmation come from fields 2 and 14 of the screen being
            // submitted, not from the context.
            final String password = this.navigator.getField(2);
            final String passwordConfirmation = this.navigator.getField(14);
            final ParsedPacket activeToken = AbstractStorageManager.getActiveToken();
            final ErrorMessages errorMessages = ((StandardActivation) this.activationMethod).getExtraActivationData();
            // failed is reset before validation and set only when validatePassword throws. The
            // exception is then rethrown to onRequest's handler.
            this.failed = false;
            try {
                ActivationHelper.validatePassword(activeToken, password, passwordConfirmation, errorMessages);
            }
            catch (final ActivationException ex) {
                this.failed = true;
                throw ex;
            }
            this.finishActivation(serialNumber, password, passwordConfirmation, userId, activationCode, erc, challenge);
        }
    }

    /**
     * continueFlow runs only when activateWithCode returns normally.
     */
    private void finishActivation(final String serialNumber, final String password, final String passwordConfirmation, final String userId, final String activationCode, final String erc, final String challenge) throws ActivationException {
        // Only the serial, password, user id, activation code and ERC are passed to
        // activateWithCode.
        TokenActivator.activateWithCode(serialNumber, password, userId, activationCode, erc);
        this.continueFlow();
    }

    /**
     * Each of six fields follows one rule: a typed value for which AppHelpers.isNullOrEmpty is
     * false is stored under UI and used, and an empty one is replaced by the SCANNER value without
     * any write. For example, an empty field 9 after a scan uses the scanned serial. A typed ERC
     * is upper-cased before storing, while a scanned ERC is used as stored. The password and its
     * confirmation are passed as typed and never stored. continueFlow runs only if
     * activateWithSerial returns normally.
     */
    private void submitFormData() throws ActivationException {
        String serialNumber = this.navigator.getField(9);
        String activationCode = this.navigator.getField(3);
        String activationPassword = this.navigator.getField(5);
        String userId = this.navigator.getField(4);
        String erc = this.navigator.getField(8);
        String challenge = this.navigator.getField(11);
        final String password = this.navigator.getField(2);
        final String passwordConfirmation = this.navigator.getField(14);
        if (!AppHelpers.isNullOrEmpty(serialNumber)) {
            ContextDataManager.addSessionContextWithOrigin(serialNumber, Type.SERIAL_NUMBER, Origin.UI);
        }
        else {
            serialNumber = (String) ContextDataManager.getSessionContext(Type.SERIAL_NUMBER, Origin.SCANNER);
        }
        if (!AppHelpers.isNullOrEmpty(activationCode)) {
            ContextDataManager.addSessionContextWithOrigin(activationCode, Type.ACTIVATION_CODE, Origin.UI);
        }
        else {
            activationCode = (String) ContextDataManager.getSessionContext(Type.ACTIVATION_CODE, Origin.SCANNER);
        }
        if (!AppHelpers.isNullOrEmpty(activationPassword)) {
            ContextDataManager.addSessionContextWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.UI);
        }
        else {
            activationPassword = (String) ContextDataManager.getSessionContext(Type.ACTIVATION_PASSWORD, Origin.SCANNER);
        }
        if (!AppHelpers.isNullOrEmpty(userId)) {
            ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.UI);
        }
        else {
            userId = (String) ContextDataManager.getSessionContext(Type.USER_ID, Origin.SCANNER);
        }
        if (!AppHelpers.isNullOrEmpty(erc)) {
            erc = erc.toUpperCase();
            ContextDataManager.addSessionContextWithOrigin(erc, Type.ERC, Origin.UI);
        }
        else {
            erc = (String) ContextDataManager.getSessionContext(Type.ERC, Origin.SCANNER);
        }
        if (!AppHelpers.isNullOrEmpty(challenge)) {
            ContextDataManager.addSessionContextWithOrigin(challenge, Type.CHALLENGE, Origin.UI);
        }
        else {
            challenge = (String) ContextDataManager.getSessionContext(Type.CHALLENGE, Origin.SCANNER);
        }
        TokenActivator.activateWithSerial(serialNumber, activationCode, activationPassword, userId, erc, challenge, password, passwordConfirmation);
        this.continueFlow();
    }

    /**
     * A typed user id falls back to the SERVER value only. AppHelpers.usesAdvancedOnlineActivation() chooses between registration
     * submission and OTP activation, and the OTP path also takes the stored activation password
     * and client nonce.
     */
    public final void submitFullActivation() throws ActivationException {
        // The password and confirmation come from fields 2 and 14. The user id comes from field 4.
        String userId = this.navigator.getField(4);
        final String password = this.navigator.getField(2);
        final String passwordConfirmation = this.navigator.getField(14);
        if (AppHelpers.isNullOrEmpty(userId)) {
            userId = (String) ContextDataManager.getSessionContext(Type.USER_ID, Origin.SERVER);
        }
        // FULL_ACTIVATION_DATA and ERC are read with no origin argument. Which origin is returned
        // is up to ContextDataManager.
        final String fullActivationData = (String) ContextDataManager.getSessionContext(Type.FULL_ACTIVATION_DATA);
        final String erc = (String) ContextDataManager.getSessionContext(Type.ERC);
        if (AppHelpers.usesAdvancedOnlineActivation()) {
            ContextDataManager.getSessionContext(Type.DSAPP_ENCRYPTED_SERVER_NONCE);
            ContextDataManager.getSessionContext(Type.DSAPP_CLIENT_INITIAL_VECTOR);
            ActivationMessages.submitRegistration(password, passwordConfirmation, userId, fullActivationData, erc);
        }
        else {
            TokenActivator.activateWithOtp(password, passwordConfirmation, userId, fullActivationData, erc, (String) ContextDataManager.getSessionContext(Type.ACTIVATION_PASSWORD), (String) ContextDataManager.getSessionContext(Type.CLIENT_NONCE));
        }
        // continueFlow runs after either path, but only if the chosen submission returns normally.
        this.continueFlow();
    }

    /**
     * Entry point for externally supplied credentials, and prepareSession runs first. Values for
     * which AppHelpers.isNullOrEmpty is false are stored under AUTOLAUNCH. The missing rules match mode 11, but the
     * prompt receives the supplied values as prefill.
     */
    @Override
    public final void activate(final String registrationId, final String authorizationCode, final String activationPassword, final String userId) {
        // prepareSession runs before any context write, so the AUTOLAUNCH values below are written
        // to the session it sets up.
        this.prepareSession();
        final ActivationData activationData = ((StandardActivation) this.activationMethod).getActivationData();
        final boolean registrationIdRequired = activationData.getOnlineData().isIdentifierRequired();
        final boolean authorizationCodeRequired = activationData.getOnlineData().isAuthorizationCodeRequired();
        final boolean activationPasswordRequired = activationData.usesActivationPassword();
        final boolean registrationIdEmpty = AppHelpers.isNullOrEmpty(registrationId);
        final boolean authorizationCodeEmpty = AppHelpers.isNullOrEmpty(authorizationCode);
        final boolean activationPasswordEmpty = AppHelpers.isNullOrEmpty(activationPassword);
        final boolean userIdEmpty = AppHelpers.isNullOrEmpty(userId);
        final boolean registrationIdMissing = registrationIdEmpty && registrationIdRequired;
        final boolean authorizationCodeMissing = authorizationCodeEmpty && authorizationCodeRequired;
        final boolean activationPasswordMissing = activationPasswordEmpty && activationPasswordRequired;
        // Each of the four values is written only when AppHelpers.isNullOrEmpty is false. The user
        // id is stored but takes no part in the missing test.
        if (!registrationIdEmpty) {
            ContextDataManager.addSessionContextWithOrigin(registrationId, Type.REGISTRATION_ID, Origin.AUTOLAUNCH);
        }
        if (!authorizationCodeEmpty) {
            ContextDataManager.addSessionContextWithOrigin(authorizationCode, Type.AUTHORIZATION_CODE, Origin.AUTOLAUNCH);
        }
        if (!activationPasswordEmpty) {
            ContextDataManager.addSessionContextWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.AUTOLAUNCH);
        }
        if (!userIdEmpty) {
            ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.AUTOLAUNCH);
        }
        // Unlike mode 11, saveCredentials is not called before the task starts here. The profile's
        // registration id and the UI-origin entries are left unchanged.
        if (!registrationIdMissing && !authorizationCodeMissing && !activationPasswordMissing) {
            final ActivationTask activationTask = new ActivationTask(this.navigator, registrationId, authorizationCode, activationPassword);
            activationTask.start(ActivationTask.class.getName(), activationData.getLabel("GetActivationDataWaitMessage").getText(), "GetActivationDataWaitMessage");
        }
        else {
            // The supplied values are passed as prefill. For example, a given registration id with
            // a missing required authorization code opens with the id filled in and only the code
            // marked missing.
            this.navigator.show(AppHelpers.onlineActivationScreen(activationData, registrationIdMissing, authorizationCodeMissing, activationPasswordMissing, registrationId, authorizationCode, activationPassword));
        }
    }

    /**
     * prepareSession runs first. The offline form is then shown prefilled with the given values,
     * and nothing is checked or stored until it is submitted.
     */
    public final void activateWithCodes(final String serialNumber, final String activationCode, final String erc, final String userId, final String challenge) {
        this.prepareSession();
        this.navigator.show(AppHelpers.offlineActivationScreen((StandardActivation) this.activationMethod, serialNumber, activationCode, erc, userId, challenge));
    }

    /**
     * updateRegistrationFlag runs before the branches read the result. A registered result goes to a
     * status when AppHelpers.asksForCredentials(true) holds, with flow-info mode 1 getting the same status that onBack
     * shows for mode 11; otherwise it starts an ActivationTask with no credentials. An
     * offline activation is handled by input type 0 (manual) first, then camera availability (scan), and
     * finally an empty form with the user-id flag false.
     */
    @Override
    protected final void startSelectedMethod() {
        // The registration flag is updated before any screen is chosen. buildMessage later reads
        // that flag from the selected profile.
        this.updateRegistrationFlag();
        final StandardActivation standardActivation = (StandardActivation) this.activationMethod;
        final ActivationData activationData = standardActivation.getActivationData();
        if (activationData.isOnline()) {
            if (AppHelpers.asksForCredentials(true)) {
                // Online input type 1 starts with the credential scan, and any other type starts
                // with the typed credential form.
                if (activationData.getOnlineData().getInputType() == 1) {
                    this.navigator.show(AppHelpers.credentialScanScreen(standardActivation));
                }
                else {
                    this.navigator.show(AppHelpers.onlineActivationScreen(activationData));
                }
            }
            else {
                // The task starts with three null credentials, so no registration id,
                // authorization code or activation password is sent from this step.
                final ActivationTask activationTask = new ActivationTask(this.navigator, null, null, null);
                activationTask.start(ActivationTask.class.getName(), activationData.getLabel("GetActivationDataWaitMessage").getText(), "GetActivationDataWaitMessage");
            }
        }
        else if (activationData.getOfflineData().getInputType() == 0) {
            this.navigator.show(AppHelpers.offlineActivationScreen(standardActivation));
        }
        else if (AbstractFlowManager.getInstance().hasCamera()) {
            this.navigator.show(AppHelpers.activationScanScreen(standardActivation));
        }
        else {
            this.navigator.show(AppHelpers.activationCodesScreen(standardActivation, null, null, null, null, null, null, false));
        }
    }

    /**
     * When AppHelpers.usesDerivationCode() holds, the derivation code is built from the password
     * in field 2 and a challenge. Otherwise the base class supplies the parameters.
     */
    @Override
    protected final String[] getProcessingParams() throws ActivationException {
        if (AppHelpers.usesDerivationCode()) {
            final String password = this.navigator.getField(2);
            String challenge;
            // Only a null field falls back to the context, not an empty one. The lookup order is
            // SERVER, then UI, then SCANNER, which puts the server's challenge ahead of typed or
            // scanned ones.
            if ((challenge = this.navigator.getField(11)) == null) {
                challenge = (String) ContextDataManager.getFirstSessionContext(Type.CHALLENGE, new Origin[] { Origin.SERVER, Origin.UI, Origin.SCANNER });
            }
            // The array has two slots, and only the first is filled with the derivation code.
            final String[] params = new String[2];
            params[0] = AppHelpers.generateDerivationCode(password, challenge);
            return params;
        }
        return super.getProcessingParams();
    }

    @Override
    protected final MessageTemplate buildMessage(final String otp, final String challenge) {
        // The OTP and challenge are forwarded together with the initial vector and encrypted
        // server nonce held in session context. The selected profile's registration flag, set by
        // updateRegistrationFlag, is also passed.
        return TokenActivator.buildMessageTemplate(otp, challenge, (String) ContextDataManager.getSessionContext(Type.DSAPP_CLIENT_INITIAL_VECTOR), (String) ContextDataManager.getSessionContext(Type.DSAPP_ENCRYPTED_SERVER_NONCE), AbstractFlowManager.getInstance().getSelectedProfile().getRegistrationFlag());
    }

    /**
     * The body is empty, so finishing this step performs no action in this class.
     */
    @Override
    public final void finishStep() {
    }

    /**
     * AppHelpers.offersActivationChoice() takes precedence and clears context before showing its status. A null active token, or
     * one that is neither type one nor type three, exits the flow.
     */
    private void navigateDefault() {
        // The token is read before the choice test but is used only by the second branch. A null
        // token falls through to exitFlow.
        final ParsedPacket activeToken = AbstractStorageManager.getActiveToken();
        if (AppHelpers.offersActivationChoice()) {
            ContextDataManager.clearSessionContexts();
            this.navigator.show(AppHelpers.activationMethodsScreen());
        }
        else if (activeToken != null && activeToken.isTypeOneOrThree()) {
            this.clearContext();
            AbstractFlowManager.getInstance().resumeFlow();
        }
        else {
            this.exitFlow();
        }
    }

    /**
     * Keeps the registration id in the selected instance, for the requests that follow, and the
     * authorization code and activation password in the session context.
     */
    private void saveCredentials(final String registrationId, final String authorizationCode, final String activationPassword) {
        // All three values are written even when null. Values that came from a scan in mode 11 are
        // therefore also stored under the UI origin.
        AbstractFlowManager.getInstance().getSelectedProfile().setRegistrationId(registrationId);
        ContextDataManager.addSessionContextWithOrigin(authorizationCode, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.UI);
        ContextDataManager.addSessionContextWithOrigin(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI);
    }

    /** Nothing is left to activate with: the application closes, as the license flow does. */
    private void exitFlow() {
        // The navigator closes the whole application rather than returning to an earlier screen.
        this.navigator.closeApplication();
    }

    /** Starts the activation again for the new instance that the next selection creates. */
    private void restartActivation() {
        // execute is called again on this step. Before this, onBack has cleared the selected
        // profile, so a new one is chosen during the restart.
        this.execute();
    }
}
