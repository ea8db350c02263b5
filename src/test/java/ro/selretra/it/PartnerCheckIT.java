/*
 * Runs verifyPartner against the registry service on ItSupport.stubsPort() in three cases: a
 * fiscal code the registry knows, one it does not know, and a partner with no code. A known code
 * fills the stored partner's registry data and VAT flags. Each refusal reports its own problem
 * code, and an unknown code is kept exactly as entered.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.util.InvocationResult;

/** verifyPartner against the ANAF registry stand-in of stubs/ (stubs/standin-data.txt). */
class PartnerCheckIT {

	private static Partner persistPartner(ManagerBeanRemote manager, String name, String codFiscal) {
		// Points the company's anaf_api property at the local service before each merge, so that
		// any later verifyPartner in the test queries it.
		manager.updatePersistedProp("anaf_api", "http://localhost:" + ItSupport.stubsPort() + "/api/PlatitorTvaRest/v9/tva");
		Partner partner = new Partner();
		partner.setName(name);
		partner.setCodFiscal(codFiscal);
		InvocationResult merged = manager.mergePartner(partner);
		assertTrue(merged.statusOk(), merged::toString);
		return merged.extra(InvocationResult.PARTNER_KEY);
	}

	@Test
	void aPartnerInTheRegistryGetsItsDataAndVatStatus() throws Exception {
		ItSupport.createAdmin("partnercheckit.found@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("partnercheckit.found@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		VanzariBeanRemote vanzari = ItSupport.remote("partnercheckit.found@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		long id = persistPartner(manager, "Alfa", "18547290").getId();

		InvocationResult verified = vanzari.verifyPartner(id);
		assertTrue(verified.statusOk(), verified::toString);
		// The result text begins with the registry's name, then <br>, then the code with its RO
		// prefix.
		assertTrue(verified.toString().startsWith("ALFA DISTRIBUTIE SRL<br>CUI: RO18547290"), verified::toString);

		Partner saved = vanzari.allPartners().stream().filter(p -> p.getId() == id).findFirst().orElseThrow();
		// The stored name stays as entered. The fiscal code gains the RO prefix, and the address,
		// trade register number, IBAN and VAT flags come from the registry entry.
		assertEquals("Alfa", saved.getName());
		assertEquals("RO18547290", saved.getCodFiscal());
		assertEquals("MUN. CLUJ-NAPOCA, STR. FABRICII, NR.12, JUD. CLUJ", saved.getAddress().getStrada());
		assertEquals("J12/1834/2006", saved.getRegCom());
		assertEquals("RO49AAAA1B31007593840000", saved.getIban());
		assertTrue(saved.isPlatitorTva());
		assertTrue(saved.isTvaLaIncasare());
		// The start date of VAT on collection is taken from the registry entry as well.
		assertEquals(LocalDate.of(2013, 1, 1), saved.getDataInceputTvaInc());
		assertFalse(saved.isInactiv());
		assertFalse(saved.isSplitTva());
	}

	@Test
	void aCuiNotInTheRegistryAndAPartnerWithoutFiscalCodeAreRefused() throws Exception {
		ItSupport.createAdmin("partnercheckit.refused@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("partnercheckit.refused@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		VanzariBeanRemote vanzari = ItSupport.remote("partnercheckit.refused@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);

		InvocationResult notFound = vanzari.verifyPartner(persistPartner(manager, "Necunoscut", "11111111").getId());
		// An unknown code gives VS520, and the partner's fiscal code stays 11111111, with no
		// prefix added.
		assertEquals("VS520", notFound.problems().get(0).code(), notFound::toString);
		assertEquals("11111111", vanzari.allPartners().stream().filter(p -> p.getName().equals("Necunoscut")).findFirst().orElseThrow().getCodFiscal());

		InvocationResult noCode = vanzari.verifyPartner(persistPartner(manager, "Fara cod", null).getId());
		// A partner saved with no fiscal code is refused with VS500.
		assertEquals("VS500", noCode.problems().get(0).code(), noCode::toString);
	}
}
