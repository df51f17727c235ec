/*
 * Checks the app's crypto helpers against the JCE and against each other: AES-CBC with PKCS5
 * padding, PBKDF2 with HMAC-SHA256, and EC Diffie-Hellman on Bouncy Castle keys. jcePbkdf2 is the
 * reference that each PBKDF2 path must equal. It takes the length in bytes and multiplies it by 8,
 * because PBEKeySpec counts bits.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.junit.Test;

public class CryptoPrimitivesTest {

	private static byte[] jcePbkdf2(String password, byte[] salt, int iterations, int bytes) throws Exception {
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, bytes * 8)).getEncoded();
	}

	@Test
	public void aesCbcMatchesJce() throws Exception {
		byte[] key = AppHelpers.fromHex("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F");
		byte[] data = "lg\u00a7en\u00a70".getBytes(StandardCharsets.UTF_8);
		Cipher jce = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The JCE reference uses an all-zero 16-byte IV. The helper below passes null for the IV
		// yet must give the same ciphertext, so it must fall back to the same IV.
		jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		byte[] expected = jce.doFinal(data);

		// With the byte arguments 3 and 3 the helper must return code 0 and output byte-equal to
		// the JCE's AES-CBC result.
		CryptoResult encrypted = AppHelpers.encrypt((byte) 3, (byte) 3, key, null, data);
		assertEquals(0, encrypted.getReturnCode());
		assertArrayEquals(expected, encrypted.getOutput());
		assertArrayEquals(data, AppHelpers.decrypt((byte) 3, (byte) 3, key, null, expected).getOutput());
		// processCipher is handed the same zero IV explicitly and must agree with both of the
		// other paths.
		assertArrayEquals(expected, CryptoUtils.processCipher(true, key, data, new byte[16]));
		// a wrong key fails with a code instead of an exception
		assertEquals(-4501, AppHelpers.decrypt((byte) 3, (byte) 3, new byte[32], null, expected).getReturnCode());
	}

	@Test
	public void pbkdf2MatchesJce() throws Exception {
		byte[] salt = AppHelpers.fromHex("AAE43791BA660FBFA9F79B8B51027D72");
		// Uses 320 iterations and 32 bytes, the same parameters as the legacy store key derivation
		// in the migration test.
		byte[] expected = jcePbkdf2("secret", salt, 320, 32);
		assertArrayEquals(expected, AppHelpers.pbkdf2((byte) 3, "secret".getBytes(StandardCharsets.UTF_8), salt, 320, 32).getOutput());
		assertArrayEquals(expected, Pbkdf2.deriveKey("secret".getBytes(StandardCharsets.UTF_8), salt, 320, 32));
		assertArrayEquals(expected, new PbkdfKeyDeriver().derive("secret".getBytes(StandardCharsets.UTF_8), salt, 320, 32));
		// the "web digest" hash and its constant for empty input are PBKDF2(input, "0", 1024, 16)
		assertArrayEquals(jcePbkdf2("1234", "0".getBytes(), 1024, 16), CryptoUtils.hashInput("1234", true));
		assertArrayEquals(jcePbkdf2("", "0".getBytes(), 1024, 16), CryptoUtils.hashInput("", true));
	}

	@Test
	public void ecdhGivesTheSameSecretOnBothSides() {
		AsymmetricCipherKeyPair a = CryptoUtils.createKeyPair();
		AsymmetricCipherKeyPair b = CryptoUtils.createKeyPair();
		byte[] ab = CryptoUtils.computeSharedSecret((ECPrivateKeyParameters) a.getPrivate(), (ECPublicKeyParameters) b.getPublic());
		byte[] ba = CryptoUtils.computeSharedSecret((ECPrivateKeyParameters) b.getPrivate(), (ECPublicKeyParameters) a.getPublic());
		// Each side combines its own private key with the other's public key, and both must arrive
		// at the same 16-byte secret.
		assertEquals(16, ab.length);
		assertArrayEquals(ab, ba);
	}
}
