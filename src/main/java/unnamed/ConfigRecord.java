/*
 * A mutable ScreenItem record made only of public fields, with no behaviour of its own. Only data
 * is preset, to a new 16-byte array for each instance. Every other field starts at its Java
 * default of null, zero or false.
 */
package unnamed;

public final class ConfigRecord implements ScreenItem {
		public String name;
		public byte type;
		public byte[] data = new byte[16];
		public boolean enabled;
		public byte minLength;
		public byte maxLength;
		public boolean bold;
		public boolean italic;
		public boolean underline;
		public boolean strike;
		public byte size;
		public byte style;
		public int left;
		public byte flags;
		public byte mode;
		public byte level;
		public int width;
		public int height;
		public boolean hidden;
		public boolean locked;
		public boolean visible;
		public boolean secret;
		public boolean required;
		
		public ConfigRecord(){
			super();
		}
}
