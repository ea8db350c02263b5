/*
 * Tests the JSON endpoint that adds an item to a cash receipt, authenticated with HTTP Basic. A
 * request without credentials gets 401 and creates nothing. A null accDocId starts a new receipt,
 * whose id comes back in the response, and passing that id adds to the same receipt. A body
 * without a quantity gets 500 and adds nothing. The receipt, its total and the remaining stock are
 * then checked through VanzariBean.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Gestiune;

class RestBonCasaIT {

	/**
	 * The server is expected to listen on localhost port 8080.
	 */
	private static final String URL = "http://localhost:8080/selretra/api/vanzare/addToBonCasa";
	private static final String USER = "restboncasait@it.test";

	/**
	 * The Authorization header carries "Basic " followed by base64 of "user:password" in UTF-8,
	 * and is added only when withCredentials is true.
	 */
	private static HttpResponse<String> post(String json, boolean withCredentials) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(URL)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json));
		if (withCredentials) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":parola1").getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The JSON is built by concatenation. cantitate and accDocId go in unquoted, so passing "null"
	 * yields a JSON null; the barcode is placed inside quotes without escaping.
	 */
	private static String item(String barcode, String cantitate, String accDocId) {
		return "{\"productBarcode\": \"" + barcode + "\", \"cantitate\": " + cantitate + ", \"overridePret\": null, \"accDocId\": "
				+ accDocId + ", \"negativeAllowed\": false, \"transferType\": \"NU_TRANSFERA\", \"overrideName\": null}";
	}

	@Test
	void aUserAddsTwoItemsToOneReceiptOverHttpBasic() throws Exception {
		ItSupport.createAdmin(USER, "parola1");
		List<Gestiune> gestiuni = ItSupport.shop(USER, "parola1");
		VanzariBeanRemote vanzari = ItSupport.remote(USER, "parola1", "VanzariBean", VanzariBeanRemote.class);

		assertEquals(401, post(item("P1", "1", "null"), false).statusCode());
		assertTrue(vanzari.unfinishedBonuriCasa().isEmpty());

		HttpResponse<String> first = post(item("P1", "2", "null"), true);
		assertEquals(200, first.statusCode(), first::body);
		JsonObject result = JsonParser.parseString(first.body()).getAsJsonObject();
		assertTrue(result.get("statusOk").getAsBoolean(), first::body);
		// The receipt id is read from extra.accounting_doc_key.id in the response body.
		long bonId = result.getAsJsonObject("extra").getAsJsonObject("accounting_doc_key").get("id").getAsLong();
		HttpResponse<String> second = post(item("P2", "1", String.valueOf(bonId)), true);
		assertEquals(200, second.statusCode(), second::body);
		assertEquals(bonId, JsonParser.parseString(second.body()).getAsJsonObject().getAsJsonObject("extra")
				.getAsJsonObject("accounting_doc_key").get("id").getAsLong());
		// The replace pattern must match item's exact text for a quantity of 1 so the field is
		// removed. Without a quantity the server answers 500.
		assertEquals(500, post(item("P1", "1", String.valueOf(bonId)).replace("\"cantitate\": 1, ", ""), true).statusCode());

		AccountingDocument bon = vanzari.unfinishedBonuriCasa().get(0);
		assertEquals(bonId, bon.getId());
		// Only the two successful requests added lines; the refused one added none.
		assertEquals(2, bon.getOperatiuni().size());
		assertEquals(0, new BigDecimal("40").compareTo(bon.getTotal()));
		// After selling 2 units of P1, 8 are expected to remain in the first gestiune.
		assertEquals(0, new BigDecimal("8").compareTo(ItSupport.stoc(vanzari, "P1", gestiuni.get(0))));
	}
}
