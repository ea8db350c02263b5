/*
 * Declares the remote import view, a RemoteService with its own member set: it adds importJobs,
 * importMesteri and deleteUser and omits importPartnersFromOperations and the two client-document
 * calls of ImportBeanLocal. Remote arguments are serialized, so the imported collections arrive as
 * copies.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import jakarta.ejb.Remote;

import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.util.InvocationResult;

@Remote
public interface ImportBeanRemote extends RemoteService {

	String importJobs();
	
	void importPartners(ImmutableSet<Partner> imports);
	
	void importMesteri(ImmutableSet<Partner> imports);
	
	void importAccDocs(ImmutableList<AccountingDocument> accDocs);

	void importClientDocs(ImmutableSet<DocumentWithDiscount> documents);
	
	void importProducts(ImmutableSet<Product> imports);
	
	void importOperations(ImmutableSet<Operatiune> imports);
	
	InvocationResult deleteUser(int userIdToDelete, int userIdToRedirectOperations);
}
