/*
 * Covers three storage paths. EncryptedFileStore is saved and reopened, and a wrong password is
 * refused with code -4300. A legacy "dms" file is encrypted with fixed keys and migrated into
 * "VDS_dfms". Deleting the first of two instances is checked not to pass its data to the second.
 * The storage, key and flow managers are shared singletons created through createInstance and read
 * through getInstance, so each test first sets up the ones it needs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {

	/** Fixed storage keys instead of the ones derived from the installed application. */
	static final class FixedKeys extends AbstractKeyManager {
		/**
		 * Sets the inherited static instance. It must run before the stores are created and
		 * loadState is called, so that the migration uses the keys below.
		 */
		static void install() {
			instance = new FixedKeys();
		}

		/**
		 * The same string is passed as PBKDF2 password bytes in
		 * migratesTheLegacyStoreAndDeletesIt. If the two differ, the legacy record cannot be
		 * decrypted with the key the test derives.
		 */
		protected String getLegacyKey() {
			return "5A656E69746865546F6B656E";
		}

		protected String getCurrentKey() {
			return "CURRENTKEY";
		}
	}

	@Test
	public void savesReloadsAndRefusesAWrongPassword() {
		Context context = RuntimeEnvironment.getApplication();
		// The same name, password and count of 320 are used for open, save and the reopen. Only a
		// wrong password is expected to make open throw.
		EncryptedFileStore store = EncryptedFileStore.open("dfms", "pw", 320, context);
		store.putString("lg", "en");
		store.putBytes("dppSv", new byte[] { 1, 2, 3 });
		// The reopen below reads only what this save wrote.
		store.save("pw", 320, context);

		EncryptedFileStore reloaded = EncryptedFileStore.open("dfms", "pw", 320, context);
		assertEquals("en", reloaded.getString("lg"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) reloaded.getEntries().get("dppSv"));
		try {
			// A store saved under "pw" must not open under another password. fail() catches the
			// case where open returns without throwing.
			EncryptedFileStore.open("dfms", "other", 320, context);
			fail();
		} catch (StorageException ex) {
			assertEquals(-4300, ex.getCode());
		}
	}

	@Test
	public void migratesTheLegacyStoreAndDeletesIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FixedKeys.install();
		CriticalDataStore.createInstance(context);
		SecureStorage.createInstance(context);
		// Used as the PBKDF2 salt together with the legacy key.
		String suffix = "890292DA66A2C289E00D67D6AF776A6BF2B2CF9660F5BD6B70EA7513C26F04F719F141D661EED5C0D087F7C56CAA35EF68D510B32D7BE9CD6DCE6D1A308BD453";

		// the legacy "dms" file: version, then the AES-CBC record under the legacy key
		String record = "lg\u00a8fr\u00a7eula\u00a8true\u00a7ts\u00a842\u00a7instance\u00a8name\u00afToken 1\u00a6uId\u00afalice\u00a6sv\u00af0102\u00a6dv\u00af0304\u00a6postAct\u00aftrue";
		// 320 iterations and a 32-byte key.
		byte[] key = Pbkdf2.deriveKey("5A656E69746865546F6B656E".getBytes(), suffix.getBytes(), 320, 32);
		byte[] cipher = AppHelpers.encrypt((byte) 3, (byte) 3, key, null, record.getBytes(StandardCharsets.UTF_8)).getOutput();
		try (FileOutputStream out = context.openFileOutput("dms", 0)) {
			// "0002" is the version prefix, and the cipher text follows in hex.
			out.write(("0002" + AppHelpers.toHex(cipher)).getBytes());
		}

		// Expected to find the legacy file, write VDS_dfms and delete dms, as the next two
		// assertions check.
		AbstractStorageManager.getInstance().loadState();
		assertFalse(Arrays.asList(context.fileList()).contains("dms"));
		assertTrue(Arrays.asList(context.fileList()).contains("VDS_dfms"));

		// a fresh manager reads the migrated state back from the new store
		SecureStorage.createInstance(context);
		// The new manager created just above has nothing in memory, so this state can only come
		// from VDS_dfms.
		AbstractStorageManager.getInstance().loadState();
		DeviceRegistry registry = AbstractStorageManager.getInstance().getState();
		assertEquals("fr", registry.getLanguage());
		assertTrue(registry.isEulaAccepted());
		assertEquals(42, registry.getTimeShift(false));
		assertEquals(1, registry.getInstances().size());
		LicenseInstance instance = registry.getInstances().get(0);
		assertEquals("Token 1", instance.getName());
		assertEquals("alice", instance.getUserId());
		assertArrayEquals(new byte[] { 1, 2 }, instance.getStaticVector());
		assertTrue(instance.isActivated());
	}

	/** Deleting the first of two instances: the one that takes its place gets none of its stored data. */
	@Test
	public void aDeletedInstanceLeavesNoDataToTheNextOne() throws Exception {
		JobDriver view = new JobDriver();
		view.activate("en");
		LicenseInstance first = AbstractFlowManager.getInstance().getSelectedProfile();
		first.setUserId("alice");
		JobDriver.activated("second", "7654321");
		JobDriver.endTasks();
		// settings, delete instance, the first of the list, yes
		view.screen = 2;
		// These action and screen numbers lead to the instance list. The Prompt returned next is
		// the confirmation that 17 answers.
		view.send(27, 25);
		assertTrue(view.send(300, 25) instanceof Prompt);
		int shown = view.shown;
		AbstractFlowManager.getInstance().handleAction(17);
		// Polls for up to 500 × 10 ms = 5 s until the shown counter changes. If it never changes,
		// the test goes on and the assertions decide.
		for (int i = 0; i < 500 && view.shown == shown; i++) {
			Thread.sleep(10);
		}

		// Reloads from storage, so the check reads the persisted data and not the in-memory
		// instance.
		AbstractStorageManager.getInstance().loadState();
		LicenseInstance left = AbstractStorageManager.getInstance().getState().getInstances().get(0);
		assertEquals("second", left.getName());
		// The first instance's user id "alice" must not carry over to the instance now at index 0.
		assertNull(left.getUserId());
	}
}
