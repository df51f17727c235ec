/*
 * Registers itself as the shared device-identifier manager and supplies a fixed hex seed string to
 * it.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.DeviceIdentifierManager;

public final class SecretKeyProvider extends DeviceIdentifierManager {

	public static void createInstance() {
		instance = new SecretKeyProvider();
	}

	protected final String getSeed() {
		return "B9ED73ECAA252A0844DA3EB993B4A44E3F54BC6158E57F0EF5D593C440E5EA70BF528256EAA7EB57D4C716AFD3A859B3B7C82D238B5C5A588FD81B6C4140C237";
	}

}
