package unnamed;

/**
 * The user cancelled the biometric authentication.
 */
public class BiometricCancelledException extends RuntimeException {

	public BiometricCancelledException() {
	}
}
