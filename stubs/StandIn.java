/*
 * Stand-in for three outside services the server calls, which can't be reached from here (plain
 * JDK, run with java's single-file launcher by server/start.sh):
 *   POST /api/PlatitorTvaRest/v9/tva          ANAF's VAT-payer registry (v9), as
 *                                             BaseCommercialBean.verifyPartner calls it
 *   POST /prepaid/message                     the web2sms SMS gateway, as BaseCommercialBean.sendSMS
 *                                             calls it; GET the same path lists what it accepted
 *   GET  /test/FCTEL/rest/listaMesajeFactura  ANAF's e-Factura message list, as
 *                                             exporters.XmlUbl21eFacturaExporter calls it
 * The answers are computed from the data file (firms, e-Factura tokens and messages) and, for the
 * SMS signature, from the API key and secret it is started with.
 * usage: java stubs/StandIn.java PORT DATA_FILE SMS_API_KEY SMS_API_SECRET
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandIn {

	/** The data file's lines by their first field (firma, token, mesaj), each split at tabs. */
	static final Map<String, List<String[]>> data = new HashMap<>();
	static final List<String> sms = new ArrayList<>();
	static String smsKey, smsSecret;

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] fields = line.split("\t", -1);
				data.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
			}
		}
		smsKey = args[2];
		smsSecret = args[3];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/api/PlatitorTvaRest/v9/tva", StandIn::anaf);
		server.createContext("/prepaid/message", StandIn::sms);
		server.createContext("/test/FCTEL/rest/listaMesajeFactura", StandIn::efactura);
		server.start();
	}

	static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The string fields of a flat JSON object, unescaped. */
	static Map<String, String> fields(String json) {
		Map<String, String> fields = new HashMap<>();
		Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		while (m.find()) {
			fields.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
		}
		return fields;
	}

	static boolean inForce(String from, String to, LocalDate day) {
		return !from.isEmpty() && !day.isBefore(LocalDate.parse(from)) && (to.isEmpty() || !day.isAfter(LocalDate.parse(to)));
	}

	/**
	 * A JSON array of {cui, data}: each cui of the registry goes to "found" with its state at that
	 * date, the others to "notFound". Data line: firma, cui, denumire, adresa, nrRegCom, telefon,
	 * codPostal, iban, VAT payer from, VAT on receipt from, to, inactive from, split VAT from, to.
	 */
	static void anaf(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		List<String> found = new ArrayList<>(), notFound = new ArrayList<>();
		Matcher m = Pattern.compile("\\{\\s*\"cui\"\\s*:\\s*\"?(\\d+)\"?\\s*,\\s*\"data\"\\s*:\\s*\"([\\d-]+)\"\\s*}").matcher(body);
		while (m.find()) {
			String cui = m.group(1);
			LocalDate day = LocalDate.parse(m.group(2));
			String[] f = data.getOrDefault("firma", List.of()).stream().filter(l -> l[1].equals(cui)).findFirst().orElse(null);
			if (f == null) {
				notFound.add(cui);
				continue;
			}
			found.add("{\"date_generale\":{\"cui\":" + cui + ",\"data\":" + quote(day.toString()) + ",\"denumire\":" + quote(f[2])
					+ ",\"adresa\":" + quote(f[3]) + ",\"nrRegCom\":" + quote(f[4]) + ",\"telefon\":" + quote(f[5])
					+ ",\"codPostal\":" + quote(f[6]) + ",\"iban\":" + quote(f[7]) + "},"
					+ "\"inregistrare_scop_Tva\":{\"scpTVA\":" + inForce(f[8], "", day) + "},"
					+ "\"inregistrare_RTVAI\":{\"statusTvaIncasare\":" + inForce(f[9], f[10], day)
					+ ",\"dataInceputTvaInc\":" + quote(f[9]) + ",\"dataSfarsitTvaInc\":" + quote(f[10]) + "},"
					+ "\"stare_inactiv\":{\"statusInactivi\":" + inForce(f[11], "", day) + "},"
					+ "\"inregistrare_SplitTVA\":{\"statusSplitTVA\":" + inForce(f[12], f[13], day)
					+ ",\"dataInceputSplitTVA\":" + quote(f[12]) + ",\"dataAnulareSplitTVA\":" + quote(f[13]) + "}}");
		}
		reply(exchange, 200, "{\"cod\":200,\"message\":\"SUCCESS\",\"found\":[" + String.join(",", found)
				+ "],\"notFound\":[" + String.join(",", notFound) + "]}");
	}

	/**
	 * POST: accepts the message when the Authorization header is "Basic " + Base64(apiKey:hash),
	 * hash the hex SHA-512 of apiKey, nonce, method, path, sender, recipient, message, schedule and
	 * secret, all from the body but the secret, which must be the one this stand-in was given.
	 * GET: the messages accepted so far.
	 */
	static void sms(HttpExchange exchange) throws IOException {
		if (exchange.getRequestMethod().equals("GET")) {
			reply(exchange, 200, "[" + String.join(",", sms) + "]");
			return;
		}
		Map<String, String> msg = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String signed = msg.get("apiKey") + msg.get("nonce") + "POST" + exchange.getRequestURI().getPath() + msg.get("sender")
				+ msg.get("recipient") + msg.get("message") + msg.get("scheduleDatetime") + smsSecret;
		String hash;
		try {
			hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(signed.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IOException(e);
		}
		String expected = "Basic " + Base64.getEncoder().encodeToString((smsKey + ":" + hash).getBytes(StandardCharsets.UTF_8));
		if (!smsKey.equals(msg.get("apiKey")) || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			reply(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Unauthorized\"}}");
			return;
		}
		String id;
		synchronized (sms) {
			id = String.valueOf(sms.size() + 1);
			sms.add("{\"id\":" + quote(id) + ",\"recipient\":" + quote(msg.get("recipient")) + ",\"message\":"
					+ quote(msg.get("message")) + ",\"scheduleDatetime\":" + quote(msg.get("scheduleDatetime")) + "}");
		}
		reply(exchange, 200, "{\"error\":{\"code\":0,\"message\":\"\"},\"id\":" + quote(id) + "}");
	}

	/**
	 * GET ?zile=&cif= with "Authorization: Bearer TOKEN": the cif's messages of the last zile days.
	 * Data lines: token, TOKEN, the cifs it may read (comma separated); mesaj, cif, created
	 * (yyyyMMddHHmm), id, id_solicitare, tip, detalii.
	 */
	static void efactura(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String[] token = data.getOrDefault("token", List.of()).stream()
				.filter(l -> auth.equals("Bearer " + l[1])).findFirst().orElse(null);
		if (token == null) {
			reply(exchange, 401, "{\"status\":401,\"error\":\"Unauthorized\",\"message\":\"Access token lipsa sau invalid\"}");
			return;
		}
		String cif = query.getOrDefault("cif", "");
		int zile;
		try {
			zile = Integer.parseInt(query.getOrDefault("zile", ""));
		} catch (NumberFormatException e) {
			zile = 0;
		}
		if (zile < 1 || zile > 60) {
			reply(exchange, 200, "{\"eroare\":\"Numarul de zile trebuie sa fie intre 1 si 60\",\"titlu\":\"Lista Mesaje\"}");
			return;
		}
		if (!List.of(token[2].split(",")).contains(cif)) {
			reply(exchange, 200, "{\"eroare\":\"Nu aveti drept de inregistrare pentru cif=" + cif + "\",\"titlu\":\"Lista Mesaje\"}");
			return;
		}
		DateTimeFormatter created = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
		LocalDateTime since = LocalDateTime.now().minusDays(zile);
		List<String> messages = new ArrayList<>();
		for (String[] l : data.getOrDefault("mesaj", List.of())) {
			if (l[1].equals(cif) && !LocalDateTime.parse(l[2], created).isBefore(since)) {
				messages.add("{\"data_creare\":" + quote(l[2]) + ",\"cif\":" + quote(l[1]) + ",\"id_solicitare\":" + quote(l[4])
						+ ",\"detalii\":" + quote(l[6]) + ",\"tip\":" + quote(l[5]) + ",\"id\":" + quote(l[3]) + "}");
			}
		}
		reply(exchange, 200, messages.isEmpty()
				? "{\"eroare\":\"Nu exista mesaje in ultimele " + zile + " zile\",\"titlu\":\"Lista Mesaje\"}"
				: "{\"mesaje\":[" + String.join(",", messages) + "],\"cui\":" + quote(cif)
						+ ",\"titlu\":\"Lista Mesaje disponibile din ultimele " + zile + " zile\"}");
	}
}
