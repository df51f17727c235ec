/*
 * Supplies the device's Android release string as the scoring data for the inherited scoring
 * manager.
 */
package unnamed;

import android.os.Build;

import com.cyvevex.dp4mobile.common.managers.AbstractScoringManager;

public final class OsVersionProvider extends AbstractScoringManager {

	public static void createInstance() {
		instance = new OsVersionProvider();
	}

	public final String getScoringData() {
		return Build.VERSION.RELEASE;
	}

}
