package unnamed;

/**
 * Two buttons side by side inside the screen content; each sends its id as request code.
 */
public final class ButtonRow implements ScreenItem {

	private final int leftId;
	private final Text leftLabel;
	private final int rightId;
	private final Text rightLabel;

	public ButtonRow(final int leftId, final Text leftLabel, final int rightId, final Text rightLabel) {
		this.leftId = leftId;
		this.leftLabel = leftLabel;
		this.rightId = rightId;
		this.rightLabel = rightLabel;
	}

	public final int getLeftId() {
		return leftId;
	}

	public final Text getLeftLabel() {
		return leftLabel;
	}

	public final int getRightId() {
		return rightId;
	}

	public final Text getRightLabel() {
		return rightLabel;
	}
}
