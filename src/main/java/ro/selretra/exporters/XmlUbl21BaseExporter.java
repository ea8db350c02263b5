/*
 * Converts a sales invoice into a UBL 2.1 InvoiceType and hands it to an export step that each
 * subclass supplies. serialize first runs a chain of checks on the configured supplier data, the
 * document's partner and the extracted customer address. At the first gap it returns a canceled
 * InvocationResult with a coded message. It then fills the header, supplier, buyer, payment means,
 * monetary totals, one invoice line per operation and VAT subtotals grouped by rate, all in RON.
 * The finished invoice goes to export, which each subclass implements to write or send it.
 */
package ro.selretra.exporters;

import com.google.common.collect.ImmutableList;

import jakarta.annotation.Nullable;

import java.math.BigDecimal;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.AddressType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.ContactType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.CountryType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.CustomerPartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.FinancialAccountType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.InvoiceLineType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.ItemIdentificationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.ItemType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.MonetaryTotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PartyLegalEntityType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PartyTaxSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PaymentMeansType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PriceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.SupplierPartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxCategoryType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxSubtotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxTotalType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.PaymentIDType;
import oasis.names.specification.ubl.schema.xsd.invoice_21.InvoiceType;

import ro.selretra.base.IAddressExtractor;
import ro.selretra.embeddable.Address;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;

/**
 * Lombok generates a constructor taking every final field in declaration order, so a subclass's
 * super call must pass its arguments in exactly this order, with the address extractor last.
 */
@RequiredArgsConstructor
public abstract class XmlUbl21BaseExporter implements IExporter<InvocationResult,AccountingDocument> {
    /**
     * Customization identifier written into the invoice header; an empty value cancels serialize
     * before any other check runs.
     */
    private final String customizationId;
    protected final String seriaFactura;
    protected final String firmaName;
    protected final String firmaCui;
    protected final String firmaCapSocial;
    protected final String firmaBillingAddressStreet;
    protected final String firmaBillingAddressCity;
    protected final String firmaBillingAddressCodJudet;
    /**
     * Phone and email are optional; each is written to the supplier contact only when not empty.
     */
    @Nullable protected final String firmaPhone;
    @Nullable protected final String firmaEmail;
    protected final String firmaIban;

    /**
     * Derives the buyer's address from the document; it is called once per serialize, only after
     * the partner checks pass.
     */
    private final IAddressExtractor<AccountingDocument> customerAddressExtractor;

    @Override
    public final InvocationResult serialize(AccountingDocument factura) {
        if (StringUtils.isEmpty(this.customizationId)) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES41").description("Configurarea 'e_factura_cust_id' lipseste! Adaugati setarea in baza de date. Ex: urn:cen.eu:en16931:2017#compliant#urn:efactura.mfinante.ro:CIUS-RO:1.0.1"));
        if (factura == null) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES41").description("Selectati o factura!"));
        if (!Document.TipDoc.VANZARE.equals(factura.getTipDoc())) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES44").description("Documentul trebuie sa fie de tip VANZARE!"));
        if (!"FACTURA".equalsIgnoreCase(PresentationUtils.safeString(factura.getDoc()))) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES46").description("Documentul trebuie sa fie o FACTURA!"));
        if (StringUtils.isEmpty(this.firmaName)) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES54").description("Nume FURNIZOR este OBLIGATORIU!"));
        if (StringUtils.isEmpty(this.firmaCui)) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES59").description("CUI FURNIZOR este OBLIGATORIU!"));
        if (StringUtils.isEmpty(this.firmaCapSocial)) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES63").description("Capital social FURNIZOR este OBLIGATORIU!"));
        if (StringUtils.isEmpty(this.firmaBillingAddressStreet)) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES69").description("Adresa FURNIZORULUI este OBLIGATORIE!"));
        if (StringUtils.isEmpty(this.firmaBillingAddressCity)) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES73").description("Localitatea FURNIZORULUI este OBLIGATORIE!"));
        if (StringUtils.isEmpty(this.firmaBillingAddressCodJudet)) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES77").description("Codul judetului pentru FURNIZOR este OBLIGATORIU!"));
        if (StringUtils.isEmpty(this.firmaIban)) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES78").description("IBAN-ul FURNIZORULUI este OBLIGATORIU!"));
        if (StringUtils.isEmpty(PresentationUtils.safeString(factura.getPartner(), Partner::getName))) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES89").description("Numele CUMPARATORULUI este OBLIGATORIU!"));
        if (StringUtils.isEmpty(PresentationUtils.safeString(factura.getPartner(), Partner::getCodFiscal))) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES91").description("Codul fiscal al CUMPARATORULUI este OBLIGATORIU!"));
        // Reached only after the buyer name and fiscal code checks pass; the delegate's name later
        // becomes the buyer's contact name.
        if (factura.getPartner().getDelegat() == null) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES93").description("Delegatul CUMPARATORULUI este OBLIGATORIU!"));
        // The extracted address is validated here and reused for the buyer's postal address below;
        // county is the only part of it allowed to be empty.
        final Address customerExtractedAddress = customerAddressExtractor.extract(factura);
        if (StringUtils.isEmpty(customerExtractedAddress.getOras())) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES100").description("Localitatea CUMPARATORULUI este OBLIGATORIE!"));
        if (StringUtils.isEmpty(customerExtractedAddress.getStrada())) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES102").description("Adresa CUMPARATORULUI este OBLIGATORIE!"));
        if (StringUtils.isEmpty(customerExtractedAddress.getCountry())) return InvocationResult.canceled(InvocationResult.Problem.code("XUBL21FES104").description("Tara CUMPARATORULUI este OBLIGATORIE!"));

        final InvoiceType invoice = new InvoiceType();
        invoice.setCustomizationID(this.customizationId);
        // The invoice ID joins the series, the gestiune import name and the document number, with
        // a dash before the number; for example, series AB, import name G1 and number 15 give
        // ABG1-15.
        invoice.setID(PresentationUtils.safeString(this.seriaFactura)+PresentationUtils.safeString(factura.getGestiune(), Gestiune::getImportName)+"-"+PresentationUtils.safeString(factura.getNrDoc()));
        invoice.setIssueDate(factura.getDataDoc_toLocalDate());
        invoice.setInvoiceTypeCode("380");
        invoice.setDocumentCurrencyCode("RON");
        invoice.setTaxCurrencyCode("RON");
        // The due date is set only when the document has one.
        if (factura.getScadenta() != null) invoice.setDueDate(factura.getScadenta());

        // supplier
        SupplierPartyType supplier = new SupplierPartyType();
        PartyType supplierParty = new PartyType();
        PartyLegalEntityType supplierLegalEntity = new PartyLegalEntityType();
        supplierLegalEntity.setRegistrationName(this.firmaName);
        // The legal form carries the share capital as text; a configured capital of 200 becomes
        // Capital social 200.
        supplierLegalEntity.setCompanyLegalForm("Capital social " + this.firmaCapSocial);
        supplierParty.setPartyLegalEntity(ImmutableList.of(supplierLegalEntity));
        PartyTaxSchemeType supplierTaxScheme = new PartyTaxSchemeType();
        supplierTaxScheme.setCompanyID(this.firmaCui);
        // This one VAT tax scheme instance is shared by the supplier tax scheme and by every tax
        // category built for lines and subtotals.
        TaxSchemeType taxScheme = new TaxSchemeType();
        taxScheme.setID("VAT");
        supplierTaxScheme.setTaxScheme(taxScheme);
        supplierParty.setPartyTaxScheme(ImmutableList.of(supplierTaxScheme));
        AddressType supplierAddress = new AddressType();
        supplierAddress.setStreetName(this.firmaBillingAddressStreet);
        supplierAddress.setCityName(this.firmaBillingAddressCity);
        supplierAddress.setCountrySubentity(this.firmaBillingAddressCodJudet);
        CountryType supplierCountry = new CountryType();
        // The supplier country is always RO, while the buyer's country code is taken as-is from
        // the extracted address.
        supplierCountry.setIdentificationCode("RO");
        supplierAddress.setCountry(supplierCountry);
        supplierParty.setPostalAddress(supplierAddress);
        ContactType supplierContact = new ContactType();
        // The contact name is the document operator's name, not a configured supplier field.
        supplierContact.setName(PresentationUtils.safeString(factura.getOperator(), User::getName));
        if (!StringUtils.isEmpty(this.firmaPhone)) supplierContact.setTelephone(this.firmaPhone);
        if (!StringUtils.isEmpty(this.firmaEmail)) supplierContact.setElectronicMail(this.firmaEmail);
        supplierParty.setContact(supplierContact);
        supplier.setParty(supplierParty);
        invoice.setAccountingSupplierParty(supplier);

        // buyer
        CustomerPartyType customer = new CustomerPartyType();
        PartyType customerParty = new PartyType();
        PartyLegalEntityType customerLegalEntity = new PartyLegalEntityType();
        customerLegalEntity.setRegistrationName(factura.getPartner().getName());
        customerLegalEntity.setCompanyID(factura.getPartner().getCodFiscal());
        customerParty.setPartyLegalEntity(ImmutableList.of(customerLegalEntity));
        AddressType customerAddress = new AddressType();
        customerAddress.setStreetName(customerExtractedAddress.getStrada());
        customerAddress.setCityName(customerExtractedAddress.getOras());
        // County is optional for the buyer and is omitted when empty.
        if (!StringUtils.isEmpty(customerExtractedAddress.getJudet())) customerAddress.setCountrySubentity(customerExtractedAddress.getJudet());
        CountryType customerCountry = new CountryType();
        customerCountry.setIdentificationCode(customerExtractedAddress.getCountry());
        customerAddress.setCountry(customerCountry);
        customerParty.setPostalAddress(customerAddress);
        ContactType customerContact = new ContactType();
        customerContact.setName(factura.getPartner().getDelegat().getName());
        if (!StringUtils.isEmpty(factura.getPartner().getPhone())) customerContact.setTelephone(factura.getPartner().getPhone());
        if (!StringUtils.isEmpty(factura.getPartner().getEmail())) customerContact.setElectronicMail(factura.getPartner().getEmail());
        customerParty.setContact(customerContact);
        customer.setParty(customerParty);
        invoice.setAccountingCustomerParty(customer);

        final PaymentMeansType paymentMeans = new PaymentMeansType();
        paymentMeans.setPaymentMeansCode("42");
        // The payment reference is the document number, and the payee account is the configured
        // IBAN under the supplier name.
        paymentMeans.setPaymentID(ImmutableList.of(new PaymentIDType(factura.getNrDoc())));
        FinancialAccountType payeeAccount = new FinancialAccountType();
        payeeAccount.setID(this.firmaIban);
        payeeAccount.setName(this.firmaName);
        paymentMeans.setPayeeFinancialAccount(payeeAccount);
        invoice.setPaymentMeans(ImmutableList.of(paymentMeans));

        // The net total is the document total minus its VAT. With a total of 1190.00 and VAT of
        // 190.00, the line extension and tax exclusive amounts are 1000.00, while the tax
        // inclusive and payable amounts both stay 1190.00.
        final BigDecimal totalFaraTva = NumberUtils.subtract(factura.getTotal(), factura.getTotalTva());

        final MonetaryTotalType legalTotal = new MonetaryTotalType();
        legalTotal.setLineExtensionAmount(totalFaraTva).setCurrencyID("RON");
        legalTotal.setTaxExclusiveAmount(totalFaraTva).setCurrencyID("RON");
        legalTotal.setTaxInclusiveAmount(factura.getTotal()).setCurrencyID("RON");
        legalTotal.setPayableAmount(factura.getTotal()).setCurrencyID("RON");
        invoice.setLegalMonetaryTotal(legalTotal);

        // Each operation becomes one invoice line, identified by the operation id, with its
        // quantity in the international unit code and its net sale value as the line amount.
        factura.getOperatiuni_Stream().forEach(op -> {
            InvoiceLineType line = new InvoiceLineType();
            line.setID(String.valueOf(op.getId()));
            line.setInvoicedQuantity(op.getCantitate()).setUnitCode(op.getUom_International());
            line.setLineExtensionAmount(op.getValoareVanzareFaraTVA()).setCurrencyID("RON");

            PriceType price = new PriceType();
            // The rate is a fraction here: 0.19 gives a divisor of 1.19 for pulling VAT out of the
            // gross unit price, and 19 as the tax category percent. For a unit price with VAT of
            // 119.00 whose extracted VAT is 19.00, the net price written is 100.00.
            final BigDecimal tvaPercent = AccountingDocument.extractTvaPercentage(op.getValoareVanzareFaraTVA(), op.getValoareVanzareTVA(), 2);
            final BigDecimal tvaExtractDivisor = NumberUtils.add(tvaPercent, BigDecimal.ONE);
            final BigDecimal tvaUnitar = AccountingDocument.extractTvaAmount(op.getPretVanzareUnitarCuTVA(), tvaExtractDivisor);
            final BigDecimal pvFaraTva = NumberUtils.subtract(op.getPretVanzareUnitarCuTVA(), tvaUnitar);
            price.setPriceAmount(pvFaraTva).setCurrencyID("RON");
            line.setPrice(price);

            ItemType item = new ItemType();
            TaxCategoryType taxCategory = new TaxCategoryType();
            // Every line uses category S, but the percent comes from that line's own derived rate,
            // so lines with different rates can sit on one invoice.
            taxCategory.setID("S");
            taxCategory.setPercent(NumberUtils.multiply(tvaPercent, new BigDecimal("100")));
            taxCategory.setTaxScheme(taxScheme);
            item.setClassifiedTaxCategory(ImmutableList.of(taxCategory));
            item.setName(op.getName());
            ItemIdentificationType itemId = new ItemIdentificationType();
            // The operation's barcode serves as the seller's item identifier.
            itemId.setID(op.getBarcode());
            item.setSellersItemIdentification(itemId);
            line.setItem(item);

            invoice.addInvoiceLine(line);
        });

        // The overall tax amount is the document's stored VAT total, not the sum of the subtotals
        // below. The operations stream is requested again because a stream already consumed by the
        // line loop cannot be traversed a second time.
        final TaxTotalType taxTotal = new TaxTotalType();
        taxTotal.setTaxAmount(factura.getTotalTva()).setCurrencyID("RON");
        // One subtotal per VAT rate of the lines, each rate derived as on the lines above.
        factura.getOperatiuni_Stream().collect(Collectors.groupingBy(
                op -> AccountingDocument.extractTvaPercentage(op.getValoareVanzareFaraTVA(), op.getValoareVanzareTVA(), 2),
                TreeMap::new, Collectors.toList())).forEach((tvaPercent, ops) -> {
            // The TreeMap orders subtotals by ascending rate, and each one sums its operations'
            // net values and VAT starting from zero. Lines at 0.09 and 0.19 give two subtotals,
            // written as 9 and 19 percent.
            final TaxSubtotalType taxSubtotal = new TaxSubtotalType();
            taxSubtotal.setTaxableAmount(ops.stream().map(Operatiune::getValoareVanzareFaraTVA).reduce(BigDecimal.ZERO, NumberUtils::add)).setCurrencyID("RON");
            taxSubtotal.setTaxAmount(ops.stream().map(Operatiune::getValoareVanzareTVA).reduce(BigDecimal.ZERO, NumberUtils::add)).setCurrencyID("RON");
            final TaxCategoryType taxCategory = new TaxCategoryType();
            taxCategory.setID("S");
            taxCategory.setPercent(NumberUtils.multiply(tvaPercent, new BigDecimal("100")));
            taxCategory.setTaxScheme(taxScheme);
            taxSubtotal.setTaxCategory(taxCategory);
            taxTotal.addTaxSubtotal(taxSubtotal);
        });
        invoice.addTaxTotal(taxTotal);

        // Only a fully built invoice reaches the subclass, and its result becomes the result of
        // serialize.
        return export(invoice);
    }

    /**
     * Subclasses deliver the built invoice here and return ok or a canceled result carrying a
     * problem code.
     */
    protected abstract InvocationResult export(InvoiceType invoice);
}
