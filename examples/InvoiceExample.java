import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.List;

import com.helger.ubl21.UBL21Marshaller;

import ro.selretra.base.ReplacingAddressExtractor;
import ro.selretra.embeddable.Address;
import ro.selretra.embeddable.Delegat;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.exporters.JsonExporter;
import ro.selretra.exporters.JsonImporter;
import ro.selretra.exporters.XmlUbl21FileExporter;
import ro.selretra.exporters.XmlUbl21eFacturaExporter;

/**
 * An example of the exporters (see the README): an invoice with a partner and two lines, written as
 * UBL 2.1 XML to target/invoice.xml and checked against the UBL 2.1 schema, then sent through the
 * e-Factura exporter to the stand-in of stubs/, and its partner read back from JSON.
 */
public class InvoiceExample {

	/**
	 * Passed unchanged as the first argument of both exporters, so the file output and the
	 * e-Factura output carry the same customization id.
	 */
	static final String CUSTOMIZATION_ID = "urn:cen.eu:en16931:2017#compliant#urn:efactura.mfinante.ro:CIUS-RO:1.0.1";

	/**
	 * Builds one IESIRE line in unit "BUC" and category "MARFA". Quantity and price with TVA
	 * arrive as strings, so new BigDecimal keeps them exact; "59.50" stays at scale 2.
	 */
	static Operatiune line(long id, String barcode, String name, String cantitate, String pretCuTva) {
		Operatiune op = new Operatiune(null, id, null, null, Operatiune.TipOp.IESIRE, barcode, name, "BUC", "MARFA", false,
				new BigDecimal(cantitate), BigDecimal.ZERO, null, null, new BigDecimal(pretCuTva), null, null, null, null, null, null, false);
		// The rate and its divisor are passed as a pair: 0.19, and 1 + 0.19 = 1.19. If one of them
		// changes, the other must change with it.
		Operatiune.updateAmounts(op, new BigDecimal("0.19"), new BigDecimal("1.19"));
		return op;
	}

	/**
	 * A value given with -Defactura_api is kept; the local default applies only when none is set.
	 */
	public static void main(String[] args) throws Exception {
		// e-Factura's message list is asked of the stand-in (server/start.sh starts it on port 8089)
		System.setProperty("efactura_api", System.getProperty("efactura_api", "http://localhost:8089/test/FCTEL/rest/listaMesajeFactura"));

		Partner partner = new Partner();
		partner.setName("BETA SERV SRL");
		partner.setCodFiscal("31002468");
		partner.setPhone("0232111222");
		Delegat delegat = new Delegat();
		delegat.setName("Ion Popescu");
		partner.setDelegat(delegat);

		AccountingDocument factura = new AccountingDocument();
		factura.setTipDoc(Document.TipDoc.VANZARE);
		factura.setDoc("FACTURA");
		factura.setNrDoc("1024");
		factura.setDataDoc(LocalDate.now().atTime(9, 30));
		// The due date is today plus DEFAULT_TERMEN_PLATA days, while dataDoc above is today at
		// 09:30.
		factura.setScadenta(LocalDate.now().plusDays(AccountingDocument.DEFAULT_TERMEN_PLATA));
		factura.setPartner(partner);
		factura.setOperatiuni(new LinkedHashSet<>(List.of(
				line(1, "5941234000017", "Detergent 5 L", "2", "59.50"),
				line(2, "5941234000024", "Laveta microfibra", "10", "11.90"))));

		// the partner's address on the invoice, whatever the document holds
		Address address = new Address();
		address.setStrada("Bd. Tudor Vladimirescu 5");
		address.setOras("Iasi");
		address.setJudet("RO-IS");
		address.setCountry("RO");
		ReplacingAddressExtractor<AccountingDocument> addressExtractor = new ReplacingAddressExtractor<>(address);

		File xml = new File("target/invoice.xml");
		// Creates target/ when it is missing. The boolean result is ignored, so an existing
		// directory is fine.
		xml.getParentFile().mkdirs();
		// The file exporter gets the seller's fiscal code with the "RO" prefix and takes a file
		// path as its last argument.
		System.out.println("XML file: " + new XmlUbl21FileExporter(CUSTOMIZATION_ID, "SLR", "ALFA DISTRIBUTIE SRL", "RO18547290", "200 RON",
				"Str. Fabricii 12", "Cluj-Napoca", "RO-CJ", "0264555010", "office@alfa.test", "RO49AAAA1B31007593840000",
				addressExtractor, xml.getPath()).serialize(factura));
		// read back with the UBL 2.1 schema: null when the file is not a valid UBL 2.1 invoice
		System.out.println(UBL21Marshaller.invoice().read(xml) != null ? xml + " is a valid UBL 2.1 invoice" : xml + " is NOT valid UBL 2.1");

		// Unlike the file exporter, this one gets the fiscal code without "RO", and a token in
		// place of the path.
		System.out.println("e-Factura: " + new XmlUbl21eFacturaExporter(CUSTOMIZATION_ID, "SLR", "ALFA DISTRIBUTIE SRL", "18547290",
				"200 RON", "Str. Fabricii 12", "Cluj-Napoca", "RO-CJ", "0264555010", "office@alfa.test", "RO49AAAA1B31007593840000",
				addressExtractor, "efactura-test-token").serialize(factura));

		String json = new JsonExporter<Partner>().serialize(partner);
		Partner back = new JsonImporter<>(Partner.class).deserialize(json);
		// The delegat read back must be non-null, or getName throws. This shows that the embedded
		// Delegat survives the JSON round trip.
		System.out.println("Partner from " + json + ": " + back.getName() + ", " + back.getCodFiscal() + ", delegat "
				+ back.getDelegat().getName());
	}
}
