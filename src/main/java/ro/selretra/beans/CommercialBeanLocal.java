/*
 * Declares a local, deprecated EJB view over products, Operatiune records, partners, client and
 * accounting documents, Gestiune lists and persisted properties, so the compiler warns at each
 * use. As a local view, arguments and results pass by reference: an entity handed to
 * persistPartner or addAcquisition is the same object the bean works on. Queries return Guava
 * immutable collections, and several changing calls report their outcome through InvocationResult.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import jakarta.ejb.Local;

import org.apache.http.client.ClientProtocolException;

import ro.selretra.embeddable.FidelityCard;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.PersistedProp;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;
import ro.selretra.util.InvocationResult;

@Local
@Deprecated
public interface CommercialBeanLocal {
	
	PersistedProp getPersistedProp(String persistKey);
	
	ImmutableSet<Product> allProductsToOrder();
	
	ImmutableSet<Product> productsEliminatedFromOrder();
	
	Product productById(int productId);
	
	void eliminateProduct(int productId);
	
	void restoreProduct(int productId);
	
	InvocationResult changeProduct(
			int productId, String productName, BigDecimal productRequiredQuantity);
	
	ImmutableSet<Operatiune> allOperations();
	
	/**
	 * loadLazyCollection is a flag the caller picks per call; allPartners and allPartners_Set take
	 * the same flag and return the partners as a list or as a set.
	 */
	Partner partnerById(long partnerId, boolean loadLazyCollection);
	
	ImmutableList<Partner> allClients();
	
	ImmutableList<Partner> allPartners(boolean loadLazyCollection);
	
	ImmutableSet<Partner> allPartners_Set(boolean loadLazyCollection);
	
	ImmutableList<Partner> allUnpaidPartners();
	
	InvocationResult persistPartner(Partner partner);
	
	InvocationResult changePartner(long partnerId, String name, String fiscalCode, 
			String phone, String address, String iban, FidelityCard fidelityCard);
	
	InvocationResult addAcquisition(long partnerId, Document document);
	
	InvocationResult payPartner(long partnerId, Document document);
	
	InvocationResult addClientDocument(long partnerId, Document document);
	
	Document documentById(long documentId);
	
	DocumentWithDiscount documentWithDiscountById(long documentId);
	
	InvocationResult deleteDocument(long documentId);
	
	ImmutableList<AccountingDocument> billsUncoveredForPartner(long partnerId);
	
	ImmutableList<Gestiune> allGestiune();
	
	AccountingDocument accountingDocumentById(long accDocId);
	
	/**
	 * Returns a java.util.stream.Stream, which can be traversed only once; collect it first if the
	 * documents are needed more than once.
	 */
	Stream<AccountingDocument> allAccountingDocs(LocalDate fromDate, LocalDate toDate);
	
	InvocationResult persistAccDocMapping(List<AccountingDocumentMapping> mappings);
	
	String importJobs();
	
	InvocationResult verifyPartner(long partnerId);
	
	/**
	 * UnsupportedEncodingException and ClientProtocolException both extend IOException, so one
	 * IOException catch handles all three, leaving InterruptedException apart.
	 */
	InvocationResult verifyAllPartners() throws InterruptedException, UnsupportedEncodingException, ClientProtocolException, IOException;
}
