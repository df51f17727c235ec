/*
 * Robolectric tests that put single screens on DigipassActivity and check them against the loaded
 * configuration. Setup reloads the shipped configuration and registers the created activity as the
 * flow manager's view. Clicks on its buttons therefore reach the flow, and the screen the flow
 * chooses next appears on this same activity. The second test reads the EULA asset itself and
 * compares its text with what the screen shows.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ZenitheToken.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChangePasswordSetting;
import unnamed.AppHelpers;

@RunWith(RobolectricTestRunner.class)
public class DigipassActivityTest {

	private DigipassActivity activity;

	@Before
	public void start() throws Exception {
		// the manifest's application has created the managers; the shipped profile
		FlowManager.getInstance().reloadConfiguration();
		// Only create() runs. The screens come from show(), not from a flow started by a launch.
		activity = Robolectric.buildActivity(DigipassActivity.class).create().get();
		AbstractFlowManager.getInstance().setView(activity);
	}

	@Test
	public void theChangePasswordScreenShowsItsFieldsAndItsCancelButtonReachesTheFlowManager() throws Exception {
		activity.show(AppHelpers.changePasswordScreen());

		Object setting = null;
		// The last ChangePasswordSetting in the list wins. If there is none, setting stays null
		// and the title check throws NullPointerException.
		for (Object item : FlowManager.getConfiguration().getSettings().getSettingsList()) {
			if (item instanceof ChangePasswordSetting) {
				setting = item;
			}
		}
		assertEquals(((ChangePasswordSetting) setting).getTitle(), ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
		// The inputs of this screen are looked up by the view ids 0, 1 and 14 that the screen
		// gives them.
		assertTrue(activity.findViewById(0) instanceof EditText);
		assertTrue(activity.findViewById(1) instanceof EditText);
		assertTrue(activity.findViewById(14) instanceof EditText);
		Button cancel = null;
		for (View view : all(activity.rootLayout)) {
			// The cancel button is recognised by its tag, Integer 0. equals is called on the
			// constant because a view's tag may be null.
			if (view instanceof Button && Integer.valueOf(0).equals(view.getTag())) {
				cancel = (Button) view;
			}
		}
		assertNotNull(cancel);
		assertEquals(3, activity.getScreen());

		// cancel (request 0) on screen 3 makes the flow manager show the settings, screen 2
		cancel.performClick();
		// The flow answers off the main thread. The loop sleeps and drains the main looper up to
		// 500 times, about 5 s, until screen 2 is reported.
		for (int i = 0; i < 500 && activity.getScreen() != 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, activity.getScreen());
	}

	@Test
	public void theEulaScreenShowsTheLicenceTextOfTheAssets() throws Exception {
		activity.show(AppHelpers.eulaScreen());

		String fileName = FlowManager.getConfiguration().getEula().getFileName();
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("eula/" + fileName);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Copies the asset byte by byte. toString later decodes the bytes with the platform's
		// default charset.
		for (int b = in.read(); b != -1; b = in.read()) {
			text.write(b);
		}
		in.close();
		String shown = ((TextView) activity.findViewById(R.id.eula_text)).getText().toString();
		assertFalse(shown.trim().isEmpty());
		// Line breaks and outer whitespace are ignored on both sides, so only the characters in
		// between must match.
		assertEquals(text.toString().replace("\n", "").trim(), shown.replace("\n", "").trim());
	}

	/**
	 * Collects the views depth-first, each parent before its children and the root included.
	 */
	private static List<View> all(final View root) {
		List<View> views = new ArrayList<View>();
		views.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views.addAll(all(((ViewGroup) root).getChildAt(i)));
			}
		}
		return views;
	}
}
