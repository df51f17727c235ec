package com.cyvevex.digipass.sdk.utils.notification.client;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.UUID;

import unnamed.ConfigException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import unnamed.NotificationConfig;

/**
 * 
 * This class is used to receive each broadcast notification and displays them.
 * 
 * 
 */

public class GcmIntentService extends IntentService {
  private static String TAG = GcmIntentService.class.getName();

  public GcmIntentService() {
    super(TAG);
  }

  /**
   * Only "gcm" messages carrying title, subject and vascoPayload extras produce a notification.
   * Anything else is dropped without a log, and the wake lock is released in every case.
   */
  protected void onHandleIntent(Intent intent) {
    try {
      GoogleCloudMessaging.getInstance(this);
      String messageType = GoogleCloudMessaging.getMessageType(intent);

      if (messageType.equals("gcm")) {
        // Ensure we have the necessary extras.
        String title = intent.getExtras().getString("title");
        String message = intent.getExtras().getString("subject");
        String payload = intent.getExtras().getString("vascoPayload");

        if (title != null && message != null && payload != null) {
          try {
            // Keeps the handler below reachable for the compiler
            if (false) {
              throw (ConfigException) null;
            }
            // Use a sound set to default
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            int icon = NotificationConfig.getInstance(this).getIconResId();
            String mimeType = NotificationConfig.getInstance(this).getMimeType();
            // A random id per message gives each notification its own slot and PendingIntent.
            // Otherwise FLAG_UPDATE_CURRENT would overwrite the payload of an earlier pending
            // notification.
            int notifyId = (int) UUID.randomUUID().getMostSignificantBits();

            // Create the notification builder object
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon).setContentTitle(title).setSound(sound).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message).setAutoCancel(true);

            // Create the intent and add the payload and the action
            Intent notificationIntent = new Intent();
            // Kept to this app, whose activity takes ACTION_VIEW with the configured mime type.
            notificationIntent.setPackage(getPackageName());
            notificationIntent.setType(mimeType);
            // Uses the same extra key that NotificationClient.getPayload reads, so the opened
            // activity can find the payload.
            notificationIntent.putExtra("com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD", payload);
            notificationIntent.setAction(Intent.ACTION_VIEW);

            // Set the intent
            PendingIntent ni = PendingIntent.getActivity(this, notifyId, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(ni);

            //Add the notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyId, notificationBuilder.build());

          }
          catch (ConfigException ex) {
            Log.w(TAG, "NotificationSDKClientException catched with error code:" + ex.getCode());

            // For internal errors, also log the root cause
            if (ex.getCode() == -5450) {
              Throwable t = ex.getCause();
              if (t != null) {
                Log.w(TAG, t.getMessage());
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      // Any other failure, such as an intent without extras, is only logged.
      Log.w(TAG, "Exception catched:" + ex.getMessage());
    } finally {
      // Release the wake lock provided by the WakefulBroadcastReceiver.
      GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
  }
}
