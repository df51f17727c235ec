/*
 * Reacts to screen broadcasts for the activity it was built with. Screen-off calls
 * awaitIdleAndRelease on that activity, screen-on is only logged, and any other action is ignored.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvevex.digipass.mobile.android.core.Logger;

public final class ScreenStateReceiver extends BroadcastReceiver {

    private DigipassActivity activity;

    public ScreenStateReceiver(DigipassActivity activity) {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent) {
        Logger.debug();
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Logger.debug();
            this.activity.awaitIdleAndRelease();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Logger.debug();
        }
    }
}
