package unnamed;

/**
 * One token instance as stored on the device: its name, the static and dynamic vectors of the
 * token, the server identifiers and the flags kept with it. The callers use several names for the
 * same members.
 */
public final class LicenseInstance {

	private String name;
	private byte[] staticVector;
	private byte[] dynamicVector;
	private String userId;
	private String registrationId;
	private String tds = "LATER";
	private String notificationId;
	private int passwordFormat;
	private boolean activated;
	private boolean initialized = true;
	private boolean biometricUsed;
	private boolean biometricAsked;
	private boolean defaultInstance;
	private boolean primary;
	private boolean registrationFlag;

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	/** The name given to a new instance; the same as setName. */
	public final void setLabel(final String name) {
		setName(name);
	}

	public final void setMode(final String name) {
		setName(name);
	}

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

	/** The activation data of the instance: its static vector. */
	public final byte[] getActivationData() {
		return getStaticVector();
	}

	public final byte[] getInstanceData() {
		return getStaticVector();
	}

	public final String getUserId() {
		return userId;
	}

	public final void setUserId(final String userId) {
		this.userId = userId;
	}

	public final String getUserIdentifier() {
		return getUserId();
	}

	public final void setUserIdentifier(final String userId) {
		setUserId(userId);
	}

	public final String getRegistrationId() {
		return registrationId;
	}

	public final void setRegistrationId(final String registrationId) {
		this.registrationId = registrationId;
	}

	public final String getRegistrationIdentifier() {
		return getRegistrationId();
	}

	/** The registration identifier the activation server gave; the same as the registration id. */
	public final String getProfileId() {
		return getRegistrationId();
	}

	public final void setProfileId(final String registrationId) {
		setRegistrationId(registrationId);
	}

	public final String getTds() {
		return tds;
	}

	public final void setTds(final String tds) {
		this.tds = tds;
	}

	/** When the default transaction starts: "ALWAYS", "NEVER" or "LATER" (kept as tds). */
	public final String getAutoLaunchMode() {
		return getTds();
	}

	public final void setAutoLaunchMode(final String mode) {
		setTds(mode);
	}

	public final void setPasswordSaving(final String mode) {
		setTds(mode);
	}

	public final String getNotificationId() {
		return notificationId;
	}

	public final void setNotificationId(final String notificationId) {
		this.notificationId = notificationId;
	}

	/** Records the notification id the server acknowledged. */
	public final void acknowledgeNotification(final String notificationId) {
		setNotificationId(notificationId);
	}

	public final int getPasswordFormat() {
		return passwordFormat;
	}

	public final void setPasswordFormat(final int passwordFormat) {
		this.passwordFormat = passwordFormat;
	}

	public final int getStorageVersion() {
		return getPasswordFormat();
	}

	public final void setStorageVersion(final int passwordFormat) {
		setPasswordFormat(passwordFormat);
	}

	/** True once the activation of the instance is complete. */
	public final boolean isActivated() {
		return activated;
	}

	public final void setActivated(final boolean activated) {
		this.activated = activated;
	}

	public final void setPostActivation(final boolean activated) {
		setActivated(activated);
	}

	public final void setVerified(final boolean activated) {
		setActivated(activated);
	}

	public final void setEnabled(final boolean activated) {
		setActivated(activated);
	}

	public final void setAuthenticated(final boolean activated) {
		setActivated(activated);
	}

	/** True while an activation of this instance is under way: until it is activated. */
	public final boolean isPending() {
		return !activated;
	}

	public final void setPending(final boolean pending) {
		setActivated(!pending);
	}

	public final void setActive(final boolean pending) {
		setPending(pending);
	}

	/** Whether the activation registers without a further server step. */
	public final boolean getRegistrationFlag() {
		return registrationFlag;
	}

	public final void setSessionFlag(final boolean registrationFlag) {
		this.registrationFlag = registrationFlag;
	}

	public final boolean isInitialized() {
		return initialized;
	}

	public final void setInitialized(final boolean initialized) {
		this.initialized = initialized;
	}

	public final boolean isBiometricUsed() {
		return biometricUsed;
	}

	public final void setBiometricUsed(final boolean biometricUsed) {
		this.biometricUsed = biometricUsed;
	}

	public final boolean isBiometricEnabled() {
		return isBiometricUsed();
	}

	public final void setBiometricEnabled(final boolean biometricUsed) {
		setBiometricUsed(biometricUsed);
	}

	public final boolean hasChanges() {
		return isBiometricUsed();
	}

	public final boolean isBiometricAsked() {
		return biometricAsked;
	}

	public final void setBiometricAsked(final boolean biometricAsked) {
		this.biometricAsked = biometricAsked;
	}

	public final boolean isBiometricConfigured() {
		return isBiometricAsked();
	}

	/** True for the default (DIGIPASS+) instance. */
	public final boolean isDefault() {
		return defaultInstance;
	}

	public final void setDefault(final boolean defaultInstance) {
		this.defaultInstance = defaultInstance;
	}

	public final void setDigipassPlus(final boolean defaultInstance) {
		setDefault(defaultInstance);
	}

	public final boolean isDefaultInstance() {
		return isDefault();
	}

	/** The default instance counts its time shift apart (see DeviceRegistry.getTimestamp). */
	public final boolean isSharedCounter() {
		return isDefault();
	}

	/** Marks the instance of a license activation as the license's own instance. */
	public final void setPrimary(final boolean primary) {
		this.primary = primary;
	}

	/** True when the instance is protected by biometrics. */
	public final boolean isProtected() {
		return biometricUsed;
	}
}
