/*
 * Declares the local EJB view for bulk imports of Product, Operatiune, Partner,
 * DocumentWithDiscount and AccountingDocument records, each passed as a Guava immutable
 * collection.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import jakarta.ejb.Local;

import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.util.InvocationResult;

@Local
public interface ImportBeanLocal {
	
	void importProducts(ImmutableSet<Product> imports);
	
	void importOperations(ImmutableSet<Operatiune> imports);
	
	InvocationResult importPartnersFromOperations();
	
	void importPartners(ImmutableSet<Partner> imports);

	void importClientDocs(ImmutableSet<DocumentWithDiscount> documents);
	
	InvocationResult deleteAllClientDocuments();
	
	InvocationResult unifyAllClientDocuments();
	
	/**
	 * Accounting documents come in as an ImmutableList, unlike the sets above, so equal entries
	 * are not collapsed.
	 */
	void importAccDocs(ImmutableList<AccountingDocument> accDocs);
}
