/*
 * Drives the notifications that are also sent as SMS. Each test gets a fresh company from
 * companyWithPartner, which points the SMS settings at a local HTTP endpoint, and then triggers
 * either the birthday check or contract planning. Afterwards it fetches everything the endpoint
 * has accepted and looks for the JSON fragment built by sms. The contract test depends on the
 * server's date, since planning only happens from the 15th of the month.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.embeddable.Delegat;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.LocalDateUtils;

/**
 * The notifications that also go out as SMS, received by the SMS gateway stand-in of stubs/, which
 * checks the signature against the key and secret server/start.sh gave it.
 */
class SmsIT {

	/**
	 * A company that sends SMS through the stand-in, with a gestiune for its notifications, and one
	 * partner of that name; returns the partner.
	 */
	private static Partner companyWithPartner(String email, String partnerName) throws Exception {
		ItSupport.createAdmin(email, "parola1");
		ManagerBeanRemote manager = ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);
		// Points the company's SMS settings at the local endpoint. The key and secret come from
		// the environment when set, otherwise from fixed defaults, and they must match what the
		// endpoint checks.
		manager.updatePersistedProp("sms_api_url", "http://localhost:" + ItSupport.stubsPort() + "/prepaid/message");
		manager.updatePersistedProp("sms_api_key", Objects.requireNonNullElse(System.getenv("SELRETRA_SMS_API_KEY"), "selretra-sms-key"));
		manager.updatePersistedProp("sms_api_secret", Objects.requireNonNullElse(System.getenv("SELRETRA_SMS_API_SECRET"), "selretra-sms-secret"));
		ItSupport.selectedGestiune(email, "parola1", "Magazin");
		return ItSupport.partner(manager, partnerName);
	}

	/** What the stand-in has accepted, as JSON. */
	private static String smsReceived() throws Exception {
		// A GET on the same path the server posts to returns everything accepted so far, across
		// all tests, so the checks use contains on text unique to each test.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + ItSupport.stubsPort() + "/prepaid/message")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Builds the JSON fragment the server is expected to send: the recipient, the message text,
	 * and the send time as epoch seconds (millis / 1000) at 10:00 on the given day.
	 */
	private static String sms(String text, LocalDate day) {
		return "\"recipient\":\"+40700000000\",\"message\":\"" + text + "\",\"scheduleDatetime\":\""
				+ LocalDateUtils.toEpochMillis(day.atTime(10, 0)) / 1000 + "\"";
	}

	/**
	 * Returns the first operation with that barcode, or empty; notifications are found by barcode,
	 * not by position.
	 */
	private static Optional<Operatiune> byBarcode(List<Operatiune> ops, String barcode) {
		return ops.stream().filter(op -> barcode.equals(op.getBarcode())).findFirst();
	}

	@Test
	void aDelegatesBirthdayInTheRangeIsNotifiedAndSentAsSms() throws Exception {
		Partner partner = companyWithPartner("smsit.birthday@it.test", "Client Aniversar");
		VanzariBeanRemote vanzari = ItSupport.remote("smsit.birthday@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		LocalDate today = LocalDate.now();
		Delegat delegat = new Delegat();
		delegat.setName("Ion Pop");
		// The CNP carries today's month and day after its first three digits, so the delegate's
		// birthday is today.
		delegat.setCnp("188" + today.format(DateTimeFormatter.ofPattern("MMdd")) + "123456");
		assertTrue(vanzari.updateDelegat(partner.getId(), delegat).statusOk());

		// The birthday notification's barcode is "CBNCID" followed by the partner id; orElseThrow
		// fails the test if none was made.
		Operatiune notification = byBarcode(vanzari.verifyBirthdays(), "CBNCID" + partner.getId()).orElseThrow();
		String text = "In data de " + today + " este ziua de nastere a lui: Client Aniversar";
		assertEquals(text, notification.getName());
		// The SMS carries the same text as the notification and is set for 10:00 today.
		assertTrue(smsReceived().contains(sms(text, today)));
	}

	@Test
	void aPartnerNameWithDiacriticsReachesTheGatewayUnchanged() throws Exception {
		Partner partner = companyWithPartner("smsit.diacritice@it.test", "Ștefănescu Îngrijire");
		VanzariBeanRemote vanzari = ItSupport.remote("smsit.diacritice@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		LocalDate today = LocalDate.now();
		Delegat delegat = new Delegat();
		delegat.setName("Ana Pop");
		delegat.setCnp("288" + today.format(DateTimeFormatter.ofPattern("MMdd")) + "123456");
		assertTrue(vanzari.updateDelegat(partner.getId(), delegat).statusOk());

		vanzari.verifyBirthdays();
		// The name's diacritics must survive the JSON encoding, so the raw name is searched for in
		// the endpoint's body.
		assertTrue(smsReceived().contains(sms("In data de " + today + " este ziua de nastere a lui: Ștefănescu Îngrijire", today)));
	}

	@Test
	void aContractEndingNextMonthIsNotifiedAndSentAsSmsFromThe15th() throws Exception {
		Partner partner = companyWithPartner("smsit.contract@it.test", "Client Contract");
		ManagerBeanRemote manager = ItSupport.remote("smsit.contract@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		VanzariBeanRemote vanzari = ItSupport.remote("smsit.contract@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		// The contract ends on the 20th of next month, inside the month that gets planned.
		LocalDate end = LocalDate.now().plusMonths(1).withDayOfMonth(20);
		AccountingDocument contract = new AccountingDocument();
		contract.setTipDoc(Document.TipDoc.VANZARE);
		contract.setDoc("CONTRACT");
		contract.setNrDoc("C7");
		// A cron expression for 08:00 on the 1st of each month.
		contract.setName("0 8 1 * *");
		contract.setTotal(BigDecimal.ZERO);
		contract.setTotalTva(BigDecimal.ZERO);
		contract.setScadenta(end);
		InvocationResult persisted = manager.persistAccDoc(contract, partner.getId(),
				ItSupport.loggedUser("smsit.contract@it.test", "parola1").getSelectedGestiune().getId());
		assertTrue(persisted.statusOk(), persisted::toString);
		long contractId = persisted.<AccountingDocument>extra(InvocationResult.ACCT_DOC_KEY).getId();

		// the code plans next month's contracts from the 15th of the month on
		boolean plans = LocalDate.now().getDayOfMonth() >= 15;
		// Whatever was scheduled becomes the failure text of the next assert, so a failure shows
		// what was planned.
		List<Operatiune> scheduled = vanzari.scheduleNextContractWork();
		Optional<Operatiune> notification = byBarcode(vanzari.unverifiedOperations(), "CID" + contractId);
		assertEquals(plans, notification.isPresent(), scheduled::toString);
		// Whether the partner's name appears in the endpoint's body shows whether any contract SMS
		// went out.
		assertEquals(plans, smsReceived().contains("Client Contract"));
		if (plans) {
			String text = notification.get().getName();
			// Only the fixed prefix is checked; the rest of the text ends with the document's
			// date.
			assertTrue(text.startsWith("In data de " + LocalDateUtils.displayLocalDate(end)
					+ " se termina valabilitatea contractului: Client Contract CONTRACT C7 din "), text);
			// The contract SMS is set for 10:00 on the contract's end date.
			assertTrue(smsReceived().contains(sms(text, end)));
		}
	}
}
