package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.stub.token.TokenLibrary;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/**
 * Test support: the view the flow manager talks to (records what it shows, holds what the user
 * typed), an instance activated offline with password 1357, and request codes sent as the
 * activity sends them, waiting for what their background tasks show.
 */
public final class JobDriver implements ProtocolHandler {
	public volatile int screen;
	public volatile Object last;
	/** How many times something was shown. */
	public volatile int shown;
	public final Map<Integer, String> fields = new HashMap<Integer, String>();

	public void setScreen(final int screen) {
		this.screen = screen;
	}

	public void show(final StatusMessage status) {
		last = status;
		shown++;
	}

	/** Shows a screen; its fields hold their given values, as the activity's edit texts do. */
	public void show(final ScreenDescriptor descriptor) {
		for (final Object data : descriptor.getData() == null ? java.util.List.of() : descriptor.getData()) {
			if (data instanceof EditableField && ((EditableField) data).getValue() != null) {
				fields.put(((EditableField) data).getId(), ((EditableField) data).getValue());
			}
		}
		screen = descriptor.getScreenCode();
		last = descriptor;
		shown++;
	}

	public void show(final Prompt prompt) {
		last = prompt;
		shown++;
	}

	public void closeApplication() {
	}

	public String getField(final int id) {
		return fields.get(id);
	}

	public int getScreen() {
		return screen;
	}

	public void closeWaitDialog() {
	}

	/**
	 * The stored state and the configuration of the language ("en" or "multidevice") as the start
	 * loads them, then one instance activated offline and selected; returns its serial number.
	 */
	public String activate(final String language) {
		endTasks();
		AbstractStorageManager.getInstance().loadState();
		AbstractStorageManager.getInstance().getState().setLanguage(language);
		FlowManager.getInstance().reloadConfiguration();
		AbstractStorageManager.getInstance().getState().setEulaAccepted(true);
		AbstractFlowManager.getInstance().setView(this);
		screen = 1;
		return new ParsedPacket(activated("test", "1234567")).getSerialNumber();
	}

	/** A first start with the configuration of the language: the EULA accepted, then the activation methods (21); returns the static vector. */
	public byte[] start(final String language) throws InterruptedException {
		endTasks();
		AbstractStorageManager.getInstance().loadState();
		AbstractStorageManager.getInstance().getState().setLanguage(language);
		FlowManager.getInstance().reloadConfiguration();
		AbstractFlowManager.getInstance().setView(this);
		screen = 5;
		send(17, 21);
		return AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData());
	}

	/** Stores an instance activated offline with password 1357 and selects it. */
	public static LicenseInstance activated(final String name, final String suffix) {
		final String staticVector = FlowManager.getConfiguration().getActivations().getApplicationData();
		final LicenseInstance instance = new LicenseInstance();
		instance.setName(name);
		AbstractStorageManager.getInstance().getState().storeProfile(instance);
		AbstractFlowManager.getInstance().setSelectedProfile(instance);
		final String serial = new ParsedPacket(AppHelpers.fromHex(staticVector)).getSerialNumber() + suffix;
		final Result result = AppHelpers.activateWithCode(staticVector, suffix, TokenLibrary.activationCode(AppHelpers.fromHex(staticVector), serial), null, null, "1357", null, null);
		AppHelpers.applyActivationResult(new ActivationData(), result, true, 0, (byte) 0);
		instance.setDynamicVector(result.getActivationKey());
		instance.setInitialized(true);
		instance.setActivated(true);
		AbstractStorageManager.getInstance().save();
		return instance;
	}

	/** Sends a request code (-1: back) and waits, 5 s at most, for the screen or for a message that is no wait box. */
	public Object send(final int code, final int expected) throws InterruptedException {
		// the flow manager ignores what comes while a task it started still runs: wait for it to be idle
		boolean idle = false;
		for (int i = 0; i < 500 && !(idle = AbstractFlowManager.getInstance().tryAcquireBusy()); i++) {
			Thread.sleep(10);
		}
		if (idle) {
			AbstractFlowManager.getInstance().releaseBusy();
		}
		last = null;
		if (code < 0) {
			AbstractFlowManager.getInstance().handleBack();
		} else {
			AbstractFlowManager.getInstance().handleRequestCode(code);
		}
		for (int i = 0; i < 500 && !(last instanceof ScreenDescriptor && screen == expected)
				&& !(last instanceof StatusMessage && !((StatusMessage) last).isAcknowledged()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("after " + code + ": " + last, last != null);
		return last;
	}

	/**
	 * Ends the background tasks still running, as leaving the app does, and waits for their
	 * threads: the notification registration goes on after the screen it follows, and its retries
	 * would reach a later test's server and storage.
	 */
	public static void endTasks() {
		for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof TaskThread); i++) {
			BackgroundTask.cancelAll();
			// a retry waiting for its next attempt
			Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof TaskThread && t.getState() == Thread.State.TIMED_WAITING)
					.forEach(Thread::interrupt);
			LockSupport.parkNanos(10000000L);
		}
	}

	/** The response a screen shows, without the spaces of its pattern. */
	public static String output(final Object screen) {
		for (final Object data : ((ScreenDescriptor) screen).getData()) {
			if (data instanceof Credential && "output".equals(((Credential) data).getCode())) {
				return ((Credential) data).getToken().getText().replace(" ", "");
			}
		}
		return null;
	}
}
