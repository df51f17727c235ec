/*
 * Carries eleven values that are set one at a time and read back unchanged by the matching
 * getters, in any order and any number of times.
 */
package unnamed;

/**
 * Mutable settings holder with no validation. Ints start at 0, flags at false and references at
 * null until they are set. setItems keeps the caller's array and getItems returns that same array,
 * so changes on either side are shared.
 */
public final class ParsedChannelMessage
{
    /**
     * Not derived from items: it keeps whatever setSize stored, even when that differs from
     * items.length.
     */
    private int size;
    private int id;
    private boolean readOnly;
    private boolean visible;
    private int priority;
    /**
     * These three references are independent, and nothing here falls back from primary to
     * secondary or fallback. Any choice among them is left to the reader of this holder.
     */
    private SettingValue primary;
    private SettingValue secondary;
    private SettingValue fallback;
    /**
     * The flags locked, enabled, readOnly and visible are independent, so setting one never
     * changes another. Enabled and locked can both be true.
     */
    private boolean locked;
    private boolean enabled;
    private SettingItem[] items;

    public final void setId(final int id) {
        this.id = id;
    }

    public final void setSize(final int size) {
        this.size = size;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public final void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public final void setReadOnly(final boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Any int is accepted, including negative values, with no range check.
     */
    public final void setPriority(final int priority) {
        this.priority = priority;
    }

    public final void setPrimary(final SettingValue primary) {
        this.primary = primary;
    }

    public final void setSecondary(final SettingValue secondary) {
        this.secondary = secondary;
    }

    public final void setFallback(final SettingValue fallback) {
        this.fallback = fallback;
    }

    /**
     * A null array is accepted and later returned as null by getItems.
     */
    public final void setItems(final SettingItem[] items) {
        this.items = items;
    }

    public final int getSize() {
        return size;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    public final int getPriority() {
        return priority;
    }

    public final int getId() {
        return id;
    }

    public final SettingValue getPrimary() {
        return primary;
    }

    public final SettingValue getSecondary() {
        return secondary;
    }

    public final SettingValue getFallback() {
        return fallback;
    }

    public final SettingItem[] getItems() {
        return items;
    }

}
