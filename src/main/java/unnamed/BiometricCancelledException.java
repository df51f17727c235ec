package unnamed;

/**
 * The user cancelled the biometric authentication.
 */
public class BiometricCancelledException extends RuntimeException {

	public BiometricCancelledException() {
	}

	public BiometricCancelledException(final String message) {
		super(message);
	}
}
