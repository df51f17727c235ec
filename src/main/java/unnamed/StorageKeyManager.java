/*
 * Provides the two keys the shared key manager works with. The current key is derived by
 * KeyDeriver from a fixed hex string and the application context. The legacy key is the
 * application's key prefix followed by its key suffix.
 */
package unnamed;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;

public final class StorageKeyManager extends AbstractKeyManager {

	public static void createInstance() {
		instance = new StorageKeyManager();
	}

	protected final String getCurrentKey() {
		return KeyDeriver.derive("3EBDEF66F889366F390537E3F64F06CFAC2DCE407528A70CFD91A79FEA663EFCDB6CCDE2F43AF27113619C7F3107FC4B6DBDAE373AE120ECB52D5203599053D8",
				DPMobileApplication.getContext());
	}

	protected final String getLegacyKey() {
		return new StringBuffer().append(DPMobileApplication.getKeyPrefix())
				.append(DPMobileApplication.getKeySuffix()).toString();
	}

}
