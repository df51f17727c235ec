package com.cyvevex.dp4mobile.common.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

/**
 * Follows the device's location settings while the application runs. When a location provider is
 * switched on or off, the acquired-location flag is dropped, so the next environment check fetches
 * the location again.
 */
final class GeolocationMonitor extends BroadcastReceiver
{
    private static GeolocationMonitor instance;

    private boolean started = false;

    private GeolocationMonitor()
    {
    }

    static synchronized GeolocationMonitor getInstance()
    {
        if (instance == null)
        {
            instance = new GeolocationMonitor();
        }
        return instance;
    }

    /** Registers for provider changes once; later calls do nothing. */
    final synchronized void start()
    {
        if (!started)
        {
            DPMobileApplication.getContext().registerReceiver(this,
                    new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            started = true;
        }
    }

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        ContextDataManager.removeContext(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
    }
}
