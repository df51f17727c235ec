package unnamed;

import android.content.Context;

import com.samsung.android.sdk.pass.SpassFingerprint;

/**
 * Stand-in for the app's session around the Samsung Pass SDK (the SDK cannot be had): the SDK's
 * fingerprint object and the context its identify dialog is shown in.
 */
final class FingerprintSession {

	final SpassFingerprint spassFingerprint;
	final Context context;

	FingerprintSession(final Context context) {
		this.spassFingerprint = new SpassFingerprint();
		this.context = context;
	}
}
