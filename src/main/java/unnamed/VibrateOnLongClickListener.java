package unnamed;

import android.view.View;

final class VibrateOnLongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(final View view) {
    	com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().handleRequestCode(20);
        return true;
    }
}
