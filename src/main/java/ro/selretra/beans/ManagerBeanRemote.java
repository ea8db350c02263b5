/*
 * Declares a remote EJB view, a RemoteService, covering persisted properties, document and
 * Operatiune queries with long filter lists, create, merge and delete calls for products,
 * partners, Gestiune, bank accounts and reference lists, plus register and calculation calls. Many
 * calls report their outcome through InvocationResult, and lists come back as Guava immutable
 * collections. As with any remote EJB, arguments and results are serialized, so entities passed in
 * are copies and the bean's changes reach the caller only through return values.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;

import jakarta.ejb.Remote;

import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.CasaDepartment;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.GrupaInteres;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.PersistedProp;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.ProductUiCategory;
import ro.selretra.entities.comercial.Raion;
import ro.selretra.entities.comercial.Reducere;
import ro.selretra.entities.comercial.mappings.ProductRecipeMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.wrappers.RulajPartener;

@Remote
public interface ManagerBeanRemote extends RemoteService {
	
	void updateFirmaDetails(InvocationResult result);
	
	PersistedProp updatePersistedProp(String key, String persistedValue);
	
	ImmutableList<PersistedProp> allPersistedProps();
	
	InvocationResult mergePersistedProps(ImmutableSet<PersistedProp> persistedProps);
	
	ImmutableList<AccountingDocument> filteredOperationDocs(Document.TipDoc tipDocFilter, LocalDate dateStart, LocalDate dateEnd, AccountingDocument.LoadBonuri loadBonuriAperteFlag);

	long autoNumber(Document.TipDoc tipDoc, String doc, Integer gestiuneId);
	
	ImmutableList<AuditEvent> auditEvents(AuditEvent.AuditEventType type, Integer userId, Integer gestiuneId, LocalDate fromDate, LocalDate toDate, String searchString);
	
	/**
	 * field is a plain String, so renaming that field in targetClass is not caught at compile
	 * time; targetClass must be a Serializable type.
	 */
	long firstFreeNumber(Class<? extends Serializable> targetClass, String field);
	
	ImmutableList<AccountingDocument> contaDocs(Integer gestiuneId, Long partnerId, LocalDate fromDate, LocalDate toDate);
	
	InvocationResult setEditableToAllContaDocs(ImmutableSet<Long> documentsId, boolean setEditable);
	
	/**
	 * Sixteen positional filters; the Integer IDs gestiuneId, contBancarId and userId, and the
	 * date pairs fromDate/toDate and transportFrom/transportTo, can be swapped without a compile
	 * error. Boxed parameters, shouldTransport included, can be passed as null, primitives cannot.
	 */
	ImmutableList<Document> filteredDocuments(Integer gestiuneId, Long partnerId, Document.TipDoc type, LocalDate fromDate, LocalDate toDate, 
			AccountingDocument.RPZLoad rpzFlag, AccountingDocument.CasaLoad casaFlag, AccountingDocument.BancaLoad bancaFlag, Integer contBancarId, AccountingDocument.DocumentTypesLoad documentTypes, 
			AccountingDocument.CoveredDocsLoad covered, Boolean shouldTransport, Integer userId, AccountingDocument.ContaLoad conta, LocalDate transportFrom, LocalDate transportTo);
	
	/**
	 * Same parameter list as ManagerBeanLocal.filteredOperations; over this remote view the
	 * Partner, Gestiune and User arguments arrive as serialized copies.
	 */
	ImmutableList<Operatiune> filteredOperations(Operatiune.TipOp tipOp, String category, LocalDate fromDate, LocalDate toDate, ImmutableSet<String> docs, 
			String nrDoc, Partner partner, String barcode, String name, Gestiune gestiuneOp, Gestiune gestiuneDoc, User user, int maxRows, 
			LocalDate fromRec, LocalDate toRec);
	
	InvocationResult mergeOperations(ImmutableSet<Operatiune> mergable);
	
	/**
	 * Unlike mergeOperations, returns an Operatiune; since the argument was a copy, only this
	 * returned instance carries what the bean changed.
	 */
	Operatiune mergeOperation(Operatiune operation);
	
	/**
	 * opIds is a set, so a repeated id is sent once.
	 */
	InvocationResult modifyOperationAntet(Document.TipDoc tipDoc, String doc, String numar, LocalDate data, String nrRec, LocalDate dataRec, 
			Long partnerId, boolean rpz, ImmutableSet<Long> opIds);
	
	/**
	 * Takes the header fields of modifyOperationAntet plus one Operatiune, while addOperationToDoc
	 * names the document by docId instead; otherTransferGestId is a boxed Integer and may be null.
	 */
	InvocationResult addOperationToUnpersistedDoc(Document.TipDoc tipDoc, String doc, String numar, LocalDate data, String nrRec, LocalDate dataRec, 
			Long partnerId, boolean rpz, Operatiune operation, Integer otherTransferGestId);
	
	InvocationResult addOperationToDoc(long docId, Operatiune operation, Integer otherTransferGestId);
	
	ImmutableList<Product> allProducts_InclInactive();
	
	ImmutableList<Partner> allPartners_InclInactive();
	
	InvocationResult persistGestiune(String name, String code);
	
	InvocationResult updateGestiune(int gestId, String name, String code);
	
	ImmutableList<Gestiune> allGestiuni();
	
	/**
	 * Overload of allGestiuni() taking a boxed companyId; a literal null argument resolves to this
	 * one-parameter form.
	 */
	ImmutableList<Gestiune> allGestiuni(Integer companyId);
	
	InvocationResult persistProduct(Product toPersist);
	
	InvocationResult mergeProduct(Product mergeable);
	
	InvocationResult deleteProduct(int productId);
	
	InvocationResult eliminateProductFromOrdering(int productId);
	
	InvocationResult setPartnerActive(long partnerId, boolean active);
	
	InvocationResult mergePartner(Partner mergable);
	
	InvocationResult deletePartner(long partnerId);
	
	InvocationResult persistMasina(String nr, String marca, String culoare, int gestiuneId);
	
	InvocationResult updateMasina(long masinaId, String nr, String marca, String culoare, int gestiuneId);
	
	InvocationResult deleteMasina(long masinaId);
	
	InvocationResult persistDiscountDoc(DocumentWithDiscount document, long partnerId);
	
	InvocationResult persistAccDoc(AccountingDocument document, long partnerId, int gestiuneId);
	
	InvocationResult mergeAccDoc(AccountingDocument document);
	
	InvocationResult deleteDiscountDoc(long documentId);
	
	InvocationResult deleteAccDoc(long documentId);
	
	/**
	 * Guava's ImmutableMap refuses null keys and values when built, so neither map can carry a
	 * null amount.
	 */
	InvocationResult updateAccDocConnections(long documentId, ImmutableMap<Long, BigDecimal> payments, ImmutableMap<Long, BigDecimal> covers);
	
	InvocationResult inregistreazaZ(String zNo, LocalDate day, BigDecimal discount, BigDecimal numerar, ImmutableMap<Integer, BigDecimal> contBancarIdToAmount);
	
	/**
	 * Longer overload of inregistreazaZ with seven BigDecimal amounts in a row after day, so their
	 * order is not checked by the compiler; nrCafele is a primitive int.
	 */
	InvocationResult inregistreazaZ(String zNo, LocalDate day, BigDecimal discount, BigDecimal prodFinit, BigDecimal marfa, BigDecimal servicii,
			BigDecimal bacsis, BigDecimal ambalaje, BigDecimal totalTva, ImmutableMap<Integer, BigDecimal> contBancarIdToAmount, int nrCafele);
	
	ImmutableList<RulajPartener> rulajeParteneri(Integer gestiuneId, Long partnerId, LocalDate datefrom, LocalDate dateto);
	
	InvocationResult regIncasariPlati(Integer gestiuneId, LocalDate datefrom, LocalDate dateto);
	
	InvocationResult regCasa(Integer gestiuneId, LocalDate datefrom, LocalDate dateto);
	
	InvocationResult regRPZ(Integer gestiuneId, LocalDate datefrom, LocalDate dateto);
	
	InvocationResult regBanca(Integer gestiuneId, Integer contBancarId, LocalDate datefrom, LocalDate dateto);
	
	ImmutableList<RulajPartener> rulajeParteneriInConta(Integer gestiuneId, Long partnerId, LocalDate fromDate, LocalDate toDate);
	
	ImmutableList<AccountingDocument> undeliveredDocs(LocalDate fromDate, LocalDate toDate);
	
	/**
	 * Two positional booleans, lazyLoad then allCategories; swapping them still compiles.
	 */
	ImmutableList<ProductUiCategory> uiCategories(boolean lazyLoad, boolean allCategories);
	
	InvocationResult updateCategories(ImmutableList<ProductUiCategory> categories);
	
	ImmutableList<CasaDepartment> casaDepartments();
	
	InvocationResult updateCasaDepartments(ImmutableList<CasaDepartment> ents);
	
	ImmutableList<Raion> raioane();
	
	InvocationResult updateRaioane(ImmutableList<Raion> raioane);
	
	ImmutableList<Product> discountProducts();
	
	ImmutableList<Reducere> reduceri();
	
	InvocationResult updateReduceri(ImmutableList<Reducere> ents);
	
	ImmutableList<GrupaInteres> grupeInteres();
	
	InvocationResult updateGrupeInteres(ImmutableList<GrupaInteres> grupe);
	
	/**
	 * mappings is a plain Collection rather than an immutable one; for this remote call its
	 * runtime class and elements must be serializable.
	 */
	InvocationResult updateReteta(int parentId, Collection<ProductRecipeMapping> mappings);
	
	InvocationResult persistContBancar(String denumire, String iban, String banca, String valuta);
	
	InvocationResult updateContBancar(int contBancarId, String denumire, String iban, String banca, String valuta);
	
	ImmutableList<ContBancar> allConturiBancare();
	
	ImmutableList<Company> allCompanies();
	
	public InvocationResult fixStocuriAltaCompanie();
	
	public InvocationResult updateProductFurnizoriToLatest();
	
	InvocationResult billImages();
	
	InvocationResult updateBillImages(String signatureProp, String stampProp);
	
	/**
	 * salariiForMonth, calculateTicheteMasa and calculateSalarii share the parameters (Gestiune,
	 * LocalDate) and return AccountingDocument lists.
	 */
	ImmutableList<AccountingDocument> salariiForMonth(Gestiune gestUser, LocalDate date);
	
	ImmutableList<AccountingDocument> calculateTicheteMasa(Gestiune gestUser, LocalDate date);
	
	ImmutableList<AccountingDocument> calculateSalarii(Gestiune gestUser, LocalDate date);
}
