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

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.views.activities.DigipassActivity;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import unnamed.JobDriver;
import unnamed.LicenseInstance;
import unnamed.TransactionListState;

/**
 * A push for an activated serial reaches the receiver, the service posts a notification, and the
 * notification's intent, handed to the activity, opens the transaction step for that serial; so does
 * a second push of the same run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DPMobileApplication.class)
public class PushNotificationTest {

	@Test
	public void aPushForAnActivatedSerialPostsANotificationThatOpensItsTransaction() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final String serial = new JobDriver().activate("en");
		final LicenseInstance instance = AbstractFlowManager.getInstance().getSelectedProfile();

		final Intent tapped = push(app, serial, "Confirm the transfer");
		final List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Confirm the transfer", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(DigipassActivity.class.getName(), app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);

		final ActivityController<DigipassActivity> controller = Robolectric.buildActivity(DigipassActivity.class, tapped).setup();
		final DigipassActivity activity = controller.get();
		// the notification's transaction action asks for the password that fetches the list: screen 7
		waitFor(activity, 7);
		assertTrue(AbstractFlowManager.getInstance().getCurrentStep() instanceof TransactionListState);
		assertSame(instance, AbstractFlowManager.getInstance().getSelectedProfile());
		assertSame(activity, AbstractFlowManager.getInstance().getCurrentView());

		// a second push of the same run, tapped from the main screen, opens its transaction too
		activity.onBackPressed();
		waitFor(activity, 1);
		controller.pause().newIntent(push(app, serial, "Confirm another transfer")).resume();
		waitFor(activity, 7);
	}

	@Test
	public void theNotificationOpensOnlyThisAppWithAnIntentNoOtherAppCanChange() {
		final Application app = RuntimeEnvironment.getApplication();
		assertEquals(app.getPackageName(), push(app, new JobDriver().activate("en"), "Confirm the transfer").getPackage());
		final List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertTrue(shadowOf(posted.get(0).contentIntent).isImmutable());
	}

	/** A push for the serial (two bytes, the serial, two bytes, a notification action id of the configuration); the intent of its notification. */
	private static Intent push(final Application app, final String serial, final String subject) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("title", "Bank").putExtra("subject", subject).putExtra("vascoPayload", "01" + serial + "01tds"));
		shadowOf(Looper.getMainLooper()).idle();
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		final List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
	}

	private static void waitFor(final DigipassActivity activity, final int screen) throws InterruptedException {
		for (int i = 0; i < 500 && activity.getScreen() != screen; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(screen, activity.getScreen());
	}
}
