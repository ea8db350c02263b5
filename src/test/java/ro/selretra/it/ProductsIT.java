/*
 * Exercises the product lifecycle through ManagerBean. Persisting a product opens a stock record
 * in each gestiune. Products also get recipes, renames, deactivation and can be hidden from
 * ordering. Purchase invoices raise stock per gestiune and add the supplier with its unit price to
 * the product's furnizori text. updateProductFurnizoriToLatest cuts that text down to the latest
 * supplier; a sale at the same moment as that purchase does not replace it. Deletion is refused
 * for a product with purchase lines and for one already deleted, and works for one with no lines.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.ProductRecipeMapping;
import ro.selretra.util.InvocationResult;

class ProductsIT {

	/**
	 * Same as the four-argument form with no suppliers text.
	 */
	private static Product persist(ManagerBeanRemote manager, String barcode, String name) {
		return persist(manager, barcode, name, null);
	}

	/**
	 * Every product is MARFA, sold by the piece at 10. The stored copy from PRODUCT_KEY is
	 * returned so its id can be used in later calls.
	 */
	private static Product persist(ManagerBeanRemote manager, String barcode, String name, String furnizori) {
		Product product = new Product();
		product.setFurnizori(furnizori);
		product.setCategorie("MARFA");
		product.setBarcode(barcode);
		product.setName(name);
		product.setUom("BUC");
		product.setPricePerUom(new BigDecimal("10"));
		InvocationResult result = manager.persistProduct(product);
		assertTrue(result.statusOk(), result::toString);
		return result.extra(InvocationResult.PRODUCT_KEY);
	}

	/**
	 * The quantity is parsed from a string so the decimal value is exact, for example "0.1" rather
	 * than a binary double.
	 */
	private static ProductRecipeMapping ingredient(Product product, String quantity) {
		ProductRecipeMapping mapping = new ProductRecipeMapping();
		mapping.setProductMatPrima(product);
		mapping.setQuantity(new BigDecimal(quantity));
		return mapping;
	}

	/**
	 * Works in two steps. It first persists an empty purchase invoice (totals 0) for the supplier
	 * in the given gestiune. It then adds one INTRARE line to it, addressed by the id of the
	 * stored document taken from ACCT_DOC_KEY. The unit purchase price of 3 is what later shows as
	 * "Furnizor C(3.0000)".
	 */
	private static void intrare(ManagerBeanRemote manager, long furnizorId, Gestiune gestiune, String nr, Product product, String cantitate) {
		AccountingDocument factura = new AccountingDocument();
		factura.setTipDoc(Document.TipDoc.CUMPARARE);
		factura.setDoc("FACTURA");
		factura.setNrDoc(nr);
		factura.setTotal(BigDecimal.ZERO);
		factura.setTotalTva(BigDecimal.ZERO);
		InvocationResult persisted = manager.persistAccDoc(factura, furnizorId, gestiune.getId());
		assertTrue(persisted.statusOk(), persisted::toString);
		Operatiune op = new Operatiune();
		op.setTipOp(Operatiune.TipOp.INTRARE);
		op.setGestiune(gestiune);
		op.setBarcode(product.getBarcode());
		op.setName(product.getName());
		op.setUom(product.getUom());
		op.setCategorie(product.getCategorie());
		op.setCantitate(new BigDecimal(cantitate));
		op.setPretUnitarAchizitieFaraTVA(new BigDecimal("3"));
		op.setPretVanzareUnitarCuTVA(product.getPricePerUom());
		InvocationResult added = manager.addOperationToDoc(persisted.<AccountingDocument>extra(InvocationResult.ACCT_DOC_KEY).getId(), op, null);
		assertTrue(added.statusOk(), added::toString);
	}

	/**
	 * Includes inactive products, so the deactivated one is still found. toMap throws if two
	 * products share a name.
	 */
	private static Map<String, Product> byName(ManagerBeanRemote manager) {
		return manager.allProducts_InclInactive().stream().collect(Collectors.toMap(Product::getName, Function.identity()));
	}

	@Test
	void productsAreAddedWithStockInEveryGestiuneChangedGivenARecipeAndDeleted() throws Exception {
		String email = "productsit-admin@it.test";
		ItSupport.createAdmin(email, "parola1");
		ManagerBeanRemote manager = ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);
		// Two gestiuni are created so the product checks below can expect one stock record in
		// each.
		Gestiune magazin = manager.persistGestiune("Magazin", "MG").extra(InvocationResult.GESTIUNE_KEY);
		Gestiune depozit = manager.persistGestiune("Depozit", "DP").extra(InvocationResult.GESTIUNE_KEY);

		Product cafea = persist(manager, "101", "Cafea");
		Product lapte = persist(manager, "102", "Lapte", "Furnizor A(2.0000), Furnizor B(2.5000)");
		Product zahar = persist(manager, "103", "Zahar");
		Product cappuccino = persist(manager, "104", "Cappuccino");
		assertEquals(2, cafea.getStocuri().size());
		// Persisting the already stored Cafea a second time is refused with problem code PP293.
		assertEquals("PP293", manager.persistProduct(cafea).problems().get(0).code());

		// Cappuccino gets a recipe of 0.1 Cafea and 0.2 Lapte. The stored product comes back under
		// PRODUCT_KEY.
		InvocationResult reteta = manager.updateReteta(cappuccino.getId(), List.of(ingredient(cafea, "0.1"), ingredient(lapte, "0.2")));
		assertTrue(reteta.statusOk(), reteta::toString);
		Product withRecipe = reteta.extra(InvocationResult.PRODUCT_KEY);
		// stripTrailingZeros().toPlainString() makes a stored quantity such as 0.1000 compare
		// equal to "0.1", whatever scale the server keeps.
		assertEquals(Map.of("Cafea", "0.1", "Lapte", "0.2"), withRecipe.getIngredients().stream()
				.collect(Collectors.toMap(i -> i.getProductMatPrima().getName(), i -> i.getQuantity().stripTrailingZeros().toPlainString())));

		zahar.setName("Zahar brun");
		zahar.setActiv(false);
		// Merging the stored Zahar saves the rename and the deactivation together.
		assertTrue(manager.mergeProduct(zahar).statusOk());
		assertTrue(manager.eliminateProductFromOrdering(lapte.getId()).statusOk());

		Map<String, Product> products = byName(manager);
		assertEquals(List.of("Cafea", "Cappuccino", "Lapte", "Zahar brun"), products.keySet().stream().sorted().toList());
		assertFalse(products.get("Zahar brun").isActiv());
		assertTrue(products.get("Lapte").isHideWhenOrdering());
		// No stock has come in yet, so Cafea holds zero in both gestiuni and still has its two
		// stock records.
		assertEquals(0, products.get("Cafea").stoc(magazin).signum());
		assertEquals(0, products.get("Cafea").stoc(depozit).signum());
		assertEquals(2, products.get("Cafea").getStocuri().size());

		Partner furnizor = new Partner();
		furnizor.setName("Furnizor C");
		long furnizorId = manager.mergePartner(furnizor).<Partner>extra(InvocationResult.PARTNER_KEY).getId();
		// The same supplier delivers 5 Lapte to Magazin and 2 to Depozit, and stock is then
		// expected per gestiune.
		intrare(manager, furnizorId, magazin, "F1", lapte, "5");
		intrare(manager, furnizorId, depozit, "F2", lapte, "2");
		// Read again because the local lapte object predates the deliveries.
		lapte = byName(manager).get("Lapte");
		assertEquals(0, new BigDecimal("5").compareTo(lapte.stoc(magazin)));
		assertEquals(0, new BigDecimal("2").compareTo(lapte.stoc(depozit)));
		// The new supplier is appended after the existing ones, with its unit price of 3 written
		// with four decimals.
		assertEquals("Furnizor A(2.0000), Furnizor B(2.5000), Furnizor C(3.0000)", lapte.getFurnizori());
		// One product, Lapte, is counted as updated, and afterwards only its latest supplier
		// remains in the text.
		assertEquals(1L, manager.updateProductFurnizoriToLatest().<Long>extra(InvocationResult.UPDATE_COUNT_KEY));
		assertEquals("Furnizor C(3.0000)", byName(manager).get("Lapte").getFurnizori());
		// Lapte now has purchase lines and stock, and deleting it is refused with problem code
		// DP801.
		assertEquals("DP801", manager.deleteProduct(lapte.getId()).problems().get(0).code());
		assertEquals(0L, manager.fixStocuriAltaCompanie().<Long>extra(InvocationResult.UPDATE_COUNT_KEY));

		// Cafea has no operations and is deleted even though it is an ingredient of Cappuccino,
		// which remains in the list.
		InvocationResult deleted = manager.deleteProduct(cafea.getId());
		assertTrue(deleted.statusOk(), deleted::toString);
		assertEquals(List.of("Cappuccino", "Lapte", "Zahar brun"), byName(manager).keySet().stream().sorted().toList());
	}

	@Test
	void aSaleAtTheTimeOfTheLatestInvoiceLeavesItsSupplier() throws Exception {
		String email = "productsit-furnizor@it.test";
		ItSupport.createAdmin(email, "parola1");
		ManagerBeanRemote manager = ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);
		Gestiune magazin = ItSupport.selectedGestiune(email, "parola1", "Magazin");
		persist(manager, "201", "Zahar", "Furnizor A(2.0000), Furnizor B(2.5000)");
		// Nanoseconds are cut off so both documents and both lines get the identical time value.
		LocalDateTime at = LocalDateTime.now().withNano(0);
		for (Operatiune.TipOp tipOp : List.of(Operatiune.TipOp.INTRARE, Operatiune.TipOp.IESIRE)) {
			boolean intrare = tipOp == Operatiune.TipOp.INTRARE;
			// The document number is the operation type's name and the total is "0". The purchase
			// goes to Furnizor C, the sale to Client, and no extra document setup is applied.
			AccountingDocument factura = ItSupport.accDoc(manager, intrare ? Document.TipDoc.CUMPARARE : Document.TipDoc.VANZARE, "FACTURA",
					tipOp.name(), "0", at, ItSupport.partner(manager, intrare ? "Furnizor C" : "Client"), magazin, d -> {});
			Operatiune op = new Operatiune();
			op.setTipOp(tipOp);
			op.setGestiune(magazin);
			op.setBarcode("201");
			op.setName("Zahar");
			op.setUom("BUC");
			op.setCategorie("MARFA");
			op.setCantitate(BigDecimal.ONE);
			op.setPretUnitarAchizitieFaraTVA(new BigDecimal("3"));
			op.setPretVanzareUnitarCuTVA(BigDecimal.TEN);
			op.setDataOp(at);
			InvocationResult added = manager.addOperationToDoc(factura.getId(), op, null);
			assertTrue(added.statusOk(), added::toString);
		}
		// Only Zahar is updated, and the latest supplier stays Furnizor C at 3 despite the sale at
		// the same moment.
		assertEquals(1L, manager.updateProductFurnizoriToLatest().<Long>extra(InvocationResult.UPDATE_COUNT_KEY));
		assertEquals("Furnizor C(3.0000)", byName(manager).get("Zahar").getFurnizori());
	}

	@Test
	void deletingAProductAgainIsRefused() throws Exception {
		ItSupport.createAdmin("productsit-sters@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("productsit-sters@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		Product ceai = persist(manager, "CEAI1", "Ceai");
		assertTrue(manager.deleteProduct(ceai.getId()).statusOk());
		// A second delete of the same id is refused with problem code DP1089.
		assertEquals("DP1089", manager.deleteProduct(ceai.getId()).problems().get(0).code());
	}
}
