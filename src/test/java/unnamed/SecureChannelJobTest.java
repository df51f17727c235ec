package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.stub.token.TokenLibrary;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A secure-channel message typed in from the main menu of the shipped multi-device configuration,
 * sealed for the token: the PIN screen shows the message's fields, after the PIN the response screen
 * shows their signature, and its countdown returns to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureChannelJobTest {

	@Test
	public void aSealedTransactionMessageShowsItsFieldsAndIsAnsweredOnceThePinIsTyped() throws Exception {
		final JobDriver view = new JobDriver();
		final String serial = view.activate("multidevice");
		final String[] fields = { "100", "EUR", "FR7630001", "rent" };
		view.send(28, 38);
		final byte[] sv = AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData());
		view.fields.put(12, TokenLibrary.makeMessage(3, serial, true, TokenLibrary.sealForToken(sv, serial, "3," + String.join(",", fields)), ""));
		final List<String> shown = new ArrayList<String>();
		for (final Object data : ((ScreenDescriptor) view.send(17, 39)).getData()) {
			if (data instanceof Credential) {
				shown.add(((Credential) data).getToken().getText());
			}
		}
		assertEquals(List.of(fields), shown);
		view.fields.put(2, "1357");
		final String response = JobDriver.output(view.send(17, 40));
		assertTrue(response, TokenLibrary.verify(sv, serial, 3, fields, response, System.currentTimeMillis(), 0) >= 0);
		view.send(29, 1);
	}
}
