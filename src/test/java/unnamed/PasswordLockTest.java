/*
 * Drives the app through JobDriver and the shared flow and storage managers. The test activates a
 * profile and types one fixed wrong password for an action until the token locks. It then closes
 * the message and checks that the locked instance is gone from the stored state and that the flow
 * is back at activation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Wrong passwords typed for an action lock the token; closing the message drops the locked
 * instance and starts a new activation.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordLockTest {

	@Test
	public void theLastWrongPasswordLocksTheInstanceWhichIsRemovedForANewActivation() throws Exception {
		final JobDriver view = new JobDriver();
		view.activate("en");
		final LicenseInstance instance = AbstractFlowManager.getInstance().getSelectedProfile();
		// Read before any wrong attempt, so the loop makes exactly this many tries. With 3 tries
		// left, tries 1 and 2 expect PasswordWrong and try 3 expects ApplicationLocked.
		final int tries = new ParsedPacket(instance).getTriesLeft();
		view.send(100, 6);
		view.fields.put(2, "2468");
		for (int i = 1; i <= tries; i++) {
			assertEquals(i < tries ? "PasswordWrong" : "ApplicationLocked", ((StatusMessage) view.send(17, 6)).getDetail());
		}
		// A new ParsedPacket is built from the instance after the loop, so the blocked flag
		// reflects the final attempt.
		assertTrue(new ParsedPacket(instance).isBlocked());

		view.send(-1, 21);
		// The same instance object taken after activation must no longer be in the registry's
		// list.
		assertFalse(AbstractStorageManager.getInstance().getState().getInstances().contains(instance));
		assertTrue(AbstractFlowManager.getInstance().getCurrentStep() instanceof ActivationStateHandler);
	}
}
