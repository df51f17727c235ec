/*
 * ASN.1 wrapper for an elliptic-curve field element, encoded as a DER OCTET STRING whose width is
 * fixed by the element's field. The two octet-string constructors rebuild the element from
 * unsigned big-endian bytes over a prime field or over a binary field.
 */
package unnamed;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;

public final class Operation extends ASN1Object
{
    /**
     * One shared converter; getByteLength gives the field size in bytes.
     */
    private static X9IntegerConverter encoder = new X9IntegerConverter();
    private ECFieldElement request;

    public Operation(final ECFieldElement request)
    {
        this.request = request;
    }

    public Operation(final BigInteger base, final ASN1OctetString point)
    {
        // The curve coefficients 0 and 1 only allow a curve object to exist so that a field
        // element modulo base can be created.
        this(new ECCurve.Fp(base, BigInteger.ZERO, BigInteger.ONE).fromBigInteger(new BigInteger(1, point.getOctets())));
    }

    public Operation(final int x, final int y, final int z, final int w, final ASN1OctetString point)
    {
        // x is passed as the field degree and y, z, w as the reduction terms.
        this(new ECCurve.F2m(x, y, z, w, BigInteger.ZERO, BigInteger.ONE).fromBigInteger(new BigInteger(1, point.getOctets())));
    }

    public final ECFieldElement getRequest()
    {
        return request;
    }

    @Override
    public final ASN1Primitive toASN1Primitive()
    {
        final int encodedLength = Operation.encoder.getByteLength(request);
        // Left-pads with zeros to the field width so elements of one field always encode to the
        // same length.
        final byte[] data = Operation.encoder.integerToBytes(request.toBigInteger(), encodedLength);
        return new DEROctetString(data);
    }
}
