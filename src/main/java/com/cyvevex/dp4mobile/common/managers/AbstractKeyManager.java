/*
 * Turns a stored key string into key bytes and uses them to encrypt and decrypt through
 * AppHelpers. getKeyString reads the config version from AbstractStorageManager's state, and
 * loadKey uses that version to choose the legacy or the current subclass key. deriveKey puts the
 * prefix in front of that string and digests it. encrypt and both decrypt methods pass the
 * resulting bytes to AppHelpers. A subclass must set instance before use, and the storage and flow
 * managers must already be initialized, because their getInstance calls are reached on every
 * derivation.
 */
package com.cyvevex.dp4mobile.common.managers;

import unnamed.CryptoResult;
import unnamed.ActivationException;
import unnamed.AppHelpers;

public abstract class AbstractKeyManager {
    /**
     * Set by a subclass; getInstance throws IllegalStateException until it is set.
     */
    protected static AbstractKeyManager instance;

    public static AbstractKeyManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractKeyManager not initialized");
        }
        return instance;
    }

    public final String getKeyString() throws ActivationException {
    	final int formatVersion = AbstractStorageManager.getInstance().getState().getConfigVersion();
        return loadKey(formatVersion);
    }

    public final String loadKey( int version) throws ActivationException {
        String key = null;
        try {
            // The split is at 3: a version of 2 reads getLegacyKey, and 3 or any higher version
            // reads getCurrentKey.
            if ( version < 3 ) {
                key = this.getLegacyKey();
            } else
                key = getCurrentKey();
        } catch ( Exception e ) {
            // Any exception from either subclass getter is wrapped as an "InternalError"
            // ActivationException, with the original kept as the cause.
            throw new ActivationException( "InternalError",
                                           FlowManager.getInstance().getMessages().getLabel( "InternalError" ).getText(), e );
        }

        return key;
    }

    public final byte[] encrypt( byte[] content, String prefix, byte keyMode ) throws ActivationException {
        CryptoResult result;

        // keyMode is not read here, so encryption always uses a single-round key.
        byte[] key = this.deriveKey( prefix, false );
        result = AppHelpers.encrypt( (byte) 3, (byte) 3, key, null, content );

        // Any nonzero return code becomes an ActivationException carrying AppHelpers' text for
        // that code.
        if ( result.getReturnCode() != 0 )
            throw new ActivationException( AppHelpers.returnCodeText(result.getReturnCode()));

        return result.getOutput();
    }

    /**
     * keyMode is not used. Mode 3 and a non-hardened key are always passed to decryptWithOptions.
     */
    public final byte[] decryptDefault( byte[] content, String prefix, byte keyMode ) throws ActivationException{
    	return decryptWithOptions(content, prefix, (byte) 3, false);
    }

    public final byte[] decryptWithOptions( byte[] content, String prefix, byte keyMode, boolean hardened ) throws ActivationException {
        byte[] key = this.deriveKey( prefix, hardened );
        CryptoResult result = AppHelpers.decrypt( (byte) 3, keyMode, key, null, content );

        if ( result.getReturnCode() != 0 )
            throw new ActivationException( AppHelpers.returnCodeText( result.getReturnCode() ) );

        return result.getOutput();
    }

    /**
     * With a null prefix the key string is hashed alone. Hardened runs 10 rounds, and each round
     * digests the hex text of the previous digest. The result is fromHex of the last hex string,
     * which gives the raw bytes of the final digest.
     */
    private byte[] deriveKey(String prefix, boolean hardened) throws ActivationException {
        String derived = getKeyString();
        if (prefix != null) derived = prefix + derived;

        int iterations = hardened ? 10 : 1;
        for (int i = 0; i < iterations; i++) {
            CryptoResult hash = AppHelpers.digest((byte) 3, derived.getBytes());
            if (hash.getReturnCode() != 0) {
                throw new ActivationException(AppHelpers.returnCodeText(hash.getReturnCode()));
            }
            // The hex form, not the raw bytes, is fed to the next round.
            derived = AppHelpers.toHex(hash.getOutput());
        }
        return AppHelpers.fromHex(derived);
    }


    protected abstract String getLegacyKey();

    protected abstract String getCurrentKey();

}
