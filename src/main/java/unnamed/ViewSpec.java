package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One screen description of the configuration: title, backgrounds, menu item, texts and the keyed
 * buttons, dynamic fields, errors, input fields and labels of its View element.
 */
public class ViewSpec {
    private String title;
    private String background;
    private String backgroundLandscape;
    private final IconItem menuItem = new IconItem();
    private final Texts texts = new Texts();
    private final Hashtable buttons = new Hashtable();
    private final Hashtable dynamics = new Hashtable();
    private final Hashtable errors = new Hashtable();
    private final Hashtable fields = new Hashtable();
    private final Hashtable labels = new Hashtable();

    public ViewSpec() {
    }

    public ViewSpec(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getBackground() {
        return this.background;
    }

    public final void setBackground(String background) {
        this.background = background;
    }

    public final String getBackgroundLandscape() {
        return this.backgroundLandscape;
    }

    public final void setBackgroundLandscape(String backgroundLandscape) {
        this.backgroundLandscape = backgroundLandscape;
    }

    public final IconItem getMenuItem() {
        return this.menuItem;
    }

    public final Texts getTexts() {
        return this.texts;
    }

    public final void addButton(String id, String value) {
        this.buttons.put(id, new Text(value));
    }

    public final void addDynamic(String id) {
        this.dynamics.put(id, new Text(""));
    }

    public final void addError(String id, String value) {
        this.errors.put(id, new Text(value));
    }

    /** The field's label is its name, and its comment is the detail (the input hint). */
    public final void addField(String id, String name, String comment) {
        Text field = new Text(name);
        field.setDetail(comment);
        this.fields.put(id, field);
    }

    public final void addLabel(String id, String value) {
        this.labels.put(id, new Text(value));
    }

    public final Text getButton(String id) {
        return (Text) this.buttons.get(id);
    }

    public final Text getDynamic(String id) {
        return (Text) this.dynamics.get(id);
    }

    public final Text getField(String id) {
        return (Text) this.fields.get(id);
    }

    /** An entry of Labels, or of Errors when no label has that id. */
    public final Text getLabel(String id) {
        Text label = (Text) this.labels.get(id);
        return label != null ? label : (Text) this.errors.get(id);
    }

    /** An entry of Errors, or of Labels when no error has that id. */
    public final Text getError(String id) {
        Text error = (Text) this.errors.get(id);
        return error != null ? error : (Text) this.labels.get(id);
    }

    /** Takes over the parent's buttons, errors and labels that this view does not define itself. */
    public final void setDefaults(ViewSpec parent) {
        copyMissing(parent.buttons, this.buttons);
        copyMissing(parent.errors, this.errors);
        copyMissing(parent.labels, this.labels);
    }

    private static void copyMissing(Hashtable from, Hashtable to) {
        Enumeration keys = from.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (!to.containsKey(key)) {
                to.put(key, from.get(key));
            }
        }
    }
}
