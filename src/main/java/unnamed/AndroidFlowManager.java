/*
 * Adapts the shared flow logic to Android: view clicks and dialog cancellations become
 * request-code and back events, and each inherited handler is replayed on a background AsyncTask.
 * It also gives the shared layer platform facts: a fixed identifier, a camera check, URL dispatch
 * through a view intent, and a root-detection result derived from a bundled signature asset. A
 * lock-guarded counter lets callers mark the flow as busy. acquireBusy and releaseBusy nest,
 * tryAcquireBusy claims the flow only when nobody holds it, and clearBusy resets the counter
 * whatever the nesting.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.ReentrantLock;

public final class AndroidFlowManager extends AbstractFlowManager implements
		DialogInterface.OnCancelListener, View.OnClickListener {
	
	/**
	 * Only serializes updates to lockCount; the busy state itself is the counter value.
	 */
	private ReentrantLock lock = new ReentrantLock();
	private int lockCount = 0;

	public static void createInstance() {
		// Each call replaces the inherited shared instance with a new object, so counter state
		// from an earlier instance is not carried over.
		instance = new AndroidFlowManager();
	}

	/**
	 * The inherited handler runs on an AsyncTask so a click on the UI thread is not blocked.
	 * handleAction and handleBack follow the same pattern.
	 */
	public final void handleRequestCode(int rc) {
		new AsyncTask<Integer, Void, Void>() {
			protected final Void doInBackground(Integer... params) {
				// The request code arrives boxed as the single execute argument and is unboxed
				// back into the inherited call.
				AndroidFlowManager.super.handleRequestCode(params[0]);
				return null;
			}
		}.execute(rc);
	}

	public final void handleAction(int rc) {
		new AsyncTask<Integer, Void, Void>() {
			protected final Void doInBackground(Integer... params) {
				AndroidFlowManager.super.handleAction(params[0]);
				return null;
			}
		}.execute(rc);
	}

	public final void handleBack() {
		new AsyncTask<Void, Void, Void>() {
			protected final Void doInBackground(Void... params) {
				AndroidFlowManager.super.handleBack();
				return null;
			}
		}.execute();
	}

	/**
	 * Only LabelView buttons carry a request code; clicks on any other view are ignored.
	 */
	public final void onClick(View v) {
		if (v instanceof LabelView) {
			handleRequestCode(((LabelView) v).getRequestCode());
		}
	}

	public final void onCancel(DialogInterface dialog) {
		// A dismissed dialog is handled exactly like pressing back.
		handleBack();
	}

	public final String getIdentifier() {
		return "dp4mob_android";
	}

	public final String getLabel() {
		return ",";
	}

	public final String getDescription() {
		return ",";
	}

	public final boolean hasCamera() {
		return DPMobileApplication.getContext().getPackageManager().hasSystemFeature("android.hardware.camera");
	}

	public final void dispatchRequest(MessageTemplate remoteMessage) throws ActivationException {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(remoteMessage.getUrl()));
			// Required because the activity is started from the application context rather than
			// from an Activity.
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			DPMobileApplication.getContext().startActivity(browserIntent);
		} catch (Exception ex) {
			// Any failure, such as no activity able to handle the view intent, is wrapped with the
			// URL appended to the message.
			throw new ActivationException(
					"Unable to process the URL request. "
							+ remoteMessage.getUrl(), ex);
		}
	}

	public final byte detectEnvironmentRisk() throws ActivationException {
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(DPMobileApplication.getContext()
					.getAssets().open("conf/signature")));

			StringBuilder sig = new StringBuilder();

			// Lines are joined with no separator, so the value verified is the asset text without
			// its line breaks.
			for (String line; (line = reader.readLine()) != null;) {
				sig.append(line);
			}
			
			RootDetectionResult payload = RootDetector.verify(sig.toString());
			int status = payload.getStatus();
			// Status 0 yields 1 and status -4601 yields 2; any other status throws with the
			// detector's error code.
			if (0 != status) {
				if (-4601 != status) {
					throw new ActivationException(
							"An error occured during Root Detection, error code: "
									+ payload.getErrorCode());
				} else {
					return 2;
				}
			} else {
				return 1;
			}
		} catch (final ActivationException ex) {
			// Rethrown unchanged so the generic catch below does not wrap the status error a
			// second time.
			throw ex;
		} catch (final Exception ex) {
			throw new ActivationException(
					"An error occured during Root Detection", ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					// A close failure surfaces as ActivationException, replacing the value or
					// exception the try block produced.
					throw new ActivationException(
							"An error occured during Root Detection", ex);
				}
			}
		}
	}

	/**
	 * lockCount is only read or written while holding lock. releaseBusy never takes it below zero,
	 * and clearBusy clears it.
	 */
	public final void acquireBusy() {
		lock.lock();
		// Nested marks add up: two acquireBusy calls need two releaseBusy calls, or one clearBusy,
		// before tryAcquireBusy can succeed.
		lockCount++;
		lock.unlock();
	}

	public final void releaseBusy() {
		lock.lock();
		if (lockCount > 0) {
			lockCount--;
		}
		lock.unlock();
	}

	public final void clearBusy() {
		lock.lock();
		lockCount = 0;
		lock.unlock();
	}

	// Takes the lock count from zero to one; returns false if it was already taken.
	public final boolean tryAcquireBusy() {
		lock.lock();
		boolean answer = false;
		if (lockCount == 0) {
			lockCount++;
			answer = true;
		}
		lock.unlock();
		return answer;
	}
}
