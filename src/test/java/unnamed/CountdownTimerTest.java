/*
 * start() returns false while the 500 ms period runs, including the first call after reset. It
 * returns true once the period has passed, and that call starts a new period.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CountdownTimerTest {

	@Test
	public void startsTheClockFirstAndRestartsOnlyAfterThePeriod() throws InterruptedException {
		CountdownTimer timer = CountdownTimer.getInstance();
		timer.reset();
		timer.setDuration(500);
		assertFalse(timer.start());
		assertFalse(timer.start());
		Thread.sleep(600);
		assertTrue(timer.start());
		assertFalse(timer.start());
	}
}
