/*
 * Integration tests of registering a cash register's daily Z report through the manager bean. They
 * check which accounting documents it books for cash, discount, card and per-category totals, and
 * the VAT each one carries. They also check that a second report with the same number on the same
 * day is refused with problem IZ_448. The docs helper reduces a returned register to sorted "name
 * total VAT" strings for comparison.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.util.InvocationResult;

class ZReportIT {

	private static final LocalDate TODAY = LocalDate.now();

	/** name, total and VAT of the day's cash documents of this Z report, in the register it returns */
	private static List<String> docs(InvocationResult register, String bfz) {
		assertTrue(register.statusOk(), register::toString);
		// The register comes back under ACCT_DOC_KEY, grouped by day. Only today's documents
		// numbered with this report are kept, and they are sorted so the server's order does not
		// matter. stripTrailingZeros makes 105.00 print as 105.
		Map<LocalDate, List<AccountingDocument>> byDay = register.extra(InvocationResult.ACCT_DOC_KEY);
		return byDay.get(TODAY).stream().filter(d -> bfz.equals(d.getNrDoc()))
				.map(d -> d.getName() + " " + d.getTotal().stripTrailingZeros().toPlainString() + " " + d.getTotalTva().stripTrailingZeros().toPlainString())
				.sorted().toList();
	}

	@Test
	void aZReportBooksCashDiscountAndCardAtTheCompanyVatRate() throws Exception {
		ItSupport.createAdmin("zreportit-numerar@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("zreportit-numerar@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		ItSupport.selectedGestiune("zreportit-numerar@it.test", "parola1", "Casa 1");
		// Card payments in the reports below are booked against this account, identified by its
		// id.
		ContBancar cont = manager.persistContBancar("POS", "RO49AAAA1B31007593840000", "BT", "RON").extra(InvocationResult.CONT_BANCAR_KEY);
		// Sets the company VAT rate to 9%, which the expected VAT values below rely on.
		manager.updatePersistedProp("tva_percent", "0.09");

		InvocationResult z = manager.inregistreazaZ("Z1", TODAY, new BigDecimal("5"), new BigDecimal("100"),
				ImmutableMap.of(cont.getId(), new BigDecimal("50")));
		// The VAT is taken out of VAT-inclusive totals: 105 × 0.09 / 1.09 ≈ 8.669, rounded to
		// 8.67, and -5 gives -0.41. The cash document of 105 and the discount of -5 net to 100.
		assertEquals(List.of("DISCOUNT -5 -0.41", "VANZARI NUMERAR 105 8.67"), docs(z, "Z1"));
		// The lowercase "z1" still collides with "Z1", so the duplicate check ignores case.
		assertEquals("IZ_448", manager.inregistreazaZ("z1", TODAY, BigDecimal.ZERO, BigDecimal.ONE, ImmutableMap.of()).problems().get(0).code());
		// The card part is not in the register returned above. It is found by filtering bank
		// documents of that account without discounts, and 50 × 0.09 / 1.09 ≈ 4.13.
		assertEquals(List.of("VANZARI CARD " + cont.displayName() + " 50 4.13"), manager.filteredDocuments(null, null, null, TODAY, TODAY,
				AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT, AccountingDocument.BancaLoad.DOAR_BANCA, cont.getId(),
				AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI, AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null,
				AccountingDocument.ContaLoad.INDIFERENT, null, null).stream()
				.map(d -> d.getName() + " " + d.getTotal().stripTrailingZeros().toPlainString() + " " + d.getTotalTva().stripTrailingZeros().toPlainString())
				.toList());
	}

	@Test
	void aZReportPerCategorySplitsTheVatAtTheRateOfItsTotals() throws Exception {
		ItSupport.createAdmin("zreportit-categorii@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("zreportit-categorii@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		ItSupport.selectedGestiune("zreportit-categorii@it.test", "parola1", "Cafenea");

		// VAT 32 of 160 is a rate of 32 / 128 = 0.25, on all but the tip
		InvocationResult z = manager.inregistreazaZ("Z2", TODAY, BigDecimal.ZERO, new BigDecimal("100"), new BigDecimal("50"),
				BigDecimal.ZERO, new BigDecimal("10"), BigDecimal.ZERO, new BigDecimal("32"), ImmutableMap.of(), 0);
		// At the 0.25 rate the VAT inside each total is total × 0.25 / 1.25: 100 gives 20 and 50
		// gives 10. The tip carries none.
		assertEquals(List.of("BACSIS 10 0", "VANZARI MARFA 50 10", "VANZARI PRODUS FINIT 100 20"), docs(z, "Z2"));
	}

	@Test
	void aZReportPaidOnlyByCardIsNotRegisteredTwice() throws Exception {
		ItSupport.createAdmin("zreportit-card@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("zreportit-card@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		ItSupport.selectedGestiune("zreportit-card@it.test", "parola1", "Casa 2");
		ContBancar cont = manager.persistContBancar("POS", "RO49AAAA1B31007593840001", "BT", "RON").extra(InvocationResult.CONT_BANCAR_KEY);
		ImmutableMap<Integer, BigDecimal> card = ImmutableMap.of(cont.getId(), new BigDecimal("50"));

		// A report with no cash, paid only by card, is still accepted.
		assertTrue(manager.inregistreazaZ("Z3", TODAY, BigDecimal.ZERO, BigDecimal.ZERO, card).statusOk());
		// Repeating it is refused with IZ_448 even though no cash document exists.
		assertEquals("IZ_448", manager.inregistreazaZ("Z3", TODAY, BigDecimal.ZERO, BigDecimal.ZERO, card).problems().get(0).code());
		// per category: the 50 of services is all paid by card
		assertTrue(manager.inregistreazaZ("Z4", TODAY, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("50"),
				BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, card, 0).statusOk());
		// The per-category variant refuses a repeated number in the same way.
		assertEquals("IZ_448", manager.inregistreazaZ("Z4", TODAY, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("50"),
				BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, card, 0).problems().get(0).code());
	}
}
