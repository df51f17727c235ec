package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.e;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.stub.token.TokenLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.ActivationData;
import unnamed.ErrorInfo2;
import unnamed.LicenseInstance;
import unnamed.ParsedPacket;
import unnamed.Prompt;
import unnamed.ProtocolHandler;
import unnamed.Result;
import unnamed.ScreenDescriptor;

/**
 * A secure-channel URL from another app: a message that is not a transaction opens x-error with
 * its ErrorCode; a valid one, once the password is typed, opens x-success with the response.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DPMobileApplication.class)
public class App2AppHandlerTest {

	private static final String CALLBACKS = "x-success=zenithetest%3A%2F%2Fok%3Fotp%3D%25_OTP_%25&x-error=zenithetest%3A%2F%2Ferr"
			+ "&x-cancel=zenithetest%3A%2F%2Fcancel&secure_message=";

	/** The view: remembers the screen it shows and has the password typed in. */
	private static final class View implements ProtocolHandler {
		int screen;

		public void setScreen(final int screen) {
			this.screen = screen;
		}

		public void show(final ErrorInfo2 status) {
		}

		public void show(final ScreenDescriptor descriptor) {
			screen = descriptor.getScreenCode();
		}

		public void show(final Prompt prompt) {
		}

		public void closeApplication() {
		}

		public String getField(final int id) {
			return "1357";
		}

		public int getScreen() {
			return screen;
		}

		public void closeWaitDialog() {
		}
	}

	@Test
	public void aSecureChannelUrlAnswersThroughItsErrorOrSuccessUrl() {
		final Application app = RuntimeEnvironment.getApplication();
		final View view = new View();
		final String serial = activatedInstance(view);

		App2AppHandler.handleUrl("zenithetoken://app2app_secure_channel?" + CALLBACKS + TokenLibrary.makeMessage(1, serial, false, "12345678", ""));
		assertEquals("zenithetest://err?ErrorCode=5", shadowOf(app).getNextStartedActivity().getDataString());

		// a second instance whose token has a secure-channel application: index 3, four data fields of up to 16 characters
		final TokenLibrary.Token template = TokenLibrary.decode(e.m(FlowManager.getFlow().getPolicyStore().getApplicationData()), null);
		final byte[] sv = TokenLibrary.makeStaticVector(template.prefix, template.seed, false, true, 4, 8, 3,
				new TokenLibrary.App(3, 2, false, 8, 30, 4, 1, 16));
		final String channelSerial = template.prefix + "7654321";
		final LicenseInstance channel = new LicenseInstance();
		channel.setName("channel");
		channel.setStaticVector(sv);
		channel.setDynamicVector(TokenLibrary.activate(sv, channelSerial, TokenLibrary.activationCode(sv, channelSerial), "1357").dynamicVector);
		channel.setInitialized(true);
		channel.setActivated(true);
		AbstractStorageManager.getInstance().getState().storeProfile(channel);
		AbstractStorageManager.getInstance().save();

		final String[] fields = { "100", "EUR", "FR7630001", "rent" };
		App2AppHandler.handleUrl("zenithetoken://app2app_secure_channel?" + CALLBACKS
				+ TokenLibrary.makeMessage(3, channelSerial, false, "3," + String.join(",", fields), ""));
		AbstractFlowManager.getInstance().getCurrentStep().handleStep(1);
		final Intent answer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, answer.getAction());
		assertTrue(answer.getDataString(), answer.getDataString().startsWith("zenithetest://ok?otp="));
		assertTrue(TokenLibrary.verify(sv, channelSerial, 3, fields, answer.getData().getQueryParameter("otp"), System.currentTimeMillis(), 0) >= 0);
	}

	/** The stored state and the configuration as the activity's start loads them, then one instance activated offline. */
	private static String activatedInstance(final ProtocolHandler view) {
		AbstractStorageManager.getInstance().loadFromServer();
		// the secure channel belongs to the multi-device (licence and instance) configuration
		AbstractStorageManager.getInstance().getState().setLanguage("multidevice");
		FlowManager.getInstance().reloadConfiguration();
		AbstractStorageManager.getInstance().getState().setEulaAccepted(true);
		AbstractFlowManager.getInstance().setView(view);
		final String staticVector = FlowManager.getFlow().getPolicyStore().getApplicationData();
		final LicenseInstance instance = new LicenseInstance();
		instance.setName("test");
		AbstractStorageManager.getInstance().getState().storeProfile(instance);
		AbstractFlowManager.getInstance().setSelectedProfile(instance);
		final String serial = new ParsedPacket(e.m(staticVector)).getSerialNumber() + "1234567";
		final Result result = e.a(staticVector, "1234567", TokenLibrary.activationCode(e.m(staticVector), serial), null, null, "1357", null, null);
		e.a(new ActivationData(), result, true, 0, (byte) 0);
		instance.setDynamicVector(result.getActivationKey());
		instance.setInitialized(true);
		instance.setActivated(true);
		AbstractStorageManager.getInstance().save();
		return serial;
	}
}
