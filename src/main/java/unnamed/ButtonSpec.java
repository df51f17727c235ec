package unnamed;

/**
 * A button of the bottom row: its label and the request code a click sends.
 */
public final class ButtonSpec {

	private final int commandCode;
	private final Text label;
	private final boolean hidden;

	public ButtonSpec(final int commandCode, final Text label, final boolean hidden) {
		this.commandCode = commandCode;
		this.label = label;
		this.hidden = hidden;
	}

	public final int getCommandCode() {
		return commandCode;
	}

	public final Text getLabel() {
		return label;
	}

	public final boolean isHidden() {
		return hidden;
	}
}
