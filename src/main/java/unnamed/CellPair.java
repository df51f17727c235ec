package unnamed;

/**
 * A row of two texts side by side.
 */
public final class CellPair implements ScreenItem {

	private final Text left;
	private final Text right;

	public CellPair(final Text left, final Text right) {
		this.left = left;
		this.right = right;
	}

	public final Text getLeft() {
		return left;
	}

	public final Text getRight() {
		return right;
	}
}
