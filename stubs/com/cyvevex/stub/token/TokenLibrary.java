package com.cyvevex.stub.token;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the maker's token library (token blob decoding, activation, OTP / challenge
 * response / signature generation), which cannot be had. It works on a format of this project's own
 * design, shared by the app (through unnamed.AppHelpers) and by the stand-in activation
 * server, so the server checks what the app computes.
 *
 * <p>Static vector (56 bytes, the configured "staticVector"; short layout, version 7):
 * <pre>
 *  0    0x5A marker           1  version (7)          2..4  serial prefix, 3 ASCII chars
 *  5    category              6  code format: 0 decimal activation code, 1 hex ("alternate")
 *  7    activation-code length (20 decimal, 16 hex)
 *  8    flags: bit0 password required
 *  9    password min length   10 password max length  11 wrong-password tries before the lock
 *  12   number of crypto applications (1..3)
 *  13.. 8 bytes per application: index, kind (0 response, 1 challenge/response, 2 signature),
 *       time based (1) or event based (0), OTP digits, time step (s), data-field count,
 *       field min length, field max length
 *  37..52 token seed (16 bytes)      53 vendor id      54..55 zero
 * </pre>
 * Serial number: the 3-char prefix + 7 digits. Activation code core = first 8 bytes of
 * HMAC-SHA256(seed, "AC" + serial), typed as 20 decimal digits (or 16 hex chars). The token key =
 * HMAC-SHA256(seed, "KEY" + serial + core). Full activation data (XFAD, 142 hex chars) = static
 * vector hex + the 7 serial digits each preceded by '0' + 16 hex chars of the core, XOR the first
 * 8 bytes of SHA-256(activation password + serial) when an activation password is set.
 *
 * <p>Dynamic vector (64 bytes, written on activation, kept by the app beside the static vector):
 * <pre>
 *  0    0x44 marker   1 version (7)   2..11 serial (10 ASCII chars)   12 flags: bit0 activated,
 *  bit1 locked after wrong passwords   13 tries left   14..17 event counter (big endian)
 *  18..49 token key XOR HMAC-SHA256(PBKDF2(password, serial), "WRAP")
 *  50..53 first 4 bytes of HMAC-SHA256(PBKDF2(password, serial), "CHECK")   54..63 zero
 * </pre>
 * OTP = HMAC-SHA256(token key, index byte + 8-byte moving factor + each data field followed by a
 * 0 byte), dynamically truncated (RFC 4226 style) to the application's digits. The moving factor is
 * the time step number (time based) or the event counter (event based; incremented after use).
 *
 * <p>Return codes (as the app's callers test them): 0 ok; -4025 password missing; -4026 too short;
 * -4027 too long; -4028 too weak (one character repeated); -4029 wrong password, tries left;
 * -4030 wrong password, token now locked (or already locked); -4017 activation data missing; -4018
 * wrong length; -4019 wrong format; -4020 wrong serial number; -4021 wrong activation code or
 * activation password; -4022 unknown crypto application; -4023 bad vector; -4024 data field count
 * or length wrong.
 */
public final class TokenLibrary {

	public static final int SV_LENGTH = 56;
	public static final int DV_LENGTH = 64;

	private TokenLibrary() {
	}

	// ---------------------------------------------------------------- vectors

	/** A crypto application of the static vector (8 bytes there). */
	public static final class App {
		public final int index, kind, digits, timeStep, fieldCount, minLength, maxLength;
		public final boolean timeBased;

		/**
		 * @param index crypto application index (1..255), @param kind 0 response only, 1 challenge /
		 * response, 2 signature, @param timeBased time (true) or event (false) based, @param digits
		 * OTP digits (4..10), @param timeStep seconds per step (time based), @param fieldCount data
		 * fields (0..8), @param minLength / @param maxLength length limits of each data field.
		 */
		public App(int index, int kind, boolean timeBased, int digits, int timeStep, int fieldCount, int minLength, int maxLength) {
			this.index = index;
			this.kind = kind;
			this.timeBased = timeBased;
			this.digits = digits;
			this.timeStep = timeStep;
			this.fieldCount = fieldCount;
			this.minLength = minLength;
			this.maxLength = maxLength;
		}
	}

	/** What a static vector (and an optional dynamic vector) holds. */
	public static final class Token {
		public int status;
		public int version, category, codeFormat, codeLength, passwordMin, passwordMax, tryLimit, vendor;
		public boolean passwordRequired;
		public String prefix;
		public byte[] seed;
		public App[] apps;
		/** From the dynamic vector; serial is the prefix alone, the others 0/false, without one. */
		public String serial;
		public boolean activated, locked;
		public int triesLeft, counter;
	}

	/**
	 * Builds a static vector (56 bytes) for the token template the app is configured with.
	 *
	 * @param prefix 3 ASCII characters every serial number starts with
	 * @param seed 16 bytes of token seed (shared by app configuration and server)
	 * @param hexCode true: activation codes are 16 hex characters, false: 20 decimal digits
	 * @param passwordRequired whether the token is protected by a password
	 * @param passwordMin / passwordMax password length limits; tryLimit wrong tries before the lock
	 * @param apps 1..3 crypto applications
	 */
	public static byte[] makeStaticVector(String prefix, byte[] seed, boolean hexCode, boolean passwordRequired, int passwordMin,
			int passwordMax, int tryLimit, App... apps) {
		if (prefix == null || prefix.length() != 3 || seed == null || seed.length != 16 || apps.length < 1 || apps.length > 3) {
			throw new IllegalArgumentException("prefix of 3 chars, 16-byte seed and 1..3 applications needed");
		}
		byte[] sv = new byte[SV_LENGTH];
		sv[0] = 0x5A;
		sv[1] = 7;
		System.arraycopy(prefix.getBytes(StandardCharsets.US_ASCII), 0, sv, 2, 3);
		sv[6] = (byte) (hexCode ? 1 : 0);
		sv[7] = (byte) (hexCode ? 16 : 20);
		sv[8] = (byte) (passwordRequired ? 1 : 0);
		sv[9] = (byte) passwordMin;
		sv[10] = (byte) passwordMax;
		sv[11] = (byte) tryLimit;
		sv[12] = (byte) apps.length;
		for (int i = 0; i < apps.length; i++) {
			App a = apps[i];
			int o = 13 + 8 * i;
			sv[o] = (byte) a.index;
			sv[o + 1] = (byte) a.kind;
			sv[o + 2] = (byte) (a.timeBased ? 1 : 0);
			sv[o + 3] = (byte) a.digits;
			sv[o + 4] = (byte) a.timeStep;
			sv[o + 5] = (byte) a.fieldCount;
			sv[o + 6] = (byte) a.minLength;
			sv[o + 7] = (byte) a.maxLength;
		}
		System.arraycopy(seed, 0, sv, 37, 16);
		return sv;
	}

	/**
	 * Decodes a static vector and, when not null, the dynamic vector written by an activation.
	 * Token.status is 0, or -4023 when a vector is malformed (the other fields are then unset).
	 */
	public static Token decode(byte[] sv, byte[] dv) {
		Token t = new Token();
		if (sv == null || sv.length < SV_LENGTH || sv[0] != 0x5A || sv[12] < 1 || sv[12] > 3
				|| (dv != null && (dv.length != DV_LENGTH || dv[0] != 0x44))) {
			t.status = -4023;
			return t;
		}
		t.version = sv[1];
		t.prefix = new String(sv, 2, 3, StandardCharsets.US_ASCII);
		t.category = sv[5];
		t.codeFormat = sv[6];
		t.codeLength = sv[7];
		t.passwordRequired = (sv[8] & 1) != 0;
		t.passwordMin = sv[9];
		t.passwordMax = sv[10];
		t.tryLimit = sv[11];
		t.apps = new App[sv[12]];
		for (int i = 0; i < t.apps.length; i++) {
			int o = 13 + 8 * i;
			t.apps[i] = new App(sv[o] & 0xFF, sv[o + 1], sv[o + 2] != 0, sv[o + 3], sv[o + 4] & 0xFF, sv[o + 5], sv[o + 6], sv[o + 7]);
		}
		t.seed = Arrays.copyOfRange(sv, 37, 53);
		t.vendor = sv[53];
		t.serial = t.prefix;
		if (dv != null) {
			t.serial = new String(dv, 2, 10, StandardCharsets.US_ASCII);
			t.activated = (dv[12] & 1) != 0;
			t.locked = (dv[12] & 2) != 0;
			t.triesLeft = dv[13];
			t.counter = ((dv[14] & 0xFF) << 24) | ((dv[15] & 0xFF) << 16) | ((dv[16] & 0xFF) << 8) | (dv[17] & 0xFF);
		}
		return t;
	}

	// ---------------------------------------------------------------- server side: activation data

	/**
	 * The activation code of a serial number (server side; the app checks a typed code against it).
	 *
	 * @param sv static vector, @param serial full serial (prefix + 7 digits)
	 * @return 20 decimal digits, or 16 upper-case hex characters for a hex-code static vector
	 */
	public static String activationCode(byte[] sv, String serial) {
		Token t = decode(sv, null);
		byte[] core = codeCore(t.seed, serial);
		if (t.codeFormat == 1) {
			return hex(core);
		}
		String digits = new BigInteger(1, core).toString();
		while (digits.length() < 20) {
			digits = "0" + digits;
		}
		return digits;
	}

	/**
	 * Full activation data (XFAD, 142 hex characters) for a serial, as the server returns it.
	 *
	 * @param activationPassword null or empty when the activation needs no activation password
	 */
	public static String fullActivationData(byte[] sv, String serial, String activationPassword) {
		Token t = decode(sv, null);
		byte[] core = codeCore(t.seed, serial);
		xorPassword(core, activationPassword, serial);
		StringBuilder b = new StringBuilder(hex(sv));
		for (int i = 3; i < 10; i++) {
			b.append('0').append(serial.charAt(i));
		}
		return b.append(hex(core)).toString();
	}

	// ---------------------------------------------------------------- app side: activation

	/** Outcome of an activation: a return code, and the dynamic vector when it is 0. */
	public static final class Activation {
		public final int code;
		public final byte[] dynamicVector;

		Activation(int code, byte[] dynamicVector) {
			this.code = code;
			this.dynamicVector = dynamicVector;
		}
	}

	/**
	 * Activates from a serial number and a typed activation code: checks the serial against the
	 * static vector's prefix, the code against the serial, the password against the static vector's
	 * rules, and writes a dynamic vector holding the token key wrapped under the password.
	 *
	 * @param serial the 7 digits, or the full 10-character serial
	 * @param password the token password (may be null / empty when not required)
	 */
	public static Activation activate(byte[] sv, String serial, String activationCode, String password) {
		Token t = decode(sv, null);
		if (t.status != 0) {
			return new Activation(t.status, null);
		}
		String full = fullSerial(t, serial);
		if (full == null) {
			return new Activation(-4020, null);
		}
		if (activationCode == null || !activationCode.equalsIgnoreCase(activationCode(sv, full))) {
			return new Activation(-4021, null);
		}
		return newDynamicVector(t, full, codeCore(t.seed, full), password, true);
	}

	/**
	 * Activates from full activation data (XFAD) made by {@link #fullActivationData}: the static
	 * vector inside must decode, and the code core, recovered with the activation password, must
	 * match the serial.
	 */
	public static Activation activateFromData(String xfad, String activationPassword, String password) {
		return activateFromData(xfad, activationPassword, password, true);
	}

	private static Activation activateFromData(String xfad, String activationPassword, String password, boolean rules) {
		if (xfad == null) {
			return new Activation(-4017, null);
		}
		if (xfad.length() != 2 * SV_LENGTH + 30) {
			return new Activation(-4018, null);
		}
		byte[] sv;
		try {
			sv = unhex(xfad.substring(0, 2 * SV_LENGTH));
		} catch (RuntimeException ex) {
			return new Activation(-4019, null);
		}
		Token t = decode(sv, null);
		if (t.status != 0) {
			return new Activation(t.status, null);
		}
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			digits.append(xfad.charAt(2 * SV_LENGTH + 2 * i + 1));
		}
		String full = fullSerial(t, digits.toString());
		if (full == null) {
			return new Activation(-4020, null);
		}
		byte[] core = unhex(xfad.substring(2 * SV_LENGTH + 14));
		xorPassword(core, activationPassword, full);
		if (!MessageDigest.isEqual(core, codeCore(t.seed, full))) {
			return new Activation(-4021, null);
		}
		return newDynamicVector(t, full, core, password, rules);
	}

	// ---------------------------------------------------------------- OTP, response, signature

	/** Outcome of a generation: a return code, the OTP, and the dynamic vector to keep. */
	public static final class Otp {
		public final int code;
		public final String value;
		public final byte[] dynamicVector;
		public final int triesLeft;

		Otp(int code, String value, byte[] dynamicVector, int triesLeft) {
			this.code = code;
			this.value = value;
			this.dynamicVector = dynamicVector;
			this.triesLeft = triesLeft;
		}
	}

	/**
	 * App side: unlocks the token key with the password and computes the OTP (no data fields),
	 * challenge response (one field) or signature (the fields) of crypto application appIndex.
	 * A wrong password costs one try (-4029) and locks the token at the last one (-4030); the
	 * returned dynamic vector (always set once the vectors decode) must be stored in any case.
	 *
	 * @param fields data fields, or null for none
	 * @param timeShift seconds added to the device clock (the server-time offset)
	 */
	public static Otp generate(byte[] sv, byte[] dv, String password, int appIndex, String[] fields, long timeShift) {
		long timeMillis = System.currentTimeMillis() + 1000L * timeShift;
		Token t = decode(sv, dv);
		if (t.status != 0 || dv == null) {
			return new Otp(t.status != 0 ? t.status : -4023, null, null, 0);
		}
		byte[] ndv = dv.clone();
		int unlocked = unlock(t, ndv, password);
		if (unlocked != 0) {
			return new Otp(unlocked, null, ndv, ndv[13]);
		}
		byte[] pwKey = passwordKey(password, t.serial);
		App app = app(t, appIndex);
		if (app == null) {
			return new Otp(-4022, null, ndv, t.tryLimit);
		}
		if (!fieldsFit(app, fields)) {
			return new Otp(-4024, null, ndv, t.tryLimit);
		}
		byte[] key = xor(Arrays.copyOfRange(dv, 18, 50), hmac(pwKey, bytes("WRAP")));
		long factor = app.timeBased ? timeMillis / 1000L / app.timeStep : t.counter;
		if (!app.timeBased) {
			int c = t.counter + 1;
			ndv[14] = (byte) (c >>> 24);
			ndv[15] = (byte) (c >>> 16);
			ndv[16] = (byte) (c >>> 8);
			ndv[17] = (byte) c;
		}
		return new Otp(0, otp(key, app, factor, fields), ndv, t.tryLimit);
	}

	/**
	 * Server side: the OTP / response / signature the token of this serial gives at a time step
	 * (time based) or an event counter (event based).
	 *
	 * @param movingFactor time step number (time / 1000 / step) or event counter
	 */
	public static String expected(byte[] sv, String serial, int appIndex, String[] fields, long movingFactor) {
		Token t = decode(sv, null);
		App app = app(t, appIndex);
		return otp(tokenKey(t.seed, serial, codeCore(t.seed, serial)), app, movingFactor, fields);
	}

	/**
	 * Server side: checks a value the app computed for the serial. Time based: accepts the time
	 * step of timeMillis and one step before or after. Event based: accepts counters
	 * fromCounter..fromCounter+9.
	 *
	 * @return the moving factor that matched (the next event counter to expect is this + 1), or -1
	 */
	public static long verify(byte[] sv, String serial, int appIndex, String[] fields, String value, long timeMillis, long fromCounter) {
		Token t = decode(sv, null);
		App app = app(t, appIndex);
		if (app == null || value == null || !fieldsFit(app, fields)) {
			return -1;
		}
		long first = app.timeBased ? timeMillis / 1000L / app.timeStep - 1 : fromCounter;
		long last = app.timeBased ? first + 2 : fromCounter + 9;
		for (long f = first; f <= last; f++) {
			if (value.equals(expected(sv, serial, appIndex, fields, f))) {
				return f;
			}
		}
		return -1;
	}

	/**
	 * Checks a password against the static vector's rules (not against the token): 0, -4025 missing
	 * (when required), -4026 too short, -4027 too long, -4028 one character repeated.
	 */
	public static int checkPasswordRules(byte[] sv, String password) {
		Token t = decode(sv, null);
		return t.status != 0 ? t.status : checkPasswordRulesOf(t, password);
	}

	/**
	 * App side: checks the password against the token without computing anything (same codes and
	 * tries as {@link #generate}); the returned dynamic vector must be stored.
	 */
	public static Otp checkPassword(byte[] sv, byte[] dv, String password) {
		Token t = decode(sv, dv);
		if (t.status != 0 || dv == null) {
			return new Otp(t.status != 0 ? t.status : -4023, null, null, 0);
		}
		byte[] ndv = dv.clone();
		int code = unlock(t, ndv, password);
		return new Otp(code, null, ndv, ndv[13]);
	}

	/**
	 * Rewraps the token key under a new password, after checking the old one like
	 * {@link #generate} does (same codes; the new password must pass {@link #checkPasswordRules}).
	 */
	public static Otp changePassword(byte[] sv, byte[] dv, String oldPassword, String newPassword) {
		Token t = decode(sv, dv);
		if (t.status != 0 || dv == null) {
			return new Otp(t.status != 0 ? t.status : -4023, null, null, 0);
		}
		byte[] ndv = dv.clone();
		int unlocked = unlock(t, ndv, oldPassword);
		if (unlocked == 0) {
			unlocked = checkPasswordRulesOf(t, newPassword);
		}
		if (unlocked != 0) {
			return new Otp(unlocked, null, ndv, ndv[13]);
		}
		wrap(ndv, xor(Arrays.copyOfRange(dv, 18, 50), hmac(passwordKey(oldPassword, t.serial), bytes("WRAP"))), newPassword, t.serial);
		return new Otp(0, null, ndv, t.tryLimit);
	}

	// ---------------------------------------------------------------- license and instance activation

	/**
	 * App side, license step of a multi-device activation: checks full activation data (no
	 * activation password) like {@link #activateFromData} and writes a dynamic vector whose key is
	 * not yet under a password; Otp.value is the device code to send to the server
	 * ({@link #deviceCode}). The instance step ({@link #activateInstance}) sets the password.
	 */
	public static Otp activateLicense(String xfad) {
		Activation a = activateFromData(xfad, null, null, false);
		if (a.code != 0) {
			return new Otp(a.code, null, null, 0);
		}
		Token t = decode(unhex(xfad.substring(0, 2 * SV_LENGTH)), a.dynamicVector);
		return new Otp(0, deviceCode(unhex(xfad.substring(0, 2 * SV_LENGTH)), t.serial), a.dynamicVector, t.tryLimit);
	}

	/** Server side: the device code a license activation of this serial answers with (8 digits). */
	public static String deviceCode(byte[] sv, String serial) {
		Token t = decode(sv, null);
		return digits(hmac(tokenKey(t.seed, serial, codeCore(t.seed, serial)), bytes("DEVICE")), 8);
	}

	/** Server side: the instance code the server puts in the instance activation message (8 digits). */
	public static String instanceCode(byte[] sv, String serial) {
		Token t = decode(sv, null);
		return digits(hmac(tokenKey(t.seed, serial, codeCore(t.seed, serial)), bytes("INSTANCE")), 8);
	}

	/**
	 * App side, instance step: checks the instance code against the license's token key and puts
	 * the key under the password (password rules apply). Codes: -4021 wrong instance code, -4025..
	 * -4028 password refused.
	 */
	public static Activation activateInstance(byte[] sv, byte[] dv, String instanceCode, String password) {
		Token t = decode(sv, dv);
		if (t.status != 0 || dv == null) {
			return new Activation(t.status != 0 ? t.status : -4023, null);
		}
		byte[] key = xor(Arrays.copyOfRange(dv, 18, 50), hmac(passwordKey(null, t.serial), bytes("WRAP")));
		if (instanceCode == null || !instanceCode.equals(digits(hmac(key, bytes("INSTANCE")), 8))) {
			return new Activation(-4021, null);
		}
		int rule = checkPasswordRulesOf(t, password);
		if (rule != 0) {
			return new Activation(rule, null);
		}
		byte[] ndv = dv.clone();
		wrap(ndv, key, password, t.serial);
		return new Activation(0, ndv);
	}

	// ---------------------------------------------------------------- messages

	/** A server / secure-channel message (see {@link #makeMessage}). */
	public static final class Message {
		/** 0, -4201 not a message, -4202 check value wrong. */
		public int status;
		public int type;
		public String serial, content, notificationId;
		public boolean encrypted;
	}

	/**
	 * Message text: "type;serial;encrypted (0/1);content;notificationId;check", check = the first 4
	 * bytes of SHA-256 of everything before it, hex. type: 0 license activation (content = full
	 * activation data), 1 instance activation (content = instance code), 2 deactivation (content =
	 * the vendor id of the token), 3 transaction to sign (content = the crypto application index,
	 * then the data fields, joined by ','). No field may hold ';'.
	 */
	public static String makeMessage(int type, String serial, boolean encrypted, String content, String notificationId) {
		String body = type + ";" + serial + ";" + (encrypted ? 1 : 0) + ";" + content + ";" + (notificationId == null ? "" : notificationId);
		return body + ";" + hex(Arrays.copyOf(sha256(bytes(body)), 4));
	}

	/** Parses a text made by {@link #makeMessage}. */
	public static Message parseMessage(String text) {
		Message m = new Message();
		String[] f = text == null ? new String[0] : text.split(";", -1);
		if (f.length != 6) {
			m.status = -4201;
			return m;
		}
		String body = text.substring(0, text.lastIndexOf(';'));
		if (!hex(Arrays.copyOf(sha256(bytes(body)), 4)).equalsIgnoreCase(f[5])) {
			m.status = -4202;
			return m;
		}
		try {
			m.type = Integer.parseInt(f[0]);
		} catch (NumberFormatException ex) {
			m.status = -4201;
			return m;
		}
		m.serial = f[1];
		m.encrypted = "1".equals(f[2]);
		m.content = f[3];
		m.notificationId = f[4];
		return m;
	}

	/**
	 * Encrypts a text for a client that knows the secret (an activation password) and the salt (a
	 * registration id): hex of IV (16) + AES-128-CTR ciphertext + 8-byte HMAC-SHA256.
	 */
	public static String seal(String secret, String salt, String text) {
		byte[] key = passwordKey(secret, salt);
		byte[] iv = random(16);
		byte[] ct = ctr(key, iv, bytes(text));
		byte[] out = Arrays.copyOf(iv, 16 + ct.length + 8);
		System.arraycopy(ct, 0, out, 16, ct.length);
		System.arraycopy(hmac(key, Arrays.copyOf(out, 16 + ct.length)), 0, out, 16 + ct.length, 8);
		return hex(out);
	}

	/** Decrypts what {@link #seal} made; null when secret, salt or text do not match. */
	public static String open(String secret, String salt, String sealed) {
		byte[] in;
		try {
			in = unhex(sealed);
		} catch (RuntimeException ex) {
			return null;
		}
		if (in.length < 24) {
			return null;
		}
		byte[] key = passwordKey(secret, salt);
		byte[] mac = Arrays.copyOf(hmac(key, Arrays.copyOf(in, in.length - 8)), 8);
		if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(in, in.length - 8, in.length))) {
			return null;
		}
		return new String(ctr(key, Arrays.copyOf(in, 16), Arrays.copyOfRange(in, 16, in.length - 8)), StandardCharsets.UTF_8);
	}

	/**
	 * Opens a secure-channel message sealed for the token of a serial (see {@link #seal}; the secret comes
	 * from the token seed and the serial, so no PIN is needed); null when it was made for another token.
	 */
	public static String openForToken(byte[] sv, String serial, String sealed) {
		return open(channelSecret(sv, serial), serial, sealed);
	}

	/** Server side of {@link #openForToken}: seals a secure-channel message text for the token of a serial. */
	public static String sealForToken(byte[] sv, String serial, String text) {
		return seal(channelSecret(sv, serial), serial, text);
	}

	private static String channelSecret(byte[] sv, String serial) {
		return hex(hmac(decode(sv, null).seed, bytes("CHANNEL" + serial)));
	}

	/** Random bytes (e.g. a fresh token seed). */
	public static byte[] random(int n) {
		byte[] b = new byte[n];
		new SecureRandom().nextBytes(b);
		return b;
	}

	/** Upper-case hex text of bytes. */
	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}

	/** Bytes of hex text (throws on odd length or non-hex characters). */
	public static byte[] unhex(String h) {
		if (h.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(h.charAt(2 * i), 16), lo = Character.digit(h.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex");
			}
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	// ---------------------------------------------------------------- internals

	private static Activation newDynamicVector(Token t, String serial, byte[] core, String password, boolean rules) {
		int rule = rules ? checkPasswordRulesOf(t, password) : 0;
		if (rule != 0) {
			return new Activation(rule, null);
		}
		byte[] dv = new byte[DV_LENGTH];
		dv[0] = 0x44;
		dv[1] = 7;
		System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, dv, 2, 10);
		dv[12] = 1;
		dv[13] = (byte) t.tryLimit;
		wrap(dv, tokenKey(t.seed, serial, core), password, serial);
		return new Activation(0, dv);
	}

	private static int checkPasswordRulesOf(Token t, String password) {
		if (password == null || password.length() == 0) {
			return t.passwordRequired ? -4025 : 0;
		}
		if (password.length() < t.passwordMin) {
			return -4026;
		}
		if (password.length() > t.passwordMax) {
			return -4027;
		}
		if (password.length() > 1 && password.chars().distinct().count() == 1) {
			return -4028;
		}
		return 0;
	}

	// checks the password against the dynamic vector ndv and updates its tries / lock in place; a
	// missing password costs no try
	private static int unlock(Token t, byte[] ndv, String password) {
		if (t.locked) {
			return -4030;
		}
		if (t.passwordRequired && (password == null || password.length() == 0)) {
			return -4025;
		}
		byte[] pwKey = passwordKey(password, t.serial);
		if (!MessageDigest.isEqual(Arrays.copyOf(hmac(pwKey, bytes("CHECK")), 4), Arrays.copyOfRange(ndv, 50, 54))) {
			int left = t.triesLeft - 1;
			ndv[13] = (byte) Math.max(left, 0);
			if (left <= 0) {
				ndv[12] |= 2;
				return -4030;
			}
			return -4029;
		}
		ndv[13] = (byte) t.tryLimit;
		return 0;
	}

	private static void wrap(byte[] dv, byte[] key, String password, String serial) {
		byte[] pwKey = passwordKey(password, serial);
		System.arraycopy(xor(key, hmac(pwKey, bytes("WRAP"))), 0, dv, 18, 32);
		System.arraycopy(hmac(pwKey, bytes("CHECK")), 0, dv, 50, 4);
	}

	private static String fullSerial(Token t, String serial) {
		if (serial == null) {
			return null;
		}
		String full = serial.length() == 7 ? t.prefix + serial : serial;
		if (full.length() != 10 || !full.startsWith(t.prefix)) {
			return null;
		}
		for (int i = 3; i < 10; i++) {
			if (!Character.isDigit(full.charAt(i))) {
				return null;
			}
		}
		return full;
	}

	private static App app(Token t, int index) {
		if (t.apps == null) {
			return null;
		}
		for (App a : t.apps) {
			if (a.index == index) {
				return a;
			}
		}
		return null;
	}

	private static boolean fieldsFit(App app, String[] fields) {
		int n = fields == null ? 0 : fields.length;
		if (n > app.fieldCount) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			if (fields[i] == null || fields[i].length() < app.minLength || fields[i].length() > app.maxLength) {
				return false;
			}
		}
		return true;
	}

	private static String otp(byte[] key, App app, long factor, String[] fields) {
		StringBuilder in = new StringBuilder();
		byte[] head = new byte[9];
		head[0] = (byte) app.index;
		for (int i = 0; i < 8; i++) {
			head[1 + i] = (byte) (factor >>> (56 - 8 * i));
		}
		byte[] msg = head;
		if (fields != null) {
			for (String f : fields) {
				in.append(f).append('\0');
			}
			byte[] tail = bytes(in.toString());
			msg = Arrays.copyOf(head, head.length + tail.length);
			System.arraycopy(tail, 0, msg, head.length, tail.length);
		}
		byte[] h = hmac(key, msg);
		int o = h[h.length - 1] & 0x0F;
		long bin = ((h[o] & 0x7FL) << 24) | ((h[o + 1] & 0xFFL) << 16) | ((h[o + 2] & 0xFFL) << 8) | (h[o + 3] & 0xFFL);
		String s = Long.toString(bin % BigInteger.TEN.pow(Math.min(app.digits, 9)).longValue());
		while (s.length() < app.digits) {
			s = "0" + s;
		}
		return s;
	}

	private static String digits(byte[] h, int n) {
		String d = new BigInteger(1, h).toString();
		return d.substring(d.length() - n);
	}

	private static byte[] ctr(byte[] key, byte[] iv, byte[] data) {
		try {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"), new javax.crypto.spec.IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] codeCore(byte[] seed, String serial) {
		return Arrays.copyOf(hmac(seed, bytes("AC" + serial)), 8);
	}

	private static byte[] tokenKey(byte[] seed, String serial, byte[] core) {
		byte[] s = bytes("KEY" + serial);
		byte[] m = Arrays.copyOf(s, s.length + core.length);
		System.arraycopy(core, 0, m, s.length, core.length);
		return hmac(seed, m);
	}

	private static void xorPassword(byte[] core, String activationPassword, String serial) {
		if (activationPassword != null && activationPassword.length() > 0) {
			byte[] p = sha256(bytes(activationPassword + serial));
			for (int i = 0; i < core.length; i++) {
				core[i] ^= p[i];
			}
		}
	}

	private static byte[] passwordKey(String password, String serial) {
		// PBKDF2-HMAC-SHA256, 1000 rounds, one 32-byte block
		byte[] pw = bytes(password == null ? "" : password);
		byte[] salt = bytes(serial);
		byte[] u = hmac(pw.length == 0 ? new byte[1] : pw, concatIndex(salt));
		byte[] out = u.clone();
		for (int i = 1; i < 1000; i++) {
			u = hmac(pw.length == 0 ? new byte[1] : pw, u);
			for (int j = 0; j < out.length; j++) {
				out[j] ^= u[j];
			}
		}
		return out;
	}

	private static byte[] concatIndex(byte[] salt) {
		byte[] m = Arrays.copyOf(salt, salt.length + 4);
		m[m.length - 1] = 1;
		return m;
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	private static byte[] hmac(byte[] key, byte[] msg) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(msg);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] sha256(byte[] b) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(b);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
