package unnamed;


import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

import java.util.List;

/**
 * Flow state that renames the selected profile. A confirmed name must be non-blank after trimming
 * and must not match another stored instance. Unless the profile is the default instance, it must
 * also differ from a reserved name.
 */
public final class RenameInstanceState extends BasePermissionFlow {
    public RenameInstanceState(ProtocolHandler handler) {
        super(handler);
    }

    @Override
    protected final void proceed() {
        this.navigator.show(AppHelpers.renameInstanceScreen());
    }

    @Override
    public final void onRequest(int input) {
        try {
            switch (this.navigator.getScreen()) {
                case 26:
                    if (input != 0) {
                        // The name is trimmed before any check, so padded spaces neither slip past
                        // the duplicate check nor get stored.
                        String newName = this.navigator.getField(13).trim();
                        if (AppHelpers.isNullOrEmpty(newName)) {
                            throw new ActivationException("InstanceNameEmpty", FlowManager.getConfiguration().getSettings().getRenameInstance().getError("InstanceNameEmpty").getText());
                        }

                        // Verify the new name isn't used by another activation instance
                        List<LicenseInstance> list = AbstractStorageManager.getInstance().getState().getInstances();
                        // The selected profile is skipped so that keeping its current name is not
                        // reported as a clash. If the profile is not in the list this is -1 and
                        // every entry is compared.
                        int profileIndexToIgnore = list.indexOf(AbstractFlowManager.getInstance().getSelectedProfile());
                        for (int i = 0; i < list.size(); i++) {
                            if (i != profileIndexToIgnore) {
                                // compareTo equal to zero is an exact, case-sensitive match, so
                                // names differing only in case are both accepted.
                                if (list.get(i).getName().compareTo(newName) == 0) {
                                    // Show an error message stating the instance name is already used
                                    throw new ActivationException("InstanceNameAlreadyUsed", FlowManager.getConfiguration().getSettings().getRenameInstance().getError("InstanceNameAlreadyUsed").getText());
                                }
                            }
                        }

                        // Verify the new name isn't the reserved DIGIPASS+ name
                        if (!AbstractFlowManager.getInstance().getSelectedProfile().isDefault()) {
                            // Only non-default instances are barred from this name; the default
                            // instance may carry it.
                            String dpPlusName = "DIGIPASS+";
                            if (dpPlusName.compareTo(newName) == 0) {
                                // Show an error message stating the instance name is already used
                                throw new ActivationException("InstanceNameAlreadyUsed", FlowManager.getConfiguration().getSettings().getRenameInstance().getError("InstanceNameAlreadyUsed").getText());
                            }
                        }

                        // Rename the profile and save the state
                        AbstractFlowManager.getInstance().getSelectedProfile().setName(newName);
                        // This runs only after every check has passed, so a rejected name never
                        // reaches storage.
                        AbstractStorageManager.getInstance().save();
                    }

                    // Reached on cancel (input 0) as well as on a successful rename, so both end
                    // in showSettingsScreen. Modes other than 26 do nothing.
                    finishRename();
                    break;
            }
        } catch (ActivationException ex) {
            // The context is kept on a validation error so the user can enter another name.
            this.navigator.show(AppHelpers.errorDialog(ex));
        }
    }

    @Override
    protected final void cancelSelection() {
        finishRename();
    }

    private void finishRename() {
        clearContext();

        AbstractFlowManager.getInstance().showSettingsScreen();
    }
}
