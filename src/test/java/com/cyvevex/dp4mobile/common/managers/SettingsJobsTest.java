/*
 * Runs the settings codes through the app's own flow manager with a JobDriver as its view. Setup
 * loads storage state, reloads the configuration, accepts the EULA, sets the view and activates
 * one instance. send posts a request code or a prompt action and idles the main looper until the
 * view's shown counter grows, then returns the last thing shown. Tests check the screen reached,
 * state reloaded from storage, or TokenLibrary's password check.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.cyvevex.stub.token.TokenLibrary;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import unnamed.ActivationStateHandler;
import unnamed.StatusMessage;
import unnamed.JobDriver;
import unnamed.LicenseInstance;
import unnamed.Prompt;

/**
 * The settings jobs through the app's flow manager (its codes run on background tasks): change
 * password, rename, delete, info screens, biometrics on and off, the extra instance.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	private final JobDriver view = new JobDriver();
	private LicenseInstance instance;

	@Before
	public void start() {
		AbstractStorageManager.getInstance().loadState();
		FlowManager.getInstance().reloadConfiguration();
		AbstractStorageManager.getInstance().getState().setEulaAccepted(true);
		AbstractFlowManager.getInstance().setView(view);
		// Every test starts with the instance named "first" already activated. The tests type 1357
		// as its current password.
		instance = JobDriver.activated("first", "1234567");
	}

	private Object send(final int code, final boolean action) throws InterruptedException {
		return send(code, action, null);
	}

	/**
	 * Sends a request code (or, with action set, a prompt action) and waits for what it shows; a
	 * sensor given accepts the finger once the flow asks for it.
	 */
	private Object send(final int code, final boolean action, final ShadowFingerprintManager sensor) throws InterruptedException {
		// The loop ends as soon as anything new is shown. A code that shows nothing fails the
		// assertion after about 500 × 10 ms, that is 5 seconds.
		final int before = view.shown;
		if (action) {
			AbstractFlowManager.getInstance().handleAction(code);
		} else {
			AbstractFlowManager.getInstance().handleRequestCode(code);
		}
		for (int i = 0; i < 500 && view.shown == before; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The sensor is optional. authenticationSucceeds throws until the flow has asked
				// for a finger.
				if (sensor != null) {
					sensor.authenticationSucceeds();
				}
			} catch (IllegalStateException notAskedYet) {
				// the flow has not asked for the finger yet
			}
			Thread.sleep(10);
		}
		assertTrue("nothing shown after " + code, view.shown > before);
		return view.last;
	}

	@Test
	public void changePasswordTakesTheNewPasswordAndRefusesAWrongOldOne() throws Exception {
		view.setScreen(3);
		// A wrong old password with a matching new one in fields 1 and 14 gives a status message.
		view.fields.put(0, "9999");
		view.fields.put(1, "2468");
		view.fields.put(14, "2468");
		assertTrue(send(17, false) instanceof StatusMessage);
		view.setScreen(3);
		view.fields.put(0, "1357");
		send(17, false);
		assertEquals(2, view.screen);
		// Code 0 from checkPassword on the instance's vectors shows that 2468 is now its password.
		assertEquals(0, TokenLibrary.checkPassword(instance.getStaticVector(), instance.getDynamicVector(), "2468").code);
	}

	@Test
	public void renameStoresTheTrimmedName() throws Exception {
		view.setScreen(2);
		send(26, false);
		assertEquals(26, view.screen);
		view.fields.put(13, " renamed ");
		send(17, false);
		assertEquals(2, view.screen);
		// Reloading reads the stored name, so this checks that the surrounding spaces were trimmed
		// before storing.
		AbstractStorageManager.getInstance().loadState();
		assertEquals("renamed", AbstractStorageManager.getInstance().getState().getInstances().get(0).getName());
	}

	@Test
	public void deleteRemovesTheSelectedInstance() throws Exception {
		// A second instance makes code 27 open the instance list, screen 25, and leaves one
		// instance after the delete.
		JobDriver.activated("second", "7654321");
		view.setScreen(2);
		send(27, false);
		assertEquals(25, view.screen);
		// 301 - 300 = 1 selects "second", and the prompt shown is confirmed by action 17.
		assertTrue(send(301, false) instanceof Prompt);
		send(17, true);
		AbstractStorageManager.getInstance().loadState();
		assertEquals(1, AbstractStorageManager.getInstance().getState().getInstances().size());
		assertEquals("first", AbstractStorageManager.getInstance().getState().getInstances().get(0).getName());
		assertEquals(2, view.screen);
	}

	@Test
	public void infoScreensOpenFromTheSettingsAndGoBack() throws Exception {
		// Each pair is a code and the screen it opens. The third code is 700 plus the last
		// settings index, so with n settings it is 699 + n.
		final int[][] codes = { { 12, 14 }, { 13, 4 }, { 700 + FlowManager.getConfiguration().getSettings().getSettingsList().size() - 1, 43 } };
		for (int[] code : codes) {
			view.setScreen(2);
			send(code[0], false);
			assertEquals(code[1], view.screen);
			send(17, false);
			assertEquals(2, view.screen);
		}
		// screen 41: the text entry of the activation list, offered when an instance is added
		send(25, false);
		assertEquals(21, view.screen);
		// 3000 plus the last index of the activation list. With n activations the code is 2999 +
		// n.
		send(3000 + FlowManager.getConfiguration().getActivations().getActivations().size() - 1, false);
		assertEquals(41, view.screen);
	}

	@Test
	public void biometricsStoreThePasswordAndForgetIt() throws Exception {
		final ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		final String serial = AbstractStorageManager.getTokenFor(instance).getSerialNumber();
		view.setScreen(2);
		// Code 800 asks for confirmation. Action 17 leads to screen 44, where the password is
		// typed and the sensor accepts the finger.
		assertTrue(send(800, false) instanceof Prompt);
		send(17, true);
		assertEquals(44, view.screen);
		view.fields.put(2, "1357");
		send(17, false, sensor);
		assertEquals(2, view.screen);
		assertTrue(instance.isBiometricUsed());
		assertEquals("1357", BiometricManager.getInstance().retrieve(serial));

		// A second 800, confirmed with the finger, turns biometrics off for the instance.
		assertTrue(send(800, false) instanceof Prompt);
		send(17, true, sensor);
		assertFalse(instance.isBiometricUsed());
	}

	@Test
	public void code20ActivatesTheExtraInstance() throws Exception {
		view.setScreen(1);
		// Code 20 from screen 1 asks for confirmation. After action 17 the current step is an
		// activation on screen 21, selecting the same object that getOrCreateDppInstance returns.
		assertTrue(send(20, false) instanceof Prompt);
		send(17, true);
		assertTrue(AbstractFlowManager.getInstance().getCurrentStep() instanceof ActivationStateHandler);
		assertEquals(21, view.screen);
		assertSame(AbstractStorageManager.getInstance().getOrCreateDppInstance(), AbstractFlowManager.getInstance().getSelectedProfile());
	}
}
