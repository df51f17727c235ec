/*
 * Lists and opens profile XML files bundled as app assets: regular profiles live in the xml folder
 * and signed ones in xmldpplus. Both listings keep only names ending in .xml. Opening prefixes the
 * given name with its folder and a slash. Every listing or opening failure is wrapped in
 * ActivationException. It also reports the device language as a tag.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public final class ProfileLoader extends FlowManager {
	
	public static void createInstance() {
		instance = new ProfileLoader();
	}

	public final String getDeviceLanguage() {
		String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		// Only a country of at least two characters is appended: en with US gives en-US, and en
		// with no country gives en.
		return (country.length() > 1 ? (lang + "-" + country) : lang);
	}

	protected final List listProfiles() throws ActivationException {
		return listDefaultProfiles();
	}

	protected final InputStream openEntryStream(String entryPath)
			throws ActivationException {
		try {
			StringBuilder namebuilder = new StringBuilder("xml");
			namebuilder.append("/");
			namebuilder.append(entryPath);
			// Asset paths are relative to the assets root; for example, entry a.xml opens
			// xml/a.xml.
			return DPMobileApplication.getAssetManager().open(namebuilder.toString());
		} catch (final Exception ex) {
			throw new ActivationException(
					"Unable to open the selected profile.", ex);
		}
	}

	protected final List listSignedProfiles() throws ActivationException {
		return listProfileNames();
	}

	protected final InputStream openSignedStream(String profileCode) throws ActivationException {
		try {
			StringBuilder namebuilder = new StringBuilder("xmldpplus");
			namebuilder.append("/");
			namebuilder.append(profileCode);
			return DPMobileApplication.getAssetManager().open(namebuilder.toString());
		} catch (final Exception ex) {
			throw new ActivationException(
					"Unable to open the selected DP PLUS profile.", ex);
		}
	}

	private Vector listDefaultProfiles() throws ActivationException {
		try {
			return listXmlAssets("xml");
		} catch (final Exception ex) {
			throw new ActivationException("Unable to parse the profile list.",
					ex);
		}
	}

	private Vector listProfileNames() throws ActivationException {
		try {
			return listXmlAssets("xmldpplus");
		} catch (final Exception ex) {
			throw new ActivationException(
					"Unable to parse the DP PLUS profile list.", ex);
		}
	}
	
	// Lists the .xml assets found in the given asset folder.
	private static Vector listXmlAssets(final String folderpath) throws IOException {
		Vector array = new Vector();

		// Names come back without the folder prefix, matching the prefixing done by the open
		// methods.
		final String[] assets = DPMobileApplication.getAssetManager().list(folderpath);

		for (String asset : assets) {
			// The suffix test is case-sensitive, so a file ending in .XML is skipped.
			if (asset.endsWith(".xml")) {
				array.add(asset);
			}
		}

		return array;
	}
}
