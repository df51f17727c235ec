package unnamed;

/**
 * A value of a parsed secure-channel message (the primary, secondary and fallback of ParsedChannelMessage).
 */
public final class SettingValue {
}
