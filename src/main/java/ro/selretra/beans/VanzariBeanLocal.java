/*
 * Declares the local EJB view of sales operations. These cover listing products, reading
 * operations not yet verified and verifying one with a checked quantity, and reading a stored
 * property by name. They also cover adding a product line to a cash receipt, and recording and
 * listing payments collected by drivers. Mutations and the debt-document query report through
 * InvocationResult.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;

import jakarta.ejb.Local;

import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.PersistedProp;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.TempDocument;
import ro.selretra.util.InvocationResult;

@Local
public interface VanzariBeanLocal {

    public ImmutableList<Product> allProducts();

    public ImmutableList<Operatiune> unverifiedOperations();

    public InvocationResult verifyOperation(long operationId, BigDecimal verificatCantitate);

    public PersistedProp getPersistedProp(String propertyName);

    /**
     * The product is chosen by barcode. The boxed bonCasaId and overrideName are the only
     * reference-typed inputs besides the product data, and negativeAllowed is a flag passed with
     * the line.
     */
    public InvocationResult addToBonCasa(String productBarcode, BigDecimal quantity, BigDecimal price,
            Long bonCasaId, boolean negativeAllowed, Operatiune.TransferType transferType, String overrideName);

    public InvocationResult customerDebtDocs();

    public InvocationResult incasareByDriver(BigDecimal amount, Long partnerId, Long docId);

    public ImmutableList<TempDocument> incasariOfLoggedDriver();
}
