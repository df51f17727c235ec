package unnamed;

/**
 * Class for silent tasks (that run in background).
 */
public abstract class SilentTask
extends BackgroundTask {
	
	/**
	 * @param title The title of the message.
	 * @param message The message.
	 */
    @Override
	protected final void showMessage(String title, String message) {
    }

    /**
     * Silent tasks show no message, keep no state and show no progress, so these hooks do nothing.
     */
    @Override
    protected final void resetState() {
    }

    @Override
    protected final void showProgress() {
    }

    @Override
    protected final void hideProgress() {
    }
}
