/*
 * Keeps the four strings read from a scanned credential image as an immutable value, set once by
 * the constructor and returned unchanged by the getters.
 */
package unnamed;

/**
 * The fields of a scanned credential image (online activation with a registration id).
 */
public final class CredentialImage {

	private final String registrationId;
	private final String authorizationCode;
	private final String activationPassword;
	private final String userId;

	/**
	 * No argument is checked, so null values are stored and returned as given.
	 */
	public CredentialImage(final String registrationId, final String authorizationCode, final String activationPassword, final String userId) {
		this.registrationId = registrationId;
		this.authorizationCode = authorizationCode;
		this.activationPassword = activationPassword;
		this.userId = userId;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public String getActivationPassword() {
		return activationPassword;
	}

	public String getUserId() {
		return userId;
	}
}
