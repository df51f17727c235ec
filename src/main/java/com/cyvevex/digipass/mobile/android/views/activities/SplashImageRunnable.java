/*
 * Replaces the activity's content with the splash image named by the splashscreenImage property,
 * loaded from under images/. Any failure is only logged.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import com.cyvevex.digipass.mobile.android.core.Logger;

import unnamed.StaticProperties;
import unnamed.ViewFactory;

final class SplashImageRunnable implements Runnable {

    private DigipassActivity activity;

    SplashImageRunnable(DigipassActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        try {
            // State is cleared and the root emptied first, so the splash is its only content. If
            // getProperty returns null, the path becomes images/null.
            this.activity.clearState();
            this.activity.rootLayout.removeAllViews();
            String fileName = StaticProperties.getProperty("splashscreenImage");
            ViewFactory.showSplashScreen(this.activity, this.activity.rootLayout, "images/" + fileName);
        } catch (Exception t) {
            Logger.error(t);
        }
    }
}
