package unnamed;

import android.os.Build;

import java.io.File;

/**
 * Stand-in for the root-detection library (the library cannot be had). Its signature (the asset
 * conf/signature) is here the plain list of the directories, separated by ':', where an su binary
 * marks a rooted device; a build signed with test keys counts as rooted too.
 */
public final class RootDetector {

	private RootDetector() {
	}

	public static RootDetectionResult verify(final String signature) {
		if (signature == null || signature.trim().length() == 0) {
			return new RootDetectionResult(-4600);
		}
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return new RootDetectionResult(-4601);
		}
		for (String dir : signature.trim().split(":")) {
			if (dir.length() > 0 && new File(dir, "su").exists()) {
				return new RootDetectionResult(-4601);
			}
		}
		return new RootDetectionResult(0);
	}
}
