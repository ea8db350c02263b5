/*
 * Declares a local EJB view with four queries, filteredOperations, undeliveredDocs,
 * allProducts_InclInactive and grupeInteres, each also declared with the same parameters in
 * ManagerBeanRemote.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.time.LocalDate;

import jakarta.ejb.Local;

import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.GrupaInteres;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.user.User;

@Local
public interface ManagerBeanLocal {
	
	/**
	 * Fifteen positional parameters, several sharing a type (two Gestiune, three LocalDate pairs),
	 * so a swapped argument still compiles; maxRows is a primitive int and cannot be null.
	 */
	ImmutableList<Operatiune> filteredOperations(Operatiune.TipOp tipOp, String category, LocalDate fromDate, LocalDate toDate, ImmutableSet<String> docs, 
			String nrDoc, Partner partner, String barcode, String name, Gestiune gestiuneOp, Gestiune gestiuneDoc, User user, int maxRows, LocalDate fromRec, 
			LocalDate toRec);

	ImmutableList<AccountingDocument> undeliveredDocs(LocalDate fromDate, LocalDate toDate);

	ImmutableList<Product> allProducts_InclInactive();
	
	ImmutableList<GrupaInteres> grupeInteres();
}
