package unnamed;

/**
 * The application's error: a key that names the error (for example "PasswordEmpty") and the text
 * shown to the user. Unchecked, since the flows throw it where nothing declares it.
 */
public class ActivationException extends RuntimeException {

	private final String code;

	public ActivationException(final String message) {
		this(null, message, null);
	}

	public ActivationException(final String message, final Throwable cause) {
		this(null, message, cause);
	}

	public ActivationException(final String code, final String message) {
		this(code, message, null);
	}

	public ActivationException(final String code, final String message, final Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public final String getCode() {
		return code;
	}
}
