package com.cyvevex.digipass.mobile.android.views.activities;

import android.content.Intent;
import android.os.AsyncTask;

import com.cyvevex.digipass.mobile.android.core.Logger;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.App2AppHandler;
import com.cyvevex.digipass.sdk.utils.notification.client.NotificationClient;

import unnamed.ConfigException;
import unnamed.AppHelpers;

final class IntentHandlerTask extends AsyncTask<Intent, Void, Void> {

    private DigipassActivity activity;

    private IntentHandlerTask(DigipassActivity activity) {
        this.activity = activity;
    }

    IntentHandlerTask(DigipassActivity activity, byte b) {
        this(activity);
    }

    /**
     * Only the first intent is read.
     */
    protected final Void doInBackground(Intent[] intents) {
        return handleIntent(intents);
    }

    private Void handleIntent(Intent... intents) {
        try {
            Intent intent = intents[0];
            String url;
            try {
                // An intent carrying the notification payload goes to handleNotificationIntent. Any other intent
                // sets this activity as the flow view. Its data string then goes to App2AppHandler
                // unless AppHelpers.isNullOrEmpty rejects it, in which case request code 18 is sent.
                if (NotificationClient.hasPayload(intent)) {
                    DigipassActivity.handleNotificationIntent(this.activity, intent);
                } else {
                    DigipassActivity.resetScreenCode(this.activity, 0);
                    AbstractFlowManager.getInstance().setView(this.activity);
                    if (intent == null) {
                        url = null;
                    } else {
                        url = intent.getDataString();
                    }
                    if (!AppHelpers.isNullOrEmpty(url)) {
                        App2AppHandler.handleUrl(url);
                    } else {
                        AbstractFlowManager.getInstance().handleRequestCode(18);
                    }
                }
            } catch (ConfigException ex) {
                // notification errors are ignored
            }
        } catch (Exception t) {
            Logger.error(t);
        }
        // Reached after any Exception, because both catches above swallow them.
        DigipassActivity.markReady(this.activity, true);
        return null;
    }
}
