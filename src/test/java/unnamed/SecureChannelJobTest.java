package unnamed;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.e;

import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.stub.token.TokenLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A secure-channel message typed in from the main menu of the shipped multi-device configuration:
 * after the PIN the response screen shows the signature of the message's fields, and its
 * countdown returns to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureChannelJobTest {

	@Test
	public void aTransactionMessageIsAnsweredOnceThePinIsTyped() throws Exception {
		final JobDriver view = new JobDriver();
		final String serial = view.activate("multidevice");
		final String[] fields = { "100", "EUR", "FR7630001", "rent" };
		view.send(28, 38);
		view.fields.put(12, TokenLibrary.makeMessage(3, serial, false, "3," + String.join(",", fields), ""));
		view.send(17, 39);
		view.fields.put(2, "1357");
		final String response = JobDriver.output(view.send(17, 40));
		final byte[] sv = e.m(FlowManager.getFlow().getPolicyStore().getApplicationData());
		assertTrue(response, TokenLibrary.verify(sv, serial, 3, fields, response, System.currentTimeMillis(), 0) >= 0);
		view.send(29, 1);
	}
}
