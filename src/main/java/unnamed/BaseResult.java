package unnamed;

/**
 * The return code of a token or password operation: 0 when it succeeded, else a negative error
 * code.
 */
public class BaseResult {

	private final int returnCode;

	public BaseResult(final int returnCode) {
		this.returnCode = returnCode;
	}

	public final int getReturnCode() {
		return returnCode;
	}
}
