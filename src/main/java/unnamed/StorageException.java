package unnamed;

/**
 * A failure of the secure storage, with its return code. Unchecked.
 */
public class StorageException extends RuntimeException {

	private final int code;

	public StorageException(final int code) {
		this(code, null);
	}

	public StorageException(final int code, final Throwable cause) {
		super("Storage error " + code, cause);
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
