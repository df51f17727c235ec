package com.samsung.android.sdk.pass;

/**
 * Stand-in for the Samsung Pass SDK's identify listener (the SDK cannot be had): told the outcome
 * of one identification, with SpassFingerprint's STATUS_ codes.
 */
public interface SpassFingerprint$IdentifyListener {

	void onFinished(int eventStatus);
}
