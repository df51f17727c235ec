/*
 * Tracks one push notification as a serial number and an action id, kept in ContextDataManager
 * under the NOTIFICATION origin. The constructor restores a pair left in storage, and
 * restoreSession reads a new pair from an encoded push string. isSessionValid accepts the pair
 * only if an initialized instance has that serial and a configured action has that id, and it
 * clears the context otherwise. The static flags initialized and pendingRefresh are shared by all
 * these methods. isReady and hasPendingNotification combine those flags with a fresh validity
 * check.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.List;

import unnamed.ActivationException;
import unnamed.NotificationSyncTask;
import unnamed.ActionRecord;
import unnamed.LicenseInstance;
import unnamed.DeviceRegistry;
import unnamed.AppHelpers;

/**
 * initialized is set when the constructor restores a stored session and when a push is consumed;
 * clearSession and a new push (restoreSession) reset it.
 */
public abstract class AbstractNotificationManager {
    protected static AbstractNotificationManager instance;
    private static boolean initialized = false;
    private static boolean pendingRefresh = false;

    public AbstractNotificationManager() {
        // Restore persisted session data on startup
        String storedSerial = AbstractStorageManager.getInstance().getState().getNotificationSerialNumber();
        String storedActionId = AbstractStorageManager.getInstance().getState().getNotificationTdsId();

        if ( !AppHelpers.isNullOrEmpty(storedSerial) && !AppHelpers.isNullOrEmpty(storedActionId)) {
            // Moves the stored pair into context, then empties it in state and sets the
            // clear-pending flag. That way the next persistState removes the notifSN and
            // notifTdsId keys.
            storeSession(storedSerial, storedActionId);

            AbstractStorageManager sm = AbstractStorageManager.getInstance();
            DeviceRegistry ds = sm.getState();
            ds.setNotification("", "");
            ds.setNotificationClearPending(true);
            try {
                sm.save();
            } catch (Exception e) {
                // save throws ActivationException unchecked; only that type is swallowed, and any
                // other runtime exception propagates out of the constructor.
                if (!(e instanceof ActivationException)) {
                    throw e;
                }
                // Persist failure is non-critical
            }

            initialized = true;
        }
    }

    public static void refreshNotifications() {
        try {
            boolean notificationsEnabled = FlowManager.getInstance().getConfiguration().getNotifications().isNotificationEnabled();
            boolean supported = AppHelpers.hasActivatedInstance();
            // Returns silently when notifications are off or no instance is activated. Every
            // exception, including a missing instance, is swallowed, so the caller never learns
            // whether refresh ran.
            if ( !notificationsEnabled || !supported ) return;

            if ( instance == null ) {
                throw new IllegalStateException( "AbstractNotificationManager not initialized" );
            }
            instance.refresh();
        }
        catch ( ActivationException e ) {
            return;
        }
        catch ( Exception e ) {
            return;
        }
	}


	/**
	 * Starts a sync task for each activated instance whose notification id is empty or differs
	 * from notificationId. notificationId must not be null.
	 */
	public static void updateNotificationId(String notificationId) {
        AbstractStorageManager storage = AbstractStorageManager.getInstance();

        for ( LicenseInstance instance : storage.getState().getInstances() ) {
            if ( !instance.isActivated() ) continue;

            String instanceSerial = instance.getNotificationId();
            if ( !AppHelpers.isNullOrEmpty(instanceSerial) && notificationId.compareTo(instanceSerial) == 0)
                continue;

            // One sync task is started per instance whose id differs. 500 is passed to the task as
            // is.
            final NotificationSyncTask syncTask = new NotificationSyncTask( instance, notificationId, 500 );
            syncTask.start( NotificationSyncTask.class.getName(), null, null);
        }
    }

    public static boolean isSessionValid() {
        try {
            // Three checks, each of which clears the session on failure: both values present, the
            // serial known, and the action id known. An ActivationException from any lookup also
            // clears it.
            String serialNumber = (String) ContextDataManager.getContextWithOrigin( ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.NOTIFICATION);
            String actionId = (String) ContextDataManager.getContextWithOrigin( ContextDataManager.Type.TRANSACTION_ACTION_ID, ContextDataManager.Origin.NOTIFICATION);

            if ( AppHelpers.isNullOrEmpty(serialNumber) || AppHelpers.isNullOrEmpty(actionId) ) {
                clearSession();
                return false;
            }

            List<LicenseInstance> instances = AbstractStorageManager.getInstance().getState().getInstances();
            boolean validSerial = false;

            for ( LicenseInstance instance : instances ) {
                // The serial comparison ignores case. getTokenFor may return a token built from
                // application data for an instance without vectors.
                if ( instance.isInitialized() && serialNumber.compareToIgnoreCase( AbstractStorageManager.getTokenFor(instance).getSerialNumber()) == 0) {
                    validSerial = true;
                    break;
                }
            }

            if ( !validSerial ) {
                clearSession();
                return false;
            }

            // Verify the action ID matches a known action
            List<ActionRecord> actions = FlowManager.getInstance().getConfiguration().getNotifications().getTransactionActions();
            boolean validAction = false;

            for ( ActionRecord actionData : actions ) {
                // Unlike the serial, the action id must match exactly, including case.
                if ( actionData.getId().compareTo( actionId ) == 0 ) {
                    validAction = true;
                    break;
                }
            }

            if ( !validAction ) {
                clearSession();
                return false;
            }

            return true;
        } catch (ActivationException e) {
            clearSession();
            return false;
        }
    }

    public static boolean isReady() {
        // Calling this can clear the session as a side effect, because isSessionValid runs
        // whenever initialized is true.
        return (initialized == true && isSessionValid() == true);
    }

    /**
     * For a valid session that is not yet ready this returns true. Once it is ready, it returns
     * pendingRefresh.
     */
    public static boolean hasPendingNotification() {
        if ( !isSessionValid() ) return false;
        if ( isReady() ) return pendingRefresh;
        return true;
    }

    public static void restoreSession(String encodedSession, boolean forceReload, boolean failIfFound) {
        // Strings shorter than 15 characters are ignored. For "XX0123456789YYabc", characters 2 to
        // 11 give the serial "0123456789", characters 12 and 13 are skipped, and "abc" is the
        // action id.
        if ( !AppHelpers.isNullOrEmpty(encodedSession) && encodedSession.length() >= 15 ) {
            pendingRefresh = false;
            initialized = false;
            String serialNumber = encodedSession.substring(2, 12);
            String actionId = encodedSession.substring(14);

            storeSession(serialNumber, actionId);
        }
    }

    public static void clearSession() {
        ContextDataManager.removeContextWithOrigin( ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.NOTIFICATION );
        ContextDataManager.removeContextWithOrigin( ContextDataManager.Type.TRANSACTION_ACTION_ID, ContextDataManager.Origin.NOTIFICATION );
        // pendingRefresh is left unchanged here.
        initialized = false;
    }

    /**
     * Marks the notification as handled: it stops being pending (isActive), while its serial and
     * action id stay in context for the transaction step that opens it (isSessionValid).
     */
    public static void consume() {
        initialized = true;
        pendingRefresh = false;
    }

    private static void storeSession(String serialNumber, String actionId) {
        ContextDataManager.addContextWithOrigin( serialNumber, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.NOTIFICATION );
        ContextDataManager.addContextWithOrigin( actionId, ContextDataManager.Type.TRANSACTION_ACTION_ID, ContextDataManager.Origin.NOTIFICATION );
    }

	protected abstract void refresh();
}
