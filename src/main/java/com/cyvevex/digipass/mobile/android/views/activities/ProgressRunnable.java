package com.cyvevex.digipass.mobile.android.views.activities;

import com.cyvevex.digipass.mobile.android.core.Logger;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import unnamed.CountdownTimer;

final class ProgressRunnable implements Runnable {

    private DigipassActivity activity;

    private ProgressRunnable(DigipassActivity activity) {
        this.activity = activity;
    }

    ProgressRunnable(DigipassActivity activity, byte b) {
        this(activity);
    }

    /**
     * Polls the countdown: the bar shows the remaining value. At or below progressInterval it sends
     * request code 29 and stops. Otherwise it reposts itself after progressInterval.
     */
    public final void run() {
        try {
            this.activity.progressBar.setProgress((int) CountdownTimer.getInstance().remaining());
            if (this.activity.progressBar.getProgress() <= this.activity.progressInterval) {
                AbstractFlowManager.getInstance().handleRequestCode(29);
            } else {
                this.activity.uiHandler.postDelayed(this, this.activity.progressInterval);
            }
        } catch (Exception t) {
            Logger.error(t);
        }
    }
}
