/*
 * Keeps one in-memory DeviceRegistry and persists it as flat key/value records through storage
 * primitives that subclasses supply. loadState opens the store, reads the records and rebuilds the
 * state from them, or migrates when none exist. save flattens the same state and writes it. The
 * store key comes from AbstractKeyManager's version-3 key plus the subclass record suffix. The
 * class also selects the token for the active profile and prunes unusable instances, and each
 * removal is saved at once.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.Hashtable;
import java.util.List;

import unnamed.StorageException;
import unnamed.ActivationException;
import unnamed.LicenseInstance;
import unnamed.DeviceRegistry;
import unnamed.ParsedPacket;
import unnamed.AppHelpers;

public abstract class AbstractStorageManager {
    protected static AbstractStorageManager instance;
    /**
     * Created once in the constructor. getState returns this same object, so callers change the
     * live state that save writes.
     */
    private final DeviceRegistry dataStore;

    public static AbstractStorageManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException( "AbstractStorageManager not initialized" );
        }
        return instance;
    }

    /**
     * In multi-device mode with no selection, the first stored instance is used. Otherwise the
     * selection may be null, and getTokenFor then falls back to application data.
     */
    public static ParsedPacket getActiveToken() {
    	LicenseInstance selectedInstance = null;

    	// Here the first stored instance is used when none is selected
        if ( AppHelpers.usesMultiDeviceActivation() ) {
            selectedInstance = AbstractFlowManager.getInstance().getSelectedProfile();
            if ( ( selectedInstance == null ) && ( getInstance().dataStore.getInstances().size() > 0 ) ) {
                selectedInstance = getInstance().dataStore.getInstances().get(0);
            }
        }
        else {
        	selectedInstance = AbstractFlowManager.getInstance().getSelectedProfile();
        }

        return getTokenFor(selectedInstance);
    }

    public static ParsedPacket getTokenFor( LicenseInstance instance ) {
        ParsedPacket token = null;

        // An instance that is null or lacks either vector gets a token built from the hex
        // application data. If that data is null too, the result is null.
        if ( ( instance == null ) || ( instance.getStaticVector() == null ) || ( instance.getDynamicVector() == null ) ) {
        	String masterKey = FlowManager.getInstance().getKeyConfig().getApplicationData();
            if ( masterKey != null )
                token = new ParsedPacket( AppHelpers.fromHex( masterKey ) );
        }
        else{
            token = new ParsedPacket( instance );
		}
        
        return token;
    }


    public final DeviceRegistry getState() {
        return dataStore;
    }

    public final LicenseInstance getOrCreateDppInstance() {
    	// Created lazily, named and marked default. Later calls return the same object.
    	if ( dataStore.getDppInstance() == null ) {
    		// create a new entry
        	LicenseInstance newInstance = new LicenseInstance();
        	newInstance.setName( "DIGIPASS+" );
        	newInstance.setDefault( true );
        	dataStore.setDppInstance( newInstance );
    	}

        return dataStore.getDppInstance() ;
    }

    public final void removeUnusableInstances() {
    	// Walks backwards because removeIfUnusable may remove the entry from this same list. A forward
    	// walk would skip the element after each removal.
    	for ( int i = dataStore.getInstances().size() -1; i >=0; i-- ) {
    		removeIfUnusable(dataStore.getInstances().get( i ));
    	}
    	if ( dataStore.getDppInstance() != null ) {
    		removeIfUnusable(dataStore.getDppInstance());
    	}
    }

    public final void loadState()  throws ActivationException {
    	try {
    		// Instances are cleared first so a repeated load does not duplicate entries. The DPP
    		// instance is not cleared here.
    		dataStore.getInstances().clear();

            final String keyName = "dfms";
            // Always passes 3, so the current subclass key is used regardless of the stored config
            // version.
            final String keyFull = AbstractKeyManager.getInstance().loadKey(3) + getRecordSuffix();
            openStore(keyName, keyFull);

            // get stored parameters
            final Hashtable data = this.readRecords();
            // Migration runs only when the store holds no records. In either case the version is
            // then set to 3.
            if ( !data.isEmpty() ) {
                restoreState(data, dataStore);
            }
            else {
            	AbstractStorageMigrationManager.getInstance().migrate( dataStore );
            }

            dataStore.setVersion(3);
        }
        catch ( Exception e ) {
        	throw buildInternalError( e );
        }
    }
    
    public final void save() {
    	try {
            // The key is loaded before persistState, so a key failure leaves the registry's clear
            // and reset flags untouched.
            final String keyFull = AbstractKeyManager.getInstance().loadKey(3) + getRecordSuffix();
	        persistState(dataStore);

	        writeRecord(keyFull);
    	}
    	catch(Exception e) {
    		// Any failure becomes an InternalError ActivationException with code "-100", thrown
    		// without a throws clause.
    		throw AbstractStorageManager.<RuntimeException>rethrowUnchecked(buildInternalError(e));
    	}
    }


    // Private Methods

    private void restoreState( Hashtable params, DeviceRegistry into ) {
    	// Missing numeric keys read as 0 and missing booleans as false. A non-numeric value throws
    	// NumberFormatException, which loadState wraps.
    	into.setVersion( getInt( params, "v" ) );
        into.setConfigVersion(getInt(params, "cVersion"));

        into.setLanguage(getString(params, "lg"));
        into.setEulaAccepted(getBoolean(params, "eula"));
        into.setTimeShift(getInt(params, "ts"), false);
        into.setIvr(getString(params, "ivr"));

        into.setNotification(getString(params, "notifSN"), getString(params, "notifTdsId"));

        // The DPP entry is restored only if dppSv exists and dppPostAct is "true". A reset writes
        // "false", so that entry is skipped on the next load.
        if ( params.containsKey("dppSv") && getBoolean(params, "dppPostAct") ) {
        	LicenseInstance dpp = getOrCreateDppInstance();
            dpp.setStaticVector(getBytes(params, "dppSv"));
            dpp.setDynamicVector(getBytes(params, "dppDv"));
            dpp.setActivated(getBoolean(params, "dppPostAct"));
            into.setTimeShift(getInt(params, "dppTs"), true);
        }

        // instCnt counts every saved instance. Instances not initialized are skipped, and
        // initialized ones without a name are dropped.
        int instances = getInt(params, "instCnt");
        for (int i = 0; i < instances; i++) {
        	LicenseInstance instance = new LicenseInstance();

        	final String prefix = "instance" + i + "";

        	instance.setInitialized(getBoolean(params, prefix + "initialized"));
        	if ( instance.isInitialized() ) {
	            instance.setName(getString(params, prefix + "name"));
	            instance.setStaticVector(getBytes(params, prefix + "sv"));
	            instance.setDynamicVector(getBytes(params, prefix + "dv"));
	            instance.setUserId(getString(params, prefix + "uId"));
	            instance.setRegistrationId(getString(params, prefix + "rId"));
	            instance.setAutoLaunchMode( getString(params, prefix + "tds") );
	            instance.setActivated(getBoolean(params, prefix + "postAct"));
	            instance.setBiometricUsed(getBoolean(params, prefix + "biometricUsed"));
	            instance.setBiometricAsked(getBoolean(params, prefix + "biometricAsked"));
	            instance.setNotificationId(getString(params, prefix + "notifId"));
                instance.setPasswordFormat( getInt(params, prefix + "pwdFrmt") );

	            // we only keep instances with a name here...
                if (instance.getName() != null) {
                    into.getInstances().add(instance);
                }
            }
        }
    }

    private static int getInt(Hashtable params, String key) {
        // A missing key reads as "0".
        String raw = (String) params.get(key);
        return Integer.parseInt((raw != null) ? raw : "0");
    }

    private static boolean getBoolean(Hashtable params, String key) {
        // Only the exact lowercase string "true" counts, so "TRUE" reads as false.
        return "true".equals(params.get(key));
    }

    private static String getString(Hashtable params, String key) {
        return (String) params.get(key);
    }

    private static byte[] getBytes(Hashtable params, String key) {
        return (byte[]) params.get(key);
    }
    
    private void persistState( DeviceRegistry from ) {
        // Null or empty strings are skipped without removing the key, so a value stored by an
        // earlier save stays in place. The numeric and boolean fields are always written.
        putIfNotEmpty("v", "" + from.getVersion());
        putIfNotEmpty("cVersion", "" + from.getConfigVersion());
        putIfNotEmpty("instCnt", "" + from.getInstances().size());

        putIfNotEmpty("lg", from.getLanguage());
        putIfNotEmpty("eula", "" + from.isEulaAccepted());
        putIfNotEmpty("ts", "" + from.getTimeShift(false));
        putIfNotEmpty("ivr", from.getIvr());

        // The clear request is used once: the flag is reset here, so later saves write the pair
        // again.
        if (from.isNotificationClearPending()) {
        	from.setNotificationClearPending(false);
            removeEntry("notifSN");
            removeEntry("notifTdsId");
        }
        else {
            putIfNotEmpty("notifTdsId", from.getNotificationTdsId());
            putIfNotEmpty("notifSN", from.getNotificationSerialNumber());
        }

        // A reset writes dppPostAct "false" but leaves dppSv and dppDv stored.
        if (from.isDppResetPending()) {
            putIfNotEmpty("dppPostAct", "false");
            from.setDppResetPending( false);
        } else if (from.getDppInstance() != null) {
        	LicenseInstance dpp = from.getDppInstance();
            putIfNotNull("dppSv", dpp.getStaticVector());
            putIfNotNull("dppDv", dpp.getDynamicVector());
            putIfNotEmpty("dppPostAct", "" + dpp.isActivated());
            putIfNotEmpty("dppTs", "" + from.getTimeShift(true));
        }
        
        // The per-index keys of the last save go first, so no key of a removed instance is left
        // for the instance that now has its index.
        for (Object key : readRecords().keySet()) {
            if (((String) key).startsWith("instance")) removeEntry((String) key);
        }
        int instances = from.getInstances().size();
        for (int i = 0; i < instances; i++) {
        	LicenseInstance instance = from.getInstances().get(i);
            final String prefix = "instance" + i + "";

            // The initialized key is written for every instance. The other keys are written only
            // for named instances.
            putIfNotEmpty(prefix + "initialized", "" + instance.isInitialized());
            if ( instance.getName() != null ) {
	            putIfNotEmpty(prefix + "name", instance.getName());
	            putIfNotNull(prefix + "sv", instance.getStaticVector());
	            putIfNotNull(prefix + "dv", instance.getDynamicVector());
	            putIfNotEmpty(prefix + "uId", instance.getUserId());
	            putIfNotEmpty(prefix + "rId", instance.getRegistrationId());
	            putIfNotEmpty(prefix + "tds", instance.getAutoLaunchMode());
	            putIfNotEmpty(prefix + "postAct", "" + instance.isActivated());
	            putIfNotEmpty(prefix + "biometricUsed", "" + instance.isBiometricUsed());
	            putIfNotEmpty(prefix + "biometricAsked", "" + instance.isBiometricAsked());
	            putIfNotEmpty(prefix + "notifId", instance.getNotificationId());
                putIfNotEmpty(prefix + "pwdFrmt", "" + instance.getPasswordFormat());
            }
        }

    }
    private void putIfNotEmpty(String key, String value) {
        if (!AppHelpers.isNullOrEmpty(value)) {
            putValue(key, value);
        }
    }

    private void putIfNotNull(String key, byte[] data) {
        if (data != null) {
            this.putBytes(key, data);
        }
    }
    /**
     * "-100" replaces "%_ErrorCode_%" in the InternalError label.
     */
    private static ActivationException buildInternalError(Exception e) {
        String error = FlowManager.getInstance().getMessages().getLabel("InternalError").getText();
        error = AppHelpers.replace(error, "%_ErrorCode_%", "-100");
        return new ActivationException( "InternalError", error, e);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Removes the entry and saves in these cases: when it is not activated, when it is unprotected
     * with a blocked token (unless AppHelpers.allowsReactivation() holds), when its token is null, time based or invalid, or
     * on any exception. Only the remaining entries are kept.
     */
    private void removeIfUnusable( LicenseInstance entry)  {
    	// Each removal saves at once. A save that fails inside the try reaches the catch, which
    	// removes the entry again and saves again; a failure there propagates to the caller.
    	try {
            if ( !entry.isActivated() ) {
                dataStore.removeInstance(entry);
                save();
            }
            else {
            	ParsedPacket token = getTokenFor(entry);
            	if ( !( entry.isBiometricUsed() ) && ( token != null ) && ( token.isBlocked() ) &&
            		 !AppHelpers.allowsReactivation() ) {
	                dataStore.removeInstance(entry);
	                save();
            	}
            	else if ( ( token == null ) ||
            			  ( token.isTimeBased() ) || 
            			  ( token.isInvalid() ) ) {
	                dataStore.removeInstance(entry);
	                save();
            	}
            }
		} catch (Exception e) {
			dataStore.removeInstance(entry);
			save();
		}
    }

    /**
     * Returns the first instance whose token serial equals serialNumber exactly (case-sensitive),
     * or null if none does. The loop condition stops the loop at the first match.
     */
    protected static LicenseInstance findEntryBySerial( String serialNumber) {
    	LicenseInstance match = null;
    	final List instances = AbstractStorageManager.getInstance().dataStore.getInstances();

    	int i = 0;
        for (; match == null && i < instances.size(); ++i) {
            ParsedPacket token = getTokenFor((LicenseInstance) instances.get(i));
            if (token != null && serialNumber.equals(token.getSerialNumber())) {
                match = (LicenseInstance) instances.get(i);
            } else match = null;
        }
    	return match;
    }

    protected abstract Hashtable readRecords() throws StorageException;

    protected abstract void writeRecord(String dek);
    
    protected abstract void openStore(String key, String value);
    
    protected abstract void putBytes(String key, byte[] data);
    
    protected abstract String getRecordSuffix();

    protected abstract void removeEntry( String key);

    protected abstract void putValue( String key, String value);

    public AbstractStorageManager() {
    	this.dataStore = new DeviceRegistry();
    }
}
