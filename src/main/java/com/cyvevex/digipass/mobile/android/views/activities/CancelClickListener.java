/*
 * Forwards any click to the flow manager as request code 0; the constructor does not keep the
 * activity it receives.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.view.View;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

final class CancelClickListener implements View.OnClickListener {

    CancelClickListener(DigipassActivity activity) {
    }

    public final void onClick(View view) {
        AbstractFlowManager.getInstance().handleRequestCode(0);
    }
}
