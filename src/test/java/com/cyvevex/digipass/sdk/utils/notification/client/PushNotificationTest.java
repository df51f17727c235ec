package com.cyvevex.digipass.sdk.utils.notification.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.e;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.views.activities.DigipassActivity;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.stub.token.TokenLibrary;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.ActivationData;
import unnamed.LicenseInstance;
import unnamed.ParsedPacket;
import unnamed.Result;
import unnamed.TransactionListState;

/**
 * A push for an activated serial reaches the receiver, the service posts a notification, and the
 * notification's intent, handed to the activity, opens the transaction step for that serial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DPMobileApplication.class)
public class PushNotificationTest {

	@Test
	public void aPushForAnActivatedSerialPostsANotificationThatOpensItsTransaction() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final LicenseInstance instance = activatedInstance();
		final String serial = new ParsedPacket(instance).getSerialNumber();

		// the push: two bytes, the serial, two bytes, the id of a notification action of the configuration
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("title", "Bank").putExtra("subject", "Confirm the transfer").putExtra("vascoPayload", "01" + serial + "01tds"));
		shadowOf(Looper.getMainLooper()).idle();
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);

		final List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Confirm the transfer", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		final Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(DigipassActivity.class.getName(), app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);

		final DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class, tapped).setup().get();
		for (int i = 0; i < 500 && !(AbstractFlowManager.getInstance().getCurrentStep() instanceof TransactionListState); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(AbstractFlowManager.getInstance().getCurrentStep() instanceof TransactionListState);
		assertSame(instance, AbstractFlowManager.getInstance().getSelectedProfile());
		assertSame(activity, AbstractFlowManager.getInstance().getCurrentView());
	}

	/** The stored state and the configuration as the activity's start loads them, then one instance activated offline. */
	private static LicenseInstance activatedInstance() {
		AbstractStorageManager.getInstance().loadFromServer();
		FlowManager.getInstance().reloadConfiguration();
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
		return instance;
	}
}
