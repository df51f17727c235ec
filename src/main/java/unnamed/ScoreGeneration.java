/*
 * Holds three category thresholds and twelve per-factor values (weights, and version strings for
 * four platforms), each written through its own setter with no validation. Doubles start at 0.0
 * and strings at null until set. No score is computed in this class.
 */
package unnamed;

/**
 * The score weights and thresholds of the configuration (platform, user and context categories).
 */
public final class ScoreGeneration {
    /**
     * Three thresholds, one for each category. No check ties a threshold to the weights below.
     */
    private double platformThreshold;
    private double userThreshold;
    private double contextThreshold;
    private double rootingStatusWeight;
    private double androidWeight;
    /**
     * Each platform's version is kept as text next to its weight. It is neither parsed nor
     * compared here, so any string, or null, is stored as given.
     */
    private String androidVersion;
    private double iosWeight;
    private String iosVersion;
    private double blackBerryWeight;
    private String blackBerryVersion;
    private double windowsPhoneWeight;
    private String windowsPhoneVersion;
    /**
     * Password and biometry protection carry separate weights that are stored independently.
     */
    private double passwordProtectedWeight;
    private double biometryProtectedWeight;
    private double geolocationWeight;

    /**
     * Every double setter accepts negative values, NaN and infinities unchanged.
     */
    public final void setPlatformThreshold(double platformThreshold) {
        this.platformThreshold = platformThreshold;
    }

    public final void setUserThreshold(double userThreshold) {
        this.userThreshold = userThreshold;
    }

    public final void setContextThreshold(double contextThreshold) {
        this.contextThreshold = contextThreshold;
    }

    public final void setRootingStatusWeight(double rootingStatusWeight) {
        this.rootingStatusWeight = rootingStatusWeight;
    }

    public final void setAndroidWeight(double androidWeight) {
        this.androidWeight = androidWeight;
    }

    public final void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public final void setIosWeight(double iosWeight) {
        this.iosWeight = iosWeight;
    }

    public final void setIosVersion(String iosVersion) {
        this.iosVersion = iosVersion;
    }

    public final void setBlackBerryWeight(double blackBerryWeight) {
        this.blackBerryWeight = blackBerryWeight;
    }

    public final void setBlackBerryVersion(String blackBerryVersion) {
        this.blackBerryVersion = blackBerryVersion;
    }

    public final void setWindowsPhoneWeight(double windowsPhoneWeight) {
        this.windowsPhoneWeight = windowsPhoneWeight;
    }

    public final void setWindowsPhoneVersion(String windowsPhoneVersion) {
        this.windowsPhoneVersion = windowsPhoneVersion;
    }

    public final void setPasswordProtectedWeight(double passwordProtectedWeight) {
        this.passwordProtectedWeight = passwordProtectedWeight;
    }

    public final void setBiometryProtectedWeight(double biometryProtectedWeight) {
        this.biometryProtectedWeight = biometryProtectedWeight;
    }

    public final void setGeolocationWeight(double geolocationWeight) {
        this.geolocationWeight = geolocationWeight;
    }
}
