package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.ejb.Remote;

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
 * Remote sales service covering receipts, payments, partners, operation verification, scheduling
 * and images.
 */
@Remote
public interface VanzariBeanRemote extends RemoteService {

    public InvocationResult firmaDetails();

    /**
     * Only method here without the public modifier; interface methods are public regardless.
     */
    PersistedProp getPersistedProp(String key);

    public ImmutableList<Product> allProducts();

    public Product productById(int productId);

    public ImmutableList<Product> convertToProducts(ImmutableList<Operatiune> wrappers);

    public ImmutableList<Product> allProductsForOrdering();

    /**
     * forceLoad asks for the document to be loaded fully before it is returned.
     */
    public AccountingDocument accountingDocumentById(long accDocId, boolean forceLoad);

    public ImmutableList<AccountingDocument> unfinishedBonuriCasa();

    public ImmutableList<AccountingDocument> bonuriZiuaCurenta();

    public InvocationResult supplierDebtDocs();

    public InvocationResult customerDebtDocs();

    public ImmutableList<RulajPartener> puncteFidelitate();

    /**
     * Collects payment on one document; updateState says whether the document state is changed as
     * well.
     */
    public InvocationResult incaseazaDoc(AccountingDocument doc, BigDecimal amount, ContBancar cont,
            String serieNrChitanta, boolean updateState, String service);

    /**
     * Collects either on the listed documents or on the partner as a whole, chosen by byPartner;
     * the discount, date limit and product set refine the collection.
     */
    public InvocationResult incaseazaDocsOrPartner(ImmutableSet<Long> docIds, Long partnerId, BigDecimal amount,
            ContBancar cash, boolean byPartner, boolean updateState, String serieNrChitanta, boolean chitanta,
            boolean validatePartner, BigDecimal discount, LocalDate dataLimita, ImmutableSet<Long> productsWithoutStoc);

    /**
     * The platesteDoc, platestePartner and platesteDocs methods mirror each other for one
     * document, one partner and a set of documents, with the expected payment date carried along.
     */
    public InvocationResult platesteDoc(Long docId, BigDecimal amount, boolean updateState, ContBancar account,
            String serieNrChitanta, String description, LocalDateTime paidExpectedDate, boolean validatePartner);

    public InvocationResult platestePartner(Long partnerId, BigDecimal amount, boolean updateState, ContBancar account,
            String serieNrChitanta, String description, LocalDateTime paidExpectedDate, boolean validatePartner);

    public InvocationResult platesteDocs(ImmutableSet<Long> docIds, Long partnerId, BigDecimal amount,
            boolean updateState, ContBancar account, String serieNrChitanta, String description,
            LocalDateTime paidExpectedDate, boolean validatePartner);

    public ImmutableList<TempDocument> incasariOfDrivers();

    public InvocationResult deleteTempDocs(ImmutableSet<Long> docIds);

    public InvocationResult addToBonCasa(String operationSpecification, BigDecimal quantity, BigDecimal price,
            Long bonCasaId, boolean persistPartner, Operatiune.TransferType transferType, String serverInfo);

    /**
     * Second variant with the same parameters as addToBonCasa; both stay available to callers.
     */
    public InvocationResult addToBonCasa_V2(String operationSpecification, BigDecimal quantity, BigDecimal price,
            Long bonCasaId, boolean persistPartner, Operatiune.TransferType transferType, String serverInfo);

    public InvocationResult addOpToBonCasa(Operatiune op, Long bonCasaId, Long entryId);

    /**
     * The failed and retry-success variants close receipts in bulk by id, for use after the print
     * outcome is known.
     */
    public InvocationResult closeBonCasa_Failed(ImmutableSet<Long> docIds);

    public InvocationResult closeBonCasa_RetrySuccess(ImmutableSet<Long> docIds);

    /**
     * printed records whether the receipt was printed on closing.
     */
    public InvocationResult closeBonCasa(long docId, boolean printed);

    public InvocationResult closeFacturaBCAviz(long docId, String reference, BigDecimal amount, ContBancar account,
            boolean showCash, String carrier, boolean printed);

    public InvocationResult deleteOperation(long operationId);

    public InvocationResult deleteOperations(ImmutableSet<Long> operationIds);

    public InvocationResult transferOperations(ImmutableSet<Long> operationIds, int gestiuneId);

    public InvocationResult comaseazaOpsFromDoc(long abId);

    /**
     * Saves operations built on the client side in a single call.
     */
    public InvocationResult saveLocalOps(ImmutableList<Operatiune> ops);

    public ImmutableList<Partner> allPartners();

    public InvocationResult updateDelegat(long partnerId, Delegat delegat);

    public InvocationResult changeDocPartner(long docId, Long partnerId, boolean printed);

    /**
     * Overloaded by id and by entity.
     */
    public InvocationResult verifyPartner(long partnerId);

    public InvocationResult verifyPartner(Partner partner);

    public InvocationResult updateDeliveryAddress(long partnerId, String oldName, String newName);

    public ImmutableList<Operatiune> unverifiedOperations();

    public InvocationResult verifyOperation(long operationId, BigDecimal difference);

    public InvocationResult verifyOperationsInBulk(ImmutableSet<Long> operationIds);

    public ImmutableList<Operatiune> verifyBirthdays();

    /**
     * targetGestiuneId may be null; momentan flags execution right away rather than at
     * startExecution.
     */
    public InvocationResult scheduleDoc(long docId, Long targetGestiuneId, LocalDateTime startExecution,
            String linkedDocument, String courierInfo, String delegatInfo, AccountingDocument.TransportType transportType,
            boolean momentan);

    public ImmutableList<Operatiune> scheduleNextContractWork();

    public ImmutableList<ThreeEntityWrapper<String>> lastUsedAddresses(Partner partner);

    public InvocationResult persistRecenzie(Operatiune.Recenzie recenzie);

    public ImmutableList<Operatiune.Recenzie> recenzii(LocalDate startDate, LocalDate endDate);

    /**
     * Varargs, so a call with no names passes an empty array.
     */
    public ImmutableSet<LobImage> getImageLobs(String... longNames);

    public ImmutableSet<LobImage> allImageLobs();

    public InvocationResult mergeImageLobs(ImmutableList<LobImage> imageList);
}
