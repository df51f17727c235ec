package com.cyvevex.digipass.mobile.android.views.activities;

import static com.cyvevex.digipass.mobile.android.views.activities.StartAndLeaveTest.click;
import static com.cyvevex.digipass.mobile.android.views.activities.StartAndLeaveTest.find;
import static com.cyvevex.digipass.mobile.android.views.activities.StartAndLeaveTest.launch;
import static com.cyvevex.digipass.mobile.android.views.activities.StartAndLeaveTest.storeTwoInstances;
import static com.cyvevex.digipass.mobile.android.views.activities.StartAndLeaveTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import unnamed.AppHelpers;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.stub.token.TokenLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ParsedPacket;

/**
 * What the screens show, reached through the activity with the shipped configuration: the
 * instance list's title, every action of the main screen, results in their configured pattern and
 * centred, and the offline activation asking the password once.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Two instances stored, the app started: the instance list, then the main screen of the first. */
	private static DigipassActivity mainScreen() throws InterruptedException {
		storeTwoInstances();
		final DigipassActivity activity = launch();
		waitFor(activity, 25);
		assertNotNull(shown(activity.rootLayout, "Choose an account"));
		click(activity, 300);
		waitFor(activity, 1);
		return activity;
	}

	@Test
	public void theInstanceListShowsItsTitleAndTheMainScreenEveryAction() throws Exception {
		final DigipassActivity activity = mainScreen();
		// log on, challenge, sign, transactions, secure message, settings
		for (final int code : new int[] { 100, 101, 102, 8, 28, 9 }) {
			assertTrue("action " + code, find(activity.rootLayout, code).getHeight() > 0);
		}
	}

	@Test
	public void theOneTimePasswordShowsInItsPatternCentred() throws Exception {
		final DigipassActivity activity = mainScreen();
		click(activity, 100);
		// the instance to use
		waitFor(activity, 25);
		click(activity, 300);
		waitFor(activity, 6);
		((EditText) activity.findViewById(2)).setText("1357");
		click(activity, 17);
		waitFor(activity, 18);
		assertCentred(shown(activity.rootLayout, "\\d{3} \\d{3}"));
	}

	@Test
	public void offlineActivationAsksThePasswordOnceThenShowsTheSerialAndTheDeviceCode() throws Exception {
		final DigipassActivity activity = mainScreen();
		final byte[] sv = AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData());
		final String serial = new ParsedPacket(sv).getSerialNumber() + "7654321";
		click(activity, 9);
		waitFor(activity, 2);
		click(activity, 25);
		waitFor(activity, 21);
		click(activity, 1001);
		waitFor(activity, 9);
		// splitPasswordInput: the password is asked on screen 28 only
		assertNull(activity.findViewById(2));
		assertNull(activity.findViewById(14));
		((EditText) activity.findViewById(9)).setText("7654321");
		((EditText) activity.findViewById(3)).setText(TokenLibrary.activationCode(sv, serial));
		click(activity, 17);
		waitFor(activity, 28);
		((EditText) activity.findViewById(2)).setText("1357");
		((EditText) activity.findViewById(14)).setText("1357");
		click(activity, 17);
		waitFor(activity, 23);
		assertNotNull(shown(activity.rootLayout, serial));
		assertCentred(shown(activity.rootLayout, "Device code: \\d{3} \\d{3}"));
	}

	private static void assertCentred(final TextView view) {
		assertNotNull(view);
		assertEquals(Gravity.CENTER_HORIZONTAL, view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	/** The text view under root whose whole text matches the expression, or null. */
	private static TextView shown(final View root, final String expression) {
		if (root instanceof TextView && ((TextView) root).getText().toString().matches(expression)) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			final TextView found = shown(((ViewGroup) root).getChildAt(i), expression);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
