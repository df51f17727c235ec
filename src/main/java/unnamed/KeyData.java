package unnamed;

/**
 * The secret of an encrypted registration (the activation password the server knows too) and the
 * client nonce sent with the registration request.
 */
public final class KeyData {

	private final String secret;
	private final String nonce;

	public KeyData(final String secret, final String nonce) {
		this.secret = secret;
		this.nonce = nonce;
	}

	public String getSecret() {
		return secret;
	}

	public String getNonce() {
		return nonce;
	}
}
