package unnamed;

/**
 * A text entry between list items; it shows a view.
 */
public class TextSeparator {
    private final View2 view = new View2();

    public final View2 getView() {
        return this.view;
    }
}
