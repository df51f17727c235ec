/*
 * Runs a blocking fingerprint check through FingerprintManager and keeps the passwords it unlocks
 * in an EncryptedFileStore named "bio", one entry per serial number. authenticate posts the dialog
 * and the sensor request to the main thread, then waits on a latch that the callback releases
 * once. Each store call reopens the file with the key AbstractKeyManager loads under index 3, and
 * every change is saved back with that same key.
 */
package com.cyvevex.dp4mobile.common.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.util.concurrent.CountDownLatch;

import unnamed.EncryptedFileStore;

/**
 * Fingerprint check on the platform's fingerprint API, and the passwords that biometrics unlock,
 * kept per token serial number in an encrypted store of their own.
 */
public final class BiometricManager {

	private static final String STORE = "bio";
	private static final BiometricManager instance = new BiometricManager();

	private BiometricManager() {
	}

	public static BiometricManager getInstance() {
		return instance;
	}

	/**
	 * Asks for a fingerprint with the description shown, and blocks until the answer: 0 success,
	 * 1 failure, 2 cancelled by the user. Must not be called on the main thread.
	 */
	public final int authenticate(final String description) {
		final FingerprintManager fingerprints = getFingerprintManager();
		// No sensor or no enrolled finger returns failure (1) at once, with no dialog shown.
		if (!isFingerprintAvailable()) {
			return 1;
		}
		// One-element arrays let the anonymous classes write the result and the dialog; the result
		// starts as failure.
		final int[] result = { 1 };
		final CountDownLatch done = new CountDownLatch(1);
		final CancellationSignal cancel = new CancellationSignal();
		final AlertDialog[] dialog = new AlertDialog[1];
		// The dialog must be built on the UI thread, and passing this handler to authenticate
		// delivers the callbacks there too.
		final Handler main = new Handler(Looper.getMainLooper());

		final FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult answer) {
				finish(0);
			}

			@Override
			public void onAuthenticationFailed() {
				// A single unrecognised finger ends the wait with 1; the user gets no second try
				// in this call.
				finish(1);
			}

			@Override
			public void onAuthenticationError(int code, CharSequence message) {
				finish(code == FingerprintManager.FINGERPRINT_ERROR_CANCELED
						|| code == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED ? 2 : 1);
			}

			private void finish(int status) {
				// Only the first outcome counts: a later callback, such as the error that follows
				// a cancel, finds the latch at zero and returns.
				if (done.getCount() == 0) {
					return;
				}
				result[0] = status;
				if (dialog[0] != null) {
					dialog[0].dismiss();
				}
				// Status 2 comes from a cancellation already under way, so the signal is cancelled
				// only for success or failure.
				if (status != 2) {
					cancel.cancel();
				}
				done.countDown();
			}
		};

		main.post(new Runnable() {
			public void run() {
				Activity activity = DPMobileApplication.getActivity();
				// Without a current activity no dialog is shown, but the sensor still listens.
				if (activity != null) {
					dialog[0] = new AlertDialog.Builder(activity).setMessage(description)
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int which) {
									cancel.cancel();
									// Reports the user's cancel directly so the latch is released
									// even if the platform sends no error for it.
									callback.onAuthenticationError(
											FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED, null);
								}
							}).setCancelable(false).show();
				}
				fingerprints.authenticate(null, cancel, 0, callback, main);
			}
		});

		try {
			// Waits with no timeout; on the main thread the posted runnable could never run, so
			// this would block for good.
			done.await();
		} catch (InterruptedException e) {
			// An interrupted caller stops the sensor and is told the check was cancelled (2).
			cancel.cancel();
			return 2;
		}
		return result[0];
	}

	/**
	 * The stored passwords can be unlocked only while the device has a fingerprint sensor with
	 * fingerprints enrolled.
	 */
	public final boolean isFingerprintAvailable() {
		FingerprintManager fingerprints = getFingerprintManager();
		return fingerprints != null && fingerprints.isHardwareDetected()
				&& fingerprints.hasEnrolledFingerprints();
	}

	public final void store(final String password, final String serial) {
		EncryptedFileStore store = open();
		store.putString(serial, password);
		store.save(getStorePassword(), 320, DPMobileApplication.getContext());
	}

	public final String retrieve(final String serial) {
		return open().getString(serial);
	}

	public final void removePassword(final String serial) {
		EncryptedFileStore store = open();
		// Saves only when the serial had an entry, so removing an unknown serial writes nothing.
		if (store.getEntries().containsKey(serial)) {
			store.remove(serial);
			store.save(getStorePassword(), 320, DPMobileApplication.getContext());
		}
	}

	private static EncryptedFileStore open() {
		return EncryptedFileStore.open(STORE, getStorePassword(), 320, DPMobileApplication.getContext());
	}

	private static String getStorePassword() {
		return AbstractKeyManager.getInstance().loadKey(3);
	}

	private static FingerprintManager getFingerprintManager() {
		return (FingerprintManager) DPMobileApplication.getContext()
				.getSystemService(Context.FINGERPRINT_SERVICE);
	}
}
