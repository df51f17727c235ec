package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.MessageTemplate;

@RunWith(RobolectricTestRunner.class)
public class ScannerResultTest {

	@Test
	public void aScannedCrontoCodeFillsInputs12And15AndSendsCode17() {
		RecordingFlowManager flow = new RecordingFlowManager();
		Activity scanner = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class,
				new Intent().putExtra("extra_code_type", 3)).setup().get();
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("0A1B2C3D");
		form.getChildAt(1).performClick();

		DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class).get();
		activity.onActivityResult(0, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

		assertEquals("0A1B2C3D", activity.getField(12));
		assertEquals("1", activity.getField(15));
		assertEquals(List.of(17), flow.codes);
	}

	/** Records the request codes the activity sends to the flow. */
	static final class RecordingFlowManager extends AbstractFlowManager {
		final List<Integer> codes = new ArrayList<Integer>();

		RecordingFlowManager() {
			instance = this;
		}

		@Override
		public void handleRequestCode(int code) {
			codes.add(code);
		}

		public void dispatchRequest(MessageTemplate request) {
		}

		public String getIdentifier() {
			return null;
		}

		public String getLabel() {
			return null;
		}

		public boolean isActive() {
			return false;
		}

		public boolean isAvailable() {
			return false;
		}

		public void initialize() {
		}

		public void onFlowUpdated() {
		}

		public void onFlowReset() {
		}

		public byte detectEnvironmentRisk() {
			return 1;
		}

		public String getDescription() {
			return null;
		}
	}
}
