package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.stub.token.TokenLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The derivation code of the settings: password and challenge in, the token's response out. */
@RunWith(RobolectricTestRunner.class)
public class DerivationCodeStateTest {

	@Test
	public void theDerivationCodeAnswersTheChallengeAndGoesBackToTheSettings() throws Exception {
		final JobDriver view = new JobDriver();
		final String serial = view.activate("en");
		view.screen = 2;
		view.send(19, 19);
		view.fields.put(2, "1357");
		view.fields.put(11, "4711");
		final String code = JobDriver.output(view.send(17, 24));
		final byte[] sv = AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData());
		// crypto application 2 of the configured token is its challenge / response one
		assertTrue(TokenLibrary.verify(sv, serial, 2, new String[] { "4711" }, code, System.currentTimeMillis(), 0) >= 0);
		assertEquals(2, ((ScreenDescriptor) view.send(17, 2)).getScreenCode());
	}
}
