package unnamed;

import android.view.View;

/**
 * Tags the views of a screen with the id or text they show (screen code, command code, field id,
 * message key), so that a view can be found by what it stands for.
 */
public final class ViewHelper {

	private ViewHelper() {
	}

	public static void tag(final View view, final Object id) {
		if (view != null) {
			view.setTag(id);
		}
	}
}
