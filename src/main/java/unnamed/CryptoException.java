package unnamed;

/**
 * A cryptographic operation that failed.
 */
public class CryptoException extends RuntimeException {

	public CryptoException() {
	}

	public CryptoException(final String message) {
		super(message);
	}
}
