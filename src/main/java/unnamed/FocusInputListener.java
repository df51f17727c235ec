/*
 * Keeps an edit field's soft keyboard and line mode in step with its focus. Gaining focus shows
 * the keyboard and makes the field single-line. Losing focus hides the keyboard and, when the
 * field is empty, lets it span lines again.
 */
package unnamed;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class FocusInputListener implements View.OnFocusChangeListener {
    private EditText textField;
    private Context context;
    private boolean passwordMode;
    
    FocusInputListener(final Context context, final EditText textField, final boolean passwordMode) {
        this.context = context;
        this.textField = textField;
        this.passwordMode = passwordMode;
    }
    
    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        final InputMethodManager inputMethodManager = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (hasFocus) {
            inputMethodManager.showSoftInput(this.textField, InputMethodManager.SHOW_IMPLICIT);
            this.textField.setSingleLine(true);
        }
        else {
            inputMethodManager.hideSoftInputFromWindow(textField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            if (textField.getText().length() == 0) {
            	textField.setSingleLine(false);
            }
        }
        // setSingleLine replaces the field's transformation method, so password masking is applied
        // again after every focus change. Without this, a masked field would show its characters
        // once focused.
        if (passwordMode) {
        	textField.setTransformationMethod(new PasswordTransformationMethod());
        }
    }
}
