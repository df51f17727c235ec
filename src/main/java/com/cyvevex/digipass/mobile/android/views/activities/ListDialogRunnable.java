/*
 * Builds and shows a list dialog from a prompt's entries, for a thread waiting on the shared lock
 * and condition. Each entry's text becomes a row, and ListItemClickListener turns a clicked row
 * back into that entry's value through the shared index map. The shown dialog is stored on the
 * activity, its views are tagged with the prompt's title and entry values, and busy is set. The
 * finally block then reports completion through done[0] and the condition.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.AlertDialog;

import com.cyvevex.digipass.mobile.android.core.Logger;

import java.util.Hashtable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import unnamed.Prompt;
import unnamed.PromptEntry;
import unnamed.ViewFactory;
import unnamed.ViewHelper;

final class ListDialogRunnable implements Runnable {

    final DigipassActivity activity;

    private Prompt prompt;

    private Lock lock;

    private Boolean[] done;

    private Condition condition;

    ListDialogRunnable(DigipassActivity activity, Prompt prompt, Lock lock, Boolean[] done,
            Condition condition) {
        this.activity = activity;
        this.prompt = prompt;
        this.lock = lock;
        this.done = done;
        this.condition = condition;
    }

    public final void run() {
        try {
            String logMessage = "Creating alert dialog with populist model: " + this.prompt.getMessage();
            Logger.debug();
            this.lock.lock();
            AlertDialog.Builder builder = ViewFactory.createMessageDialog(this.activity, this.prompt);
            // Maps each row index to its entry's value, so a click reports the value rather
            // than the row. Example: entries with values 5 and 9 make row 1 report 9.
            Hashtable rowValues = new Hashtable();
            // The entry count is read once; with zero entries the first pass shows an empty list
            // and tags no buttons.
            int j = this.prompt.getEntries().size();
            CharSequence[] items = new CharSequence[j];
            for (int i = 0;; i++) {
                // This exit runs only after every row and map entry is filled, so the listener
                // gets a complete map.
                if (i >= j) {
                    builder.setItems(items, new ListItemClickListener(this, rowValues));
                    this.activity.alertDialog = builder.show();
                    // Tagging comes after show() because the list view and buttons exist only once
                    // the dialog is created.
                    ViewHelper.tag(this.activity.alertDialog.getListView(), this.prompt.getTitle());
                    for (int k = 0; k < j; k++) {
                        ViewHelper.tag(this.activity.alertDialog.getButton(k),
                                ((PromptEntry) this.prompt.getEntries().get(k)).getValue());
                    }
                    break;
                }
                PromptEntry entry = (PromptEntry) this.prompt.getEntries().get(i);
                items[i] = entry.getText();
                rowValues.put(Integer.valueOf(i), entry.getValue());
            }
            this.activity.busy = true;
        } catch (Exception t) {
            Logger.error(t);
        } finally {
            this.done[0] = Boolean.valueOf(true);
            this.condition.signal();
            this.lock.unlock();
        }
    }
}
