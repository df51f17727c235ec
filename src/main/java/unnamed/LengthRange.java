/*
 * Works out the allowed length of an input field: the base range comes from the packet's crypto
 * application block, or from configuration limits when the packet is in short format, and
 * per-field input limits may then narrow it. Instances only carry a SecureRandom; all length logic
 * is static.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.FlowManager;

public class LengthRange {

    private java.security.SecureRandom source;

    public LengthRange(final java.security.SecureRandom source, final int length)
    {
        this.source = source;
    }

    /**
     * Base range of data field 0 of the block, with no per-input narrowing.
     */
    public static int minLength(final int blockType, final ParsedPacket packet, final int field) {
        return computeRange(packet, blockType, 0).min;
    }

    public java.security.SecureRandom getSource() {
        return source;
    }

    public static int maxLength(final int blockType, final ParsedPacket packet, final int field) {
        return computeRange(packet, blockType, 0).max;
    }

    public static int minLengthFor(final Action action, final ParsedPacket packet, final int index)
    {
        final int blockType = action.getApplicationIndex();
        final InputDtf field = action.getInputDtfs()[index];
        final Range base = computeRange(packet, blockType, index);
        return clampRange(base, field).min;
    }

    public static int maxLengthFor(final Action action, final ParsedPacket packet, final int index)
    {
        final int blockType = action.getApplicationIndex();
        final InputDtf field = action.getInputDtfs()[index];
        final Range base = computeRange(packet, blockType, index);
        return clampRange(base, field).max;
    }

    /**
     * A null value counts as length 0; with a range of 4 to 8, "abc" is out of range and "abcd" is
     * not.
     */
    public static boolean isOutOfRange(final Action action, final ParsedPacket packet, final int index, final String value) {
        final int min = minLengthFor(action, packet, index);
        final int max = maxLengthFor(action, packet, index);
        final int length = (value == null) ? 0 : value.length();
        return (length < min) || (length > max);
    }

    private static Range computeRange(final ParsedPacket packet, final int blockType, final int index)
    {
        // The packet must hold a block with this index; a missing block comes back null and the
        // next dereference throws NullPointerException.
        final CryptoApplication block = packet.getCryptoApplication(blockType);
        final Range range = new Range();

        if (!packet.isShortFormat())
        {
            // Long format: each data field index has its own entry in the block's length tables.
            range.min = block.getMinLengths()[index];
            range.max = block.getMaxLengths()[index];
        }
        else
        {
            // Short format reads limits from configuration, so FlowManager must be ready.
            final BackwardCompatibility structure = FlowManager.getConfiguration().getBackwardCompatibility();
            final int globalMin = structure.getDefaultLimits().getMin();
            final int globalMax = structure.getDefaultLimits().getMax();

            // A single-field block whose default minimum equals its maximum uses that one fixed
            // length, for example 8 to 8; otherwise the index selects a DataField entry from
            // configuration.
            if ((block.getDataFieldCount() == 1) && (globalMin == globalMax))
            {
                range.min = globalMin;
                range.max = globalMax;
            }
            else
            {
                range.min = ((DataField) structure.getDataFields().get(index)).getMin();
                range.max = ((DataField) structure.getDataFields().get(index)).getMax();
            }
        }

        return range;
    }

    private static Range clampRange(final Range base, final InputDtf field)
    {
        final Range result = new Range();

        // A negative input limit means unset and falls back to the base value.
        result.min = (field.getMinLength() >= 0) ? field.getMinLength() : base.min;
        result.max = (field.getMaxLength() >= 0) ? field.getMaxLength() : base.max;

        // If either limit falls outside the base range, both revert to it: base 4 to 16 with input
        // 6 to 20 gives 4 to 16, not 6 to 16.
        if ((result.min < base.min) || (result.max > base.max))
        {
            result.min = base.min;
            result.max = base.max;
        }

        return result;
    }

}
