package unnamed;

import android.view.View;

/**
 * Tags the views of a screen with the id or text they show (screen code, command code, field id,
 * message key), so that a view can be found by what it stands for.
 */
public final class ViewHelper {

	private ViewHelper() {
	}

	public static void setViewId(final View view, final Object id) {
		tag(view, id);
	}

	public static void setElementId(final View view, final Object id) {
		tag(view, id);
	}

	public static void bindId(final View view, final Object id) {
		tag(view, id);
	}

	public static void bindLabelId(final View view, final Object id) {
		tag(view, id);
	}

	public static void styleMessage(final View view, final Object id) {
		tag(view, id);
	}

	public static void styleList(final View view, final Object id) {
		tag(view, id);
	}

	/**
	 * The dialog gives null for list rows that are not buttons; they are left alone.
	 */
	public static void styleButton(final View view, final Object id) {
		tag(view, id);
	}

	private static void tag(final View view, final Object id) {
		if (view != null) {
			view.setTag(id);
		}
	}
}
