package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for Google's push messaging client, which cannot be had here.
 * Registration needs no network: the identifier is the SHA-256 of the sender id, the device's
 * ANDROID_ID and the package name, in hex. A message is delivered as the platform broadcast
 * com.google.android.c2dm.intent.RECEIVE carrying the extras GcmIntentService reads.
 */
public final class GoogleCloudMessaging {

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging(final Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(final Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	/** "gcm" for a data message, the intent's message_type otherwise, null for another broadcast. */
	public static String getMessageType(final Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		final String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}

	/** The sender id is a project number: decimal digits only, otherwise INVALID_SENDER. */
	public String register(final String senderId) throws IOException {
		if (senderId == null || !senderId.matches("[0-9]+")) {
			throw new IOException("INVALID_SENDER");
		}
		final String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					(senderId + ":" + device + ":" + context.getPackageName()).getBytes("UTF-8"));
			final StringBuilder id = new StringBuilder();
			for (byte b : digest) {
				id.append(String.format("%02x", b & 0xff));
			}
			return id.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IOException("SERVICE_NOT_AVAILABLE", ex);
		}
	}
}
