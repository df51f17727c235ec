package unnamed;

/**
 * One token instance as stored on the device: its name, the static and dynamic vectors of the
 * token, the server identifiers and the flags kept with it.
 */
public final class LicenseInstance {

	private String name;
	private byte[] staticVector;
	private byte[] dynamicVector;
	private String userId;
	private String registrationId;
	private String autoLaunchMode = "LATER";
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

	public final String getUserId() {
		return userId;
	}

	public final void setUserId(final String userId) {
		this.userId = userId;
	}

	public final String getRegistrationId() {
		return registrationId;
	}

	public final void setRegistrationId(final String registrationId) {
		this.registrationId = registrationId;
	}

	/** When the default transaction starts: "ALWAYS", "NEVER" or "LATER". */
	public final String getAutoLaunchMode() {
		return autoLaunchMode;
	}

	public final void setAutoLaunchMode(final String autoLaunchMode) {
		this.autoLaunchMode = autoLaunchMode;
	}

	public final String getNotificationId() {
		return notificationId;
	}

	public final void setNotificationId(final String notificationId) {
		this.notificationId = notificationId;
	}

	public final int getPasswordFormat() {
		return passwordFormat;
	}

	public final void setPasswordFormat(final int passwordFormat) {
		this.passwordFormat = passwordFormat;
	}

	/** True once the activation of the instance is complete. */
	public final boolean isActivated() {
		return activated;
	}

	public final void setActivated(final boolean activated) {
		this.activated = activated;
	}

	/** True while an activation of this instance is under way: until it is activated. */
	public final boolean isPending() {
		return !activated;
	}

	public final void setPending(final boolean pending) {
		setActivated(!pending);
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

	public final boolean isBiometricAsked() {
		return biometricAsked;
	}

	public final void setBiometricAsked(final boolean biometricAsked) {
		this.biometricAsked = biometricAsked;
	}

	/** True for the default (DIGIPASS+) instance. */
	public final boolean isDefault() {
		return defaultInstance;
	}

	public final void setDefault(final boolean defaultInstance) {
		this.defaultInstance = defaultInstance;
	}

	/** Marks the instance of a license activation as the license's own instance. */
	public final void setPrimary(final boolean primary) {
		this.primary = primary;
	}
}
