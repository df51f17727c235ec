package unnamed;

/**
 * A value of a parsed secure-channel message (the primary, secondary and fallback of Settings2).
 */
public final class SettingValue {
}
