package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import unnamed.AppHelpers;

import com.cyvevex.stub.server.StandInServer;
import com.cyvevex.stub.token.TokenLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.StatusMessage;
import unnamed.JobDriver;

/**
 * The server time from the settings, online and typed offline: the OTP the app then computes is the
 * one the server expects at its time.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTimeSyncTest {

	@Test
	public void afterASyncTheOtpFollowsTheServersTime() throws Exception {
		final JobDriver view = new JobDriver();
		final String serial = view.activate("en");
		final byte[] sv = AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData());
		final StandInServer server = StandInServer.start(0, sv);
		try {
			FlowManager.getConfiguration().getSettings().getOnlineSynchronization().getRequest()
					.setValue("http://127.0.0.1:" + server.getPort() + "/sync");
			AbstractStorageManager.getInstance().getState().setTimeShift(-3600, false);
			view.screen = 2;
			AbstractFlowManager.getInstance().handleRequestCode(16);
			// the flow manager takes no code until the task has ended
			for (int i = 0; i < 500 && (AbstractStorageManager.getInstance().getState().getTimeShift(false) == -3600
					|| !AbstractFlowManager.getInstance().tryAcquireBusy()); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			AbstractFlowManager.getInstance().releaseBusy();
			assertTrue(TokenLibrary.verify(sv, serial, 1, null, otp(view), System.currentTimeMillis(), 0) >= 0);
		} finally {
			server.stop();
		}

		view.send(17, 1);
		view.send(9, 2);
		view.send(15, 22);
		// a date and time that is no number gives the configured error, and the screen stays
		view.fields.put(10, "");
		assertTrue(view.send(17, -1) instanceof StatusMessage);
		view.fields.put(10, Long.toString(System.currentTimeMillis() + 3600000L));
		view.send(17, 2);
		assertTrue(TokenLibrary.verify(sv, serial, 1, null, otp(view), System.currentTimeMillis() + 3600000L, 0) >= 0);
	}

	/** The OTP of the menu's first action. */
	private static String otp(final JobDriver view) throws InterruptedException {
		view.screen = 1;
		view.fields.put(2, "1357");
		view.send(100, 6);
		return JobDriver.output(view.send(17, 18));
	}
}
