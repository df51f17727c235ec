package unnamed;

/**
 * A text entry between list items; it shows a view.
 */
public class TextSeparator {
    private final ViewSpec view = new ViewSpec();

    public final ViewSpec getView() {
        return this.view;
    }
}
