/*
 * An EditText that reports every text change to the flow manager's onUserActivity before normal
 * handling, including changes made through setText in code.
 */
package unnamed;

import android.content.Context;
import android.widget.EditText;

final class WatchedEditText extends EditText
{
	WatchedEditText(Context context)
	{
	    super(context);
	}
	@Override
    protected final void onTextChanged(CharSequence text, int start, int before, int after)
    {
        com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.onUserActivity();
        super.onTextChanged(text, start, before, after);
    }
}
