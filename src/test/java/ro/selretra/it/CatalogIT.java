/*
 * Runs against the deployed server and covers the catalog kept by ManagerBean. Gestiuni, bank
 * accounts and cars are added, changed and listed, and cars are also deleted. An empty or
 * duplicate gestiune name is refused.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.util.InvocationResult;

class CatalogIT {

	/**
	 * Fails the test with the result's text when the call did not succeed, otherwise returns the
	 * extra stored under the key. The return type is whatever the caller assigns to, so a wrong
	 * key only fails where the value is used as that type.
	 */
	private static <T> T ok(InvocationResult result, String key) {
		assertTrue(result.statusOk(), result::toString);
		return result.extra(key);
	}

	@Test
	void gestiuniBankAccountsAndCarsAreAddedChangedAndListed() throws Exception {
		// Each test uses its own admin account, so its catalog starts from that admin's setup.
		String email = "catalogit-admin@it.test";
		ItSupport.createAdmin(email, "parola1");
		int companyId = ItSupport.loggedUser(email, "parola1").getSelectedCompany().getId();
		ManagerBeanRemote manager = ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);

		Gestiune magazin = ok(manager.persistGestiune("Magazin", "MG"), InvocationResult.GESTIUNE_KEY);
		Gestiune depozit = ok(manager.persistGestiune("Depozit", "DP"), InvocationResult.GESTIUNE_KEY);
		// An empty name is canceled with this code. A name that differs from Magazin only in case
		// and surrounding spaces gets a second code.
		InvocationResult refused = manager.persistGestiune("", "XX");
		assertTrue(refused.statusCanceled());
		assertEquals("PGN491", refused.problems().get(0).code());
		assertEquals("PGN499", manager.persistGestiune(" magazin ", "M2").problems().get(0).code());
		ok(manager.updateGestiune(depozit.getId(), "Depozit central", "DC"), InvocationResult.GESTIUNE_KEY);
		// The names show the rename of Depozit; the overload taking the company id is checked
		// through the import names.
		assertEquals(Set.of("Magazin", "Depozit central"), manager.allGestiuni().stream().map(Gestiune::getName).collect(Collectors.toSet()));
		assertEquals(Set.of("MG", "DC"), manager.allGestiuni(companyId).stream().map(Gestiune::getImportName).collect(Collectors.toSet()));

		ContBancar bt = ok(manager.persistContBancar("BT", "RO49BTRL0001", "Banca Transilvania", "RON"), InvocationResult.CONT_BANCAR_KEY);
		ok(manager.persistContBancar("BCR", "RO49RNCB0002", "BCR", "EUR"), InvocationResult.CONT_BANCAR_KEY);
		ok(manager.updateContBancar(bt.getId(), "BT lei", "RO49BTRL0009", "Banca Transilvania", "RON"), InvocationResult.CONT_BANCAR_KEY);
		assertEquals(Set.of("BT lei RO49BTRL0009", "BCR RO49RNCB0002"),
				manager.allConturiBancare().stream().map(c -> c.getName() + " " + c.getIban()).collect(Collectors.toSet()));

		Masina dacia = ok(manager.persistMasina("BH-01-AAA", "Dacia", "alb", magazin.getId()), InvocationResult.MASINA_KEY);
		Masina ford = ok(manager.persistMasina("BH-02-BBB", "Ford", "rosu", magazin.getId()), InvocationResult.MASINA_KEY);
		// The Dacia moves to Depozit. The listing below is read through UsersBean and shows that
		// gestiune under its new name.
		ok(manager.updateMasina(dacia.getId(), "BH-01-AAA", "Dacia", "negru", depozit.getId()), InvocationResult.MASINA_KEY);
		assertTrue(manager.deleteMasina(ford.getId()).statusOk());
		List<Masina> masini = ItSupport.remote(email, "parola1", "UsersBean", UsersBeanRemote.class).allMasini();
		assertEquals(List.of("BH-01-AAA negru Depozit central"),
				masini.stream().map(m -> m.getNr() + " " + m.getCuloare() + " " + m.getGestiune().getName()).toList());
	}

	@Test
	void aCarMadeWithoutGestiuneIsChangedAndDeleted() throws Exception {
		String email = "catalogit-masina@it.test";
		ItSupport.createAdmin(email, "parola1");
		ManagerBeanRemote manager = ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);

		// gestiune id 0 finds nothing, so the car has no gestiune
		Masina opel = ok(manager.persistMasina("BH-03-CCC", "Opel", "gri", 0), InvocationResult.MASINA_KEY);
		// The update also passes 0, so the car still has no gestiune when it is deleted.
		ok(manager.updateMasina(opel.getId(), "BH-03-CCC", "Opel", "verde", 0), InvocationResult.MASINA_KEY);
		assertTrue(manager.deleteMasina(opel.getId()).statusOk());
	}
}
