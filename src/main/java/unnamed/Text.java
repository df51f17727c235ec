package unnamed;

/**
 * A configured text: its value, an optional detail (an icon name or an input hint) and the text
 * layout that styles it.
 */
public class Text {
    private String value;
    private String detail;
    private final TextLayout textLayout = new TextLayout();

    public Text(String value) {
        this.value = value;
    }

    public final String getText() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getDetail() {
        return this.detail;
    }

    public final void setDetail(String detail) {
        this.detail = detail;
    }

    public final TextLayout getTextLayout() {
        return this.textLayout;
    }
}
