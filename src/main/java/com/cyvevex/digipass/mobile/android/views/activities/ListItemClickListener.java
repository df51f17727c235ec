package com.cyvevex.digipass.mobile.android.views.activities;

import android.content.DialogInterface;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import java.util.Hashtable;

final class ListItemClickListener implements DialogInterface.OnClickListener {

    private ListDialogRunnable owner;

    private Hashtable indexMap;

    ListItemClickListener(ListDialogRunnable owner, Hashtable indexMap) {
        this.owner = owner;
        this.indexMap = indexMap;
    }

    /**
     * The clicked row is turned into the stored entry value before it reaches the flow manager.
     * Every click clears busy.
     */
    public final void onClick(DialogInterface dialog, int which) {
        AbstractFlowManager.getInstance().handleAction(
                ((Integer) this.indexMap.get(Integer.valueOf(which))).intValue());
        this.owner.activity.busy = false;
    }
}
