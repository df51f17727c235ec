package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.GlobalPasswordCache;

import java.util.List;

/**
 * Checks shared by the activation steps (serial number, challenge, password, activation data) and
 * the storing of an activation's key.
 */
public class ActivationHelper {

	/**
	 * Throws "SerialNumberAlreadyActivated" when a stored instance already holds the serial.
	 */
	public static void validateSerialNumber(final String serialNumber, final ActivationData data) throws ActivationException {
		if (isSerialInUse(serialNumber)) {
			throw new ActivationException("SerialNumberAlreadyActivated", errorText(data, "SerialNumberAlreadyActivated"));
		}
	}

	/** True when an activated stored instance has a token with this serial number. */
	public static boolean isSerialInUse(final String serialNumber) {
		if (serialNumber == null) {
			return false;
		}
		final List instances = AbstractStorageManager.getInstance().getState().getInstances();
		for (int i = 0; i < instances.size(); i++) {
			final LicenseInstance instance = (LicenseInstance) instances.get(i);
			if (instance.getStaticVector() != null && instance.getDynamicVector() != null
					&& serialNumber.equalsIgnoreCase(new ParsedPacket(instance).getSerialNumber())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A challenge, when given, must be decimal digits that fit the token's challenge / response
	 * application.
	 */
	public static void validateChallenge(final ParsedPacket token, final String challenge) throws ActivationException {
		if (AppHelpers.isNullOrEmpty(challenge)) {
			return;
		}
		boolean fits = AppHelpers.isDigits(challenge);
		if (fits) {
			fits = false;
			for (final CryptoApplication application : token.getApplications()) {
				if (application.getKind() == 1 && challenge.length() >= application.getMinLengths()[0]
						&& challenge.length() <= application.getMaxLengths()[0]) {
					fits = true;
				}
			}
		}
		if (!fits) {
			throw new ActivationException("ChallengeInvalid", AppHelpers.returnCodeText(-4024));
		}
	}

	/**
	 * Checks a new password against the token's rules and its confirmation; the error texts come
	 * from messages. A token without a password accepts an empty one.
	 */
	public static void validatePassword(final ParsedPacket token, final String password, final String confirmation, final ViewSpec messages)
			throws ActivationException {
		final int code = com.cyvevex.stub.token.TokenLibrary.checkPasswordRules(token.getStaticVector(), password);
		if (code != 0) {
			throw new ActivationException(errorKey(code), errorText(messages, code));
		}
		if (!AppHelpers.isNullOrEmpty(password) && confirmation != null && !password.equals(confirmation)) {
			throw new ActivationException("PasswordConfirmationIncorrect", errorText(messages, "PasswordConfirmationIncorrect"));
		}
	}

	/** Full activation data must be hex text of one of the lengths the token format allows. */
	public static boolean isActivationValid(final String activationData) {
		try {
			ParsedPacket.parseHexPrefix(activationData);
			return true;
		} catch (InvalidActivationDataException ex) {
			return false;
		}
	}

	public static boolean isPasswordRequired(final ParsedPacket token) {
		return token != null && token.isPasswordRequired();
	}

	/**
	 * Stores the dynamic vector an activation wrote in the selected instance, marks it activated
	 * and saves; the password used is kept in the password cache (when that is enabled).
	 */
	protected static void storeActivationKey(final byte[] activationKey, final String password) throws ActivationException {
		final LicenseInstance instance = AbstractFlowManager.getInstance().getSelectedProfile();
		instance.setDynamicVector(activationKey);
		instance.setActivated(true);
		AbstractStorageManager.getInstance().save();
		if (password != null) {
			GlobalPasswordCache.setPassword(password);
		}
	}

	/** The error id the configuration uses for a token-library return code. */
	public static String errorKey(final int code) {
		switch (code) {
		case -4017:
			return "ActivationDataMissing";
		case -4018:
		case -4019:
		case -4023:
			return "ActivationDataInconsistent";
		case -4020:
			return "SerialNumberIncorrect";
		case -4021:
			return "ActivationCodeIncorrect";
		case -4022:
			return "CryptoApplicationIndexIncorrect";
		case -4024:
			return "DataFieldIncorrect";
		case -4025:
			return "PasswordEmpty";
		case -4026:
			return "PasswordTooShort";
		case -4027:
			return "PasswordTooLong";
		case -4028:
			return "PasswordTooWeak";
		case -4029:
			return "PasswordWrong";
		case -4030:
			return "ApplicationLocked";
		default:
			return "InternalError";
		}
	}

	/** The configured text of an error id, or the id itself when the view has none. */
	public static String errorText(final ViewSpec messages, final String key) {
		final Text text = messages == null ? null : messages.getError(key);
		return text != null ? text.getText() : key;
	}

	/** The configured text of a token-library return code's error id, or the library's text when the view has none. */
	public static String errorText(final ViewSpec messages, final int code) {
		final Text text = messages == null ? null : messages.getError(errorKey(code));
		return text != null ? text.getText() : AppHelpers.returnCodeText(code);
	}
}
