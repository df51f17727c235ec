package unnamed;

/**
 * One data field of a listed transaction; the sequence (from 1) says which data field it fills.
 */
public final class TransactionField {

	private final int sequence;

	private final String value;

	public TransactionField(final int sequence, final String value) {
		this.sequence = sequence;
		this.value = value;
	}

	public final int getSequence() {
		return sequence;
	}

	public final String getValue() {
		return value;
	}
}
