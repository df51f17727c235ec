package com.cyvevex.dp4mobile.common.managers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Values the flows hand to each other, each stored with its type, origin and flow step. The
 * persistent context outlives a flow (notification data, geolocation status) and is emptied only
 * by clearAll; the session context belongs to the running flow and is emptied by
 * clearSessionContexts. Adding a value replaces the one stored under the same type, origin and
 * flow step. A lookup returns the first stored value that matches.
 */
public final class ContextDataManager
{
    /** The kind of value stored. */
    public enum Type
    {
        ACTION_INDEX, ACTIVATION_CODE, ACTIVATION_PASSWORD, AUTHORIZATION_CODE, CHALLENGE, CLIENT_NONCE, DATA_FIELDS,
        DSAPP_CLIENT_INITIAL_VECTOR, DSAPP_ENCRYPTED_SERVER_NONCE, ERC, FULL_ACTIVATION_DATA,
        GEOLOCATION_STATUS_ACQUIRED, INSTANCE_ACTIVATION_MESSAGE, LICENSE_ACTIVATION_MESSAGE, REGISTRATION_ID,
        RESPONSE, SECURE_CHANNEL_MESSAGE, SELECTED_TRANSACTION, SERIAL_NUMBER, TRANSACTION_ACTION_ID,
        TRANSACTION_LIST, USER_ID
    }

    /** Where the value came from. */
    public enum Origin
    {
        AUTOLAUNCH, NOTIFICATION, SCANNER, SERVER, UI, UNDEFINED
    }

    /** The step of the flow the value belongs to. */
    public enum FlowStep
    {
        SIGNATURE_BACKUP, UNDEFINED
    }

    private static final List<ContextDataEntry> contexts = new ArrayList<ContextDataEntry>();
    private static final List<ContextDataEntry> sessionContexts = new ArrayList<ContextDataEntry>();

    private ContextDataManager()
    {
    }

    // ---- persistent context ----

    public static void addContext(final Object value, final Type type)
    {
        add(contexts, new ContextDataEntry(value, type));
    }

    public static void addContextWithOrigin(final Object value, final Type type, final Origin origin)
    {
        add(contexts, new ContextDataEntry(value, type, origin));
    }

    public static Object getContext(final Type type)
    {
        return find(contexts, type, null, null);
    }

    public static Object getContextWithOrigin(final Type type, final Origin origin)
    {
        return find(contexts, type, origin, null);
    }

    public static void removeContext(final Type type)
    {
        remove(contexts, type, null, null);
    }

    public static void removeContextWithOrigin(final Type type, final Origin origin)
    {
        remove(contexts, type, origin, null);
    }

    /** Empties both the persistent and the session context. */
    public static synchronized void clearAll()
    {
        contexts.clear();
        sessionContexts.clear();
    }

    // ---- session context ----

    public static void addSessionContext(final Object value, final Type type)
    {
        add(sessionContexts, new ContextDataEntry(value, type));
    }

    public static void addSessionContextWithOrigin(final Object value, final Type type, final Origin origin)
    {
        add(sessionContexts, new ContextDataEntry(value, type, origin));
    }

    public static void addSessionContextWithStep(final Object value, final Type type, final Origin origin,
            final FlowStep flowStep)
    {
        add(sessionContexts, new ContextDataEntry(value, type, origin, flowStep));
    }

    /** The first value of this type, whatever its origin and step. */
    public static Object getSessionContext(final Type type)
    {
        return find(sessionContexts, type, null, null);
    }

    public static Object getSessionContext(final Type type, final Origin origin)
    {
        return find(sessionContexts, type, origin, null);
    }

    public static Object findSessionContext(final Type type, final Origin origin, final FlowStep flowStep)
    {
        return find(sessionContexts, type, origin, flowStep);
    }

    /** The value of the first origin in the given order that has one, or null. */
    public static Object getFirstSessionContext(final Type type, final Origin[] origins)
    {
        for (Origin origin : origins)
        {
            Object value = find(sessionContexts, type, origin, null);
            if (value != null)
            {
                return value;
            }
        }
        return null;
    }

    /** Removes every value of this type. */
    public static void removeSessionContext(final Type type)
    {
        remove(sessionContexts, type, null, null);
    }

    public static synchronized void clearSessionContexts()
    {
        sessionContexts.clear();
    }

    // ---- helpers; a null origin or step matches any ----

    private static boolean matches(final ContextDataEntry entry, final Type type, final Origin origin,
            final FlowStep flowStep)
    {
        return entry.type == type && (origin == null || entry.origin == origin)
                && (flowStep == null || entry.flowStep == flowStep);
    }

    private static synchronized void add(final List<ContextDataEntry> list, final ContextDataEntry entry)
    {
        remove(list, entry.type, entry.origin, entry.flowStep);
        list.add(entry);
    }

    private static synchronized Object find(final List<ContextDataEntry> list, final Type type, final Origin origin,
            final FlowStep flowStep)
    {
        for (ContextDataEntry entry : list)
        {
            if (matches(entry, type, origin, flowStep))
            {
                return entry.value;
            }
        }
        return null;
    }

    private static synchronized void remove(final List<ContextDataEntry> list, final Type type, final Origin origin,
            final FlowStep flowStep)
    {
        for (Iterator<ContextDataEntry> it = list.iterator(); it.hasNext();)
        {
            if (matches(it.next(), type, origin, flowStep))
            {
                it.remove();
            }
        }
    }
}
