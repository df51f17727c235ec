package unnamed;

/**
 * The password state of a token: the fixed header (from the token's static data) and the state
 * that changes with each check (stored with the token's dynamic data). PasswordCrypto reads and
 * changes its fields; createContext and encode convert it from and to bytes.
 *
 * Header bytes (37): version, strict, noRepeats, checkMode, attemptLimit, lockout, minLength,
 * maxLength, iterations (2 bytes, big-endian), iterationExponent, keyBytes (16), seed (10 ASCII).
 * State bytes (73): mode, status, attemptsLeft, useSalt, passwordSet, checkBytes (4), hashA, hashB,
 * hashC, hashD (16 each).
 */
public final class CryptoContext {

	/** Return code for header or state bytes of the wrong length. */
	private static final int INVALID_DATA = -4031;

	private static final int HEADER_LENGTH = 37;
	private static final int STATE_LENGTH = 73;

	public static final class Header {
		public byte version;
		public boolean strict;
		public boolean noRepeats;
		public byte checkMode;
		public byte attemptLimit;
		public byte lockout;
		public int minLength;
		public int maxLength;
		public int iterations;
		public int iterationExponent;
		public byte[] keyBytes = new byte[16];
		public String seed;
	}

	public static final class State {
		public byte mode;
		public byte status;
		public byte attemptsLeft;
		public boolean useSalt;
		public boolean passwordSet;
		public byte[] checkBytes = new byte[4];
		public byte[] hashA = new byte[16];
		public byte[] hashB = new byte[16];
		public byte[] hashC = new byte[16];
		public byte[] hashD = new byte[16];
	}

	public final Header header = new Header();
	public final State state = new State();

	/** False once the token is locked for good (status 2) or the header is incomplete. */
	public final boolean isValid() {
		return state.status != 2 && header.keyBytes != null && header.keyBytes.length >= 11
				&& header.seed != null && header.seed.length() == 10;
	}

	/** Overwrites the secrets with zeros. */
	public final void wipe() {
		java.util.Arrays.fill(state.checkBytes, (byte) 0);
		java.util.Arrays.fill(state.hashA, (byte) 0);
		java.util.Arrays.fill(state.hashB, (byte) 0);
		java.util.Arrays.fill(state.hashC, (byte) 0);
		java.util.Arrays.fill(state.hashD, (byte) 0);
	}

	/** Reads a context from the state bytes and the header bytes. */
	public static CryptoContext createContext(final byte[] localState, final byte[] headerBytes) throws CryptoException {
		if (localState == null || headerBytes == null || localState.length != STATE_LENGTH || headerBytes.length != HEADER_LENGTH) {
			throw new CryptoException(INVALID_DATA);
		}
		final CryptoContext ctx = new CryptoContext();
		final Header h = ctx.header;
		h.version = headerBytes[0];
		h.strict = headerBytes[1] != 0;
		h.noRepeats = headerBytes[2] != 0;
		h.checkMode = headerBytes[3];
		h.attemptLimit = headerBytes[4];
		h.lockout = headerBytes[5];
		h.minLength = headerBytes[6] & 0xFF;
		h.maxLength = headerBytes[7] & 0xFF;
		h.iterations = ((headerBytes[8] & 0xFF) << 8) | (headerBytes[9] & 0xFF);
		h.iterationExponent = headerBytes[10] & 0xFF;
		System.arraycopy(headerBytes, 11, h.keyBytes, 0, 16);
		h.seed = new String(headerBytes, 27, 10, java.nio.charset.StandardCharsets.US_ASCII);

		final State s = ctx.state;
		s.mode = localState[0];
		s.status = localState[1];
		s.attemptsLeft = localState[2];
		s.useSalt = localState[3] != 0;
		s.passwordSet = localState[4] != 0;
		System.arraycopy(localState, 5, s.checkBytes, 0, 4);
		System.arraycopy(localState, 9, s.hashA, 0, 16);
		System.arraycopy(localState, 25, s.hashB, 0, 16);
		System.arraycopy(localState, 41, s.hashC, 0, 16);
		System.arraycopy(localState, 57, s.hashD, 0, 16);
		return ctx;
	}

	/** The state bytes of the context (the header does not change). */
	public static byte[] encode(final CryptoContext ctx) {
		final State s = ctx.state;
		final byte[] out = new byte[STATE_LENGTH];
		out[0] = s.mode;
		out[1] = s.status;
		out[2] = s.attemptsLeft;
		out[3] = (byte) (s.useSalt ? 1 : 0);
		out[4] = (byte) (s.passwordSet ? 1 : 0);
		System.arraycopy(s.checkBytes, 0, out, 5, 4);
		System.arraycopy(s.hashA, 0, out, 9, 16);
		System.arraycopy(s.hashB, 0, out, 25, 16);
		System.arraycopy(s.hashC, 0, out, 41, 16);
		System.arraycopy(s.hashD, 0, out, 57, 16);
		return out;
	}
}
