package unnamed;

/**
 * An input field: its id is the one the flow reads back through ProtocolHandler.getField. -1 means
 * no id and no length limit.
 */
public final class EditableField implements ScreenItem {

	private final int id;
	private final Text label;
	private final String value;
	private final boolean numeric;
	private final int maxLength;
	private final boolean password;
	private final boolean readOnly;
	private final boolean revealed;

	public EditableField(final int id, final Text label, final String value, final boolean numeric, final int maxLength,
			final boolean password, final boolean readOnly, final boolean revealed) {
		this.id = id;
		this.label = label;
		this.value = value;
		this.numeric = numeric;
		this.maxLength = maxLength;
		this.password = password;
		this.readOnly = readOnly;
		this.revealed = revealed;
	}

	public final int getId() {
		return id;
	}

	/**
	 * The label text; its detail is the hint of the field.
	 */
	public final Text getLabel() {
		return label;
	}

	public final String getValue() {
		return value;
	}

	public final boolean isNumeric() {
		return numeric;
	}

	public final int getMaxLength() {
		return maxLength;
	}

	public final boolean isPassword() {
		return password;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}

	public final boolean isRevealed() {
		return revealed;
	}
}
