/*
 * Connects background tasks to the UI through the listener. showMessage shows a wait dialog,
 * showProgress and hideProgress acquire and release the flow manager's busy state, and onError
 * shows an error dialog. errorShown records that a wait dialog is open. resetState, which
 * TaskThread calls before onSuccess or onError, closes that dialog once and clears the flag.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

public abstract class UiTask
extends BackgroundTask {
    private boolean errorShown = false;

    @Override
    protected final void onError(Throwable t) {
        if (t instanceof ActivationException) {
            super.listener.show(AppHelpers.errorDialog((ActivationException)t));
        }
        else {
            // Other throwables are wrapped with their class name in the text, kept as the cause,
            // and passed to errorDialog with true.
            super.listener.show(AppHelpers.errorDialog(new ActivationException("An unexpected error occurred: " + t.getClass().getName(), t), true));
        }
    }

    @Override
    protected final void showMessage(String title, String message) {
        super.listener.show(AppHelpers.waitDialog(title, message));
        this.errorShown = true;
    }

    @Override
    protected final void resetState() {
        if (this.errorShown) {
            // resultPending is true only while closeWaitDialog runs and is set back to false right
            // after.
            AbstractFlowManager.getInstance().resultPending = true;
            AbstractFlowManager.getInstance().closeWaitDialog();
            AbstractFlowManager.getInstance().resultPending = false;
            this.errorShown = false;
        }
    }

    @Override
    protected final void showProgress() {
        AbstractFlowManager.getInstance().acquireBusy();
    }

    @Override
    protected final void hideProgress() {
        AbstractFlowManager.getInstance().releaseBusy();
    }
}
