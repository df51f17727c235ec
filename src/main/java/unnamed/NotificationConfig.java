package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 *
 * Helper class that reads and parses the contents of a configuration
 * file and provides access to the loaded configuration information.
 *
 */
public final class NotificationConfig {
  private final static String NOTIFICATION_MIME_TYPE_KEY = "notificationMIMEType";

  private final static String NOTIFICATION_ICON_KEY = "notificationIconName";

  /**
   * Set only after a successful load. A failed load leaves it null, so the next call tries again.
   */
  private static NotificationConfig instance = null;

  private String mimeType = null;
  private int iconResId = 0;

  public static NotificationConfig getInstance(Context context) throws ConfigException {
    if (NotificationConfig.instance == null) {
      NotificationConfig.instance = new NotificationConfig(context);
    }

    return NotificationConfig.instance;
  }

  private NotificationConfig(Context context) throws ConfigException {
    try {
      Properties properties = NotificationConfig.loadProperties(context);

      // MIME type handling
      //####################

      // the MIME type must exist
      this.mimeType = properties.getProperty(NOTIFICATION_MIME_TYPE_KEY);

      if (AppHelpers.isNullOrEmpty(this.mimeType)) {
        throw new ConfigException(-5460);

      }

      // icon handling
      //###############

      // this must exist
      String iconName = properties.getProperty(NOTIFICATION_ICON_KEY);

      // this must be the exact name of a drawable in the application
      // right now, we expect the string to end with .png
      if (!AppHelpers.isNullOrEmpty(iconName)) {
        // Example: "bell.png" becomes "bell" and is looked up as a drawable in this app's package.
        if (iconName.endsWith(".png")) {
          iconName = iconName.substring(0, iconName.length() - 4);

          this.iconResId = context.getResources().getIdentifier(
              iconName,
              "drawable",
              context.getPackageName());

          // getIdentifier returns 0 when no such drawable exists.
          if (this.iconResId == 0) {
            throw new ConfigException(-5460);
          }
        } else {
          throw new ConfigException(-5460);
        }
      } else {
        throw new ConfigException(-5460);
      }
    } catch (ConfigException e) {
      // Codes from loadProperties, such as -5457, pass through unchanged. Any other failure
      // becomes -5460.
      throw e;
    } catch (Exception e) {
      throw new ConfigException(-5460);
    }
  }

  public final String getMimeType() {
    return this.mimeType;
  }

  public final int getIconResId() {
    return this.iconResId;
  }

  private static Properties loadProperties(Context context) throws ConfigException {
    if (context == null) {
      throw new ConfigException(-5457);
    }

    // open the properties file
    Properties props = new Properties();
    InputStream stream = null;

    try {
      // Read from the app's assets, so the file must be packaged with the app.
      stream = context.getAssets().open("vasco-notifications.properties");
      props.load(stream);
    } catch (IOException e) {
      throw new ConfigException(-5460);
    } finally {
      // Closed even when load fails. A close error is ignored so it cannot replace the result.
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          //ignore file close error
        }
      }
    }

    return props;
  }


  /**
   * Triggers the load on first use. Returns true only when both settings are valid.
   */
  public static boolean isAvailable(Context context) {
    try {
      NotificationConfig.getInstance(context);
      return true;
    } catch (ConfigException e) {
      return false;
    }
  }
}
