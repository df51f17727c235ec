package unnamed;

import static org.junit.Assert.assertEquals;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.stub.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The mistakes that the flows check for show the sentences of the shipped configurations, and the
 * screen they happen on goes on working.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorTextsTest {

	private final JobDriver view = new JobDriver();

	/** The typed data fields would outlive the test in the sandbox's static state. */
	@After
	public void forgetTheBackup() {
		ContextDataManager.clearAll();
	}

	/** Sends a request code and returns the text of the message it shows. */
	private String message(final int code) throws InterruptedException {
		return ((StatusMessage) view.send(code, -2)).getMessage();
	}

	/**
	 * A first start with the configuration of the language, on its first activation method, with
	 * the registration REG1 / AUTH1 typed in, the activation password 1111 (the server has 2468) and
	 * the new password 1357.
	 */
	private StandInServer startActivation(final String language, final int screen) throws Exception {
		final StandInServer server = StandInServer.start(18080, view.start(language));
		server.addRegistration("REG1", "2468", "alice", "AUTH1");
		view.send(1000, screen);
		view.fields.put(7, "REG1");
		view.fields.put(6, "AUTH1");
		view.fields.put(5, "1111");
		view.fields.put(2, "1357");
		view.fields.put(14, "1357");
		return server;
	}

	@Test
	public void shortDataFieldsAndWrongPasswordsOnActionsShowTheirSentences() throws Exception {
		view.activate("en");
		final int tries = new ParsedPacket(AbstractFlowManager.getInstance().getSelectedProfile()).getTriesLeft();
		view.fields.put(2, "1357");
		view.send(101, 6);
		view.fields.put(100, "12");
		assertEquals("The challenge needs at least 4 digits.", message(17));
		view.fields.put(100, "1234");
		view.send(17, 18);
		view.send(17, 1);

		view.send(102, 6);
		view.fields.put(100, "FR7630001");
		view.fields.put(101, "");
		assertEquals("Enter the amount.", message(17));
		view.fields.put(101, "250");
		view.fields.put(2, "2468");
		for (int i = 1; i <= tries; i++) {
			assertEquals(i < tries ? "The password is wrong. Try again." : "The password was wrong too many times. This account is locked.",
					message(17));
		}
	}

	@Test
	public void aWrongActivationPasswordOnlineShowsItsSentence() throws Exception {
		final StandInServer server = startActivation("en", 10);
		try {
			view.send(17, 29);
			assertEquals("The activation code or the activation password is not valid.", message(17));
			view.send(-1, 10);
			view.fields.put(5, "2468");
			view.send(17, 29);
			assertEquals("Activation confirmed.", message(17));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aWrongActivationPasswordForTheLicenseShowsTheConfiguredSentence() throws Exception {
		final StandInServer server = startActivation("multidevice", 32);
		try {
			assertEquals("The activation password is not valid.", message(17));
			view.fields.put(5, "2468");
			view.send(17, 37);
		} finally {
			server.stop();
		}
	}
}
