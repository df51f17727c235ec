/*
 * Handles the cancelling of an alert shown by AlertDialogRunnable. A retryable model finishes the
 * activity, any other hands control back to the flow manager, and the activity's busy flag is then
 * cleared.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.content.DialogInterface;

import com.cyvevex.digipass.mobile.android.core.Logger;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

final class AlertCancelListener implements DialogInterface.OnCancelListener {

    private AlertDialogRunnable parent;

    AlertCancelListener(AlertDialogRunnable parent) {
        this.parent = parent;
    }

    public final void onCancel(DialogInterface dialog) {
        try {
            if (this.parent.dialogModel.isRetryable()) {
                this.parent.activity.finish();
            } else {
                AbstractFlowManager.getInstance().handleBack();
            }
            // Reached only when neither call throws; otherwise the exception is logged and busy
            // keeps its value.
            this.parent.activity.busy = false;
        } catch (Exception t) {
            Logger.error(t);
        }
    }
}
