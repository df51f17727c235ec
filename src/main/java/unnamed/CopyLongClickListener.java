/*
 * On a long press, copies the credential's token text to the system clipboard and shows the
 * credential's copied message as a long toast at the top centre. The text and message are read
 * from the credential when the press happens, not when the listener is built.
 */
package unnamed;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

final class CopyLongClickListener implements View.OnLongClickListener {
    private Credential item;
    
    CopyLongClickListener(final Credential item) {
        this.item = item;
    }
    
    @Override
    public final boolean onLongClick(final View view) {
        final ClipboardManager clipboardManager = (ClipboardManager)DPMobileApplication.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(this.item.getToken().getText());
        final Toast makeText = Toast.makeText(DPMobileApplication.getActivity(), this.item.getCopiedMessage(), Toast.LENGTH_LONG);
        // The y offset is the density-based value from getToastYOffset.
        makeText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ViewFactory.getToastYOffset());
        makeText.show();
        // Returning true consumes the long press, so no further long-press handling runs on the
        // view.
        return true;
    }
}
