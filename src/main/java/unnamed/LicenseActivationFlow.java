package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

import java.util.List;

/**
 * Activation flow for a license. It creates and selects a LicenseInstance, collects the
 * registration id, authorization code and passphrase, and runs the license and instance activation
 * tasks. The next screen is chosen from navigator.getScreen(). activateInstance, onAction,
 * onBack and onRequest catch ActivationException and show AppHelpers.errorDialog(error) instead of passing it
 * on. handleInstance, activateWithUserId and activate throw it to their caller.
 */
public final class LicenseActivationFlow extends BaseActivationFlow {
    public LicenseActivationFlow(ProtocolHandler navigator) {
        super(navigator);
        // failed starts false. Screen 37 in onBack runs its removal or next-license branch
        // only while it stays false.
        failed = false;
    }

    /**
     * creating a new license to activate
     */
    public final void activateInstance(ActivationMessage message) {
        // The new instance is marked primary, made the selected profile and saved before
        // handleInstance runs. Later steps read it through getSelectedProfile(): startInstanceWait
        // uses its registration id, and buildMessageTemplate and finishStep also use it. If
        // handleInstance throws, the saved entry stays in the registry.
        try {
            LicenseInstance reg = new LicenseInstance();
            reg.setPrimary(true);

            // The label comes from AppHelpers.getNextInstanceName() or AppHelpers.getFirstInstanceName(), chosen by AppHelpers.hasActivatedInstance(). Every fresh LicenseInstance in
            // this class follows the same pattern.
            if (AppHelpers.hasActivatedInstance()) {
                reg.setName(AppHelpers.getNextInstanceName());
            } else {
                reg.setName(AppHelpers.getFirstInstanceName());
            }

            AbstractFlowManager.getInstance().setSelectedProfile(reg);
            AbstractStorageManager.getInstance().getState().storeProfile(reg);
            AbstractStorageManager.getInstance().save();

            // activate instance associated to the license
            handleInstance(message);
        } catch (ActivationException error) {
            navigator.show(AppHelpers.errorDialog(error));
        }
    }

    /**
     * While biometricPending is set, every action goes to the base flow. Otherwise only screens
     * 38, 34 and 33 react, and actions on any other screen are ignored.
     */
    @Override
    public final void onAction(int action) {
        LicenseInstance req;
        try {
            if (biometricPending) {
                super.onAction(action);
            } else if (navigator.getScreen() == 38 ||
                    navigator.getScreen() == 34 ||
                    navigator.getScreen() == 33) {
                if (action == 17) {
                    // Action 17 resumes instance activation with the message that handleInstance
                    // stored under LICENSE_ACTIVATION_MESSAGE before it showed the replace prompt.
                    startInstanceWait((ActivationMessage) ContextDataManager.getSessionContext(Type.LICENSE_ACTIVATION_MESSAGE));
                } else if (AppHelpers.hasActivatedInstance()) {
                    // remove the selected license
                    req = AbstractFlowManager.getInstance().getSelectedProfile();
                    // The profile is removed and the removal saved before the selection is
                    // cleared, because removeInstance is given the selected reference.
                    AbstractStorageManager.getInstance().getState().removeInstance(req);
                    AbstractStorageManager.getInstance().save();
                    AbstractFlowManager.getInstance().setSelectedProfile(null);
                    clearContext();
                    AbstractFlowManager.getInstance().showMainMenu();
                } else {
                    resetActivation();
                }
            }
        } catch (ActivationException error) {
            navigator.show(AppHelpers.errorDialog(error));
        }
    }

    /**
     * finished takes precedence over biometricPending. The current screen picks the branch only
     * when neither flag is set, and any screen not listed falls back to the base class.
     */
    @Override
    public final void onBack() {
        DeviceRegistry regDB;
        LicenseInstance selectedProfile;

        try {
            AbstractStorageManager storageManager = AbstractStorageManager.getInstance();
            AbstractFlowManager flowManager = AbstractFlowManager.getInstance();
            selectedProfile = flowManager.getSelectedProfile();
            regDB = storageManager.getState();

            if (finished) {
                AbstractFlowManager.getInstance().setViewAndClearStep(navigator);
                AbstractFlowManager.getInstance().refreshAndStartSelection();
                finished = false;
            } else if (biometricPending) {
                // The flag is cleared first, so a later onBack does not take this branch
                // again. The profile goes from pending to verified and is saved before
                // continueFlow.
                biometricPending = false;
                selectedProfile.setPending(false);
                selectedProfile.setActivated(true);
                storageManager.save();
                continueFlow();
            } else {
                switch (navigator.getScreen()) {
                    case 33:
                        LicenseActivation activation = ((MultiDeviceActivation) activationMethod).getLicenseActivation();
                        navigator.show(AppHelpers.licenseScanScreen(activation));
                        break;
                    case 34:
                        activation = ((MultiDeviceActivation) activationMethod).getLicenseActivation();
                        navigator.show(AppHelpers.licenseResponseScreen(activation));
                        break;
                    case 36:
                        // Screen 36 drops the current profile. With AppHelpers.hasActivatedInstance() set, the flow resumes.
                        // Otherwise a fresh primary profile replaces the dropped one, and AppHelpers.offersActivationChoice()
                        // picks the screen from AppHelpers.activationMethodsScreen() or the one from AppHelpers.licenseResponseScreen(activation).
                        regDB.removeInstance(selectedProfile);

                        storageManager.save();
                        flowManager.setSelectedProfile(null);

                        if (AppHelpers.hasActivatedInstance()) {
                            clearContext();
                            flowManager.showMainMenu();
                        } else {

                            selectedProfile = new LicenseInstance();
                            if (AppHelpers.hasActivatedInstance()) {
                                selectedProfile.setName(AppHelpers.getNextInstanceName());
                            } else {
                                selectedProfile.setName(AppHelpers.getFirstInstanceName());
                            }
                            selectedProfile.setPrimary(true);

                            regDB.storeProfile(selectedProfile);
                            storageManager.save();
                            flowManager.setSelectedProfile(selectedProfile);
                            // remove from context any value provided by the user
                            ContextDataManager.clearSessionContexts();

                            if (AppHelpers.offersActivationChoice()) {
                                navigator.show(AppHelpers.activationMethodsScreen());
                            } else {
                                activation = ((MultiDeviceActivation) activationMethod).getLicenseActivation();
                                navigator.show(AppHelpers.licenseResponseScreen(activation));
                            }
                        }
                        break;
                    case 37:
                        // Only the first registry entry's packet decides this branch, so the
                        // registry must hold at least one entry here. A locked packet discards
                        // every entry and finishes the navigator.
                        if (AbstractStorageManager.getTokenFor((LicenseInstance) regDB.getInstances().get(0)).isLocked()) {
                            regDB.getInstances().clear();
                            storageManager.save();
                            navigator.closeApplication();
                        } else if (!failed) {
                            PostActivation messages = ((MultiDeviceActivation) activationMethod).getPostActivation();
                            boolean activated = AbstractFlowManager.getInstance().getSelectedProfile().isActivated();
                            boolean removeLicense = messages.getOnlinePost().isLicenseRemovalEnabled();
                            // The flow manager's current step is cast to this class, and its
                            // previousProfile, not this instance's, decides the branch below.
                            LicenseActivationFlow flow = (LicenseActivationFlow) flowManager.getCurrentStep();

                            // When license removal is enabled and the profile is not yet
                            // activated, the profile is removed and deselected. Otherwise
                            // finishStep drops any other entry with the same serial number.
                            if (removeLicense && !activated) {
                                regDB.removeInstance(flowManager.getSelectedProfile());
                                storageManager.save();
                                flowManager.setSelectedProfile(null);
                            } else {
                                flow.finishStep();
                            }

                            // A fresh primary profile is created only when AppHelpers.hasActivatedInstance() is false and the
                            // flow has no previousProfile. Otherwise the context is cleared and the
                            // flow resumes without a dialog.
                            if (!AppHelpers.hasActivatedInstance() && flow.previousProfile == null) {
                                selectedProfile = new LicenseInstance();
                                selectedProfile.setPrimary(true);
                                if (AppHelpers.hasActivatedInstance()) {
                                    selectedProfile.setName(AppHelpers.getNextInstanceName());
                                } else {
                                    selectedProfile.setName(AppHelpers.getFirstInstanceName());
                                }
                                regDB.storeProfile(selectedProfile);
                                storageManager.save();
                                flowManager.setSelectedProfile(selectedProfile);
                                // remove from context any value provided by the user
                                ContextDataManager.clearSessionContexts();

                                if (AppHelpers.offersActivationChoice()) {
                                    navigator.show(AppHelpers.activationMethodsScreen());
                                } else {
                                    activation = ((MultiDeviceActivation) activationMethod).getLicenseActivation();
                                    navigator.show(AppHelpers.licenseResponseScreen(activation));
                                }
                            } else {
                                clearContext();
                                flowManager.showMainMenu();
                            }
                        }
                        break;
                    case 38:
                        // Screen 38 removes the profile and clears the context. It then hands over
                        // to a new SecureChannelMessageState and shows the screen from AppHelpers.secureChannelScanScreen().
                        regDB.removeInstance(selectedProfile);

                        storageManager.save();
                        flowManager.setSelectedProfile(null);
                        clearContext();

                        AbstractFlowManager.getInstance().setCurrentStep(new SecureChannelMessageState(navigator));
                        navigator.show(AppHelpers.secureChannelScanScreen());
                        break;
                    default:
                        super.onBack();
                        break;
                }
            }
        } catch (ActivationException error) {
            navigator.show(AppHelpers.errorDialog(error));
        }
    }

    /**
     * onRequest
     * handles an action on the current screen
     */
    @Override
    protected final void onRequest(int action) {
        // Screens 32 to 37 treat action 0 as cancel and go through resetActivation. Screen 41
        // resets whatever the action is, and screen 21 passes the action to selectItem. Any other
        // screen ignores the action.
        ActivationMessage msgLicense;

        try {
            switch (navigator.getScreen()) {
                case 21:
                    selectItem(action);
                    break;

                case 32: {
                    if (action == 0) {
                        resetActivation();
                        break;
                    }

                    // get license activation
                    LicenseActivation license = ((MultiDeviceActivation) activationMethod).getLicenseActivation();

                    // Fields 7, 6 and 5 feed regData, authData and passphrase. Where AppHelpers.isNullOrEmpty(...)
                    // holds for a field, the context value under the matching Type replaces it.
                    String regData = navigator.getField(7);
                    String authData = navigator.getField(6);
                    String passphrase = navigator.getField(5);

                    if (AppHelpers.isNullOrEmpty(regData))
                        regData = (String) ContextDataManager.getSessionContext(Type.REGISTRATION_ID);
                    if (AppHelpers.isNullOrEmpty(authData))
                        authData = (String) ContextDataManager.getSessionContext(Type.AUTHORIZATION_CODE);
                    if (AppHelpers.isNullOrEmpty(passphrase))
                        passphrase = (String) ContextDataManager.getSessionContext(Type.ACTIVATION_PASSWORD);

                    // The values are saved after any context fallback has been applied, and before
                    // the task starts.
                    saveActivationData(regData, authData, passphrase);

                    // waiting box shown while activating the license
                    LicenseActivationTask task = new LicenseActivationTask(navigator, regData, authData, passphrase);
                    String msg = license.getLabel("GetLicenseActivationWaitMessage").getText();
                    task.start(LicenseActivationTask.class.getName(), msg, "GetLicenseActivationWaitMessage");
                    break;
                }

                case 33: {
                    if (action == 0) {
                        resetActivation();
                        break;
                    }

                    // Here currentStep is read from the flow manager's current step, not from this
                    // instance.
                    BaseActivationFlow flow = (BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep();
                    // get license activation values
                    LicenseActivation license = ((MultiDeviceActivation) flow.activationMethod).getLicenseActivation();
                    CredentialImage image;
                    try {
                        // analyze image to extract values
                        image = AppHelpers.parseCredentialImage(navigator.getField(12));
                    } catch (CredentialImageException error) {
                        String exceptionMsg = license.getError("CredentialMessageImageNotValid").getText();
                        throw new ActivationException("CredentialMessageImageNotValid", exceptionMsg);
                    }

                    // if any license activation policy
                    boolean isRegistration = license.getOnlineLicense().isRegistrationIdRequired();
                    boolean isAuthorization = license.getOnlineLicense().isAuthorizationCodeRequired();
                    boolean isLocalPassword = license.isPasswordRequired();
                    boolean userIdenitifer = FlowManager.getConfiguration().getActivations().isUserIdRequired();

                    String regData, authData, passphrase, userId = null;
                    boolean setRegDataValue, setAuthDataValue, setPassPhraseValue;

                    // Only the values the policy requires are read from the image; the others stay
                    // null.
                    regData = (isRegistration) ? image.getRegistrationId() : null;
                    authData = (isAuthorization) ? image.getAuthorizationCode() : null;
                    passphrase = (isLocalPassword) ? image.getActivationPassword() : null;
                    if (userIdenitifer) userId = image.getUserId();

                    // A flag is true only when the value is required and AppHelpers.isNullOrEmpty(value) holds. For
                    // example, registration required and AppHelpers.isNullOrEmpty(regData) true give setRegDataValue
                    // true, and the entry screen flags only that field.
                    setRegDataValue = (AppHelpers.isNullOrEmpty(regData)) ? isRegistration : false;
                    setAuthDataValue = (AppHelpers.isNullOrEmpty(authData)) ? isAuthorization : false;
                    setPassPhraseValue = (AppHelpers.isNullOrEmpty(passphrase)) ? isLocalPassword : false;

                    // a required value is missing from the image
                    boolean missingValues = setRegDataValue || setAuthDataValue || setPassPhraseValue;

                    // All three values are stored with Origin.SCANNER, including the nulls for
                    // values the policy does not require. The user id is stored only when
                    // AppHelpers.isNullOrEmpty(userId) is false.
                    ContextDataManager.addSessionContextWithOrigin(regData, Type.REGISTRATION_ID, Origin.SCANNER);
                    ContextDataManager.addSessionContextWithOrigin(authData, Type.AUTHORIZATION_CODE, Origin.SCANNER);
                    ContextDataManager.addSessionContextWithOrigin(passphrase, Type.ACTIVATION_PASSWORD, Origin.SCANNER);
                    if (!AppHelpers.isNullOrEmpty(userId))
                        ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.SCANNER);

                    // Activation starts only when no required value is flagged. Otherwise the
                    // entry screen from AppHelpers.licenseActivationScreen(license, ...) asks for the flagged values.
                    if (!missingValues) {
                        saveActivationData(regData, authData, passphrase);

                        // waiting box shown while activating the license
                        LicenseActivationTask task = new LicenseActivationTask(navigator, regData, authData, passphrase);
                        String msg = license.getLabel("GetLicenseActivationWaitMessage").getText();
                        task.start(LicenseActivationTask.class.getName(), msg, "GetLicenseActivationWaitMessage");
                    } else
                        navigator.show(AppHelpers.licenseActivationScreen(license,
                                setRegDataValue, setAuthDataValue, setPassPhraseValue));
                    break;
                }

                case 34: {
                    if (action == 0) {
                        resetActivation();
                        break;
                    }

                    String result = navigator.getField(12);
                    // check if the result value is an activation response
                    ActivationResponse response = AppHelpers.parseActivationMessage(result);
                    // Status 0 continues with handleInstance. Any other status throws an error
                    // built with byte 0 from the license activation; screen 36 uses byte 1 with
                    // the instance activation.
                    if (response.getStatus() == 0) {
                        handleInstance(response.getActivationMessage());
                    } else {
                        LicenseActivation license = ((MultiDeviceActivation) activationMethod).getLicenseActivation();
                        throw new ActivationException(AppHelpers.invalidMessageText(license,
                                response.getStatus(), (byte) 0));
                    }
                    break;
                }

                case 35: {
                    if (action == 0) {
                        resetActivation();
                        break;
                    }

                    InstanceActivation instance = ((MultiDeviceActivation) activationMethod).getInstanceActivation();
                    // Screen 35 only moves on to the screen built from the instance activation.
                    navigator.show(AppHelpers.instanceResponseScreen(instance));
                    break;
                }

                case 36: {
                    if (action == 0) {
                        resetActivation();
                        break;
                    }

                    String result = navigator.getField(12);
                    // check if the result value is an activation message
                    ActivationResponse response = AppHelpers.parseActivationMessage(result);

                    // A non-zero status throws before anything is stored in the context.
                    if (response.getStatus() != 0) {
                        InstanceActivation activation = ((MultiDeviceActivation) activationMethod).getInstanceActivation();
                        throw new ActivationException(AppHelpers.invalidMessageText(activation,
                                response.getStatus(), (byte) 1));
                    }
                    // challenge is passed as null, so the challenge check in
                    // activateWithUserId depends on AppHelpers.needsActivationChallenge() and AppHelpers.isNullOrEmpty(null).
                    activateWithUserId(response.getActivationMessage(), null);
                    break;
                }

                case 37: {
                    if (action == 0) {
                        resetActivation();
                        break;
                    }

                    // Get the user password, if any
                    String userPassword = navigator.getField(2);

                    // Get the password confirmation, if any
                    String passwordConfirmation = null;

                    // passwordConfirmation stays null unless geolocation is enabled in the application
                    // settings.
                    if (FlowManager.getConfiguration().getGeneral().isGeolocationEnabled()) {
                        if (!AppHelpers.skipsPasswordConfirmation())
                            passwordConfirmation = navigator.getField(14);
                        else
                            passwordConfirmation = userPassword;
                    }

                    // Get challenge
                    String dpmChallenge = navigator.getField(11);

                    // Get user ID
                    String userId = navigator.getField(4);

                    // Only null fields fall back to the context; a non-null field is kept as read.
                    if (dpmChallenge == null)
                        dpmChallenge = (String) ContextDataManager.getSessionContext(Type.CHALLENGE);
                    if (userId == null)
                        userId = (String) ContextDataManager.getSessionContext(Type.USER_ID);

                    ErrorMessages errors = ((MultiDeviceActivation) activationMethod).getExtraActivationData();
                    PostActivation process = ((MultiDeviceActivation) activationMethod).getPostActivation();

                    // With AppHelpers.isUserIdRequired() set, a user id for which AppHelpers.isNullOrEmpty holds stops activation with
                    // UserIdentifierEmpty.
                    if (AppHelpers.isUserIdRequired() && AppHelpers.isNullOrEmpty(userId)) {
                        String exceptionMsg = errors.getError("UserIdentifierEmpty").getText();
                        throw new ActivationException("UserIdentifierEmpty", exceptionMsg);
                    }

                    ActivationInfo activationInfo = FlowManager.getConfiguration().getActivations();

                    // if a password is required and there is no value available
                    boolean setPasswordWithChallenge = (TokenActivator.isPasswordRequired(
                            AbstractStorageManager.getActiveToken()) &&
                            userPassword == null && !AppHelpers.usesBiometrics()) ? true : false;
                    // A required password was not entered (field 2 null), AppHelpers.usesBiometrics() is false and the
                    // prompt is enabled. In that case the challenge and user id are kept in the
                    // context and the password screen is shown. In every other case activation
                    // runs, even without a password.
                    if (setPasswordWithChallenge && activationInfo.isPasswordPromptEnabled()) {
                        if (!AppHelpers.isNullOrEmpty(dpmChallenge))
                            ContextDataManager.addSessionContext(dpmChallenge, Type.CHALLENGE);
                        if (!AppHelpers.isNullOrEmpty(userId))
                            ContextDataManager.addSessionContext(userId, Type.USER_ID);

                        navigator.show(AppHelpers.instanceCredentialsScreen(errors, process,
                                true, false, false));
                    } else {
                        try {
                            // This is the message that activateWithUserId stored under
                            // INSTANCE_ACTIVATION_MESSAGE before it showed the prompt.
                            msgLicense = (ActivationMessage) ContextDataManager.getSessionContext(Type.INSTANCE_ACTIVATION_MESSAGE);
                            TokenActivator.activateWithSession((MultiDeviceActivation) activationMethod,
                                    msgLicense, userPassword, passwordConfirmation, userId);
                            continueFlow();
                        } catch (BiometricCancelledException e) {
                            onBack();
                        }
                    }
                    break;
                }

                case 41:
                    resetActivation();
                    break;
                default:
                    break;
            }
        } catch (ActivationException error) {
            if ("CameraPermissionRequired".equals(error.getCode())) {
                navigator.show(AppHelpers.errorDialog(error, true));
            } else {
                navigator.show(AppHelpers.errorDialog(error));
            }
        }
    }


    /**
     * A serial number already in use goes to the replace prompt only when replacing is allowed.
     * The message is then stored in the context, so action 17 in onAction can resume it. A new
     * serial number is activated when AppHelpers.allowsMultipleInstances() holds or AppHelpers.getInstanceCount() is at most 1. For example, AppHelpers.allowsMultipleInstances() false
     * with AppHelpers.getInstanceCount() returning 2 throws MultiInstanceNotPermitted.
     */
    public final void handleInstance(ActivationMessage message) throws ActivationException {
        // Get license activation
        LicenseActivation activation = ((MultiDeviceActivation) activationMethod).getLicenseActivation();

        if (ActivationHelper.isSerialInUse(message.serialNumber)) {
            ActivationInfo activationInfo = FlowManager.getConfiguration().getActivations();
            if (activationInfo.isReplaceInstanceAllowed()) {
                ContextDataManager.addSessionContext(message, Type.LICENSE_ACTIVATION_MESSAGE);
                navigator.show(AppHelpers.replaceInstancePrompt(activation));
            } else {
                String exceptionMsg = activation.getError("ReplaceInstanceNotPermitted").getText();
                throw new ActivationException("ReplaceInstanceNotPermitted", exceptionMsg);
            }
        } else {
            boolean validLicense = AppHelpers.allowsMultipleInstances() ||
                    (!AppHelpers.allowsMultipleInstances() && AppHelpers.getInstanceCount() <= 1);
            if (validLicense) {
                startInstanceWait(message);
            } else {
                String exceptionMsg = activation.getError("MultiInstanceNotPermitted").getText();
                throw new ActivationException("MultiInstanceNotPermitted", exceptionMsg);
            }
        }
    }

    public final void activateWithUserId(ActivationMessage message, String challenge)
            throws ActivationException {
        // userId is read from Type.USER_ID and is passed on as the user id argument.
        boolean challengeMissing = (AppHelpers.needsActivationChallenge() && AppHelpers.isNullOrEmpty(challenge)) ? true : false;
        ParsedPacket packet = AbstractStorageManager.getActiveToken();
        // if a password is required and there is no value stored
        boolean isPassword = (TokenActivator.isPasswordRequired(packet) && !AppHelpers.usesBiometrics()) ? true : false;
        // get from context
        String userId = (String) ContextDataManager.getSessionContext(Type.USER_ID);
        boolean userIdMissing = (AppHelpers.isNullOrEmpty(userId) &&
                FlowManager.getConfiguration().getActivations().isUserIdRequired()) ? true : false;
        boolean isPasswordPrompt = FlowManager.getConfiguration().getActivations().isPasswordPromptEnabled();
        // store message to context
        ContextDataManager.addSessionContext(message, Type.INSTANCE_ACTIVATION_MESSAGE);

        ErrorMessages errors = ((MultiDeviceActivation) activationMethod).getExtraActivationData();
        PostActivation process = ((MultiDeviceActivation) activationMethod).getPostActivation();

        // if a password is required together with a missing challenge or user identifier
        if ((challengeMissing || userIdMissing) && isPassword && isPasswordPrompt) {
            navigator.show(AppHelpers.instanceCredentialsScreen(errors, process,
                    false, challengeMissing, userIdMissing));
        } else if (challengeMissing || userIdMissing || isPassword) {
            navigator.show(AppHelpers.instanceCredentialsScreen(errors, process,
                    isPassword, challengeMissing, userIdMissing));
        } else {
            try {
                TokenActivator.activateWithSession((MultiDeviceActivation) activationMethod,
                        message, null, null, userId);
                continueFlow();
            } catch (BiometricCancelledException e) {
                onBack();
            }
        }
    }

    /**
     * startInstanceWait
     * Starts the instance activation asynchronous task
     */
    private void startInstanceWait(ActivationMessage message) throws ActivationException {
        // get activation data
        String seed = TokenActivator.activateLicense(((MultiDeviceActivation) activationMethod).getLicenseActivation(), message);
        // The seed is built before the enabled check because both branches use it. It goes to the
        // task when instance activation is enabled, and to the screen from AppHelpers.instanceSeedScreen(instance, seed)
        // otherwise.
        InstanceActivation instance = ((MultiDeviceActivation) activationMethod).getInstanceActivation();
        // if instance activation is online
        if (instance.isOnline()) {
            // A profile must be selected here. Its registration id goes to the task with the DSAPP
            // server nonce and client vector from the context.
            LicenseInstance reg = AbstractFlowManager.getInstance().getSelectedProfile();
            // get parameters from context
            String clientVector = (String) ContextDataManager.getSessionContext(Type.DSAPP_CLIENT_INITIAL_VECTOR);
            String serverNonce = (String) ContextDataManager.getSessionContext(Type.DSAPP_ENCRYPTED_SERVER_NONCE);

            // activate the selected license
            DeviceActivationTask task = new DeviceActivationTask(navigator, message.serialNumber,
                    seed, reg.getRegistrationId(), serverNonce, clientVector);
            String msg = instance.getLabel("GetInstanceActivationWaitMessage").getText();
            task.start(DeviceActivationTask.class.getName(), msg, "GetInstanceActivationWaitMessage");
        } else {
            navigator.show(AppHelpers.instanceSeedScreen(instance, seed));
        }
    }

    /**
     * activate
     * Activates the selected license
     */
    @Override
    public final void activate(String registrationId, String authorizationCode, String activationPassword,
            String userId) throws ActivationException {
        // prepareSession runs first. Every supplied value, null ones included, is then stored with
        // Origin.AUTOLAUNCH before the required-value flags decide between the entry screen and
        // the task.
        prepareSession();

        // get license policy from stored license activation
        LicenseActivation licenseActivation = ((MultiDeviceActivation) activationMethod).getLicenseActivation();
        boolean isRegistration = licenseActivation.getOnlineLicense().isRegistrationIdRequired();
        boolean isAuthorization = licenseActivation.getOnlineLicense().isAuthorizationCodeRequired();
        boolean isPassphrase = licenseActivation.isPasswordRequired();

        // registration id
        boolean setRegistrationValue = (AppHelpers.isNullOrEmpty(registrationId) && isRegistration) ? true : false;
        // authorization code
        boolean setAuthorizationValue = (AppHelpers.isNullOrEmpty(authorizationCode) && isAuthorization) ? true : false;
        // passphrase
        boolean setPassphraseValue = (AppHelpers.isNullOrEmpty(activationPassword) && isPassphrase) ? true : false;

        ContextDataManager.addSessionContextWithOrigin(registrationId, Type.REGISTRATION_ID, Origin.AUTOLAUNCH);
        ContextDataManager.addSessionContextWithOrigin(authorizationCode, Type.AUTHORIZATION_CODE, Origin.AUTOLAUNCH);
        ContextDataManager.addSessionContextWithOrigin(activationPassword, Type.ACTIVATION_PASSWORD, Origin.AUTOLAUNCH);
        ContextDataManager.addSessionContextWithOrigin(userId, Type.USER_ID, Origin.AUTOLAUNCH);

        if (setRegistrationValue || setAuthorizationValue || setPassphraseValue) {
            navigator.show(AppHelpers.licenseActivationScreen(licenseActivation,
                    setRegistrationValue, setAuthorizationValue, setPassphraseValue));
        } else {
            saveActivationData(registrationId, authorizationCode, activationPassword);
            // waiting box shown while activating
            LicenseActivationTask task = new LicenseActivationTask(navigator, registrationId, authorizationCode,
                    activationPassword);
            String msg = licenseActivation.getLabel("GetLicenseActivationWaitMessage").getText();
            task.start(LicenseActivationTask.class.getName(), msg, "GetLicenseActivationWaitMessage");
        }
    }

    public final void showCancelScreen() {
        prepareSession();
        LicenseActivation activation = ((MultiDeviceActivation) activationMethod).getLicenseActivation();
        // This is the same screen that startSelectedMethod shows when license activation is disabled.
        navigator.show(AppHelpers.licenseResponseScreen(activation));
    }

    @Override
    protected final void startSelectedMethod() {
        // Policy type 1 goes to the screen from AppHelpers.licenseScanScreen. Otherwise, when AppHelpers.asksForCredentials(false) holds, every
        // required field is requested. Failing both, the code task starts with all values null. A
        // disabled license activation shows AppHelpers.licenseResponseScreen instead.
        updateRegistrationFlag();

        LicenseActivation licenseActivation = ((MultiDeviceActivation) activationMethod).getLicenseActivation();
        if (licenseActivation.isOnline()) {
            if (licenseActivation.getOnlineLicense().getInputType() == 1) {
                navigator.show(AppHelpers.licenseScanScreen(licenseActivation));
            } else if (AppHelpers.asksForCredentials(false)) {
                boolean isRegistration = licenseActivation.getOnlineLicense().isRegistrationIdRequired();
                boolean isAuthorization = licenseActivation.getOnlineLicense().isAuthorizationCodeRequired();
                boolean isPassphrase = licenseActivation.isPasswordRequired();
                navigator.show(AppHelpers.licenseActivationScreen(licenseActivation,
                        isRegistration, isAuthorization, isPassphrase));
            } else {
                LicenseActivationTask task = new LicenseActivationTask(navigator, null, null, null);
                String msg = licenseActivation.getLabel("GetLicenseActivationWaitMessage").getText();
                task.start(LicenseActivationTask.class.getName(), msg, "GetLicenseActivationWaitMessage");
            }
        } else {
            navigator.show(AppHelpers.licenseResponseScreen(licenseActivation));
        }
    }

    @Override
    protected final String[] getProcessingParams() throws ActivationException {
        PostActivation catalog = activationMethod.getPostActivation();
        ParsedPacket packet = AbstractStorageManager.getActiveToken();
        int cryptoIndex = catalog.getCryptoAppIndex();
        String[] params;
        // When the crypto application at the catalog's index is protected, the two parameters come
        // from AppHelpers.signMessage(...) using field 2 and the stored instance activation message. Otherwise the
        // base class supplies them.
        if (KeyUtil.isPlaceholderBlock(packet.getCryptoApplication(cryptoIndex))) {
            AuthResult authResult = AppHelpers.signMessage(navigator.getField(2),
                    (ActivationMessage) ContextDataManager.getSessionContext(Type.INSTANCE_ACTIVATION_MESSAGE),
                    cryptoIndex, catalog, false);
            params = new String[2];
            params[0] = authResult.getValue();
            params[1] = authResult.getHostCode();
        } else {
            params = super.getProcessingParams();
        }
        return params;
    }

    @Override
    protected final MessageTemplate buildMessage(String otp, final String challenge) {
        PostActivation process = activationMethod.getPostActivation();
        MessageTemplate mTemplate = process.getOnlinePost().getRequest().createMessage();

        // Registration id, serial number and sequence number are always substituted. OTP and
        // CryptoAppIndex are substituted only when AppHelpers.hasPlaceholder(template, key) holds, and the user id only
        // when AppHelpers.isNullOrEmpty(userId) is false. For example, crypto app index 3 becomes "3".
        AppHelpers.fillPlaceholder(mTemplate, "%_RegistrationIdentifier_%",
                AbstractFlowManager.getInstance().getSelectedProfile().getRegistrationId());
        AppHelpers.fillPlaceholder(mTemplate, "%_SerialNumber_%",
                AbstractStorageManager.getActiveToken().getSerialNumber());

        String userId = AbstractFlowManager.getInstance().getSelectedProfile().getUserId();
        if (!AppHelpers.isNullOrEmpty(userId))
            AppHelpers.fillPlaceholder(mTemplate, "%_UserIdentifier_%", userId);

        // replace token
        if (AppHelpers.hasPlaceholder(mTemplate, "%_OTP_%"))
            AppHelpers.fillPlaceholder(mTemplate, "%_OTP_%", otp);

        // crypto app Index
        if (AppHelpers.hasPlaceholder(mTemplate, "%_CryptoAppIndex_%"))
            AppHelpers.fillPlaceholder(mTemplate, "%_CryptoAppIndex_%",
                    Integer.toString(process.getCryptoAppIndex()));

        // The challenge placeholder is always replaced, by an empty string when AppHelpers.isNullOrEmpty(challenge)
        // holds.
        if (AppHelpers.isNullOrEmpty(challenge)) {
            AppHelpers.fillPlaceholder(mTemplate, "%_Challenge_%", "");
        } else {
            AppHelpers.fillPlaceholder(mTemplate, "%_Challenge_%", challenge);
        }

        AppHelpers.fillPlaceholder(mTemplate, "%_SequenceNumber_%",
                Integer.toString(AbstractStorageManager.getActiveToken().getCounter()));

        return mTemplate;
    }

    @Override
    public final void finishStep() {
        String serialNumber = AbstractStorageManager.getActiveToken().getSerialNumber();
        LicenseInstance regCopy = null, reg;

        // licenses associated to the device
        List<LicenseInstance> licenses = AbstractStorageManager.getInstance().getState().getInstances();
        // indexOf gives -1 when the selected profile is not in the list, and then no entry is
        // skipped.
        int index = licenses.indexOf(AbstractFlowManager.getInstance().getSelectedProfile());

        // checks if there is another license with the same serial number
        for (int i = 0; i < licenses.size() && regCopy == null; i++) {
            if (i != index) {
                reg = licenses.get(i);
                String otherSerialNumber = AbstractStorageManager.getTokenFor(reg).getSerialNumber();
                if (otherSerialNumber.compareTo(serialNumber) == 0) {
                    regCopy = reg;
                }

                if (regCopy != null) {
                    // remove the other license with the same serial number
                    AbstractStorageManager.getInstance().getState().removeInstance(regCopy);
                    AbstractStorageManager.getInstance().save();
                }
            }
        }
    }

    /**
     * resetActivation
     * reset the activation and remove its data
     */
    private void resetActivation() {
        LicenseInstance selectedProfile;
        // The current profile is always removed and deselected before the next screen is chosen.
        selectedProfile = AbstractFlowManager.getInstance().getSelectedProfile();
        // remove the selected license
        AbstractStorageManager.getInstance().getState().removeInstance(selectedProfile);
        AbstractStorageManager.getInstance().save();
        AbstractFlowManager.getInstance().setSelectedProfile(null);
        boolean activationChoiceOffered = AppHelpers.offersActivationChoice();

        boolean isInitialScreen = (AppHelpers.getInstanceCount() == 0) ? true : false;

        // With AppHelpers.offersActivationChoice() set and either AppHelpers.getInstanceCount() at 0 or previousProfile present, a new primary profile is
        // created and the screen from AppHelpers.activationMethodsScreen() is shown. Example: AppHelpers.offersActivationChoice() false, no previousProfile and
        // AppHelpers.getInstanceCount() at 0 finish the navigator.
        if (activationChoiceOffered && (isInitialScreen || previousProfile != null)) {
            // previousProfile is cleared here, so a later reset does not take the showSettingsScreen branch.
            previousProfile = null;

            // create a new license to select
            selectedProfile = new LicenseInstance();
            selectedProfile.setPrimary(true);
            if (AppHelpers.hasActivatedInstance()) {
                selectedProfile.setName(AppHelpers.getNextInstanceName());
            } else {
                selectedProfile.setName(AppHelpers.getFirstInstanceName());
            }
            AbstractFlowManager.getInstance().setSelectedProfile(selectedProfile);
            AbstractStorageManager.getInstance().getState().storeProfile(selectedProfile);
            AbstractStorageManager.getInstance().save();
            // remove from context any value provided by the user
            ContextDataManager.clearSessionContexts();

            navigator.show(AppHelpers.activationMethodsScreen());
        } else if (previousProfile != null) {
            clearContext();
            AbstractFlowManager.getInstance().showSettingsScreen();
        } else if (AppHelpers.hasActivatedInstance() && AppHelpers.getInstanceCount() > 0) {
            clearContext();
            AbstractFlowManager.getInstance().showMainMenu();
        } else if (!AppHelpers.hasActivatedInstance() && AppHelpers.getInstanceCount() > 0) {
            clearContext();
            AbstractFlowManager.getInstance().showProfileSelection();
        } else {
            navigator.closeApplication();
        }
    }

    /**
     * Keeps the registration id in the selected instance, for the requests that follow, and the
     * authorization code and activation password in the session context.
     */
    private void saveActivationData(final String registrationId, final String authorizationCode, final String activationPassword) {
        AbstractFlowManager.getInstance().getSelectedProfile().setRegistrationId(registrationId);
        ContextDataManager.addSessionContextWithOrigin(authorizationCode, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.UI);
        ContextDataManager.addSessionContextWithOrigin(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI);
    }
}
