/*
 * Pairs an integer tag with a byte payload, which stays null unless supplied.
 */
package unnamed;

final class ByteBlock {
	
	int tag;
	byte[] payload;
	
	public ByteBlock(int tag) {
		this(tag, null);
	}
	public ByteBlock(int tag, byte[] payload) {
		this.tag = tag;
		this.payload = payload;
	}
}
