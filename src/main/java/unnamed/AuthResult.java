package unnamed;

/**
 * A computed OTP, challenge response or signature (the value) and, for an activation response, the
 * host code. Callers read the value under several names.
 */
public final class AuthResult {

	private final String value;
	private final String hostCode;

	public AuthResult(final String value, final String hostCode) {
		this.value = value;
		this.hostCode = hostCode;
	}

	public String getValue() {
		return value;
	}

	public String getHostCode() {
		return hostCode;
	}
}
