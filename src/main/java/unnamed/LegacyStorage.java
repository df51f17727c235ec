package unnamed;

/**
 * The content of the oldest storage file ("ds"), read once by CriticalDataStore and moved into the
 * DeviceRegistry by the migration. The reader and the migration name the fields differently:
 * primary/secondary key are the static/dynamic vector, the timestamp is the time shift, the
 * serial is the registration id, the identifier the user id, the profile the TDS setting and the
 * label the language.
 */
public final class LegacyStorage {

	private int storageVersion;
	private byte[] staticVector;
	private byte[] dynamicVector;
	private long timeShift;
	private String registrationId;
	private String userId;
	private String tds;
	private String language;
	private String ivr;
	private boolean activated;

	public final int getStorageVersion() {
		return storageVersion;
	}

	public final void setStorageVersion(final int storageVersion) {
		this.storageVersion = storageVersion;
	}

	public final byte[] getStaticVector() {
		return staticVector;
	}

	public final void setPrimaryKey(final byte[] staticVector) {
		this.staticVector = staticVector;
	}

	public final byte[] getDynamicVector() {
		return dynamicVector;
	}

	public final void setSecondaryKey(final byte[] dynamicVector) {
		this.dynamicVector = dynamicVector;
	}

	public final int getTimeShift() {
		return (int) timeShift;
	}

	public final void setTimestamp(final Long timeShift) {
		this.timeShift = timeShift == null ? 0 : timeShift.longValue();
	}

	public final String getRegistrationId() {
		return registrationId;
	}

	public final void setSerial(final String registrationId) {
		this.registrationId = registrationId;
	}

	public final String getUserId() {
		return userId;
	}

	public final void setIdentifier(final String userId) {
		this.userId = userId;
	}

	public final String getTds() {
		return tds;
	}

	public final void setProfile(final String tds) {
		this.tds = tds;
	}

	public final String getLanguage() {
		return language;
	}

	public final void setLabel(final String language) {
		this.language = language;
	}

	public final String getIvr() {
		return ivr;
	}

	public final void setActivated(final Boolean activated) {
		this.activated = activated != null && activated.booleanValue();
	}
}
