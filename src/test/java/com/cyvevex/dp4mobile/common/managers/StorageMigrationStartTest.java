/*
 * Writes a legacy "dms" file, made of a version prefix and a hex AES-CBC record, and then sends
 * the start request through a minimal view. It checks that the record reached the current store
 * and that the legacy file was deleted. The key is derived with PBKDF2 from key 2 of the key
 * manager, salted with the storage manager's record suffix, with 320 iterations and 32 bytes. The
 * migration must derive the same key to read the record. The view only counts what it is shown and
 * keeps the last screen code, and the test polls it while the start's work runs.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import unnamed.AppHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.StatusMessage;
import unnamed.Pbkdf2;
import unnamed.Prompt;
import unnamed.ProtocolHandler;
import unnamed.ScreenDescriptor;

/** The app's start (code 18 on screen 0) moves the legacy store into the current one. */
@RunWith(RobolectricTestRunner.class)
public class StorageMigrationStartTest {

	/** Remembers the screen shown. */
	private static final class View implements ProtocolHandler {
		/**
		 * Volatile because the flow's work writes these fields while the test thread polls them.
		 */
		volatile int screen;
		volatile int shown;

		public void setScreen(final int screen) {
			this.screen = screen;
		}

		public void show(final StatusMessage status) {
			shown++;
		}

		public void show(final ScreenDescriptor descriptor) {
			screen = descriptor.getScreenCode();
			shown++;
		}

		public void show(final Prompt prompt) {
			shown++;
		}

		public void closeApplication() {
		}

		public String getField(final int id) {
			return null;
		}

		public int getScreen() {
			return screen;
		}

		public void closeWaitDialog() {
		}
	}

	@Test
	public void theStartMigratesTheLegacyStore() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// the legacy "dms" file: version, then the AES-CBC record under the legacy key
		final byte[] key = Pbkdf2.deriveKey(AbstractKeyManager.getInstance().loadKey(2).getBytes(),
				AbstractStorageManager.getInstance().getRecordSuffix().getBytes(), 320, 32);
		final byte[] cipher = AppHelpers.encrypt((byte) 3, (byte) 3, key, null, "lg\u00a8en\u00a7eula\u00a8true".getBytes(StandardCharsets.UTF_8)).getOutput();
		try (FileOutputStream out = context.openFileOutput("dms", 0)) {
			out.write(("0002" + AppHelpers.toHex(cipher)).getBytes());
		}

		final View view = new View();
		AbstractFlowManager.getInstance().setView(view);
		AbstractFlowManager.getInstance().handleRequestCode(18);
		// Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s, until anything
		// is shown. The assertion below fails if nothing was shown in that time.
		for (int i = 0; i < 500 && view.shown == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(view.shown > 0);
		assertTrue(AbstractStorageManager.getInstance().getState().isEulaAccepted());
		assertNotEquals(5, view.screen);
		// The start must remove the legacy file once its record has been moved into the current
		// store.
		assertFalse(Arrays.asList(context.fileList()).contains("dms"));
	}
}
