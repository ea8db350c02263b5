/*
 * Integration tests that run each import of ImportBeanRemote against the running server, then read
 * back through ManagerBean, UsersBean and VanzariBean what the job stored. Each test creates its
 * own administrator, which setup makes with a new company, and reads only that company's data. An
 * import runs as a background job: ItSupport.runJob starts it and returns the job's status line,
 * and ItSupport.eventually polls a read until the stored rows appear. The private helpers build
 * unsaved entities that name gestiune, partner and operator by text, the way imported rows do.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import ro.selretra.beans.ImportBeanRemote;
import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.CIM;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.PontajZilnic;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.LocalDateUtils;

/**
 * The import jobs. importPartners needs a database without partners and importJobs one without
 * jobs, so this class runs first (junit-platform.properties orders classes by @Order) and these
 * two tests first in it.
 */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImportIT {

	/**
	 * Catches the SMTP mail that creating a user in the deleteUser test triggers;
	 * ItSupport.createUser reads the new user's password out of it.
	 */
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	/**
	 * Fixed once for the class, so the dates the tests import and the windows they filter by
	 * (yesterday to today, the last 30 days) all come from the same day.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	@Test
	@Order(1)
	void importJobsListsNoJobBeforeAnyImport() throws Exception {
		// The admin is needed only for credentials to ImportBean; the expected empty listing holds
		// only while no import job of any test has run on this server.
		ItSupport.createAdmin("import@it.test", "parola1");

		assertEquals("", ItSupport.remote("import@it.test", "parola1", "ImportBean", ImportBeanRemote.class).importJobs());
	}

	@Test
	@Order(2)
	void importPartnersImportsIntoADatabaseWithoutPartnersAndRefusesOtherwise() throws Exception {
		ItSupport.createAdmin("import-partners@it.test", "parola1");
		ImportBeanRemote imports = imports("import-partners@it.test");
		Company company = ItSupport.loggedUser("import-partners@it.test", "parola1").getSelectedCompany();
		// Partner A carries the bare prefix "RO" as fiscal code and B has none; the check below
		// expects the import to store A's as null.
		Partner cuCui = partner("IMPORT PARTENER A", company);
		cuCui.setCodFiscal("RO");

		// Both partners go in one job, so the message counts 2.
		assertTrue(ItSupport.runJob(imports, () -> imports.importPartners(ImmutableSet.of(cuCui, partner("IMPORT PARTENER B", company))))
				.startsWith("Succes - Import Parteneri - Imported 2 Partners!"));
		// Polls until both are listed; names are sorted before comparing because the listing order
		// is not fixed.
		List<Partner> partners = ItSupport.eventually(() -> manager("import-partners@it.test").allPartners_InclInactive(), p -> p.size() == 2);
		assertEquals(List.of("IMPORT PARTENER A", "IMPORT PARTENER B"), partners.stream().map(Partner::getName).sorted().toList());
		assertNull(partners.stream().filter(p -> p.getName().endsWith("A")).findFirst().orElseThrow().getCodFiscal());

		// A second import is refused once any partner exists, and the count read right after shows
		// that nothing of it, not even partner C, was stored.
		assertTrue(ItSupport.runJob(imports, () -> imports.importPartners(ImmutableSet.of(partner("IMPORT PARTENER C", company))))
				.startsWith("Eroare - Import Parteneri - Baza de date nu trebuie sa continta alti Parteneri!"));
		assertEquals(2, manager("import-partners@it.test").allPartners_InclInactive().size());
	}

	@Test
	void importMesteriUpdatesTheKnownPartnerAndPersistsTheNewOne() throws Exception {
		ItSupport.createAdmin("import-mesteri@it.test", "parola1");
		ImportBeanRemote imports = imports("import-mesteri@it.test");
		Company company = ItSupport.loggedUser("import-mesteri@it.test", "parola1").getSelectedCompany();
		// MESTER VECHI exists before the import and the imported row names it in lower case, so
		// the job must match names regardless of case to count it as updated rather than
		// persisted.
		newPartner("import-mesteri@it.test", "MESTER VECHI");
		Partner known = partner("mester vechi", company);
		known.setPhone("0700000002");
		Partner fresh = partner("MESTER NOU", company);
		fresh.setPhone("0700000003");

		assertTrue(ItSupport.runJob(imports, () -> imports.importMesteri(ImmutableSet.of(known, fresh)))
				.startsWith("Succes - Import Mesteri - Imported 2 Mesteri! Persisted 1, updated 1"));
		// Two partners, not three: the lower-case row merged into the existing one, whose stored
		// name keeps its upper-case form and takes the new phone.
		List<Partner> partners = ItSupport.eventually(() -> manager("import-mesteri@it.test").allPartners_InclInactive(), p -> p.size() == 2);
		assertEquals(List.of("MESTER NOU 0700000003", "MESTER VECHI 0700000002"),
				partners.stream().map(p -> p.getName() + " " + p.getPhone()).sorted().toList());
	}

	@Test
	void importProductsUpdatesAnExistingProductAndAddsNewOnesWithTheirStockInEachGestiune() throws Exception {
		ItSupport.createAdmin("import-products@it.test", "parola1");
		ManagerBeanRemote manager = manager("import-products@it.test");
		// Imported stock refers to gestiuni by their import names L1 and L2; withStoc's mappings
		// point at the gestiuni returned here.
		Gestiune l1 = newGestiune(manager, "Magazin", "L1");
		Gestiune l2 = newGestiune(manager, "Depozit", "L2");
		// IMPPR-1 exists beforehand as Vechi at 10, so the job has one product to update and two
		// to add, and its message counts all 3.
		assertTrue(manager.persistProduct(product("IMPPR-1", "Vechi", "10", null)).statusOk());
		Company company = ItSupport.loggedUser("import-products@it.test", "parola1").getSelectedCompany();
		Product updated = withStoc(product("IMPPR-1", "Nou", "12", company), l1, "5", l2, "7");
		Product second = withStoc(product("IMPPR-2", "Doi", "20", company), l1, "1", l2, "2");
		// A zero stock in L2 still gets a mapping, and stoc() below needs one per gestiune: it
		// fails the read with orElseThrow when a product has none.
		Product third = withStoc(product("IMPPR-3", "Trei", "30", company), l1, "3", l2, "0");
		ImportBeanRemote imports = imports("import-products@it.test");

		assertTrue(ItSupport.runJob(imports, () -> imports.importProducts(ImmutableSet.of(updated, second, third)))
				.startsWith("Succes - Import stoc produse - Imported 3 products"));
		// Each product becomes one line of barcode, name, price and the L1/L2 stocks; trailing
		// zeros are stripped so stored scales do not matter, e.g. a price of 12.00 prints 12.
		List<String> products = ItSupport.eventually(() -> manager.allProducts_InclInactive().stream()
				.sorted(Comparator.comparing(Product::getBarcode))
				.map(p -> p.getBarcode() + " " + p.getName() + " " + p.getPricePerUom().stripTrailingZeros().toPlainString()
						+ " " + stoc(p, l1) + "/" + stoc(p, l2))
				.toList(), p -> p.size() == 3);
		assertEquals(List.of("IMPPR-1 Nou 12 5/7", "IMPPR-2 Doi 20 1/2", "IMPPR-3 Trei 30 3/0"), products);
	}

	@Test
	void importOperationsStoresTheOperationsOnTheirDocumentsAndUpdatesTheProduct() throws Exception {
		ItSupport.createAdmin("import-ops@it.test", "parola1");
		ManagerBeanRemote manager = manager("import-ops@it.test");
		// Import name IMPOP is what op() derives from the barcode IMPOP-1, so all three operations
		// land in this gestiune.
		Gestiune gestiune = newGestiune(manager, "Magazin", "IMPOP");
		assertTrue(manager.persistProduct(product("IMPOP-1", "Surub", "10", null)).statusOk());
		// Each test here that imports operations first creates a partner named L1<->L2; FURNIZOR
		// IMPOP is the supplier of the input, while CLIENT is created by nobody here yet appears
		// on the stored document below.
		newPartner("import-ops@it.test", "L1<->L2");
		newPartner("import-ops@it.test", "FURNIZOR IMPOP");
		User admin = ItSupport.loggedUser("import-ops@it.test", "parola1");
		// One input of 10 ten days ago, and two sales of 2 and 3 on the same receipt five days
		// ago, an hour apart.
		ImmutableSet<Operatiune> ops = ImmutableSet.of(
				op(admin, "IMPOP-1", Operatiune.TipOp.INTRARE, "NIR", "1", "FURNIZOR IMPOP", "10", TODAY.minusDays(10).atTime(9, 0)),
				op(admin, "IMPOP-1", Operatiune.TipOp.IESIRE, "BON DE CASA", "1", "CLIENT", "2", TODAY.minusDays(5).atTime(10, 0)),
				op(admin, "IMPOP-1", Operatiune.TipOp.IESIRE, "BON DE CASA", "1", "CLIENT", "3", TODAY.minusDays(5).atTime(11, 0)));
		ImportBeanRemote imports = imports("import-ops@it.test");

		assertTrue(ItSupport.runJob(imports, () -> imports.importOperations(ops))
				.startsWith("Succes - Import operatiuni Intrare/Iesire - Imported 3 operations"));
		List<Operatiune> sales = ItSupport.eventually(() -> operations(manager, Operatiune.TipOp.IESIRE), s -> s.size() == 2);
		// The two sales share document, number, partner and day, so they end up on one stored
		// document.
		assertEquals(sales.get(0).getAccDoc().getId(), sales.get(1).getAccDoc().getId());
		// The stored document date is the day at midnight, although the sales were at 10:00 and
		// 11:00.
		assertEquals("BON DE CASA 1 CLIENT " + TODAY.minusDays(5).atStartOfDay(), docLine(sales.get(0).getAccDoc()));
		// Compared as a set because the order of the two sales is not fixed.
		assertEquals(Set.of("2", "3"), Set.of(qty(sales.get(0)), qty(sales.get(1))));
		assertEquals(List.of(gestiune, gestiune), sales.stream().map(Operatiune::getGestiune).toList());
		assertEquals(List.of(admin, admin), sales.stream().map(Operatiune::getOperator).toList());
		Operatiune input = operations(manager, Operatiune.TipOp.INTRARE).get(0);
		assertEquals("NIR 1 FURNIZOR IMPOP " + TODAY.minusDays(10).atStartOfDay(), docLine(input.getAccDoc()));
		// The company has only IMPOP-1, so the first product is that one.
		Product product = manager.allProducts_InclInactive().get(0);
		// The supplier is listed with the purchase price 4 that op() gives every operation, shown
		// with four decimals.
		assertEquals("FURNIZOR IMPOP(4.0000)", product.getFurnizori());
		ProductGestiuneMapping stoc = product.getStocuri().get(0);
		// assertEquals on BigDecimal also compares scale, so the average must come back with
		// exactly six decimals; it is derived from the 5 units sold (2 + 3).
		assertEquals(new BigDecimal("0.055556"), stoc.getAverageDaySale());
		// compareTo ignores scale: the largest single sale is 3, whatever decimals the server
		// keeps.
		assertEquals(0, new BigDecimal("3").compareTo(stoc.getMaxSale()));
	}

	@Test
	void importAccDocsLinksEachDocumentToItsPartnerOperatorAndGestiune() throws Exception {
		ItSupport.createAdmin("import-accdocs@it.test", "parola1");
		ManagerBeanRemote manager = manager("import-accdocs@it.test");
		// Both documents name this gestiune only by its import name IMPAD, set in accDoc.
		Gestiune gestiune = newGestiune(manager, "Magazin", "IMPAD");
		newPartner("import-accdocs@it.test", "PARTENER AD1");
		User admin = ItSupport.loggedUser("import-accdocs@it.test", "parola1");
		ImportBeanRemote imports = imports("import-accdocs@it.test");
		// PARTENER AD1 and the admin's email match existing records; PARTENER AD2 and the operator
		// name Operator Importat match none, and the expected lines show the import creating them,
		// the new operator's email being the name in upper case.
		ImmutableList<AccountingDocument> docs = ImmutableList.of(
				accDoc(admin, "PARTENER AD1", "import-accdocs@it.test", "11"),
				accDoc(admin, "PARTENER AD2", "Operator Importat", "12"));

		assertTrue(ItSupport.runJob(imports, () -> imports.importAccDocs(docs)).startsWith("Succes - Import urmarire parteneri - Imported 2 acc docs"));
		// FARA_DISCOUNTURI keeps discount documents out of this yesterday-to-today window; each
		// document prints as number, partner, operator email and gestiune.
		List<String> lines = ItSupport.eventually(() -> manager.filteredDocuments(null, null, null, TODAY.minusDays(1), TODAY,
				AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT, AccountingDocument.BancaLoad.INDIFERENT, null,
				AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI, AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null,
				AccountingDocument.ContaLoad.INDIFERENT, null, null).stream()
				.map(doc -> ((AccountingDocument) doc).getNrDoc() + " " + doc.getPartner().getName() + " " + doc.getOperator().getEmail()
						+ " " + ((AccountingDocument) doc).getGestiune().getName())
				.sorted().toList(), l -> l.size() == 2);
		assertEquals(List.of("11 PARTENER AD1 import-accdocs@it.test Magazin", "12 PARTENER AD2 OPERATOR IMPORTAT Magazin"), lines);
		// Filtering by the gestiune id must still return both documents, showing that both were
		// linked to the stored gestiune with that id.
		assertEquals(gestiune.getId(), ItSupport.eventually(() -> manager.filteredDocuments(gestiune.getId(), null, null, TODAY.minusDays(1), TODAY,
				AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT, AccountingDocument.BancaLoad.INDIFERENT, null,
				AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI, AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null,
				AccountingDocument.ContaLoad.INDIFERENT, null, null), l -> l.size() == 2).stream()
				.map(doc -> ((AccountingDocument) doc).getGestiune().getId()).distinct().findFirst().orElseThrow());
	}

	@Test
	void importClientDocsLinksEachDocumentToItsPartnerAndOperator() throws Exception {
		ItSupport.createAdmin("import-clientdocs@it.test", "parola1");
		ManagerBeanRemote manager = manager("import-clientdocs@it.test");
		newPartner("import-clientdocs@it.test", "CLIENT CD1");
		newPartner("import-clientdocs@it.test", "CLIENT CD2");
		Company company = ItSupport.loggedUser("import-clientdocs@it.test", "parola1").getSelectedCompany();
		ImportBeanRemote imports = imports("import-clientdocs@it.test");
		// CLIENT CD1 and CD2 exist beforehand; the second operator name matches no user and, as
		// with accounting documents, comes back as an upper-case email.
		ImmutableSet<DocumentWithDiscount> docs = ImmutableSet.of(
				discountDoc(company, "CLIENT CD1", "import-clientdocs@it.test", "100"),
				discountDoc(company, "CLIENT CD2", "Casier Importat", "50"));

		assertTrue(ItSupport.runJob(imports, () -> imports.importClientDocs(docs)).startsWith("Succes - Import Discount Docs - Imported 2 discount docs"));
		// DOAR_DISCOUNTURI is the counterpart of the filter used for accounting documents, so only
		// the two imported discount documents are read.
		List<String> lines = ItSupport.eventually(() -> manager.filteredDocuments(null, null, null, TODAY.minusDays(1), TODAY,
				AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT, AccountingDocument.BancaLoad.INDIFERENT, null,
				AccountingDocument.DocumentTypesLoad.DOAR_DISCOUNTURI, AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null,
				AccountingDocument.ContaLoad.INDIFERENT, null, null).stream()
				.map(doc -> doc.getPartner().getName() + " " + doc.getOperator().getEmail() + " " + doc.getTotal().stripTrailingZeros().toPlainString())
				.sorted().toList(), l -> l.size() == 2);
		assertEquals(List.of("CLIENT CD1 import-clientdocs@it.test 100", "CLIENT CD2 CASIER IMPORTAT 50"), lines);
	}

	@Test
	void importJobsReportsAFinishedImportAndOneThatFailed() throws Exception {
		ItSupport.createAdmin("import-jobs@it.test", "parola1");
		ManagerBeanRemote manager = manager("import-jobs@it.test");
		// IMPJB exists, so the operation below fails only because its gestiune is renamed to an
		// import name that no gestiune has.
		newGestiune(manager, "Magazin", "IMPJB");
		newPartner("import-jobs@it.test", "L1<->L2");
		User admin = ItSupport.loggedUser("import-jobs@it.test", "parola1");
		ImportBeanRemote imports = imports("import-jobs@it.test");

		// A mester import that succeeds, counted as persisted 1, updated 0 because no partner of
		// that name exists.
		String finished = ItSupport.runJob(imports, () -> imports.importMesteri(ImmutableSet.of(partner("MESTER JOBURI", admin.getSelectedCompany()))));
		Operatiune unknownGestiune = op(admin, "IMPJB-1", Operatiune.TipOp.IESIRE, "BON DE CASA", "1", "CLIENT", "1", TODAY.atStartOfDay());
		// Overwrites IMPJB, the import name op() derived from the barcode.
		unknownGestiune.getGestiune().setImportName("NICIUNA");
		String failed = ItSupport.runJob(imports, () -> imports.importOperations(ImmutableSet.of(unknownGestiune)));

		assertTrue(finished.startsWith("Succes - Import Mesteri - Imported 1 Mesteri! Persisted 1, updated 0"), finished);
		assertTrue(failed.startsWith("Eroare - Import operatiuni Intrare/Iesire - java.lang.UnsupportedOperationException: "
				+ "Operation was rolled back! Check server log!"), failed);
		// importJobs returns one line per job, and both outcomes must be among them.
		assertTrue(imports.importJobs().lines().toList().containsAll(List.of(finished, failed)));
		// The failed job rolled back, so no sale was stored.
		assertEquals(List.of(), operations(manager, Operatiune.TipOp.IESIRE));
	}

	@Test
	void deleteUserMovesHisDocumentsOperationsAndEventsToTheReplacementAndRemovesHim() throws Exception {
		ItSupport.createAdmin("import-deluser@it.test", "parola1");
		ManagerBeanRemote manager = manager("import-deluser@it.test");
		Gestiune gestiune = newGestiune(manager, "Magazin", "IMPDU");
		newPartner("import-deluser@it.test", "L1<->L2");
		User admin = ItSupport.loggedUser("import-deluser@it.test", "parola1");
		// The new user gets the admin's role; his password comes from the mail the server sends to
		// GreenMail.
		String password = ItSupport.createUser("import-deluser@it.test", "parola1", "import-deleted@it.test", admin.getRole(), mail);
		User leaving = ItSupport.loggedUser("import-deleted@it.test", password);
		// he imports his sale himself, so its document is his too
		ImportBeanRemote hisImports = ItSupport.remote("import-deleted@it.test", password, "ImportBean", ImportBeanRemote.class);
		assertTrue(ItSupport.runJob(hisImports, () -> hisImports.importOperations(ImmutableSet.of(
				op(leaving, "IMPDU-1", Operatiune.TipOp.IESIRE, "BON DE CASA", "1", "CLIENT", "1", TODAY.atStartOfDay()))))
				.startsWith("Succes"));
		// The document the import made belongs to him, which is what deleteUser must reassign.
		assertEquals(leaving, ItSupport.eventually(() -> operations(manager, Operatiune.TipOp.IESIRE), s -> s.size() == 1).get(0)
				.getAccDoc().getOperator());
		Operatiune sale = ItSupport.eventually(() -> operations(manager, Operatiune.TipOp.IESIRE), s -> s.size() == 1).get(0);
		// He also verifies the sale himself, so the operation carries a verification tied to him.
		assertTrue(ItSupport.remote("import-deleted@it.test", password, "VanzariBean", VanzariBeanRemote.class)
				.verifyOperation(sale.getId(), null).statusOk());
		UsersBeanRemote users = ItSupport.remote("import-deluser@it.test", "parola1", "UsersBean", UsersBeanRemote.class);
		// A day of 8 worked hours and a contract at 4000 give him timesheet and contract rows as
		// well; the test checks only that deleteUser still succeeds with them present.
		PontajZilnic pontaj = new PontajZilnic();
		pontaj.setCompany(admin.getSelectedCompany());
		pontaj.setUser(leaving);
		pontaj.setDate(TODAY);
		pontaj.setWorkedHours(8);
		assertTrue(users.mergePontaje(ImmutableSet.of(pontaj)).statusOk());
		CIM cim = new CIM();
		cim.setBaseMonthSalary(new BigDecimal("4000"));
		assertTrue(users.mergeCim(cim, leaving.getId()).statusOk());

		// The second argument is the user who takes over his records, here the admin.
		InvocationResult result = imports("import-deluser@it.test").deleteUser(leaving.getId(), admin.getId());

		assertTrue(result.statusOk(), result::toString);
		assertNull(users.userById(leaving.getId()));
		// The operation and its document now name the admin, the gestiune is unchanged, and the
		// verification, if one is kept, no longer names a user.
		Operatiune moved = operations(manager, Operatiune.TipOp.IESIRE).get(0);
		assertEquals(admin, moved.getOperator());
		assertEquals(admin, moved.getAccDoc().getOperator());
		assertEquals(gestiune, moved.getGestiune());
		assertNull(moved.getVerificat() == null ? null : moved.getVerificat().getVerificatUser());
	}

	/**
	 * Every account made by createAdmin in this class uses parola1, so these two helpers serve
	 * only those accounts; the user made in the deleteUser test is reached through
	 * ItSupport.remote with his mailed password.
	 */
	private static ImportBeanRemote imports(String email) throws Exception {
		return ItSupport.remote(email, "parola1", "ImportBean", ImportBeanRemote.class);
	}

	private static ManagerBeanRemote manager(String email) throws Exception {
		return ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);
	}

	/**
	 * The second argument is the import name that imported rows use to refer to the gestiune; the
	 * stored gestiune comes back in the result.
	 */
	private static Gestiune newGestiune(ManagerBeanRemote manager, String name, String importName) {
		InvocationResult result = manager.persistGestiune(name, importName);
		assertTrue(result.statusOk(), result::toString);
		return result.extra(InvocationResult.GESTIUNE_KEY);
	}

	/**
	 * The partner carries no company, and mergePartner runs as the given admin.
	 */
	private static void newPartner(String email, String name) throws Exception {
		InvocationResult result = manager(email).mergePartner(partner(name, null));
		assertTrue(result.statusOk(), result::toString);
	}

	private static Partner partner(String name, Company company) {
		Partner partner = new Partner();
		partner.setName(name);
		partner.setCompany(company);
		return partner;
	}

	/**
	 * Company stays null for products saved directly through persistProduct and is set for
	 * products handed to importProducts.
	 */
	private static Product product(String barcode, String name, String price, Company company) {
		Product product = new Product();
		product.setBarcode(barcode);
		product.setName(name);
		product.setUom("buc");
		product.setCategorie("MARFA");
		product.setPricePerUom(new BigDecimal(price));
		product.setCompany(company);
		return product;
	}

	/**
	 * Adds one stock mapping per gestiune, each pointing back at the product, e.g. l1 with 5 and
	 * l2 with 7 for IMPPR-1.
	 */
	private static Product withStoc(Product product, Gestiune l1, String stocL1, Gestiune l2, String stocL2) {
		for (Object[] gestToStoc : new Object[][] { { l1, stocL1 }, { l2, stocL2 } }) {
			ProductGestiuneMapping stoc = new ProductGestiuneMapping();
			stoc.setProduct(product);
			stoc.setGestiune((Gestiune) gestToStoc[0]);
			stoc.setStoc(new BigDecimal((String) gestToStoc[1]));
			product.getStocuri().add(stoc);
		}
		return product;
	}

	/**
	 * Finds the mapping whose gestiune equals the given one and prints its stock without trailing
	 * zeros; throws when the product has none.
	 */
	private static String stoc(Product product, Gestiune gestiune) {
		return product.getStocuri().stream().filter(s -> s.getGestiune().equals(gestiune)).findFirst().orElseThrow()
				.getStoc().stripTrailingZeros().toPlainString();
	}

	/**
	 * The gestiune import name is the barcode up to its first '-', e.g. IMPOP-1 gives IMPOP, so
	 * every barcode passed needs a '-' or substring throws. The purchase price is always 4 and the
	 * sale price is 10 only for IESIRE; importedOp decides between input and sale from that price,
	 * not from tipOp.
	 */
	private static Operatiune op(User operator, String barcode, Operatiune.TipOp tipOp, String doc, String nrDoc, String partnerName,
			String cantitate, LocalDateTime dataOp) {
		return ItSupport.importedOp(operator, barcode.substring(0, barcode.indexOf('-')), barcode, "4",
				tipOp == Operatiune.TipOp.IESIRE ? "10" : null, cantitate, doc, nrDoc, partnerName, dataOp);
	}

	/**
	 * Operations of one type dated in the last 30 days, a window that covers the imports from 10
	 * and 5 days ago.
	 */
	private static List<Operatiune> operations(ManagerBeanRemote manager, Operatiune.TipOp tipOp) {
		return manager.filteredOperations(tipOp, null, TODAY.minusDays(30), TODAY, null, null, null, null, null, null, null, null,
				100, LocalDateUtils.POSTGRES_MIN.toLocalDate(), LocalDateUtils.POSTGRES_MAX.toLocalDate());
	}

	/**
	 * Document type, number, partner name and date, e.g. NIR 1 FURNIZOR IMPOP followed by the
	 * date.
	 */
	private static String docLine(AccountingDocument doc) {
		return doc.getDoc() + " " + doc.getNrDoc() + " " + doc.getPartner().getName() + " " + doc.getDataDoc();
	}

	/**
	 * Quantity without trailing zeros, so a stored 2.00 reads 2.
	 */
	private static String qty(Operatiune op) {
		return op.getCantitate().stripTrailingZeros().toPlainString();
	}

	/**
	 * Gestiune and operator are unsaved objects carrying only an import name and a user name for
	 * the import to resolve; the document is dated today at noon, so the yesterday-to-today filter
	 * sees it.
	 */
	private static AccountingDocument accDoc(User admin, String partnerName, String operatorName, String nrDoc) {
		Gestiune gestiune = new Gestiune();
		gestiune.setImportName("IMPAD");
		User operator = new User();
		operator.setName(operatorName);
		AccountingDocument doc = new AccountingDocument();
		doc.setCompany(admin.getSelectedCompany());
		doc.setPartner(partner(partnerName, null));
		doc.setGestiune(gestiune);
		doc.setOperator(operator);
		doc.setDoc("FACTURA");
		doc.setNrDoc(nrDoc);
		doc.setTipDoc(Document.TipDoc.VANZARE);
		doc.setDataDoc(TODAY.atTime(12, 0));
		doc.setTotal(new BigDecimal("119"));
		return doc;
	}

	/**
	 * Like accDoc, but with no gestiune and a 5% discount (0.05); the total is the value the test
	 * reads back.
	 */
	private static DocumentWithDiscount discountDoc(Company company, String partnerName, String operatorName, String total) {
		User operator = new User();
		operator.setName(operatorName);
		DocumentWithDiscount doc = new DocumentWithDiscount();
		doc.setCompany(company);
		doc.setPartner(partner(partnerName, null));
		doc.setOperator(operator);
		doc.setTipDoc(Document.TipDoc.VANZARE);
		doc.setDataDoc(TODAY.atTime(12, 0));
		doc.setTotal(new BigDecimal(total));
		doc.setDiscountPercentage(new BigDecimal("0.05"));
		return doc;
	}
}
