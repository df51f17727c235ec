package unnamed;

/**
 * An item of a parsed secure-channel message (the items of ParsedChannelMessage): one of its data fields.
 */
public final class SettingItem {

	private final String value;

	public SettingItem(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
