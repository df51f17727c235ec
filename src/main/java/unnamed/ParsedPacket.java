/*
 * Wraps the Record decoded from a token payload, from a license's static and dynamic vectors, or
 * from hex activation text, and answers status, category, format and limit queries by delegating
 * to it. Decoding happens once in the constructor; a nonzero decode status or any decode failure
 * leaves the constructor unchanged, so no instance is built from a failed decode. Static helpers
 * validate hex activation text, cut the binary prefix whose length depends on a type digit, and
 * pull seven characters from the text after it.
 */
package unnamed;

public final class ParsedPacket
{

    /**
     * Set once by each constructor and read by every query.
     */
    private Record data;

    public ParsedPacket(byte[] payload)
    {
        // A bare payload is decoded with no dynamic vector.
        data = decodeOrThrow(payload, null);
    }

    public ParsedPacket(final LicenseInstance source)
    {
        data = decodeOrThrow(source.getStaticVector(), source.getDynamicVector());
    }

    public ParsedPacket(final String encoded) throws InvalidActivationDataException
    {
        // Only the hex prefix chosen by parseHexPrefix is decoded; characters after it are ignored
        // here.
        data = decodeOrThrow(parseHexPrefix(encoded), null);
    }

    public final boolean isActive()
    {
        return data.isActive();
    }

    public final boolean isLocked()
    {
        return data.isLocked();
    }

    public final boolean isExpired()
    {
        return data.isLocked();
    }

    public final boolean isEnabled()
    {
        return data.isEnabled();
    }

    public final boolean isTypeTwo()
    {
        return data.getCategory() == 2;
    }

    public final boolean isTypeFour()
    {
        return data.getCategory() == 4;
    }

    public final boolean isSerialSuffixRequired()
    {
        return data.getCategory() == 0;
    }

    public final boolean isPasswordRequired()
    {
        return data.isPasswordRequired();
    }

    public final boolean isVerified()
    {
        return data.isVerified();
    }

    public final boolean isSynchronized()
    {
        return data.isSynchronized();
    }

    public final boolean isTypeOneOrThree()
    {
        final byte type = data.getCategory();
        return (type == 1) || (type == 3);
    }

    public final boolean isShortFormat()
    {
        // Versions 7 and below are short format, for which LengthRange takes length limits from
        // configuration instead of the block tables.
        return data.getVersion() <= 7;
    }

    public final byte getMode()
    {
        return data.getMode();
    }

    public final CryptoApplication getCryptoApplication(final int type) {
        CryptoApplication block = null;
        // Linear search returning the first block with a matching index, or null if none matches.
        for (final CryptoApplication candidate : data.getBlocks()) {
            if (candidate.getIndex() == type) {
                block = candidate;
                break;
            }
        }
        return block;
    }

    public final byte[] getStaticVector()
    {
        return data.getStaticVector();
    }

    public final byte getType()
    {
        return data.getType();
    }

    public final int getMaxPasswordLength()
    {
        return data.getMaxPasswordLength();
    }

    public final int getMinPasswordLength()
    {
        return data.getMinPasswordLength();
    }

    public final byte getVendorId()
    {
        return data.getVendorId();
    }

    public static byte[] parseHexPrefix(final String input) throws InvalidActivationDataException
    {
        if (input == null)
        {
            // Null, non-hex and too-short text each throw with their own code: -4017, -4019 and
            // -4018.
            throw new InvalidActivationDataException(-4017);
        }

        if (!AppHelpers.isHex(input))
        {
            throw new InvalidActivationDataException(-4019);
        }

        final int length = input.length();

        if (length <= 4)
        {
            throw new InvalidActivationDataException(-4018);
        }

        // The fourth hex digit selects the layout: digits 0 to 7 give values 0 to 7, while 8, 9
        // and any letter give values above 7 and so take the long layout.
        final byte typeNibble = (byte) (input.charAt(3) - 48);
        int expectedBytes;

        if (typeNibble <= 7)
        {
            // The short layout accepts only four total lengths and always decodes the first 56
            // bytes, that is 112 hex digits, which each allowed length covers.
            if ((length != 146) && (length != 142) && (length != 166) && (length != 158))
            {
                throw new InvalidActivationDataException(-4018);
            }

            expectedBytes = 56;
        }
        else
        {
            if ((length < 205) || (length > 1738))
            {
                throw new InvalidActivationDataException(-4018);
            }

            // Long layout: bytes 2 and 3 form a big-endian length to which 4 is added; bytes 00 08
            // 00 64 give 100 + 4 = 104 bytes, so the text must hold at least 208 hex digits.
            final byte[] header = AppHelpers.fromHex(input.substring(0, 8));
            expectedBytes = ((header[2] & 0xFF) << 8) + (header[3] & 0xFF) + 4;
        }

        // Each byte takes two hex digits, so the prefix spans expectedBytes << 1 characters.
        if (input.length() >= (expectedBytes << 1))
        {
            return AppHelpers.fromHex(input.substring(0, expectedBytes << 1));
        }

        throw new InvalidActivationDataException(-4018);
    }

    public static String extractDigits(final String input) throws InvalidActivationDataException
    {
        final byte[] bytes = parseHexPrefix(input);
        // The low nibble of byte 1 is the same fourth hex digit tested in parseHexPrefix, so both
        // methods pick the same layout.
        final byte typeNibble = (byte) (bytes[1] & 0x0F);

        int step, offset;
        if (typeNibble <= 7)
        {
            step = 2;
            offset = 1;
        }
        else
        {
            step = 1;
            offset = 0;
        }

        // Characters are read right after the decoded prefix; text shorter than the prefix plus
        // count throws StringIndexOutOfBoundsException.
        final int digitStart = bytes.length << 1;
        final int count = step * 7;
        final String digitSection = input.substring(digitStart, digitStart + count);

        final StringBuffer digits = new StringBuffer();
        // The short layout reads 14 characters and keeps the second of each pair, indices 1, 3 up
        // to 13; the long layout keeps 7 consecutive characters, so either way 7 characters
        // result.
        for (int i = 0; i < count; i += step)
        {
            digits.append(digitSection.charAt(i + offset));
        }

        return digits.toString();
    }

    private static Record decodeOrThrow(final byte[] payload, final byte[] source)
    {
        try
        {
            // The source vector is null when decoding a bare payload or hex text.
            final Record block = AppHelpers.decodeToken(payload, source);
            final int statusCode = block.getStatus();

            if (statusCode != 0)
            {
                // A nonzero status becomes an ActivationException carrying AppHelpers' text for
                // that code, then leaves through the catch below like any other failure.
                throw new ActivationException(AppHelpers.returnCodeText(statusCode));
            }

            return block;
        }
        catch (Throwable thrown)
        {
            // sneakyThrow never returns; the throw keyword only lets the method end without a
            // return value.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased at runtime, so the original throwable leaves with
        // its own type.
        throw (T) thrown;
    }

    public final String getSerialNumber()
    {
        return data.getSerialNumber();
    }

    public final int getCounter()
    {
        return data.getCounter();
    }

    /** Locked after too many wrong passwords: the token must be activated again. */
    public final boolean isTimeBased()
    {
        return data.isLocked();
    }

    public final boolean isBlocked()
    {
        return data.isLocked();
    }

    /** No activated dynamic vector. */
    public final boolean isInvalid()
    {
        return !data.isActive();
    }

    /** Activation codes are hex text instead of decimal digits. */
    public final boolean isAlternateFormat()
    {
        return data.getMode() == 1;
    }

    public final byte[] getDynamicVector()
    {
        return data.getDynamicVector();
    }

    public final int getCodeLength()
    {
        return data.getCodeLength();
    }

    public final java.util.List<CryptoApplication> getApplications()
    {
        return data.getBlocks();
    }

    /** Wrong passwords the token still accepts before it locks. */
    public final int getTriesLeft()
    {
        return data.getTriesLeft();
    }

}
