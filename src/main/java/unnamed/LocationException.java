package unnamed;

/**
 * The position cannot be had.
 */
public class LocationException extends RuntimeException {

	public LocationException(final String message) {
		super(message);
	}
}
