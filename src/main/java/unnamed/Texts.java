package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The free texts of a view, in document order.
 */
public final class Texts {
    private final List texts = new ArrayList();

    public final void addText(Text text) {
        this.texts.add(text);
    }

    public final List getTexts() {
        return this.texts;
    }
}
