package unnamed;

/**
 * Activation data that cannot be decoded, with the token library's return code.
 */
public class InvalidActivationDataException extends RuntimeException {

	public final int returnCode;

	public InvalidActivationDataException(final int returnCode) {
		super("Invalid activation data " + returnCode);
		this.returnCode = returnCode;
	}
}
