package unnamed;

/**
 * Stand-in for the root-detection library's result (the library cannot be had): status 0 when the
 * device looks clean, -4601 when it looks rooted, -4600 when the signature was unusable.
 */
public final class RootDetectionResult {

	private final int status;

	RootDetectionResult(final int status) {
		this.status = status;
	}

	public final int getStatus() {
		return status;
	}

	public final int getErrorCode() {
		return status;
	}
}
