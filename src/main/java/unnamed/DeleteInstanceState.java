/*
 * Shows a deletion prompt for the selected instance and acts on the chosen action. On confirmation
 * it removes and saves, then routes to profile selection, the settings screen with the first
 * remaining instance selected, or a new activation when none remain.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

/**
 * Asks whether to delete the selected instance; action 17 deletes it. Keys are ignored, and
 * everything goes through onAction.
 */
public final class DeleteInstanceState extends BasePermissionFlow
{
    public DeleteInstanceState(ProtocolHandler protocolHandle)
    {
        super(protocolHandle);
    }

    @Override
    protected final void proceed()
    {
        navigator.show(AppHelpers.deleteInstancePrompt());
    }

    @Override
    public final void onRequest(int key)
    {
    }

    @Override
    public final void onAction(int id)
    {
        try
        {
            // Action 17 removes the selected instance, clears the selection and saves before
            // choosing the next screen.
            if (id == 17)
            {
                // Remove the selected instance from storage
                LicenseInstance lic = AbstractFlowManager.getInstance().getSelectedProfile();
                // Removing, clearing the selection and saving happen before any routing, so the
                // saved state no longer refers to the deleted instance.
                AbstractStorageManager.getInstance().getState().removeInstance(lic);
                AbstractFlowManager.getInstance().setSelectedProfile((LicenseInstance) null);
                AbstractStorageManager.getInstance().save();
                if (AbstractStorageManager.getInstance().getState().getInstances().size() > 0)
                {
                    // With multi-instance on and no activated instance left, the user picks a
                    // profile; otherwise the first remaining instance becomes the selection.
                    if (FlowManager.getConfiguration().getMultiInstance().isEnabled() == true && AppHelpers.hasActivatedInstance() == false)
                    {
                        clearContext();
                        AbstractFlowManager.getInstance().showProfileSelection();
                    }
                    else
                    {
                        AbstractFlowManager.getInstance().setSelectedProfile(AbstractStorageManager.getInstance().getState().getInstances().get(0));
                        returnToMenu();
                    }
                }
                else
                {
                    clearContext();
                    // No instance remains, so activation starts again.
                    AbstractFlowManager.getInstance().startActivationStep(false);
                }
            }
            else
            {
                // Any other action keeps the instance; settings are shown only with multi-device
                // activation, multiple instances allowed and more than one instance, otherwise no
                // screen is shown here.
                clearContext();
                if (AppHelpers.usesMultiDeviceActivation() == true && AppHelpers.allowsMultipleInstances() == true && AppHelpers.getInstanceCount() > 1)
                {
                    AbstractFlowManager.getInstance().showSettingsScreen();
                }
            }
        }
        catch (ActivationException e)
        {
            navigator.show(AppHelpers.errorDialog(e));
        }
    }

    @Override
    protected final void cancelSelection()
    {
        returnToMenu();
    }

    /**
     * Shared by cancelling and by a deletion that leaves an instance selected.
     */
    private void returnToMenu()
    {
        clearContext();
        AbstractFlowManager.getInstance().showSettingsScreen();
    }
}
