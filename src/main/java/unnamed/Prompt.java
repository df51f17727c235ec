/*
 * Titled message with an ordered list of choices, each a text and an int value added through
 * addEntry; getEntries returns the list itself, so changes made through it affect the prompt.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class Prompt
{

    private final String title;
    private final String message;
    private final List entries;

    public Prompt(final String title, final String message)
    {
        this.title = title;
        this.message = message;

        entries = new ArrayList();
    }

    public final String getTitle() {
        return title;
    }

    public final String getMessage() {
        return message;
    }

    public final List getEntries() {
        return entries;
    }

    public final void addEntry(final String text, final int value) {
        // Entries keep the order of the addEntry calls, and duplicates are allowed.
        entries.add(new PromptEntry(this, text, value));
    }
}
