package unnamed;

import android.content.Context;

/**
 * Derives the key string of the current storage from a fixed constant and the application: the
 * upper-case hex of SHA-256 over the constant's bytes followed by the package name.
 */
public final class KeyDeriver {

	private KeyDeriver() {
	}

	public static String derive(final String constantHex, final Context context) {
		final byte[] constant = AppHelpers.fromHex(constantHex);
		final byte[] packageName = context.getPackageName().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		final byte[] input = new byte[constant.length + packageName.length];
		System.arraycopy(constant, 0, input, 0, constant.length);
		System.arraycopy(packageName, 0, input, constant.length, packageName.length);
		return AppHelpers.toHex(AppHelpers.digest((byte) 3, input).getOutput());
	}
}
