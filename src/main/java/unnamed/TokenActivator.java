/*
 * Static activation routines that work on the current flow step and the selected profile. Most of
 * them check input and password, call an AppHelpers activation routine with the application data,
 * the key string and usually the profile's registration id, apply the result to a configuration
 * view, record the user id, and store the new key through storeActivationKey.
 * activateFromServerData instead checks data received from a server and files it into session
 * contexts that BaseActivationFlow later reads, and buildMessageTemplate fills the request that
 * continueFlow sends online. activateWithCode, activateWithSession, activateWithSerial and
 * activateWithOtp set the current step's failed flag on return codes -4025 to -4028.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.BiometricManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

import java.util.Hashtable;

public class TokenActivator extends ActivationHelper {
	
	/**
	 * Performs the activation for the license context and stores the resulting key.
	 * 
	 * @param data
	 *            the license activation context.
	 * @param descriptor
	 *            the activation message.
	 * @return the response of the activation.
	 * @throws ActivationException
	 *             if the activation fails.
	 */
	public static String activateLicense(final LicenseActivation data, ActivationMessage descriptor) throws ActivationException {
		// Handle the Root status
		byte rootStatus = AbstractFlowManager.getInstance().getEnvironmentRisk();
		// The environment risk byte and the stored time shift go to AppHelpers.activateLicense
		// together with the key string. No registration id is passed here.
		ActivationResult activationOutput;
		
		activationOutput = AppHelpers.activateLicense(descriptor, FlowManager.getConfiguration().getActivations().getApplicationData(), AbstractKeyManager.getInstance().getKeyString(), rootStatus, AbstractStorageManager.getInstance().getState().getTimeShift(false));
		AppHelpers.applyActivationResult(data, activationOutput, true, 0, (byte)0);
		
		// The key is stored with a null password, unlike the other routines, which pass the user's
		// password.
		storeActivationKey(activationOutput.getActivationKey(), null);
		return activationOutput.getResponse();
	}	

    /**
     * No field or password checks run here. The erc is passed through unfiltered, and the
     * activation-password argument to AppHelpers is null.
     */
    public static void activateWithCode(String serialNumber, String password, String userId, String activationCode,
                                         String erc)
            throws ActivationException {
        BaseActivationFlow flow = (BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep();
        ActivationData data = ((StandardActivation) flow.activationMethod).getActivationData();

        Result response = AppHelpers.activateWithCode(FlowManager.getConfiguration().getActivations().getApplicationData(), serialNumber, activationCode, erc, null,
                password, AbstractKeyManager.getInstance().getKeyString(), AbstractFlowManager.getInstance().getSelectedProfile().getRegistrationId());
        // The flag is set before applyActivationResult, so it stays set even if that call throws.
        if (response.getReturnCode() == -4027 || response.getReturnCode() == -4026
                || response.getReturnCode() == -4025 || response.getReturnCode() == -4028) {
            flow.failed = true;
        }
        AppHelpers.applyActivationResult(data, response, false, 0, (byte)0);

        // Store the user identifier if one was given.
        if (!AppHelpers.isNullOrEmpty(userId)) {
            AbstractFlowManager.getInstance().getSelectedProfile().setUserId(userId);
        }

        // The password is stored together with the key.
        storeActivationKey(response.getActivationKey(), password);
    }

    public static void activateWithSession(MultiDeviceActivation data, ActivationMessage descriptor, String typedPassword, String passwordConfirmation,
                                         String selectedUserId) throws ActivationException, BiometricCancelledException {
        InstanceActivation context = data.getInstanceActivation();
        // The active token supplies both the password validation data and, with biometrics, the
        // serial number under which the secret was stored by BaseActivationFlow.onAction.
        ParsedPacket selectedDP130 = AbstractStorageManager.getActiveToken();
        // Without biometrics, typedPassword is the password. With biometrics,
        // it is replaced by the secret stored under the active token's serial number.
        String password = typedPassword;
        // Status 1 throws with the view's error text, status 2 aborts with
        // BiometricCancelledException, and any other status replaces typedPassword with the stored
        // secret.
        if (AppHelpers.usesBiometrics()) {
            int status = BiometricManager.getInstance().authenticate(context.getLabel("BiometricDescriptionMessage").getText());
            if (status == 1) {
                throw new ActivationException(context.getError("BiometricAuthenticationFailed").getText());
            } else if (status == 2) {
                // If the user cancels the biometric prompt we cancel the whole operation
                throw new BiometricCancelledException();
            } else {
                password = BiometricManager.getInstance().retrieve(selectedDP130.getSerialNumber());
            }
        }
        
        // Validate the password.
        LicenseActivationFlow flow = (LicenseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep();
        // The flag is cleared first and set again if validation throws, so it reflects only this
        // attempt. The extra checkPassword runs only when password confirmation is skipped.
        flow.failed = false;
        
        try {
            validatePassword(selectedDP130, password, passwordConfirmation, data.getExtraActivationData());
            if (AppHelpers.skipsPasswordConfirmation()) {
            	AppHelpers.checkPassword(password, context, false);
            }
        } catch (ActivationException e) {
            flow.failed = true;
            throw e;
        }
        
        // Get a new activation key.
        Result response = AppHelpers.activateInstance(AbstractFlowManager.getInstance().getSelectedProfile().getStaticVector(), AbstractFlowManager.getInstance().getSelectedProfile().getRegistrationId(), descriptor, password, AbstractKeyManager.getInstance().getKeyString());
        // The same four return codes mark the step as failed before the result is applied.
        if (response.getReturnCode() == -4027 || response.getReturnCode() == -4026
                || response.getReturnCode() == -4025 || response.getReturnCode() == -4028) {
            flow.failed = true;
        }

        // This is the only call here that passes byte 1 as the last argument; the other routines
        // pass 0.
        AppHelpers.applyActivationResult(context, response, true, 0, (byte)1);

        // Store the user identifier if one was given.
        if (!AppHelpers.isNullOrEmpty(selectedUserId)) {
            AbstractFlowManager.getInstance().getSelectedProfile().setUserId(selectedUserId);
        }
        // The key is stored with the password actually used, which with biometrics is the
        // retrieved secret rather than the typed one.
        storeActivationKey(response.getActivationKey(), password);
    }

	/**
	 * The checks run in a fixed order: password, serial suffix, serial number, activation code,
	 * activation password, user id, then challenge. The first failure throws.
	 */
	public static void activateWithSerial(
			final String serialNumber,
			final String activationCode,
			final String activationPassword,
			final String userId,
			final String erc,
			final String challenge,
			final String password,
			final String passwordConfirmation) throws ActivationException {
		
		ActivationInfo data = FlowManager.getConfiguration().getActivations();
		BaseActivationFlow activationFlow = (BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep();
		ActivationData activationData = ((StandardActivation) activationFlow.activationMethod).getActivationData();
		ErrorMessages passwordScreen = ((StandardActivation) activationFlow.activationMethod).getExtraActivationData();

        // The active token supplies the password validation data, the serial prefix and the
        // challenge check.
        ParsedPacket report = AbstractStorageManager.getActiveToken();

        // Only passed on when enabled in the activation settings
        String commentFiltered = FlowManager.getConfiguration().getActivations().isUserIdRequired() ? erc : null;

        // Validate the password
        activationFlow.failed = false;
        try {
            // Password errors are reported before any other field error, and they set failed.
            validatePassword(report, password, passwordConfirmation, passwordScreen);
        } catch (ActivationException e) {
            activationFlow.failed = true;
            throw e;
        }

		// An empty suffix is rejected only when the active token requires one.
		if(report.isSerialSuffixRequired() && AppHelpers.isNullOrEmpty(serialNumber))
			throw new ActivationException(
					"SerialNumberSuffixEmpty",
					activationData
							.getError("SerialNumberSuffixEmpty")
							.getText());
		
		// Strip the prefix from a full 10-character serial number.
		String serialSuffix;
		// Example: "XYZ1234567" has 10 characters and becomes "1234567". Any other length is used
		// whole, then prefixed with the active token's first three serial characters for the
		// check.
		if (serialNumber.length() == 10)
			serialSuffix = serialNumber.substring(3);
		else
			serialSuffix = serialNumber;
		
		// Check that the serial number is not already activated
		validateSerialNumber(report.getSerialNumber().substring(0, 3) + serialSuffix, activationData);
		
		// An empty activation code is always rejected, whatever the configuration says.
		if(AppHelpers.isNullOrEmpty(activationCode))
			throw new ActivationException(
					"ActivationCodeEmpty",
					activationData.getError(
							"ActivationCodeEmpty").getText());
		
		// Verify activation password
		if(activationData.usesActivationPassword())
		{
			// When an activation password is used, an empty one gives ActivationPasswordEmpty, and
			// a non-digit one in numeric mode gives ActivationPasswordInvalid.
			if(AppHelpers.isNullOrEmpty(activationPassword))
				throw new ActivationException(
						"ActivationPasswordEmpty",
						activationData
								.getError("ActivationPasswordEmpty")
								.getText());
			else if(activationData.isPasswordNumeric() && !AppHelpers.isDigits(activationPassword))
				throw new ActivationException(
						"ActivationPasswordInvalid",
						activationData
								.getError("ActivationPasswordInvalid")
								.getText());
		}
		
		// Verify UserId
		if(data.isUserIdRequired() && AppHelpers.isNullOrEmpty(userId))
			throw new ActivationException(
					"UserIdentifierEmpty",
					passwordScreen
							.getError("UserIdentifierEmpty").getText());

		// The challenge is checked last, after all local field checks pass.
		validateChallenge(report, challenge);
		
		// The challenge is only checked above and is not sent.
		// commentFiltered carries erc, or null when no user id is required.
		Result response = AppHelpers.activateWithCode(FlowManager.getConfiguration().getActivations().getApplicationData(), serialSuffix, activationCode, commentFiltered, activationPassword, password, AbstractKeyManager.getInstance().getKeyString(), AbstractFlowManager.getInstance().getSelectedProfile().getRegistrationId());
		if (response.getReturnCode() == -4027 || response.getReturnCode() == -4026
				|| response.getReturnCode() == -4025 || response.getReturnCode() == -4028) {
			activationFlow.failed = true;
		}

        // Whether the activation password is used is forwarded as the third argument.
        AppHelpers.applyActivationResult(activationData, response, activationData.usesActivationPassword(), 0, (byte)0);

        // Store the user identifier if one was given and it is required
        if (!AppHelpers.isNullOrEmpty(userId) && data.isUserIdRequired()) {
            AbstractFlowManager.getInstance().getSelectedProfile().setUserId(userId);
        }

        // The key is stored with the confirmed password, not with the activation password.
        storeActivationKey(response.getActivationKey(), password);
	}
	
	/**
	 * Reads the keys XFAD, CHALLENGE, XERC and USERID from the server table, and stores profileId
	 * as the selected profile's registration id.
	 */
	public static void activateFromServerData(Hashtable data, String profileId) throws ActivationException {
		StandardActivation sa = (StandardActivation) ((BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activationMethod;
		ActivationData activationData = sa.getActivationData();
		
		String activationDataStr = (String)data.get("XFAD");
		ParsedPacket selectedDP130;
		// Missing data gives ActivationDataMissing and inconsistent data gives
		// ActivationDataInconsistent. Otherwise the data is parsed, and a parse error's return
		// code is turned into view text through ChangeResult.
		if(AppHelpers.isNullOrEmpty(activationDataStr))
			throw new ActivationException(
					"ActivationDataMissing",
					activationData
							.getError("ActivationDataMissing").getText());
		else if(!(isActivationValid(activationDataStr)))
			throw new ActivationException(
					"ActivationDataInconsistent",
					activationData
							.getError("ActivationDataInconsistent").getText());
		else
		{
			try
			{
				selectedDP130 = new ParsedPacket(activationDataStr);
				// The label joins the parsed serial's first three characters with the digits
				// extracted from the raw string. It is checked the same way activateWithSerial
				// checks its serial.
				String moduleLabel = selectedDP130.getSerialNumber().substring(0, 3) + ParsedPacket.extractDigits(activationDataStr);
				validateSerialNumber(moduleLabel, activationData);
			}
			catch(InvalidActivationDataException e)
			{
				ChangeResult convResult = new ChangeResult(e.returnCode);
				throw new ActivationException(AppHelpers.activationDataErrorText(activationData, convResult, 0), e);
			}
		}		
		
		String challenge = (String)data.get("CHALLENGE");
		// The challenge is checked against the parsed data before anything is saved or stored.
		validateChallenge(selectedDP130, challenge);
		
		// The registration id is saved before the session contexts are filled, so it persists even
		// if later steps stop the flow.
		AbstractFlowManager.getInstance().getSelectedProfile().setRegistrationId(profileId);
		AbstractStorageManager.getInstance().save();
		
		String xerc = (String)data.get("XERC");
		String userId = (String)data.get("USERID");
		
		// The activation data is always stored with server origin, and the optional values only
		// when non-empty. BaseActivationFlow looks up the challenge from these contexts when field
		// 11 is empty.
		ContextDataManager.addSessionContextWithOrigin(
				activationDataStr,
				ContextDataManager.Type.FULL_ACTIVATION_DATA,
				ContextDataManager.Origin.SERVER);
		if(!AppHelpers.isNullOrEmpty(xerc))
			ContextDataManager.addSessionContextWithOrigin(
					xerc,
					ContextDataManager.Type.ERC,
					ContextDataManager.Origin.SERVER);
		if(!AppHelpers.isNullOrEmpty(userId))
			ContextDataManager.addSessionContextWithOrigin(
					userId,
					ContextDataManager.Type.USER_ID,
					ContextDataManager.Origin.SERVER);
		if(!AppHelpers.isNullOrEmpty(challenge))
			ContextDataManager.addSessionContextWithOrigin(
					challenge,
					ContextDataManager.Type.CHALLENGE,
					ContextDataManager.Origin.SERVER);
	}
	
	/**
	 * Which branch fills the template depends on forceIssue first, then on advanced online
	 * activation with a non-null initial vector. The placeholder branch below handles every other
	 * case.
	 */
	public static MessageTemplate buildMessageTemplate(String otp, String challenge, String initialVector, String nonce, boolean forceIssue) {
		MessageTemplate messageTemplate = ((BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activationMethod.getPostActivation().getOnlinePost().getRequest().createMessage();
		
		if(forceIssue)
			ActivationMessages.fillActivationRequest(messageTemplate, otp, initialVector, nonce, true);
		else if(AppHelpers.usesAdvancedOnlineActivation() && initialVector != null)
			ActivationMessages.fillActivationRequest(messageTemplate, otp, initialVector, nonce, false);
		else
		{
			PostActivation catalog = ((BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activationMethod.getPostActivation();
			// Fill the missing fields.
			AppHelpers.fillPlaceholder(messageTemplate, "%_RegistrationIdentifier_%", AbstractFlowManager.getInstance().getSelectedProfile().getRegistrationId());
			AppHelpers.fillPlaceholder(messageTemplate, "%_SerialNumber_%", AbstractStorageManager.getActiveToken().getSerialNumber());

			String userIdentifier = AbstractFlowManager.getInstance().getSelectedProfile().getUserId();
			if(!AppHelpers.isNullOrEmpty(userIdentifier))
				AppHelpers.fillPlaceholder(messageTemplate, "%_UserIdentifier_%", userIdentifier);
			
			if(catalog.isDerivationCodeUsed())
				AppHelpers.fillPlaceholder(messageTemplate, "%_DerivationCode_%", otp);
			if(AppHelpers.hasPlaceholder(messageTemplate, "%_OTP_%"))
				AppHelpers.fillPlaceholder(messageTemplate, "%_OTP_%", otp);
		}
		// %_Challenge_% is always passed a value: the challenge argument, or an empty string.
		if(AppHelpers.isNullOrEmpty(challenge))
			AppHelpers.fillPlaceholder(messageTemplate, "%_Challenge_%", "");
		else
			AppHelpers.fillPlaceholder(messageTemplate, "%_Challenge_%", challenge);
		
		// The challenge placeholder is filled after every branch, including the two
		// fillActivationRequest branches.
		return messageTemplate;
	}

    /**
     * The activation data is parsed before the password is checked, so malformed data is reported
     * first, through the same ChangeResult conversion as in activateFromServerData.
     */
    public static void activateWithOtp(String enteredPassword, String enteredPassword2, String userId, String data,
                                        String erc, String activationPassword, String clientNonce) throws ActivationException {

        BaseActivationFlow flow = (BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep();
        ActivationData activationData = ((StandardActivation) flow.activationMethod).getActivationData();
        ErrorMessages errorMessages = ((StandardActivation) flow.activationMethod).getExtraActivationData();

        // Parse the activation data.
        ParsedPacket report;
        try {
            report = new ParsedPacket(data);
        } catch (InvalidActivationDataException e) {
            ChangeResult convResult = new ChangeResult(e.returnCode);
            throw new ActivationException(AppHelpers.activationDataErrorText(activationData, convResult, 0), e);
        }

        // Validate the password.
        flow.failed = false;
        try {
            // enteredPassword2 serves only as the confirmation here; a validation failure sets
            // failed and is rethrown.
            validatePassword(report, enteredPassword, enteredPassword2, errorMessages);
        } catch (ActivationException e) {
            flow.failed = true;
            throw e;
        }
        // Get the user ID if needed.
        if (FlowManager.getConfiguration().getActivations().isUserIdRequired() && AppHelpers.isNullOrEmpty(userId)) {
            // When user ids are required, an empty user id is rejected after the password check
            // and before the activation call.
            throw new ActivationException("UserIdentifierEmpty", errorMessages.getError("UserIdentifierEmpty").getText());
        }

        // The raw activation string, erc, activation password and client nonce go to
        // activateFromFullData, and the entered password becomes the protecting password.
        Result response = AppHelpers.activateFromFullData(data, erc, activationPassword, clientNonce, enteredPassword, AbstractKeyManager.getInstance().getKeyString(), AbstractFlowManager.getInstance().getSelectedProfile().getRegistrationId());
        if (response.getReturnCode() == -4027 || response.getReturnCode() == -4026
                || response.getReturnCode() == -4025 || response.getReturnCode() == -4028) {
            flow.failed = true;
        }
        // This overload also receives the raw activation string.
        AppHelpers.applyActivationResult(activationData, response, true, data, 0, (byte)0);

        // Store the user identifier if one was given.
        if (!AppHelpers.isNullOrEmpty(userId)) {
            AbstractFlowManager.getInstance().getSelectedProfile().setUserId(userId);
        }
        // The key is stored with enteredPassword.
        storeActivationKey(response.getActivationKey(), enteredPassword);
    }
}
