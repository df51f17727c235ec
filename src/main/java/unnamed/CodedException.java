/*
 * A checked exception that carries only an integer code, read back through getCode.
 */
package unnamed;

public final class CodedException extends Exception {
	
	private int code;

	public CodedException(int code){
		super();
		this.code = code;
	}
	
	public final int getCode() {
		return code;
	}
}
