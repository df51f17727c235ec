/*
 * Mutable bean filled field by field through setters. The time shift and the activation flag take
 * boxed values, so an absent entry maps to 0 or false instead of failing. The strings and byte
 * arrays keep whatever is passed, null included.
 */
package unnamed;

/**
 * The content of the oldest storage file ("ds"), read once by CriticalDataStore and moved into the
 * DeviceRegistry by the migration.
 */
public final class LegacyStorage {

	private int storageVersion;
	private byte[] staticVector;
	private byte[] dynamicVector;
	/**
	 * Kept as a long but handed out as an int by getTimeShift.
	 */
	private long timeShift;
	private String registrationId;
	private String userId;
	private String autoLaunchMode;
	private String language;
	private String ivr;
	private boolean activated;

	public final int getStorageVersion() {
		return storageVersion;
	}

	public final void setStorageVersion(final int storageVersion) {
		this.storageVersion = storageVersion;
	}

	/**
	 * Returns the stored array itself, so changes to it show in this object.
	 */
	public final byte[] getStaticVector() {
		return staticVector;
	}

	public final void setStaticVector(final byte[] staticVector) {
		this.staticVector = staticVector;
	}

	public final byte[] getDynamicVector() {
		return dynamicVector;
	}

	public final void setDynamicVector(final byte[] dynamicVector) {
		this.dynamicVector = dynamicVector;
	}

	/**
	 * Narrows to int and keeps the low 32 bits: a stored 4294967301 comes back as 5.
	 */
	public final int getTimeShift() {
		return (int) timeShift;
	}

	public final void setTimeShift(final Long timeShift) {
		this.timeShift = timeShift == null ? 0 : timeShift.longValue();
	}

	public final String getRegistrationId() {
		return registrationId;
	}

	public final void setRegistrationId(final String registrationId) {
		this.registrationId = registrationId;
	}

	public final String getUserId() {
		return userId;
	}

	public final void setUserId(final String userId) {
		this.userId = userId;
	}

	public final String getAutoLaunchMode() {
		return autoLaunchMode;
	}

	public final void setAutoLaunchMode(final String autoLaunchMode) {
		this.autoLaunchMode = autoLaunchMode;
	}

	public final String getLanguage() {
		return language;
	}

	public final void setLanguage(final String language) {
		this.language = language;
	}

	public final String getIvr() {
		return ivr;
	}

	public final void setActivated(final Boolean activated) {
		// A null Boolean counts as not activated.
		this.activated = activated != null && activated.booleanValue();
	}
}
