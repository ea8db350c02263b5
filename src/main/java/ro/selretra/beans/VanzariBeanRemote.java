/*
 * Declares the remote business contract for sales work: firm settings, products, partners and
 * accounting documents, payments in and out, building and closing receipts, and checks on
 * operations, schedules, reviews and stored images. As a @Remote interface, arguments and results
 * cross the call by value, so the entities and Guava immutable collections used here must stay
 * serializable, and a caller's later edits to a passed object do not reach the server. Lookups
 * mostly return immutable lists or sets directly. Every payment call returns an InvocationResult.
 * It extends RemoteService, so clients also get that contract's methods.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import jakarta.ejb.Remote;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import ro.selretra.embeddable.Delegat;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.LobImage;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.PersistedProp;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.TempDocument;
import ro.selretra.util.InvocationResult;
import ro.selretra.wrappers.RulajPartener;
import ro.selretra.wrappers.ThreeEntityWrapper;

@Remote
public interface VanzariBeanRemote extends RemoteService {

	InvocationResult firmaDetails();
	
	PersistedProp getPersistedProp(String propName);
	
	ImmutableList<Product> allProducts();

	/**
	 * Product ids are int here, while document, partner and operation ids are long; keep these
	 * widths when adding lookups so callers need no casts.
	 */
	Product productById(int prodId);

	ImmutableList<Product> convertToProducts(ImmutableList<Operatiune> topVanzariOps);
	
	ImmutableList<Product> allProductsForOrdering();
	
	/**
	 * The operations are always loaded; loadConnectionOps also loads the paying and paid documents
	 * with their operations.
	 */
	AccountingDocument accountingDocumentById(long accountingDocumentId, boolean loadConnectionOps);

	ImmutableList<AccountingDocument> unfinishedBonuriCasa();
	
	ImmutableList<AccountingDocument> bonuriZiuaCurenta();
	
	InvocationResult supplierDebtDocs();
	
	InvocationResult customerDebtDocs();
	
	ImmutableList<RulajPartener> puncteFidelitate();
	
	/**
	 * Unlike the other payment calls, this one takes the whole AccountingDocument instead of an
	 * id, so the server works on the caller's copy as it stood when the call was made.
	 */
	InvocationResult incaseazaDoc(AccountingDocument document, BigDecimal valueToRemove,
			ContBancar cont, String paidDocDoc, boolean persist, String paidDocNr);

	/**
	 * Overload without the transformaInBC flag; both variants take the document ids and an optional
	 * partner id with an amount, so either can drive the collection.
	 */
	InvocationResult incaseazaDocsOrPartner(ImmutableSet<Long> selectedDocIds, Long toRemovePartnerId,
			BigDecimal amountToRemovePartner, ContBancar contBancar, boolean casaActiva,
			boolean persist, String paidDocNr, boolean transformaInFactura, boolean addDiscountDoc, BigDecimal discFolosit,
			LocalDate docDate, ImmutableSet<Long> tempDocIds);

	/**
	 * Same as the shorter overload, with an extra transformaInBC flag placed before addDiscountDoc; keep
	 * argument order aligned when calling across the two.
	 */
	InvocationResult incaseazaDocsOrPartner(ImmutableSet<Long> selectedDocIds, Long toRemovePartnerId,
			BigDecimal amountToRemovePartner, ContBancar contBancar, boolean casaActiva,
			boolean persist, String paidDocNr, boolean transformaInFactura, boolean transformaInBC, boolean addDiscountDoc, BigDecimal discFolosit,
			LocalDate docDate, ImmutableSet<Long> tempDocIds);
	
	/**
	 * platesteDoc and platestePartner take the same tail of parameters and differ only in whether
	 * a document id or a partner id names what is paid; both take a LocalDateTime, whereas
	 * incaseazaDocsOrPartner takes a LocalDate.
	 */
	InvocationResult platesteDoc(Long docId, BigDecimal sum, boolean regCasa, ContBancar contBancar, String paidDocDoc,
			String paidDocNr, LocalDateTime docDate, boolean persist);
	
	InvocationResult platestePartner(Long partnerId, BigDecimal sum, boolean regCasa, ContBancar contBancar, String paidDocDoc,
			String paidDocNr, LocalDateTime docDate, boolean persist);
	
	/**
	 * Pays several documents at once; docIds is the set being paid, while partnerId is the partner
	 * paid, taken from the documents when null.
	 */
	InvocationResult platesteDocs(ImmutableSet<Long> docIds, Long partnerId, BigDecimal sum,
			boolean regCasa, ContBancar contBancar, String paidDocDoc, String paidDocNr, LocalDateTime docDate,
			boolean persist);
	
	ImmutableList<TempDocument> incasariOfDrivers();

	/**
	 * partnerId and docId are boxed Long, so either may arrive as null, unlike the primitive ids
	 * used elsewhere in this interface.
	 */
	InvocationResult incasareByDriver(BigDecimal amount, Long partnerId, Long docId);
	
	InvocationResult deleteTempDocs(ImmutableSet<Long> ids);

	/**
	 * addToBonCasa_V2 has exactly the same parameters as this method, so callers choose between
	 * them by name alone; id is a boxed Long and may be null.
	 */
	InvocationResult addToBonCasa(String productBarcode, BigDecimal cantitate, BigDecimal price, Long id,
			boolean negativeAllowed, Operatiune.TransferType transferType, String overrideName);

	InvocationResult addToBonCasa_V2(String productBarcode, BigDecimal cantitate, BigDecimal price, Long id,
			boolean negativeAllowed, Operatiune.TransferType transferType, String overrideName);
	
	InvocationResult addOpToBonCasa(Operatiune op, Long ownerOpId, Long bonId);

	/**
	 * This and the retry variant below take a set of bon ids, while closeBonCasa closes a single
	 * bon by a primitive id.
	 */
	InvocationResult closeBonCasa_Failed(ImmutableSet<Long> bonIds);

	InvocationResult closeBonCasa_RetrySuccess(ImmutableSet<Long> bonIds);
	
	/**
	 * casaActive tells whether the cash register is used; closeFacturaBCAviz takes the same flag.
	 */
	InvocationResult closeBonCasa(long bonId, boolean casaActive);
	
	InvocationResult closeFacturaBCAviz(long invoiceId, String docType, BigDecimal achitat,
			ContBancar contBancar, boolean casaActiva, String paidDocNr, boolean addFidelityPoints);

	InvocationResult deleteOperation(long opId);

	InvocationResult deleteOperations(ImmutableSet<Long> opIds);
	
	InvocationResult transferOperations(ImmutableSet<Long> selectedOpIds, int otherGestId);

	InvocationResult comaseazaOpsFromDoc(long docId);
	
	InvocationResult saveLocalOps(ImmutableList<Operatiune> localOps);
	
	ImmutableList<Partner> allPartners();

	InvocationResult updateDelegat(long partnerId, Delegat delegat);

	/**
	 * docId is required, but partnerId is a boxed Long and may be passed as null.
	 */
	InvocationResult changeDocPartner(long docId, Long partnerId, boolean loadAccDoc);

	InvocationResult verifyPartner(long partnerId);
	
	/**
	 * Overload of the id-based verifyPartner; this one sends a whole Partner, which reaches the
	 * server as the caller's serialized copy.
	 */
	InvocationResult verifyPartner(Partner partner);
	
	InvocationResult updateDeliveryAddress(long partnerId, String phone, String indicatii);

	ImmutableList<Operatiune> unverifiedOperations();

	InvocationResult verifyOperation(long opId, BigDecimal cantVerificata);

	InvocationResult verifyOperationsInBulk(ImmutableSet<Long> opIds);

	ImmutableList<Operatiune> verifyBirthdays();
	
	/**
	 * masinaId is a boxed Long that may be null; the transport moment is a full LocalDateTime, not
	 * just a date.
	 */
	InvocationResult scheduleDoc(long docId, Long masinaId, LocalDateTime transportDateTime, String delivery,
			String addressDoc, String phone, AccountingDocument.TransportType transportType, boolean payAtDriver);

	ImmutableList<Operatiune> scheduleNextContractWork();

	ImmutableList<ThreeEntityWrapper<String>> lastUsedAddresses(Partner partner);

	InvocationResult persistRecenzie(Operatiune.Recenzie recenzie);

	ImmutableList<Operatiune.Recenzie> recenzii(LocalDate from, LocalDate to);

	/**
	 * Varargs imageUuids; calling with none is allowed and passes an empty array.
	 */
	ImmutableSet<LobImage> getImageLobs(String... imageUuids);
	
	ImmutableSet<LobImage> allImageLobs();

	/**
	 * Takes a list, while the reads above return sets of LobImage, so any duplicates in lobList
	 * are sent exactly as given.
	 */
	InvocationResult mergeImageLobs(ImmutableList<LobImage> lobList);
}
