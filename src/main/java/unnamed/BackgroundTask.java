package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for background tasks.
 */
public abstract class BackgroundTask {
	
    /**
     * The list of running background tasks.
     */
    private static List tasks = new ArrayList();
    
    /**
     * A protocol handler for this task.
     */
    protected ProtocolHandler listener;
    
    /**
     * True if the task is cancelled, otherwise false.
     */
    boolean cancelled;
    
    /**
     * Shows the given message and starts this task on a new thread.
     *
     * @param description The name of the task thread.
     * @param title The title of the message.
     * @param message The message of the message.
     */
    public final void start(String description, String title, String message) {
    	// The message is shown before this task is registered, so a cancelAll made while
    	// showMessage runs does not reach this task.
    	showMessage(title, message);
        // Registering before the thread starts lets cancelAll flag this task even while doWork is
        // still running.
        BackgroundTask.tasks.add(this);
        showProgress();
        // The task is passed as both the work and the owner. The thread unregisters the owner only
        // when it finishes without being cancelled.
        Thread taskThread = new TaskThread(this, this);
        taskThread.setName(description);
        taskThread.start();
    }

    /**
     * Cancels all the tasks.
     */
    public static void cancelAll() {
        // Every listed task is flagged before the list is emptied. A flagged task's thread skips
        // its remaining callbacks and never unregisters itself, so the list is cleared here
        // instead.
        for (int i = 0; i < BackgroundTask.tasks.size(); i++) {
            ((BackgroundTask) BackgroundTask.tasks.get(i)).cancelled = true;
        }
        BackgroundTask.tasks.clear();
    }

    /**
     * Unregisters a task from the list of running tasks.
     *
     * @param owner The task to be unregistered.
     */
    public static void unregister(BackgroundTask owner) {
        // Removing a task that is not in the list, such as one already dropped by cancelAll,
        // leaves the list unchanged.
        BackgroundTask.tasks.remove(owner);
    }
    
    /**
     * Returns true if the task is cancelled.
     *
     * @return True if task is cancelled, otherwise false.
     */
    protected final boolean isCancelled() {
        // The task thread checks this only after doWork returns or throws. A cancelled task still
        // runs doWork to its end.
        return this.cancelled;
    }
    
    /**
     * Work to be done for this task.
     *
     * @throws ActivationException If the work cannot me fulfilled.
     */
    protected abstract void doWork() throws ActivationException;
    
    /**
     * Shows a message.
     *
     * @param title The title of the message.
     * @param message The message.
     */
    protected abstract void showMessage(String title, String message);
    
    /**
     * Performs actions if the task fails.
     *
     * @param t The error thrown while running the task.
     */
    protected abstract void onError(Throwable t);
    
    /**
     * Performs actions if the {@link #doWork()} method was successfully executed.
     *
     * @throws ActivationException If the successful work cannot be handled.
     */
    protected abstract void onSuccess() throws ActivationException;
    
    /**
     * Should reset the state of the task.
     */
    protected abstract void resetState();
    
    /**
     * Called when the task is started.
     */
    protected abstract void showProgress();
    
    /**
     * Called when the task has finished.
     */
    protected abstract void hideProgress();
}
