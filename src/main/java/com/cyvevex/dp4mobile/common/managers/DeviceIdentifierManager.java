package com.cyvevex.dp4mobile.common.managers;

import android.content.Context;
import android.provider.Settings;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import unnamed.AppHelpers;

/**
 * Singleton base. Gives the identifier of this device that the requests send: the upper-case hex
 * of SHA-256 over the subclass's seed (hex) followed by the device's Android id. A subclass must
 * assign instance before getInstance is called.
 */
public abstract class DeviceIdentifierManager {
    protected static DeviceIdentifierManager instance;

    public static DeviceIdentifierManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DeviceIdentifierManager not initialized");
        }
        return instance;
    }

    public final String getDeviceId() {
        final Context context = DPMobileApplication.getContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "";
        }
        final byte[] seed = AppHelpers.fromHex(getSeed());
        final byte[] device = androidId.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        final byte[] input = new byte[seed.length + device.length];
        System.arraycopy(seed, 0, input, 0, seed.length);
        System.arraycopy(device, 0, input, seed.length, device.length);
        return AppHelpers.toHex(AppHelpers.digest((byte) 3, input).getOutput());
    }

    protected abstract String getSeed();
}
