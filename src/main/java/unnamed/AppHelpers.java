package unnamed;

/**
 * The application's static helpers: strings and bytes, crypto, request templates, token calls,
 * screen builders and queries of the current configuration and state.
 */
public final class AppHelpers {

	private AppHelpers() {
	}

	// ---- strings, hex and bytes ----

	/** True when the string is null or empty. */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Replaces every literal occurrence of find by repl. */
	public static String replace(String s, String find, String repl) {
		if (s == null || isNullOrEmpty(find)) {
			return s;
		}
		return s.replace(find, repl == null ? "" : repl);
	}

	/** Splits on a literal separator, keeping empty parts; no separator gives {s}. */
	public static String[] split(String s, String sep) {
		java.util.List<String> parts = new java.util.ArrayList<String>();
		int start = 0;
		int at;
		while ((at = s.indexOf(sep, start)) >= 0) {
			parts.add(s.substring(start, at));
			start = at + sep.length();
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/** Percent-decodes a URL part (UTF-8); a '+' stays a '+'. */
	public static String urlDecode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (java.io.UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		} catch (IllegalArgumentException ex) {
			return s;
		}
	}

	/** True when the string is not empty and holds only ASCII letters and digits. */
	public static boolean isAlphanumeric(String s) {
		if (isNullOrEmpty(s)) {
			return false;
		}
		for (int n = 0; n < s.length(); n++) {
			char ch = s.charAt(n);
			if (!(ch >= '0' && ch <= '9') && !(ch >= 'A' && ch <= 'Z') && !(ch >= 'a' && ch <= 'z')) {
				return false;
			}
		}
		return true;
	}

	/** True when the string is not empty and holds only decimal digits. */
	public static boolean isDigits(String s) {
		if (isNullOrEmpty(s)) {
			return false;
		}
		for (int n = 0; n < s.length(); n++) {
			char ch = s.charAt(n);
			if (ch < '0' || ch > '9') {
				return false;
			}
		}
		return true;
	}

	/** True when the string is not empty and holds only hexadecimal digits. */
	public static boolean isHex(String s) {
		if (isNullOrEmpty(s)) {
			return false;
		}
		for (int n = 0; n < s.length(); n++) {
			if (Character.digit(s.charAt(n), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	/** Hex text to bytes; throws IllegalArgumentException on odd length or a non-hex character. */
	public static byte[] fromHex(String hex) {
		if (hex == null) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int n = 0; n < out.length; n++) {
			int hi = Character.digit(hex.charAt(2 * n), 16);
			int lo = Character.digit(hex.charAt(2 * n + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			out[n] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** Bytes to upper-case hex text; null gives null. */
	public static String toHex(byte[] data) {
		if (data == null) {
			return null;
		}
		char[] digits = "0123456789ABCDEF".toCharArray();
		char[] out = new char[data.length * 2];
		for (int n = 0; n < data.length; n++) {
			out[2 * n] = digits[(data[n] >> 4) & 0x0F];
			out[2 * n + 1] = digits[data[n] & 0x0F];
		}
		return new String(out);
	}

	/** Wipes the array (fills it with zeros). */
	public static void wipe(byte[] data) {
		if (data != null) {
			java.util.Arrays.fill(data, (byte) 0);
		}
	}

	/** True when every byte is zero. */
	public static boolean isAllZero(byte[] data) {
		if (data == null) {
			return true;
		}
		for (byte v : data) {
			if (v != 0) {
				return false;
			}
		}
		return true;
	}

	// ---- crypto primitives ----

	/** Return code of the crypto calls for an unknown algorithm or mode. */
	private static final int CRYPTO_UNSUPPORTED = -4500;

	/** Return code of the crypto calls for a failed operation (bad key, length or padding). */
	private static final int CRYPTO_FAILED = -4501;

	/** Digest for a hash code: 1 = SHA-1, 3 = SHA-256; null for another code. */
	private static org.bouncycastle.crypto.Digest digestFor(final byte alg) {
		switch (alg) {
		case 1:
			return new org.bouncycastle.crypto.digests.SHA1Digest();
		case 3:
			return new org.bouncycastle.crypto.digests.SHA256Digest();
		default:
			return null;
		}
	}

	/** Message digest of data (1 = SHA-1, 3 = SHA-256). */
	public static CryptoResult digest(final byte alg, final byte[] data) {
		final org.bouncycastle.crypto.Digest digest = digestFor(alg);
		if (digest == null) {
			return new CryptoResult(CRYPTO_UNSUPPORTED, null);
		}
		if (data == null) {
			return new CryptoResult(CRYPTO_FAILED, null);
		}
		final byte[] out = new byte[digest.getDigestSize()];
		digest.update(data, 0, data.length);
		digest.doFinal(out, 0);
		return new CryptoResult(0, out);
	}

	/** 16-byte keyed hash of secret: the first 16 bytes of HMAC-SHA-256 keyed with salt. */
	public static byte[] keyedHash(final byte[] secret, final byte[] salt) {
		final org.bouncycastle.crypto.macs.HMac mac = new org.bouncycastle.crypto.macs.HMac(
				new org.bouncycastle.crypto.digests.SHA256Digest());
		mac.init(new org.bouncycastle.crypto.params.KeyParameter(salt));
		mac.update(secret, 0, secret.length);
		final byte[] full = new byte[mac.getMacSize()];
		mac.doFinal(full, 0);
		return java.util.Arrays.copyOf(full, 16);
	}

	/** PBKDF2 with HMAC over the digest of alg (3 = SHA-256), keyLen bytes. */
	public static CryptoResult pbkdf2(final byte alg, final byte[] password, final byte[] salt,
			final int iterations, final int keyLen) {
		final org.bouncycastle.crypto.Digest digest = digestFor(alg);
		if (digest == null) {
			return new CryptoResult(CRYPTO_UNSUPPORTED, null);
		}
		if (password == null || iterations <= 0 || keyLen <= 0) {
			return new CryptoResult(CRYPTO_FAILED, null);
		}
		final org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator generator =
				new org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator(digest);
		generator.init(password, salt == null ? new byte[0] : salt, iterations);
		final org.bouncycastle.crypto.params.KeyParameter key =
				(org.bouncycastle.crypto.params.KeyParameter) generator.generateDerivedParameters(keyLen * 8);
		return new CryptoResult(0, key.getKey());
	}

	/**
	 * Block cipher: alg 1 = DES (8-byte key; 16 or 24 bytes give triple DES), 2 = triple DES,
	 * 3 = AES; mode 2 = CBC without padding, 3 = CBC with PKCS#7 padding. A null iv is all zeros.
	 */
	private static CryptoResult cipher(final boolean encrypt, final byte alg, final byte mode,
			final byte[] key, final byte[] iv, final byte[] data) {
		final org.bouncycastle.crypto.BlockCipher engine;
		switch (alg) {
		case 1:
			engine = key != null && key.length == 8 ? new org.bouncycastle.crypto.engines.DESEngine()
					: new org.bouncycastle.crypto.engines.DESedeEngine();
			break;
		case 2:
			engine = new org.bouncycastle.crypto.engines.DESedeEngine();
			break;
		case 3:
			engine = new org.bouncycastle.crypto.engines.AESEngine();
			break;
		default:
			return new CryptoResult(CRYPTO_UNSUPPORTED, null);
		}
		final org.bouncycastle.crypto.BlockCipher cbc = new org.bouncycastle.crypto.modes.CBCBlockCipher(engine);
		final org.bouncycastle.crypto.BufferedBlockCipher buffered;
		if (mode == 2) {
			buffered = new org.bouncycastle.crypto.BufferedBlockCipher(cbc);
		} else if (mode == 3) {
			buffered = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(cbc,
					new org.bouncycastle.crypto.paddings.PKCS7Padding());
		} else {
			return new CryptoResult(CRYPTO_UNSUPPORTED, null);
		}
		try {
			final byte[] vector = iv != null ? iv : new byte[engine.getBlockSize()];
			buffered.init(encrypt, new org.bouncycastle.crypto.params.ParametersWithIV(
					new org.bouncycastle.crypto.params.KeyParameter(key), vector));
			final byte[] out = new byte[buffered.getOutputSize(data.length)];
			int length = buffered.processBytes(data, 0, data.length, out, 0);
			length += buffered.doFinal(out, length);
			return new CryptoResult(0, java.util.Arrays.copyOf(out, length));
		} catch (Exception ex) {
			return new CryptoResult(CRYPTO_FAILED, null);
		}
	}

	/** Encrypts data (see cipher for alg and mode). */
	public static CryptoResult encrypt(final byte alg, final byte mode, final byte[] key, final byte[] iv,
			final byte[] data) {
		return cipher(true, alg, mode, key, iv, data);
	}

	/** Decrypts data (see cipher for alg and mode). */
	public static CryptoResult decrypt(final byte alg, final byte mode, final byte[] key, final byte[] iv,
			final byte[] data) {
		return cipher(false, alg, mode, key, iv, data);
	}

	/** Encodes an elliptic-curve point as its affine X coordinate (32 bytes on prime256v1). */
	public static byte[] encodePointX(final org.bouncycastle.math.ec.ECPoint point) {
		return point.normalize().getAffineXCoord().getEncoded();
	}

	// ---- configuration predicates ----

	/** A transaction-signing action can be started when its transaction list request has an address. */
	public static boolean hasListRequest(ActionRecord action) {
		return action.getListRequest().getValue() != null;
	}

	/** The action computes a response with a crypto application (the others only open their template). */
	public static boolean usesCryptoApp(Action action) {
		return action.isCryptoAppEnabled();
	}

	/** The action's data fields are scanned as an image. */
	public static boolean scansDataFields(Action action) {
		return action.getInputType() == 1;
	}

	/** The action's data fields are filled at run time, so nothing is asked for. */
	public static boolean fillsDataFieldsAtRuntime(Action action) {
		return action.getInputType() == 2;
	}

	/** At least one of the action's data fields is typed by the user. */
	public static boolean hasTypedDataField(Action action) {
		InputDtf[] fields = action.getInputDtfs();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isEnabled() && fields[i].getInputType() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The current activation (standard, or the license step of a multi-device one) asks the user
	 * for credentials: an activation password, a registration identifier or authorization code
	 * online, or the typed or scanned code offline.
	 */
	public static boolean asksForCredentials(boolean standard) {
		RequestState activation = ((BaseActivationFlow) com.cyvevex.dp4mobile.common.managers.AbstractFlowManager
				.getInstance().getCurrentStep()).activationMethod;
		if (standard) {
			ActivationData data = ((StandardActivation) activation).getActivationData();
			return data.usesActivationPassword() || !data.isOnline() || data.getOnlineData().isIdentifierRequired()
					|| data.getOnlineData().isAuthorizationCodeRequired();
		}
		LicenseActivation license = ((MultiDeviceActivation) activation).getLicenseActivation();
		return license.isPasswordRequired() || !license.isOnline() || license.getOnlineLicense().isRegistrationIdRequired()
				|| license.getOnlineLicense().isAuthorizationCodeRequired();
	}

	// ---- request templates and response parsing ----

	/**
	 * Puts the value in place of every occurrence of the placeholder in the template's address and
	 * query, in place. The value is URL-encoded (XML-escaped in an XML body); null counts as empty.
	 */
	public static void fillPlaceholder(final MessageTemplate template, final String placeholder, final String value) {
		String v = value == null ? "" : value;
		try {
			v = template.isXml() ? v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					: java.net.URLEncoder.encode(v, "UTF-8");
		} catch (final java.io.UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
		if (template.getValue() != null) {
			template.setValue(template.getValue().replace(placeholder, v));
		}
		if (template.getQuery() != null) {
			template.setQuery(template.getQuery().replace(placeholder, v));
		}
	}

	/** Whether the template's address or query still holds the placeholder. */
	public static boolean hasPlaceholder(final MessageTemplate template, final String placeholder) {
		return (template.getValue() != null && template.getValue().indexOf(placeholder) != -1)
				|| (template.getQuery() != null && template.getQuery().indexOf(placeholder) != -1);
	}

	/** A copy of the action's output request (its OutputData URL), unfilled; empty when it has none. */
	public static MessageTemplate outputRequest(final Action action) {
		final MessageTemplate template = action.getOutputData().getMessageTemplate();
		return template == null ? new MessageTemplate() : template.createMessage();
	}

	/** The validation request of a signature: the signature as %_OTP_%, the data fields as %_DTFn_%. */
	public static MessageTemplate signatureValidationRequest(final Action action, final String signature, final String[] dataFields) {
		final MessageTemplate template = outputRequest(action);
		fillPlaceholder(template, "%_OTP_%", signature);
		for (int i = 0; dataFields != null && i < dataFields.length && i < RequestFields.placeholders.length; i++) {
			fillPlaceholder(template, RequestFields.placeholders[i], dataFields[i]);
		}
		return template;
	}

	/** The transaction list request of a signing action, carrying the OTP that authenticates it. */
	public static MessageTemplate transactionListRequest(final ActionRecord record, final String otp) {
		final MessageTemplate template = record.getListRequest().createMessage();
		fillPlaceholder(template, "%_OTP_%", otp);
		return template;
	}

	/** The rejection request of a listed transaction. */
	public static MessageTemplate rejectionRequest(final ActionRecord record, final String transactionId) {
		final MessageTemplate template = record.getRejectionRequest().createMessage();
		fillPlaceholder(template, "%_TransactionIdentifier_%", transactionId);
		return template;
	}

	/** The validation request of a listed transaction: its signature and its identifier. */
	public static MessageTemplate transactionValidationRequest(final ActionRecord record, final String signature, final String transactionId) {
		final MessageTemplate template = record.getValidationRequest().createMessage();
		fillPlaceholder(template, "%_OTP_%", signature);
		fillPlaceholder(template, "%_TransactionIdentifier_%", transactionId);
		return template;
	}

	/**
	 * Checks a TRANSACTIONLIST the server sent: after a list request it must be there, and every
	 * entry needs an identifier. Otherwise the answer counts as unreadable.
	 */
	public static void checkTransactionList(final ActionRecord record, final boolean afterListFetch, final java.util.List list) {
		boolean readable = list != null || !afterListFetch;
		for (int i = 0; list != null && i < list.size(); i++) {
			readable &= !isNullOrEmpty(((SelectedTransaction) list.get(i)).getId());
		}
		if (!readable) {
			throw new ActivationException("CouldNotParseHTTPResponse",
					record.getError("CouldNotParseHTTPResponse").getText());
		}
	}

	/**
	 * Parses an XML server response: one child element of the root per key, its text the value.
	 * TRANSACTIONLIST holds Transaction elements (attribute id) of Field elements (attribute
	 * sequence, the text the value) and becomes a List of SelectedTransaction.
	 */
	public static java.util.Hashtable parseXmlResponse(final String xml) {
		final org.w3c.dom.Element root;
		try {
			root = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml.trim()))).getDocumentElement();
		} catch (final Exception ex) {
			throw new ActivationException("CouldNotParseHTTPResponse", "Could not parse the XML response.", ex);
		}
		final java.util.Hashtable response = new java.util.Hashtable();
		for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof org.w3c.dom.Element)) {
				continue;
			}
			if (!"TRANSACTIONLIST".equals(n.getNodeName())) {
				response.put(n.getNodeName(), n.getTextContent().trim());
				continue;
			}
			final java.util.List<SelectedTransaction> transactions = new java.util.ArrayList<>();
			final org.w3c.dom.NodeList entries = ((org.w3c.dom.Element) n).getElementsByTagName("Transaction");
			for (int i = 0; i < entries.getLength(); i++) {
				final org.w3c.dom.Element entry = (org.w3c.dom.Element) entries.item(i);
				final java.util.List<TransactionField> fields = new java.util.ArrayList<>();
				final org.w3c.dom.NodeList values = entry.getElementsByTagName("Field");
				for (int j = 0; j < values.getLength(); j++) {
					final org.w3c.dom.Element field = (org.w3c.dom.Element) values.item(j);
					fields.add(new TransactionField(Integer.parseInt(field.getAttribute("sequence")), field.getTextContent()));
				}
				transactions.add(new SelectedTransaction(entry.getAttribute("id"), fields));
			}
			response.put("TRANSACTIONLIST", transactions);
		}
		return response;
	}

	/** The server-time offset: the server's SERVERTIME (seconds since 1970) minus the device clock. */
	public static long serverTimeOffset(final long serverTime) {
		return serverTime - System.currentTimeMillis() / 1000L;
	}

	/** Stores the server-time offset from the server's date and time the user typed (milliseconds since 1970). */
	public static void setServerTime(final long serverTime) {
		com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().setTimeShift(serverTimeOffset(serverTime / 1000L));
		com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getInstance().save();
	}

	// ---- token and activation ----

	/** Opens the encrypted content of a secure-channel message for the active token ("TransactionMessageNotValid" if it does not open). */
	public static String decryptMessage(final ActivationMessage message, final ViewSpec settings) {
		final LicenseInstance instance = activeInstance();
		final String text = com.cyvevex.stub.token.TokenLibrary.openForToken(instance.getStaticVector(), message.serialNumber, message.content);
		if (text == null) {
			throw new ActivationException("TransactionMessageNotValid",
					ActivationHelper.errorText(settings, "TransactionMessageNotValid"));
		}
		return text;
	}

	/**
	 * Reads the settings of a transaction message text "applicationIndex,field1,...": id = the crypto
	 * application index, enabled, items = the data fields; throws CredentialImageException when it does
	 * not start with one.
	 */
	public static ParsedChannelMessage parseTransactionMessage(final String text) {
		final String[] parts = text == null ? new String[0] : split(text, ",");
		if (parts.length == 0 || !isDigits(parts[0]) || parts[0].length() > 3) {
			throw new CredentialImageException("TransactionMessageNotValid");
		}
		final ParsedChannelMessage settings = new ParsedChannelMessage();
		settings.setId(Integer.parseInt(parts[0]));
		settings.setEnabled(true);
		final SettingItem[] items = new SettingItem[parts.length - 1];
		for (int i = 1; i < parts.length; i++) {
			items[i - 1] = new SettingItem(parts[i]);
		}
		settings.setItems(items);
		return settings;
	}

	/** Reads a deactivation message text: the vendor id of the token to remove (digits). */
	public static ParsedChannelMessage parseDeactivationMessage(final String text) {
		if (!isDigits(text) || text.length() > 3) {
			throw new CredentialImageException("DeactivateMessageNotValid");
		}
		final ParsedChannelMessage settings = new ParsedChannelMessage();
		settings.setId(Integer.parseInt(text));
		return settings;
	}

	/**
	 * Parses a scanned image into named fields: "NAME=value" parts joined by '&' (SN, AC,
	 * ACTIVATION_PASSWORD, USERID, ERC, CHALLENGE of an activation; DTF1..DTF8 of data fields). A
	 * text without '=' is the one data field DTF1 when several are not expected. Anything else
	 * throws "ImageInvalid" with the text of messages.
	 */
	public static java.util.Hashtable<String, String> parseScannedFields(final String scanned, final int scanType, final ViewSpec messages,
			final boolean several) {
		final java.util.Hashtable<String, String> fields = new java.util.Hashtable<String, String>();
		if (!isNullOrEmpty(scanned) && scanned.indexOf('=') < 0 && !several) {
			fields.put("DTF1", scanned);
		} else if (!isNullOrEmpty(scanned)) {
			for (final String part : split(scanned, "&")) {
				final int at = part.indexOf('=');
				if (at > 0 && at < part.length() - 1) {
					fields.put(part.substring(0, at).toUpperCase(), urlDecode(part.substring(at + 1)));
				}
			}
		}
		if (fields.isEmpty()) {
			throw new ActivationException("ImageInvalid", ActivationHelper.errorText(messages, "ImageInvalid"));
		}
		return fields;
	}

	/** Checks that the password opens the active token (a wrong one costs a try); texts from messages. */
	public static void checkPassword(final String password, final ViewSpec messages) {
		checkTokenPassword(activeInstance(), password, messages);
	}

	/** As checkPassword(password, messages), for the token of every stored instance when all is set. */
	public static void checkPassword(final String password, final ViewSpec messages, final boolean all) {
		if (!all) {
			checkTokenPassword(activeInstance(), password, messages);
			return;
		}
		for (final LicenseInstance instance : com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getInstance().getState()
				.getInstances()) {
			checkTokenPassword(instance, password, messages);
		}
	}

	/**
	 * A password holds letters and digits only (error notAlphanumeric), and digits only (error
	 * notNumeric) for an instance whose password format is numeric (1).
	 */
	public static void checkPasswordCharacters(final String password, final String notAlphanumeric, final String notNumeric, final ViewSpec messages) {
		if (isNullOrEmpty(password)) {
			return;
		}
		if (!isAlphanumeric(password)) {
			throw new ActivationException(notAlphanumeric, ActivationHelper.errorText(messages, notAlphanumeric));
		}
		final LicenseInstance instance = activeInstance();
		if (instance != null && instance.getPasswordFormat() == 1 && !isDigits(password)) {
			throw new ActivationException(notNumeric, ActivationHelper.errorText(messages, notNumeric));
		}
	}

	/**
	 * Changes the password of the active token (change-password screen: old, new, confirmation);
	 * the texts come from the configured change-password view.
	 */
	public static void changePassword(final String oldPassword, final String newPassword, final String confirmation) {
		ViewSpec messages = null;
		for (final Object item : com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getSettings().getSettingsList()) {
			if (item instanceof ChangePasswordSetting) {
				messages = (ViewSpec) item;
			}
		}
		if (newPassword == null || !newPassword.equals(confirmation)) {
			throw new ActivationException("PasswordConfirmationIncorrect",
					ActivationHelper.errorText(messages, "PasswordConfirmationIncorrect"));
		}
		final LicenseInstance instance = activeInstance();
		final com.cyvevex.stub.token.TokenLibrary.Otp result = com.cyvevex.stub.token.TokenLibrary.changePassword(instance.getStaticVector(),
				instance.getDynamicVector(), oldPassword, newPassword);
		keepDynamicVector(instance, result, messages);
	}

	private static void checkTokenPassword(final LicenseInstance instance, final String password, final ViewSpec messages) {
		keepDynamicVector(instance, com.cyvevex.stub.token.TokenLibrary.checkPassword(instance.getStaticVector(), instance.getDynamicVector(),
				password), messages);
	}

	/** Stores the dynamic vector the library hands back and throws for a non-zero return code. */
	private static void keepDynamicVector(final LicenseInstance instance, final com.cyvevex.stub.token.TokenLibrary.Otp result,
			final ViewSpec messages) {
		if (result.dynamicVector != null) {
			instance.setDynamicVector(result.dynamicVector);
			com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getInstance().save();
		}
		if (result.code != 0) {
			throw new ActivationException(ActivationHelper.errorKey(result.code), ActivationHelper.errorText(messages, result.code));
		}
	}

	/** Decodes a token from its static vector and, once activated, its dynamic vector (may be null). */
	public static Record decodeToken(final byte[] staticVector, final byte[] dynamicVector) {
		return new Record(com.cyvevex.stub.token.TokenLibrary.decode(staticVector, dynamicVector), staticVector, dynamicVector);
	}

	/** The length of the token's activation codes. */
	public static int activationCodeLength(final ParsedPacket token) {
		return token.getCodeLength();
	}

	/** True when crypto application appIndex of the token computes its response without a challenge (kind 0). */
	public static boolean isResponseOnly(final ParsedPacket token, final int appIndex) {
		return hasKind(token, appIndex, 0);
	}

	/** True when crypto application appIndex of the token computes a challenge response (kind 1). */
	public static boolean isChallengeResponse(final ParsedPacket token, final int appIndex) {
		return hasKind(token, appIndex, 1);
	}

	/** True when the token (decoded from the configured activation code) has crypto applications. */
	public static boolean hasCryptoApplications(final ParsedPacket token) {
		return !token.getApplications().isEmpty();
	}

	/** The activation response (and host code) of the active token: crypto application appIndex, fields challenge. */
	public static AuthResult generateActivationResponse(final PostActivation catalog, final int appIndex, final String password,
			final String[] challenge, final boolean useLocation) {
		return new AuthResult(tokenGenerate(catalog, appIndex, password, withoutEmpty(challenge)), null);
	}

	/** The OTP / response / signature of crypto application appIndex of the active token. */
	public static AuthResult generateOtp(final Action action, final int appIndex, final String password, final String[] dataFields,
			final boolean useLocation) {
		return new AuthResult(tokenGenerate(action, appIndex, password, withoutEmpty(dataFields)), null);
	}

	/** The signature of a transaction (its data fields, or none) with crypto application appIndex. */
	public static AuthResult signTransaction(final ActionRecord action, final int appIndex, final String password, final String[] dataFields,
			final boolean useLocation) {
		return new AuthResult(tokenGenerate(action, appIndex, password, withoutEmpty(dataFields)), null);
	}

	/**
	 * Signs a secure-channel message (content, opened when encrypted: application index, then the data
	 * fields, joined by ',') with the PIN.
	 */
	public static AuthResult signMessage(final String pin, final ActivationMessage message, final int appIndex,
			final ViewSpec settings, final boolean useLocation) {
		final String text = message == null ? null : message.encrypted ? decryptMessage(message, settings) : message.content;
		final String[] parts = isNullOrEmpty(text) ? new String[0] : split(text, ",");
		final String[] fields = parts.length > 1 ? java.util.Arrays.copyOfRange(parts, 1, parts.length) : null;
		final String value = tokenGenerate(settings, appIndex, pin, fields);
		return new AuthResult(value, null);
	}

	/** A derivation code / response: the challenge response (or, without challenge, the response) of the token. */
	public static String generateDerivationCode(final String password, final String challenge) {
		int index = -1;
		final int kind = isNullOrEmpty(challenge) ? 0 : 1;
		for (final CryptoApplication application : com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getActiveToken().getApplications()) {
			if (index < 0 && application.getKind() == kind) {
				index = application.getIndex();
			}
		}
		return tokenGenerate(null, index, password, isNullOrEmpty(challenge) ? null : new String[] { challenge });
	}

	/** License activation: checks the license message's activation data; the response is the device code. */
	public static ActivationResult activateLicense(final ActivationMessage message, final String applicationData, final String keyString,
			final byte rootStatus, final int storedData) {
		final com.cyvevex.stub.token.TokenLibrary.Otp otp = com.cyvevex.stub.token.TokenLibrary.activateLicense(message.content);
		final byte[] staticVector = otp.code == 0 ? fromHex(message.content.substring(0, 2 * com.cyvevex.stub.token.TokenLibrary.SV_LENGTH)) : null;
		return new ActivationResult(otp.code, staticVector, otp.dynamicVector, otp.value);
	}

	/** Offline activation with a serial number (or its 7 digits) and an activation code. */
	public static Result activateWithCode(final String applicationData, final String serialNumber, final String activationCode, final String erc,
			final String activationPassword, final String password, final String keyString, final String profileId) {
		final byte[] staticVector = fromHex(applicationData);
		final com.cyvevex.stub.token.TokenLibrary.Activation activation = com.cyvevex.stub.token.TokenLibrary.activate(staticVector, serialNumber,
				activationCode, password);
		return new Result(activation.code, staticVector, activation.dynamicVector);
	}

	/** Instance activation: the instance message's code must match the license; the key goes under the password. */
	public static Result activateInstance(final byte[] instanceData, final String profileId, final ActivationMessage message,
			final String password, final String keyString) {
		final com.cyvevex.stub.token.TokenLibrary.Activation activation = com.cyvevex.stub.token.TokenLibrary.activateInstance(instanceData,
				activeInstance().getDynamicVector(), message == null ? null : message.content, password);
		return new Result(activation.code, instanceData, activation.dynamicVector);
	}

	/** Activation from full activation data (XFAD) and the activation password it was made with. */
	public static Result activateFromFullData(final String fullActivationData, final String erc, final String activationPassword, final String clientNonce,
			final String password, final String keyString, final String profileId) {
		final com.cyvevex.stub.token.TokenLibrary.Activation activation = com.cyvevex.stub.token.TokenLibrary
				.activateFromData(fullActivationData, activationPassword, password);
		final byte[] staticVector = activation.code == 0
				? fromHex(fullActivationData.substring(0, 2 * com.cyvevex.stub.token.TokenLibrary.SV_LENGTH)) : null;
		return new Result(activation.code, staticVector, activation.dynamicVector);
	}

	/**
	 * Applies an activation result to the selected instance (its static vector), or throws an
	 * ActivationException with ctx's text for a non-zero return code.
	 */
	public static void applyActivationResult(final ViewSpec ctx, final Result result, final boolean passwordUsed, final int unused, final byte kind) {
		if (result.getReturnCode() != 0) {
			throw new ActivationException(ActivationHelper.errorKey(result.getReturnCode()),
					ActivationHelper.errorText(ctx, result.getReturnCode()));
		}
		com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().getSelectedProfile().setStaticVector(result.getStaticVector());
	}

	/** As applyActivationResult(ctx, result, ...), for an activation from full activation data. */
	public static void applyActivationResult(final ActivationData ctx, final Result result, final boolean passwordUsed, final String data,
			final int unused, final byte kind) {
		applyActivationResult(ctx, result, passwordUsed, unused, kind);
	}

	/** Parses a message text of the activation server or a secure channel. */
	public static ActivationResponse parseActivationMessage(final String text) {
		final com.cyvevex.stub.token.TokenLibrary.Message parsed = com.cyvevex.stub.token.TokenLibrary.parseMessage(text);
		ActivationMessage message = null;
		if (parsed.status == 0) {
			message = new ActivationMessage();
			message.type = parsed.type;
			message.serialNumber = parsed.serial;
			message.encrypted = parsed.encrypted;
			message.content = parsed.content;
			message.notificationId = parsed.notificationId;
		}
		return new ActivationResponse(parsed.status, message);
	}

	/**
	 * Parses a scanned credential image "registrationId;authorizationCode;activationPassword;userId"
	 * (the last three may be empty); throws CredentialImageException otherwise.
	 */
	public static CredentialImage parseCredentialImage(final String image) {
		final String[] parts = image == null ? new String[0] : split(image, ";");
		if (parts.length != 4 || isNullOrEmpty(parts[0])) {
			throw new CredentialImageException("ImageInvalid");
		}
		return new CredentialImage(parts[0], emptyToNull(parts[1]), emptyToNull(parts[2]), emptyToNull(parts[3]));
	}

	private static String emptyToNull(final String s) {
		return isNullOrEmpty(s) ? null : s;
	}

	private static boolean hasKind(final ParsedPacket token, final int appIndex, final int kind) {
		final CryptoApplication application = token.getCryptoApplication(appIndex);
		return application != null && application.getKind() == kind;
	}

	private static String[] withoutEmpty(final String[] fields) {
		if (fields == null) {
			return null;
		}
		final java.util.List<String> kept = new java.util.ArrayList<String>();
		for (final String field : fields) {
			if (!isNullOrEmpty(field)) {
				kept.add(field);
			}
		}
		return kept.isEmpty() ? null : kept.toArray(new String[kept.size()]);
	}

	/** The instance of the active token: the selected one, or the first stored one (see getActiveToken). */
	private static LicenseInstance activeInstance() {
		LicenseInstance instance = com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().getSelectedProfile();
		final java.util.List<LicenseInstance> instances = com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getInstance()
				.getState().getInstances();
		if (instance == null && !instances.isEmpty()) {
			instance = instances.get(0);
		}
		return instance;
	}

	/** The server-time offset in seconds kept for the instance (the DIGIPASS+ instance has its own). */
	private static int timeShift(final LicenseInstance instance) {
		final DeviceRegistry registry = com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getInstance().getState();
		return registry.getTimeShift(instance == registry.getDppInstance());
	}

	/**
	 * Computes with the active instance's token at the device time plus the server-time offset,
	 * stores the dynamic vector the library hands back (counter, tries left, lock) and throws an
	 * ActivationException with the messages' text for a non-zero return code. With biometrics the
	 * steps pass no password once the password cache holds it; the cached one is used then.
	 */
	private static String tokenGenerate(final ViewSpec messages, final int appIndex, final String password, final String[] fields) {
		final LicenseInstance instance = activeInstance();
		final String used = isNullOrEmpty(password) && usesBiometrics() && com.cyvevex.dp4mobile.common.managers.GlobalPasswordCache.hasPassword()
				? com.cyvevex.dp4mobile.common.managers.GlobalPasswordCache.getPassword() : password;
		final com.cyvevex.stub.token.TokenLibrary.Otp otp = com.cyvevex.stub.token.TokenLibrary.generate(instance.getStaticVector(),
				instance.getDynamicVector(), used, appIndex, fields, timeShift(instance));
		keepDynamicVector(instance, otp, messages);
		return otp.value;
	}

	// ---- error texts and message views ----

	/** The error dialog of an exception (message, cause, code as detail). */
	public static StatusMessage errorDialog(final ActivationException ex) {
		return new StatusMessage(ex);
	}

	/** The error dialog of an exception; a retryable one finishes the activity when cancelled. */
	public static StatusMessage errorDialog(final ActivationException ex, final boolean retryable) {
		final StatusMessage info = new StatusMessage(ex);
		info.setRetryable(retryable);
		return info;
	}

	/** The wait box of a background task: the text, with the key of its message as detail. */
	public static StatusMessage waitDialog(final String text, final String key) {
		final StatusMessage info = new StatusMessage(text, key);
		info.acknowledge(true);
		return info;
	}

	/** An alert showing a message of the server. */
	public static StatusMessage serverMessageAlert(final String message) {
		return new StatusMessage(message, null);
	}

	/** The text of a token-library return code. */
	public static String returnCodeText(final int returnCode) {
		switch (returnCode) {
		case -4017:
			return "Activation data missing (" + returnCode + ")";
		case -4018:
		case -4019:
		case -4023:
			return "Activation data invalid (" + returnCode + ")";
		case -4020:
			return "Serial number incorrect (" + returnCode + ")";
		case -4021:
			return "Activation code incorrect (" + returnCode + ")";
		case -4022:
			return "Crypto application not available (" + returnCode + ")";
		case -4024:
			return "Data field incorrect (" + returnCode + ")";
		case -4025:
			return "Password empty (" + returnCode + ")";
		case -4026:
			return "Password too short (" + returnCode + ")";
		case -4027:
			return "Password too long (" + returnCode + ")";
		case -4028:
			return "Password too weak (" + returnCode + ")";
		case -4029:
			return "Password wrong (" + returnCode + ")";
		case -4030:
			return "Token locked (" + returnCode + ")";
		default:
			return "Internal error (" + returnCode + ")";
		}
	}

	/** The configured text for the code of invalid activation data, or the library's text. */
	public static String activationDataErrorText(final ActivationData ctx, final ChangeResult result, final int unused) {
		return ActivationHelper.errorText(ctx, result.getReturnCode());
	}

	/**
	 * The text for the status of a message that did not parse: kind 0 license, 1 instance
	 * activation ("ImageInvalid"), 3 secure channel ("TransactionMessageNotValid").
	 */
	public static String invalidMessageText(final ViewSpec ctx, final int status, final byte kind) {
		final String key = kind == 3 ? "TransactionMessageNotValid" : "ImageInvalid";
		final Text text = ctx == null ? null : ctx.getError(key);
		return text != null ? text.getText() : "Message invalid (" + status + ")";
	}

	// ---- screen builders and screen items ----
	// The request codes that the screen buttons send.
	private static final int CODE_OK = 17;
	private static final int CODE_CANCEL = 0;

	// The fields a screen may ask for: the id the flow reads back, the key of its entry in the
	// view's Fields, and the label used when the view has none.
	private static final int[] FIELD_IDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14};
	private static final String[] FIELD_KEYS = {"OldPassword", "Password", "Password", "ActivationCode", "UserIdentifier",
			"ActivationPassword", "AuthorizationCode", "RegistrationIdentifier", "ERC", "SerialNumber", "Challenge", "Message",
			"InstanceName", "PasswordConfirmation"};
	private static final String[] FIELD_LABELS = {"Current password", "New password", "Password", "Activation code", "User ID",
			"Activation password", "Authorization code", "Registration ID", "ERC", "Serial number", "Challenge", "Message",
			"Name", "Confirm password"};

	/**
	 * A screen with the title and backgrounds of the view, and the header colours and background
	 * mode of the configuration's layout.
	 */
	private static ScreenDescriptor frame(final int code, final ViewSpec view) {
		ScreenDescriptor screen = new ScreenDescriptor(code, view == null ? null : view.getTitle());
		Layout layout = com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getGeneral().getLayout();
		screen.setHeaderColors(layout.getHeaderTitleColor(), layout.getHeaderBackgroundColor());
		screen.setOverlay(layout.getBackgroundColorInLogo(), layout.getBackgroundResizeMode());
		if (view != null) {
			screen.setBackground(view.getBackground(), view.getBackgroundLandscape());
		}
		return screen;
	}

	/**
	 * A screen framed by the view, showing the view's texts first.
	 */
	private static ScreenDescriptor screen(final int code, final ViewSpec view) {
		ScreenDescriptor screen = frame(code, view);
		if (view != null) {
			java.util.List texts = view.getTexts().getTexts();
			for (int i = 0; i < texts.size(); i++) {
				screen.addData(new Credential(null, (Text) texts.get(i)));
			}
		}
		return screen;
	}

	/**
	 * The view's entry of that key among its buttons, or else among its labels, or else a text
	 * holding the default.
	 */
	private static Text text(final ViewSpec view, final String key, final String defaultText) {
		Text text = view == null ? null : view.getButton(key);
		if (text == null && view != null) {
			text = view.getLabel(key);
		}
		return text != null ? text : new Text(defaultText);
	}

	private static void button(final ScreenDescriptor screen, final ViewSpec view, final int code, final String key,
			final String defaultText) {
		screen.addButton(new ButtonSpec(code, text(view, key, defaultText), false));
	}

	/**
	 * The OK (request 17) and Cancel (request 0) buttons.
	 */
	private static void okCancel(final ScreenDescriptor screen, final ViewSpec view) {
		button(screen, view, CODE_CANCEL, "Cancel", "Cancel");
		button(screen, view, CODE_OK, "OK", "OK");
	}

	/**
	 * Adds the input field with that id: its label and hint come from the view's field entry.
	 * Passwords (ids 0, 1, 2, 5 and 14) are masked.
	 */
	private static void field(final ScreenDescriptor screen, final ViewSpec view, final int id, final String value,
			final boolean readOnly) {
		int index = 0;
		while (FIELD_IDS[index] != id) {
			index++;
		}
		Text label = view == null ? null : view.getField(FIELD_KEYS[index]);
		if (label == null) {
			label = new Text(FIELD_LABELS[index]);
		}
		boolean password = id == 0 || id == 1 || id == 2 || id == 5 || id == 14;
		screen.addData(new EditableField(id, label, value, false, -1, password, readOnly, false));
	}

	/**
	 * A text shown on the screen; a long press copies it when copiedMessage is not null.
	 */
	private static void output(final ScreenDescriptor screen, final String value, final String copiedMessage) {
		output(screen, "", value, null, false, copiedMessage);
	}

	/**
	 * A result shown after the label, in the configured pattern when it has an X per character of
	 * the value (each X takes the next character, other characters are shown as they are; a value
	 * of another length, or no pattern, shows as it is), centred when asked; a long press copies it
	 * when copiedMessage is not null.
	 */
	private static void output(final ScreenDescriptor screen, final String label, final String value, final String pattern,
			final boolean centered, final String copiedMessage) {
		if (value == null) {
			return;
		}
		final StringBuilder shown = new StringBuilder(label);
		if (pattern != null && pattern.length() - pattern.replace("X", "").length() == value.length()) {
			int next = 0;
			for (int i = 0; i < pattern.length(); i++) {
				shown.append(pattern.charAt(i) == 'X' ? value.charAt(next++) : pattern.charAt(i));
			}
		} else {
			shown.append(value);
		}
		final Text text = new Text(shown.toString());
		if (centered) {
			text.getTextLayout().setAlign(1);
		}
		screen.addData(new Credential("output", text, copiedMessage));
	}

	private static IconItem menuText(final String value) {
		IconItem item = new IconItem();
		item.setValue(value);
		return item;
	}

	/**
	 * The countdown bar of a result shown for timeout seconds; request 29 follows its end.
	 */
	private static void countdown(final ScreenDescriptor screen, final int timeout) {
		if (timeout > 0) {
			screen.addData(new ExtendedCredential("countdown", new Text(""), timeout,
					com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getGeneral().getLayout().getProgressBar()));
		}
	}

	private static Prompt prompt(final ViewSpec view, final String key, final String defaultTitle) {
		return new Prompt(text(view, key, defaultTitle).getText(), null);
	}

	/**
	 * The view behind an item of the action, activation or settings lists.
	 */
	private static ViewSpec viewOf(final Object item) {
		if (item instanceof TextSeparator) {
			return ((TextSeparator) item).getView();
		}
		return item instanceof ViewSpec ? (ViewSpec) item : null;
	}

	private static Settings settings() {
		return com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getSettings();
	}

	/**
	 * The first entry of the settings list of that class.
	 */
	private static ViewSpec setting(final Class kind) {
		java.util.List items = settings().getSettingsList();
		for (int i = 0; i < items.size(); i++) {
			if (kind.isInstance(items.get(i))) {
				return (ViewSpec) items.get(i);
			}
		}
		return settings();
	}

	/**
	 * Screen 1, the main menu: a tile per action (request 100 + index, 8 for the transaction
	 * action, 28 for the secure channel, 600 + index for texts), a separator per Separator, and
	 * the settings button (request 9). Request 20 is offered by shaking or a long press.
	 */
	public static ScreenDescriptor mainMenuScreen() {
		ActionList actions = com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getApplications();
		ScreenDescriptor screen = screen(1, actions);
		java.util.List items = actions.getActions();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof Separator) {
				screen.addData(new KeyHolder((Separator) item));
			} else if (item instanceof ActionRecord) {
				screen.addData(new KeyedSession(((ViewSpec) item).getMenuItem(), 8));
			} else if (item instanceof SecureChannelAction) {
				screen.addData(new KeyedSession(((ViewSpec) item).getMenuItem(), 28));
			} else if (item instanceof Action) {
				screen.addData(new KeyedSession(((ViewSpec) item).getMenuItem(), 100 + i));
			} else if (viewOf(item) != null) {
				screen.addData(new KeyedSession(viewOf(item).getMenuItem(), 600 + i));
			}
		}
		button(screen, actions, 9, "Settings", "Settings");
		screen.setExtraRequest(true);
		return screen;
	}

	/**
	 * Screen 2, the settings: a tile per settings entry with the request code of its kind, 700 +
	 * index for texts, and the back button.
	 */
	public static ScreenDescriptor settingsScreen() {
		Settings settings = settings();
		ScreenDescriptor screen = screen(2, settings);
		java.util.List items = settings.getSettingsList();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			int code;
			if (item instanceof ChangePasswordSetting) {
				code = 11;
			} else if (item instanceof DigipassInfo) {
				code = 12;
			} else if (item instanceof ProviderInfo) {
				code = 13;
			} else if (item instanceof ReactivationSetting) {
				code = 14;
			} else if (item instanceof OfflineSynchronization) {
				code = 15;
			} else if (item instanceof OnlineSynchronization) {
				code = 16;
			} else if (item instanceof RegenerateDerivationCode) {
				code = 19;
			} else if (item instanceof AddInstance) {
				code = 25;
			} else if (item instanceof RenameInstance) {
				code = 26;
			} else if (item instanceof DeleteInstance) {
				code = 27;
			} else if (item instanceof LanguageSelection) {
				code = 400;
			} else if (item instanceof ActivateBiometricSensor) {
				code = 800;
			} else {
				code = 700 + i;
			}
			if (item instanceof ReactivationSetting) {
				screen.addData(new KeyedSession(menuText(text(settings, "Reactivation", "Reactivate").getText()), code));
			} else if (viewOf(item) != null) {
				screen.addData(new KeyedSession(viewOf(item).getMenuItem(), code));
			}
		}
		button(screen, settings, CODE_CANCEL, "Back", "Back");
		return screen;
	}

	/**
	 * Screen 3, change password: the current password (field 0), the new one (1) and its
	 * confirmation (14).
	 */
	public static ScreenDescriptor changePasswordScreen() {
		ViewSpec view = setting(ChangePasswordSetting.class);
		ScreenDescriptor screen = screen(3, view);
		field(screen, view, 0, null, false);
		field(screen, view, 1, null, false);
		field(screen, view, 14, null, false);
		okCancel(screen, view);
		return screen;
	}

	/**
	 * Screen 4, the provider information.
	 */
	public static ScreenDescriptor providerInfoScreen() {
		ViewSpec view = setting(ProviderInfo.class);
		ScreenDescriptor screen = screen(4, view);
		button(screen, view, CODE_OK, "OK", "OK");
		return screen;
	}

	/**
	 * Screen 22, the offline time synchronisation: the date and time input (field 10), starting
	 * at the current time.
	 */
	public static ScreenDescriptor offlineTimeSyncScreen() {
		ViewSpec view = setting(OfflineSynchronization.class);
		ScreenDescriptor screen = screen(22, view);
		screen.addData(new DateTimeSpec(System.currentTimeMillis()));
		okCancel(screen, view);
		return screen;
	}

	/**
	 * Screen 14, the information on the stored instances (items from instanceInfoItem(LicenseInstance) or activeTokenInfoItem()).
	 */
	public static ScreenDescriptor instanceInfoScreen(final java.util.List items) {
		ViewSpec view = setting(DigipassInfo.class);
		ScreenDescriptor screen = screen(14, view);
		for (int i = 0; i < items.size(); i++) {
			screen.addData((ScreenItem) items.get(i));
		}
		button(screen, view, CODE_OK, "OK", "OK");
		return screen;
	}

	/**
	 * The information on one stored instance: its name, then its serial number.
	 */
	public static ScreenItem instanceInfoItem(final LicenseInstance instance) {
		ViewSpec view = setting(DigipassInfo.class);
		java.util.List rows = new java.util.ArrayList();
		rows.add(new CellPair(text(view, "SerialNumber", "Serial number"),
				new Text(com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getTokenFor(instance).getSerialNumber())));
		return new CredentialBundle(new Credential(null, new Text(instance.getName())), rows);
	}

	/**
	 * The information on the active instance, when instances have no names.
	 */
	public static ScreenItem activeTokenInfoItem() {
		ViewSpec view = setting(DigipassInfo.class);
		return new InfoRow(text(view, "SerialNumber", "Serial number"),
				new Text(com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getActiveToken().getSerialNumber()), 9, 9);
	}

	/**
	 * Screen 27, the languages: one tile per language of the configuration (request 400 + index).
	 */
	public static ScreenDescriptor languageScreen() {
		ViewSpec view = setting(LanguageSelection.class);
		ScreenDescriptor screen = screen(27, view);
		java.util.List languages = com.cyvevex.dp4mobile.common.managers.FlowManager.getInstance().getLanguages();
		for (int i = 0; i < languages.size(); i++) {
			String[] language = (String[]) languages.get(i);
			screen.addData(new KeyedSession(menuText(language[language.length > 1 ? 1 : 0]), 400 + i));
		}
		button(screen, view, CODE_CANCEL, "Back", "Back");
		return screen;
	}

	/**
	 * Screens 41, 42 and 43: the texts of an item of the activation, action or settings list.
	 */
	public static ScreenDescriptor textItemScreen(final Object item, final int screenCode) {
		ViewSpec view = viewOf(item);
		ScreenDescriptor screen = screen(screenCode, view);
		button(screen, view, CODE_OK, "OK", "OK");
		return screen;
	}

	/**
	 * Screen 44: the password (field 2) that turns biometrics on.
	 */
	public static ScreenDescriptor enableBiometricsScreen() {
		ViewSpec view = setting(ActivateBiometricSensor.class);
		ScreenDescriptor screen = screen(44, view);
		field(screen, view, 2, null, false);
		okCancel(screen, view);
		return screen;
	}

	/**
	 * Screen 5, the licence agreement: the EULA text, Accept (request 17) and Decline (0).
	 */
	public static ScreenDescriptor eulaScreen() {
		EulaSettings eula = com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getEula();
		ScreenDescriptor screen = frame(5, eula);
		screen.addData(eula);
		button(screen, eula, CODE_OK, "Accept", "Accept");
		button(screen, eula, CODE_CANCEL, "Decline", "Decline");
		return screen;
	}

	/**
	 * Screen 25, the instances: the list's title (label InstanceListTitle), a tile per stored
	 * instance (request 300 + index) and the button that adds one (25). Request 20 is offered by
	 * shaking or a long press.
	 */
	public static ScreenDescriptor instanceListScreen() {
		ViewSpec view = com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getMultiInstance();
		ScreenDescriptor screen = screen(25, view);
		if (view.getLabel("InstanceListTitle") != null) {
			screen.addData(new Credential(null, view.getLabel("InstanceListTitle")));
		}
		java.util.List instances = com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getInstance().getState().getInstances();
		for (int i = 0; i < instances.size(); i++) {
			screen.addData(new KeyedSession(menuText(((LicenseInstance) instances.get(i)).getName()), 300 + i));
		}
		button(screen, view, 25, "Add", "Add");
		screen.setExtraRequest(true);
		return screen;
	}

	/**
	 * Screen 21, the ways to activate: 1000 + index for an activation, 2000 + index for an
	 * online help and 3000 + index for a text entry of the list.
	 */
	public static ScreenDescriptor activationMethodsScreen() {
		ActivationInfo activations = com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getActivations();
		ScreenDescriptor screen = screen(21, activations);
		java.util.List items = activations.getActivations();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof RequestState) {
				screen.addData(new KeyedSession(((ViewSpec) item).getMenuItem(), 1000 + i));
			} else if (item instanceof OnlineHelp) {
				screen.addData(new KeyedSession(((ViewSpec) item).getMenuItem(), 2000 + i));
			} else if (viewOf(item) != null) {
				screen.addData(new KeyedSession(viewOf(item).getMenuItem(), 3000 + i));
			}
		}
		button(screen, activations, CODE_CANCEL, "Cancel", "Cancel");
		return screen;
	}

	/**
	 * Screen 23: the serial number when asked, the response (the device code, after the label
	 * ResultHostCode) and host code of an offline activation.
	 */
	public static ScreenDescriptor offlineActivationResultScreen(final PostActivation catalog, final String response, final String hostCode) {
		ScreenDescriptor screen = screen(23, catalog);
		OfflinePostActivation post = catalog.getOfflinePost();
		if (post.isDisplaySerialNumber()) {
			screen.addData(activeTokenInfoItem());
		}
		output(screen, text(catalog, "ResultHostCode", "").getText(), response, post.getResponsePattern(), post.isCentered(), null);
		output(screen, hostCode, null);
		button(screen, catalog, CODE_OK, "OK", "OK");
		return screen;
	}

	/**
	 * Screen 16: scan of the activation image.
	 */
	public static ScreenDescriptor activationScanScreen(final StandardActivation activation) {
		ActivationData data = activation.getActivationData();
		ScreenDescriptor screen = screen(16, data);
		screen.requestScan(data.isOnline() ? data.getOnlineData().getImageFormat() : data.getOfflineData().getImageFormat());
		return screen;
	}

	/**
	 * Screen 11: scan of the credential image.
	 */
	public static ScreenDescriptor credentialScanScreen(final StandardActivation activation) {
		ActivationData data = activation.getActivationData();
		ScreenDescriptor screen = screen(11, data);
		screen.requestScan(data.isOnline() ? data.getOnlineData().getImageFormat() : data.getOfflineData().getImageFormat());
		return screen;
	}

	/**
	 * Screen 10: the online activation form with every field the configuration asks for.
	 */
	public static ScreenDescriptor onlineActivationScreen(final ActivationData data) {
		return onlineActivationScreen(data, data.getOnlineData().isIdentifierRequired(), data.getOnlineData().isAuthorizationCodeRequired(),
				data.usesActivationPassword(), null, null, null);
	}

	/**
	 * Screen 10: registration id (field 7), authorization code (6) and activation password (5),
	 * each only when asked for, filled with the given values.
	 */
	public static ScreenDescriptor onlineActivationScreen(final ActivationData data, final boolean askRegistrationId,
			final boolean askAuthorizationCode, final boolean askPassword, final String registrationId, final String authorizationCode,
			final String password) {
		ScreenDescriptor screen = screen(10, data);
		if (askRegistrationId) {
			field(screen, data, 7, registrationId, false);
		}
		if (askAuthorizationCode) {
			field(screen, data, 6, authorizationCode, false);
		}
		if (askPassword) {
			field(screen, data, 5, password, false);
		}
		okCancel(screen, data);
		return screen;
	}

	/**
	 * Screen 9: the offline activation form: serial number (field 9), activation code (3), ERC (8)
	 * when used, user id (4) when used, challenge (11), then the new password (2) and its
	 * confirmation (14) unless they are asked on screen 28.
	 */
	public static ScreenDescriptor offlineActivationScreen(final StandardActivation activation, final String serialNumber,
			final String activationCode, final String erc, final String userId, final String challenge) {
		ActivationData data = activation.getActivationData();
		ScreenDescriptor screen = screen(9, data);
		field(screen, data, 9, serialNumber, false);
		field(screen, data, 3, activationCode, false);
		if (!data.isOnline() && data.getOfflineData().isUseErc()) {
			field(screen, data, 8, erc, false);
		}
		if (com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getActivations().isUserIdRequired()) {
			field(screen, data, 4, userId, false);
		}
		if (challenge != null) {
			field(screen, data, 11, challenge, false);
		}
		// as the flow reads it: a split input asks the password of a token with a counter on screen 28
		if (!asksPasswordOnOwnScreen() || !queryToken().isPasswordRequired()) {
			field(screen, data, 2, null, false);
			field(screen, data, 14, null, false);
		}
		okCancel(screen, data);
		return screen;
	}

	/**
	 * Screen 9, empty.
	 */
	public static ScreenDescriptor offlineActivationScreen(final StandardActivation activation) {
		return offlineActivationScreen(activation, null, null, null, null, null);
	}

	/**
	 * Screen 15: the activation form whose password is asked on the next screen: serial number
	 * (field 9), activation code (3), activation password (5) when used, user id (4), ERC (8)
	 * when used and challenge (11).
	 */
	public static ScreenDescriptor activationCodesScreen(final StandardActivation activation, final String serialNumber,
			final String activationCode, final String activationPassword, final String userId, final String erc,
			final String challenge, final boolean userIdKnown) {
		ActivationData data = activation.getActivationData();
		ScreenDescriptor screen = screen(15, data);
		field(screen, data, 9, serialNumber, false);
		field(screen, data, 3, activationCode, false);
		if (data.usesActivationPassword()) {
			field(screen, data, 5, activationPassword, false);
		}
		if (userIdKnown || com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getActivations().isUserIdRequired()) {
			field(screen, data, 4, userId, userIdKnown);
		}
		if (!data.isOnline() && data.getOfflineData().isUseErc()) {
			field(screen, data, 8, erc, false);
		}
		if (challenge != null) {
			field(screen, data, 11, challenge, false);
		}
		okCancel(screen, data);
		return screen;
	}

	/**
	 * Screen 30: the new password (field 2) and its confirmation (14) after form 15.
	 */
	public static ScreenDescriptor activationCodesPasswordScreen(final StandardActivation activation) {
		ErrorMessages view = activation.getExtraActivationData();
		ScreenDescriptor screen = screen(30, view);
		field(screen, view, 2, null, false);
		field(screen, view, 14, null, false);
		okCancel(screen, view);
		return screen;
	}

	/**
	 * Screen 28: the new password (field 2) and its confirmation (14) after form 9.
	 */
	public static ScreenDescriptor offlinePasswordScreen(final ErrorMessages view) {
		ScreenDescriptor screen = screen(28, view);
		field(screen, view, 2, null, false);
		field(screen, view, 14, null, false);
		okCancel(screen, view);
		return screen;
	}

	/**
	 * Screen 12: the user id (field 4).
	 */
	public static ScreenDescriptor userIdScreen(final StandardActivation activation, final String userId,
			final boolean counterSet, final int length, final boolean askUserId) {
		ErrorMessages view = activation.getExtraActivationData();
		ScreenDescriptor screen = screen(12, view);
		field(screen, view, 4, userId, !askUserId);
		okCancel(screen, view);
		return screen;
	}

	/**
	 * Screen 29: the password (field 2) and its confirmation (14) for the user id (field 4).
	 */
	public static ScreenDescriptor userIdPasswordScreen(final ErrorMessages view, final String userId, final boolean counterSet,
			final int length) {
		ScreenDescriptor screen = screen(29, view);
		if (userId != null) {
			field(screen, view, 4, userId, true);
		}
		field(screen, view, 2, null, false);
		field(screen, view, 14, null, false);
		okCancel(screen, view);
		return screen;
	}

	/**
	 * Screen 32: the licence activation form: registration id (field 7), authorization code (6)
	 * and passphrase (5), each only when asked for.
	 */
	public static ScreenDescriptor licenseActivationScreen(final LicenseActivation licence, final boolean askRegistrationId,
			final boolean askAuthorizationCode, final boolean askPassphrase) {
		ScreenDescriptor screen = screen(32, licence);
		if (askRegistrationId) {
			field(screen, licence, 7, null, false);
		}
		if (askAuthorizationCode) {
			field(screen, licence, 6, null, false);
		}
		if (askPassphrase) {
			field(screen, licence, 5, null, false);
		}
		okCancel(screen, licence);
		return screen;
	}

	/**
	 * Screen 33: scan of the licence activation image.
	 */
	public static ScreenDescriptor licenseScanScreen(final LicenseActivation licence) {
		ScreenDescriptor screen = screen(33, licence);
		screen.requestScan(licence.getOfflineLicense().getImageFormat());
		return screen;
	}

	/**
	 * Screen 34: the licence activation response, typed in (field 12).
	 */
	public static ScreenDescriptor licenseResponseScreen(final LicenseActivation licence) {
		ScreenDescriptor screen = screen(34, licence);
		field(screen, licence, 12, null, false);
		okCancel(screen, licence);
		return screen;
	}

	/**
	 * Screen 35: the seed of an offline instance activation, to give to the provider.
	 */
	public static ScreenDescriptor instanceSeedScreen(final InstanceActivation instance, final String seed) {
		ScreenDescriptor screen = screen(35, instance);
		output(screen, seed, text(instance, "Copied", "Copied").getText());
		okCancel(screen, instance);
		return screen;
	}

	/**
	 * Screen 36: the instance activation response, typed in (field 12).
	 */
	public static ScreenDescriptor instanceResponseScreen(final InstanceActivation instance) {
		ScreenDescriptor screen = screen(36, instance);
		field(screen, instance, 12, null, false);
		okCancel(screen, instance);
		return screen;
	}

	/**
	 * Screen 37: the password (field 2) and its confirmation (14), the user id (4) and the
	 * challenge (11), each only when asked for.
	 */
	public static ScreenDescriptor instanceCredentialsScreen(final ErrorMessages view, final PostActivation catalog,
			final boolean askPassword, final boolean askUserId, final boolean askChallenge) {
		ScreenDescriptor screen = screen(37, view);
		if (askPassword) {
			field(screen, view, 2, null, false);
			field(screen, view, 14, null, false);
		}
		if (askUserId) {
			field(screen, view, 4, null, false);
		}
		if (askChallenge) {
			field(screen, view, 11, null, false);
		}
		okCancel(screen, view);
		return screen;
	}

	/**
	 * Asks whether the licence may replace the instance already activated: yes (17) or no (0).
	 */
	public static Prompt replaceInstancePrompt(final LicenseActivation licence) {
		Prompt prompt = prompt(licence, "ReplaceInstance", "Replace the existing instance?");
		prompt.addEntry(text(licence, "Yes", "Yes").getText(), CODE_OK);
		prompt.addEntry(text(licence, "No", "No").getText(), CODE_CANCEL);
		return prompt;
	}

	private static SecureChannelAction secureChannel() {
		ActionList actions = com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getApplications();
		return (SecureChannelAction) actions.getActions().get(actions.getSecureChannelIndex());
	}

	/**
	 * Screen 38: scan of a secure-channel message.
	 */
	public static ScreenDescriptor secureChannelScanScreen() {
		SecureChannelAction action = secureChannel();
		ScreenDescriptor screen = screen(38, action);
		screen.requestScan(action.getImageFormat());
		return screen;
	}

	/**
	 * Asks whether the instance the secure-channel message deactivates may be removed: yes (17)
	 * or no (0).
	 */
	public static Prompt deactivationPrompt() {
		SecureChannelAction action = secureChannel();
		Prompt prompt = prompt(action, "DeactivationMessage", "Remove this instance?");
		prompt.addEntry(text(action, "Yes", "Yes").getText(), CODE_OK);
		prompt.addEntry(text(action, "No", "No").getText(), CODE_CANCEL);
		return prompt;
	}

	/**
	 * Screen 39: the data fields of a secure-channel message and the PIN (field 2) that signs it.
	 */
	public static ScreenDescriptor secureChannelMessageScreen(final ParsedChannelMessage settings) {
		SecureChannelAction action = secureChannel();
		ScreenDescriptor screen = screen(39, action);
		for (final SettingItem item : settings.getItems()) {
			screen.addData(new Credential(null, new Text(item.getValue())));
		}
		field(screen, action, 2, null, false);
		okCancel(screen, action);
		return screen;
	}

	/**
	 * Screen 40: the secure-channel response, shown for the action's timeout (request 29 at the
	 * end).
	 */
	public static ScreenDescriptor secureChannelResponseScreen(final ParsedChannelMessage settings, final AuthResult result,
			final boolean external) {
		SecureChannelAction action = secureChannel();
		ScreenDescriptor screen = screen(40, action);
		output(screen, "", result.getValue(), action.getResponsePattern(), false, text(action, "Copied", "Copied").getText());
		countdown(screen, action.getTimeout());
		button(screen, action, CODE_OK, "OK", "OK");
		return screen;
	}

	/**
	 * Screen 7: the password (field 2) that opens the transaction list.
	 */
	public static ScreenDescriptor transactionListPasswordScreen(final ActionRecord action) {
		ScreenDescriptor screen = screen(7, action);
		field(screen, action, 2, null, false);
		okCancel(screen, action);
		return screen;
	}

	/**
	 * Screen 13: one tile per transaction (request 200 + index).
	 */
	public static ScreenDescriptor transactionListScreen(final ActionRecord action, final java.util.List transactions) {
		ViewSpec view = action.getTransactionList();
		ScreenDescriptor screen = screen(13, view);
		for (int i = 0; i < transactions.size(); i++) {
			SelectedTransaction transaction = (SelectedTransaction) transactions.get(i);
			String label = transaction.getId();
			if (!transaction.getFields().isEmpty()) {
				label = ((TransactionField) transaction.getFields().get(0)).getValue();
			}
			screen.addData(new KeyedSession(menuText(label), 200 + i));
		}
		button(screen, view, CODE_CANCEL, "Cancel", "Cancel");
		return screen;
	}

	/**
	 * Screen 8: the fields of a transaction, the password (field 2) when one is needed, and the
	 * buttons sign (17), reject (31) when allowed and cancel (0).
	 */
	public static ScreenDescriptor transactionDetailScreen(final ActionRecord action, final SelectedTransaction transaction) {
		ViewSpec view = action.getTransactionValidation();
		ScreenDescriptor screen = screen(8, view);
		java.util.List fields = transaction.getFields();
		for (int i = 0; i < fields.size(); i++) {
			TransactionField field = (TransactionField) fields.get(i);
			screen.addData(new Credential(null, new Text(field.getValue())));
		}
		if (isTokenPasswordProtected()) {
			field(screen, view, 2, null, false);
		}
		button(screen, view, CODE_CANCEL, "Cancel", "Cancel");
		if (action.isTransactionRejectionEnabled()) {
			button(screen, view, 31, "Reject", "Reject");
		}
		button(screen, view, CODE_OK, "OK", "Sign");
		return screen;
	}

	/**
	 * Screen 20: the transaction signature, with the buttons send (10) and cancel (0).
	 */
	public static ScreenDescriptor transactionSignatureScreen(final ActionRecord action, final AuthResult result) {
		ViewSpec view = action.getTransactionValidation();
		ScreenDescriptor screen = screen(20, view);
		output(screen, result.getValue(), text(view, "Copied", "Copied").getText());
		button(screen, view, CODE_CANCEL, "Cancel", "Cancel");
		button(screen, view, 10, "OK", "Send");
		return screen;
	}

	/**
	 * Screen 17: scan of the data fields of an action.
	 */
	public static ScreenDescriptor dataFieldsScanScreen(final Action action) {
		ScreenDescriptor screen = screen(17, action);
		screen.requestScan(action.getImageFormat());
		return screen;
	}

	/**
	 * Screen 6: the data fields typed for an action (field 100 + index, filled with the given
	 * values) and the password (field 2) when one is needed.
	 */
	public static ScreenDescriptor dataFieldsScreen(final Action action, final String[] dataFields) {
		ScreenDescriptor screen = screen(6, action);
		InputDtf[] inputs = action.getInputDtfs();
		for (int i = 0; i < inputs.length; i++) {
			if (inputs[i] != null && inputs[i].isEnabled() && inputs[i].getInputType() != 2) {
				Text label = action.getField("InputDTF" + (i + 1));
				if (label == null) {
					label = new Text("Data field " + (i + 1));
				}
				String value = dataFields != null && i < dataFields.length ? dataFields[i] : null;
				screen.addData(new EditableField(100 + i, label, value, inputs[i].getInputType() == 3,
						inputs[i].getMaxLength() > 0 ? inputs[i].getMaxLength() : -1, false, false, false));
			}
		}
		if (isTokenPasswordProtected()) {
			field(screen, action, 2, null, false);
		}
		okCancel(screen, action);
		return screen;
	}

	/**
	 * Screen 18: the response of an action and its host code, shown for the output timeout
	 * (request 29 at the end); a kept response (the action has a URL) also gets send (10).
	 */
	public static ScreenDescriptor actionResponseScreen(final Action action, final AuthResult result) {
		ScreenDescriptor screen = screen(18, action);
		output(screen, "", result.getValue(), action.getOutputData().getResponsePattern(), action.getOutputData().isCentered(),
				text(action, "Copied", "Copied").getText());
		output(screen, result.getHostCode(), null);
		countdown(screen, action.getOutputData().getTimeout());
		button(screen, action, CODE_OK, "OK", "OK");
		if (action.getOutputData().isResponseKept()) {
			button(screen, action, 10, "Send", "Send");
		}
		return screen;
	}

	/**
	 * Screen 19: the password (field 2) and the challenge (11) of a derivation code.
	 */
	public static ScreenDescriptor derivationChallengeScreen() {
		ViewSpec view = setting(RegenerateDerivationCode.class);
		ScreenDescriptor screen = screen(19, view);
		field(screen, view, 2, null, false);
		field(screen, view, 11, null, false);
		okCancel(screen, view);
		return screen;
	}

	/**
	 * Screen 24: the derivation code.
	 */
	public static ScreenDescriptor derivationCodeScreen(final String result) {
		ViewSpec view = setting(RegenerateDerivationCode.class);
		ScreenDescriptor screen = screen(24, view);
		DisplayOptions options = ((RegenerateDerivationCode) view).getOutputData();
		output(screen, "", result, options.getResponsePattern(), options.isCentered(), text(view, "Copied", "Copied").getText());
		button(screen, view, CODE_OK, "OK", "OK");
		return screen;
	}

	/**
	 * Screen 26: the new name of the instance (field 13), filled with the current one.
	 */
	public static ScreenDescriptor renameInstanceScreen() {
		ViewSpec view = setting(RenameInstance.class);
		ScreenDescriptor screen = screen(26, view);
		LicenseInstance selected = com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().getSelectedProfile();
		field(screen, view, 13, selected == null ? null : selected.getName(), false);
		okCancel(screen, view);
		return screen;
	}

	private static Prompt yesNo(final ViewSpec view, final String key, final String defaultTitle) {
		Prompt prompt = prompt(view, key, defaultTitle);
		prompt.addEntry(text(view, "Yes", "Yes").getText(), CODE_OK);
		prompt.addEntry(text(view, "No", "No").getText(), CODE_CANCEL);
		return prompt;
	}

	/**
	 * Asks whether to activate an extra instance: yes (17) or no (0).
	 */
	public static Prompt addInstancePrompt() {
		return yesNo(com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getMultiInstance(), "AddInstanceMessage",
				"Activate an additional instance?");
	}

	/**
	 * Asks whether the default action starts by itself from now on: always (6), never (7) or
	 * later (5).
	 */
	public static Prompt autoLaunchPrompt() {
		ViewSpec view = com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration().getApplications();
		Prompt prompt = prompt(view, "AutoLaunchMessage", "Start this action automatically?");
		prompt.addEntry(text(view, "Always", "Always").getText(), 6);
		prompt.addEntry(text(view, "Never", "Never").getText(), 7);
		prompt.addEntry(text(view, "Later", "Later").getText(), 5);
		return prompt;
	}

	/**
	 * Offers biometrics instead of the password: yes (17) or no (0).
	 */
	public static Prompt biometricOfferPrompt() {
		return yesNo(setting(ActivateBiometricSensor.class), "BiometricOfferMessage", "Use your fingerprint instead of the password?");
	}

	/**
	 * Asks whether to turn biometrics off: yes (17) or no (0).
	 */
	public static Prompt biometricDisablePrompt() {
		return yesNo(setting(ActivateBiometricSensor.class), "BiometricDisableMessage", "Stop using your fingerprint?");
	}

	/**
	 * Asks whether to delete the instance: yes (17) or no (0).
	 */
	public static Prompt deleteInstancePrompt() {
		return yesNo(setting(DeleteInstance.class), "DeleteInstanceMessage", "Delete this instance?");
	}


	// ---- state and configuration queries ----

	/** The configuration in use. */
	private static AppConfiguration queryFlow() {
		return com.cyvevex.dp4mobile.common.managers.FlowManager.getConfiguration();
	}

	/** The token of the selected instance, or null. */
	private static ParsedPacket queryToken() {
		return com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getActiveToken();
	}

	/** The stored instances. */
	private static java.util.List<LicenseInstance> queryInstances() {
		return com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getInstance().getState().getInstances();
	}

	/** The activation method of the running activation step, else the first configured one. */
	private static RequestState queryMethod() {
		final Object step = com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().getCurrentStep();
		if (step instanceof BaseActivationFlow) {
			return ((BaseActivationFlow) step).activationMethod;
		}
		return (RequestState) queryFlow().getActivations().getActivations().get(0);
	}

	/** Geolocation is configured, so the steps that need it wait for a location. */
	public static boolean usesGeolocation() {
		return queryFlow().getGeneral().getGeolocation().isEnabled();
	}

	/** The active token is protected by a password that the user types. */
	public static boolean isTokenPasswordProtected() {
		final ParsedPacket token = queryToken();
		return token != null && token.isPasswordRequired();
	}

	/** The biometric offer has already been made. */
	public static boolean hasOfferedBiometrics() {
		return com.cyvevex.dp4mobile.common.managers.AbstractStorageManager.getInstance().getState()
				.isBiometricPromptShown();
	}

	/**
	 * Biometrics can be offered: the settings list has the biometric entry, a finger is enrolled and the
	 * selected instance does not use them yet.
	 */
	public static boolean canOfferBiometrics() {
		return queryFlow().getSettings().getSecurityPolicy() != null
				&& com.cyvevex.dp4mobile.common.managers.BiometricManager.getInstance().isFingerprintAvailable() && !usesBiometrics();
	}

	/** The selected instance keeps its password behind biometrics. */
	public static boolean usesBiometrics() {
		final LicenseInstance selected = com.cyvevex.dp4mobile.common.managers.AbstractFlowManager
				.getInstance().getSelectedProfile();
		return selected != null && selected.isBiometricUsed();
	}

	/** Reactivation is configured: a locked or temporary instance is activated again and kept. */
	public static boolean allowsReactivation() {
		for (Object item : queryFlow().getSettings().getSettingsList()) {
			if (item instanceof ReactivationSetting) {
				return true;
			}
		}
		return false;
	}

	/** The password cache expires, so screens with a transaction or a PIN are watched for inactivity. */
	public static boolean hasPasswordCacheTimeout() {
		final GlobalPassword cache = queryFlow().getGeneral().getGlobalPassword();
		return cache.isEnabled() && cache.getTimeoutSeconds() > 0;
	}

	/** The active token's activation response needs a challenge. */
	public static boolean needsActivationChallenge() {
		final ParsedPacket token = queryToken();
		return token != null && isChallengeResponse(token, queryMethod().getPostActivation().getCryptoAppIndex());
	}

	/** The activation method's post-activation answers with a derivation code. */
	public static boolean usesDerivationCode() {
		return queryMethod().getPostActivation().isDerivationCodeUsed();
	}

	/** The activation method has a post-activation. */
	public static boolean hasPostActivation() {
		return queryMethod().isActive();
	}

	/** Leaving the application in the background closes it. */
	public static boolean closesInBackground() {
		return queryFlow().getGeneral().isCloseInBackground();
	}

	/** A settings list is configured, so the main screen has somewhere to go. */
	public static boolean hasSettingsList() {
		return !queryFlow().getSettings().getSettingsList().isEmpty();
	}

	/** A transaction-signing action is configured. */
	public static boolean hasTransactionAction() {
		return queryFlow().getApplications().getTransactionIndex() >= 0;
	}

	/** The action list holds a single action. */
	public static boolean hasSingleAction() {
		return queryFlow().getApplications().getActions().size() == 1;
	}

	/** The longest activation code the active token accepts. */
	public static int getMaxActivationCodeLength() {
		final ParsedPacket token = queryToken();
		return token == null ? 0 : token.getCodeLength();
	}

	/** The activation screen offers more than one entry (methods, help items, actions). */
	public static boolean offersActivationChoice() {
		final ActivationInfo info = queryFlow().getActivations();
		return info.getActivations().size() + info.getActivations().size() + info.getActivations().size() > 1;
	}

	/** The standard activation registers with encrypted key data (advanced online activation). */
	public static boolean usesAdvancedOnlineActivation() {
		final RequestState method = queryMethod();
		return method instanceof StandardActivation
				&& ((StandardActivation) method).getActivationData().getOnlineData().isAdvanced();
	}

	/** Several instances may be activated (multi-instance). */
	public static boolean allowsMultipleInstances() {
		return queryFlow().getMultiInstance().isEnabled();
	}

	/** Activation goes through a license and an instance (multi-device). */
	public static boolean usesMultiDeviceActivation() {
		return !queryFlow().getActivations().isStandardActivation();
	}

	/** The instance list is shown at start. */
	public static boolean showsInstanceListAtStart() {
		return allowsMultipleInstances();
	}

	/** No transaction-signing action, so its automatic launch is never asked. */
	public static boolean hasNoTransactionAction() {
		return queryFlow().getApplications().getTransactionIndex() < 0;
	}

	/** At least one stored instance is activated. */
	public static boolean hasActivatedInstance() {
		for (LicenseInstance instance : queryInstances()) {
			if (instance.isActivated()) {
				return true;
			}
		}
		return false;
	}

	/** A locked token drops every instance (only one may exist) instead of the selected one. */
	public static boolean dropsAllInstancesOnLock() {
		return !allowsMultipleInstances();
	}

	/** The name of a new instance when others are activated: the first free "Instance N". */
	public static String getNextInstanceName() {
		int number = queryInstances().size() + 1;
		while (isInstanceNameUsed("Instance " + number)) {
			number++;
		}
		return "Instance " + number;
	}

	private static boolean isInstanceNameUsed(final String name) {
		for (LicenseInstance instance : queryInstances()) {
			if (name.equals(instance.getName())) {
				return true;
			}
		}
		return false;
	}

	/** The name of the first instance. */
	public static String getFirstInstanceName() {
		return "Instance";
	}

	/** New instances store passwords in the alphanumeric format (version 2). */
	public static boolean usesAlphanumericPasswords() {
		return queryFlow().getGeneral().getPasswordFormat() == 2;
	}

	/** The number of stored instances. */
	public static int getInstanceCount() {
		return queryInstances().size();
	}

	/** The password of a protected token is asked on its own screen. */
	public static boolean asksPasswordOnOwnScreen() {
		return queryFlow().getActivations().isPasswordPromptEnabled();
	}

	/** The password is typed once (no confirmation), so it serves as its own confirmation. */
	public static boolean skipsPasswordConfirmation() {
		return !queryFlow().getGeneral().isPasswordConfirmation();
	}

	/** The user identifier is required. */
	public static boolean isUserIdRequired() {
		return queryFlow().getActivations().isUserIdRequired();
	}

	/** The active token can still be used (it is not locked after wrong passwords). */
	public static boolean isTokenUsable() {
		final ParsedPacket token = queryToken();
		return token != null && !token.isBlocked();
	}

	/** A secure-channel action is configured. */
	public static boolean hasSecureChannelAction() {
		return queryFlow().getApplications().getSecureChannelIndex() >= 0;
	}

	// ---- push notifications and app-to-app ----

	/**
	 * The message that registers the push identifier for an activated instance; null (nothing to
	 * send) for an instance not activated or an empty identifier.
	 */
	public static ActivationMessage pushRegistrationMessage(final LicenseInstance instance, final String notificationId) {
		if (instance == null || !instance.isActivated() || isNullOrEmpty(notificationId)) {
			return null;
		}
		final ActivationMessage message = new ActivationMessage();
		message.notificationId = notificationId;
		return message;
	}

	// ---- devices ----
}
