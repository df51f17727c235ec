/*
 * Builds and shows one dialog for a status message, for a thread that waits on the shared lock and
 * condition. An acknowledged message becomes a progress dialog that cannot be cancelled. Any other
 * message becomes an alert whose cancelling goes to AlertCancelListener. The shown dialog is
 * stored on the activity and marks it busy, and the finally block reports completion through
 * done[0] and the condition.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.cyvevex.digipass.mobile.android.core.Logger;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import unnamed.StatusMessage;
import unnamed.ViewHelper;

final class AlertDialogRunnable implements Runnable {

    final DigipassActivity activity;

    final StatusMessage dialogModel;

    private Lock lock;

    /**
     * One-element array shared with the waiting thread; set to true when run ends, whether or not
     * a dialog was shown.
     */
    private Boolean[] done;

    private Condition condition;

    AlertDialogRunnable(DigipassActivity activity, StatusMessage errorInfo, Lock lock, Boolean[] done,
            Condition condition) {
        this.activity = activity;
        this.dialogModel = errorInfo;
        this.lock = lock;
        this.done = done;
        this.condition = condition;
    }

    public final void run() {
        try {
            String logMessage = "Creating alert dialog: " + this.dialogModel.getMessage();
            Logger.debug();
            this.lock.lock();
            if (this.dialogModel.isAcknowledged()) {
                this.activity.progressDialog = ProgressDialog.show(this.activity, null, this.dialogModel.getMessage(),
                        true, false);
                this.activity.busy = true;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                StringBuffer messageBuffer = new StringBuffer().append(this.dialogModel.getMessage());
                this.dialogModel.getCause();
                builder.setMessage(messageBuffer.toString());
                builder.setOnCancelListener(new AlertCancelListener(this));
                this.activity.alertDialog = builder.show();
                ViewHelper.tag(this.activity.alertDialog.findViewById(android.R.id.message),
                        this.dialogModel.getDetail());
                this.activity.busy = true;
            }
        } catch (Exception t) {
            Logger.error(t);
        } finally {
            // The flag is set before signal, while the lock is held, so the waiter can tell a real
            // wake-up from a spurious one.
            this.done[0] = Boolean.valueOf(true);
            this.condition.signal();
            this.lock.unlock();
        }
    }
}
