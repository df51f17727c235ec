/*
 * Holds one optional password in encrypted form, shared across the process through synchronized
 * static methods, and clears it after a configured idle time. setPassword encrypts and stores the
 * password and starts or resets a PasswordCacheExpiryThread. getPassword decrypts it with the same
 * diversifier and mode byte. Clearing zeroes the stored bytes before dropping them.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.Objects;

import unnamed.ActivationException;

/**
 * A password cache to temporarily keep a user's password.
 */
public final class GlobalPasswordCache
{
    private GlobalPasswordCache()
    {
    }

    public static synchronized boolean hasPassword()
    {
        return passwordBytes != null;
    }

    public synchronized static void clearPassword()
    {
        if (passwordBytes != null)
        {
            for (int i = 0; i < passwordBytes.length; i++)
            {
                passwordBytes[i] = 0;
            }
            passwordBytes = null;
            expiryThread = null;
        }
    }

    /**
     * A null password is cached as empty. When the global password feature is disabled nothing is
     * stored, and any earlier value stays.
     */
    public synchronized static void setPassword(String password) throws ActivationException
    {
        if (password == null)
        {
            password = "";
        }

        if (!FlowManager.getConfiguration().getGeneral().getGlobalPassword().isEnabled())
        {
            return;
        }

        final byte[] passwordArray = password.getBytes();

        passwordBytes = AbstractKeyManager.getInstance().encrypt(passwordArray, "GLOBAL PASSWORD DIVERSIFIER.", (byte) 3);

        restartExpiryTimer();
    }

    /**
     * Returns the cached password, or an empty string if none is cached.
     */
    public synchronized static String getPassword() throws ActivationException
    {
        if (passwordBytes == null)
        {
            return "";
        }

        // Must use the same diversifier text and mode byte as setPassword, or the stored bytes
        // won't decrypt.
        final byte[] restoredPassword = AbstractKeyManager.getInstance().decryptDefault(passwordBytes, "GLOBAL PASSWORD DIVERSIFIER.", (byte) 3);

        return new String(restoredPassword);
    }

    /**
     * This will restart the expiry timer or starts the expiry timer thread if the cache is enabled
     */
    public static synchronized void restartExpiryTimer()
    {
        if (FlowManager.getConfiguration() != null)
        {
            if (!FlowManager.getConfiguration().getGeneral().getGlobalPassword().isEnabled() || passwordBytes == null)
            {
                return;
            }
        }
        else
        {
            return;
        }

        if (expiryThread != null && expiryThread.isAlive())
        {
            expiryThread.resetTimeout();
        }
        else
        {
            // The new owner object reads timeoutSeconds from the configuration when it is built,
            // so each thread uses the timeout in force when it started.
            expiryThread = new PasswordCacheExpiryThread(new GlobalPasswordCache());
            expiryThread.start();
        }
    }

    /**
     * The thread's interrupt only sets its stopped flag, so the thread ends within about a second
     * and the password stays cached.
     */
    public static synchronized void stopExpiryTimer()
    {
        if (expiryThread != null)
        {
            expiryThread.interrupt();
            expiryThread = null;
        }
    }

    private static byte[] passwordBytes;

    private static PasswordCacheExpiryThread expiryThread;

    final int timeoutSeconds = FlowManager.getConfiguration().getGeneral().getGlobalPassword().getTimeoutSeconds();
}
