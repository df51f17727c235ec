package unnamed;

/**
 * Activation data that cannot be decoded, with the token library's return code.
 */
public class InvalidActivationDataException extends RuntimeException {

	public final int details;

	public InvalidActivationDataException(final int details) {
		super("Invalid activation data " + details);
		this.details = details;
	}
}
