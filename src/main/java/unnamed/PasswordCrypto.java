package unnamed;


import java.io.ByteArrayOutputStream;

public final class PasswordCrypto {
    /**
     * Appended after the password and ten seed bytes in buildKeyMaterial; its length sets part of
     * that buffer's size.
     */
    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    protected static KeyResult buildResult(String password, CryptoContext ctx, String sharedSecret) {
        String pwd;
        KeyResult rv;
        boolean resetStates = ctx.state.mode == (byte) 56 || ctx.state.mode <= (byte) 0;
        if (!ctx.header.strict && AppHelpers.isNullOrEmpty(password)) {
            if (resetStates) {
                pwd = toHexKey(ctx);
            } else {
                pwd = hashFromHeader(ctx);
            }
        } else {
            int err = checkLength(password, ctx);
            if (err != 0) {
                return new KeyResult(err, null);
            }
            pwd = password;
        }
        if (ctx.header.strict && ctx.header.noRepeats && isPatterned(pwd)) {
            rv = new KeyResult(-4028, null);
        } else {
            storeCheckBytes(pwd, ctx);
            byte[] key1 = new byte[16];
            // A shared secret only salts the derivation for header versions above 7; deriveKey
            // reads this flag.
            if (!AppHelpers.isNullOrEmpty(sharedSecret) && ctx.header.version > (byte) 7) {
                ctx.state.useSalt = true;
            }
            // key1 is still all zero, so updateState treats it as unset and writes the derived key
            // into it.
            updateState(ctx, password, pwd, key1, sharedSecret);
            rv = new KeyResult(0, key1);
        }
        return rv;
    }

    /**
     * Concatenates the hex of key bytes 0, 2, 4, 6, 8 and 10 without padding, so 0x0A then 0x1F
     * give "a1f"; needs at least eleven key bytes.
     */
    private static String toHexKey(CryptoContext ctx) {
        byte[] key = ctx.header.keyBytes;
        return Integer.toHexString(key[0] & 255) + Integer.toHexString(key[2] & 255) + Integer.toHexString(key[4] & 255) + Integer.toHexString(key[6] & 255) + Integer.toHexString(key[8] & 255) + Integer.toHexString(key[10] & 255);
    }

    /**
     * Digests the six even-indexed key bytes followed by the first ten seed bytes and returns the
     * hex of that digest; a seed encoding to fewer than ten bytes makes the write throw.
     */
    public static String hashFromHeader(CryptoContext ctx) {
        byte[] key = ctx.header.keyBytes;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(key[0]);
        baos.write(key[2]);
        baos.write(key[4]);
        baos.write(key[6]);
        baos.write(key[8]);
        baos.write(key[10]);
        baos.write(ctx.header.seed.getBytes(), 0, 10);
        byte[] tempAdd = baos.toByteArray();
        byte[] hash = AppHelpers.digest((byte) 3, tempAdd).getOutput();
        String temp = AppHelpers.toHex(hash);
        baos.reset();
        AppHelpers.wipe(tempAdd);
        AppHelpers.wipe(hash);
        return temp;
    }

    /**
     * Returns 0 when the char count lies in minLength..maxLength inclusive, -4025 for null, -4026
     * if shorter and -4027 if longer.
     */
    private static int checkLength(String password, CryptoContext ctx) {
        if (password == null) {
            return -4025;
        }
        if (password.length() < ctx.header.minLength) {
            return -4026;
        }
        return password.length() > ctx.header.maxLength ? -4027 : 0;
    }

    /**
     * Reports whether every difference between neighbouring characters is the same, as in "1234"
     * or "aaaa"; null, empty, one- and two-character strings always count as patterned.
     */
    private static boolean isPatterned(String password) {
        if (AppHelpers.isNullOrEmpty(password)) {
            return true;
        }
        boolean premod = AppHelpers.isDigits(password);
        byte[] bytes = password.getBytes();
        int[] diff = new int[(password.length() - 1)];
        for (int i = 0; i < diff.length; i++) {
            diff[i] = bytes[i] - bytes[i + 1];
            // For all-digit input differences wrap into -4..5, so "8901" gives 8-9=-1, 9-0=9
            // becoming -1, and 0-1=-1, and counts as patterned.
            if (premod) {
                if (diff[i] > 5) {
                    diff[i] = diff[i] - 10;
                } else if (diff[i] <= -5) {
                    diff[i] = diff[i] + 10;
                }
            }
        }
        AppHelpers.wipe(bytes);
        for (int i2 = 0; i2 < diff.length - 1; i2++) {
            if (diff[i2] != diff[i2 + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overwrites the four stored check bytes that checkPassword later compares against.
     */
    private static void storeCheckBytes(String password, CryptoContext ctx) {
        System.arraycopy(computeCheckBytes(password, ctx), 0, ctx.state.checkBytes, 0, 4);
    }

    /**
     * checkMode 1 puts one digit from luhnChecksum in byte 0, checkMode 2 copies the first four
     * digest bytes of the password, and any other mode leaves all four bytes zero.
     */
    private static byte[] computeCheckBytes(String password, CryptoContext ctx) {
        boolean resetStates = ctx.state.mode == (byte) 56 || ctx.state.mode <= (byte) 0;
        byte[] checkBytes = new byte[4];
        if (ctx.header.checkMode == (byte) 1) {
            // In mode 56 or a non-positive mode the raw sum is taken mod 10; otherwise it is first
            // reduced mod 32, so a sum of 45 gives 5 in the first case but 13 % 10 = 3 in the
            // second.
            checkBytes[0] = (byte) (luhnChecksum(password, !resetStates) % 10);
        } else if (ctx.header.checkMode == (byte) 2) {
            byte[] bytes = password.getBytes();
            byte[] hash = AppHelpers.digest((byte) 1, bytes).getOutput();
            AppHelpers.wipe(bytes);
            System.arraycopy(hash, 0, checkBytes, 0, checkBytes.length);
        }
        return checkBytes;
    }

    private static int checksum(String password) {
        return luhnChecksum(password, true);
    }

    /**
     * Doubles the first, third, fifth and later odd-position digits from the left, subtracting 9
     * when a doubled value exceeds 9, and sums all; "59" gives 1+9=10. Non-digits are not rejected
     * and add their code minus 48.
     */
    private static int luhnChecksum(String password, boolean modulate) {
        int sum = 0;
        byte[] bytes = password.getBytes();
        boolean shouldDouble = true;
        for (int i = 0; i < bytes.length; i++) {
            int digit = bytes[i] - 48;
            if (shouldDouble) {
                digit <<= 1;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            shouldDouble = !shouldDouble;
        }
        if (modulate) {
            return sum % 32;
        }
        return sum;
    }

    /**
     * Fixes the hex constant that deriveKey mixes into the salt digest.
     */
    private static byte[] deriveBytes(String password, CryptoContext ctx, String sharedSecret) {
        return deriveKey(password, ctx, sharedSecret, "89C9A980ADCED2B0CC5EE94D645575F53BA0A8F0AD8A50935B8541694BA1A0ABE1BD68B487DA29610E76BECB82F9ACF67F7E8B4F4E2DA72904771888FA9A120A");
    }

    /**
     * Builds the PBKDF2 salt by digesting, in order, the shared secret (only when useSalt is set),
     * the seed, the header key bytes and the decoded keyHex, then runs PBKDF2 over the password's
     * bytes for a 16-byte result.
     */
    public static byte[] deriveKey(String password, CryptoContext ctx, String sharedSecret, String keyHex) {
        byte[] salt = (!ctx.state.useSalt || AppHelpers.isNullOrEmpty(sharedSecret) ? "" : sharedSecret).getBytes();
        byte[] tempAdd = ctx.header.seed.getBytes();
        byte[] keyBytes = ctx.header.keyBytes;
        byte[] key = AppHelpers.fromHex(keyHex);
        byte[] encrypt = new byte[((salt.length + tempAdd.length) + keyBytes.length + key.length)];
        System.arraycopy(salt, 0, encrypt, 0, salt.length);
        int destPos = 0 + salt.length;
        System.arraycopy(tempAdd, 0, encrypt, destPos, tempAdd.length);
        destPos += tempAdd.length;
        System.arraycopy(keyBytes, 0, encrypt, destPos, keyBytes.length);
        System.arraycopy(key, 0, encrypt, destPos + keyBytes.length, key.length);
        byte[] hash = AppHelpers.digest((byte) 3, encrypt).getOutput();
        // rounds = iterations * 10^iterationExponent, at least 1
        int rounds = ctx.header.iterations;
        // Iterations 5 with exponent 3 gives 5 * 10 * 10 * 10 = 5000 rounds.
        for (int i = 0; i < ctx.header.iterationExponent; i++) {
            rounds *= 10;
        }
        if (rounds == 0) {
            rounds = 1;
        }
        byte[] rv = AppHelpers.pbkdf2((byte) 3, password.getBytes(), hash, rounds, 16).getOutput();
        AppHelpers.wipe(key);
        AppHelpers.wipe(encrypt);
        AppHelpers.wipe(hash);
        return rv;
    }

    /**
     * Moves the slots from the context's mode to mode 4, in stages that run in order: mode 56
     * re-seals hashB under password material, modes 56 and non-positive rebuild hashA and hashB,
     * and modes 56 and below 3 rewrap through updateKeys. An all-zero key on entry ends up holding
     * the deriveBytes result, while a non-zero key is used as given and never written.
     */
    protected static void updateState(CryptoContext ctx, String password, String pwd, byte[] key, String sharedSecret) {
        byte mode = ctx.state.mode;
        boolean keyUnset = AppHelpers.isAllZero(key);
        // without a password the key is derived from the stored state
        boolean noPassword = keyUnset && AppHelpers.isNullOrEmpty(password);
        if (mode == 56 && keyUnset) {
            byte[] block = new byte[16];
            StringBuffer buffer = new StringBuffer(pwd);
            // Doubles pwd until it exceeds ten characters, so its first ten bytes can fill the
            // block; pwd must be non-empty for that ten-byte copy.
            for (int i = 1; i < 8; i++) {
                buffer.append(buffer.toString());
                if (buffer.length() > 10) {
                    break;
                }
            }
            byte[] repeatedBytes = buffer.toString().getBytes();
            System.arraycopy(repeatedBytes, 0, block, 0, 10);
            String seedTail = ctx.header.seed.substring(3);
            // A ten-character seed leaves a seven-character tail whose last six bytes fill block
            // positions 10 to 15, so the seed is expected to be ten characters.
            System.arraycopy(seedTail.getBytes(), 1, block, 10, seedTail.length() - 1);
            // Runs iterations + 1 passes under the header key bytes, so iterations 0 still
            // encrypts once.
            for (int i = 0; i <= ctx.header.iterations; i++) {
                block = AppHelpers.encrypt((byte) 2, (byte) 2, ctx.header.keyBytes, null, block).getOutput();
            }
            AppHelpers.wipe(repeatedBytes);
            byte[] material = buildKeyMaterial(pwd, ctx);
            // The block opens the old hashB into hashA, and hashB is then re-sealed under material
            // built from pwd, which the next stage opens.
            byte[] decrypted = AppHelpers.decrypt((byte) 1, (byte) 2, block, null, ctx.state.hashB).getOutput();
            System.arraycopy(decrypted, 0, ctx.state.hashA, 0, 16);
            System.arraycopy(AppHelpers.encrypt((byte) 1, (byte) 2, material, null, decrypted).getOutput(), 0, ctx.state.hashB, 0, 16);
            AppHelpers.wipe(decrypted);
            AppHelpers.wipe(block);
            AppHelpers.wipe(material);
        }
        // The first eight key bytes open hashB, and the full key re-seals the result into hashB,
        // with the plain value kept in hashA.
        if (mode == 56 || mode <= 0) {
            String source;
            if (noPassword) {
                source = hashFromHeader(ctx);
                storeCheckBytes(source, ctx);
            } else {
                source = password;
            }
            if (keyUnset) {
                byte[] material = buildKeyMaterial(pwd, ctx);
                System.arraycopy(material, 0, key, 0, material.length);
                AppHelpers.wipe(material);
            }
            byte[] firstHalf = ByteArrays.subArray(key, 0, 8);
            byte[] decrypted = AppHelpers.decrypt((byte) 1, (byte) 2, firstHalf, null, ctx.state.hashB).getOutput();
            AppHelpers.wipe(firstHalf);
            if (noPassword) {
                byte[] material = buildKeyMaterial(source, ctx);
                System.arraycopy(material, 0, key, 0, material.length);
                AppHelpers.wipe(material);
            }
            byte[] encrypted = AppHelpers.encrypt((byte) 3, (byte) 2, key, null, decrypted).getOutput();
            System.arraycopy(decrypted, 0, ctx.state.hashA, 0, 16);
            System.arraycopy(encrypted, 0, ctx.state.hashB, 0, 16);
            AppHelpers.wipe(decrypted);
            // The check digit is recomputed with the mod-32 reduction, matching what
            // computeCheckBytes gives once mode is 4.
            if (keyUnset && ctx.header.checkMode == 1) {
                byte[] checkBytes = new byte[4];
                checkBytes[0] = (byte) (checksum(source) % 10);
                System.arraycopy(checkBytes, 0, ctx.state.checkBytes, 0, 4);
            }
        }
        // Modes 56, 0 and below, 1 and 2 also rewrap hashB and hashD from buildKeyMaterial output
        // to the deriveBytes key.
        if ((mode == 56 || mode < 3) && keyUnset) {
            String source;
            if (noPassword) {
                source = hashFromHeader(ctx);
            } else {
                source = password;
            }
            byte[] material = buildKeyMaterial(source, ctx);
            byte[] derived = deriveBytes(source, ctx, sharedSecret);
            updateKeys(ctx, material, derived, false);
            AppHelpers.wipe(material);
            AppHelpers.wipe(derived);
        }
        // An unset key becomes deriveBytes of the password or of the header digest, the same value
        // used to seal hashB and hashD above.
        if (keyUnset) {
            byte[] derived = deriveBytes(noPassword ? hashFromHeader(ctx) : password, ctx, sharedSecret);
            System.arraycopy(derived, 0, key, 0, derived.length);
            AppHelpers.wipe(derived);
        }
        // A later call on the same context skips every stage except this key derivation.
        ctx.state.mode = 4;
    }

    /**
     * Digests the password, ten seed bytes and SALT iterations + 1 times and keeps the first 16
     * bytes; the copy uses the char count, so each character must encode to one byte.
     */
    private static byte[] buildKeyMaterial(String password, CryptoContext ctx) {
        byte[] key = new byte[((password.length() + 10) + SALT.length)];
        byte[] skey = password.getBytes();
        System.arraycopy(skey, 0, key, 0, password.length());
        int pos = 0 + password.length();
        System.arraycopy(ctx.header.seed.getBytes(), 0, key, pos, 10);
        System.arraycopy(SALT, 0, key, pos + 10, SALT.length);
        for (int k = 0; k < ctx.header.iterations + 1; k++) {
            key = AppHelpers.digest((byte) 3, key).getOutput();
        }
        byte[] hash = new byte[16];
        System.arraycopy(key, 0, hash, 0, hash.length);
        AppHelpers.wipe(key);
        AppHelpers.wipe(skey);
        return hash;
    }

    /**
     * An invalid context gives -4031, a CryptoException gives its own code, and any other
     * exception is logged and mapped to -4999.
     */
    public static VerifyResult unlock(byte[] localState, byte[] headerBytes, String password, String sharedSecret) {
        VerifyResult rv;
        try {
            CryptoContext ctx = CryptoContext.createContext(localState, headerBytes);
            if (ctx.isValid()) {
                rv = checkPassword(password, ctx, sharedSecret);
                ctx.wipe();
            } else {
                ctx.wipe();
                rv = new VerifyResult(-4031, ctx.state.status, CryptoContext.encode(ctx), 0, null);
            }
        } catch (CryptoException ex) {
            rv = new VerifyResult(ex.getCode());
        } catch (Exception ex2) {
            ErrorLog.logError("Unknown error", ex2);
            rv = new VerifyResult(-4999, ex2);
        }
        return rv;
    }

    protected static VerifyResult checkPassword(String password, CryptoContext ctx, String sharedSecret) {
        boolean resetStates = ctx.state.mode == (byte) 56 || ctx.state.mode <= (byte) 0;
        String cpwd;
        if (ctx.header.version <= (byte) 7 ? ctx.header.strict || !AppHelpers.isNullOrEmpty(password) : ctx.state.passwordSet) {
            int err = checkLength(password, ctx);
            if (err != 0) {
                return errorResult(err, ctx);
            }
            cpwd = password;
        } else {
            if (!AppHelpers.isNullOrEmpty(password)) {
                return errorResult(-4066, ctx);
            }
            if (resetStates) {
                cpwd = toHexKey(ctx);
            } else {
                cpwd = hashFromHeader(ctx);
            }
        }
        boolean correct = true;
        byte[] checkBytes = computeCheckBytes(cpwd, ctx);
        byte[] chkbyte = ctx.state.checkBytes;
        for (int i = 0; i < checkBytes.length; i++) {
            if (checkBytes[i] != chkbyte[i]) {
                correct = false;
                break;
            }
        }
        // A match restores attemptsLeft to the header limit, and a miss with attempts left
        // decrements it and returns -4029. At zero, lockout 0 wipes the context and returns -4030
        // with status 2; otherwise status 3 is set and a key is still derived.
        if (correct) {
            ctx.state.status = (byte) 1;
            ctx.state.attemptsLeft = ctx.header.attemptLimit;
        } else if (ctx.state.attemptsLeft != (byte) 0) {
            ctx.state.attemptsLeft--;
            return new VerifyResult(-4029, ctx.state.status, CryptoContext.encode(ctx), ctx.state.attemptsLeft, null);
        } else if (ctx.header.lockout == (byte) 0) {
            ctx.wipe();
            ctx.state.status = (byte) 2;
            return errorResult(-4030, ctx);
        } else {
            ctx.state.status = (byte) 3;
        }
        // updateState fills this all-zero key, and the encoded context carries the new mode 4 back
        // to the caller.
        byte[] key = new byte[16];
        updateState(ctx, password, cpwd, key, sharedSecret);
        return new VerifyResult(0, ctx.state.status, CryptoContext.encode(ctx), 0, key);
    }

    /**
     * Verifies oldPassword first, then checks the new one for length and, under noRepeats, for a
     * pattern or equality with the old; a failure returns its code with the context as it stands.
     */
    public static ChangeResult changePassword(byte[] localState, byte[] headerBytes, String oldPassword, String newPassword, String sharedSecret) {
        ChangeResult rv;
        try {
            CryptoContext ctx = CryptoContext.createContext(localState, headerBytes);
            if (!ctx.isValid()) {
                ctx.wipe();
                rv = new ChangeResult(-4031, ctx.state.status, CryptoContext.encode(ctx));
            } else {
                byte[] key;
                VerifyResult vr = checkPassword(oldPassword, ctx, sharedSecret);
                if (vr.getReturnCode() != 0) {
                    rv = new ChangeResult(vr.getReturnCode(), ctx.state.status, CryptoContext.encode(ctx), vr.getAttempts());
                } else {
                    int err = checkLength(newPassword, ctx);
                    if (err != 0) {
                        rv = new ChangeResult(err, ctx.state.status, CryptoContext.encode(ctx));
                    } else if (ctx.header.noRepeats && (isPatterned(newPassword) || newPassword.equals(oldPassword))) {
                        rv = new ChangeResult(-4028, ctx.state.status, CryptoContext.encode(ctx));
                    } else {
                        // The new check bytes and the new derived key are set before rewrapping;
                        // passwordSet makes version 8 and later headers require a password from
                        // now on.
                        storeCheckBytes(newPassword, ctx);
                        byte[] key2 = deriveBytes(newPassword, ctx, sharedSecret);
                        key = vr.getKey();
                        updateKeys(ctx, key, key2, true);
                        ctx.state.passwordSet = true;
                        rv = new ChangeResult(0, ctx.state.status, CryptoContext.encode(ctx));
                        AppHelpers.wipe(key2);
                    }
                }
                ctx.wipe();
            }
        } catch (CryptoException ex) {
            rv = new ChangeResult(ex.getCode());
        } catch (Exception ex2) {
            ErrorLog.logError("Unknown error", ex2);
            rv = new ChangeResult(-4999, ex2);
        }
        return rv;
    }

    /**
     * Opens hashB and hashD with key into hashA and hashC, then seals both under key2. With
     * resetState, updateState first runs with a non-zero key, so it never writes key and only its
     * mode 56 or non-positive stage can touch hashA and hashB.
     */
    private static void updateKeys(CryptoContext ctx, byte[] key, byte[] key2, boolean resetState) {
        if (resetState) {
            updateState(ctx, null, null, key, null);
        }
        byte[] plainB = AppHelpers.decrypt((byte) 3, (byte) 2, key, null, ctx.state.hashB).getOutput();
        System.arraycopy(plainB, 0, ctx.state.hashA, 0, 16);
        byte[] plainD = AppHelpers.decrypt((byte) 3, (byte) 2, key, null, ctx.state.hashD).getOutput();
        System.arraycopy(plainD, 0, ctx.state.hashC, 0, 16);
        System.arraycopy(AppHelpers.encrypt((byte) 3, (byte) 2, key2, null, plainB).getOutput(), 0, ctx.state.hashB, 0, 16);
        System.arraycopy(AppHelpers.encrypt((byte) 3, (byte) 2, key2, null, plainD).getOutput(), 0, ctx.state.hashD, 0, 16);
        AppHelpers.wipe(plainB);
        AppHelpers.wipe(plainD);
    }

    /**
     * Carries the error code with the current status and encoded context, zero attempts and no
     * key.
     */
    private static VerifyResult errorResult(int errCode, CryptoContext ctx) {
        return new VerifyResult(errCode, ctx.state.status, CryptoContext.encode(ctx), 0, null);
    }
}
