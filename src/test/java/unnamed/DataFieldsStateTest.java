/*
 * Drives the main menu's OTP and signature actions, both through JobDriver and through a real
 * DigipassActivity built by Robolectric. TokenLibrary.verify checks each output against the
 * configuration's static vector. The second test stops and restarts the activity and expects the
 * typed data fields back from ContextDataManager's backup. The third resets the flow and opens a
 * push session from the stored state. The flow's work posts to the main looper, so await idles the
 * looper in 10 ms steps for about 5 s. forgetTheBackup clears the static backup after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevex.digipass.mobile.android.views.activities.DigipassActivity;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.stub.server.StandInServer;
import com.cyvevex.stub.token.TokenLibrary;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The actions of the main menu: a one-time password and a signature the server accepts, and a
 * signature whose typed data fields come back after the user leaves the app, and a push opened
 * after that backup, then a resume, which starts the flow anew.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFieldsStateTest {

	/** The backed-up fields would outlive the test in the sandbox's static state. */
	@After
	public void forgetTheBackup() {
		ContextDataManager.clearAll();
	}

	@Test
	public void theOtpAndTheSentSignatureAreAcceptedByTheServer() throws Exception {
		final JobDriver view = new JobDriver();
		final String serial = view.activate("en");
		final byte[] sv = AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData());
		// Started on port 0 and addressed through getPort() below, so the validation URL follows
		// whatever port the server reports.
		final StandInServer server = StandInServer.start(0, sv);
		try {
			final Action signature = (Action) FlowManager.getConfiguration().getApplications().getActions().get(2);
			// Points the signature action's message template at this server, so the kept signature
			// and its fields are posted here.
			signature.getOutputData().getMessageTemplate().setValue("http://127.0.0.1:" + server.getPort() + "/validate");
			view.fields.put(2, "1357");
			view.send(100, 6);
			// Code 17, awaited on screen 18, shows the result; output strips the pattern's spaces
			// before the OTP is verified.
			final String otp = JobDriver.output(view.send(17, 18));
			// A non-negative result means the OTP matches crypto application 1 of this serial at
			// the current time.
			assertTrue(TokenLibrary.verify(sv, serial, 1, null, otp, System.currentTimeMillis(), 0) >= 0);

			view.send(17, 1);
			view.fields.put(100, "FR7630001");
			view.fields.put(101, "250");
			view.send(102, 6);
			// the result screen's last button sends the kept signature and its data fields
			final List buttons = ((ScreenDescriptor) view.send(17, 18)).getButtons();
			// Expected screen 0 is never reached; send returns on the first unacknowledged status
			// message, which carries the server's answer.
			final Object answer = view.send(((ButtonSpec) buttons.get(buttons.size() - 1)).getCommandCode(), 0);
			assertTrue(((StatusMessage) answer).getMessage().startsWith("Signature valid."));
		} finally {
			server.stop();
		}
	}

	@Test
	public void typedDataFieldsComeBackAfterTheAppWasLeft() throws Exception {
		final String serial = new JobDriver().activate("en");
		final ActivityController<DigipassActivity> controller = Robolectric.buildActivity(DigipassActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		final DigipassActivity activity = controller.get();
		// Launched with the launcher intent, the activity first reaches screen 25; request code
		// 300 then opens screen 1, the main menu.
		await("instance list", () -> activity.getScreen() == 25);
		AbstractFlowManager.getInstance().handleRequestCode(300);
		await("main menu", () -> activity.getScreen() == 1);
		AbstractFlowManager.getInstance().handleRequestCode(102);
		// The edit texts use the field ids as view ids, so 100 and 101 can be looked up directly.
		await("signature fields", () -> activity.findViewById(101) != null);
		((EditText) activity.findViewById(100)).setText("FR7630001");
		((EditText) activity.findViewById(101)).setText("250");

		// Pausing, stopping, then restarting, starting and resuming is the cycle the typed values
		// must survive.
		controller.pause().stop();
		controller.restart().start().resume();
		// Also waits for the flow to have a current step, so that the fields checked belong to the
		// restored screen and not to a stale one.
		await("signature fields again", () -> AbstractFlowManager.getInstance().getCurrentStep() != null
				&& activity.findViewById(101) != null);
		assertEquals("FR7630001", ((EditText) activity.findViewById(100)).getText().toString());
		assertEquals("250", ((EditText) activity.findViewById(101)).getText().toString());
		((EditText) activity.findViewById(2)).setText("1357");
		AbstractFlowManager.getInstance().handleRequestCode(17);
		await("signature", () -> activity.getScreen() == 18);
		final String shown = ((TextView) activity.getWindow().getDecorView().findViewWithTag("output")).getText().toString();
		// Crypto application 3, with the two data fields as its inputs, must reproduce the
		// signature shown in the view tagged "output".
		assertTrue(TokenLibrary.verify(AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData()), serial, 3,
				new String[] { "FR7630001", "250" }, shown.replace(" ", ""), System.currentTimeMillis(), 0) >= 0);
	}

	@Test
	public void aPushAfterTheBackupThenAnotherResumeStartsTheFlowAnew() throws Exception {
		final JobDriver view = new JobDriver();
		final String serial = view.activate("en");
		view.send(102, 6);
		// leaving the app keeps the signature's data fields; a push then opens its transaction
		AbstractFlowManager.getInstance().resetFlow(true);
		AbstractFlowManager.getInstance().setView(view);
		AbstractNotificationManager.restoreSession("01" + serial + "01tds", false, false);
		// Nothing is asserted directly here; the test passes when each send shows something,
		// because send asserts that.
		view.send(802, 7);
		// the idle watcher's code resumes the flow once more
		view.send(802, 25);
	}

	private static void await(final String what, final BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 10 ms, about 5 s; the final assertion names the awaited step if its
		// condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}
}
