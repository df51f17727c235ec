/*
 * Starts push-notification registration on refresh. It reads a project number from a bundled
 * properties asset and, if the number is present and Google Play services is available, launches a
 * NotificationRetryTask that keeps retrying with growing delays. If the asset is missing or
 * unreadable, the properties stay empty and the project number is null.
 */
package unnamed;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class NotificationRegistrar extends AbstractNotificationManager {

	private final Context context;

	public static void createInstance(final Context context) {
		instance = new NotificationRegistrar(context);
	}

	private NotificationRegistrar(final Context context) {
		this.context = context;
	}

	protected final void refresh() {
		final String projectNumber = loadProperties(this.context)
				.getProperty("notificationProjectNumber");

		// Registration starts only when AppHelpers.isNullOrEmpty returns false for the project number and
		// ServiceChecker reports 0. The first retry waits 500 ms.
		if (!AppHelpers.isNullOrEmpty(projectNumber)
				&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context) == 0) {

			final NotificationRetryTask notificationRetryTask;
			(notificationRetryTask = new NotificationRetryTask(this.context,
					projectNumber, 500)).start(
					NotificationRetryTask.class.getName(), null, null);
		}
	}

	private static Properties loadProperties(final Context context) {
		final Properties properties;
		final InputStream openInputStream;
		InputStream s = null;

		properties = new Properties();
		try {
			openInputStream = context.getAssets().open(
					"vasco-notifications.properties");
			// s is assigned inside the call so the catch blocks can close the stream even when
			// load fails.
			properties.load(s = openInputStream);

			closeStream(s);
		} catch (IOException ex) {
			closeStream(s);
		} catch (Throwable t) {
			closeStream(s);

			// Non-I/O failures are rethrown after closing; precise rethrow lets this compile
			// without declaring Throwable.
			throw t;
		}

		return properties;
	}

	/**
	 * Close errors are swallowed so that closing never hides the outcome of the load.
	 */
	private static void closeStream(final Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
		}
	}

}
