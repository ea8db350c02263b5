/*
 * Tests the partner figures derived from its lists: customer and supplier debts, the available
 * loyalty discount, whether it holds a fidelity card, and the best percentages among its interest
 * groups. Documents come from the accounting-document helpers plus discount-carrying documents
 * built here. A partner with no documents or groups gives zero everywhere except the markup cap,
 * which stays null.
 */
package ro.selretra.entities.comercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import ro.selretra.embeddable.FidelityCard;
import ro.selretra.entities.comercial.Document.TipDoc;
import ro.selretra.entities.comercial.mappings.PartnerGrupaInteresMapping;

class PartnerTest {

	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
	}

	private static DocumentWithDiscount discountDoc(TipDoc tipDoc, String total, String percentage) {
		DocumentWithDiscount doc = new DocumentWithDiscount();
		doc.setTipDoc(tipDoc);
		doc.setTotal(new BigDecimal(total));
		doc.setDiscountPercentage(percentage == null ? null : new BigDecimal(percentage));
		return doc;
	}

	private static GrupaInteres grupa(String discount, String cappedAdaos, String extra) {
		GrupaInteres grupa = new GrupaInteres();
		grupa.setDiscountPercentage(discount == null ? null : new BigDecimal(discount));
		grupa.setCappedAdaosPerc(cappedAdaos == null ? null : new BigDecimal(cappedAdaos));
		grupa.setExtraAcumularePerc(extra == null ? null : new BigDecimal(extra));
		return grupa;
	}

	@Test
	void balancesComeFromThePartnersDocuments() {
		Partner partner = new Partner();
		// a sale of 119 from its lines, collected 100; bought 50, paid 20
		partner.getDocuments().add(AccountingDocumentTest.doc(TipDoc.VANZARE, "FACTURA", null,
				AccountingDocumentTest.line("2", "40", "59.50")));
		partner.getDocuments().add(AccountingDocumentTest.doc(TipDoc.INCASARE, "CHITANTA", "100"));
		partner.getDocuments().add(AccountingDocumentTest.doc(TipDoc.CUMPARARE, "FACTURA", "50"));
		partner.getDocuments().add(AccountingDocumentTest.doc(TipDoc.PLATA, "ORDIN PLATA", "20"));
		// loyalty: 200 collected at 5% earns 10, 4 spent; these stay out of the debts
		partner.getDocuments().add(discountDoc(TipDoc.INCASARE, "200", "0.05"));
		partner.getDocuments().add(discountDoc(TipDoc.INCASARE, "80", null));
		partner.getDocuments().add(discountDoc(TipDoc.PLATA, "4", null));

		// Customer debt is 119 − 100 = 19 and supplier debt 50 − 20 = 30, counting only the plain
		// documents. The loyalty balance is 200 × 0.05 = 10 earned minus 4 spent = 6, and the 80
		// collected without a percentage earns nothing.
		assertAmount("19", partner.customerDebtTotal());
		assertAmount("30", partner.supplierDebtTotal());
		assertAmount("6", partner.discDisponibil());

		Partner nou = new Partner();
		assertAmount("0", nou.customerDebtTotal());
		assertAmount("0", nou.supplierDebtTotal());
		assertAmount("0", nou.discDisponibil());
	}

	@Test
	void aFidelityCardNeedsANumber() {
		Partner partner = new Partner();
		assertFalse(partner.hasFidelityCard());
		FidelityCard card = new FidelityCard();
		// A blank number counts as no card.
		card.setNumber(" ");
		partner.setFidelityCard(card);
		assertFalse(partner.hasFidelityCard());
		card.setNumber("123");
		assertTrue(partner.hasFidelityCard());
	}

	@Test
	void interestGroupsGiveTheirBestPercentages() {
		Partner partner = new Partner();
		assertAmount("0", partner.discountGrupeInteres());
		assertAmount("0", partner.extraAcumulareGrupeInteres());
		assertNull(partner.cappedAdaosGrupeInteres());

		partner.getGrupeInteres().add(new PartnerGrupaInteresMapping(null, partner, grupa("0.05", null, "0.02")));
		partner.getGrupeInteres().add(new PartnerGrupaInteresMapping(null, partner, grupa("0.10", "0.5", null)));
		// The discount takes the higher of 0.05 and 0.10. Extra accumulation and the markup cap
		// each come from the only group that sets them, with nulls skipped.
		assertAmount("0.10", partner.discountGrupeInteres());
		assertAmount("0.02", partner.extraAcumulareGrupeInteres());
		assertAmount("0.5", partner.cappedAdaosGrupeInteres());
	}
}
