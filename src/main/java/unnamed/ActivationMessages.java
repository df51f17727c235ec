package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.stub.token.TokenLibrary;

import java.util.Hashtable;

/**
 * Requests and responses of the encrypted registration: the request carries the registration id,
 * the authorization code and a client nonce; the server answers with its message (or full
 * activation data) sealed under the activation password and the registration id (see
 * TokenLibrary.seal).
 */
public final class ActivationMessages {

	private ActivationMessages() {
	}

	/** The key data of a registration: the activation password and a fresh client nonce. */
	public static KeyData buildKeyData(final String activationPassword) {
		return new KeyData(activationPassword == null ? "" : activationPassword, AppHelpers.toHex(TokenLibrary.random(16)));
	}

	/** The license registration request of the current license activation. */
	public static MessageTemplate buildRegistrationMessage(final String registrationId, final String authorizationCode, final KeyData keyData) {
		final LicenseActivation license = ((MultiDeviceActivation) ((BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activationMethod)
				.getLicenseActivation();
		return fill(license.getOnlineLicense().getUrl().createMessage(), registrationId, authorizationCode, keyData);
	}

	/** The registration request of the current standard activation; the flag marks a repeated registration. */
	public static MessageTemplate buildRegistrationMessageWithFlag(final String registrationId, final String authorizationCode, final KeyData keyData,
			final boolean flag) {
		final ActivationData data = ((StandardActivation) ((BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activationMethod)
				.getActivationData();
		return fill(data.getOnlineData().getRegistrationRequest().createMessage(), registrationId, authorizationCode, keyData);
	}

	/** Opens the sealed INSTANCE_ACTIVATION_MESSAGE of the response; a wrong activation password is refused. */
	public static String decryptActivationMessage(final Hashtable response, final String registrationId, final KeyData keyData)
			throws ActivationException {
		return open((String) response.get("INSTANCE_ACTIVATION_MESSAGE"), registrationId, keyData);
	}

	/** Opens the sealed XFAD of the response and goes on as for plain server data. */
	public static void processActivationResponse(final Hashtable response, final String registrationId, final KeyData keyData, final boolean flag)
			throws ActivationException {
		final String sealed = (String) response.get("XFAD");
		if (sealed != null) {
			response.put("XFAD", open(sealed, registrationId, keyData));
		}
		TokenActivator.activateFromServerData(response, registrationId);
	}

	/** Activates from the (already opened) full activation data of an encrypted registration. */
	public static void submitRegistration(final String password, final String passwordConfirmation, final String userId,
			final String fullActivationData, final String erc) throws ActivationException {
		TokenActivator.activateWithOtp(password, passwordConfirmation, userId, fullActivationData, erc, null, null);
	}

	/**
	 * Fills the activation request: OTP, serial number, registration id and the initial vector and
	 * nonce of the registration (forced: even when the registration had none).
	 */
	public static void fillActivationRequest(final MessageTemplate template, final String otp, final String initialVector, final String nonce,
			final boolean force) {
		AppHelpers.fillPlaceholder(template, "%_OTP_%", otp);
		AppHelpers.fillPlaceholder(template, "%_SerialNumber_%", AbstractStorageManager.getActiveToken().getSerialNumber());
		AppHelpers.fillPlaceholder(template, "%_RegistrationIdentifier_%", AbstractFlowManager.getInstance().getSelectedProfile().getRegistrationId());
		if (force || initialVector != null) {
			AppHelpers.fillPlaceholder(template, "%_InitialVector_%", initialVector == null ? "" : initialVector);
		}
		if (force || nonce != null) {
			AppHelpers.fillPlaceholder(template, "%_Nonce_%", nonce == null ? "" : nonce);
		}
	}

	private static MessageTemplate fill(final MessageTemplate template, final String registrationId, final String authorizationCode, final KeyData keyData) {
		AppHelpers.fillPlaceholder(template, "%_RegistrationIdentifier_%", registrationId);
		AppHelpers.fillPlaceholder(template, "%_AuthorizationCode_%", authorizationCode);
		AppHelpers.fillPlaceholder(template, "%_Nonce_%", keyData.getNonce());
		return template;
	}

	private static String open(final String sealed, final String registrationId, final KeyData keyData) throws ActivationException {
		final String text = sealed == null ? null : TokenLibrary.open(keyData.getSecret(), registrationId, sealed);
		if (text == null) {
			throw new ActivationException("ActivationPasswordInvalid", ActivationHelper.errorText(
					((BaseActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).activationMethod.getExtraActivationData(), "ActivationPasswordInvalid"));
		}
		return text;
	}
}
