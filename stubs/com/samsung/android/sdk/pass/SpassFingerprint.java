package com.samsung.android.sdk.pass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Stand-in for the Samsung Pass SDK's fingerprint class (the SDK cannot be had): identifies the
 * user with the platform's fingerprint API behind a dialog, and tells the listener the outcome.
 */
public class SpassFingerprint {

	public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
	public static final int STATUS_USER_CANCELLED = 8;
	public static final int STATUS_AUTHENTIFICATION_FAILED = 16;

	/** Told the outcome of one identification, with the STATUS_ codes above. */
	public interface IdentifyListener {

		void onFinished(int eventStatus);
	}

	/**
	 * Runs on a thread with a looper (the callbacks come back on it); context must be an activity
	 * for the dialog. The password fallback of the real SDK is not offered.
	 */
	public void startIdentifyWithDialog(final Context context,
			final IdentifyListener listener, final boolean passwordBackup) {
		final CancellationSignal cancel = new CancellationSignal();
		final AlertDialog[] dialog = new AlertDialog[1];
		final FingerprintManager.AuthenticationCallback callback =
				new FingerprintManager.AuthenticationCallback() {
			private boolean finished;

			@Override
			public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
				finish(STATUS_AUTHENTIFICATION_SUCCESS);
			}

			@Override
			public void onAuthenticationFailed() {
				finish(STATUS_AUTHENTIFICATION_FAILED);
			}

			@Override
			public void onAuthenticationError(final int code, final CharSequence message) {
				finish(code == FingerprintManager.FINGERPRINT_ERROR_CANCELED
						|| code == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED
						? STATUS_USER_CANCELLED : STATUS_AUTHENTIFICATION_FAILED);
			}

			private void finish(final int status) {
				if (finished) {
					return;
				}
				finished = true;
				dialog[0].dismiss();
				cancel.cancel();
				listener.onFinished(status);
			}
		};
		dialog[0] = new AlertDialog.Builder(context).setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface d, final int which) {
						callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED, null);
					}
				}).show();
		((FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE))
				.authenticate(null, cancel, 0, callback, null);
	}
}
