package android.support.v4.app;

import android.app.Notification;

/**
 * Stand-in for the support library's big-text notification style (obfuscated name, cannot be had):
 * holds the long text that ao hands on to android.app.Notification.BigTextStyle.
 */
public final class an {

	CharSequence bigText;

	public an a(final CharSequence bigText) {
		this.bigText = bigText;
		return this;
	}

	Notification.Style build() {
		return new Notification.BigTextStyle().bigText(bigText);
	}
}
