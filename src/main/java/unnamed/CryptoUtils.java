package unnamed;

import com.cyvevex.digipass.sdk.utils.notification.client.NotificationClient;

public final class CryptoUtils
{

    private static RandomSource random = new RandomSource();

    public static byte[] randomBytes(final int length)
    {
        final byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Generates a key pair on the prime256v1 curve, using the shared random source.
     */
    public static NotificationClient createKeyPair()
    {
        final CurveParameters spec = NamedCurves.getByName("prime256v1");
        final Curve curve = spec.getCurve();

        final DomainParameters parameters = new DomainParameters(
                curve,
                spec.getGenerator(),
                spec.getOrder(),
                spec.getCofactor());

        final KeyGenerationParameters keyParameters = new KeyGenerationParameters(parameters, random);
        final EcKeyPairGenerator generator = new EcKeyPairGenerator();
        generator.init(keyParameters);
        return generator.generateKeyPair();
    }

    /**
     * input.getBytes uses the platform charset, so non-ASCII input may give different bytes on
     * different platforms. Both hashing branches pass the ASCII bytes of "0" as the second input.
     */
    public static byte[] hashInput(final String input, final boolean useWebDigest)
    {
        if (android.support.v4.app.e.l(input))
        {
            // Each constant has 32 hex characters, so 16 bytes are returned.
            final String constant = useWebDigest
                    ? "49E777FC4AF6F4EB71F1A2FF4A1A381B"
                    : "F22BB4C32DD0B3B3C4E166BEBC6804F5";
            return android.support.v4.app.e.m(constant);
        }

        if (useWebDigest)
        {
            return android.support.v4.app.e.a((byte) 3, input.getBytes(), "0".getBytes(), 1024, 16).getOutput();
        }

        return android.support.v4.app.e.c(input.getBytes(), "0".getBytes());
    }

    /**
     * Rebuilds the peer point on prime256v1 from its coordinates and multiplies it by the private
     * value. The public key must lie on that curve.
     */
    public static byte[] computeSharedSecret(final PrivateKeyParameters privateKey, final PublicKeyParameters publicKey)
    {
        final CurveParameters curveParams = NamedCurves.getByName("prime256v1");
        final PrimeCurve curve = (PrimeCurve) curveParams.getCurve();

        final BigNumber base = curve.getPrime();
        final CurvePoint peerPoint = publicKey.getPoint();

        final BigNumber peerX = peerPoint.getX().toBigNumber();
        final BigNumber peerY = peerPoint.getY().toBigNumber();

        final PrimeFieldElement peerPublic = new PrimeFieldElement(base, peerX);
        final PrimeFieldElement peerPublic2 = new PrimeFieldElement(base, peerY);

        final PrimeCurvePoint peerKey = new PrimeCurvePoint(curve, peerPublic, peerPublic2);
        final PrimeCurvePoint sharedPoint = (PrimeCurvePoint) peerKey.multiply(privateKey.getPrivateValue());

        final CryptoResult keyParams = android.support.v4.app.e.b((byte) 3, android.support.v4.app.e.a(sharedPoint));

        // Keeps the first 16 bytes, so the derived output must be at least that long.
        final byte[] sharedSecret = new byte[16];
        System.arraycopy(keyParams.getOutput(), 0, sharedSecret, 0, 16);

        return sharedSecret;
    }

    public static byte[] transform(final boolean encrypt, final byte[] iv, final byte[] key, final byte[] payload)
    {
        return (encrypt
                ? android.support.v4.app.e.c((byte) 3, (byte) 3, iv, payload, key)
                : android.support.v4.app.e.d((byte) 3, (byte) 3, iv, payload, key)).getOutput();
    }

    /**
     * Without an IV the key alone initialises the cipher. Any failure, such as a wrong key length
     * or bad padding on decrypt, becomes -4501 with the cause attached.
     */
    public static byte[] processCipher(
            final boolean encrypt, final byte[] keyMaterial, final byte[] data, final byte[] iv)
            throws ErrorCodeException
    {
        try
        {
            final BlockEngine digest = new BlockEngine();
            final ByteSource keyParam = new ByteSource(keyMaterial);

            android.support.v4.content.b params = iv != null ? new KeyWithIv(keyParam, iv) : keyParam;

            final ChainedBlockCipher padding = new ChainedBlockCipher(digest);
            final BufferedCipher cipher = new PaddedBufferedCipher(padding);

            cipher.init(encrypt, params);

            final byte[] output = new byte[cipher.getOutputSize(data.length)];
            int offset = 0;

            for (int i = 0; i < data.length; i++)
            {
                // processByte returns the number of bytes it wrote, so offset tracks the filled
                // part of output.
                offset += cipher.processByte(data[i], output, offset);
            }

            // getOutputSize is an upper bound. The result is cut to the bytes actually produced,
            // which can be fewer when padding is removed on decrypt.
            final int finalLength = offset + cipher.doFinal(output, offset);
            final byte[] result = new byte[finalLength];
            System.arraycopy(output, 0, result, 0, finalLength);

            return result;
        }
        catch (final Exception ex)
        {
            throw new ErrorCodeException(-4501, ex);
        }
    }

}
