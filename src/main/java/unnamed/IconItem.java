package unnamed;

/**
 * The menu entry of a view: its label text and, as detail, the name of its icon image.
 */
public final class IconItem extends Text {

    public IconItem() {
        super(null);
    }

    public final void setIcon(String icon) {
        setDetail(icon);
    }
}
