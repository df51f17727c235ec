/*
 * Supplies the static properties from the application asset static.properties: createInstance
 * makes this subclass the shared instance and then loads it, and openStream opens the asset.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

/**
 * The application's static properties, read from the asset static.properties.
 */
public final class AssetProperties extends StaticProperties {

	public static void createInstance() {
		instance = new AssetProperties();
		load();
	}

	@Override
	protected InputStream openStream() throws ActivationException {
		try {
			return DPMobileApplication.getAssetManager().open("static.properties");
		} catch (IOException ex) {
			// A missing or unreadable asset surfaces as ActivationException, the only checked type
			// openStream declares.
			throw new ActivationException("Unable to open the static properties.", ex);
		}
	}
}
