package unnamed;

/**
 * A label and its value, one above the other. The two ids tag the views.
 */
public final class InfoRow implements ScreenItem {

	private final Text label;
	private final Text value;
	private final int labelStyle;
	private final int valueStyle;

	public InfoRow(final Text label, final Text value, final int labelStyle, final int valueStyle) {
		this.label = label;
		this.value = value;
		this.labelStyle = labelStyle;
		this.valueStyle = valueStyle;
	}

	public final Text getLabel() {
		return label;
	}

	public final Text getValue() {
		return value;
	}

	public final int getLabelStyle() {
		return labelStyle;
	}

	public final int getValueStyle() {
		return valueStyle;
	}
}
