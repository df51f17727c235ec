/*
 * The static helpers here (launch, waitFor, click, find, storeTwoInstances) are also used by
 * ScreensTest. Each test starts the activity with the launcher intent through Robolectric. It
 * moves the flow by tapping views found by their request code, then polls the main looper until
 * the activity reports the screen expected next. What AbstractStorageManager saves and what the
 * singleton managers hold outlive an activity. Later launches in the same test rely on this, for
 * example to remember whether the EULA was accepted.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import unnamed.AppHelpers;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ZenitheToken.R;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.GeolocationManager;
import com.cyvevex.dp4mobile.common.managers.GlobalPasswordCache;
import com.cyvevex.stub.token.TokenLibrary;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import unnamed.ActivationStateHandler;
import unnamed.JobDriver;
import unnamed.LabelView;
import unnamed.LicenseInstance;
import unnamed.ParsedPacket;

/**
 * The launcher activity from its start: splash, environment check, EULA, instance list, language,
 * and what leaving the app does. The flow runs on background tasks, so each step waits for the
 * screen it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLeaveTest {

	@Test
	public void theStartShowsTheSplashChecksTheDeviceAndItsPlaceThenTheEula() throws Exception {
		// a position found in an earlier test of the sandbox would spare the check its search; the checks
		// of earlier tests still waiting for one are ended first, or their end would mark it found anew
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			// Threads are picked out by a GeolocationTask frame on their stack. Each one is
			// interrupted and given up to 5 s to end before anything is cleared.
			if (Arrays.toString(thread.getStackTrace()).contains("GeolocationTask")) {
				thread.interrupt();
				thread.join(5000);
			}
		}
		ContextDataManager.clearAll();
		// Location permission is granted before the launch so the environment check can register
		// for GPS updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final ActivityController<DigipassActivity> controller = Robolectric.buildActivity(DigipassActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
		// Only create() has run, and the splash image is already set before start and resume.
		assertNotNull(((ImageView) controller.get().findViewById(R.id.splash_screen_image)).getDrawable());

		final DigipassActivity activity = controller.start().resume().visible().get();
		waitFor(activity, 5);
		// the environment check asked for the position; a fix inside the configured zone lets it pass
		final LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// Waits up to 5 s for the check to register a GPS listener. A location simulated before
		// then would reach no listener.
		for (int i = 0; i < 100 && shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
			Thread.sleep(50);
		}
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.85);
		fix.setLongitude(4.35);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(fix);
		// Polls up to 5 s for status 2, because the check finishes on another thread.
		for (int i = 0; i < 100 && GeolocationManager.getInstance().getStatus() != 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, GeolocationManager.getInstance().getStatus());
	}

	@Test
	public void aRootedDeviceGetsTheRootErrorAndCancellingItClosesTheApp() throws Exception {
		// The build tags are set before the launch, since the check runs at start. test-keys is a
		// widely used sign of a rooted build.
		ShadowBuild.setTags("test-keys");
		final DigipassActivity activity = launch();
		// Up to 100 idle rounds, about 5 s, for any dialog to appear.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
			idle();
		}
		assertEquals("This device is rooted. The application cannot run.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// Cancelling the dialog, with no button pressed, is the path that must finish the
		// activity.
		ShadowDialog.getLatestDialog().cancel();
		waitForClose(activity);
	}

	@Test
	public void declineClosesTheAppAndAcceptIsRememberedForTheNextStart() throws Exception {
		DigipassActivity activity = launch();
		waitFor(activity, 5);
		// Cancel on screen 5 declines the EULA and finishes the activity, and the next launch
		// shows screen 5 again.
		activity.findViewById(R.id.command_cancel).performClick();
		waitForClose(activity);

		activity = launch();
		waitFor(activity, 5);
		activity.findViewById(R.id.command_ok).performClick();
		// no instance yet: the activation starts
		waitFor(activity, 21);
		// back from the activation closes the app; the next start goes past the EULA
		activity.onBackPressed();
		waitForClose(activity);
		activity = launch();
		waitFor(activity, 21);
	}

	@Test
	public void theInstanceListSelectsAnInstanceAndItsAddButtonStartsAnActivation() throws Exception {
		// Keeps the second instance's serial, which request 301 is expected to select.
		final String second = storeTwoInstances();
		final DigipassActivity activity = launch();
		waitFor(activity, 25);
		click(activity, 301);
		waitFor(activity, 1);
		assertEquals(second, AbstractStorageManager.getActiveToken().getSerialNumber());

		// Back from screen 1 returns to the list, where code 25 is the add button that opens
		// screen 21.
		activity.onBackPressed();
		waitFor(activity, 25);
		click(activity, 25);
		waitFor(activity, 21);
		// The activation is checked through the flow's current step, not only through the screen
		// number.
		assertTrue(AbstractFlowManager.getInstance().getCurrentStep() instanceof ActivationStateHandler);
	}

	@Test
	public void aLanguageChosenInTheSettingsLoadsItsConfiguration() throws Exception {
		storeTwoInstances();
		final DigipassActivity activity = launch();
		waitFor(activity, 25);
		click(activity, 300);
		waitFor(activity, 1);
		click(activity, 9);
		waitFor(activity, 2);
		// Code 400 opens screen 27, and 401 picks the language stored as "multidevice".
		click(activity, 400);
		waitFor(activity, 27);
		// Checked before the choice, so the true that comes later can only follow from it.
		assertFalse(AppHelpers.usesMultiDeviceActivation());
		click(activity, 401);
		waitFor(activity, 2);
		assertEquals("multidevice", AbstractStorageManager.getInstance().getState().getLanguage());
		// the multi-device configuration is the one loaded now
		assertTrue(AppHelpers.usesMultiDeviceActivation());
	}

	@Test
	public void leavingTheAppResetsTheFlowAndForgetsThePasswordButNotTheFingerprint() throws Exception {
		storeTwoInstances();
		final ActivityController<DigipassActivity> controller = Robolectric.buildActivity(DigipassActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		final DigipassActivity activity = controller.get();
		waitFor(activity, 25);
		click(activity, 300);
		waitFor(activity, 1);
		GlobalPasswordCache.setPassword("1357");
		// the fingerprint turned on for the chosen instance
		final ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		final LicenseInstance chosen = AbstractFlowManager.getInstance().getSelectedProfile();
		chosen.setBiometricUsed(true);

		// Pausing and stopping without finishing is what leaving the app means here. idle lets the
		// stop handling run.
		controller.pause().stop();
		idle();
		assertFalse(activity.isFinishing());
		// After the stop, no instance is chosen, no password is held, and the splash layout is
		// back.
		assertNull(AbstractFlowManager.getInstance().getSelectedProfile());
		assertFalse(GlobalPasswordCache.hasPassword());
		assertNotNull(activity.findViewById(R.id.splash_screen_image));
		// restart, start, resume follow the platform order after a stop, and the flow begins again
		// at the list.
		controller.restart().start().resume();
		waitFor(activity, 25);
		// chosen again, it opens with no offer to use the fingerprint, which stays on
		click(activity, 300);
		waitFor(activity, 1);
		assertTrue(chosen.isBiometricUsed());

		// a password kept while the app is used is dropped after the configured time
		FlowManager.getConfiguration().getGeneral().getGlobalPassword().setExpiration(1);
		GlobalPasswordCache.setPassword("1357");
		assertTrue(GlobalPasswordCache.hasPassword());
		for (int i = 0; i < 100 && GlobalPasswordCache.hasPassword(); i++) {
			Thread.sleep(50);
		}
		assertFalse(GlobalPasswordCache.hasPassword());
	}

	@Test
	public void aFingerprintInstanceSignsWithTheCachedPassword() throws Exception {
		final JobDriver view = new JobDriver();
		// activate returns the serial of the new instance, which the OTP is checked against at the
		// end.
		final String serial = view.activate("en");
		AbstractFlowManager.getInstance().getSelectedProfile().setBiometricUsed(true);
		// the password a fingerprint unlocked a moment ago
		GlobalPasswordCache.setPassword("1357");
		// No password is typed anywhere, so the OTP shown on screen 18 can only come from the
		// cached one.
		view.send(100, 6);
		final String otp = JobDriver.output(view.send(17, 18));
		final byte[] staticVector = AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData());
		// The same static vector and serial are used to check the OTP, and a result of 0 or more
		// counts as accepted.
		assertTrue(TokenLibrary.verify(staticVector, serial, 1, null, otp, System.currentTimeMillis(), 0) >= 0);
	}

	/**
	 * setup() runs create, start, resume and visible, so the flow starts as on a real launch.
	 */
	static DigipassActivity launch() {
		return Robolectric.buildActivity(DigipassActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/**
	 * One round runs the work posted to the main thread, then gives background tasks 50 ms.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}

	static void waitFor(final DigipassActivity activity, final int screen) throws InterruptedException {
		// A screen counts only once the root layout holds its views. The loop stops after 100
		// rounds, about 5 s.
		for (int i = 0; i < 100 && (activity.getScreen() != screen || activity.rootLayout.getChildCount() == 0); i++) {
			idle();
		}
		// One more round lets work posted by the new screen settle before the assertion and the
		// caller's taps.
		idle();
		assertEquals(screen, activity.getScreen());
	}

	private static void waitForClose(final DigipassActivity activity) throws InterruptedException {
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			idle();
		}
		assertTrue(activity.isFinishing());
	}

	/** Taps the button or tile of the screen that sends the request code. */
	static void click(final DigipassActivity activity, final int code) {
		// find returns null when no view has the code, so a missing control fails here with
		// NullPointerException.
		find(activity.rootLayout, code).performClick();
	}

	static View find(final View view, final int code) {
		// Only a LabelView carries a request code. The search is depth-first and returns the first
		// match.
		if (view instanceof LabelView && ((LabelView) view).getRequestCode() == code) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final View found = find(((ViewGroup) view).getChildAt(i), code);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Two instances activated offline with the configuration's token, the EULA accepted; the second one's serial. */
	static String storeTwoInstances() {
		// The state and the configuration are loaded first: the static vector comes from the
		// configuration, and the instances go into the loaded state.
		AbstractStorageManager.getInstance().loadState();
		FlowManager.getInstance().reloadConfiguration();
		AbstractStorageManager.getInstance().getState().setEulaAccepted(true);
		final byte[] staticVector = AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData());
		String serial = null;
		for (int i = 1; i <= 2; i++) {
			// The serial is the vector's serial number followed by i and 234567, for example
			// followed by 1234567 for i = 1. Each instance is activated with its own activation
			// code and the password 1357.
			serial = new ParsedPacket(staticVector).getSerialNumber() + i + "234567";
			final LicenseInstance instance = new LicenseInstance();
			instance.setName("account " + i);
			instance.setStaticVector(staticVector);
			// Only the dynamic vector of the activation result is stored in the instance.
			instance.setDynamicVector(TokenLibrary.activate(staticVector, serial, TokenLibrary.activationCode(staticVector, serial), "1357").dynamicVector);
			instance.setInitialized(true);
			instance.setActivated(true);
			AbstractStorageManager.getInstance().getState().storeProfile(instance);
		}
		// Saved so that a launch afterwards reads both instances and the accepted EULA.
		AbstractStorageManager.getInstance().save();
		return serial;
	}
}
