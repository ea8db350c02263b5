/*
 * Reuses the base-class invoice building, then in export marshals the invoice and makes an
 * authenticated HTTP GET to an e-Factura endpoint. The endpoint comes from the system property
 * efactura_api, with a built-in default, and the query carries the supplier's fiscal code. It logs
 * the response object and its body text. URI, unsupported-operation and IO errors turn into a
 * canceled result; otherwise it returns ok.
 */
package ro.selretra.exporters;

import com.helger.ubl21.UBL21Marshaller;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import oasis.names.specification.ubl.schema.xsd.invoice_21.InvoiceType;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jboss.logging.Logger;

import ro.selretra.base.IAddressExtractor;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.util.InvocationResult;

public class XmlUbl21eFacturaExporter extends XmlUbl21BaseExporter {
    private static final Logger log = Logger.getLogger(XmlUbl21eFacturaExporter.class);

    /**
     * Token sent as a Bearer credential in the Authorization header of each request.
     */
    private String accessToken;

    public XmlUbl21eFacturaExporter(String customizationId, String seriaFactura, String firmaName, String firmaCui, String firmaCapSocial, String firmaBillingAddressStreet, String firmaBillingAddressCity, String firmaBillingAddressCodJudet, String firmaPhone, String firmaEmail, String firmaIban, IAddressExtractor<AccountingDocument> customerAddressExtractor, String accessToken) {
        super(customizationId, seriaFactura, firmaName, firmaCui, firmaCapSocial, firmaBillingAddressStreet, firmaBillingAddressCity, firmaBillingAddressCodJudet, firmaPhone, firmaEmail, firmaIban, customerAddressExtractor);
        this.accessToken = accessToken;
    }

    @Override
    protected InvocationResult export(InvoiceType invoice) {
        UBL21Marshaller.invoice().getAsBytes(invoice);

        try {
            // The endpoint is read from the system property efactura_api on every call, so it can
            // change between exports; the default applies when the property is unset.
            URIBuilder builder = new URIBuilder(System.getProperty("efactura_api", "https://api.anaf.ro/test/FCTEL/rest/listaMesajeFactura"));
            // Query parameters: zile is fixed at 50, and cif is the configured supplier fiscal
            // code.
            builder.setParameter("zile", "50")
                    .setParameter("cif", this.firmaCui);

            final HttpGet request = new HttpGet(builder.build());
            request.addHeader("Authorization", "Bearer "+this.accessToken);
            // The client and the response, with its content stream, are closed however the call ends.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                    CloseableHttpResponse response = httpClient.execute(request)) {
                log.info(response);

                // The body is read as UTF-8 text and only logged; nothing from it reaches the
                // returned result.
                log.info(IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8));
            }
        } catch (URISyntaxException | UnsupportedOperationException | IOException e) {
            log.error(e);
            // The exception's message becomes the problem description under code XU21eFE_73.
            return InvocationResult.canceled(InvocationResult.Problem.code("XU21eFE_73").description(e.getMessage()));
        }

        // Any request that completes without an exception yields ok, whatever status the server
        // returned.
        return InvocationResult.ok();
    }
}
