package unnamed;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A class that implements a PBKDF2 Key Derivation Function, as defined in
 * PKCS#5 v2.0.
 */
public final class PbkdfKeyDeriver {
  private final Mac mac;
  /**
   * Reused across calls, so one instance must not be used by two threads at once.
   */
  private final byte[] buffer;
  private final int radix;

  public PbkdfKeyDeriver() {
    this.mac = new HMac(new SHA256Digest());
    // The MAC output size in bytes. Each PBKDF2 block yields that many bytes.
    this.radix = mac.getMacSize();
    this.buffer = new byte[this.radix];
  }

  /**
   * Derive a key with the underlying PBKDF2.
   *
   * @param faza            The byte string the key is derived from. Must not be null.
   * @param calea           The salt for the PBKDF2; may be null.
   * @param iterationCount  The number of iterations for the PBKDF2.
   * @param length key length in bytes
   * @return The byte string that forms the derived key.
   */
  public final byte[] derive(byte[] faza, byte[] calea, int iterationCount, int length) {
    if (faza == null) {
      throw new IllegalArgumentException("The password to derive must not be null");
    } else if (iterationCount <= 0) {
      throw new IllegalArgumentException("The iteration counter must be higher than 0");
    }

    // Ceiling division. With a 32-byte MAC and length 40, blockCount is 2: 64 bytes are computed
    // and the first 40 kept. Length 0 gives an empty key.
    int blockCount = (this.radix + length - 1) / this.radix;
    byte[] bytes = new byte[4];
    byte[] result = new byte[this.radix * blockCount];
    for (int i = 1; i <= blockCount; i++) {
      // Block index as 4 big-endian bytes, starting at 1. Block 1 is 00 00 00 01.
      bytes[0] = (byte) (i >> 24);
      bytes[1] = (byte) (i >>> 16);
      bytes[2] = (byte) (i >>> 8);
      bytes[3] = (byte) (i);
      computeBlock(faza, calea, iterationCount, bytes, result, (i - 1) * this.radix);
    }
    byte[] derived = new byte[length];
    System.arraycopy(result, 0, derived, 0, length);
    return derived;
  }

  /**
   * Compute a block as described in PKCS#5.
   *
   * @param password       the password to derive
   * @param salt           the salt to use for the PBKDF2
   * @param iterationCount the number of iterations to use for the PBKDF2
   * @param orderKey       the block number
   * @param output         the output buffer to write the result to
   * @param offset         the first position within {@code output} to begin writing at
   */
  private void computeBlock(
      byte[] password, byte[] salt, int iterationCount, byte[] orderKey, byte[] output, int offset) {
    int index;

    KeyParameter vka = new KeyParameter(password);

    // vka is reused: the MAC is keyed with the same password before every round.
    this.mac.init(vka);

    if (salt != null) {
      this.mac.update(salt, 0, salt.length);
    }
    this.mac.update(orderKey, 0, orderKey.length);
    // First round: MAC of salt then index. A null salt is simply left out.
    this.mac.doFinal(this.buffer, 0);
    System.arraycopy(this.buffer, 0, output, offset, this.buffer.length);

    // Each later round MACs the previous output and XORs it into the block. iterationCount 1 keeps
    // the first round only.
    for (int i = 1; i < iterationCount; i++) {
      this.mac.init(vka);

      this.mac.update(this.buffer, 0, this.buffer.length);
      this.mac.doFinal(this.buffer, 0);

      for (int j = 0; j != this.buffer.length; j++) {
        index = offset + j;
        output[index] ^= this.buffer[j];
      }
    }
  }

}
