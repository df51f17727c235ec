/*
 * Forwards any click to the flow manager as request code 17; the constructor ignores the activity
 * it receives.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.view.View;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

final class ConfirmClickListener implements View.OnClickListener {

    ConfirmClickListener(DigipassActivity activity) {
    }

    public final void onClick(View view) {
        AbstractFlowManager.getInstance().handleRequestCode(17);
    }
}
