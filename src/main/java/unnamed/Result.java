package unnamed;

/**
 * Outcome of an activation by the token library: a return code (0, or -4025..-4028 for a password
 * the rules refuse, other negative codes for a refused serial, activation code or data), the static
 * vector activated, and the activation key (the dynamic vector) to store with the instance.
 */
public class Result {

	private final int returnCode;
	private final byte[] staticVector;
	private final byte[] activationKey;

	public Result(final int returnCode, final byte[] staticVector, final byte[] activationKey) {
		this.returnCode = returnCode;
		this.staticVector = staticVector;
		this.activationKey = activationKey;
	}

	public final int getReturnCode() {
		return returnCode;
	}

	public final byte[] getStaticVector() {
		return staticVector;
	}

	public final byte[] getActivationKey() {
		return activationKey;
	}
}
