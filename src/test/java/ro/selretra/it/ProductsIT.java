package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.ProductRecipeMapping;
import ro.selretra.util.InvocationResult;

class ProductsIT {

	private static Product persist(ManagerBeanRemote manager, String barcode, String name) {
		Product product = new Product();
		product.setCategorie("MARFA");
		product.setBarcode(barcode);
		product.setName(name);
		product.setUom("BUC");
		product.setPricePerUom(new BigDecimal("10"));
		InvocationResult result = manager.persistProduct(product);
		assertTrue(result.statusOk(), result::toString);
		return result.extra(InvocationResult.PRODUCT_KEY);
	}

	private static ProductRecipeMapping ingredient(Product product, String quantity) {
		ProductRecipeMapping mapping = new ProductRecipeMapping();
		mapping.setProductMatPrima(product);
		mapping.setQuantity(new BigDecimal(quantity));
		return mapping;
	}

	private static Map<String, Product> byName(ManagerBeanRemote manager) {
		return manager.allProducts_InclInactive().stream().collect(Collectors.toMap(Product::getName, Function.identity()));
	}

	@Test
	void productsAreAddedWithStockInEveryGestiuneChangedGivenARecipeAndDeleted() throws Exception {
		String email = "productsit-admin@it.test";
		ItSupport.createAdmin(email, "parola1");
		ManagerBeanRemote manager = ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);
		Gestiune magazin = manager.persistGestiune("Magazin", "MG").extra(InvocationResult.GESTIUNE_KEY);
		Gestiune depozit = manager.persistGestiune("Depozit", "DP").extra(InvocationResult.GESTIUNE_KEY);

		Product cafea = persist(manager, "101", "Cafea");
		Product lapte = persist(manager, "102", "Lapte");
		Product zahar = persist(manager, "103", "Zahar");
		Product cappuccino = persist(manager, "104", "Cappuccino");
		assertEquals(2, cafea.getStocuri().size());
		assertEquals("PP293", manager.persistProduct(cafea).problems().get(0).code());

		InvocationResult reteta = manager.updateReteta(cappuccino.getId(), List.of(ingredient(cafea, "0.1"), ingredient(lapte, "0.2")));
		assertTrue(reteta.statusOk(), reteta::toString);
		Product withRecipe = reteta.extra(InvocationResult.PRODUCT_KEY);
		assertEquals(Map.of("Cafea", "0.1", "Lapte", "0.2"), withRecipe.getIngredients().stream()
				.collect(Collectors.toMap(i -> i.getProductMatPrima().getName(), i -> i.getQuantity().stripTrailingZeros().toPlainString())));

		zahar.setName("Zahar brun");
		zahar.setActiv(false);
		assertTrue(manager.mergeProduct(zahar).statusOk());
		assertTrue(manager.eliminateProductFromOrdering(lapte.getId()).statusOk());

		Map<String, Product> products = byName(manager);
		assertEquals(List.of("Cafea", "Cappuccino", "Lapte", "Zahar brun"), products.keySet().stream().sorted().toList());
		assertFalse(products.get("Zahar brun").isActiv());
		assertTrue(products.get("Lapte").isHideWhenOrdering());
		assertEquals(0, products.get("Cafea").stoc(magazin).signum());
		assertEquals(0, products.get("Cafea").stoc(depozit).signum());
		assertEquals(2, products.get("Cafea").getStocuri().size());

		assertTrue(manager.fixStocuriAltaCompanie().statusOk());
		assertTrue(manager.updateProductFurnizoriToLatest().statusOk());

		InvocationResult deleted = manager.deleteProduct(cafea.getId());
		assertTrue(deleted.statusOk(), deleted::toString);
		assertEquals(List.of("Cappuccino", "Lapte", "Zahar brun"), byName(manager).keySet().stream().sorted().toList());
	}
}
