/*
 * Writes the invoice built by the base class as UBL 2.1 XML to a file path fixed at construction.
 * It returns ok when the write succeeds and a canceled result with a write error code otherwise.
 */
package ro.selretra.exporters;

import com.helger.ubl21.UBL21Marshaller;

import java.io.File;

import oasis.names.specification.ubl.schema.xsd.invoice_21.InvoiceType;

import org.jboss.logging.Logger;

import ro.selretra.base.IAddressExtractor;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.util.InvocationResult;

public class XmlUbl21FileExporter extends XmlUbl21BaseExporter {
    private static final Logger log = Logger.getLogger(XmlUbl21FileExporter.class);

    /**
     * The target file for every export made through this instance.
     */
    private final String filepath;

    /**
     * Takes the base-class arguments in the base's field order, plus the output path last.
     */
    public XmlUbl21FileExporter(String customizationId, String seriaFactura, String firmaName, String firmaCui, String firmaCapSocial, String firmaBillingAddressStreet, String firmaBillingAddressCity, String firmaBillingAddressCodJudet, String firmaPhone, String firmaEmail, String firmaIban, IAddressExtractor<AccountingDocument> customerAddressExtractor, String filepath) {
        super(customizationId, seriaFactura, firmaName, firmaCui, firmaCapSocial, firmaBillingAddressStreet, firmaBillingAddressCity, firmaBillingAddressCodJudet, firmaPhone, firmaEmail, firmaIban, customerAddressExtractor);
        this.filepath = filepath;
    }

    @Override
    protected InvocationResult export(InvoiceType invoice) {
        // UBL21Marshaller writes the invoice to the file and reports whether it succeeded; any
        // failure maps to a canceled result.
        if (UBL21Marshaller.invoice().write(invoice, new File(this.filepath)).isSuccess()) return InvocationResult.ok();
        return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES_WRITE275").description("Eroare la scrierea fisierului xml pe hard drive!"));
    }
}
