/*
 * Drives App2AppHandler.handleUrl with URLs built from CALLBACKS followed by a message made by
 * TokenLibrary.makeMessage, after activating a serial through JobDriver. Each answer is read as
 * the next activity started on the Robolectric app. A returned OTP is checked with
 * TokenLibrary.verify against the application data of the configured activations. The password is
 * typed by putting it into the view's field 2 before the current step is run or a code is sent.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import unnamed.AppHelpers;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.stub.token.TokenLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.JobDriver;

/**
 * URLs from another app: a secure-channel message that is not a transaction opens x-error with
 * its ErrorCode, a valid one, once the password is typed, opens x-success with the response; an
 * OTP URL for an activated serial runs that action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DPMobileApplication.class)
public class App2AppHandlerTest {

	private static final String CALLBACKS = "x-success=zenithetest%3A%2F%2Fok%3Fotp%3D%25_OTP_%25&x-error=zenithetest%3A%2F%2Ferr"
			+ "&x-cancel=zenithetest%3A%2F%2Fcancel&secure_message=";

	@Test
	public void aSecureChannelUrlAnswersThroughItsErrorOrSuccessUrl() {
		final Application app = RuntimeEnvironment.getApplication();
		final JobDriver view = new JobDriver();
		// the secure channel belongs to the multi-device (licence and instance) configuration
		final String serial = view.activate("multidevice");

		// A message of kind 1 is the non-transaction case. Its answer is the error callback with
		// ErrorCode=5 appended as a query parameter.
		App2AppHandler.handleUrl("zenithetoken://app2app_secure_channel?" + CALLBACKS + TokenLibrary.makeMessage(1, serial, false, "12345678", ""));
		assertEquals("zenithetest://err?ErrorCode=5", shadowOf(app).getNextStartedActivity().getDataString());

		// The same four fields go into the message after a leading "3," and into verify, so the
		// OTP is checked against this transaction's data.
		final String[] fields = { "100", "EUR", "FR7630001", "rent" };
		App2AppHandler.handleUrl("zenithetoken://app2app_secure_channel?" + CALLBACKS
				+ TokenLibrary.makeMessage(3, serial, false, "3," + String.join(",", fields), ""));
		view.fields.put(2, "1357");
		// Running the current step with 1 submits the typed password, and the answer is then
		// started as a view intent.
		AbstractFlowManager.getInstance().getCurrentStep().handleStep(1);
		final Intent answer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, answer.getAction());
		assertTrue(answer.getDataString(), answer.getDataString().startsWith("zenithetest://ok?otp="));
		final byte[] sv = AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData());
		// A result of 0 or more counts as accepted. The OTP is checked at the current time with a
		// last argument of 0.
		assertTrue(TokenLibrary.verify(sv, serial, 3, fields, answer.getData().getQueryParameter("otp"), System.currentTimeMillis(), 0) >= 0);
	}

	@Test
	public void aRejectedSecondUrlLeavesTheOpenChannelItsOwnCallbacks() {
		final Application app = RuntimeEnvironment.getApplication();
		final JobDriver view = new JobDriver();
		final String serial = view.activate("multidevice");
		App2AppHandler.handleUrl("zenithetoken://app2app_secure_channel?" + CALLBACKS
				+ TokenLibrary.makeMessage(3, serial, false, "3,100,EUR,FR7630001,rent", ""));
		App2AppHandler.handleUrl("zenithetoken://app2app_secure_channel?" + CALLBACKS.replace("zenithetest%3A%2F%2Fok", "elsewhere%3A%2F%2Fok") + "x");
		view.fields.put(2, "1357");
		AbstractFlowManager.getInstance().getCurrentStep().handleStep(1);
		final String answer = shadowOf(app).getNextStartedActivity().getDataString();
		assertTrue(answer, answer.startsWith("zenithetest://ok?otp="));
	}

	@Test
	public void anOtpUrlForASerialRunsItsActionAfterThePassword() throws Exception {
		final JobDriver view = new JobDriver();
		final String serial = view.activate("multidevice");
		App2AppHandler.handleUrl("zenithetoken://otp?serialnumber=" + serial);
		// An OTP URL for the activated serial lands on screen 6, where the password is asked.
		assertEquals(6, view.screen);
		view.fields.put(2, "1357");
		// JobDriver.output takes the OTP from what code 17 shows. It is verified as kind 1 with no
		// fields.
		final String otp = JobDriver.output(view.send(17, 18));
		final byte[] sv = AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData());
		assertTrue(otp, TokenLibrary.verify(sv, serial, 1, null, otp, System.currentTimeMillis(), 0) >= 0);
	}
}
