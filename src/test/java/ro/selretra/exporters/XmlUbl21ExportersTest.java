/*
 * Exercises the exporters. A sale invoice with two lines at different VAT rates is written as UBL
 * 2.1 XML into a temporary folder, then read back with the ph-ubl marshaller so its tax subtotals
 * can be checked. A partner exported as JSON is also fed back through the JSON importer.
 */
package ro.selretra.exporters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.helger.ubl21.UBL21Marshaller;

import ro.selretra.base.ReplacingAddressExtractor;
import ro.selretra.embeddable.Address;
import ro.selretra.embeddable.Delegat;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.util.InvocationResult;

class XmlUbl21ExportersTest {

	@TempDir
	Path dir;

	/**
	 * Builds one sale line whose unit price includes VAT, then hands updateAmounts both the rate
	 * and its gross multiplier, so 0.19 goes with 1.19.
	 */
	private static Operatiune line(long id, String cantitate, String pretCuTva, String tva) {
		Operatiune op = new Operatiune(null, id, null, null, Operatiune.TipOp.IESIRE, "B" + id, "Produs " + id, "BUC", "MARFA", false,
				new BigDecimal(cantitate), BigDecimal.ZERO, null, null, new BigDecimal(pretCuTva), null, null, null, null, null, null, false);
		Operatiune.updateAmounts(op, new BigDecimal(tva), BigDecimal.ONE.add(new BigDecimal(tva)));
		return op;
	}

	private InvocationResult export(Partner partner, File xml) {
		AccountingDocument factura = new AccountingDocument();
		factura.setTipDoc(Document.TipDoc.VANZARE);
		factura.setDoc("FACTURA");
		factura.setNrDoc("7");
		factura.setDataDoc(LocalDate.now().atTime(9, 0));
		factura.setPartner(partner);
		// The two lines give the subtotals checked below. 2 × 59.50 = 119 gross at 19 %, which is
		// 100 net plus 19 VAT. 1 × 10.90 gross at 9 % is 10 net plus 0.90 VAT.
		factura.setOperatiuni(new LinkedHashSet<>(List.of(line(1, "2", "59.50", "0.19"), line(2, "1", "10.90", "0.09"))));
		Address address = new Address();
		address.setStrada("Str. Lunga 1");
		address.setOras("Iasi");
		address.setCountry("RO");
		// The exporter takes the seller's details as constructor arguments, the partner's address
		// from the extractor (here the one address built above) and the output path; serialize
		// reports its outcome in the returned result.
		return new XmlUbl21FileExporter("urn:cen.eu:en16931:2017", "SLR", "ALFA SRL", "RO18547290", "200 RON", "Str. Fabricii 12", "Cluj",
				"RO-CJ", null, null, "RO49AAAA1B31007593840000", new ReplacingAddressExtractor<>(address), xml.getPath()).serialize(factura);
	}

	@Test
	void anInvoiceWithTwoVatRatesHasASubtotalPerRateAndOneWithoutDelegatIsRefused() {
		Partner partner = new Partner();
		partner.setName("BETA SRL");
		partner.setCodFiscal("31002468");
		File xml = dir.resolve("invoice.xml").toFile();
		// The partner has no delegate yet, and the test expects this exact code as the first
		// problem.
		assertEquals("XUBL21FES93", export(partner, xml).problems().get(0).code());

		partner.setDelegat(new Delegat());
		assertTrue(export(partner, xml).statusOk());
		// Subtotals are compared as plain strings with trailing zeros stripped, so the scale
		// written in the XML does not matter; the 9 % subtotal is expected before the 19 % one.
		assertEquals(List.of("9 10 0.9", "19 100 19"), UBL21Marshaller.invoice().read(xml).getTaxTotal().get(0).getTaxSubtotal().stream()
				.map(sub -> sub.getTaxCategory().getPercentValue().stripTrailingZeros().toPlainString() + " "
						+ sub.getTaxableAmountValue().stripTrailingZeros().toPlainString() + " "
						+ sub.getTaxAmountValue().stripTrailingZeros().toPlainString())
				.toList());
	}

	@Test
	void jsonExporterWritesWhatJsonImporterReadsBack() {
		Partner partner = new Partner();
		partner.setName("BETA SRL");
		assertEquals("BETA SRL", new JsonImporter<>(Partner.class).deserialize(new JsonExporter<Partner>().serialize(partner)).getName());
	}
}
