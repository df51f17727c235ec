/*
 * Drives the flow with JobDriver on an instance activated offline and checks the app's own input
 * checks. The signature screen's data fields must carry their configured labels and details. An
 * empty password must be refused without lowering the tries left, and empty online activation
 * fields must be reported before any request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Input that the app checks, typed through the flow with the shipped configuration: each mistake
 * shows its configured sentence and the screen stays open for the next try.
 */
@RunWith(RobolectricTestRunner.class)
public class InputChecksTest {

	private final JobDriver view = new JobDriver();

	@Test
	public void theSignatureFieldsShowTheirConfiguredNamesAndHints() throws Exception {
		view.activate("en");
		final StringBuilder labels = new StringBuilder();
		// Only editable fields with ids of 100 or more are counted, since lower ids such as 2 hold
		// the password.
		for (final Object data : ((ScreenDescriptor) view.send(102, 6)).getData()) {
			if (data instanceof EditableField && ((EditableField) data).getId() >= 100) {
				labels.append(((EditableField) data).getLabel().getText()).append(" (").append(((EditableField) data).getLabel().getDetail()).append(") ");
			}
		}
		assertEquals("Account (beneficiary account) Amount (amount) ", labels.toString());
	}

	@Test
	public void anEmptyPasswordAsksForItWithoutCostingATry() throws Exception {
		view.activate("en");
		final LicenseInstance instance = AbstractFlowManager.getInstance().getSelectedProfile();
		final int tries = new ParsedPacket(instance).getTriesLeft();
		view.send(100, 6);
		// Runs tries + 1 times, one more than the tries left, so a refusal that counted as a try
		// would lock the account or change the count checked after the loop.
		for (int i = 0; i <= tries; i++) {
			assertEquals("Enter your password.", ((StatusMessage) view.send(17, 6)).getMessage());
		}
		assertEquals(tries, new ParsedPacket(instance).getTriesLeft());
		view.fields.put(2, "1357");
		view.send(17, 18);
	}

	@Test
	public void emptyOnlineActivationCodesAreReportedBeforeTheServerIsAsked() throws Exception {
		view.activate("en");
		view.send(0, 25);
		view.send(25, 21);
		view.send(1000, 10);
		view.fields.put(6, "AUTH1");
		view.fields.put(5, "2468");
		// No server is started in this test, so these sentences can only come from local checks.
		assertEquals("Enter the registration ID.", ((StatusMessage) view.send(17, 10)).getMessage());
		view.fields.put(7, "REG1");
		// With the registration id filled in, removing the activation password makes it the first
		// empty field reported.
		view.fields.remove(5);
		assertEquals("Enter the activation password.", ((StatusMessage) view.send(17, 10)).getMessage());
	}
}
