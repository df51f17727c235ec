package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import java.util.Arrays;

import org.junit.Test;

public class PasswordCryptoTest {

	/** Header bytes as CryptoContext reads them: version 8, strict, no repeats, check mode 2, 3 attempts. */
	private static byte[] header() {
		byte[] h = new byte[37];
		byte[] fixed = { 8, 1, 1, 2, 3, 0, 4, 16, 0, 10, 0 };
		System.arraycopy(fixed, 0, h, 0, fixed.length);
		System.arraycopy(AppHelpers.fromHex("00112233445566778899AABBCCDDEEFF"), 0, h, 11, 16);
		System.arraycopy("SEED012345".getBytes(), 0, h, 27, 10);
		return h;
	}

	@Test
	public void setVerifyAndChangePassword() {
		byte[] header = header();
		byte[] secret = AppHelpers.fromHex("0F0E0D0C0B0A09080706050403020100");

		// set: the password gives the key that wraps the token secret
		CryptoContext ctx = CryptoContext.createContext(new byte[73], header);
		ctx.state.mode = 4;
		ctx.state.passwordSet = true;
		ctx.state.attemptsLeft = 3;
		KeyResult set = PasswordCrypto.buildResult("2580", ctx, null);
		assertEquals(0, set.getReturnCode());
		System.arraycopy(AppHelpers.encrypt((byte) 3, (byte) 2, set.key, null, secret).getOutput(), 0, ctx.state.hashB, 0, 16);
		byte[] state = CryptoContext.encode(ctx);

		// verify: the right password opens the secret, a wrong one costs an attempt
		VerifyResult ok = PasswordCrypto.unlock(state, header, "2580", null);
		assertEquals(0, ok.getReturnCode());
		assertArrayEquals(set.key, ok.getKey());
		assertArrayEquals(secret, AppHelpers.decrypt((byte) 3, (byte) 2, ok.getKey(), null, ctx.state.hashB).getOutput());
		VerifyResult wrong = PasswordCrypto.unlock(state, header, "1111", null);
		assertEquals(-4029, wrong.getReturnCode());
		assertEquals(2, wrong.getAttempts());
		assertEquals(-4026, PasswordCrypto.unlock(state, header, "12", null).getReturnCode());

		// change: the secret is re-wrapped under the new password, the old one no longer opens it
		ChangeResult changed = PasswordCrypto.changePassword(state, header, "2580", "7391", null);
		assertEquals(0, changed.getReturnCode());
		assertEquals(-4028, PasswordCrypto.changePassword(state, header, "2580", "1234", null).getReturnCode());
		VerifyResult reopened = PasswordCrypto.unlock(changed.getEncoded(), header, "7391", null);
		assertEquals(0, reopened.getReturnCode());
		byte[] hashB = CryptoContext.createContext(changed.getEncoded(), header).state.hashB;
		assertArrayEquals(secret, AppHelpers.decrypt((byte) 3, (byte) 2, reopened.getKey(), null, hashB).getOutput());
		assertEquals(-4029, PasswordCrypto.unlock(changed.getEncoded(), header, "2580", null).getReturnCode());
	}

	/** The legacy mode 56 unwraps the stored secret with the password and wraps it again: two secrets stay two. */
	@Test
	public void theLegacyModeKeepsTheStoredSecret() {
		byte[][] opened = new byte[2][];
		for (int i = 0; i < 2; i++) {
			CryptoContext ctx = CryptoContext.createContext(new byte[73], header());
			ctx.state.mode = 56;
			ctx.state.hashB[0] = (byte) i;
			KeyResult set = PasswordCrypto.buildResult("2580", ctx, null);
			opened[i] = AppHelpers.decrypt((byte) 3, (byte) 2, set.key, null, ctx.state.hashB).getOutput();
		}
		assertFalse(Arrays.equals(opened[0], opened[1]));
	}

	/** Not strict, check mode 1: a reset state set up without a password opens without one. */
	@Test
	public void aResetStateSetUpWithoutPasswordOpensWithoutOne() {
		byte[] header = header();
		header[1] = 0;
		header[3] = 1;
		assertEquals(0, PasswordCrypto.buildResult(null, CryptoContext.createContext(new byte[73], header), null).getReturnCode());
		CryptoContext ctx = CryptoContext.createContext(new byte[73], header);
		KeyResult set = PasswordCrypto.buildResult("", ctx, null);
		VerifyResult ok = PasswordCrypto.unlock(CryptoContext.encode(ctx), header, "", null);
		assertEquals(0, ok.getReturnCode());
		assertArrayEquals(set.key, ok.getKey());
	}
}
