/*
 * Static key helpers: random 32-byte keys from a shared SecureRandom, and a shape test on the
 * length tables of a crypto application block.
 */
package unnamed;

import java.security.SecureRandom;

public final class KeyUtil
{
    private static SecureRandom random = new SecureRandom();

    // Always returns 32 bytes; the length argument is not used
    public static byte[] randomBytes(final int length) {
        final byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * True only when the block exists, has at least four data fields, each of the first four has a
     * maximum length of 16, and every later field has a minimum length of 0; for example five
     * fields with maximum lengths 16,16,16,16,x and a last minimum length of 0 pass.
     */
    public static boolean isPlaceholderBlock(final CryptoApplication block)
    {
        boolean result = false;

        // A null block or fewer than four fields returns false without reading the tables, which
        // otherwise must hold an entry for every data field.
        if ((block != null) && (block.getDataFieldCount() >= 4))
        {
            final byte entryCount = block.getDataFieldCount();
            final byte[] maxLengths = block.getMaxLengths();
            final byte[] minLengths = block.getMinLengths();

            result = true;
            for (int i = 0; i < entryCount; i++)
            {
                if (i <= 3)
                {
                    if (maxLengths[i] != 16)
                    {
                        result = false;
                        break;
                    }
                }
                else if (minLengths[i] != 0)
                {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

}
