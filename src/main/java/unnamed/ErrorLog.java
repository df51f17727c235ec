package unnamed;

/**
 * Writes unexpected errors to the Android log.
 */
public final class ErrorLog {

	private ErrorLog() {
	}

	public static void logError(final String message, final Throwable cause) {
		android.util.Log.e("ErrorLog", message, cause);
	}
}
