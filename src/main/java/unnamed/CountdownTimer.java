/*
 * A process-wide countdown. start() restarts the clock only after the current countdown has run
 * out, and remaining() reports the milliseconds left, going negative after expiry.
 */
package unnamed;

public final class CountdownTimer {
	
	private static CountdownTimer instance;

	private int duration;
	/**
	 * Long.MAX_VALUE marks "not started". remaining() replaces it with the current time on first
	 * use, so a fresh or reset timer reports the full duration, and start() on it returns false
	 * when the duration is non-negative.
	 */
	private long startTime = Long.MAX_VALUE;

	private CountdownTimer() {

	}

	public static CountdownTimer getInstance() {
		if (instance == null) {
			instance = new CountdownTimer();
		}
		return instance;
	}

	public final boolean start() {
		boolean answer = false; 
		long remaining = remaining();
		if (remaining < 0L) {
			answer = true;
			startTime = System.currentTimeMillis();
		}
		return answer;
	}

	public final long remaining() {
		if (startTime == Long.MAX_VALUE) {
			startTime = System.currentTimeMillis();
		}
		// Example: duration 30000 started at t=0 gives 30000 - 31000 = -1000 at t=31000, so
		// start() then restarts and returns true.
		return (long) duration - (System.currentTimeMillis() - startTime);
	}

	public final void reset() {
		startTime = Long.MAX_VALUE;
	}

	public final void setDuration(int duration) {
		this.duration = duration;
	}
}
