package unnamed;

/**
 * Wraps a field element and encodes it as octets, with the length taken from the converter for
 * that element.
 */
public final class Operation extends EncodableObject
{
    private static IntegerConverter encoder = new IntegerConverter();
    private FieldElement request;

    public Operation(final FieldElement request)
    {
        this.request = request;
    }

    public Operation(final BigNumber base, final OctetData point)
    {
        // Sign 1 reads the point octets as an unsigned, non-negative number.
        this(new PrimeFieldElement(base, new BigNumber(1, point.getOctets())));
    }

    public Operation(final int x, final int y, final int z, final int w, final OctetData point)
    {
        // As above, but for a binary field element.
        this(new BinaryFieldElement(x, y, z, w, new BigNumber(1, point.getOctets())));
    }

    public final FieldElement getRequest()
    {
        return request;
    }

    @Override
    public final PrimitiveValue toPrimitive()
    {
        final int encodedLength = Operation.encoder.getByteLength(request);
        final byte[] data = Operation.encoder.toBytes(request.toBigNumber(), encodedLength);
        return new OctetPrimitive(data);
    }
}
