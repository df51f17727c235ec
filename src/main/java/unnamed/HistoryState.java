package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

/**
 * Shows the history screen. Keys are ignored, and everything goes through onAction.
 */
public final class HistoryState extends BasePermissionFlow
{
    public HistoryState(ProtocolHandler protocolHandle)
    {
        super(protocolHandle);
    }

    @Override
    protected final void proceed()
    {
        handler.showScreen(android.support.v4.app.e.f());
    }

    @Override
    public final void handleChoice(int key)
    {
    }

    @Override
    public final void onAction(int id)
    {
        try
        {
            // Action 17 removes the current license, clears the selection and saves before
            // choosing the next screen.
            if (id == 17)
            {
                // Remove the current license from storage
                LicenseInstance lic = AbstractFlowManager.getInstance().getCurrentLicense();
                AbstractStorageManager.getInstance().getLicenses().remove(lic);
                AbstractFlowManager.getInstance().setCurrentLicense((LicenseInstance) null);
                AbstractStorageManager.getInstance().save();
                // When licenses remain, a blocking list is shown or else the first license becomes
                // current. With none left, activation starts again.
                if (AbstractStorageManager.getInstance().getLicenses().getList().size() > 0)
                {
                    if (FlowManager.getFlow().getSettings().isListBlocking() == true && android.support.v4.app.e.W() == false)
                    {
                        finish();
                        AbstractFlowManager.getInstance().showLicenseList();
                    }
                    else
                    {
                        AbstractFlowManager.getInstance().setCurrentLicense((LicenseInstance) AbstractStorageManager.getInstance().getLicenses().getList().get(0));
                        returnToMenu();
                    }
                }
                else
                {
                    finish();
                    AbstractFlowManager.getInstance().startActivation(false);
                }
            }
            else
            {
                finish();
                // Other actions finish the state. The menu is shown only when all three conditions
                // hold.
                if (android.support.v4.app.e.T() == true && android.support.v4.app.e.S() == true && android.support.v4.app.e.ae() > 1)
                {
                    AbstractFlowManager.getInstance().showMenu();
                }
            }
        }
        catch (ActivationException e)
        {
            handler.showScreen(android.support.v4.app.e.a(e));
        }
    }

    @Override
    protected final void showChoices()
    {
        returnToMenu();
    }

    private void returnToMenu()
    {
        finish();
        AbstractFlowManager.getInstance().showMenu();
    }
}
