/*
 * Drives an activation flow on top of FlowState. execute() prepares the selected profile, clears
 * the session contexts, and then either shows the list of methods or starts the configured one.
 * Screen choices come back through handleStep and selectItem, and button answers come back through
 * onAction. continueFlow offers biometrics once, then sends an online request through an
 * AuthenticationTask, shows an offline result built from getProcessingParams, or finishes and
 * restarts selection. The static validateInputs and the TokenActivator routines reach the public
 * fields activationMethod and failed through the flow manager's current step, so this flow must be
 * that step while they run.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.BiometricManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

/**
 * Logical flow skeleton for the various activation methods.
 * 
 */
public abstract class BaseActivationFlow extends FlowState {
	
	/**
	 * Set to true on each entry into continueFlow, including the online branch.
	 */
	protected boolean flowContinued = false;
	/**
	 * True from the moment continueFlow shows the biometric offer until onAction handles the
	 * answer. While it is true, continueFlow does not show the offer again.
	 */
	protected boolean biometricPending = false;
	
	// Online mode.
	protected boolean onlineMode = false;
	
	// The keepSession parameter is used to keep the current profile
	// instead of creating a new one.
	public boolean keepSession = false;
	
	// The profile restored by restorePreviousProfile.
	public LicenseInstance previousProfile = null;

    /**
     * failed is reset and set by the TokenActivator methods around password validation and on
     * certain return codes.
     */
    public boolean finished = false;
	/**
	 * The TokenActivator routines also set this when the activation return code is -4025, -4026,
	 * -4027 or -4028.
	 */
	public boolean failed = false;
	
	// The activation method currently selected.
	public RequestState activationMethod = (RequestState) FlowManager.getConfiguration().getActivations().getActivations().get(0);

	/**
	 * The navigator goes to FlowState. The methods here use it to read the current screen and its
	 * fields and to show new screens.
	 */
	public BaseActivationFlow(ProtocolHandler navigator) {
		super(navigator);
	}
	
	// Methods to override in subclasses.
	
	/**
	 * Handles the selected item on screens not handled by this class.
	 * 
	 * @param iSelectedItem the Item Number of the selected choice
	 */
	protected abstract void onRequest(int iSelectedItem);
	
	/**
	 * Called in <tt>execute()</tt> and when an activation method is selected.
	 */
	protected abstract void startSelectedMethod();
	
	/**
	 * Build an appropriate <tt>MessageTemplate</tt> for the corresponding activation type.
	 */
	protected abstract MessageTemplate buildMessage(String otp, String challenge);

    public abstract void activate(String registrationId, String authorizationCode, String activationPassword, String userId) throws ActivationException;
	
	/**
	 * Proceed with the selected activation method.
	 */
	@Override
	public final void handleStep(int selectedItem) {
		// handleStep is final, so subclasses see every screen except 23 only through onRequest. An
		// ActivationException from either branch becomes an error dialog instead of propagating.
		try {
			switch (navigator.getScreen()) {
			// Screen 23 ignores selectedItem: it always clears the context and restarts method
			// selection.
			case 23:
				clearContext();
				// Restart the activation flow.
				AbstractFlowManager.getInstance().refreshAndStartSelection();
				break;
			default:
				onRequest(selectedItem);
				break;
			}
		} catch (ActivationException e) {
			navigator.show(AppHelpers.errorDialog(e));
		}
	}
	
	// Various helper methods for the subclasses.
	
	/**
	 * Handles the answer to the biometric prompt, then continues the flow.
	 */
	@Override
	public void onAction(int buttonType) {
		try {
			// The button is interpreted only while a biometric offer is outstanding. Otherwise
			// onAction goes straight to continueFlow.
			if (biometricPending) {
				// Button 17 accepts the offer. Any other button records that biometrics are not
				// used, without prompting.
				if (buttonType == 17) {
					ViewSpec view;
					// The current screen picks the configuration view that supplies the prompt
					// text and the error text. Each cast assumes activationMethod matches that
					// screen family, and any unlisted screen throws.
					switch (navigator.getScreen()) {
						case 9:
						case 10:
						case 11:
						case 12:
						case 15:
						case 28:
						case 29:
						case 30:
							view = ((StandardActivation)activationMethod).getActivationData();
							break;
						case 32:
						case 33:
						case 34:
							view = ((MultiDeviceActivation)activationMethod).getLicenseActivation();
							break;
						case 35:
						case 36:
						case 37:
							view = ((MultiDeviceActivation)activationMethod).getInstanceActivation();
							break;
						default:
							throw new ActivationException("An internal error occured");
					}
					// 1: authentication failed, 2: cancelled
					int status = BiometricManager.getInstance().authenticate(view.getLabel("BiometricDescriptionMessage").getText());
					// Status 1 throws with the view's error text, status 2 turns biometrics off,
					// and any other status counts as success.
					if (status == 1) {
						throw new ActivationException(view.getError("BiometricAuthenticationFailed").getText());
					} else if (status == 2) {
						AbstractFlowManager.getInstance().getSelectedProfile().setBiometricUsed(false);
					} else {
						// The secret from field 2 is stored under the active token's serial
						// number. TokenActivator.activateWithSession reads it back by the same
						// serial number when biometrics are in use.
						ParsedPacket report = AbstractStorageManager.getActiveToken();
						BiometricManager.getInstance().store(navigator.getField(2), report.getSerialNumber());
						AbstractFlowManager.getInstance().getSelectedProfile().setBiometricUsed(true);
					}
				} else {
					AbstractFlowManager.getInstance().getSelectedProfile().setBiometricUsed(false);
				}
				// These two steps run after accept, refuse or cancel. After a failed
				// authentication the throw skips them, so biometricPending stays true and the next
				// button press prompts again.
				AbstractStorageManager.getInstance().getState().setBiometricPromptShown(true);
				biometricPending = false;
			}
			// The flow resumes here even when no offer was pending, so onAction is the general way
			// to continue after a blocking screen.
			continueFlow();
		} catch (ActivationException e) {
			navigator.show(AppHelpers.errorDialog(e));
		}
	}
	
	@Override
	public void onBack() {
		// Back closes the application only on screen 0. It is ignored on every other screen.
		if(navigator.getScreen() == 0)
			navigator.closeApplication();
	}
	
	/**
	 * Each branch casts the configured entry at the computed index to the type its range expects,
	 * so a range must match the kind of entry at that position.
	 */
	protected final void selectItem(final int selectedItem) throws ActivationException {
		ActivationInfo data = FlowManager.getConfiguration().getActivations();
		// 0 restores the pending profile. The ranges 1000–1999, 2000–2999 and 3000–3999 index
		// methods, help items and text items, so for example 1002 picks methods[2]. All other values
		// are ignored.
		if(selectedItem == 0)
			restorePreviousProfile();
		else if (selectedItem >= 1000 && selectedItem < 2000) {
			// Replacing activationMethod changes the method that startSelectedMethod, continueFlow
			// and validateInputs all read.
			activationMethod = (RequestState) data.getActivations().get(selectedItem - 1000);
			startSelectedMethod();
		} else if (selectedItem >= 2000 && selectedItem < 3000) {
			OnlineHelp item = (OnlineHelp) data.getActivations().get(selectedItem - 2000);
			AbstractFlowManager.getInstance().handleRequest(item.getUrl());
		} else if(selectedItem >= 3000 && selectedItem < 4000) {
			TextSeparator textItem = (TextSeparator) data.getActivations().get(selectedItem - 3000);
			navigator.show(AppHelpers.textItemScreen(textItem, 41));
		}
	}
	
	/**
	 * Returns a two-element array: index 0 is the generated value and index 1 is the host code.
	 * The active token's crypto application decides how the challenge is supplied, and field 2 is
	 * always the default value.
	 */
	protected String[] getProcessingParams() throws ActivationException {
		PostActivation catalog = activationMethod.getPostActivation();
		
		// Get course of action.
		ParsedPacket report = AbstractStorageManager.getActiveToken();
		
		int cryptoAppIndex = catalog.getCryptoAppIndex();
		String defaultValue = navigator.getField(2);
		AuthResult messageData;
		// A response-only application gets null challenges. A challenge-response application gets
		// one validated challenge. Any other application gets one empty-string challenge.
		if(AppHelpers.isResponseOnly(report, cryptoAppIndex))
			messageData = AppHelpers.generateActivationResponse(catalog, cryptoAppIndex, defaultValue, null, false);
		else if(AppHelpers.isChallengeResponse(report, cryptoAppIndex))
		{
			String challengeRes = navigator.getField(11);
			// Field 11 takes priority over stored data. The fallback searches the session contexts
			// for a challenge in the order server, UI, scanner, which is wider than the
			// server-then-UI search in continueFlow.
			if(challengeRes == null)
				challengeRes = (String)ContextDataManager.getFirstSessionContext(ContextDataManager.Type.CHALLENGE,
						new ContextDataManager.Origin[] {ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI,
						ContextDataManager.Origin.SCANNER});
			ActivationHelper.validateChallenge(report, challengeRes);
			messageData = AppHelpers.generateActivationResponse(catalog, cryptoAppIndex, defaultValue, new String[] {challengeRes}, false);
		}
		else
			messageData = AppHelpers.generateActivationResponse(catalog, cryptoAppIndex, defaultValue, new String[] {""}, false);
		// continueFlow uses index 0 as the OTP for the online message, and the offline result
		// screen shows both entries.
		return new String[] {messageData.getValue(), messageData.getHostCode()};
	}
	
	/**
	 * updateRegistrationFlag runs last because it reads the selected profile, which may have been
	 * replaced a few lines earlier.
	 */
	protected final void prepareSession() {
		LicenseInstance selectedProfile = AbstractFlowManager.getInstance().getSelectedProfile();
		// Because && binds tighter than ||, keepSession alone is enough to keep whatever profile
		// is currently selected.
		if(keepSession || selectedProfile != null && selectedProfile.isPending())
			; // Keep the current profile.
		else
		{
			selectedProfile = new LicenseInstance();
			AbstractFlowManager.getInstance().setSelectedProfile(selectedProfile);
		}
		
		// The name depends on whether an activated instance already exists: the next instance name
		// if one does, the first instance name otherwise.
		if(AppHelpers.hasActivatedInstance())
			selectedProfile.setName(AppHelpers.getNextInstanceName());
		else
			selectedProfile.setName(AppHelpers.getFirstInstanceName());
		
		// Store the base info into the storage manager
		AbstractStorageManager.getInstance().getState().storeProfile(selectedProfile);
		// The profile is registered in the stored state and then saved, so the stored state holds
		// it before any screen is shown.
		AbstractStorageManager.getInstance().save();
		
		updateRegistrationFlag();
	}
	
	/**
	 * Main logic of the flow.
	 */
	@Override
	protected final void execute() {
		try {
			// Store the proper data for the activation process.
			prepareSession();
			
			// Contexts are cleared after prepareSession and before any method starts. This stops
			// challenges or user data from an earlier run from reaching getProcessingParams or
			// continueFlow.
			ContextDataManager.clearSessionContexts();
			// When a choice is offered, startSelectedMethod runs later, once selectItem receives a
			// choice in the 1000 range.
			if(AppHelpers.offersActivationChoice()) {
				navigator.show(AppHelpers.activationMethodsScreen());
			}
			else
				startSelectedMethod();
		} catch (ActivationException e) {
			navigator.show(AppHelpers.errorDialog(e));
			// On failure the error dialog is shown first and then the context is cleared.
			clearContext();
		}
	}
	
	/**
	 * Continue activation flow after blocking elements (Biometric) have been passed.
	 */
	protected final void continueFlow() throws ActivationException {
		flowContinued = true;
		
		// With no transaction action, the profile's auto-launch mode is fixed to NEVER and saved
		// before any further prompt.
		if(AppHelpers.hasNoTransactionAction())
			{ // No transaction action, so its automatic launch is never asked
				AbstractFlowManager.getInstance().getSelectedProfile().setAutoLaunchMode("NEVER");
				AbstractStorageManager.getInstance().save();
			}
		
		// Ask about biometrics if it has not been configured yet.
		if (AppHelpers.canOfferBiometrics() && !AbstractFlowManager.getInstance().getSelectedProfile().isBiometricAsked()
				&& !AppHelpers.skipsPasswordConfirmation() && !biometricPending) {
			// The offer appears only when biometrics can be offered, the profile was not asked
			// yet, password confirmation is not skipped and no offer is pending. continueFlow then
			// returns, and onAction calls it again after the answer.
			navigator.show(AppHelpers.biometricOfferPrompt());
			biometricPending = true;
		} else if(AppHelpers.hasPostActivation()) {
			// Set on both the online and the offline post-activation branch.
			onlineMode = true;
			
			if(activationMethod.getPostActivation().isOnlineActivation()) {
				// Send the request to the server and wait for the answer.
				flowContinued = true;
				PostActivation messageCatalog = activationMethod.getPostActivation();
				String[] params = getProcessingParams();
				String challenge = navigator.getField(11);
				// The challenge comes from field 11 if present; otherwise the first stored
				// challenge of server or UI origin is used.
				if(challenge == null)
					challenge = (String)ContextDataManager.getFirstSessionContext(ContextDataManager.Type.CHALLENGE,
							new ContextDataManager.Origin[] {ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI});
				MessageTemplate activationRequestMessage = buildMessage(params[0], challenge);
				String title = messageCatalog.getLabel("OnlineServerActivationWaitMessage").getText();
				AuthenticationTask authentication = new AuthenticationTask(navigator, activationRequestMessage);
				// On this branch finishStep is not called before the request starts, unlike the
				// two branches below.
				authentication.start(AuthenticationTask.class.getName(), title, "OnlineServerActivationWaitMessage");
			} else {
				// finishStep runs before the parameters are generated. The offline result screen
				// then shows the value and the host code.
				finishStep();
				String[] params = getProcessingParams();
				navigator.show(AppHelpers.offlineActivationResultScreen(activationMethod.getPostActivation(), params[0], params[1]));
			}
		} else {
			// Without post-activation, the step finishes, the context is cleared and method
			// selection restarts.
			finishStep();
			
			// Restart the activation flow.
			clearContext();
			AbstractFlowManager.getInstance().refreshAndStartSelection();
		}
	}

	protected final void restorePreviousProfile() {
		// Called by selectItem for choice 0. Hands previousProfile and the navigator to the flow
		// manager.
		AbstractFlowManager.getInstance().selectProfile(previousProfile, navigator);
	}
	
	protected final void updateRegistrationFlag() {
		// The flag starts false and is set back to true unless a challenge is configured,
		// activation is online and the online post is required. Any one of those missing makes it
		// true.
		AbstractFlowManager.getInstance().getSelectedProfile().setSessionFlag(false);
		PostActivation catalog = activationMethod.getPostActivation();
		
		boolean isChallengeConfigProvided = false;
		// Unless AppHelpers.usesMultiDeviceActivation() returns true, currentStep must be a
		// StandardActivation or the cast throws ClassCastException.
		if(AppHelpers.usesMultiDeviceActivation()) isChallengeConfigProvided = true;
		else isChallengeConfigProvided = ((StandardActivation) activationMethod).isChallengeProvided();
		boolean onlineActivation = catalog.isOnlineActivation();
		boolean onlinePostRequired = catalog.getOnlinePost().isRequired();
		
		// Worked cases: challenge provided, online and post required leaves false; challenge
		// provided, online and post not required gives true; offline gives true.
		if(!isChallengeConfigProvided || !onlineActivation || onlineActivation && !onlinePostRequired)
			AbstractFlowManager.getInstance().getSelectedProfile().setSessionFlag(true);
	}

    /**
     * Called when the current activation step is finished.
     */
    public abstract void finishStep();

    /**
     * Validate user input fields. Throw an exception if a field is invalid.
     *
     * @param identifier the identifier
     * @param authorizationCode the authorization code
     * @param activationPassword the activation password
     * @throws ActivationException
     */
    public static void validateInputs(String identifier, String authorizationCode, String activationPassword)
            throws ActivationException {

        // Reads the current step's activationMethod. The standard or multi-device branch follows
        // activationInfo.isStandardActivation(), and the cast assumes the selected method has that
        // kind.
        ActivationInfo activationInfo = FlowManager.getConfiguration().getActivations();
        BaseActivationFlow flow = (BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep();
        final ViewSpec context;
        boolean isIdentifierMandatory;
        boolean isAuthorizationCodeMandatory;
        boolean isAuthorizationCodeNumeric;
        boolean isPasswordMandatory;
        boolean isPasswordNumeric;

        if (activationInfo.isStandardActivation()) {
            final ActivationData data = ((StandardActivation) flow.activationMethod).getActivationData();
            context = data;
            isIdentifierMandatory = data.getOnlineData().isIdentifierRequired();
            isAuthorizationCodeMandatory = data.getOnlineData().isAuthorizationCodeRequired();
            isAuthorizationCodeNumeric = data.getOnlineData().isAuthorizationCodeNumeric();
            isPasswordMandatory = data.usesActivationPassword();
            isPasswordNumeric = data.isPasswordNumeric();
        } else {
            final LicenseActivation ac = ((MultiDeviceActivation) flow.activationMethod)
                    .getLicenseActivation();
            context = ac;
            isIdentifierMandatory = ac.getOnlineLicense().isRegistrationIdRequired();
            isAuthorizationCodeMandatory = ac.getOnlineLicense().isAuthorizationCodeRequired();
            isAuthorizationCodeNumeric = ac.getOnlineLicense().isAuthorizationCodeNumeric();
            isPasswordMandatory = ac.isPasswordRequired();
            isPasswordNumeric = ac.isPasswordNumeric();
        }

        // Identifier
        if (isIdentifierMandatory) {
            if (AppHelpers.isNullOrEmpty(identifier))
                throw new ActivationException("IdentifierEmpty",
                        context.getError("IdentifierEmpty").getText());
            if (!AppHelpers.isAlphanumeric(identifier))
                throw new ActivationException("IdentifierInvalid",
                        context.getError("IdentifierInvalid").getText());
            if (identifier.length() > 40)
                throw new ActivationException("IdentifierInvalid",
                        context.getError("IdentifierInvalid").getText());
        }

        // Authorization Code
        if (isAuthorizationCodeMandatory) {
            if (AppHelpers.isNullOrEmpty(authorizationCode))
                throw new ActivationException("AuthorizationCodeEmpty",
                        context.getError("AuthorizationCodeEmpty").getText());
            // The authorization code only needs to be printable ASCII, while the identifier and
            // the password must be alphanumeric.
            if (!isPrintable(authorizationCode))
                throw new ActivationException("AuthorizationCodeInvalid",
                        context.getError("AuthorizationCodeInvalid").getText());
            if (authorizationCode.length() > 40)
                throw new ActivationException("AuthorizationCodeInvalid",
                        context.getError("AuthorizationCodeInvalid").getText());
            if (isAuthorizationCodeNumeric && !AppHelpers.isDigits(authorizationCode))
                throw new ActivationException("AuthorizationCodeInvalid",
                        context.getError("AuthorizationCodeInvalid").getText());
        }

        // Activation Password
        if (isPasswordMandatory) {
            if (AppHelpers.isNullOrEmpty(activationPassword))
                throw new ActivationException("ActivationPasswordEmpty",
                        context.getError("ActivationPasswordEmpty").getText());
            if (!AppHelpers.isAlphanumeric(activationPassword))
                throw new ActivationException("ActivationPasswordInvalid",
                        context.getError("ActivationPasswordInvalid")
                                .getText());
            if (activationPassword.length() > 40)
                throw new ActivationException("ActivationPasswordInvalid",
                        context.getError("ActivationPasswordInvalid")
                                .getText());
            if (isPasswordNumeric && !AppHelpers.isDigits(activationPassword))
                throw new ActivationException("ActivationPasswordInvalid",
                        context.getError("ActivationPasswordInvalid")
                                .getText());
        }
    }

    // Checks that every character is printable ASCII.
    public static boolean isPrintable(String s) {
        // Accepts characters from 0x20 to 0x7E inclusive, so a space and a tilde pass and a tab
        // fails. An empty string returns true.
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if ((c < '\u0020') || (c > '\u007e'))
                return false;
        }
        return true;
    }
}
