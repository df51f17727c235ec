/*
 * A mutable ScreenItem record of public fields. Each instance gets its own 8-byte key and iv
 * arrays and a new SessionInfo, and all other fields start at Java defaults.
 */
package unnamed;

public final class ParsedRecord implements ScreenItem {
	
	public String label;
	public byte typeCode;
	public byte statusCode;
	public int sequence;
	public byte mode;
	public long startTime;
	public long endTime;
	public boolean enabled;
	public boolean locked;
	public int retryCount;
	public boolean active;
	public int length;
	public boolean verified;
	public byte[] key = new byte[8];
	public byte[] iv = new byte[8];
	public SessionInfo session = new SessionInfo();
	
	public ParsedRecord(){
		super();
	}
}
