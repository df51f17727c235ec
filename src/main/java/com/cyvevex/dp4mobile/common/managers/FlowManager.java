package com.cyvevex.dp4mobile.common.managers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

import unnamed.ActivationException;
import unnamed.ActivationInfo;
import unnamed.BackwardCompatibility;
import unnamed.ConfigParser;
import unnamed.Functional;
import unnamed.AppConfiguration;

/**
 * The configuration manager: lists the app's configuration profiles (one per language, plus the
 * signed DP PLUS profiles), parses the selected one and keeps the resulting registry.
 */
public abstract class FlowManager {

	protected static FlowManager instance;

	private static AppConfiguration configuration;

	public static FlowManager getInstance() {
		return instance;
	}

	/** The registry of the configuration loaded last. */
	public static AppConfiguration getConfiguration() {
		return configuration;
	}

	protected abstract List listProfiles() throws ActivationException;

	protected abstract InputStream openEntryStream(String entryPath) throws ActivationException;

	protected abstract List listSignedProfiles() throws ActivationException;

	protected abstract InputStream openSignedStream(String profileCode) throws ActivationException;

	public abstract String getDeviceLanguage();

	/**
	 * Parses the profile of the language stored in the account; without one, the profile of the
	 * device language ("en-US.xml", then "en.xml"), else the first profile.
	 */
	public final void reloadConfiguration() throws ActivationException {
		List profiles = listProfiles();
		List signedProfiles = listSignedProfiles();
		AbstractStorageManager storage = AbstractStorageManager.getInstance();
		String selected = storage != null && storage.getState() != null ? storage.getState().getLanguage() : null;
		String file = selected + ".xml";
		if (selected != null && signedProfiles.contains(file)) {
			configuration = parse(openSignedStream(file));
			return;
		}
		if (selected == null || !profiles.contains(file)) {
			String language = getDeviceLanguage();
			file = language + ".xml";
			if (!profiles.contains(file)) {
				file = language.split("-")[0] + ".xml";
			}
			if (!profiles.contains(file)) {
				if (profiles.isEmpty()) {
					throw new ActivationException("No configuration profile found.");
				}
				file = (String) profiles.get(0);
			}
		}
		configuration = parse(openEntryStream(file));
	}

	private static AppConfiguration parse(InputStream in) throws ActivationException {
		try {
			return ConfigParser.parse(in);
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
				// the registry is read; a failed close loses nothing
			}
		}
	}

	/**
	 * One entry per profile, default ones first: its code (the file name without ".xml"), which
	 * the account stores as its language, and the name its DIGIPASS element gives.
	 */
	public final List getLanguages() throws ActivationException {
		List languages = new ArrayList();
		List profiles = listProfiles();
		List signedProfiles = listSignedProfiles();
		for (int i = 0; i < profiles.size() + signedProfiles.size(); i++) {
			boolean signed = i >= profiles.size();
			String file = (String) (signed ? signedProfiles.get(i - profiles.size()) : profiles.get(i));
			InputStream in = signed ? openSignedStream(file) : openEntryStream(file);
			languages.add(new String[] { file.substring(0, file.length() - 4), readProfileName(in) });
		}
		return languages;
	}

	// the name attribute of the profile's DIGIPASS element, the document's second element
	private static String readProfileName(InputStream in) throws ActivationException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int starts = 0;
			while (starts < 2) {
				if (parser.next() == XmlPullParser.START_TAG) {
					starts++;
				}
			}
			in.close();
			return parser.getAttributeValue(null, "name");
		} catch (Exception ex) {
			throw new ActivationException("Unable to read the profile name.", ex);
		}
	}

	/** The General section, whose view holds the app-wide messages. */
	public final Functional getMessages() {
		return configuration.getGeneral();
	}

	public final BackwardCompatibility getServerConfig() {
		return configuration.getBackwardCompatibility();
	}

	public final ActivationInfo getKeyConfig() {
		return configuration.getActivations();
	}
}
