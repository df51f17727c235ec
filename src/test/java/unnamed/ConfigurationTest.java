/*
 * Loads the shipped profile through the flow manager and checks the values the flows later read
 * from it, from root detection and the EULA asset through the activation methods, action requests,
 * notification and sync URLs. It also parses the separate multidevice profile directly with
 * ConfigParser. A malformed document must surface as an ActivationException whose message carries
 * the parser's prefix.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	@Test
	public void theShippedProfilesGiveWhatTheJobsRead() throws Exception {
		// the manifest's application has created the managers; the shipped profile
		FlowManager.getInstance().reloadConfiguration();
		// Read only after the reload above, so the assertions see the profile that the reload
		// loaded.
		AppConfiguration flow = FlowManager.getConfiguration();

		assertEquals("block", flow.getRootDetection().getPolicy());
		InputStream eula = DPMobileApplication.getAssetManager().open("eula/" + flow.getEula().getFileName());
		// read() returns -1 on an empty stream, so a positive first byte shows that the named EULA
		// asset exists and has content.
		assertTrue(flow.getEula().isEnabled() && eula.read() > 0);
		assertTrue(flow.getMultiInstance().isEnabled());

		ActivationInfo activations = flow.getActivations();
		assertTrue(activations.isStandardActivation());
		// Activations keep the file's order: entry 0 is the online method, and entry 2 carries the
		// offline data whose input type is checked below.
		StandardActivation online = (StandardActivation) activations.getActivations().get(0);
		assertEquals("http://127.0.0.1:18080/activation", online.getActivationData().getOnlineData().getRegistrationRequest().getUrl());
		assertEquals("Enter the registration ID.", online.getActivationData().getError("IdentifierEmpty").getText());
		assertEquals("Server error %_ErrorCode_%.", online.getActivationData().getLabel("HttpError").getText());
		assertEquals(1, ((StandardActivation) activations.getActivations().get(2)).getActivationData().getOfflineData().getInputType());

		ActionList actions = flow.getApplications();
		Action challenge = (Action) actions.getActions().get(1);
		assertEquals(2, challenge.getApplicationIndex());
		assertTrue(AppHelpers.hasTypedDataField(challenge));
		// The transaction and secure-channel actions are found through indices stored in the list,
		// not through fixed positions, and each is cast to its own action type.
		ActionRecord tds = (ActionRecord) actions.getActions().get(actions.getTransactionIndex());
		assertEquals("serialNumber=%_SerialNumber_%&otp=%_OTP_%", tds.getListRequest().getBody());
		assertEquals("http://127.0.0.1:18080/tds/reject", tds.getRejectionRequest().getUrl());
		assertEquals("onlineActivation", ((SecureChannelAction) actions.getActions().get(actions.getSecureChannelIndex())).getTdsRequestName());
		assertEquals("http://127.0.0.1:18080/notification", flow.getNotifications().getRequest().getUrl());
		assertEquals("http://127.0.0.1:18080/sync", flow.getSettings().getOnlineSynchronization().getRequest().getUrl());
		assertEquals(300, flow.getGeneral().getGlobalPassword().getTimeoutSeconds());

		List licenses = FlowManager.getInstance().getLanguages();
		// Each language entry is a String array; the first entry pairs the language code with its
		// label.
		assertArrayEquals(new String[] { "en", "ZenitheToken" }, (String[]) licenses.get(0));
		// The multidevice profile is not the active one, so it is opened as an entry through the
		// profile loader and parsed on its own.
		AppConfiguration multiDevice = ConfigParser.parse(((ProfileLoader) FlowManager.getInstance()).openEntryStream("multidevice.xml"));
		assertFalse(multiDevice.getActivations().isStandardActivation());
		MultiDeviceActivation context = (MultiDeviceActivation) multiDevice.getActivations().getActivations().get(0);
		assertEquals("http://127.0.0.1:18080/instanceActivation", context.getInstanceActivation().getOnlineInstance().getRequest().getUrl());
	}

	@Test
	public void aMalformedFileFailsWithTheParsersMessage() {
		// RootDetection is never closed, so the XML is not well formed and parse must throw.
		String xml = "<VASCO><DIGIPASS><RootDetection policy=\"block\"></DIGIPASS></VASCO>";
		try {
			ConfigParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			// Reached only if parse accepted the broken document.
			fail();
		} catch (ActivationException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Unable to parse the XML file: "));
		}
	}
}
