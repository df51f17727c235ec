/*
 * Holds one string key and its string value, both package-visible and mutable.
 */
package unnamed;

final class KeyValuePair {
	
	String key;
	String value;
	
	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
