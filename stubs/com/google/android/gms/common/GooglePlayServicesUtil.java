package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Stand-in for Google's Play-services availability check, which cannot be had here. The push
 * service counts as available (0) when this package declares a receiver for the push broadcast
 * (see GoogleCloudMessaging); otherwise it is missing (1, as the real check's SERVICE_MISSING).
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(final Context context) {
		final Intent push = new Intent(GoogleCloudMessaging.ACTION_RECEIVE).setPackage(context.getPackageName());
		return context.getPackageManager().queryBroadcastReceivers(push, 0).isEmpty() ? 1 : 0;
	}
}
