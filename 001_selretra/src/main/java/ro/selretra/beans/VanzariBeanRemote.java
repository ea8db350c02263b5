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

/**
 * Remote EJB contract for sales operations; every parameter and return value crosses the remote
 * boundary, so all types used here must stay serializable.
 */
@Remote
public interface VanzariBeanRemote extends RemoteService {

	InvocationResult firmaDetails();
	
	PersistedProp getPersistedProp(String propName);
	
	ImmutableList<Product> allProducts();

	Product productById(int prodId);

	ImmutableList<Product> convertToProducts(ImmutableList<Operatiune> topVanzariOps);
	
	ImmutableList<Product> allProductsForOrdering();
	
	/**
	 * The boolean selects which child collection of the document is loaded: operations when true,
	 * payments when false.
	 */
	AccountingDocument accountingDocumentById(long accountingDocumentId, boolean operations_or_payments);

	ImmutableList<AccountingDocument> unfinishedBonuriCasa();
	
	ImmutableList<AccountingDocument> bonuriZiuaCurenta();
	
	InvocationResult supplierDebtDocs();
	
	InvocationResult customerDebtDocs();
	
	ImmutableList<RulajPartener> puncteFidelitate();
	
	/**
	 * Records a cash collection against a single document, drawing valueToRemove through the given
	 * bank account.
	 */
	InvocationResult incaseazaDoc(AccountingDocument document, BigDecimal valueToRemove,
			ContBancar cont, String username, boolean showMessages, String notePlatiment);

	/**
	 * Overload without the modified flag; both variants take the document ids and an optional
	 * partner id with an amount, so either can drive the collection.
	 */
	InvocationResult incaseazaDocsOrPartner(ImmutableSet<Long> selectedDocIds, Long toRemovePartnerId,
			BigDecimal amountToRemovePartner, ContBancar contBancar, boolean fiscalPrice,
			boolean convertContract, String notePlatiment, boolean showMessages, boolean job, BigDecimal storno,
			LocalDate docDate, ImmutableSet<Long> selectedDocIdsStorno);

	/**
	 * Same as the shorter overload, with an extra modified flag placed before storno; keep
	 * argument order aligned when calling across the two.
	 */
	InvocationResult incaseazaDocsOrPartner(ImmutableSet<Long> selectedDocIds, Long toRemovePartnerId,
			BigDecimal amountToRemovePartner, ContBancar contBancar, boolean fiscalPrice,
			boolean convertContract, String notePlatiment, boolean showMessages, boolean job, boolean modified, BigDecimal storno,
			LocalDate docDate, ImmutableSet<Long> selectedDocIdsStorno);
	
	InvocationResult platesteDoc(Long docId, BigDecimal sum, boolean fiscalPrice, ContBancar contBancar, String user,
			String notePlatiment, LocalDateTime docDate, boolean job);
	
	InvocationResult platestePartner(Long docId, BigDecimal sum, boolean fiscalPrice, ContBancar contBancar, String user,
			String notePlatiment, LocalDateTime docDate, boolean job);
	
	/**
	 * Pays several documents at once; docIds is the set being paid, while docId is passed as a
	 * separate single id.
	 */
	InvocationResult platesteDocs(ImmutableSet<Long> docIds, Long docId, BigDecimal sum,
			boolean fiscalPrice, ContBancar contBancar, String user, String notePlatiment, LocalDateTime docDate,
			boolean job);
	
	ImmutableList<TempDocument> incasariOfDrivers();

	/**
	 * Records a payment collected by the logged-in driver against a partner or a document.
	 */
	InvocationResult incasareByDriver(BigDecimal amount, Long partnerId, Long docId);
	
	InvocationResult deleteTempDocs(ImmutableSet<Long> ids);

	/**
	 * The TransferType argument is named doNotUseStoc but takes an enum value, not a boolean.
	 */
	InvocationResult addToBonCasa(String addProdName, BigDecimal addProdPrice, BigDecimal price, Long id,
			boolean toRemovePartner, Operatiune.TransferType doNotUseStoc, String notePlatiment);

	InvocationResult addToBonCasa_V2(String addProdName, BigDecimal addProdPrice, BigDecimal price, Long id,
			boolean toRemovePartner, Operatiune.TransferType doNotUseStoc, String notePlatiment);
	
	InvocationResult addOpToBonCasa(Operatiune op, Long oldMainPartnerId, Long newMainPartnerId);

	/**
	 * Marks the given receipts as failed to close; paired with closeBonCasa_RetrySuccess for the
	 * retry path.
	 */
	InvocationResult closeBonCasa_Failed(ImmutableSet<Long> collect);

	InvocationResult closeBonCasa_RetrySuccess(ImmutableSet<Long> collect);
	
	/**
	 * The convert flag is passed through unchanged; closeFacturaBCAviz takes the same flag.
	 */
	InvocationResult closeBonCasa(long facturaBcId, boolean convert);
	
	InvocationResult closeFacturaBCAviz(long invoiceId, String user, BigDecimal cashRevcdNow,
			ContBancar contBancar, boolean convert, String notePlatiment, boolean forceFiscalPrint);

	InvocationResult deleteOperation(long opId);

	InvocationResult deleteOperations(ImmutableSet<Long> opIds);
	
	InvocationResult transferOperations(ImmutableSet<Long> selectedOpIds, int destinationStoreId);

	InvocationResult comaseazaOpsFromDoc(long docId);
	
	/**
	 * Saves operations built on the client side in a single call.
	 */
	InvocationResult saveLocalOps(ImmutableList<Operatiune> localOps);
	
	ImmutableList<Partner> allPartners();

	InvocationResult updateDelegat(long partnerId, Delegat delegat);

	InvocationResult changeDocPartner(long docId, Long partnerId, boolean recalculate);

	/**
	 * Overloaded by id and by entity.
	 */
	InvocationResult verifyPartner(long partnerId);
	
	InvocationResult verifyPartner(Partner partner);
	
	InvocationResult updateDeliveryAddress(long partnerId, String address, String locality);

	ImmutableList<Operatiune> unverifiedOperations();

	InvocationResult verifyOperation(long opId, BigDecimal cantVerificata);

	InvocationResult verifyOperationsInBulk(ImmutableSet<Long> opIds);

	ImmutableList<Operatiune> verifyBirthdays();
	
	InvocationResult scheduleDoc(long docId, Long partnerId, LocalDateTime docDateTime, String delivery,
			String clientContactPerson, String details, AccountingDocument.TransportType transportType, boolean send);

	ImmutableList<Operatiune> scheduleNextContractWork();

	ImmutableList<ThreeEntityWrapper<String>> lastUsedAddresses(Partner partner);

	InvocationResult persistRecenzie(Operatiune.Recenzie recenzie);

	/**
	 * Takes two dates, presumably a range start and end.
	 */
	ImmutableList<Operatiune.Recenzie> recenzii(LocalDate now, LocalDate now2);

	/**
	 * Varargs filters; calling with none is allowed and passes an empty array.
	 */
	ImmutableSet<LobImage> getImageLobs(String... filters);
	
	ImmutableSet<LobImage> allImageLobs();

	InvocationResult mergeImageLobs(ImmutableList<LobImage> lobList);
}
