/*
 * Collects settings entries in a raw list in the order callers add them through getSettingsList,
 * and separate setters record the list position of each kind of entry. Positions that are never
 * set stay -1. The typed getters look up an entry by its recorded position and cast it. A recorded
 * index must therefore be below the list size and point at an entry of the matching type, or the
 * list access or the cast throws.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The Settings section: the settings menu entries in document order and the position of each kind
 * (-1 when absent).
 */
public final class Settings extends ViewSpec {
    /**
     * The list is raw, so entries of different types share it and the typed getters cast on the
     * way out.
     */
    private final List settingsList = new ArrayList();
    /**
     * -1 means absent, and entryAt treats any negative index the same way.
     */
    private int changePasswordIndex = -1;
    private int reactivationIndex = -1;
    private int onlineSyncIndex = -1;
    private int offlineSyncIndex = -1;
    private int digipassIndex = -1;
    private int providerIndex = -1;
    private int renameIndex = -1;
    private int deleteIndex = -1;
    private int languageIndex = -1;
    private int regenerateIndex = -1;
    private int biometricIndex = -1;

    public final List getSettingsList() {
        return this.settingsList;
    }

    public final void setChangePasswordIndex(int changePasswordIndex) {
        this.changePasswordIndex = changePasswordIndex;
    }

    public final void setReactivationIndex(int reactivationIndex) {
        this.reactivationIndex = reactivationIndex;
    }

    public final void setOnlineSyncIndex(int onlineSyncIndex) {
        this.onlineSyncIndex = onlineSyncIndex;
    }

    public final void setOfflineSyncIndex(int offlineSyncIndex) {
        this.offlineSyncIndex = offlineSyncIndex;
    }

    public final void setDigipassIndex(int digipassIndex) {
        this.digipassIndex = digipassIndex;
    }

    public final void setProviderIndex(int providerIndex) {
        this.providerIndex = providerIndex;
    }

    public final void setRenameIndex(int renameIndex) {
        this.renameIndex = renameIndex;
    }

    public final void setDeleteIndex(int deleteIndex) {
        this.deleteIndex = deleteIndex;
    }

    public final void setLanguageIndex(int languageIndex) {
        this.languageIndex = languageIndex;
    }

    public final void setRegenerateIndex(int regenerateIndex) {
        this.regenerateIndex = regenerateIndex;
    }

    public final void setBiometricIndex(int biometricIndex) {
        this.biometricIndex = biometricIndex;
    }

    public final OnlineSynchronization getOnlineSynchronization() {
        return (OnlineSynchronization) entryAt(this.onlineSyncIndex);
    }

    public final ActivateBiometricSensor getSecurityPolicy() {
        return (ActivateBiometricSensor) entryAt(this.biometricIndex);
    }

    public final RenameInstance getRenameInstance() {
        return (RenameInstance) entryAt(this.renameIndex);
    }

    /**
     * Example: index -1 gives null, and index 2 with three entries gives the third; index 3 with
     * three entries throws IndexOutOfBoundsException.
     */
    private Object entryAt(int index) {
        return index < 0 ? null : this.settingsList.get(index);
    }
}
