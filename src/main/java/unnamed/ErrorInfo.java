/*
 * Holds an error code and a message; the no-argument constructor uses code -4020 with a null
 * message.
 */
package unnamed;

final class ErrorInfo {
	
	int code;
	String message;

	
	public ErrorInfo() {
		this(-4020, null);
	}
	public ErrorInfo(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
