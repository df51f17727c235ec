package unnamed;

/**
 * The date and time input of screen 22; it starts at the given time (milliseconds, GMT).
 */
public final class DateTimeSpec implements ScreenItem {

	private final long time;

	public DateTimeSpec(final long time) {
		this.time = time;
	}

	public final long getTime() {
		return time;
	}
}
