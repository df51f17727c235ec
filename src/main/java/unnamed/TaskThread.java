package unnamed;

/**
 * The task thread.
 */
final class TaskThread extends Thread {
	
    /**
     * The task run on this thread.
     */
    private BackgroundTask task;
    
    /**
     * The task owning this thread.
     */
    private BackgroundTask owner;

    /**
     * Creates a new task thread with the specified task.
     *
     * @param task The task to be executed on this thread.
     * @param owner The task owning this thread.
     */
    TaskThread(BackgroundTask task, BackgroundTask owner) {
        this.task = task;
        this.owner = owner;
    }

    /**
     * Overridden {@link Thread#run()}.
     *
     * @see java.lang.Thread#run()
     */
    @Override
	public final void run() {
        // Cancellation cannot interrupt doWork, so a cancelled task still sends its request.
        try {
            this.task.doWork();
            if (this.task.isCancelled()) return;
            this.task.resetState();
            this.task.onSuccess();
        } catch (Throwable t) {
            // A cancelled task drops its error without calling onError.
            if (this.task.isCancelled()) return;
            this.task.resetState();
            // On error no refresh is awaited any more, and the transaction list is marked as
            // changed.
            TransactionListState.awaitingRefresh = false;
            TransactionListState.listChanged = true;
            this.task.onError(t);
        }
        // This check is also reached after an error. hideProgress and unregister run only if the
        // task was not cancelled in the meantime.
        if (this.task.isCancelled()) return;
        this.task.hideProgress();
        BackgroundTask.unregister(this.owner);
    }
}
