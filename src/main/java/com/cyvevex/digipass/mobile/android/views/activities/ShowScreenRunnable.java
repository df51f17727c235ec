package com.cyvevex.digipass.mobile.android.views.activities;

import com.cyvevex.digipass.mobile.android.core.Logger;

import unnamed.ShakeDetector;

/**
 * Shows the pending screen (pendingView) only when it is set. Any exception is logged and
 * never escapes the runnable.
 */
final class ShowScreenRunnable implements Runnable {

    private DigipassActivity activity;

    ShowScreenRunnable(DigipassActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        try {
            if (this.activity.pendingView != null) {
                this.activity.clearState();
                DigipassActivity.showView(this.activity, this.activity.pendingView);
                if (this.activity.progressBar != null) {
                    // The same progressInterval value is used as the delay before the first progress
                    // refresh.
                    this.activity.uiHandler.postDelayed(this.activity.progressRunnable, this.activity.progressInterval);
                }
                if (this.activity.pendingView.isShakeEnabled()) {
                    this.activity.shakeDetector = new ShakeDetector(this.activity, this.activity);
                    this.activity.shakeDetector.register();
                }
            }
        } catch (Exception t) {
            Logger.error(t);
        }
    }
}
