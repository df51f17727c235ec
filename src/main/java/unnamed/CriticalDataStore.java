/*
 * Reads two app-private files left by earlier storage formats and turns them into values for the
 * inherited migration logic. One file is returned as raw text. The other holds one hex line that
 * is decrypted according to its version prefix, split on '|' and loaded into a LegacyStorage. Its
 * two vector fields are decrypted again by decodeField, according to the storage version carried
 * in the data. Separate methods delete each file.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageMigrationManager;

public final class CriticalDataStore extends AbstractStorageMigrationManager {

	private final Context context;

	private CriticalDataStore(final Context context) {
		this.context = context;
	}

	public static void createInstance(final Context context) {
		instance = new CriticalDataStore(context);
	}

	/**
	 * Returns null, not an empty string, when the dms file is absent.
	 */
	protected final String readStoredRecord() throws IOException {
		return hasFile("dms") ? readFile("dms") : null;
	}

	protected final void cleanupLegacy() {
		this.context.deleteFile("dms");
	}

	protected final LegacyStorage readLegacyStorage()
			throws IOException, ActivationException {

		if (!hasFile("ds")) {
			return null;
		} else {
			byte[] decrypted;
			final String line = readFile("ds");
			// A "VERSION_001" prefix means storage version 1: it is stripped, then decryptDefault
			// is used with 3. Unprefixed data is version 0 and uses decryptWithOptions with 2.
			if (line.startsWith("VERSION_001")) {
				// The version is recorded on the shared storage state before decryption, so it
				// stays set even if decryption then throws.
				AbstractStorageManager.getInstance().getState().setVersion(1);
				final byte[] storedData = AppHelpers.fromHex(line
						.substring("VERSION_001".length()));
				decrypted = AbstractKeyManager.getInstance().decryptDefault(storedData,
						"computeCriticalDataKey DO NOT CHANGE THIS STRING, NEVER!!!", (byte) 3);
			} else {
				AbstractStorageManager.getInstance().getState().setVersion(0);
				final byte[] storedData = AppHelpers.fromHex(line);
				decrypted = AbstractKeyManager.getInstance().decryptWithOptions(storedData,
						"computeStorageKey DO NOT CHANGE THIS STRING, NEVER!!!", (byte) 2, true);
			}

			// Bytes are turned into text with the platform default charset.
			final String content = new String(decrypted);
			// Fields are split on '|': 0 static vector, 1 dynamic vector, 2 time shift, 3 registration id, 4 user id, 5
			// auto-launch mode, 6 activated, 7 language, and optionally 13 version. split drops trailing empty
			// fields, and fewer than 8 fields throws.
			final String[] fields = content.split("\\|");
			final LegacyStorage report = new LegacyStorage();
			// Field 13 decides how decodeField decrypts both vectors; without it the version is 0,
			// and a non-numeric field 13 throws NumberFormatException.
			report.setStorageVersion(fields.length >= 14 ? Integer.parseInt(fields[13]) : 0);
			report.setStaticVector(decodeField(fields, 0, report.getStorageVersion()));
			report.setDynamicVector(decodeField(fields, 1, report.getStorageVersion()));
			// A non-numeric time shift throws NumberFormatException. Activated is true only for
			// "true", ignoring case.
			report.setTimeShift(Long.valueOf(fields[2]));
			report.setRegistrationId(fields[3]);
			report.setUserId(fields[4]);
			report.setAutoLaunchMode(fields[5]);
			report.setActivated(Boolean.valueOf(fields[6]));
			report.setLanguage(fields[7]);

			return report;
		}
	}

	protected final void finishMigration() {
		context.deleteFile("ds");
	}

	private byte[] decodeField(final String[] fields, final int index,
			final int storageVersionHint) throws ActivationException {
		// A null or empty hex field yields null, so an absent vector stays unset instead of
		// failing.
		if (!TextUtils.isEmpty(fields[index])) {
			byte[] decompress = AppHelpers.fromHex(fields[index]);
			if (storageVersionHint == 0) {
				// The key label passed for version 0 differs between debug and release builds.
				final String flag = !AbstractFlowManager.isDebugBuild() ? "computeCriticalDataKey DO NOT CHANGE THIS STRING, NEVER!!!" : "";
				decompress = AbstractKeyManager.getInstance().decryptWithOptions(decompress, flag, (byte) 2, true);
				// Only the first 56 decrypted bytes are kept; shorter output makes arraycopy throw
				// IndexOutOfBoundsException.
				byte[] decompressed = new byte[56];
				System.arraycopy(decompress, 0, decompressed, 0, decompressed.length);
				return decompressed;
			} else {
				return AbstractKeyManager.getInstance().decryptDefault(decompress,
						"computeCriticalDataKey DO NOT CHANGE THIS STRING, NEVER!!!", (byte) 3);
			}
		} else {
			return null;
		}
	}
	
	private boolean hasFile(String fileName) {
		boolean flag = false;
		// Matches the exact name in the app's private file list, so the file is never opened just
		// to test for it.
		for (String file : context.fileList()) {
			if (file.equals(fileName)) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	private String readFile(String fileName) throws IOException {
		FileInputStream fileInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream;
		try {
			fileInputStream = context.openFileInput(fileName);
			byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1; the loop body is empty because the
			// write sits in the update clause.
			for (int i; (i = fileInputStream.read(buf)) != -1;
				byteArrayOutputStream.write(buf, 0, i));
		} finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
		// Like the vector data, the text is decoded with the platform default charset.
		return new String(byteArrayOutputStream.toByteArray());
	}

}
