package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.stub.server.StandInServer;
import com.cyvevex.stub.token.TokenLibrary;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Activation from the activation screens, with the request codes and field ids the view sends, to
 * activated instances in the store. The shipped configurations' URLs reach the stand-in server on
 * port 18080.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobTest {

	private final JobDriver view = new JobDriver();

	/** The serial numbers of the activated instances, as read back from storage. */
	private static List<String> stored() {
		JobDriver.endTasks();
		AbstractStorageManager.getInstance().loadState();
		final List<String> serials = new ArrayList<String>();
		for (final LicenseInstance instance : AbstractStorageManager.getInstance().getState().getInstances()) {
			assertTrue(instance.isActivated() && new ParsedPacket(instance).isActive());
			serials.add(new ParsedPacket(instance).getSerialNumber());
		}
		return serials;
	}

	@Test
	public void onlineTypedAndScannedActivationsEachStoreAnActivatedInstance() throws Exception {
		final byte[] sv = view.start("en");
		final StandInServer server = StandInServer.start(18080, sv);
		server.addRegistration("REG1", "2468", "alice", "AUTH1");
		final String[] offline = server.addOfflineActivation();
		try {
			// online (1000): registration id 7, authorization code 6, activation password 5, then the new password 2 / 14
			view.send(1000, 10);
			view.fields.put(7, "REG1");
			view.fields.put(6, "AUTH1");
			view.fields.put(5, "2468");
			view.send(17, 29);
			view.fields.put(2, "1357");
			view.fields.put(14, "1357");
			// the server checks the OTP of the new instance
			assertEquals("Activation confirmed.", ((StatusMessage) view.send(17, 1)).getMessage());
			view.send(-1, 1);
		} finally {
			server.stop();
		}
		final String prefix = new ParsedPacket(sv).getSerialNumber();

		// offline, typed (1001) with the server's codes: serial suffix 9 and activation code 3, then the password
		// screen 28, the device code 23: the OTP of the post-activation's crypto application 1
		view.send(0, 25);
		view.send(25, 21);
		view.send(1001, 9);
		view.fields.clear();
		view.fields.put(9, offline[0].substring(3));
		view.fields.put(3, offline[1]);
		view.send(17, 28);
		view.fields.put(2, "1357");
		view.fields.put(14, "1357");
		final String deviceCode = JobDriver.output(view.send(17, 23)).replaceAll("\\D", "");
		assertTrue(deviceCode, TokenLibrary.verify(sv, offline[0], 1, null, deviceCode, System.currentTimeMillis(), 0) >= 0);
		view.send(17, 1);

		// scanned (1002, with a camera): the scanner fills 12 and its type 15, then the password screen 30
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		view.send(0, 25);
		view.send(25, 21);
		view.send(1002, 16);
		view.fields.clear();
		view.fields.put(12, "SN=" + prefix + "7654321&AC=" + TokenLibrary.activationCode(sv, prefix + "7654321"));
		view.fields.put(15, "1");
		view.send(17, 30);
		view.fields.put(2, "1357");
		view.fields.put(14, "1357");
		view.send(17, 23);
		view.send(17, 1);

		final List<String> serials = stored();
		assertEquals(3, serials.size());
		assertEquals(List.of(offline[0], prefix + "7654321"), serials.subList(1, 3));
	}

	@Test
	public void multiDeviceLicenseThenInstanceActivationStoresAnActivatedInstance() throws Exception {
		final StandInServer server = StandInServer.start(18080, view.start("multidevice"));
		server.addRegistration("REG1", "2468", "alice", "AUTH1");
		try {
			view.send(1000, 32);
			view.fields.put(7, "REG1");
			view.fields.put(6, "AUTH1");
			view.fields.put(5, "2468");
			// /licenseActivation, then /instanceActivation: the instance's new password 2 and its confirmation 14
			view.send(17, 37);
			view.fields.put(2, "1357");
			view.fields.put(14, "1375");
			assertEquals("PasswordConfirmationIncorrect", ((StatusMessage) view.send(17, 37)).getDetail());
			view.fields.put(14, "1357");
			assertEquals("Activation confirmed.", ((StatusMessage) view.send(17, 1)).getMessage());
			view.send(-1, 1);
		} finally {
			server.stop();
		}
		assertEquals(1, stored().size());
	}
}
