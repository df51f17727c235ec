/*
 * Defines six public constants, each a one-element byte array built from a negative byte literal.
 */
package unnamed;

public final class ResponseCodes {

	public static final byte[] codeA0 = new byte[] {-96};
	public static final byte[] codeA1 = new byte[] {-95};
	public static final byte[] codeB0 = new byte[] {-80};
	public static final byte[] codeB1 = new byte[] {-79};
	public static final byte[] codeB2 = new byte[] {-78};
	public static final byte[] codeB3 = new byte[] {-77};
}
