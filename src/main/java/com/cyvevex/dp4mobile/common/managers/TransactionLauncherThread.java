package com.cyvevex.dp4mobile.common.managers;

/**
 * Launches the default transaction action once the main screen is shown: it sends request code 8
 * from its own thread, so the handler that started it has finished first.
 */
final class TransactionLauncherThread extends Thread
{
    private final AbstractFlowManager owner;

    TransactionLauncherThread(final AbstractFlowManager owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.handleRequestCode(8);
    }
}
