/*
 * A mutable ScreenItem record of public fields. Each instance allocates its own arrays: four
 * 16-byte keys, a 4-byte header, and 16-byte challenge, response, nonce and seed arrays. The
 * flags, counters and booleans start at Java defaults.
 */
package unnamed;

public final class SessionState implements ScreenItem {

	public byte status;
	public byte phase;
	public byte step;
	public byte mode;
	public byte flags;
	public byte[] keyA = new byte[16];
	public byte[] keyB = new byte[16];
	public byte[] keyC = new byte[16];
	public byte[] keyD = new byte[16];
	public byte[] header = new byte[4];
	public byte[] challenge = new byte[16];
	public byte[] response = new byte[16];
	public byte[] nonce = new byte[16];
	public byte[] seed = new byte[16];
	public boolean complete;
	public byte version;
	public byte kind;
	public boolean ready;
	public byte index;
	public boolean active;
	public boolean valid;
	
	public SessionState(){
		super();
	}
}
