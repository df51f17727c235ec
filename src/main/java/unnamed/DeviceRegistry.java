package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored state of the device: the token instances, the default (DIGIPASS+) instance, the
 * language, the EULA flag, the time shifts and the push registration. AbstractStorageManager
 * persists it into the secure storage and reads it back.
 */
public final class DeviceRegistry {

	private int version;
	private int configVersion;
	private final List<LicenseInstance> instances = new ArrayList<LicenseInstance>();
	private LicenseInstance dppInstance;
	private String language;
	private boolean eulaAccepted;
	private int timeShift;
	private int dppTimeShift;
	private String ivr;
	private String notificationSerialNumber;
	private String notificationTdsId;
	private boolean notificationClearPending;
	private boolean dppResetPending;
	private boolean biometricPromptShown;

	public final int getVersion() {
		return version;
	}

	public final void setVersion(final int version) {
		this.version = version;
	}

	/** The key version that selects the storage key (below 3: the legacy key). */
	public final int getConfigVersion() {
		return configVersion;
	}

	public final void setConfigVersion(final int configVersion) {
		this.configVersion = configVersion;
	}

	/** The token instances (the list itself; callers add to it and clear it). */
	public final List<LicenseInstance> getInstances() {
		return instances;
	}

	/** Adds the instance to the list unless it is already there. */
	public final void storeProfile(final LicenseInstance instance) {
		if (!instances.contains(instance)) {
			instances.add(instance);
		}
	}

	public final void removeInstance(final LicenseInstance instance) {
		instances.remove(instance);
	}

	/** Creates a new instance, adds it to the list and returns it. */
	public final LicenseInstance addProfile() {
		final LicenseInstance instance = new LicenseInstance();
		instances.add(instance);
		return instance;
	}

	/** The default (DIGIPASS+) instance, or null. */
	public final LicenseInstance getDppInstance() {
		return dppInstance;
	}

	public final void setDppInstance(final LicenseInstance dppInstance) {
		this.dppInstance = dppInstance;
	}

	public final String getLanguage() {
		return language;
	}

	public final void setLanguage(final String language) {
		this.language = language;
	}

	public final boolean isEulaAccepted() {
		return eulaAccepted;
	}

	public final void setEulaAccepted(final boolean eulaAccepted) {
		this.eulaAccepted = eulaAccepted;
	}

	/** The time shift to the server in seconds, of the default instance when dpp is set. */
	public final int getTimeShift(final boolean dpp) {
		return dpp ? dppTimeShift : timeShift;
	}

	public final void setTimeShift(final int value, final boolean dpp) {
		if (dpp) {
			this.dppTimeShift = value;
		} else {
			this.timeShift = value;
		}
	}

	public final long getSequenceNumber(final boolean dpp) {
		return getTimeShift(dpp);
	}

	public final void setSequenceNumber(final long value, final boolean dpp) {
		setTimeShift((int) value, dpp);
	}

	public final String getIvr() {
		return ivr;
	}

	public final void setIvr(final String ivr) {
		this.ivr = ivr;
	}

	/** The push registration: serial number and TDS id. */
	public final void setNotification(final String serialNumber, final String tdsId) {
		this.notificationSerialNumber = serialNumber;
		this.notificationTdsId = tdsId;
	}

	public final String getNotificationSerialNumber() {
		return notificationSerialNumber;
	}

	public final String getNotificationTdsId() {
		return notificationTdsId;
	}

	/** Set when the stored push registration must be removed by the next save. */
	public final boolean isNotificationClearPending() {
		return notificationClearPending;
	}

	public final void setNotificationClearPending(final boolean pending) {
		this.notificationClearPending = pending;
	}

	/** Set when the next save must mark the default instance as not activated. */
	public final boolean isDppResetPending() {
		return dppResetPending;
	}

	public final void setDppResetPending(final boolean pending) {
		this.dppResetPending = pending;
	}

	public final boolean isBiometricPromptShown() {
		return biometricPromptShown;
	}

	public final void setBiometricPromptShown(final boolean shown) {
		this.biometricPromptShown = shown;
	}
}
