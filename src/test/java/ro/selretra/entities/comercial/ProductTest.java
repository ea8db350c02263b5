/*
 * Tests product logic: stock summed over per-gestiune rows and read per gestiune, equality of
 * stock rows by id, recipe cost from ingredients, department VAT, category rules for stock and
 * discounts, and the supplier price list kept as text. Separate Gestiune objects stand for
 * different locations, and a gestiune without a row reads as zero stock.
 */
package ro.selretra.entities.comercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import ro.selretra.embeddable.ProductGestiuneMappingId;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.comercial.mappings.ProductRecipeMapping;

class ProductTest {

	private static ProductGestiuneMapping stoc(Gestiune gestiune, String stoc) {
		ProductGestiuneMapping mapping = new ProductGestiuneMapping();
		mapping.setGestiune(gestiune);
		if (stoc != null) {
			mapping.setStoc(new BigDecimal(stoc));
		}
		return mapping;
	}

	private static Product product(String categorie, String uom) {
		Product p = new Product();
		p.setCategorie(categorie);
		p.setUom(uom);
		return p;
	}

	@Test
	void stockIsSummedOverGestiuniAndReadPerGestiune() {
		Gestiune l1 = new Gestiune();
		Gestiune l2 = new Gestiune();
		Gestiune l3 = new Gestiune();
		Product p = new Product();
		assertEquals(0, p.stocAllGest().signum());

		p.getStocuri().add(stoc(l1, "-3"));
		p.getStocuri().add(stoc(l2, "5.5"));
		// a new row starts at zero
		p.getStocuri().add(stoc(l3, null));

		// −3 + 5.5 + 0 = 2.5 over all rows. The row without stock reads zero, as does a gestiune
		// the product has no row for.
		assertEquals(0, new BigDecimal("2.5").compareTo(p.stocAllGest()));
		assertEquals(0, new BigDecimal("-3").compareTo(p.stoc(l1)));
		assertEquals(0, p.stoc(l3).signum());
		assertEquals(0, p.stoc(new Gestiune()).signum());
	}

	@Test
	void stockRowsAreFoundByAnIdProbe() {
		ProductGestiuneMapping row = new ProductGestiuneMapping(new ProductGestiuneMappingId(7, 300), new Gestiune(),
				BigDecimal.ONE, null, null);
		List<ProductGestiuneMapping> rows = List.of(new ProductGestiuneMapping(new ProductGestiuneMappingId(7, 301)), row);

		// indexOf finds the full row through a probe that carries only the id, so equality goes by
		// the id and not by gestiune or stock. Two rows without ids are not equal.
		assertEquals(1, rows.indexOf(new ProductGestiuneMapping(new ProductGestiuneMappingId(7, 300))));
		assertFalse(new ProductGestiuneMapping().equals(new ProductGestiuneMapping()));
		assertTrue(row.getId().getGestiuneId() == Integer.valueOf(300));
	}

	@Test
	void recipeCostAndDepartmentVat() {
		Product flour = new Product();
		flour.setLastBuyingPriceNoTva(new BigDecimal("2.40"));
		Product sugar = new Product();
		sugar.setLastBuyingPriceNoTva(new BigDecimal("5"));
		Product unpriced = new Product();
		Product cake = new Product();
		assertFalse(cake.isManufactured());
		// Each pair is an ingredient and the quantity used per unit of product. The unpriced
		// ingredient adds nothing to the cost, but it still counts toward being manufactured.
		for (Object[] ingredient : new Object[][] { { flour, "0.125" }, { sugar, "0.3" }, { unpriced, "1" } }) {
			ProductRecipeMapping mapping = new ProductRecipeMapping();
			mapping.setProductMatPrima((Product) ingredient[0]);
			mapping.setQuantity(new BigDecimal((String) ingredient[1]));
			cake.getIngredients().add(mapping);
		}

		assertTrue(cake.isManufactured());
		// 0.125 * 2.40 + 0.3 * 5 = 1.8
		assertEquals(new BigDecimal("1.8000"), cake.getPUAfTVAMatPrima());

		assertEquals(Optional.empty(), cake.deptTvaPercentage());
		CasaDepartment dept = new CasaDepartment();
		cake.setDepartment(dept);
		// A department without a rate still gives empty; only a rate actually set is returned.
		assertEquals(Optional.empty(), cake.deptTvaPercentage());
		dept.setTvaPercentage(new BigDecimal("0.09"));
		assertEquals(Optional.of(new BigDecimal("0.09")), cake.deptTvaPercentage());
	}

	@Test
	void categoriesDecideStockAndDiscounts() {
		// MARFA goods sold by the piece change stock, while a lower-case discount product with
		// unit % and a SALARII line do not.
		assertTrue(Product.shouldModifyStoc(product("MARFA", "BUC")));
		assertFalse(Product.shouldModifyStoc(product("discount", "%")));
		Operatiune salary = new Operatiune();
		salary.setCategorie("SALARII");
		assertFalse(Product.shouldModifyStoc(salary));

		// A percentage discount needs category DISCOUNT and unit %. The same checks accept an
		// operation line as well as a product.
		assertTrue(Product.isDiscountProcentual(product("DISCOUNT", "%")));
		assertFalse(Product.isDiscountProcentual(product("DISCOUNT", "-")));
		Operatiune groupDiscount = new Operatiune();
		groupDiscount.setCategorie("DISCOUNT");
		groupDiscount.setUom("%");
		assertTrue(Product.isDiscountProcentual(groupDiscount));
		assertTrue(Product.isDiscount(groupDiscount));
	}

	@Test
	void furnizoriKeepOnePricePerSupplierSortedByPrice() {
		Product p = new Product();
		assertTrue(Product.parseFurnizoriFromProduct(p).isEmpty());
		// The text form is name(price) entries separated by a comma and a space, with prices at
		// four decimals.
		p.setFurnizori("OP INTERNA(1.0000), X(12.5000)");

		Partner partner = new Partner();
		partner.setName("Y");
		AccountingDocument factura = new AccountingDocument();
		factura.setPartner(partner);
		Operatiune intrare = new Operatiune();
		intrare.setAccDoc(factura);
		intrare.setPretUnitarAchizitieFaraTVA(new BigDecimal("3.1"));
		// The purchase line's partner Y enters at 3.1000, and the list is ordered by price,
		// cheapest first. OP INTERNA is absent from the result.
		Product.updateFurnizoriOfProduct(p, intrare);

		assertEquals("Y(3.1000), X(12.5000)", p.getFurnizori());
		assertEquals(Map.of("Y", new BigDecimal("3.1000"), "X", new BigDecimal("12.5000")), Product.parseFurnizoriFromProduct(p));
	}
}
