/*
 * Backs the shared storage manager with one EncryptedFileStore per user id and password, and
 * forwards puts, removals, saves and reads to it. openStore must run first, because every other
 * method except getRecordSuffix uses the store field it sets.
 */
package unnamed;

import android.content.Context;

import java.util.Hashtable;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;

public final class SecureStorage extends AbstractStorageManager {

	private final Context context;
	private EncryptedFileStore store;

	public static void createInstance(final Context context) {
		instance = new SecureStorage(context);
	}

	private SecureStorage(final Context context) {
		this.context = context;
	}

	protected final String getRecordSuffix() {
		return "890292DA66A2C289E00D67D6AF776A6BF2B2CF9660F5BD6B70EA7513C26F04F719F141D661EED5C0D087F7C56CAA35EF68D510B32D7BE9CD6DCE6D1A308BD453";
	}

	// Opens the storage; if that fails, deletes it and opens a fresh one.
	protected final void openStore(final String uid, final String password) {
		try {
			// The same number 320 is also passed to save in writeRecord.
			this.store = EncryptedFileStore.open(uid, password,
					320, this.context);
		} catch (final StorageException se) {
			// Recovery discards the existing data for this uid, and a failure on the second open
			// propagates to the caller.
			EncryptedFileStore.delete(uid, this.context);
			this.store = EncryptedFileStore.open(uid, password,
					320, this.context);
		}
	}

	protected final void putValue(final String name, final String value) {
		this.store.putString(name, value);
	}

	protected final void writeRecord(String password) {
		this.store.save(password, 320, this.context);
	}

	protected final void removeEntry(final String name) {
		this.store.remove(name);
	}

	protected final void putBytes(String uid, byte[] bytes) {
		this.store.putBytes(uid, bytes);
	}

	protected final Hashtable readRecords()
			throws StorageException {
		// A shallow copy, so callers get their own table rather than the store's.
		return new Hashtable(this.store.getEntries());
	}

}
