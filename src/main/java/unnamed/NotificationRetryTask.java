/*
 * One attempt to obtain a notification id from NotificationClient. A non-empty id is handed to the
 * notification manager. An empty result or an error makes the task sleep, then start a fresh
 * attempt with double the delay, until an id arrives or the task is cancelled.
 */
package unnamed;

import android.content.Context;

import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;

public class NotificationRetryTask extends SilentTask {

	private String notificationId;
	private Context context;
	private String projectNumber;
	private int delayMillis;

	public NotificationRetryTask(final Context context,
			final String projectNumber, int delayMillis) {
		this.context = context;
		this.projectNumber = projectNumber;
		this.delayMillis = delayMillis;
	}

	protected final void doWork() {
		try {
			this.notificationId = com.cyvevex.digipass.sdk.utils.notification.client.NotificationClient.buildRequest(
					this.context, this.projectNumber);
		} catch (ConfigException ce) {
		}
	}

	protected final void onSuccess() {
		if (AppHelpers.isNullOrEmpty(this.notificationId)) {
			retryWithBackoff();
		} else {
			AbstractNotificationManager
					.updateNotificationId(this.notificationId);
		}
	}

	protected final void onError(Throwable t) {
		retryWithBackoff();
	}

	// Waits, then starts a new attempt with twice the delay unless cancelled.
	private void retryWithBackoff() {
		try {
			Thread.sleep(this.delayMillis);
		} catch (InterruptedException ire) {
		}
		if (!isCancelled()) {
			final NotificationRetryTask nrt = new NotificationRetryTask(
					this.context, this.projectNumber, this.delayMillis << 1);
			nrt.start(NotificationRetryTask.class.getName(), null,
					null);
		}
	}

}
