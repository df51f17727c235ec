package unnamed;

/**
 * The result of a password check: the return code, the token status, the encoded state to store,
 * the attempts left and the key the password opens (null on failure).
 */
public final class VerifyResult extends BaseResult {

	private final byte status;
	private final byte[] encoded;
	private final int attempts;
	private final byte[] key;

	public VerifyResult(final int code, final byte status, final byte[] encoded, final int attempts, final byte[] key) {
		super(code);
		this.status = status;
		this.encoded = encoded;
		this.attempts = attempts;
		this.key = key;
	}

	public VerifyResult(final int code) {
		this(code, (byte) 0, null, 0, null);
	}

	public VerifyResult(final int code, final Exception cause) {
		this(code);
	}

	public final int getAttempts() {
		return attempts;
	}

	public final byte[] getKey() {
		return key;
	}
}
