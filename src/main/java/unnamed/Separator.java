package unnamed;

/**
 * A coloured line between list items.
 */
public final class Separator {
    private final MenuItemBackground color = new MenuItemBackground();

    public final MenuItemBackground getColor() {
        return this.color;
    }

}
