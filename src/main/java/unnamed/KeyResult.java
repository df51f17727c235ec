/*
 * Pairs a result code, passed to BaseResult, with a key that buildResult leaves null on failure.
 */
package unnamed;

public final class KeyResult extends BaseResult {
    byte[] key;

    public KeyResult(int err, byte[] key) {
        super(err);
        this.key = key;
    }
}
