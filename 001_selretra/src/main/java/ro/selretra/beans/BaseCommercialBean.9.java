package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.Nullable;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.AccountingDocument.BancaLoad;
import ro.selretra.entities.comercial.AccountingDocument.CasaLoad;
import ro.selretra.entities.comercial.AccountingDocument.ContaLoad;
import ro.selretra.entities.comercial.AccountingDocument.CoveredDocsLoad;
import ro.selretra.entities.comercial.AccountingDocument.RPZLoad;
import ro.selretra.entities.comercial.AccountingDocument.TransportType;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Operatiune.TipOp;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.TempDocument;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.AuditEvent.AuditEventType;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.InvocationResult.Problem;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.ServerConstants;

public abstract class BaseCommercialBean {

    //<editor-fold defaultstate="collapsed" desc="EJB">
    @PersistenceContext(unitName = "ColibriStatDatabase")
    protected EntityManager em;

    @EJB
    protected LoginBeanLocal loginBean;

    // </editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="Residual Discounts">
    private void fixResidualDiscount(ArrayList<AccountingDocument> bonuriCasa, AccountingDocument initialDoc, BigDecimal totalPaid, User user, boolean persist, AccountingDocument ownerBonCasa) {
        Company company = user.getSelectedCompany();
        // Falls back to a 0.19 VAT rate when the company has no tva_percent setting.
        BigDecimal tvaPercent = new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"));
        BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);
        
        Operatiune matDiscOp = null;
        Operatiune residualDiscOp = null;
        // The residual discount is moved only when this payment exactly settles the document's
        // unlinked total. Partial payments leave it in place.
        if (initialDoc != null && NumberUtils.equal(initialDoc.totalUnlinked().subtract(totalPaid), BigDecimal.ZERO)) {
            Optional<BigDecimal> totalResidualDiscount = initialDoc.getOperatiuni_Stream()
                    .filter(op -> "DISCOUNT".equals(op.getCategorie()))
                    .map(Operatiune::getTotal)
                    .reduce(BigDecimal::add);
            if (totalResidualDiscount.isPresent() && !NumberUtils.equal(totalResidualDiscount.get(), BigDecimal.ZERO)) {
                // The MAT operation takes the negated discount sum, and the DISCDUBLAT operation
                // takes the positive sum.
                matDiscOp = Operatiune.createMatOp(user, user.getSelectedGestiune(), totalResidualDiscount.get().negate(), tvaPercent, tvaExtractDivisor, Optional.empty(), Optional.empty());
                residualDiscOp = Operatiune.createDiscOp_RealValue(user, user.getSelectedGestiune(), TipOp.IESIRE, "DISCDUBLAT", totalResidualDiscount.get(), tvaPercent, tvaExtractDivisor);
            }
        }
        if (matDiscOp != null) {
            // Both sides of the relation are set so the in-memory owner sees the new operations
            // before any flush.
            ownerBonCasa.getOperatiuni().add(matDiscOp);
            matDiscOp.setAccDoc(ownerBonCasa);
            
            ownerBonCasa.getOperatiuni().add(residualDiscOp);
            residualDiscOp.setAccDoc(ownerBonCasa);

            // Stock for the MAT product is adjusted only when persisting. A non-persisting call
            // changes only the in-memory document.
            if (persist) {
                em.persist(matDiscOp);
                em.persist(residualDiscOp);

                Operatiune matDiscOpF = matDiscOp; //effectively final copy for the lambda
                TypedQuery<Product> productQuery = em.createNamedQuery("Product.getByBarcode", Product.class);
                productQuery.setParameter("qCompany", company);
                productQuery.setParameter("qBarcode", "MAT");
                productQuery.getResultStream()
                            .filter(Product::shouldModifyStoc)
                            .findFirst()
                            .ifPresent(dbProduct -> {
                                // This requires that the MAT product has a stock row for the
                                // operation's gestiune. Without one, get() throws.
                                ProductGestiuneMapping stocMapping = dbProduct.getStocuri().stream()
                                        .filter(stoc -> stoc.getGestiune().equals(matDiscOpF.getGestiune()))
                                        .findFirst()
                                        .get();
                                stocMapping.setStoc(stocMapping.getStoc().subtract(matDiscOpF.getCantitate()));
                            });
            }
        }
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Incasare Contra Sofer">
    protected InvocationResult incasareByDriver(BigDecimal amount, @Nullable Long partnerId, @Nullable Long accDocId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        //check input
        if (amount == null) {
            return InvocationResult.canceled(Problem.code("IBD2860").description("Completati totalul!"));
        }

        // A zero amount succeeds without creating a temporary document or an audit event.
        if (NumberUtils.equal(amount, BigDecimal.ZERO)) {
            return InvocationResult.ok();
        }

        //check real linkage
        if (partnerId == null && accDocId == null) {
            return InvocationResult.canceled(Problem.code("IBD2862").description("Selectati un document sau un partener!"));
        }

        // When a document id is given it takes precedence, and partnerId is ignored.
        if (accDocId != null) {
            AccountingDocument connectedAccDoc = em.find(AccountingDocument.class, accDocId);
            if (connectedAccDoc == null) {
                return InvocationResult.canceled(Problem.code("IBD2869").description("Documentul cu id " + accDocId + " nu a fost gasit!"));
            }

            if (!Objects.equals(connectedAccDoc.getCompany(), company)) {
                return InvocationResult.canceled(Problem.code("IBD2872").description(MessageFormat.format("Compania documentului este {0}, iar compania selectata {1}!", PresentationUtils.safeString(connectedAccDoc.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
            }

            //proceed
            TempDocument doc = new TempDocument();
            doc.setCompany(company);
            doc.setOperator(user);
            // The temporary document is tied to the accounting document only through its name,
            // which holds that document's id.
            doc.setName(String.valueOf(connectedAccDoc.getId()));
            doc.setPartner(connectedAccDoc.getPartner());
            doc.setTipDoc(Document.TipDoc.INCASARE);

            doc.setTotal(amount);
            doc.setTotalTva(AccountingDocument.extractTvaAmount(amount, BigDecimal.ONE));

            em.persist(doc);

            persistAuditEvent(AuditEvent.from(AuditEventType.INCASARE_TEMP, user, doc));

            return InvocationResult.ok(ImmutableMap.of("temp_doc_key", doc));
        }

        if (partnerId != null) {
            Partner p = em.find(Partner.class, partnerId);
            if (p == null) {
                return InvocationResult.canceled(Problem.code("IBD2881").description("Partenerul cu id " + partnerId + " nu a fost gasit!"));
            }

            if (!Objects.equals(p.getCompany(), company)) {
                return InvocationResult.canceled(Problem.code("IBD2884").description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!", PresentationUtils.safeString(p.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
            }

            //proceed
            TempDocument doc = new TempDocument();
            doc.setCompany(company);
            doc.setOperator(user);
            doc.setPartner(p);
            doc.setTipDoc(Document.TipDoc.INCASARE);

            doc.setTotal(amount);
            doc.setTotalTva(AccountingDocument.extractTvaAmount(amount, BigDecimal.ONE));

            em.persist(doc);

            persistAuditEvent(AuditEvent.from(AuditEventType.INCASARE_TEMP, user, doc));

            return InvocationResult.ok(ImmutableMap.of("temp_doc_key", doc));
        }

        return InvocationResult.ok();
    }
// </editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="Barcode Product">
    protected Optional<Product> productByBarcode(Company company, String barcode) {
        // The query name is built from the class's simple name. Renaming Product without renaming
        // the named query breaks this lookup.
        TypedQuery<Product> productQuery = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
        productQuery.setParameter("qBarcode", barcode);
        productQuery.setParameter("qCompany", company);
        // If several products share the barcode, whichever the query returns first is used.
        return productQuery.getResultStream().findFirst();
    }
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="Check waiting orders when stock received">
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    protected void checkWaitOrders(User loggedUser, Company company, Operatiune recOp, Product p) {
        // Only incoming operations can free stock that waiting orders need.
        if (!TipOp.INTRARE.equals(recOp.getTipOp())) {
            return;
        }
        
        if (!Product.shouldModifyStoc(p)) {
            return;
        }
        
        if (p.isManufactured()) {
            return;
        }
        
        BigDecimal newGlobalStoc = NumberUtils.add(p.stocAllGest(), recOp.getCantitate());
        // Notify only when this receipt lifts the global stock from below zero to zero or above.
        // Stock -3 plus 5 received gives 2 and triggers; -3 plus 2 gives -1 and does not; a stock
        // already at 0 never triggers.
        if (NumberUtils.smallerThan(p.stocAllGest(), BigDecimal.ZERO)
            && NumberUtils.greaterThanOrEqual(newGlobalStoc, BigDecimal.ZERO)) {
            ImmutableList<AccountingDocument> waitDocs = loadAccDocs(loggedUser, company, null, null, Document.TipDoc.VANZARE, LocalDateUtils.POSTGRES_MIN.toLocalDate(), LocalDateUtils.POSTGRES_MAX.toLocalDate(), RPZLoad.INDIFERENT, CasaLoad.INDIFERENT, BancaLoad.INDIFERENT, null, ContaLoad.INDIFERENT, CoveredDocsLoad.INDIFERENT, true, null, null, null, TransportType.WAIT_ORDER);
            // A lambda cannot assign a local variable, so this holds the matched operation id.
            // Because findFirst stops at the first match, it ends up as that document's operation.
            AtomicLong waitedOpId = new AtomicLong();
            Optional<AccountingDocument> waitOp = waitDocs.stream().filter(accDoc -> {
                Optional<Operatiune> waitedOp = accDoc.getOperatiuni_Stream().filter(op -> op.getBarcode().equals(recOp.getBarcode())).findFirst();
                waitedOp.ifPresent(op -> waitedOpId.set(op.getId()));
                return waitedOp.isPresent();
            }).findFirst();
            // Only the first waiting sale with a matching barcode is notified. It is reloaded by
            // id before its gestiune is read for the message.
            waitOp.map(accDoc -> loadAccDoc(accDoc.getId(), false)).ifPresent(accDoc -> {
                sendJMSMessage(company, "java:/jms/topic/generalTopic", ServerConstants.JMSMessageType.WAIT_ORDER_RECEIVED, ImmutableMap.of("jms_gestiuni", String.valueOf(accDoc.getGestiune().getId()), "operations_key", PresentationUtils.safeString(waitedOpId, AtomicLong::get, String::valueOf)), accDoc);
            });
        }
        
    }
//</editor-fold>
    
}
