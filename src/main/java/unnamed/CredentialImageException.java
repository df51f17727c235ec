package unnamed;

/**
 * A scanned credential or message image that cannot be read.
 */
public class CredentialImageException extends RuntimeException {

	public CredentialImageException(final String message) {
		super(message);
	}
}
