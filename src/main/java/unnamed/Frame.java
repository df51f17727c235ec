/*
 * A mutable holder of a type byte, a payload and a length; the constructor ignores its byte
 * argument.
 */
package unnamed;

final class Frame {
	
	public byte type;
    public byte[] payload;
    public int length;

    private Frame() {}

    Frame(byte unused) {
        this();
    }
}
