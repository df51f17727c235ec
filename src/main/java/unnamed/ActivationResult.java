package unnamed;

/**
 * Outcome of a license activation: the Result of the activation and the response (device code)
 * the activation server checks before it sends the instance activation message.
 */
public final class ActivationResult extends Result {

	private final String response;

	public ActivationResult(final int returnCode, final byte[] staticVector, final byte[] activationKey, final String response) {
		super(returnCode, staticVector, activationKey);
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
}
