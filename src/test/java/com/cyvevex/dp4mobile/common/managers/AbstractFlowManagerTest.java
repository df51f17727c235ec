/*
 * Exercises AbstractFlowManager.handleRequestCode against a view that only records what it is
 * asked to show. Setup points the application's static context at the Robolectric app, creates the
 * singletons, loads storage state and the configuration, then replaces the manager instance with a
 * local subclass and registers the view on it. Each test sets the view's screen, sends one code,
 * and checks the step recorded at the first show call, the selected profile, or the closed flag.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ActivationStateHandler;
import unnamed.StorageKeyManager;
import unnamed.AssetProperties;
import unnamed.CriticalDataStore;
import unnamed.DataFieldsState;
import unnamed.StatusMessage;
import unnamed.FlowState;
import unnamed.LicenseInstance;
import unnamed.MessageTemplate;
import unnamed.ProfileLoader;
import unnamed.Prompt;
import unnamed.ProtocolHandler;
import unnamed.ScreenDescriptor;
import unnamed.SecureStorage;

/**
 * Request codes on a view that records what it is asked to show: which screen or step each code
 * reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractFlowManagerTest {

	/** Records the step that is current whenever something is shown, and whether the app closed. */
	private static final class View implements ProtocolHandler {
		/**
		 * Set by the tests before a code is sent and by every descriptor shown. It is read back
		 * through getScreen, and the test names tie each code's meaning to this screen.
		 */
		int screen;
		boolean closed;
		/**
		 * Gets one entry per show call of any kind, in call order, holding whatever step the
		 * manager reports as current at that moment. Tests read index 0, the step that was active
		 * when the first thing was shown.
		 */
		final List<FlowState> steps = new ArrayList<FlowState>();

		public void setScreen(final int screen) {
			this.screen = screen;
		}

		public void show(final StatusMessage status) {
			steps.add(AbstractFlowManager.getInstance().getCurrentStep());
		}

		/**
		 * Besides recording the step, this moves the screen to the descriptor's code, so a later
		 * code is read against the newly shown screen.
		 */
		public void show(final ScreenDescriptor descriptor) {
			steps.add(AbstractFlowManager.getInstance().getCurrentStep());
			screen = descriptor.getScreenCode();
		}

		public void show(final Prompt prompt) {
			steps.add(AbstractFlowManager.getInstance().getCurrentStep());
		}

		public void closeApplication() {
			closed = true;
		}

		/**
		 * Returns null for every id, so this view never supplies typed input.
		 */
		public String getField(final int id) {
			return null;
		}

		public int getScreen() {
			return screen;
		}

		public void closeWaitDialog() {
		}
	}

	/** Handles every code at once on the calling thread. */
	private static final class Manager extends AbstractFlowManager {
		public void dispatchRequest(final MessageTemplate request) {
		}

		public String getIdentifier() {
			return "test";
		}

		public String getLabel() {
			return "";
		}

		public String getDescription() {
			return "";
		}

		/**
		 * Always grants the busy lock, and the acquire, release and clear calls below do nothing,
		 * so no code is ever refused as busy.
		 */
		public boolean tryAcquireBusy() {
			return true;
		}

		public boolean hasCamera() {
			return false;
		}

		public void acquireBusy() {
		}

		public void releaseBusy() {
		}

		public void clearBusy() {
		}

		public byte detectEnvironmentRisk() {
			return 1;
		}
	}

	/**
	 * JUnit builds a new test object for each test, so every test starts with an empty steps list
	 * and a false closed flag.
	 */
	private final View view = new View();

	@Before
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// The field is static, which is why set is called with null as the target.
		final Field context = DPMobileApplication.class.getDeclaredField("context");
		context.setAccessible(true);
		context.set(null, app);
		AssetProperties.createInstance();
		ProfileLoader.createInstance();
		StorageKeyManager.createInstance();
		SecureStorage.createInstance(app);
		CriticalDataStore.createInstance(app);
		AbstractStorageManager.getInstance().loadState();
		FlowManager.getInstance().reloadConfiguration();
		// Assigns the static instance directly, so every later getInstance call in the test
		// returns this Manager.
		AbstractFlowManager.instance = new Manager();
		AbstractFlowManager.getInstance().setViewAndClearStep(view);
	}

	@Test
	public void settingsCode14StartsAForcedActivation() {
		final LicenseInstance instance = new LicenseInstance();
		AbstractFlowManager.getInstance().setSelectedProfile(instance);
		view.setScreen(2);
		// Code 14 sent from screen 2.
		AbstractFlowManager.getInstance().handleRequestCode(14);
		assertTrue(view.steps.get(0) instanceof ActivationStateHandler);
		// The first shown step is an activation that keeps the session and remembers the profile
		// that was selected before the code was sent.
		assertTrue(((ActivationStateHandler) view.steps.get(0)).keepSession);
		assertSame(instance, ((ActivationStateHandler) view.steps.get(0)).previousProfile);
	}

	@Test
	public void mainScreenCode100PlusIStartsActionI() {
		view.setScreen(1);
		AbstractFlowManager.getInstance().handleRequestCode(101);
		assertTrue(view.steps.get(0) instanceof DataFieldsState);
		// 101 - 100 = 1 gives the action at index 1.
		assertEquals(1, ((DataFieldsState) view.steps.get(0)).getIndex());
	}

	@Test
	public void selectionCode300PlusISelectsInstanceI() {
		final LicenseInstance first = new LicenseInstance();
		final LicenseInstance second = new LicenseInstance();
		// a pending instance stays selected while its activation goes on
		second.setPending(true);
		AbstractStorageManager.getInstance().getState().storeProfile(first);
		AbstractStorageManager.getInstance().getState().storeProfile(second);
		view.setScreen(25);
		// 301 - 300 = 1 picks the second stored profile, which is the one marked pending.
		AbstractFlowManager.getInstance().handleRequestCode(301);
		assertSame(second, AbstractFlowManager.getInstance().getSelectedProfile());
	}

	@Test
	public void backOnTheMainScreenClosesTheApplication() {
		// without the instance list at start (single instance) there is nothing to go back to
		FlowManager.getConfiguration().getMultiInstance().setEnabled(false);
		view.setScreen(1);
		// Code 0 from screen 1.
		AbstractFlowManager.getInstance().handleRequestCode(0);
		assertTrue(view.closed);
	}
}
