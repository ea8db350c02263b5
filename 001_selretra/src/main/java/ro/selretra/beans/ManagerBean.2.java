package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jboss.ejb3.annotation.TransactionTimeout;
import org.jboss.logging.Logger;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;

@Stateless
@RolesAllowed("Super Administrator")
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

    private static final Logger log = Logger.getLogger(ManagerBean.class);

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value = 5, unit = TimeUnit.MINUTES)
    public ImmutableList<Document> filteredDocuments(Integer gestiuneId, Long partnerId, Document.TipDoc tipDoc,
            LocalDate from, LocalDate to, AccountingDocument.RPZLoad rpzLoad, AccountingDocument.CasaLoad casaLoad,
            AccountingDocument.BancaLoad bancaLoad, Integer contBancarId,
            AccountingDocument.DocumentTypesLoad documentTypes, AccountingDocument.CoveredDocsLoad coveredLoad,
            Boolean shouldTransport, Integer userId, AccountingDocument.ContaLoad contaLoad, LocalDate transportFrom,
            LocalDate transportTo) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // The results are always scoped to the logged-in user's selected company.
        return super.filteredDocuments(user, company, gestiuneId, partnerId, tipDoc, from, to, rpzLoad,
                casaLoad, bancaLoad, contBancarId, documentTypes, coveredLoad, shouldTransport, userId,
                contaLoad, transportFrom, transportTo);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult mergeOperations(ImmutableSet<Operatiune> operations) {
        // Each line goes through mergeOperation inside one transaction. The first exception stops
        // the rest and fails the whole batch.
        return InvocationResult.ok(ImmutableMap.of(
                "operations_key", operations.stream()
                        .map(this::mergeOperation)
                        .collect(ListUtils.toImmutableList())
        ));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Operatiune mergeOperation(Operatiune op) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        Operatiune dbOp = em.find(Operatiune.class, op.getId());
        if (dbOp == null) {
            throw new IllegalArgumentException("(MO219) Operatiunea cu idx " + op.getId() + " nu a fost gasita!");
        }
        // A line can only be edited within the user's selected company.
        if (!Objects.equals(dbOp.getCompany(), company)) {
            throw new IllegalArgumentException("(MO633) Operatiunea cu idx " + op.getId() + " apartine de alta companie decat cea selectata!");
        }
        if (dbOp.getAccDoc().isNotEditable()) {
            throw new UnsupportedOperationException("ACC_DOC_NE01 - Documentul nu mai este editabil!");
        }
        // The audit event is recorded before the fields are overwritten, so it compares the stored
        // values with the incoming ones.
        persistAuditEvent(AuditEvent.modifiedOperation(user, dbOp, op));
        dbOp.setName(op.getName());
        dbOp.setRpz(op.isRpz());
        // Quantity is copied only when the product does not change stock. For stock-changing lines
        // the stored quantity is kept.
        if (!Product.shouldModifyStoc(op)) {
            dbOp.setCantitate(op.getCantitate());
        }
        dbOp.setPretUnitarAchizitieFaraTVA(op.getPretUnitarAchizitieFaraTVA());
        dbOp.setValoareAchizitieFaraTVA(op.getValoareAchizitieFaraTVA());
        dbOp.setValoareAchizitieTVA(op.getValoareAchizitieTVA());
        dbOp.setPretVanzareUnitarCuTVA(op.getPretVanzareUnitarCuTVA());
        dbOp.setValoareVanzareFaraTVA(op.getValoareVanzareFaraTVA());
        dbOp.setValoareVanzareTVA(op.getValoareVanzareTVA());
        dbOp.setShouldVerify(op.isShouldVerify());

        return dbOp;
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(60)
    public InvocationResult addOperationToUnpersistedDoc(Document.TipDoc tipDoc, String doc,
            String nrDoc, LocalDate dataDoc, String nrRec, LocalDate dataRec, Long partnerId,
            boolean rpz, Operatiune unpersistedOp, Integer otherTransferGestId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        Gestiune otherTransferGest = otherTransferGestId != null ? em.find(Gestiune.class, otherTransferGestId) : null;

        // verify barcode
        if (StringUtils.isEmpty(unpersistedOp.getBarcode())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("MOA_PO212").description("Trebuie sa introduceti un cod!"));
        }
        if (unpersistedOp.getId() != null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("MOA_PO215").description("Operatiunea trebuie sa nu fie deja salvata!"));
        }

        unpersistedOp.setCompany(company);
        unpersistedOp.setOperator(user);
        // For outgoing lines with no purchase price, or a price of zero, the price is filled from
        // the product recipe before the line is saved.
        if ((unpersistedOp.getPretUnitarAchizitieFaraTVA() == null || NumberUtils.equal(unpersistedOp.getPretUnitarAchizitieFaraTVA(), BigDecimal.ZERO))
                && Operatiune.TipOp.IESIRE.equals(unpersistedOp.getTipOp())) {
            updateOpBasedOnProductRecipe(null, unpersistedOp);
        }
        // The line is persisted before the header step because modifyOperationAntet looks lines up
        // by id, and the id only exists after persist.
        em.persist(unpersistedOp);

        InvocationResult result = modifyOperationAntet(tipDoc, doc, nrDoc, dataDoc, nrRec, dataRec,
                partnerId, rpz, ImmutableSet.of(unpersistedOp.getId()));
        // If the header step cancels, the just-persisted line is removed again, so a cancelled
        // call leaves no orphan line behind.
        if (result.statusOk()) {
            createOtherTransferLine(unpersistedOp, otherTransferGest);
            AccountingDocument ownerDoc = (AccountingDocument) result.extra("accounting_doc_key");
            TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
            query.setParameter("qBarcode", unpersistedOp.getBarcode());
            query.setParameter("qCompany", unpersistedOp.getCompany());
            // Only the first product matching the barcode within the line's company is used. If
            // there is none, the wait orders, product fields and discount are all skipped.
            query.getResultStream()
                    .findFirst()
                    .ifPresent(p -> {
                        checkWaitOrders(user, company, unpersistedOp, p);

                        // update product fields
                        updateProductFields(unpersistedOp, p);

                        // vanzari - adauga reducere
                        if (Document.TipDoc.VANZARE.equals(ownerDoc.getTipDoc())) {
                            // A failed discount only gets logged and does not cancel the line,
                            // which has already been added.
                            InvocationResult reducereResult = addReducere(ownerDoc, p, unpersistedOp, true);
                            if (reducereResult.statusCanceled()) {
                                log.error("addOperationToUnpersistedDoc reducereResult: " + reducereResult.toTextDescriptionWithCode());
                            }
                        }
                    });

            // For official purchases, the due date is the document date plus the partner's payment
            // term. With no partner the term is 0 days, so a document dated on the 10th falls due
            // on the 10th.
            if (ownerDoc.isOfficialDoc() && Document.TipDoc.CUMPARARE.equals(ownerDoc.getTipDoc())) {
                ownerDoc.setScadenta(ownerDoc.getDataDoc_toLocalDate().plusDays(
                        Optional.ofNullable(ownerDoc.getPartner()).map(Partner::getTermenPlata).orElse(0))
                );
            }
            if (ownerDoc.isOfficialDoc()) {
                verifyPartner(ownerDoc.getPartner());
            }
        } else {
            em.remove(unpersistedOp);
        }

        return result;
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult modifyOperationAntet(Document.TipDoc tipDoc, String doc, String nrDoc,
            LocalDate dataDoc, String nrRec, LocalDate dataRec, Long partnerId, boolean rpz,
            ImmutableSet<Long> opIds) {
        // The partner is checked before anything else because it is part of the header that
        // decides which document lines belong to.
        if (partnerId == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("MOA212").description("Selectati un partener!"));
        }

        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        Partner partner = em.find(Partner.class, partnerId);
        if (partner == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("MOA218").description("Partenerul nu a fost gasit!"));
        }

        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        // This finds an open document (total is null) with the same type, partner and upper-cased
        // doc, nrDoc and nrReceptie, dated anywhere in the given day. Lines with a matching header
        // therefore merge into one document instead of creating a new one each time.
        Predicate predicate = cb.and(
                cb.equal(rootEntry.get("company"), company),
                cb.isNull(rootEntry.get("total")),
                cb.equal(rootEntry.get("tipDoc"), tipDoc),
                cb.equal(cb.upper(rootEntry.get("doc")), PresentationUtils.safeString(doc, String::toUpperCase)),
                cb.equal(cb.upper(rootEntry.get("nrDoc")), PresentationUtils.safeString(nrDoc, String::toUpperCase)),
                cb.equal(cb.upper(rootEntry.get("nrReceptie")), PresentationUtils.safeString(nrRec, String::toUpperCase)),
                cb.equal(rootEntry.get("partner"), partner),
                cb.greaterThanOrEqualTo(rootEntry.get("dataDoc"), dataDoc.atStartOfDay()),
                cb.lessThanOrEqualTo(rootEntry.get("dataDoc"), dataDoc.atTime(LocalDateUtils.POSTGRES_MAX_TIME))
        );
        CriteriaQuery<AccountingDocument> select = cq.select(rootEntry).where(predicate);
        TypedQuery<AccountingDocument> query = em.createQuery(select);
        AccountingDocument ownerDoc = query.getResultStream().findFirst().orElse(null);
        if (ownerDoc != null && ownerDoc.isNotEditable()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("ACC_DOC_NE01").description("Documentul la care doriti sa adaugati liniile nu mai este editabil!"));
        }
        // Ids that are not found come back as null here. The checks below then call methods on
        // each element.
        ImmutableSet<Operatiune> operations = opIds.stream()
                .map(opId -> em.find(Operatiune.class, opId))
                .collect(ListUtils.toImmutableSet());
        // Moving any line that sits on a locked document cancels the whole request before anything
        // changes.
        if (operations.stream().filter(op -> op.getAccDoc() != null && op.getAccDoc().isNotEditable()).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("ACC_DOC_NE01").description("Liniile la care doriti sa modificati antetul apartin de un document care nu mai este editabil!"));
        }
        if (operations.stream().filter(op -> !Objects.equals(op.getCompany(), company)).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("MOA633").description("Liniile la care doriti sa modificati antetul apartin de alta companie decat cea selectata!"));
        }
        if (ownerDoc == null) {
            ownerDoc = new AccountingDocument();
            ownerDoc.setCompany(company);
            ownerDoc.setName("#" + tipDoc.toString().toLowerCase());
            ownerDoc.setTipDoc(tipDoc);
            ownerDoc.setOperator(user);
            // A new document takes its gestiune from the first line that already belongs to a
            // document with one. Otherwise it falls back to the user's selected gestiune.
            ownerDoc.setGestiune(operations.stream()
                    .map(Operatiune::getAccDoc)
                    .filter(Objects::nonNull)
                    .map(AccountingDocument::getGestiune)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(user.getSelectedGestiune()));
            ownerDoc.setDoc(PresentationUtils.safeString(doc, String::toUpperCase));
            // Only official documents start out marked as being in accounting.
            ownerDoc.setInContabilitate(ownerDoc.isOfficialDoc());

            em.persist(ownerDoc);
        }
        // modifica antetul documentului
        ownerDoc.setDoc(PresentationUtils.safeString(doc, String::toUpperCase));
        ownerDoc.setNrDoc(nrDoc);
        // The stored date takes the current wall-clock time rather than midnight. The lookup above
        // still matches it because it spans the whole day. dataRec must not be null here, or this
        // line throws.
        ownerDoc.setDataDoc(dataDoc.atTime(LocalTime.now()));
        ownerDoc.setNrReceptie(nrRec);
        ownerDoc.setDataReceptie(dataRec.atTime(LocalTime.now()));
        ownerDoc.setPartner(partner);
        ownerDoc.setRpz(rpz);

        // modifica antetul liniilor de operatiune in functie de antetul documentului general
        for (Operatiune operatiune : operations) {
            AccountingDocument oldDoc = operatiune.getAccDoc();
            persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.MODIFY_OPERATION_ANTET, user,
                    oldDoc == null ? ownerDoc.getGestiune() : oldDoc.getGestiune(),
                    "MODIFICA ANTET PENTRU ->>> " + PresentationUtils.NEWLINE + operatiune.namestamp() + PresentationUtils.NEWLINE +
                            " CU ->>> " + PresentationUtils.NEWLINE + ownerDoc.namestamp()
            ));
            // Only lines whose category is MARFA keep the rpz flag; every other line is forced to
            // false even when the header has rpz set to true.
            operatiune.setRpz(rpz && "MARFA".equalsIgnoreCase(operatiune.getCategorie()));
            // The schedule moves from the old document before the line is reattached. oldDoc may
            // be null for new lines.
            transferSchedule(oldDoc, ownerDoc);
            operatiune.setAccDoc(ownerDoc);

            if (oldDoc != null) {
                oldDoc.getOperatiuni().remove(operatiune);
                // An old document is deleted once its last line moves away, unless it is the
                // target document. If another document still pays it, the whole transaction is
                // marked rollback-only, so nothing done so far is committed, including audit
                // events and header edits.
                if (!oldDoc.equals(ownerDoc) && oldDoc.getOperatiuni().isEmpty()) {
                    if (!oldDoc.getPaidBy().isEmpty()) {
                        ctx.setRollbackOnly();
                        return InvocationResult.canceled(InvocationResult.Problem.code("MOAREF01")
                                .description("Documentul" + PresentationUtils.NEWLINE + oldDoc.displayName() + PresentationUtils.NEWLINE +
                                        "este referentiat de" + PresentationUtils.NEWLINE +
                                        oldDoc.getPaidBy().stream()
                                                .map(AccountingDocumentMapping::getPays)
                                                .map(AccountingDocument::displayName)
                                                .collect(Collectors.joining(PresentationUtils.NEWLINE))
                                ));
                    }
                    em.remove(oldDoc);
                }
            }
        }
        // Lines are added to the owner's collection only after the loop, so the in-memory set
        // matches the new accDoc links.
        ownerDoc.getOperatiuni().addAll(operations);

        return InvocationResult.ok(ImmutableMap.of(
                "accounting_doc_key", ownerDoc
        ));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(60)
    public InvocationResult addOperationToDoc(long docId, Operatiune op, Integer otherTransferGestId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        AccountingDocument doc = em.find(AccountingDocument.class, docId);
        Gestiune otherTransferGest = otherTransferGestId != null ? em.find(Gestiune.class, otherTransferGestId) : null;

        // verify barcode
        if (StringUtils.isEmpty(op.getBarcode())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("AOTD299").description("Trebuie sa introduceti un cod!"));
        }
        // verify if the document exists
        if (doc == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("AOTD302").description("Documentul " + docId + " nu a fost gasit!"));
        }
        // verify if the document has the same company
        if (!Objects.equals(doc.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("AOTD715")
                    .description(MessageFormat.format("Compania documentului este {0}, iar compania selectata {1}!",
                            PresentationUtils.safeString(doc.getCompany(), Company::displayName),
                            PresentationUtils.safeString(company, Company::displayName))));
        }
        if (doc.isNotEditable()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("ACC_DOC_NE01").description("Documentul la care doriti sa adaugati linia nu mai este editabil!"));
        }

        op.setCompany(company);
        // The line inherits rpz from the document, but only if its category is MARFA.
        op.setRpz(doc.isRpz() && "MARFA".equalsIgnoreCase(op.getCategorie()));
        op.setOperator(user);
        // Lines on documents that need transport are flagged for verification.
        op.setShouldVerify(doc.isShouldTransport());
        // This is the same recipe-based price fill as for unsaved documents: it applies only to
        // outgoing lines whose purchase price is null or zero.
        if ((op.getPretUnitarAchizitieFaraTVA() == null || NumberUtils.equal(op.getPretUnitarAchizitieFaraTVA(), BigDecimal.ZERO))
                && Operatiune.TipOp.IESIRE.equals(op.getTipOp())) {
            updateOpBasedOnProductRecipe(null, op);
        }
        em.persist(op);
        op.setAccDoc(doc);
        doc.getOperatiuni().add(op);

        createOtherTransferLine(op, otherTransferGest);

        TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
        query.setParameter("qBarcode", op.getBarcode());
        query.setParameter("qCompany", op.getCompany());
        query.getResultStream()
                .findFirst()
                .ifPresent(p -> {
                    checkWaitOrders(user, company, op, p);

                    // update product fields
                    updateProductFields(op, p);

                    // vanzari - adauga reducere
                    if (Document.TipDoc.VANZARE.equals(doc.getTipDoc())) {
                        InvocationResult reducereResult = addReducere(doc, p, op, true);
                        if (reducereResult.statusCanceled()) {
                            log.error("addOperationToDoc reducereResult: " + reducereResult.toTextDescriptionWithCode());
                        }
                    }
                });

        return InvocationResult.ok(ImmutableMap.of(
                "accounting_doc_key", doc
        ));
    }

    @RolesAllowed({"Super Administrator", "sales_agent"})
    @Override
    public ImmutableList<Gestiune> allGestiuni() {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        return super.allGestiuni(company);
    }

    @Override
    @RolesAllowed({"Super Administrator"})
    public ImmutableList<Gestiune> allGestiuni(Integer companyId) {
        // With no companyId, this falls back to the user's selected company.
        if (companyId == null) {
            return allGestiuni();
        }
        User user = loginBean.loggedUser();
        Company company = em.find(Company.class, companyId);
        // Listing another company's gestiuni requires the user to hold some role in that company.
        if (!user.hasAnyRoleInCompany(company)) {
            throw new IllegalArgumentException("Nu aveti nicio permisiune in compania: " + PresentationUtils.safeString(company, Company::displayName));
        }
        return super.allGestiuni(company);
    }
}
