/*
 * Builds the app's singletons under Robolectric and stores a fresh selected instance. The instance
 * is activated offline with the code TokenLibrary computes from the configured static vector and
 * the serial. The token's OTPs and signatures are then checked against TokenLibrary.verify, and
 * the password lock is tested. Every test calls activate first, because OTP generation and the try
 * counter need the dynamic vector that activation stores on the instance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.stub.token.TokenLibrary;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Activation, OTP / signature and the password lock through the app's token calls, checked with the
 * code the stand-in server uses.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenActivationTest {

	/**
	 * Only the suffix of the serial. The full serial also carries a prefix read from the static
	 * vector.
	 */
	private static final String SERIAL = "1234567";

	private String staticVector;
	private LicenseInstance instance;

	@Before
	public void start() throws Exception {
		// The private static context field is set by reflection to the Robolectric application,
		// before the managers below are created and loadState runs.
		Field context = DPMobileApplication.class.getDeclaredField("context");
		context.setAccessible(true);
		context.set(null, RuntimeEnvironment.getApplication());
		AssetProperties.createInstance();
		ProfileLoader.createInstance();
		StorageKeyManager.createInstance();
		SecureStorage.createInstance(RuntimeEnvironment.getApplication());
		CriticalDataStore.createInstance(RuntimeEnvironment.getApplication());
		AbstractStorageManager.getInstance().loadState();
		FlowManager.getInstance().reloadConfiguration();
		AndroidFlowManager.createInstance();
		// The configuration's application data, in hex, is the static vector that both the app and
		// TokenLibrary use.
		staticVector = FlowManager.getConfiguration().getActivations().getApplicationData();
		instance = new LicenseInstance();
		instance.setName("test");
		AbstractStorageManager.getInstance().getState().storeProfile(instance);
		AbstractFlowManager.getInstance().setSelectedProfile(instance);
	}

	/** Activates the selected instance offline with the code the server gives for the serial. */
	private String activate(final String password) {
		// The full serial is the prefix plus the suffix. TokenLibrary needs the full serial, while
		// activateWithCode takes only SERIAL.
		final String serial = new ParsedPacket(AppHelpers.fromHex(staticVector)).getSerialNumber() + SERIAL;
		final String code = TokenLibrary.activationCode(AppHelpers.fromHex(staticVector), serial);
		final Result result = AppHelpers.activateWithCode(staticVector, SERIAL, code, null, null, password, null, null);
		// For a failing result this throws ActivationException, as the wrong-code test shows.
		AppHelpers.applyActivationResult(new ActivationData(), result, true, 0, (byte) 0);
		// The activation key becomes the instance's dynamic vector. Each later
		// ParsedPacket(instance) and generateOtp call depends on it.
		instance.setDynamicVector(result.getActivationKey());
		return serial;
	}

	@Test
	public void offlineActivationTakesTheServersCodeAndRefusesAWrongOne() {
		final String serial = activate("1357");
		final ParsedPacket token = new ParsedPacket(instance);
		assertEquals(serial, token.getSerialNumber());
		assertTrue(token.isActive());

		final String code = TokenLibrary.activationCode(AppHelpers.fromHex(staticVector), serial);
		// Changes only the first digit, so the code always differs from the right one. For
		// example, "4821" becomes "9821" and "9821" becomes "1821".
		final String wrong = (code.charAt(0) == '9' ? "1" : "9") + code.substring(1);
		final Result refused = AppHelpers.activateWithCode(staticVector, SERIAL, wrong, null, null, "1357", null, null);
		// The wrong code is reported as -4021, which applyActivationResult turns into
		// ActivationCodeIncorrect.
		assertEquals(-4021, refused.getReturnCode());
		try {
			AppHelpers.applyActivationResult(new ActivationData(), refused, true, 0, (byte) 0);
			fail("a wrong activation code was accepted");
		} catch (ActivationException ex) {
			assertEquals("ActivationCodeIncorrect", ex.getCode());
		}
	}

	@Test
	public void otpAndSignatureFollowTimeAndDataAndTheServerAcceptsThem() {
		final String serial = activate("1357");
		final byte[] sv = AppHelpers.fromHex(staticVector);
		final long now = System.currentTimeMillis();

		// The second argument is the same number that verify takes: 1 here with no data, and 3
		// below with fields.
		final String otp = AppHelpers.generateOtp(new Action(), 1, "1357", null, false).getValue();
		assertTrue(TokenLibrary.verify(sv, serial, 1, null, otp, now, 0) >= 0);
		// one hour of server-time offset gives the OTP of one hour later
		AbstractStorageManager.getInstance().getState().setTimeShift(3600, false);
		final String later = AppHelpers.generateOtp(new Action(), 1, "1357", null, false).getValue();
		assertNotEquals(otp, later);
		assertTrue(TokenLibrary.verify(sv, serial, 1, null, later, now + 3600000L, 0) >= 0);

		final String[] fields = { "100", "EUR" };
		final String[] otherFields = { "101", "EUR" };
		final String signature = AppHelpers.generateOtp(new Action(), 3, "1357", fields, false).getValue();
		final String other = AppHelpers.generateOtp(new Action(), 3, "1357", otherFields, false).getValue();
		assertNotEquals(signature, other);
		assertTrue(TokenLibrary.verify(sv, serial, 3, fields, signature, now + 3600000L, 0) >= 0);
		assertTrue(TokenLibrary.verify(sv, serial, 3, otherFields, other, now + 3600000L, 0) >= 0);
		// -1 means the signature made over otherFields is refused for fields.
		assertEquals(-1, TokenLibrary.verify(sv, serial, 3, fields, other, now + 3600000L, 0));
	}

	@Test
	public void wrongPasswordsLockTheTokenAfterTheConfiguredTries() {
		activate("1357");
		// Taken right after activation, before any wrong password lowers it.
		final int tries = new ParsedPacket(instance).getTriesLeft();
		for (int i = 1; i <= tries; i++) {
			try {
				AppHelpers.generateOtp(new Action(), 1, "2468", null, false);
				fail("a wrong password was accepted");
			} catch (ActivationException ex) {
				assertEquals(i < tries ? "PasswordWrong" : "ApplicationLocked", ex.getCode());
			}
		}
		try {
			// Once locked, even the right password is refused with the same code.
			AppHelpers.generateOtp(new Action(), 1, "1357", null, false);
			fail("a locked token computed an OTP");
		} catch (ActivationException ex) {
			assertEquals("ApplicationLocked", ex.getCode());
		}
		assertTrue(new ParsedPacket(instance).isBlocked());
	}
}
