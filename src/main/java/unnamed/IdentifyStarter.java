/*
 * Runnable that starts fingerprint identification with the library's own dialog, using the
 * session's fingerprint object and context and the listener given at construction.
 */
package unnamed;

import com.samsung.android.sdk.pass.SpassFingerprint;

final class IdentifyStarter implements Runnable {
	
	private FingerprintSession session;
	private SpassFingerprint.IdentifyListener listener;

	IdentifyStarter(FingerprintSession session, SpassFingerprint.IdentifyListener listener) {
		this.session = session;
		this.listener = listener;
	}

	public final void run() {
		session.spassFingerprint.startIdentifyWithDialog(session.context, listener, false);
	}

}
