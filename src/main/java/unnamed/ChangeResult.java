package unnamed;

/**
 * The result of a password change: the return code, the token status, the encoded state to store
 * and the attempts left.
 */
public final class ChangeResult extends BaseResult {

	private final byte status;
	private final byte[] encoded;
	private final int attempts;

	public ChangeResult(final int code, final byte status, final byte[] encoded, final int attempts) {
		super(code);
		this.status = status;
		this.encoded = encoded;
		this.attempts = attempts;
	}

	public ChangeResult(final int code, final byte status, final byte[] encoded) {
		this(code, status, encoded, 0);
	}

	public ChangeResult(final int code) {
		this(code, (byte) 0, null, 0);
	}

	public ChangeResult(final int code, final Exception cause) {
		this(code);
	}

	public final byte[] getEncoded() {
		return encoded;
	}

}
