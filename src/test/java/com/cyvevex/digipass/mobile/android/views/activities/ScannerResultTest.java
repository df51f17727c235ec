/*
 * Tests how DigipassActivity takes the result the scanner activity returns. The first test builds
 * the scanner with code type 3, types a code and presses its second child. It then hands the
 * recorded result to onActivityResult, while a RecordingFlowManager captures the request codes
 * instead of acting on them. The second test runs the real flow up to a scan, returns a result
 * with no code, and checks the configured error and that the scanner starts again once the error
 * is closed.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.JobDriver;

import unnamed.MessageTemplate;

@RunWith(RobolectricTestRunner.class)
public class ScannerResultTest {

	@Test
	public void aScannedCrontoCodeFillsInputs12And15AndSendsCode17() {
		// The constructor makes this recorder the shared flow manager. It is created before the
		// activity exists, so every request the activity sends lands in codes.
		RecordingFlowManager flow = new RecordingFlowManager();
		Activity scanner = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class,
				new Intent().putExtra("extra_code_type", 3)).setup().get();
		// The scanner's form is the first child of the content frame: child 0 is the input, and
		// child 1 is the button that sets the result and finishes.
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("0A1B2C3D");
		form.getChildAt(1).performClick();

		// get() without setup runs no lifecycle, so the activity starts no flow of its own and
		// only onActivityResult is exercised.
		DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class).get();
		activity.onActivityResult(0, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

		assertEquals("0A1B2C3D", activity.getField(12));
		assertEquals("1", activity.getField(15));
		// Exactly one request reached the flow, code 17, after the scanned value and the "1" were
		// filled in.
		assertEquals(List.of(17), flow.codes);
	}

	@Test
	public void aScanThatReadNoCodeShowsTheConfiguredErrorAndClosingItScansAgain() throws Exception {
		// activate leaves an activated instance behind, so the launch below goes to screen 25.
		new JobDriver().activate("en");
		DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		await(() -> activity.getScreen() == 25);
		AbstractFlowManager.getInstance().handleRequestCode(25);
		await(() -> activity.getScreen() == 21);
		// A camera is declared before request 1002. The wait that follows expects that request to
		// start an activity for result.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		AbstractFlowManager.getInstance().handleRequestCode(1002);
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

		// OK with nothing typed: the scanner read no code
		Activity scanner = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		// The scanner was started with the intent the flow built, so it returns the code type the
		// flow asked for. Its empty result is passed on here.
		activity.onActivityResult(0, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The image is not valid.", shadowOf(alert).getMessage().toString());
		// The dialog is closed by cancel, not by a button. That is what must start the next scan
		// awaited below.
		alert.cancel();
		// closing the message starts the scanner again
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
	}

	/**
	 * Drains the main looper and sleeps 10 ms, up to 500 rounds. The final assert makes a timeout
	 * fail with the condition still false.
	 */
	private static void await(final BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Records the request codes the activity sends to the flow. */
	static final class RecordingFlowManager extends AbstractFlowManager {
		final List<Integer> codes = new ArrayList<Integer>();

		RecordingFlowManager() {
			// instance is the shared field the activity reads. Assigning it replaces any flow
			// manager set by an earlier test.
			instance = this;
		}

		@Override
		public void handleRequestCode(int code) {
			codes.add(code);
		}

		/**
		 * The other overrides do nothing or return fixed values. No busy state is granted, there
		 * is no camera, and nothing is dispatched, so only handleRequestCode has an effect.
		 */
		public void dispatchRequest(MessageTemplate request) {
		}

		public String getIdentifier() {
			return null;
		}

		public String getLabel() {
			return null;
		}

		public boolean tryAcquireBusy() {
			return false;
		}

		public boolean hasCamera() {
			return false;
		}

		public void acquireBusy() {
		}

		public void releaseBusy() {
		}

		public void clearBusy() {
		}

		public byte detectEnvironmentRisk() {
			return 1;
		}

		public String getDescription() {
			return null;
		}
	}
}
