package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.GeolocationManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

/**
 * Base for flow steps. It holds the navigator, which setNavigator can replace. refresh and reload
 * both only run execute.
 */
public abstract class FlowState {
    protected ProtocolHandler navigator;

    public FlowState(ProtocolHandler navigator) {
        this.navigator = navigator;
    }

    public void refresh() {
        execute();
    }

    public abstract void handleStep(int action);

    protected abstract void execute();

    public void onAction(int action) {
    }

    public void onBack() {
        try {
            // The context is cleared and the current state processed only when AppHelpers.isTokenUsable() is false.
            // Otherwise nothing happens.
            if (!AppHelpers.isTokenUsable()) {
                clearContext();

                AbstractFlowManager.getInstance().goBack();
            }
        } catch (ActivationException error) {
            navigator.show(AppHelpers.errorDialog(error));
        }
    }

    public final void clearContext() {
        // Context data is cleared before the view is set and the current step dropped.
        ContextDataManager.clearSessionContexts();
        AbstractFlowManager.getInstance().setViewAndClearStep(navigator);
    }

    public final void setNavigator(ProtocolHandler navigator) {
        this.navigator = navigator;
    }

    public final ProtocolHandler getNavigator() {
        return navigator;
    }

    /**
     * reload
     * Calls the execute method
     */
    public final void reload() {
        execute();
    }

    public final void checkGeolocation() {
        // Geolocation state 0 shows a wait box; any other state runs execute directly.
        if (GeolocationManager.getInstance().getStatus() == 0) {
            // show a wait box while the geolocation is obtained
            ProcessingWaitTask waitTask = new ProcessingWaitTask(navigator);
            String msg = FlowManager.getConfiguration().getGeneral()
                    .getLabel("GeolocationWaitMessage").getText();
            waitTask.start(ProcessingWaitTask.class.getName(), msg, "GeolocationWaitMessage");
        } else {
            execute();
        }
    }
}
