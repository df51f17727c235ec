package unnamed;

import java.util.List;

/**
 * A transaction waiting for a signature, as the server lists it: its identifier and its data
 * fields.
 */
public final class SelectedTransaction {

	private final String id;

	private final List<TransactionField> fields;

	public SelectedTransaction(final String id, final List<TransactionField> fields) {
		this.id = id;
		this.fields = fields;
	}

	public final String getId() {
		return id;
	}

	public final List<TransactionField> getFields() {
		return fields;
	}
}
