package unnamed;

/**
 * A cryptographic operation that failed, with its return code.
 */
public class CryptoException extends RuntimeException {

	private final int code;

	public CryptoException(final int code) {
		super("Crypto error " + code);
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
