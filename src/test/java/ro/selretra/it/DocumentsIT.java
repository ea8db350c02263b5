/*
 * Runs document scenarios against the deployed server, each under its own admin. The scenarios
 * cover stock moved by purchase and sale lines, editing and regrouping sale lines, and covering an
 * invoice by a collection. They also cover locking and deleting, discount documents from a
 * fidelity card, and the bank and unofficial-document filters. Lines come from one helper with
 * fixed prices, stock is read back from the product listing, and every date filter covers today
 * only.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.embeddable.FidelityCard;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.util.InvocationResult;

class DocumentsIT {

	/**
	 * Fixed once per class, so every document here is dated and searched on the same day.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	/**
	 * Builds a line for product DOC-P1 with purchase price 8 without VAT and sale price 12 with
	 * VAT; the caller supplies quantity and direction, and updateAmounts gets the 19 % rate with
	 * its 1.19 multiplier.
	 */
	private static Operatiune line(Gestiune gestiune, Operatiune.TipOp tipOp, String cantitate) {
		Operatiune op = new Operatiune();
		op.setGestiune(gestiune);
		op.setTipOp(tipOp);
		op.setBarcode("DOC-P1");
		op.setName("Cafea");
		op.setUom("BUC");
		op.setCategorie("MARFA");
		op.setCantitate(new BigDecimal(cantitate));
		op.setPretUnitarAchizitieFaraTVA(new BigDecimal("8"));
		op.setPretVanzareUnitarCuTVA(new BigDecimal("12"));
		Operatiune.updateAmounts(op, new BigDecimal("0.19"), new BigDecimal("1.19"));
		return op;
	}

	/**
	 * Finds DOC-P1 among all products, inactive ones included, then its stock entry for the given
	 * gestiune, comparing the ids with equals. A missing product or entry throws and fails the
	 * test.
	 */
	private static BigDecimal stoc(ManagerBeanRemote manager, Gestiune gestiune) {
		return manager.allProducts_InclInactive().stream().filter(p -> "DOC-P1".equals(p.getBarcode())).findFirst().orElseThrow()
				.getStocuri().stream().filter(s -> s.getGestiune().getId().equals(gestiune.getId())).findFirst().orElseThrow().getStoc();
	}

	private static List<AccountingDocument> openSales(ManagerBeanRemote manager) {
		return manager.filteredOperationDocs(Document.TipDoc.VANZARE, TODAY, TODAY, AccountingDocument.LoadBonuri.FARA_BONURI);
	}

	@Test
	void anInputAndASaleMoveTheStockAndTheOpenSaleSumsItsLines() throws Exception {
		ItSupport.createAdmin("documentsit-stoc@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("documentsit-stoc@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		Gestiune gestiune = ItSupport.selectedGestiune("documentsit-stoc@it.test", "parola1", "Magazin");
		Partner furnizor = ItSupport.partner(manager, "Furnizor");
		Partner client = ItSupport.partner(manager, "Client");
		Product product = new Product();
		product.setCategorie("MARFA");
		product.setBarcode("DOC-P1");
		product.setName("Cafea");
		product.setUom("BUC");
		product.setPricePerUom(new BigDecimal("12"));
		// stoc later reads DOC-P1's stock from the product listing, so the product is saved before
		// any document moves it.
		assertTrue(manager.persistProduct(product).statusOk());

		// The purchase document is created together with its first line in one call, bringing 10
		// units into the gestiune.
		InvocationResult input = manager.addOperationToUnpersistedDoc(Document.TipDoc.CUMPARARE, "FACTURA", "F1", TODAY, "R1", TODAY,
				furnizor.getId(), true, line(gestiune, Operatiune.TipOp.INTRARE, "10"), null);
		assertTrue(input.statusOk(), input::toString);
		assertEquals(0, new BigDecimal("10").compareTo(stoc(manager, gestiune)));

		InvocationResult sale = manager.addOperationToUnpersistedDoc(Document.TipDoc.VANZARE, "FACTURA", "V1", TODAY, "V1", TODAY,
				client.getId(), true, line(gestiune, Operatiune.TipOp.IESIRE, "3"), null);
		assertTrue(sale.statusOk(), sale::toString);
		AccountingDocument saleDoc = sale.extra(InvocationResult.ACCT_DOC_KEY);
		// A second line is added to the saved sale by its id. Taking 3 units and then 1 out of 10
		// leaves 6.
		InvocationResult added = manager.addOperationToDoc(saleDoc.getId(), line(gestiune, Operatiune.TipOp.IESIRE, "1"), null);
		assertTrue(added.statusOk(), added::toString);
		assertEquals(0, new BigDecimal("6").compareTo(stoc(manager, gestiune)));

		AccountingDocument open = openSales(manager).get(0);
		assertEquals(2, open.getOperatiuni().size());
		// The total is 4 units at 12, which is 48. The VAT of 7.67 equals the per-line VAT rounded
		// to cents, 5.75 for 36 plus 1.92 for 12, while 48 - 48/1.19 would round to 7.66.
		assertEquals(0, new BigDecimal("48").compareTo(open.getTotal()));
		assertEquals(0, new BigDecimal("7.67").compareTo(open.getTotalTva()));

		// Only the two IESIRE lines of today's sale are expected. Their order does not matter,
		// since the edits below are checked with anyMatch.
		ImmutableList<Operatiune> lines = manager.filteredOperations(Operatiune.TipOp.IESIRE, null, TODAY, TODAY, null, null, null,
				null, null, null, null, null, 100, TODAY, TODAY);
		assertEquals(2, lines.size());
		Operatiune renamed = lines.get(0);
		renamed.setName("Cafea boabe");
		assertEquals("Cafea boabe", manager.mergeOperation(renamed).getName());
		Operatiune repriced = lines.get(1);
		repriced.setPretVanzareUnitarCuTVA(new BigDecimal("15"));
		assertTrue(manager.mergeOperations(ImmutableSet.of(repriced)).statusOk());

		// Moves both lines under a new header V2. Afterwards exactly one open sale, numbered V2,
		// is expected; it keeps both edits, and the stock stays at 6.
		InvocationResult moved = manager.modifyOperationAntet(Document.TipDoc.VANZARE, "FACTURA", "V2", TODAY, "V2", TODAY,
				client.getId(), true, ImmutableSet.of(lines.get(0).getId(), lines.get(1).getId()));
		assertTrue(moved.statusOk(), moved::toString);
		List<AccountingDocument> after = openSales(manager);
		assertEquals(1, after.size());
		assertEquals("V2", after.get(0).getNrDoc());
		assertTrue(after.get(0).getOperatiuni().stream().anyMatch(op -> "Cafea boabe".equals(op.getName())));
		assertTrue(after.get(0).getOperatiuni().stream().anyMatch(op -> new BigDecimal("15").compareTo(op.getPretVanzareUnitarCuTVA()) == 0));
		assertEquals(0, new BigDecimal("6").compareTo(stoc(manager, gestiune)));
	}

	@Test
	void aCollectionCoversAnInvoiceAndLockedDocumentsStay() throws Exception {
		ItSupport.createAdmin("documentsit-plati@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("documentsit-plati@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		Gestiune gestiune = ItSupport.selectedGestiune("documentsit-plati@it.test", "parola1", "Depozit");
		Partner client = ItSupport.partner(manager, "Client");
		LocalDateTime now = LocalDateTime.now();
		// accDoc gets an empty customizer for the two documents that need no extra fields. The
		// aviz is marked for delivery transport, which makes it the only undelivered document
		// later.
		AccountingDocument invoice = ItSupport.accDoc(manager, Document.TipDoc.VANZARE, "FACTURA", "F7", "100", now, client, gestiune, d -> { });
		AccountingDocument incasare = ItSupport.accDoc(manager, Document.TipDoc.INCASARE, "CHITANTA", "C7", "100", now, client, gestiune, d -> { });
		AccountingDocument aviz = ItSupport.accDoc(manager, Document.TipDoc.VANZARE, "AVIZ", "A7", "20", now, client, gestiune, d -> {
			d.setShouldTransport(true);
			d.setTransportDateTime(now);
			d.setTransportType(AccountingDocument.TransportType.DELIVERY);
		});

		// The collection covers the invoice for its full 100; the second map is left empty.
		InvocationResult covered = manager.updateAccDocConnections(invoice.getId(), ImmutableMap.of(incasare.getId(), new BigDecimal("100")), ImmutableMap.of());
		assertTrue(covered.statusOk(), covered::toString);
		List<AccountingDocument> conta = manager.contaDocs(gestiune.getId(), client.getId(), TODAY, TODAY);
		assertEquals(3, conta.size());
		// The coverage is read back from the collection's side, as its first paid document with
		// total 100.
		AccountingDocument paying = conta.stream().filter(d -> d.getId().equals(incasare.getId())).findFirst().orElseThrow();
		assertEquals(0, new BigDecimal("100").compareTo(paying.getPaidDocs().iterator().next().getTotal()));
		assertEquals(List.of(aviz.getId()), manager.undeliveredDocs(TODAY, TODAY).stream().map(Document::getId).toList());

		// Only the due date of the loaded document changes before it is merged back.
		paying.setScadenta(TODAY.plusDays(5));
		InvocationResult merged = manager.mergeAccDoc(paying);
		assertTrue(merged.statusOk(), merged::toString);
		assertEquals(TODAY.plusDays(5), merged.<AccountingDocument>extra(InvocationResult.ACCT_DOC_KEY).getScadenta());

		// Turning editable off for the collection updates one document. After that, deleting it is
		// refused with this code, while the aviz, left unlocked, can still be deleted.
		assertEquals(Long.valueOf(1), manager.setEditableToAllContaDocs(ImmutableSet.of(incasare.getId()), false).extraLong(InvocationResult.UPDATE_COUNT_KEY));
		assertEquals("ACC_DOC_NE01", manager.deleteAccDoc(incasare.getId()).problems().get(0).code());
		assertTrue(manager.deleteAccDoc(aviz.getId()).statusOk());
		// Of the three documents of this client, the invoice and the collection remain.
		assertEquals(2, manager.filteredDocuments(null, client.getId(), null, TODAY, TODAY, AccountingDocument.RPZLoad.INDIFERENT,
				AccountingDocument.CasaLoad.INDIFERENT, AccountingDocument.BancaLoad.INDIFERENT, null, AccountingDocument.DocumentTypesLoad.INDIFERENT,
				AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null, AccountingDocument.ContaLoad.INDIFERENT, null, null).size());
	}

	@Test
	void aDiscountDocOfAFidelityCardIsSavedAndDeleted() throws Exception {
		ItSupport.createAdmin("documentsit-discount@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("documentsit-discount@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		Partner client = new Partner();
		client.setName("Client fidel");
		FidelityCard card = new FidelityCard();
		card.setNumber("FC1");
		card.setDiscountPercentage(new BigDecimal("0.05"));
		client.setFidelityCard(card);
		// The partner is saved with its card, and the returned copy is kept because the discount
		// document needs its id.
		client = manager.mergePartner(client).extra(InvocationResult.PARTNER_KEY);

		DocumentWithDiscount doc = new DocumentWithDiscount();
		doc.setTipDoc(Document.TipDoc.INCASARE);
		doc.setTotal(new BigDecimal("100"));
		doc.setTotalTva(new BigDecimal("19"));
		// The document sets no discount of its own, so the 0.05 read back matches the partner's
		// fidelity card.
		InvocationResult persisted = manager.persistDiscountDoc(doc, client.getId());
		assertTrue(persisted.statusOk(), persisted::toString);
		DocumentWithDiscount saved = persisted.extra(InvocationResult.DISCOUNT_DOC_KEY);
		assertEquals(0, new BigDecimal("0.05").compareTo(saved.getDiscountPercentage()));
		assertEquals(1, discountDocs(manager, client).size());

		assertTrue(manager.deleteDiscountDoc(saved.getId()).statusOk());
		assertEquals(0, discountDocs(manager, client).size());
	}

	/**
	 * Lists today's documents of the client limited by DOAR_DISCOUNTURI; the discount test counts
	 * this listing before and after deleting.
	 */
	private static List<Document> discountDocs(ManagerBeanRemote manager, Partner client) {
		return manager.filteredDocuments(null, client.getId(), null, TODAY, TODAY, AccountingDocument.RPZLoad.INDIFERENT,
				AccountingDocument.CasaLoad.INDIFERENT, AccountingDocument.BancaLoad.INDIFERENT, null, AccountingDocument.DocumentTypesLoad.DOAR_DISCOUNTURI,
				AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null, AccountingDocument.ContaLoad.INDIFERENT, null, null);
	}

	@Test
	void theNoBankFilterWithAnAccountKeepsDocumentsWithoutAnAccount() throws Exception {
		ItSupport.createAdmin("documentsit-banca@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("documentsit-banca@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		Gestiune gestiune = ItSupport.selectedGestiune("documentsit-banca@it.test", "parola1", "Magazin");
		ContBancar cont = manager.persistContBancar("POS", "RO49AAAA1B31007593840000", "BT", "RON").extra(InvocationResult.CONT_BANCAR_KEY);
		ItSupport.accDoc(manager, Document.TipDoc.VANZARE, "FACTURA", "F9", "30", LocalDateTime.now(), ItSupport.partner(manager, "Client"), gestiune, d -> { });

		// The account id is passed together with FARA_BANCA, and invoice F9, which has no bank
		// account, is still expected in the result.
		assertEquals(List.of("F9"), manager.filteredDocuments(null, null, null, TODAY, TODAY, AccountingDocument.RPZLoad.INDIFERENT,
				AccountingDocument.CasaLoad.INDIFERENT, AccountingDocument.BancaLoad.FARA_BANCA, cont.getId(),
				AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI, AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null,
				AccountingDocument.ContaLoad.INDIFERENT, null, null).stream().map(d -> ((AccountingDocument) d).getNrDoc()).toList());
	}

	@Test
	void aUserHidingUnofficialDocumentsDoesNotSeeAnOpenReceiptTakenOutOfAccounting() throws Exception {
		String email = "documentsit-bon@it.test";
		ItSupport.createAdmin(email, "parola1");
		UsersBeanRemote users = ItSupport.remote(email, "parola1", "UsersBean", UsersBeanRemote.class);
		// The admin's role gets only the contabilitate permission and keeps its name. The login is
		// renewed before new proxies are taken.
		assertTrue(users.updateRole(ItSupport.loggedUser(email, "parola1").getRole().getId(), ImmutableSet.of("contabilitate"),
				"Super Administrator").statusOk());
		ItSupport.reconnect(email, "parola1");
		ManagerBeanRemote manager = ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);
		Gestiune gestiune = ItSupport.selectedGestiune(email, "parola1", "Magazin");
		// A BON DE CASA sale of one unit is created, then taken out of accounting with
		// setInContabilitate(false) and merged.
		InvocationResult bon = manager.addOperationToUnpersistedDoc(Document.TipDoc.VANZARE, "BON DE CASA", "B1", TODAY, "B1", TODAY,
				ItSupport.partner(manager, "Client").getId(), false, line(gestiune, Operatiune.TipOp.IESIRE, "1"), null);
		assertTrue(bon.statusOk(), bon::toString);
		AccountingDocument bonDoc = bon.extra(InvocationResult.ACCT_DOC_KEY);
		bonDoc.setInContabilitate(false);
		assertTrue(manager.mergeAccDoc(bonDoc).statusOk());
		// With unofficial documents hidden, today's DOAR_BONURI listing is expected to be empty
		// even though the receipt exists.
		users.toggleHideUnofficialDocs();
		assertEquals(List.of(), manager.filteredOperationDocs(Document.TipDoc.VANZARE, TODAY, TODAY, AccountingDocument.LoadBonuri.DOAR_BONURI));
	}
}
