/*
 * Checks what a seller reads through the sales bean: stock per gestiune, sales figures for
 * ordering, partner details and the addresses last used for a partner. One admin buys 10 units of
 * one product and sells 3 of them. A second admin, in another company, is used to show that
 * partner edits stay within their own company. A delivery is then scheduled so that the address
 * history fills in.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.embeddable.Delegat;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.util.InvocationResult;
import ro.selretra.wrappers.ThreeEntityWrapper;

class SellerCatalogIT {

	private static final String ADMIN = "sellercatalogit@it.test";

	/**
	 * Indexes products by barcode. A repeated barcode would make toMap throw, so the barcodes in
	 * the test must be distinct.
	 */
	private static Map<String, Product> byBarcode(List<Product> products) {
		return products.stream().collect(Collectors.toMap(Product::getBarcode, Function.identity()));
	}

	@Test
	void theSellerSeesStockSalesAndPartnerDetails() throws Exception {
		ItSupport.createAdmin(ADMIN, "parola1");
		ItSupport.createAdmin("sellercatalogit-other@it.test", "parola1");
		Gestiune gestiune = ItSupport.selectedGestiune(ADMIN, "parola1", "Magazin");
		ManagerBeanRemote manager = ItSupport.remote(ADMIN, "parola1", "ManagerBean", ManagerBeanRemote.class);
		VanzariBeanRemote vanzari = ItSupport.remote(ADMIN, "parola1", "VanzariBean", VanzariBeanRemote.class);
		Product paine = ItSupport.product(manager, "1001", "Paine", "4.50");
		Product lapte = ItSupport.product(manager, "1002", "Lapte", "7");
		Partner furnizor = ItSupport.partner(manager, "Furnizor SRL");
		Partner client = ItSupport.partner(manager, "client Popescu");
		ItSupport.line(manager, Document.TipDoc.CUMPARARE, "FACTURA", "F1", furnizor, gestiune, paine, Operatiune.TipOp.INTRARE, "10");
		AccountingDocument sale = ItSupport.line(manager, Document.TipDoc.VANZARE, "FACTURA", "V1", client, gestiune, paine,
				Operatiune.TipOp.IESIRE, "3");

		Map<String, Product> products = byBarcode(vanzari.allProducts());
		assertEquals(2, products.size());
		// 10 bought minus 3 sold leaves 7. compareTo ignores scale, so 7 and 7.00 both pass.
		assertEquals(0, new BigDecimal("7").compareTo(products.get("1001").stoc(gestiune)));
		// The other product was never bought, so its stock in the gestiune reads as zero.
		assertEquals(0, BigDecimal.ZERO.compareTo(products.get("1002").stoc(gestiune)));
		Product forOrdering = byBarcode(vanzari.allProductsForOrdering()).get("1001");
		// 0.033333 equals 3 divided by 90, taken to six decimals. Here equals also compares the
		// scale, so the value must carry exactly six places.
		assertEquals(new BigDecimal("0.033333"), forOrdering.getStocuri().get(0).getAverageDaySale());
		// The largest single sale is the 3-unit invoice.
		assertEquals(0, new BigDecimal("3").compareTo(forOrdering.getStocuri().get(0).getMaxSale()));
		assertEquals("Lapte", vanzari.productById(lapte.getId()).getName());
		assertTrue(vanzari.productById(lapte.getId()).getIngredients().isEmpty());

		assertTrue(vanzari.updateDelegat(client.getId(), new Delegat("Ion Pop", "1900101123456", "AB", "123456", "B-01-ABC")).statusOk());
		assertTrue(vanzari.updateDeliveryAddress(client.getId(), "0722000000", "etaj 2").statusOk());
		InvocationResult refused = ItSupport.remote("sellercatalogit-other@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class)
				.updateDelegat(client.getId(), new Delegat());
		assertTrue(refused.statusCanceled());
		assertEquals("UD1657", refused.problems().get(0).code());
		List<Partner> partners = vanzari.allPartners();
		// The name starting with a lowercase "c" is listed before "Furnizor SRL", so the ordering
		// ignores case.
		assertEquals(List.of("client Popescu", "Furnizor SRL"), partners.stream().map(Partner::getName).toList());
		assertEquals("Ion Pop", partners.get(0).getDelegat().getName());
		assertEquals("0722000000", partners.get(0).getPhone());
		assertEquals("etaj 2", partners.get(0).getIndicatii());

		// No address has been recorded before any document of this partner is scheduled.
		assertTrue(vanzari.lastUsedAddresses(partners.get(0)).isEmpty());
		assertTrue(vanzari.scheduleDoc(sale.getId(), null, LocalDateTime.now().plusDays(1), "poarta 2", "Str. Lunga 1", "0733000000",
				AccountingDocument.TransportType.DELIVERY, false).statusOk());
		// After one scheduled delivery, the history holds one entry made of that address, phone
		// and indications, in that order.
		assertEquals(List.of(new ThreeEntityWrapper<>("Str. Lunga 1", "0733000000", "poarta 2")), vanzari.lastUsedAddresses(partners.get(0)));
	}
}
