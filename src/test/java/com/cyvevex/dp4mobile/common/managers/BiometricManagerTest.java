/*
 * Tests BiometricManager against Robolectric's fingerprint shadow. authenticate runs on a worker
 * thread while the test thread idles the main looper and retries the fingerprint until the shadow
 * accepts it. Passwords stored per serial are then read back and removed, and the removal is shown
 * by a StorageException.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import unnamed.StorageException;

@RunWith(RobolectricTestRunner.class)
@Config(application = DPMobileApplication.class)
public class BiometricManagerTest {

	@Test
	public void aFingerprintUnlocksTheStoredPasswordUntilItsKeyIsRemoved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		BiometricManager biometrics = BiometricManager.getInstance();

		FutureTask<Integer> check = new FutureTask<Integer>(() -> biometrics.authenticate("Confirm"));
		new Thread(check).start();
		// authenticationSucceeds throws IllegalStateException until an authentication is in
		// progress, so the loop idles, waits 10 ms and tries again.
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				sensor.authenticationSucceeds();
				break;
			} catch (IllegalStateException notYet) {
				Thread.sleep(10);
			}
		}
		// 0 is the result of a successful authentication, and the wait is capped at 5 seconds.
		assertEquals(0, (int) check.get(5, TimeUnit.SECONDS));

		biometrics.store("1234", "SN0001");
		biometrics.store("9876", "SN0002");
		assertEquals("1234", biometrics.retrieve("SN0001"));
		biometrics.removePassword("SN0001");
		// A second removal of the same serial does not throw and leaves the other serial's
		// password readable.
		biometrics.removePassword("SN0001");
		assertEquals("9876", biometrics.retrieve("SN0002"));
		try {
			biometrics.retrieve("SN0001");
			fail();
		} catch (StorageException removed) {
			// -4311 is the code seen when a removed serial is read.
			assertEquals(-4311, removed.getCode());
		}
	}
}
