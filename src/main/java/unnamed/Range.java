/*
 * Mutable pair of length limits filled in by LengthRange.
 */
package unnamed;

final class Range
{
    public int min;
    public int max;
}
