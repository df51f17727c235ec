package unnamed;

/**
 * Byte-array helpers.
 */
public final class ByteArrays {

	private ByteArrays() {
	}

	/** A copy of length bytes of data from offset. */
	public static byte[] subArray(final byte[] data, final int offset, final int length) {
		final byte[] part = new byte[length];
		System.arraycopy(data, offset, part, 0, length);
		return part;
	}
}
