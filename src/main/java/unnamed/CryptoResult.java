package unnamed;

/**
 * The result of a hash, key derivation or cipher call of the static helpers: a return code (0 when
 * it succeeded) and the output bytes.
 */
public final class CryptoResult {

	private final int returnCode;
	private final byte[] output;

	public CryptoResult(final int returnCode, final byte[] output) {
		this.returnCode = returnCode;
		this.output = output;
	}

	public final int getReturnCode() {
		return returnCode;
	}

	public final byte[] getOutput() {
		return output;
	}
}
