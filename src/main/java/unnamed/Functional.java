/*
 * Holds the general settings as a mutable bean. Plain flags and the password format sit in fields.
 * The nested settings objects and the allowed URL list are created with the instance and handed
 * out by their getters to be filled in place. Because those fields are final and built eagerly,
 * none of those getters returns null. isGeolocationEnabled reads through to the geolocation
 * settings rather than keeping its own copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The General section: the functional options, global password, app-to-app white list,
 * geolocation, score generation, layout and the DP PLUS view.
 */
public final class Functional extends ViewSpec {
    private boolean authorizeCopyPaste;
    private boolean passwordConfirmation;
    /**
     * Starts at 1 until setPasswordFormat replaces it.
     */
    private int passwordFormat = 1;
    private boolean closeInBackground;
    private boolean restoreDataFieldsOnResume;
    private boolean reactivateOnSvUpdate;
    private final GlobalPassword globalPassword = new GlobalPassword();
    /**
     * A raw list that getAllowedUrls returns as the same object, so entries are added to it
     * directly rather than through a setter.
     */
    private final List whiteList = new ArrayList();
    private final GeolocationConfig geolocation = new GeolocationConfig();
    private final ScoreGeneration scoreGeneration = new ScoreGeneration();
    private final Layout layout = new Layout();
    private final ViewSpec dpPlus = new ViewSpec();

    public final void setAuthorizeCopyPaste(boolean authorizeCopyPaste) {
        this.authorizeCopyPaste = authorizeCopyPaste;
    }

    public final boolean isPasswordConfirmation() {
        return this.passwordConfirmation;
    }

    public final void setPasswordConfirmation(boolean passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }

    public final int getPasswordFormat() {
        return this.passwordFormat;
    }

    public final void setPasswordFormat(int passwordFormat) {
        this.passwordFormat = passwordFormat;
    }

    public final boolean isCloseInBackground() {
        return this.closeInBackground;
    }

    public final void setCloseInBackground(boolean closeInBackground) {
        this.closeInBackground = closeInBackground;
    }

    /**
     * Returns the flag stored by setRestoreDataFieldsOnResume.
     */
    public final boolean isSignatureBackupEnabled() {
        return this.restoreDataFieldsOnResume;
    }

    public final void setRestoreDataFieldsOnResume(boolean restoreDataFieldsOnResume) {
        this.restoreDataFieldsOnResume = restoreDataFieldsOnResume;
    }

    /**
     * Returns the flag stored by setReactivateOnSvUpdate.
     */
    public final boolean isActivationCheckEnabled() {
        return this.reactivateOnSvUpdate;
    }

    public final void setReactivateOnSvUpdate(boolean reactivateOnSvUpdate) {
        this.reactivateOnSvUpdate = reactivateOnSvUpdate;
    }

    public final GlobalPassword getGlobalPassword() {
        return this.globalPassword;
    }

    public final List getAllowedUrls() {
        return this.whiteList;
    }

    public final GeolocationConfig getGeolocation() {
        return this.geolocation;
    }

    public final ScoreGeneration getScoreGeneration() {
        return this.scoreGeneration;
    }

    public final Layout getLayout() {
        return this.layout;
    }

    public final ViewSpec getDpPlus() {
        return this.dpPlus;
    }

    /**
     * Delegates to the geolocation settings, so calling setEnabled on the object from
     * getGeolocation changes this result.
     */
    public final boolean isGeolocationEnabled() {
        return this.geolocation.isEnabled();
    }
}
