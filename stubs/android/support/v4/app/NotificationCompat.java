/*
 * Passes each setter through to Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * Stand-in for the support library's notification builder and big-text style (the support library
 * cannot be had): hands every call on to android.app.Notification.Builder; from API 26 the
 * notification goes to one channel of the app, created on first use.
 */
public final class NotificationCompat {

	private NotificationCompat() {
	}

	public static final class Builder {

		private static final String CHANNEL_ID = "notifications";

		private final Notification.Builder builder;

		@SuppressWarnings("deprecation")
		public Builder(final Context context) {
			// Unlike the support library's Builder(Context), which sets no channel, this builder
			// creates and uses one channel for the app from API 26 on.
			if (Build.VERSION.SDK_INT >= 26) {
				final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm.getNotificationChannel(CHANNEL_ID) == null) {
					nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
							context.getApplicationInfo().loadLabel(context.getPackageManager()),
							NotificationManager.IMPORTANCE_DEFAULT));
				}
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
		}

		public Builder setSmallIcon(final int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(final CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setSound(final Uri sound) {
			builder.setSound(sound);
			return this;
		}

		public Builder setStyle(final BigTextStyle style) {
			builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
			return this;
		}

		public Builder setContentText(final CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setAutoCancel(final boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setContentIntent(final PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public static final class BigTextStyle {

		private CharSequence bigText;

		public BigTextStyle bigText(final CharSequence bigText) {
			this.bigText = bigText;
			return this;
		}
	}
}
