package ro.selretra.beans;

import static ro.selretra.util.InvocationResult.canceled;
import static ro.selretra.util.InvocationResult.ok;
import static ro.selretra.util.NumberUtils.greaterThan;
import static ro.selretra.util.PresentationUtils.NEWLINE;
import static ro.selretra.util.PresentationUtils.safeString;
import static ro.selretra.util.StringUtils.isEmpty;

import com.google.common.collect.ImmutableMap;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ro.selretra.embeddable.AccountingDocumentMappingId;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.StringUtils;

/**
 * All operations require the "Super Administrator" role; some edits in mergeAccDoc also check
 * further roles at run time.
 */
@Stateless
@RolesAllowed({"Super Administrator"})
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

    @Override
    public InvocationResult persistAccDoc(AccountingDocument doc, long partnerId, int gestiuneId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // Required fields are checked in a fixed order, and only the first missing one is
        // reported.
        if (doc.getTipDoc()==null) {
            return canceled(InvocationResult.Problem.code("PAD721")
                    .description("Selectati tipul documentului!"));
        }
        if (doc.getTotal()==null) {
            return canceled(InvocationResult.Problem.code("PAD724")
                    .description("Completati totalul!"));
        }
        if (doc.getTotalTva()==null) {
            return canceled(InvocationResult.Problem.code("PAD727")
                    .description("Completati totalul TVA!"));
        }
        if (isEmpty(doc.getDoc())) {
            return canceled(InvocationResult.Problem.code("PAD730")
                    .description("Completati Doc!"));
        }
        if (isEmpty(doc.getNrDoc())) {
            return canceled(InvocationResult.Problem.code("PAD733")
                    .description("Completati nr doc!"));
        }
        Partner partner = em.find(Partner.class, partnerId);
        Gestiune gestiune = em.find(Gestiune.class, gestiuneId);
        if (partner==null) {
            return canceled(InvocationResult.Problem.code("PAD739")
                    .description("Partenerul cu idx "+partnerId+" nu a fost gasit!"));
        }
        // Partner and gestiune must both belong to the caller's selected company; the lookups
        // happen first so that a missing id is reported before a company mismatch.
        if (!Objects.equals(partner.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("PAD1362")
                    .description(MessageFormat.format("Compania partenerului este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(partner.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        if (gestiune==null) {
            return canceled(InvocationResult.Problem.code("PAD742")
                    .description("Gestiunea cu idx "+gestiuneId+" nu a fost gasita!"));
        }
        if (!Objects.equals(gestiune.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("PAD1369")
                    .description(MessageFormat.format("Compania gestiunii este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(gestiune.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        doc.setCompany(company);
        doc.setPartner(partner);
        doc.setGestiune(gestiune);
        doc.setOperator(user);
        // A new document is marked as in accounting exactly when it is an official document; the
        // incoming value of that flag is overwritten.
        doc.setInContabilitate(doc.isOfficialDoc());
        em.persist(doc);
        persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_ACC_DOC, user, doc));
        return ok(ImmutableMap.of("accounting_doc_key", doc));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult
    mergeAccDoc(AccountingDocument accDoc) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        AccountingDocument dbDoc = em.find(AccountingDocument.class, accDoc.getId());
        boolean canSetEditableDocs = ctx.isCallerInRole("set_editable_acc_docs");
        if (dbDoc==null) {
            return canceled(InvocationResult.Problem.code("MAD701")
                    .description("Documentul cu idx "+accDoc.getId()+" nu a fost gasit!"));
        }
        if (!Objects.equals(dbDoc.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("MAD1397")
                    .description(MessageFormat.format("Compania documentului este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(dbDoc.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        // A locked document can only be changed by a caller allowed to set editability, and only
        // when the request also unlocks it; otherwise the edit is refused.
        if (dbDoc.isNotEditable() && (!canSetEditableDocs || accDoc.isNotEditable())) {
            return canceled(InvocationResult.Problem.code("ACC_DOC_NE01")
                    .description("Documentul nu mai este editabil!"));
        }
        boolean hasGestiune = accDoc.getGestiune() != null && accDoc.getGestiune().getId() != null;
        Gestiune gestiune = null;
        if (hasGestiune) {
            gestiune = em.find(Gestiune.class, accDoc.getGestiune().getId());
            // A gestiune id that is not found leaves gestiune null, and the document's gestiune is
            // then cleared below rather than the call being refused.
            if (gestiune != null && !Objects.equals(gestiune.getCompany(), company)) {
                return canceled(InvocationResult.Problem.code("MAD1398")
                        .description(MessageFormat.format("Compania gestiunii este {0}, "
                                + "iar compania selectata {1}!",
                                safeString(gestiune.getCompany(), Company::displayName),
                                safeString(company, Company::displayName))));
            }
        }
        // The audit event is recorded before any field is copied, so it can compare the stored
        // state with the incoming one.
        persistAuditEvent(AuditEvent.modifiedAccDoc(loginBean.loggedUser(), dbDoc, accDoc));
        if (hasGestiune) {
            dbDoc.setGestiune(gestiune);
        }
        dbDoc.setScadenta(accDoc.getScadenta());
        dbDoc.setRpz(accDoc.isRpz());
        dbDoc.setRegCasa(accDoc.isRegCasa());
        dbDoc.setContBancar(accDoc.getContBancar());
        // The accounting flag and the editable flag are each written only for callers holding the
        // matching role; for others the stored value stays as it was.
        if (ctx.isCallerInRole("contabilitate")) {
            dbDoc.setInContabilitate(accDoc.isInContabilitate());
        }
        if (canSetEditableDocs) {
            dbDoc.setEditable(accDoc.isEditable());
        }
        dbDoc.setShouldTransport(accDoc.isShouldTransport());
        dbDoc.setPayAtDriver(accDoc.isPayAtDriver());
        // The name is copied only when neither the stored nor the new name begins with "#", so
        // names with that prefix are not renamed this way in either direction.
        if (StringUtils.globalIsMatch(dbDoc.getName(), "#", StringUtils.TextFilterMethod.NOT_BEGINS_WITH)
                && StringUtils.globalIsMatch(accDoc.getName(), "#", StringUtils.TextFilterMethod.NOT_BEGINS_WITH)) {
            dbDoc.setName(accDoc.getName());
        }
        // touch the operations so the collection is loaded before returning
        dbDoc.getOperatiuni().iterator().hasNext();
        return ok(ImmutableMap.of("accounting_doc_key", dbDoc));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult deleteDiscountDoc(long discountDocId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        DocumentWithDiscount document = em.find(DocumentWithDiscount.class, discountDocId);
        if (document==null) {
            return canceled(InvocationResult.Problem.code("DDC689")
                    .description("Documentul cu idx "+discountDocId+" nu a fost gasit!"));
        }
        if (!Objects.equals(document.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("DDC1432")
                    .description(MessageFormat.format("Compania documentului este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(document.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        // The audit event is written before removal, while the document is still managed and
        // readable.
        persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.DELETE_DISCOUNT_DOC,
                loginBean.loggedUser(), document));
        em.remove(document);
        return ok();
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult deleteAccDoc(long accDocId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        AccountingDocument doc = em.find(AccountingDocument.class, accDocId);
        if (doc==null) {
            return canceled(InvocationResult.Problem.code("DAC697")
                    .description("Documentul cu idx "+accDocId+" nu a fost gasit!"));
        }
        if (!Objects.equals(doc.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("DAC1454")
                    .description(MessageFormat.format("Compania documentului este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(doc.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        if (doc.isNotEditable()) {
            return canceled(InvocationResult.Problem.code("ACC_DOC_NE01")
                    .description("Documentul nu mai este editabil!"));
        }
        // A document with operations cannot be deleted here; they have to be removed one by one
        // first.
        if (!doc.getOperatiuni().isEmpty()) {
            return canceled(InvocationResult.Problem.code("DAC704")
                    .description("Un document cu operatiuni poate fi sters "
                            + "doar prin stergerea operatiunilor manual!"));
        }
        // Deletion is refused while other documents still pay this one, and the message lists
        // those payers, one per line.
        if (!doc.getPaidBy().isEmpty()) {
            return canceled(InvocationResult.Problem.code("DAC707")
                    .description("Documentul"+NEWLINE
                            +doc.displayName()+NEWLINE
                            +"este referentiat de"+NEWLINE+
                            doc.getPaidBy().stream()
                                    .map(AccountingDocumentMapping::getPays)
                                    .map(AccountingDocument::displayName)
                                    .collect(Collectors.joining(NEWLINE))));
        }
        // Links where this document is the payer are detached from the paid documents and cleared
        // before removal, so no paid document keeps a mapping to a deleted payer.
        doc.getPaidDocs().forEach(mapping -> mapping.getPaid().getPaidBy().remove(mapping));
        doc.getPaidDocs().clear();
        persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.DELETE_ACC_DOC,
                loginBean.loggedUser(), doc));
        em.remove(doc);
        return ok();
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult updateAccDocConnections(long ownerAccDocId,
                                                    ImmutableMap<Long, BigDecimal> paysAmounts,
                                                    ImmutableMap<Long, BigDecimal> paidAmounts) {

        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        AccountingDocument ownerAccDoc = em.find(AccountingDocument.class, ownerAccDocId);
        if (ownerAccDoc==null) {
            return canceled(InvocationResult.Problem.code("UADC1108")
                    .description("Documentul cu idx "+ownerAccDocId+" nu a fost gasit!"));
        }
        if (!Objects.equals(ownerAccDoc.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("UADC1493")
                    .description(MessageFormat.format("Compania documentului este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(ownerAccDoc.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        // Purchases and sales may only be paid by other documents, while payments and receipts may
        // only pay others; which map is allowed to be non-empty depends on the owner's type.
        if ((Document.TipDoc.CUMPARARE.equals(ownerAccDoc.getTipDoc())
                || Document.TipDoc.VANZARE.equals(ownerAccDoc.getTipDoc()))
                && !paidAmounts.isEmpty()) {
            return canceled(InvocationResult.Problem.code("UADC1109")
                    .description("Documentele de CUMPARARE sau VANZARE nu pot plati alte documente"));
        }
        if ((Document.TipDoc.PLATA.equals(ownerAccDoc.getTipDoc())
                || Document.TipDoc.INCASARE.equals(ownerAccDoc.getTipDoc()))
                && !paysAmounts.isEmpty()) {
            return canceled(InvocationResult.Problem.code("UADC1110")
                    .description("Documentele de PLATA sau INCASARE nu pot fi platite de alte documente"));
        }
        // Keys are resolved to entities here; if an id is not found, the map key is null and the
        // type and company checks below would fail on it.
        ImmutableMap<AccountingDocument, BigDecimal> paysAccDocs =
                paysAmounts.entrySet().stream()
                        .collect(ListUtils.toImmutableMap(
                                entry -> em.find(AccountingDocument.class, entry.getKey()),
                                Map.Entry::getValue));
        ImmutableMap<AccountingDocument, BigDecimal> paidAccDocs =
                paidAmounts.entrySet().stream()
                        .collect(ListUtils.toImmutableMap(
                                entry -> em.find(AccountingDocument.class, entry.getKey()),
                                Map.Entry::getValue));
        // Each owner type admits exactly one counterpart type: a purchase is paid by payments, a
        // sale by receipts, a payment pays purchases and a receipt pays sales.
        if (Document.TipDoc.CUMPARARE.equals(ownerAccDoc.getTipDoc())
                && paysAccDocs.keySet().stream()
                .filter(qDoc -> !Document.TipDoc.PLATA.equals(qDoc.getTipDoc()))
                .findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1111")
                    .description("Pentru un document de CUMPARARE, documentele conectate"
                            + " trebuie sa fie de tip PLATA"));
        }
        if (Document.TipDoc.VANZARE.equals(ownerAccDoc.getTipDoc())
                && paysAccDocs.keySet().stream()
                .filter(qDoc -> !Document.TipDoc.INCASARE.equals(qDoc.getTipDoc()))
                .findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1112")
                    .description("Pentru un document de VANZARE, documentele conectate"
                            + " trebuie sa fie de tip INCASARE"));
        }
        if (Document.TipDoc.PLATA.equals(ownerAccDoc.getTipDoc())
                && paidAccDocs.keySet().stream()
                .filter(qDoc -> !Document.TipDoc.CUMPARARE.equals(qDoc.getTipDoc()))
                .findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1113")
                    .description("Pentru un document de PLATA, documentele conectate"
                            + " trebuie sa fie de tip CUMPARARE"));
        }
        if (Document.TipDoc.INCASARE.equals(ownerAccDoc.getTipDoc())
                && paidAccDocs.keySet().stream()
                .filter(qDoc -> !Document.TipDoc.VANZARE.equals(qDoc.getTipDoc()))
                .findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1114")
                    .description("Pentru un document de INCASARE, documentele conectate"
                            + " trebuie sa fie de tip VANZARE"));
        }

        // Every linked document must belong to the caller's selected company, the same rule each
        // other method applies to the documents it touches.
        if (paysAccDocs.keySet().stream().filter(qDoc -> !Objects.equals(qDoc.getCompany(), company)).findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1524")
                    .description("Documentele conectate trebuie sa aiba compania "
                            +safeString(company, Company::displayName)));
        }
        if (paidAccDocs.keySet().stream().filter(qDoc -> !Objects.equals(qDoc.getCompany(), company)).findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1526")
                    .description("Documentele conectate trebuie sa aiba compania "
                            +safeString(company, Company::displayName)));
        }

        // The sum of both maps must not exceed the owner's total. For example, links of 40 and 70
        // against a total of 100 give 110 and are rejected; an empty map adds zero.
        BigDecimal linkedTotal = paysAccDocs.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO)
                .add(paidAccDocs.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
        if (linkedTotal.compareTo(ownerAccDoc.getTotal()) > 0) {
            return canceled(InvocationResult.Problem.code("UADC1115")
                    .description("Totalul conectat "+linkedTotal+" este mai mare decat totalul "
                            + "documentului "+ownerAccDoc.getTotal()));
        }
        for (Map.Entry<AccountingDocument, BigDecimal> entry : paysAccDocs.entrySet()) {
            // The amount still free on the counterpart excludes its current link to this owner,
            // because that link is replaced below. For example, if a payment of 100 already gives
            // 30 to this owner and 50 elsewhere, up to 50 may be linked now, not 20.
            BigDecimal unlinkedAmount = entry.getKey().totalUnlinked(mapping -> !mapping.getId().getPaidId().equals(ownerAccDoc.getId()));
            if (greaterThan(entry.getValue(), unlinkedAmount))
                return canceled(InvocationResult.Problem.code("UADC1116")
                        .description("Totalul conectat "+entry.getValue()+" este mai mare decat totalul "
                                + "ramas neconectat "+unlinkedAmount));
        }
        for (Map.Entry<AccountingDocument, BigDecimal> entry : paidAccDocs.entrySet()) {
            // Mirror of the check above for documents this owner pays: the existing link whose
            // payer is the owner is ignored when computing what is left unpaid.
            BigDecimal unlinkedAmount = entry.getKey().totalUnlinked(mapping -> !mapping.getId().getPaysId().equals(ownerAccDoc.getId()));
            if (greaterThan(entry.getValue(), unlinkedAmount))
                return canceled(InvocationResult.Problem.code("UADC1117")
                        .description("Totalul conectat "+entry.getValue()+" este mai mare decat totalul "
                                + "ramas neconectat "+unlinkedAmount));
        }

        // Each old link is detached from the other document's collection before it is removed, so
        // no in-memory collection keeps a removed mapping; the owner's own lists are cleared after
        // the loop because removing from a list while iterating it would throw.
        ownerAccDoc.getPaidBy().forEach(mapping -> mapping.getPays().getPaidDocs().remove(mapping));
        ownerAccDoc.getPaidBy().forEach(em::remove);
        ownerAccDoc.getPaidBy().clear();
        ownerAccDoc.getPaidDocs().forEach(mapping -> mapping.getPaid().getPaidBy().remove(mapping));
        ownerAccDoc.getPaidDocs().forEach(em::remove);
        ownerAccDoc.getPaidDocs().clear();
        // New links are built only after every old link in both directions is removed; the mapping
        // id reuses (pays, paid) pairs, so persisting before removal could collide with an
        // existing mapping of the same key.
        paysAccDocs.entrySet().forEach(entry -> {
            AccountingDocumentMapping accDocMapping = new AccountingDocumentMapping();
            accDocMapping.setTotal(entry.getValue());
            accDocMapping.setPays(entry.getKey());
            accDocMapping.setPaid(ownerAccDoc);
            accDocMapping.setId(new AccountingDocumentMappingId(entry.getKey().getId(), ownerAccDoc.getId()));
            em.persist(accDocMapping);
            entry.getKey().getPaidDocs().add(accDocMapping);
            ownerAccDoc.getPaidBy().add(accDocMapping);
        });
        paidAccDocs.entrySet().forEach(entry -> {
            AccountingDocumentMapping accDocMapping = new AccountingDocumentMapping();
            accDocMapping.setTotal(entry.getValue());
            accDocMapping.setPays(ownerAccDoc);
            accDocMapping.setPaid(entry.getKey());
            accDocMapping.setId(new AccountingDocumentMappingId(ownerAccDoc.getId(), entry.getKey().getId()));
            em.persist(accDocMapping);
            ownerAccDoc.getPaidDocs().add(accDocMapping);
            entry.getKey().getPaidBy().add(accDocMapping);
        });
        return ok();
    }

}
