package com.cyvevex.digipass.sdk.utils.notification.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import unnamed.AppHelpers;

import java.io.IOException;

import unnamed.ConfigException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import unnamed.NotificationConfig;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * This class is used to retrieve the OUT_OF_BANDS payload when a broadcast notication has been received.
 */
public class NotificationClient {
  private org.bouncycastle.crypto.CipherParameters primaryLoader;
  private org.bouncycastle.crypto.CipherParameters secondaryLoader;

  public NotificationClient(org.bouncycastle.crypto.CipherParameters primaryLoader, org.bouncycastle.crypto.CipherParameters secondaryLoader) {
    this.primaryLoader = primaryLoader;
    this.secondaryLoader = secondaryLoader;
  }

  public org.bouncycastle.crypto.CipherParameters getPrimaryLoader() {
    return primaryLoader;
  }

  public org.bouncycastle.crypto.CipherParameters getSecondaryLoader() {
    return secondaryLoader;
  }

  /**
   * This method is used to register the device on the notification service and return the resulting identifier
   * 
   * @param context
   *          - The context
   * @param senderId
   *          - The the project nuber from the side of integrator
   * @return the identifier returned by the notification service
   */
  private static String fetchFromService(Context context, String senderId) throws ConfigException {
    // There is some network connection?
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

    // With no active network, or one not connected or connecting, this fails with -5456 before any
    // registration attempt.
    if (activeNetwork == null || activeNetwork.isConnectedOrConnecting() == false) {
      throw new ConfigException(-5456);
    }

    try {
      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
      return gcm.register(senderId);
    }
    catch (IOException ioEx) {
      // A SERVICE_NOT_AVAILABLE message maps to the same -5456 as having no network. Any other I/O
      // failure becomes -5450 and keeps the original exception as cause.
      if (ioEx.getMessage().contains("SERVICE_NOT_AVAILABLE")) {
        throw new ConfigException(-5456);
      }
      else {
        throw new ConfigException(-5450, ioEx);
      }
    }
  }

  /**
   * This method is used to retrieve the notication id, this method launches a registration on the notification service
   * 
   * @param context
   *          - The context
   * @param projectIdentifier
   *          - The identifier of the project from the side of integrator
   * @return the out of band data
   */
  public static String buildRequest(Context context, String projectIdentifier) throws ConfigException {
    // Checks run in a fixed order, so the first failure decides the code: null context -5457,
    // identifier rejected by AppHelpers.isNullOrEmpty -5458, config not available -5460, non-zero play services status
    // -5459.
    try {
      try {
        // Checks
        if (context == null) {
          throw new ConfigException(-5457);
        }
        if (AppHelpers.isNullOrEmpty(projectIdentifier)) {
          throw new ConfigException(-5458);
        }
        // Checks that there is the availability of a GCM service
        if (!NotificationConfig.isAvailable(context)) {
          throw new ConfigException(-5460);
        }

        //Checks if the device is authorized by the GCM service
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != 0) {
          throw new ConfigException(-5459);
        }

        // Launches the registration on the notification service.
        String notificationData = fetchFromService(context, projectIdentifier);

        //Launches the out of band data generation
        NotificationMessageBuilder oobBuilder = new NotificationMessageBuilder();
        oobBuilder.setPayload(notificationData);
        return oobBuilder.encode();
      }
      catch (ConfigException ce) {
        throw ce;
      }
      catch (Exception ex) {
        throw new ConfigException(-5450, ex);
      }
    }
    catch (Throwable t) {
      // Rethrows what was caught; callers catch the ConfigException that buildRequest declares.
      throw sneakyThrow(t);
    }
  }

  /**
   * This method is used to extract the payload in an intent
   * 
   * @param intent
   *          - The intent to explore
   * @return The payload
   */
  public static String getPayload(Intent intent) throws ConfigException {
    // A null intent fails with -5454, and an intent without the payload extra fails with -5455.
    if (intent == null) {
      throw new ConfigException(-5454);
    }
    else {
      String payload = intent.getStringExtra("com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD");
      if (payload == null) {
        throw new ConfigException(-5455);
      }
      return payload;
    }
  }

  /**
   * This method is used to check if a payload is contained in an intent
   * 
   * @param intent
   *          - The intent to explore
   * @return true of the intent contains a payload, false otherwise
   */
  public static boolean hasPayload(Intent intent) throws ConfigException {
    // Any ConfigException, including one for a null intent, means no payload. Only other
    // exceptions surface, wrapped as -5450.
    try {
      getPayload(intent);
      return true;
    }
    catch (ConfigException cne) {
      return false;
    }
    catch (Exception ex) {
      throw new ConfigException(-5450, ex);
    }
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original throwable is rethrown unchanged. The
    // return type only lets callers write "throw".
    throw (T) thrown;
  }
}
