package unnamed;

/**
 * A parsed activation or secure-channel message text: a status (0, or the code of why it did not
 * parse) and the message.
 */
public final class ActivationResponse {

	private final int status;
	private final ActivationMessage message;

	public ActivationResponse(final int status, final ActivationMessage message) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public ActivationMessage getActivationMessage() {
		return message;
	}
}
