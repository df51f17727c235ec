/*
 * Password-based key derivation with HMAC-SHA256: each output block is the XOR of a chain of
 * HMACs, the first over the salt and block number and each later one over the previous HMAC. One
 * MAC instance and one 32-byte work buffer are static and shared by every call, and computeBlock
 * re-keys the MAC before each use.
 */
package unnamed;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

public final class Pbkdf2 {

    private static final HMac mac = new HMac(new SHA256Digest());
    private static final int hashLength = mac.getMacSize();
    private static final byte[] buffer = new byte[hashLength];

    // Always derives 32 bytes; outputLength is not used
    public static byte[] deriveKey(final byte[] password, final byte[] salt,
            final int iterations, final int outputLength) {
        if (password == null) {
            throw new IllegalArgumentException("The password to derive must not be null");
        }

        if (iterations <= 0) {
            throw new IllegalArgumentException("The iteration counter must be higher than 0");
        }

        // Ceiling division of 32 by the 32-byte MAC size gives exactly 1 block, so the loop runs
        // once with i = 1.
        final int requiredBlocks = (32 + hashLength - 1) / hashLength;

        final byte[] blockIndex = new byte[4];
        final byte[] derivedKey = new byte[hashLength * requiredBlocks];

        for (int i = 1; i <= requiredBlocks; i++) {
            // The block number as a 4-byte big-endian integer; i = 1 gives 00 00 00 01.
            blockIndex[0] = (byte) (i >> 24);
            blockIndex[1] = (byte) (i >>> 16);
            blockIndex[2] = (byte) (i >>> 8);
            blockIndex[3] = (byte) i;

            computeBlock(password, salt, iterations, blockIndex, derivedKey, (i - 1) * hashLength);
        }

        final byte[] finalKey = new byte[32];
        System.arraycopy(derivedKey, 0, finalKey, 0, 32);
        return finalKey;
    }

    private static void computeBlock(final byte[] password, final byte[] salt,
            final int iterations, final byte[] blockIndex, final byte[] output, final int outputOffset)
    {
        final KeyParameter passwordProvider = new KeyParameter(password);

        mac.init(passwordProvider);

        // A null salt is treated as empty.
        if (salt != null) {
            mac.update(salt, 0, salt.length);
        }

        mac.update(blockIndex, 0, blockIndex.length);
        mac.doFinal(buffer, 0);

        // The first HMAC starts the block; with one iteration it is the whole result.
        System.arraycopy(buffer, 0, output, outputOffset, buffer.length);

        for (int c = 1; c < iterations; c++) {
            mac.init(passwordProvider);
            mac.update(buffer, 0, buffer.length);
            mac.doFinal(buffer, 0);

            // Each further HMAC is XORed into the block, so 1024 iterations mean 1024 HMACs per
            // block.
            for (int i = 0; i != buffer.length; i++) {
                output[outputOffset + i] ^= buffer[i];
            }
        }
    }

}
