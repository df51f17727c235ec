/*
 * Cryptographic helpers built on Bouncy Castle and AppHelpers: random bytes, EC key pairs on the
 * prime256v1 curve, hashing of user input, an elliptic-curve shared secret, and AES-CBC encryption
 * and decryption. computeSharedSecret takes a private key, such as one from createKeyPair, and a
 * peer public key, and returns 16 bytes, a valid AES key length for processCipher. Every method is
 * static, and randomBytes and createKeyPair draw from one shared SecureRandom.
 */
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

public final class CryptoUtils
{

    private static SecureRandom random = new SecureRandom();

    public static byte[] randomBytes(final int length)
    {
        // A negative length throws NegativeArraySizeException; zero gives an empty array.
        final byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public static AsymmetricCipherKeyPair createKeyPair()
    {
        // prime256v1 is a 256-bit prime-field curve; its base point G, order N and cofactor H form
        // the domain parameters for key generation.
        final X9ECParameters spec = X962NamedCurves.getByName("prime256v1");
        final ECCurve curve = spec.getCurve();

        final ECDomainParameters parameters = new ECDomainParameters(
                curve,
                spec.getG(),
                spec.getN(),
                spec.getH());

        final ECKeyGenerationParameters keyParameters = new ECKeyGenerationParameters(parameters, random);
        final ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(keyParameters);
        return generator.generateKeyPair();
    }

    public static byte[] hashInput(final String input, final boolean useWebDigest)
    {
        // Null or empty input maps to a fixed 16-byte value (32 hex digits), one per digest mode,
        // so every empty input gives the same result without calling a digest.
        if (AppHelpers.isNullOrEmpty(input))
        {
            final String constant = useWebDigest
                    ? "49E777FC4AF6F4EB71F1A2FF4A1A381B"
                    : "F22BB4C32DD0B3B3C4E166BEBC6804F5";
            return AppHelpers.fromHex(constant);
        }

        if (useWebDigest)
        {
            // Web mode derives 16 bytes with AppHelpers.pbkdf2 from the input's default-charset
            // bytes, salt "0" and 1024 iterations; the selector 3 is passed through as is.
            return AppHelpers.pbkdf2((byte) 3, input.getBytes(), "0".getBytes(), 1024, 16).getOutput();
        }

        // Otherwise a keyed hash with the single-byte key "0"; its output length is whatever
        // AppHelpers.keyedHash returns.
        return AppHelpers.keyedHash(input.getBytes(), "0".getBytes());
    }

    public static byte[] computeSharedSecret(final ECPrivateKeyParameters privateKey, final ECPublicKeyParameters publicKey)
    {
        final X9ECParameters curveParams = X962NamedCurves.getByName("prime256v1");
        final ECCurve.Fp curve = (ECCurve.Fp) curveParams.getCurve();

        final BigInteger base = curve.getQ();
        final ECPoint peerPoint = publicKey.getQ();

        // The peer's affine coordinates are checked again with validatePoint, which rejects a
        // point that is not on this curve before the private scalar is applied.
        final BigInteger peerX = peerPoint.getAffineXCoord().toBigInteger();
        final BigInteger peerY = peerPoint.getAffineYCoord().toBigInteger();

        final ECPoint peerKey = curve.validatePoint(peerX, peerY);
        // normalize converts the point to affine form so the encoded X coordinate is the same for
        // equal points.
        final ECPoint sharedPoint = peerKey.multiply(privateKey.getD()).normalize();

        // Only the X coordinate is digested; the digest output must be at least 16 bytes for the
        // copy below.
        final CryptoResult digest = AppHelpers.digest((byte) 3, AppHelpers.encodePointX(sharedPoint));

        final byte[] sharedSecret = new byte[16];
        System.arraycopy(digest.getOutput(), 0, sharedSecret, 0, 16);

        return sharedSecret;
    }

    public static byte[] transform(final boolean encrypt, final byte[] iv, final byte[] key, final byte[] payload)
    {
        // AppHelpers takes iv, payload, key in that order, unlike this method's iv, key, payload;
        // swapping them here would use the payload as the key.
        return (encrypt
                ? AppHelpers.encrypt((byte) 3, (byte) 3, iv, payload, key)
                : AppHelpers.decrypt((byte) 3, (byte) 3, iv, payload, key)).getOutput();
    }

    public static byte[] processCipher(
            final boolean encrypt, final byte[] keyMaterial, final byte[] data, final byte[] iv)
            throws ErrorCodeException
    {
        try
        {
            final AESEngine engine = new AESEngine();
            final KeyParameter keyParam = new KeyParameter(keyMaterial);

            // Without an IV the cipher is initialised with the key alone.
            CipherParameters params = iv != null ? new ParametersWithIV(keyParam, iv) : keyParam;

            final CBCBlockCipher cbcCipher = new CBCBlockCipher(engine);
            // PaddedBufferedBlockCipher uses PKCS7 padding by default, so encryption adds 1 to 16
            // bytes and decryption strips them; a 20-byte input encrypts to 32 bytes.
            final BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(cbcCipher);

            cipher.init(encrypt, params);

            // getOutputSize gives an upper bound, so the real length is tracked in offset and the
            // array is trimmed after doFinal.
            final byte[] output = new byte[cipher.getOutputSize(data.length)];
            int offset = 0;

            for (int i = 0; i < data.length; i++)
            {
                // Bytes are fed one at a time; processByte returns how many bytes it wrote, which
                // is zero until a block can be released.
                offset += cipher.processByte(data[i], output, offset);
            }

            // doFinal flushes the last block, adding padding on encryption or checking and
            // removing it on decryption, where a bad pad throws.
            final int finalLength = offset + cipher.doFinal(output, offset);
            final byte[] result = new byte[finalLength];
            System.arraycopy(output, 0, result, 0, finalLength);

            return result;
        }
        catch (final Exception ex)
        {
            // Any failure, such as a key that is not 16, 24 or 32 bytes or a corrupt pad, becomes
            // error code -4501, whose message is "Internal error".
            throw new ErrorCodeException(-4501, ex);
        }
    }

}
