/*
 * Tracks idle time for GlobalPasswordCache by checking once a second. Once the owner's timeout
 * passes with no resetTimeout call, it clears the cached password, unless it was stopped first.
 */
package com.cyvevex.dp4mobile.common.managers;

final class PasswordCacheExpiryThread extends Thread
{
    private volatile boolean  stopped           = false;

    private GlobalPasswordCache owner;

    private volatile long     lastAccessMillis  = System.currentTimeMillis();

    public PasswordCacheExpiryThread(final GlobalPasswordCache globalPasswordCache)
    {
        super();
        owner = globalPasswordCache;
    }

    public final void resetTimeout()
    {
        lastAccessMillis = System.currentTimeMillis();
    }

    @Override
    public final void run()
    {
        // Whole seconds are compared: with a 60-second timeout, 59.9 seconds idle counts as 59 and
        // keeps waiting, while 60 seconds ends the loop.
        while (((System.currentTimeMillis() - lastAccessMillis) / 1000) < owner.timeoutSeconds && !stopped)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (final InterruptedException e)
            {
                if (!stopped)
                {
                    GlobalPasswordCache.clearPassword();
                }
                return;
            }
        }

        if (!stopped)
        {
            GlobalPasswordCache.clearPassword();
        }
    }

    // Only flags the thread as stopped; the running loop checks this flag
    @Override
    public final void interrupt()
    {
        stopped = true;
    }
}
