package unnamed;

import android.content.Context;
import android.widget.Button;

/**
 * A button carrying the request code that a click sends to the flow manager.
 */
public class LabelView extends Button {

	private final int requestCode;

	public LabelView(final Context context, final int requestCode) {
		super(context);
		this.requestCode = requestCode;
	}

	public final int getRequestCode() {
		return requestCode;
	}
}
