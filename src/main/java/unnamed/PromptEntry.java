/*
 * Immutable text and int value of one prompt choice; the protected constructor is called by
 * Prompt.addEntry.
 */
package unnamed;

public final class PromptEntry
{

    private final String text;
    private final int value;

    protected PromptEntry(final Prompt prompt, final String text, final int value)
    {
        this.text = text;
        this.value = value;
    }

    public final String getText()
    {
        return text;
    }

    public final int getValue()
    {
        return this.value;
    }
}
