/*
 * Moves stored settings into a DeviceRegistry from one of two older sources, which a subclass
 * supplies through the abstract read and cleanup hooks. migrate first tries the encrypted stored
 * record. It derives a key, decrypts the record, parses its delimited fields into registry
 * settings and license instances, saves, and then calls cleanupLegacy. Only when no record exists
 * does it read the legacy storage, copy its settings and at most one profile, save, and call
 * finishMigration. A subclass must assign the static instance before getInstance is used, because
 * getInstance throws rather than creating one.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.io.IOException;

import unnamed.ActivationException;
import unnamed.DeviceRegistry;
import unnamed.LegacyStorage;
import unnamed.LicenseInstance;
import unnamed.ParsedPacket;
import unnamed.Pbkdf2;
import unnamed.CryptoResult;
import unnamed.AppHelpers;

public abstract class AbstractStorageMigrationManager
{
    /**
     * Throws IllegalStateException while no subclass has assigned instance; it never creates one
     * itself.
     */
    public static AbstractStorageMigrationManager getInstance()
    {
        if (instance == null)
        {
            throw new IllegalStateException("AbstractStorageMigrationManager not initialized");
        }

        return instance;
    }

    /**
     * Returns null when there is no stored record. Otherwise, as migrate reads it, the first four
     * characters are the version number and the rest is the hex-encoded encrypted record.
     */
    protected abstract String readStoredRecord() throws IOException;

    /**
     * Returns null when no legacy storage exists, and migrate then changes nothing beyond the
     * emptied instance list.
     */
    protected abstract LegacyStorage readLegacyStorage() throws IOException, ActivationException;

    protected abstract void finishMigration();

    protected abstract void cleanupLegacy();

    protected static AbstractStorageMigrationManager instance;

    /**
     * Parses the decrypted record into deviceRegistry. Entries are split on "§", and each entry
     * into key and value on "¨"; an entry that does not give exactly two parts is skipped, and
     * unknown keys are ignored. For example, "lg¨en§ts¨30" sets the language to "en" and the time
     * shift to 30.
     */
    private static void restoreSettings(final String recordString, final DeviceRegistry deviceRegistry)
    {

        final String[] entries = AppHelpers.split(recordString, "§");

        // One shared instance collects all dpp values, and it is registered with the registry only
        // if the record holds at least one dppSv, dppDv or dppPostAct key.
        LicenseInstance dppInstance = new LicenseInstance();
        dppInstance.setName("DIGIPASS+");
        dppInstance.setDefault(true);

        for (int i = 0; i < entries.length; ++i)
        {
            final String[] keyValuePair = AppHelpers.split(entries[i], "¨");
            if (keyValuePair.length != 2)
            {
                continue;
            }

            final String parameter = keyValuePair[0];
            final String value = keyValuePair[1];

            // Keys apply in record order, so a repeated key overwrites the earlier setting, except
            // instance, which adds a new profile each time.
            if ("lg".equals(parameter))
            {
                // App language
                deviceRegistry.setLanguage(value);
            }
            else if ("eula".equals(parameter))
            {
                // EULA state
                deviceRegistry.setEulaAccepted(value.equals("true"));
            }
            else if ("ivr".equals(parameter))
            {
                deviceRegistry.setIvr(value);
            }
            else if ("ts".equals(parameter))
            {
                // Integer.parseInt throws NumberFormatException for a non-numeric value, which
                // leaves migrate before anything is saved. ts and dppTs both set the time shift
                // and differ only in the boolean passed.
                deviceRegistry.setTimeShift(Integer.parseInt(value), false);

            }
            else if ("dppSv".equals(parameter))
            {
                deviceRegistry.setDppInstance(dppInstance);
                dppInstance.setStaticVector(AppHelpers.fromHex(value));
            }
            else if ("dppDv".equals(parameter))
            {
                deviceRegistry.setDppInstance(dppInstance);
                dppInstance.setDynamicVector(AppHelpers.fromHex(value));
            }
            else if ("dppPostAct".equals(parameter))
            {
                deviceRegistry.setDppInstance(dppInstance);
                // Only the exact text "true" marks it activated, as with eula and postAct; any
                // other text, such as "TRUE", stores false.
                dppInstance.setActivated(value.equals("true"));
            }
            else if ("dppTs".equals(parameter))
            {
                deviceRegistry.setTimeShift(Integer.parseInt(value), true);

            }
            else if ("instance".equals(parameter))
            {
                // Each instance entry appends a new profile before its fields are read, so an
                // entry with no recognised sub-fields still adds an empty profile. Sub-fields are
                // split on "¦", and each one into name and value on "¯"; malformed sub-fields are
                // skipped.
                final LicenseInstance profile = new LicenseInstance();
                deviceRegistry.getInstances().add(profile);

                final String[] serialNumberParameters = AppHelpers.split(value, "¦");
                for (int j = 0; j < serialNumberParameters.length; ++j)
                {
                    final String[] keyValuePair1 = AppHelpers.split(serialNumberParameters[j], "¯");
                    if (keyValuePair1.length == 2)
                    {
                        final String parameterName = keyValuePair1[0];
                        final String parameterValue = keyValuePair1[1];

                        if ("name".equals(parameterName))
                        {
                            profile.setName(parameterValue);
                        }
                        else if ("sv".equals(parameterName))
                        {
                            profile.setStaticVector(AppHelpers.fromHex(parameterValue));
                        }
                        else if ("dv".equals(parameterName))
                        {
                            profile.setDynamicVector(AppHelpers.fromHex(parameterValue));
                        }
                        else if ("uId".equals(parameterName))
                        {
                            profile.setUserId(parameterValue);
                        }
                        else if ("rId".equals(parameterName))
                        {
                            profile.setRegistrationId(parameterValue);
                        }
                        else if ("tds".equals(parameterName))
                        {
                            profile.setAutoLaunchMode(parameterValue);
                        }
                        else if ("postAct".equals(parameterName))
                        {
                            profile.setActivated(parameterValue.equals("true"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs at most one of the two migration paths. The instance list is emptied first, so even
     * when neither source exists the registry ends with no instances, though nothing is saved in
     * that case.
     */
    public final void migrate(final DeviceRegistry deviceRegistry) throws IOException, ActivationException
    {
        boolean migrated = false;

        // Start from an empty profile list
        deviceRegistry.getInstances().clear();

        final String serial = readStoredRecord();

        // If a stored serial was found, decrypt and restore its record
        if (serial != null)
        {

            // The first four characters must be digits or parseInt throws; the remaining text is
            // the hex ciphertext.
            deviceRegistry.setVersion(Integer.parseInt(serial.substring(0, 4)));
            deviceRegistry.setConfigVersion(2);

            final String moveCode = serial.substring(4);
            final int keyDerivationType = AbstractStorageManager.getInstance().getState().getConfigVersion();

            final String base64Key = AbstractKeyManager.getInstance().loadKey(keyDerivationType);
            // The key loaded for the state's config version is stretched with PBKDF2 into the
            // 32-byte raw key the decrypt call takes. The salt is the storage manager's record
            // suffix and the count is 320 iterations.
            final byte[] raw32Key = Pbkdf2.deriveKey(base64Key.getBytes(), AbstractStorageManager.getInstance().getRecordSuffix().getBytes(), 320, 32);

            final CryptoResult serverResponse = AppHelpers.decrypt((byte) 3, (byte) 3, raw32Key, null, AppHelpers.fromHex(moveCode));

            // A non-zero return code aborts the migration with an ActivationException carrying
            // that code's text, before anything is restored or saved.
            if (serverResponse.getReturnCode() != 0)
            {
                throw new ActivationException(AppHelpers.returnCodeText(serverResponse.getReturnCode()));
            }

            final String recordString = new String(serverResponse.getOutput());
            restoreSettings(recordString, deviceRegistry);

            // Set after restoreSettings, so the version taken from the record prefix is replaced
            // by 3 before saving.
            deviceRegistry.setVersion(3);

            AbstractStorageManager.getInstance().save();

            // Legacy data is removed only after the migrated state has been saved.
            cleanupLegacy();

            migrated = true;

        }

        if (!migrated)
        {
            // Otherwise try the legacy storage

            final LegacyStorage legacyStorage = readLegacyStorage();

            if (legacyStorage != null)
            {
                deviceRegistry.setConfigVersion(1);
                deviceRegistry.setVersion(3);
                deviceRegistry.setTimeShift(legacyStorage.getTimeShift(), false);
                deviceRegistry.setIvr(legacyStorage.getIvr());
                deviceRegistry.setLanguage(legacyStorage.getLanguage());

                // Migrate the stored profile, if there is one
                if (legacyStorage.getStaticVector() != null && legacyStorage.getDynamicVector() != null)
                {

                    // A legacy profile is built only when both vectors exist. It is marked
                    // activated and is named after the serial number of the token built from it.
                    final LicenseInstance profile = new LicenseInstance();

                    profile.setActivated(true);
                    profile.setStaticVector(legacyStorage.getStaticVector());
                    profile.setDynamicVector(legacyStorage.getDynamicVector());
                    profile.setRegistrationId(legacyStorage.getRegistrationId());
                    profile.setUserId(legacyStorage.getUserId());
                    profile.setAutoLaunchMode(legacyStorage.getAutoLaunchMode());

                    final ParsedPacket token = AbstractStorageManager.getTokenFor(profile);

                    // A profile whose token needs a serial suffix is not added; the legacy
                    // settings still migrate, but that profile is dropped.
                    if (!token.isSerialSuffixRequired())
                    {
                        profile.setName(token.getSerialNumber());
                        deviceRegistry.getInstances().add(profile);
                    }
                }

                // Saves even when no profile was added, so the copied settings persist.
                AbstractStorageManager.getInstance().save();

                finishMigration();
            }
        }
    }
}
