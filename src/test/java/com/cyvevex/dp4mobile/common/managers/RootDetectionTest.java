/*
 * Sets the build tags to test-keys through ShadowBuild and expects verifyEnvironment(false) to
 * throw an ActivationException with code RootDetection and the message shown. The fail call
 * catches a run in which nothing is thrown.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import unnamed.ActivationException;

@RunWith(RobolectricTestRunner.class)
@Config(application = DPMobileApplication.class)
public class RootDetectionTest {

	@Test
	public void aRootedDeviceStopsTheStartWhenThePolicyIsBlock() {
		ShadowBuild.setTags("test-keys");
		try {
			AbstractFlowManager.getInstance().verifyEnvironment(false);
			fail();
		} catch (ActivationException blocked) {
			assertEquals("RootDetection", blocked.getCode());
			assertEquals("This device is rooted. The application cannot run.", blocked.getMessage());
		}
	}
}
