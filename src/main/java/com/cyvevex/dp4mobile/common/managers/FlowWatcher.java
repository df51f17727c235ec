package com.cyvevex.dp4mobile.common.managers;

/**
 * Watches a screen that shows a transaction, a PIN entry or a signature. When the user does
 * nothing for the password cache's expiration time, it sends request code 802, which resumes the
 * flow from its start. restartIdleTime restarts the idle time on user activity; interrupt stops the
 * watch.
 */
final class FlowWatcher extends Thread
{
    private final AbstractFlowManager owner;

    private final long timeoutMillis;

    private volatile boolean stopped = false;

    private volatile long lastActivityMillis = System.currentTimeMillis();

    FlowWatcher(final AbstractFlowManager owner)
    {
        super();
        this.owner = owner;
        this.timeoutMillis = FlowManager.getConfiguration().getGeneral().getGlobalPassword().getTimeoutSeconds() * 1000L;
    }

    public final void restartIdleTime()
    {
        lastActivityMillis = System.currentTimeMillis();
    }

    @Override
    public final void run()
    {
        while (!stopped && System.currentTimeMillis() - lastActivityMillis < timeoutMillis)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (final InterruptedException e)
            {
                return;
            }
        }
        if (!stopped)
        {
            // The watched step is left, so the codes that follow go to the resumed flow.
            owner.setViewAndClearStep(owner.getCurrentView());
            owner.handleRequestCode(802);
        }
    }

    // Only flags the thread as stopped; the loop sees the flag within a second.
    @Override
    public final void interrupt()
    {
        stopped = true;
    }
}
