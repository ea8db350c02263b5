/*
 * Checks that each list-saving call of ManagerBean replaces the whole stored list with the one
 * passed in. The lists are UI categories, cash departments, raioane, discounts and interest
 * groups. Stored entries that are passed back are updated, entries left out are removed, and new
 * entries are added. Each step reads the list back, which also pins its order: some lists keep the
 * order they were given in, while raioane come back sorted by name. Deleting a category a product
 * still uses is refused.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableList;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.entities.comercial.CasaDepartment;
import ro.selretra.entities.comercial.GrupaInteres;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.ProductUiCategory;
import ro.selretra.entities.comercial.Raion;
import ro.selretra.entities.comercial.Reducere;
import ro.selretra.util.InvocationResult;

class ProductListsIT {

	/**
	 * result::toString is a message supplier, so the text is built only when the status check
	 * fails.
	 */
	private static void ok(InvocationResult result) {
		assertTrue(result.statusOk(), result::toString);
	}

	/**
	 * Every product gets a price of 10 per unit. The copy returned under PRODUCT_KEY is the stored
	 * one, so later merges and references use the server's entity rather than the local object.
	 */
	private static Product product(ManagerBeanRemote manager, String categorie, String barcode, String name, String uom) {
		Product product = new Product();
		product.setCategorie(categorie);
		product.setBarcode(barcode);
		product.setName(name);
		product.setUom(uom);
		product.setPricePerUom(BigDecimal.TEN);
		InvocationResult result = manager.persistProduct(product);
		ok(result);
		return result.extra(InvocationResult.PRODUCT_KEY);
	}

	@Test
	void eachListIsReplacedByTheNewOneAndReadBack() throws Exception {
		String email = "productlistsit-admin@it.test";
		ItSupport.createAdmin(email, "parola1");
		ManagerBeanRemote manager = ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);

		ProductUiCategory bauturi = new ProductUiCategory();
		bauturi.setName("Bauturi");
		ProductUiCategory dulciuri = new ProductUiCategory();
		dulciuri.setName("Dulciuri");
		ok(manager.updateCategories(ImmutableList.of(bauturi, dulciuri)));
		List<ProductUiCategory> categories = manager.uiCategories(false, true);
		// UI categories come back in the order they were given: Bauturi, then Dulciuri.
		assertEquals(List.of("Bauturi", "Dulciuri"), categories.stream().map(ProductUiCategory::getName).toList());
		Product cafea = product(manager, "MARFA", "201", "Cafea", "BUC");
		cafea.setUiCategory(categories.get(0));
		ok(manager.mergeProduct(cafea));
		// An empty list would remove Bauturi while Cafea still points to it, so the call is
		// refused with problem code UC1945.
		assertEquals("UC1945", manager.updateCategories(ImmutableList.of()).problems().get(0).code());
		categories.get(0).setName("Bauturi calde");
		// Passing back only the renamed stored Bauturi keeps it under its new name and removes
		// Dulciuri.
		ok(manager.updateCategories(ImmutableList.of(categories.get(0))));
		assertEquals(List.of("Bauturi calde"), manager.uiCategories(true, false).stream().map(ProductUiCategory::getName).toList());

		CasaDepartment a = new CasaDepartment();
		a.setName("Dept A");
		a.setCotaTva("A");
		a.setTvaPercentage(new BigDecimal("0.19"));
		CasaDepartment b = new CasaDepartment();
		b.setName("Dept B");
		b.setCotaTva("B");
		b.setTvaPercentage(new BigDecimal("0.09"));
		ok(manager.updateCasaDepartments(ImmutableList.of(a, b)));
		// Index 1 is expected to be Dept B, as confirmed by the name check below.
		CasaDepartment storedB = manager.casaDepartments().get(1);
		storedB.setTvaPercentage(new BigDecimal("0.05"));
		// Passing only the stored Dept B drops Dept A and saves its VAT change from 0.09 to 0.05.
		ok(manager.updateCasaDepartments(ImmutableList.of(storedB)));
		List<CasaDepartment> depts = manager.casaDepartments();
		assertEquals(1, depts.size());
		assertEquals("Dept B", depts.get(0).getName());
		assertEquals(0, new BigDecimal("0.05").compareTo(depts.get(0).getTvaPercentage()));

		Raion fructe = new Raion();
		fructe.setName("Fructe");
		Raion legume = new Raion();
		legume.setName("Legume");
		ok(manager.updateRaioane(ImmutableList.of(legume, fructe)));
		// Raioane are read back sorted by name: given Legume, Fructe, they return as Fructe,
		// Legume.
		assertEquals(List.of("Fructe", "Legume"), manager.raioane().stream().map(Raion::getName).toList());
		// After sorting, index 1 is Legume, which is renamed and passed alone, so Fructe is
		// dropped.
		Raion storedLegume = manager.raioane().get(1);
		storedLegume.setName("Zarzavaturi");
		ok(manager.updateRaioane(ImmutableList.of(storedLegume)));
		assertEquals(List.of("Zarzavaturi"), manager.raioane().stream().map(Raion::getName).toList());

		Product promo = product(manager, "DISCOUNT", "901", "PROMO", "%");
		// PROMO, created with category DISCOUNT and unit "%", is the only product this list is
		// expected to return.
		assertEquals(List.of("PROMO"), manager.discountProducts().stream().map(Product::getName).toList());
		Reducere zece = new Reducere();
		zece.setDiscountProduct(promo);
		zece.setDiscountPercentage(new BigDecimal("0.10"));
		Reducere cinci = new Reducere();
		cinci.setDiscountProduct(promo);
		cinci.setDiscountPercentage(new BigDecimal("0.05"));
		ok(manager.updateReduceri(ImmutableList.of(zece, cinci)));
		// The display name joins the product name with the percentage, so 0.10 reads "PROMO 10%".
		// Adding a fixed amount of 2 below appends "+2".
		assertEquals(List.of("PROMO 10%", "PROMO 5%"), manager.reduceri().stream().map(Reducere::displayName).toList());
		Reducere storedZece = manager.reduceri().get(0);
		storedZece.setDiscountAmount(new BigDecimal("2"));
		ok(manager.updateReduceri(ImmutableList.of(storedZece)));
		assertEquals(List.of("PROMO 10% +2"), manager.reduceri().stream().map(Reducere::displayName).toList());

		GrupaInteres vip = new GrupaInteres();
		vip.setName("VIP");
		vip.setDiscountPercentage(new BigDecimal("0.05"));
		GrupaInteres angajati = new GrupaInteres();
		angajati.setName("Angajati");
		ok(manager.updateGrupeInteres(ImmutableList.of(vip, angajati)));
		List<GrupaInteres> grupe = manager.grupeInteres();
		// Interest groups keep the given order, VIP then Angajati; a sort by name would put
		// Angajati first.
		assertEquals(List.of("VIP", "Angajati"), grupe.stream().map(GrupaInteres::getName).toList());
		grupe.get(1).setExtraAcumularePerc(new BigDecimal("0.02"));
		// Saving only Angajati with its new extra accumulation rate of 0.02 removes VIP.
		ok(manager.updateGrupeInteres(ImmutableList.of(grupe.get(1))));
		grupe = manager.grupeInteres();
		assertEquals(List.of("Angajati"), grupe.stream().map(GrupaInteres::getName).toList());
		assertEquals(0, new BigDecimal("0.02").compareTo(grupe.get(0).getExtraAcumularePerc()));
	}
}
