/*
 * Sends POST requests through the network manager to a StandInServer, started for each test with a
 * generated static vector and a registration R1 / secret for alice. It checks how answers become a
 * Hashtable, how failures become ActivationException codes, and how the server's time updates the
 * stored offset. send builds the MessageTemplate, and failure returns the exception's code or
 * fails the test if the request succeeded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.stub.server.StandInServer;
import com.cyvevex.stub.token.TokenLibrary;

import java.time.Instant;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = DPMobileApplication.class)
public class HttpRequestExecutorTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Reloads the profile first so that FlowManager.getMessages() has the configured texts
		// when send passes them.
		FlowManager.getInstance().reloadConfiguration();
		server = StandInServer.start(0, TokenLibrary.makeStaticVector("ZEN", TokenLibrary.random(16), false, true, 4, 8, 3,
				new TokenLibrary.App(1, 1, true, 8, 30, 1, 4, 8)));
		server.addRegistration("R1", "secret", "alice", null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void answersInKeyValueAndXmlFormAreParsed() {
		Hashtable keyValue = send("/notification", "serialNumber=ZEN1234567&notificationIdentifier=N1");
		assertEquals("Notifications registered.", keyValue.get("MESSAGE"));
		assertEquals("N1", server.getNotificationId("ZEN1234567"));

		Hashtable xml = send("/activation", "registrationIdentifier=R1");
		assertEquals("alice", xml.get("USERID"));
		assertEquals(4, ((String) xml.get("CHALLENGE")).length());
		// The activation data from the XML answer must be accepted with R1's password and a new
		// password.
		assertEquals(0, TokenLibrary.activateFromData((String) xml.get("XFAD"), "secret", "1357").code);
	}

	@Test
	public void aRefusalAndAnHttpErrorGiveTheirCodes() {
		// R2 was never registered, so the server refuses it; an unknown path gives an HTTP error
		// code instead.
		assertEquals("InternalValidationError", failure("/activation", "registrationIdentifier=R2"));
		assertEquals("HttpError", failure("/unknown", ""));
	}

	@Test
	public void theServerTimeUpdatesTheStoredOffset() {
		AbstractStorageManager.getInstance().loadState();
		// The offset is read back per instance kind through isDefault, so an instance must be
		// selected before the sync.
		LicenseInstance profile = AbstractStorageManager.getInstance().getOrCreateDppInstance();
		AbstractFlowManager.getInstance().setSelectedProfile(profile);
		send("/sync", "");
		// The app's clock (AppHelpers.serverTimeOffset(0) is minus its time)
		// corrected by the stored offset gives the server's clock.
		long offset = AbstractStorageManager.getInstance().getState().getSequenceNumber(profile.isDefault());
		// For example, with the app clock at 1000 s, serverTimeOffset(0) is -1000; a stored offset
		// of 5 gives 1000 + 5 = 1005, which must be within 5 s of the server's epoch second.
		assertTrue(Math.abs(-AppHelpers.serverTimeOffset(0L) + offset - Instant.now().getEpochSecond()) < 5);
	}

	private Hashtable send(String path, String query) {
		MessageTemplate request = new MessageTemplate();
		request.setMethod("POST");
		request.setValue("http://127.0.0.1:" + server.getPort() + path);
		request.setQuery(query);
		return AbstractNetworkManager.getInstance().sendRequest(request, FlowManager.getInstance().getMessages());
	}

	private String failure(String path, String query) {
		try {
			send(path, query);
			fail();
			// Never reached, because fail() throws; it is there only because the method must
			// return a value.
			return null;
		} catch (ActivationException expected) {
			return expected.getCode();
		}
	}
}
