package com.cyvevex.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.cyvevex.stub.token.TokenLibrary;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the maker's activation and authentication server, which cannot be had. A small HTTP
 * server on 127.0.0.1 that answers the app's requests from what they carry, with the token stand-in
 * ({@link TokenLibrary}) making activation data and checking one-time passwords and signatures.
 * Every request takes its parameters from the query and from a form body. Answers are either
 * key=value pairs ("RETCODE=0;SERVERTIME=..."; the configuration must name RETCODE, MESSAGE,
 * SERVERTIME and XFAD as its response keys) or the app's XML form (one element per key under the
 * root; TRANSACTIONLIST holds Transaction id=".." elements of Field sequence=".." elements).
 * RETCODE 0 is success; otherwise MESSAGE says why.
 *
 * <pre>
 * POST /activation      registrationIdentifier, authorizationCode           XML: XFAD, USERID[, CHALLENGE]
 * POST /activation/sealed   the same, XFAD sealed (TokenLibrary.seal) under activation password and registration id
 * POST /licenseActivation   registrationIdentifier, authorizationCode       XML: INSTANCE_ACTIVATION_MESSAGE (sealed
 *                       license message, type 0, content XFAD without activation password), USERID
 * POST /instanceActivation  serialNumber, deviceCode (of the license step)  XML: INSTANCE_ACTIVATION_MESSAGE (type 1,
 *                       content the instance code), USERID[, CHALLENGE]
 * POST /postActivation  serialNumber, otp or derivationCode, challenge     key=value (checked with the post-activation's
 *                       crypto application, -Dstub.postActivationApp, default 1 as the shipped configurations say;
 *                       CHALLENGE above only when it takes a data field)
 * POST /sync            -                                                   key=value: SERVERTIME (s)
 * POST /validate        serialNumber, signature, dtf1..dtf8                 XML: MESSAGE, CONFIRMATIONCODE
 * POST /tds/list        serialNumber, otp                                   XML: TRANSACTIONLIST
 * POST /tds/validate    serialNumber, signature, transactionIdentifier      XML: MESSAGE, CONFIRMATIONCODE, TRANSACTIONLIST
 * POST /tds/reject      serialNumber, transactionIdentifier                 XML: MESSAGE, TRANSACTIONLIST
 * POST /notification    serialNumber, notificationIdentifier               key=value
 * POST /admin/registration   registrationIdentifier, activationPassword, userIdentifier[, authorizationCode]
 * POST /admin/transaction    serialNumber, field1..field8   (a pending transaction; MESSAGE = its id)
 * POST /admin/offlineActivation   -   key=value: SERIALNUMBER, ACTIVATIONCODE (typed offline activation: the last 7
 *                       digits and the code) and IMAGE (the scanned form, "SN=serial&AC=code")
 * </pre>
 *
 * Start: {@link #main} (port from -Dstub.server.port, default 18080; static vector from
 * -Dstub.staticVector, else the first staticVector="..." in the configuration files of
 * -Dstub.config, default src/main/assets/xml). Tests: {@link #start(int, byte[])} with port 0.
 */
public final class StandInServer {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** The crypto application the configuration's PostActivation names (cryptoAppIndex). */
	private static final int POST_ACTIVATION_APP = Integer.getInteger("stub.postActivationApp", 1);

	private final HttpServer http;

	private final byte[] staticVector;

	/** registration identifier -> { activation password, user identifier, authorization code or null } */
	private final Map<String, String[]> registrations = new HashMap<>();

	/** serial + "/" + crypto application index -> next event counter to expect */
	private final Map<String, Long> counters = new HashMap<>();

	/** serial -> user identifier of the registration that activated it */
	private final Map<String, String> users = new HashMap<>();

	/** serial -> notification identifier */
	private final Map<String, String> notifications = new HashMap<>();

	/** serial -> pending transactions (id -> fields) */
	private final Map<String, Map<String, String[]>> transactions = new HashMap<>();

	private long nextSerial = System.currentTimeMillis() / 1000L % 9000000L;

	private int nextTransaction = 1;

	private StandInServer(final HttpServer http, final byte[] staticVector) {
		this.http = http;
		this.staticVector = staticVector;
	}

	/** Starts a server on 127.0.0.1 at the port (0: any free port). */
	public static StandInServer start(final int port, final byte[] staticVector) throws IOException {
		final StandInServer server = new StandInServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), staticVector);
		server.http.createContext("/", server::exchange);
		server.http.start();
		return server;
	}

	public static void main(final String[] args) throws IOException {
		String sv = System.getProperty("stub.staticVector");
		if (sv == null) {
			final Pattern p = Pattern.compile("staticVector=\"([0-9A-Fa-f]+)\"");
			try (Stream<Path> files = Files.list(Paths.get(System.getProperty("stub.config", "src/main/assets/xml")))) {
				for (final Iterator<Path> i = files.sorted().iterator(); sv == null && i.hasNext();) {
					final Matcher m = p.matcher(new String(Files.readAllBytes(i.next()), StandardCharsets.UTF_8));
					sv = m.find() ? m.group(1) : null;
				}
			}
		}
		if (sv == null) {
			throw new IllegalStateException("no static vector: set -Dstub.staticVector or -Dstub.config");
		}
		final StandInServer server = start(Integer.getInteger("stub.server.port", 18080), TokenLibrary.unhex(sv));
		System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort());
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Lets the holder of the registration identifier activate a token (authorizationCode may be null). */
	public synchronized void addRegistration(final String registrationId, final String activationPassword, final String userId,
			final String authorizationCode) {
		registrations.put(registrationId, new String[] { activationPassword, userId, authorizationCode });
	}

	/** Adds a transaction for the serial to sign and returns its identifier. */
	public synchronized String addTransaction(final String serial, final String... fields) {
		final String id = "T" + nextTransaction++;
		transactions.computeIfAbsent(serial, s -> new LinkedHashMap<>()).put(id, fields);
		return id;
	}

	/** Hands out a new serial number and its activation code for an offline activation: { serial, code }. */
	public synchronized String[] addOfflineActivation() {
		final String serial = newSerial();
		return new String[] { serial, TokenLibrary.activationCode(staticVector, serial) };
	}

	/** The notification identifier the app registered for the serial, or null. */
	public synchronized String getNotificationId(final String serial) {
		return notifications.get(serial);
	}

	private void exchange(final HttpExchange exchange) throws IOException {
		final Map<String, String> params = new HashMap<>();
		read(exchange.getRequestURI().getRawQuery(), params);
		try (InputStream in = exchange.getRequestBody()) {
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			read(body.toString(StandardCharsets.UTF_8), params);
		}
		final String answer = answer(exchange.getRequestURI().getPath(), params);
		final byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void read(final String form, final Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (final String pair : form.split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private synchronized String answer(final String path, final Map<String, String> p) {
		final String serial = p.getOrDefault("serialNumber", "");
		final Map<String, Object> a = new LinkedHashMap<>();
		switch (path) {
		case "/activation":
		case "/activation/sealed":
		case "/licenseActivation": {
			final String regId = p.get("registrationIdentifier");
			final String[] reg = registrations.get(regId);
			if (reg == null) {
				return keyValue(1, "Unknown registration identifier.");
			}
			if (reg[2] != null && !reg[2].equals(p.get("authorizationCode"))) {
				return keyValue(2, "Wrong authorization code.");
			}
			final String newSerial = newSerial();
			users.put(newSerial, reg[1]);
			a.put("RETCODE", "0");
			if (path.equals("/licenseActivation")) {
				final String license = TokenLibrary.makeMessage(0, newSerial, false, TokenLibrary.fullActivationData(staticVector, newSerial, null), "");
				a.put("INSTANCE_ACTIVATION_MESSAGE", TokenLibrary.seal(reg[0], regId, license));
				a.put("USERID", reg[1]);
				return xml(a);
			}
			final String xfad = TokenLibrary.fullActivationData(staticVector, newSerial, reg[0]);
			a.put("XFAD", path.equals("/activation") ? xfad : TokenLibrary.seal(reg[0], regId, xfad));
			return xml(challenge(a, reg[1]));
		}
		case "/instanceActivation":
			if (!TokenLibrary.deviceCode(staticVector, serial).equals(p.get("deviceCode"))) {
				return keyValue(5, "Wrong device code.");
			}
			a.put("RETCODE", "0");
			a.put("INSTANCE_ACTIVATION_MESSAGE", TokenLibrary.makeMessage(1, serial, false, TokenLibrary.instanceCode(staticVector, serial), ""));
			return xml(challenge(a, users.get(serial)));
		case "/postActivation": {
			final String challenge = p.get("challenge");
			final String otp = p.getOrDefault("otp", "").isEmpty() ? p.get("derivationCode") : p.get("otp");
			return check(serial, POST_ACTIVATION_APP, challenge == null || challenge.isEmpty() ? null : new String[] { challenge }, otp)
					? keyValue(0, "Activation confirmed.") : keyValue(3, "Wrong one-time password.");
		}
		case "/sync":
			return "RETCODE=0;SERVERTIME=" + System.currentTimeMillis() / 1000L;
		case "/validate": {
			final List<String> fields = new ArrayList<>();
			for (int i = 1; i <= 8 && !p.getOrDefault("dtf" + i, "").isEmpty(); i++) {
				fields.add(p.get("dtf" + i));
			}
			if (!check(serial, 0, fields.toArray(new String[0]), p.get("signature"))) {
				return keyValue(3, "Wrong signature.");
			}
			a.put("RETCODE", "0");
			a.put("MESSAGE", "Signature valid.");
			a.put("CONFIRMATIONCODE", digits(6));
			return xml(a);
		}
		case "/tds/list":
			if (!check(serial, 0, null, p.get("otp"))) {
				return keyValue(3, "Wrong one-time password.");
			}
			a.put("RETCODE", "0");
			a.put("TRANSACTIONLIST", transactions.getOrDefault(serial, new LinkedHashMap<>()));
			return xml(a);
		case "/tds/validate":
		case "/tds/reject": {
			final Map<String, String[]> pending = transactions.getOrDefault(serial, new LinkedHashMap<>());
			final String[] fields = pending.get(p.get("transactionIdentifier"));
			if (fields == null) {
				return keyValue(4, "Unknown transaction.");
			}
			final boolean validate = path.equals("/tds/validate");
			if (validate && !check(serial, 0, fields, p.get("signature"))) {
				return keyValue(3, "Wrong signature.");
			}
			pending.remove(p.get("transactionIdentifier"));
			a.put("RETCODE", "0");
			a.put("MESSAGE", validate ? "Transaction signed." : "Transaction rejected.");
			if (validate) {
				a.put("CONFIRMATIONCODE", digits(6));
			}
			a.put("TRANSACTIONLIST", pending);
			return xml(a);
		}
		case "/notification":
			notifications.put(serial, p.get("notificationIdentifier"));
			return keyValue(0, "Notifications registered.");
		case "/admin/registration":
			addRegistration(p.get("registrationIdentifier"), p.get("activationPassword"), p.get("userIdentifier"), p.get("authorizationCode"));
			return keyValue(0, "Registered.");
		case "/admin/transaction": {
			final List<String> fields = new ArrayList<>();
			for (int i = 1; i <= 8 && p.containsKey("field" + i); i++) {
				fields.add(p.get("field" + i));
			}
			return keyValue(0, addTransaction(serial, fields.toArray(new String[0])));
		}
		case "/admin/offlineActivation": {
			final String[] offline = addOfflineActivation();
			return "RETCODE=0;SERIALNUMBER=" + offline[0] + ";ACTIVATIONCODE=" + offline[1] + ";IMAGE=SN=" + offline[0] + "&AC=" + offline[1];
		}
		default:
			return null;
		}
	}

	// adds the user identifier and, when the post-activation's crypto application takes data fields, a challenge
	private Map<String, Object> challenge(final Map<String, Object> answer, final String userId) {
		answer.put("USERID", userId);
		for (final TokenLibrary.App app : TokenLibrary.decode(staticVector, null).apps) {
			if (app.index == POST_ACTIVATION_APP && app.fieldCount > 0) {
				answer.put("CHALLENGE", digits(Math.max(app.minLength, 1)));
			}
		}
		return answer;
	}

	// a new serial number: the static vector's prefix and 7 digits
	private String newSerial() {
		return TokenLibrary.decode(staticVector, null).prefix + String.format("%07d", nextSerial++ % 10000000L);
	}

	// accepts the value when crypto application appIndex (0: any) of the static vector computes it
	// for the serial with these fields; an event counter moves past the value that matched
	private boolean check(final String serial, final int appIndex, final String[] fields, final String value) {
		for (final TokenLibrary.App app : TokenLibrary.decode(staticVector, null).apps) {
			if (appIndex != 0 && app.index != appIndex) {
				continue;
			}
			final String key = serial + "/" + app.index;
			final long matched = TokenLibrary.verify(staticVector, serial, app.index, fields, value, System.currentTimeMillis(),
					counters.getOrDefault(key, 0L));
			if (matched >= 0) {
				if (!app.timeBased) {
					counters.put(key, matched + 1);
				}
				return true;
			}
		}
		return false;
	}

	// random decimal digits (challenges and confirmation codes)
	private static String digits(final int count) {
		final StringBuilder b = new StringBuilder();
		while (b.length() < count) {
			b.append(RANDOM.nextInt(10));
		}
		return b.toString();
	}

	private static String keyValue(final int retCode, final String message) {
		return "RETCODE=" + retCode + ";MESSAGE=" + message;
	}

	@SuppressWarnings("unchecked")
	private static String xml(final Map<String, Object> answer) {
		final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>\n");
		for (final Map.Entry<String, Object> e : answer.entrySet()) {
			b.append('<').append(e.getKey()).append('>');
			if (e.getValue() instanceof Map) {
				for (final Map.Entry<String, String[]> t : ((Map<String, String[]>) e.getValue()).entrySet()) {
					b.append("<Transaction id=\"").append(escape(t.getKey())).append("\">");
					for (int i = 0; i < t.getValue().length; i++) {
						b.append("<Field sequence=\"").append(i + 1).append("\">").append(escape(t.getValue()[i])).append("</Field>");
					}
					b.append("</Transaction>");
				}
			} else {
				b.append(escape((String) e.getValue()));
			}
			b.append("</").append(e.getKey()).append(">\n");
		}
		return b.append("</Response>\n").toString();
	}

	private static String escape(final String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
