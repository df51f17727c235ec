package unnamed;

/**
 * An item of a parsed secure-channel message (the items of Settings2).
 */
public final class SettingItem {
}
