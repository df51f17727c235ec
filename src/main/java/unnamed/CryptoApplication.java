package unnamed;

import com.cyvevex.stub.token.TokenLibrary;

/**
 * One crypto application of a token: index, kind (0 response only, 1 challenge / response, 2
 * signature), time or event based, and the number and lengths of its data fields.
 */
public final class CryptoApplication {

	private final TokenLibrary.App app;

	public CryptoApplication(final TokenLibrary.App app) {
		this.app = app;
	}

	public int getIndex() {
		return app.index;
	}

	public int getKind() {
		return app.kind;
	}

	public boolean isTimeBased() {
		return app.timeBased;
	}

	public byte getDataFieldCount() {
		return (byte) app.fieldCount;
	}

	public byte[] getMinLengths() {
		return lengths(app.minLength);
	}

	public byte[] getMaxLengths() {
		return lengths(app.maxLength);
	}

	/** The library adds no location to what it computes. */
	public boolean supportsLocation() {
		return false;
	}

	private byte[] lengths(final int length) {
		final byte[] lengths = new byte[Math.max(app.fieldCount, 1)];
		java.util.Arrays.fill(lengths, (byte) length);
		return lengths;
	}
}
