/*
 * Checked exception that carries an integer code set at construction.
 */
package unnamed;

public final class CodedException2 extends Exception {
  private int code;

  public CodedException2(int c) {
    this.code = c;
  }

  public final int getCode() {
    return this.code;
  }
}
