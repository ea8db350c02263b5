package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJBAccessException;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.Query;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jboss.ejb3.annotation.TransactionTimeout;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.PresentationUtils;

@Stateless
@RolesAllowed("Super Administrator")
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value=5, unit=TimeUnit.MINUTES)
    @RolesAllowed({"Super Administrator", "register_z"})
    public InvocationResult regCasa(Integer gestiuneId, LocalDate from, LocalDate to) {
        /* Loads the current user and the selected company */
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        // Only receipts and payments are kept from the cash-register documents, and they are
        // grouped by the calendar day of dataDoc. A day with no such documents gets no entry in
        // either returned map.
        Map<LocalDate, List<AccountingDocument>> accDocsByDate = (Map) filteredDocuments(gestiuneId, null, null,
            from, to, AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.DOAR_CASA,
            AccountingDocument.BancaLoad.INDIFERENT, null, AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI,
            AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null, AccountingDocument.ContaLoad.INDIFERENT,
            null, null).stream().map(AccountingDocument.class::cast)
                .filter(accDoc -> Document.TipDoc.INCASARE.equals(accDoc.getTipDoc())
                    || Document.TipDoc.PLATA.equals(accDoc.getTipDoc())).collect(Collectors
                        .groupingBy(accDoc -> accDoc.getDataDoc().toLocalDate()));

        /* Compute "sold initial" by date. This is the sold for the beginning of the day. */
        ImmutableMap<LocalDate, BigDecimal> solduriInitiale = accDocsByDate.entrySet().stream()
            .map(entry -> {
                /* Sumarizare incasari până la ziua respectiva */
                final String siIncasatJPQL = """
                    SELECT COALESCE(SUM(accDoc.total), 0)
                    FROM AccountingDocument accDoc
                    WHERE accDoc.company = :qCompany
                    AND accDoc.dataDoc < :qStart
                    AND accDoc.tipDoc = :qIncasatDoc
                    AND accDoc.regCasa = :qRegCasa""" +
                    (gestiuneId == null ? "" : " AND accDoc.gestiune.id = :qGestiuneId");
                Query siIncasatQ = em.createQuery(siIncasatJPQL);
                siIncasatQ.setParameter("qCompany", company);
                // The limit is strictly before midnight of the day, so that day's own documents
                // are left out of its opening balance. Earlier documents are included even if they
                // fall before from.
                siIncasatQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siIncasatQ.setParameter("qIncasatDoc", Document.TipDoc.INCASARE);
                siIncasatQ.setParameter("qRegCasa", true);
                if (gestiuneId != null) {
                    siIncasatQ.setParameter("qGestiuneId", gestiuneId);
                }
                BigDecimal siIncasat = (BigDecimal)siIncasatQ.getSingleResult();

                /* Sumarizare plati până la ziua respectiva */
                final String siPlataJPQL = """
                    SELECT COALESCE(SUM(accDoc.total), 0)
                    FROM AccountingDocument accDoc
                    WHERE accDoc.company = :qCompany
                    AND accDoc.dataDoc < :qStart
                    AND accDoc.tipDoc = :qPlataDoc
                    AND accDoc.regCasa = :qRegCasa""" +
                    (gestiuneId == null ? "" : " AND accDoc.gestiune.id = :qGestiuneId");
                Query siPlataQ = em.createQuery(siPlataJPQL);
                siPlataQ.setParameter("qCompany", company);
                siPlataQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siPlataQ.setParameter("qPlataDoc", Document.TipDoc.PLATA);
                siPlataQ.setParameter("qRegCasa", true);
                if (gestiuneId != null) {
                    siPlataQ.setParameter("qGestiuneId", gestiuneId);
                }
                BigDecimal siPlata = (BigDecimal)siPlataQ.getSingleResult();

                // The opening balance is cash received minus cash paid out. For example, 1000
                // received minus 250 paid gives 750 at the start of the day.
                return Maps.immutableEntry(entry.getKey(), siIncasat.subtract(siPlata));
            }).collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));

        return InvocationResult.ok(ImmutableMap.of(
            "accounting_doc_key", accDocsByDate,
            "sold_initial_key", solduriInitiale));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value=5, unit=TimeUnit.MINUTES)
    public InvocationResult regRPZ(Integer gestiuneId, LocalDate from, LocalDate to) {
        /* Loads the current user and the selected company */
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        // Here filteredDocuments gets null for gestiune on purpose, so documents whose operations
        // belong to several gestiuni are still loaded. They are split per gestiune and narrowed
        // afterwards.
        Map<LocalDate, List<AccountingDocument>> accDocsByDate = (Map) filteredDocuments(null, null, null,
            from, to, AccountingDocument.RPZLoad.DOAR_RPZ, AccountingDocument.CasaLoad.INDIFERENT,
            AccountingDocument.BancaLoad.INDIFERENT, null, AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI,
            AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null, AccountingDocument.ContaLoad.INDIFERENT,
            null, null).stream().map(AccountingDocument.class::cast)
                .flatMap(AccountingDocument::separateForRPZ)
                .filter(accDoc -> gestiuneId == null || accDoc.getGestiune().getId() == gestiuneId)
                .collect(Collectors.groupingBy(accDoc -> accDoc.getDataDoc().toLocalDate()));

        /* Compute "sold initial" by date. This is the sold for the beginning of the day. */
        ImmutableMap<LocalDate, BigDecimal> solduriInitiale = accDocsByDate.entrySet().stream()
            .map(entry -> {
                // The opening balance for a day adds, over all earlier RPZ documents, the RPZ
                // operation values (without VAT plus VAT) and the document totals, for purchases
                // and payments. Each COALESCE turns an empty SUM into 0. The LEFT JOIN repeats
                // accDoc.total once per matching operation row, so documents with several RPZ
                // operations add their total more than once.
                final String siIntrareJPQL = """
                    SELECT COALESCE(SUM(op.valoareVanzareFaraTVA), 0) + COALESCE(SUM(op.valoareVanzareTVA), 0)+ COALESCE(SUM(accDoc.total), 0)
                    FROM AccountingDocument accDoc LEFT JOIN accDoc.operatiuni op WITH op.rpz = :qRpz""" +
                        (gestiuneId == null ? "" : " AND op.gestiune.id = :qGestiuneId") + """

                    WHERE accDoc.company = :qCompany
                    AND accDoc.dataDoc < :qStart
                    AND accDoc.rpz = :qRpz
                    AND (accDoc.tipDoc = :qCumparatDoc OR accDoc.tipDoc = :qPlataDoc)""" +
                    (gestiuneId == null ? "" : " AND (op IS NOT NULL OR accDoc.gestiune.id = :qGestiuneId)");
                Query siIntrareQ = em.createQuery(siIntrareJPQL);
                siIntrareQ.setParameter("qCompany", company);
                siIntrareQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siIntrareQ.setParameter("qCumparatDoc", Document.TipDoc.CUMPARARE);
                siIntrareQ.setParameter("qPlataDoc", Document.TipDoc.PLATA);
                siIntrareQ.setParameter("qRpz", true);
                if (gestiuneId != null) {
                    siIntrareQ.setParameter("qGestiuneId", gestiuneId);
                }
                BigDecimal siIntrare = (BigDecimal)siIntrareQ.getSingleResult();

                // The outgoing side mirrors the incoming query for sales and receipts. The day's
                // balance is incoming minus outgoing, so a negative value means more went out than
                // came in before that day.
                final String siIesireJPQL = """
                    SELECT COALESCE(SUM(op.valoareVanzareFaraTVA), 0) + COALESCE(SUM(op.valoareVanzareTVA), 0) + COALESCE(SUM(accDoc.total), 0)
                    FROM AccountingDocument accDoc LEFT JOIN accDoc.operatiuni op WITH op.rpz = :qRpz""" +
                        (gestiuneId == null ? "" : " AND op.gestiune.id = :qGestiuneId") + """

                    WHERE accDoc.company = :qCompany
                    AND accDoc.dataDoc < :qStart
                    AND accDoc.rpz = :qRpz
                    AND (accDoc.tipDoc = :qVanzareDoc OR accDoc.tipDoc = :qIncasareDoc)""" +
                    (gestiuneId == null ? "" : " AND (op IS NOT NULL OR accDoc.gestiune.id = :qGestiuneId)");
                Query siIesireQ = em.createQuery(siIesireJPQL);
                siIesireQ.setParameter("qCompany", company);
                siIesireQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siIesireQ.setParameter("qVanzareDoc", Document.TipDoc.VANZARE);
                siIesireQ.setParameter("qIncasareDoc", Document.TipDoc.INCASARE);
                siIesireQ.setParameter("qRpz", true);
                if (gestiuneId != null) {
                    siIesireQ.setParameter("qGestiuneId", gestiuneId);
                }
                BigDecimal siIesire = (BigDecimal)siIesireQ.getSingleResult();

                // For example, if incoming before the day is 1500 and outgoing is 400, the day
                // opens at 1100.
                return Maps.immutableEntry(entry.getKey(), siIntrare.subtract(siIesire));
            }).collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));

        return InvocationResult.ok(ImmutableMap.of(
            "accounting_doc_key", accDocsByDate,
            "sold_initial_key", solduriInitiale));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value=5, unit=TimeUnit.MINUTES)
    public InvocationResult regBanca(Integer gestiuneId, Integer contBancarId, LocalDate from, LocalDate to) {
        /* Loads the current user and the selected company */
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        Map<LocalDate, List<AccountingDocument>> accDocsByDate = (Map) filteredDocuments(gestiuneId, null, null,
                from, to, AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT,
                AccountingDocument.BancaLoad.DOAR_BANCA, contBancarId,
                AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI, AccountingDocument.CoveredDocsLoad.INDIFERENT,
                null, null, AccountingDocument.ContaLoad.INDIFERENT, null, null).stream()
            .map(AccountingDocument.class::cast)
            .filter(accDoc -> Document.TipDoc.INCASARE.equals(accDoc.getTipDoc())
                || Document.TipDoc.PLATA.equals(accDoc.getTipDoc())).collect(Collectors
                    .groupingBy(accDoc -> accDoc.getDataDoc().toLocalDate()));

        /* Compute "sold initial" by date. This is the sold for the beginning of the day. */
        ImmutableMap<LocalDate, BigDecimal> solduriInitiale = accDocsByDate.entrySet().stream()
            .map(entry -> {
                /* Sumarizare incasari până la ziua respectiva */
                StringBuilder siIncasatQSB = new StringBuilder("SELECT COALESCE(SUM(accDoc.total), 0) FROM AccountingDocument accDoc")
                    .append(PresentationUtils.NEWLINE);
                siIncasatQSB.append("WHERE accDoc.dataDoc < :qStart AND accDoc.tipDoc = :qIncasatDoc").append(PresentationUtils.NEWLINE);
                siIncasatQSB.append("AND accDoc.company = :qCompany").append(PresentationUtils.NEWLINE);
                if (gestiuneId != null) {
                    siIncasatQSB.append("AND accDoc.gestiune.id = :qGestiuneId").append(PresentationUtils.NEWLINE);
                }
                // Without a bank account, every document that has any bank account counts. With
                // one, only that account counts. The same choice is made in the payment query so
                // both sides of the balance cover the same documents.
                if (contBancarId != null) {
                    // This line takes no trailing newline because it is the last clause. Anything
                    // appended after it would need its own separator.
                    siIncasatQSB.append("AND accDoc.contBancar.id = :qContBancarId");
                } else {
                    siIncasatQSB.append("AND accDoc.contBancar IS NOT NULL");
                }
                Query siIncasatQ = em.createQuery(siIncasatQSB.toString());
                siIncasatQ.setParameter("qCompany", company);
                siIncasatQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siIncasatQ.setParameter("qIncasatDoc", Document.TipDoc.INCASARE);
                if (gestiuneId != null) {
                    siIncasatQ.setParameter("qGestiuneId", gestiuneId);
                }
                if (contBancarId != null) {
                    siIncasatQ.setParameter("qContBancarId", contBancarId);
                }
                BigDecimal siIncasat = (BigDecimal)siIncasatQ.getSingleResult();

                /* Sumarizare plati până la ziua respectiva */
                StringBuilder siPlataQSB = new StringBuilder("SELECT COALESCE(SUM(accDoc.total), 0) FROM AccountingDocument accDoc")
                    .append(PresentationUtils.NEWLINE);
                siPlataQSB.append("WHERE accDoc.dataDoc < :qStart AND accDoc.tipDoc = :qPlataDoc").append(PresentationUtils.NEWLINE);
                siPlataQSB.append("AND accDoc.company = :qCompany").append(PresentationUtils.NEWLINE);
                if (gestiuneId != null) {
                    siPlataQSB.append("AND accDoc.gestiune.id = :qGestiuneId").append(PresentationUtils.NEWLINE);
                }
                if (contBancarId != null) {
                    siPlataQSB.append("AND accDoc.contBancar.id = :qContBancarId");
                } else {
                    siPlataQSB.append("AND accDoc.contBancar IS NOT NULL");
                }
                Query siPlataQ = em.createQuery(siPlataQSB.toString());
                siPlataQ.setParameter("qCompany", company);
                siPlataQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siPlataQ.setParameter("qPlataDoc", Document.TipDoc.PLATA);
                if (gestiuneId != null) {
                    siPlataQ.setParameter("qGestiuneId", gestiuneId);
                }
                if (contBancarId != null) {
                    siPlataQ.setParameter("qContBancarId", contBancarId);
                }
                BigDecimal siPlata = (BigDecimal)siPlataQ.getSingleResult();

                // The bank opening balance is receipts minus payments before the day, limited by
                // company, and by gestiune and bank account when they are given.
                return Maps.immutableEntry(entry.getKey(), siIncasat.subtract(siPlata));
            }).collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));

        return InvocationResult.ok(ImmutableMap.of(
            "accounting_doc_key", accDocsByDate,
            "sold_initial_key", solduriInitiale));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value=5, unit=TimeUnit.MINUTES)
    public ImmutableList<AccountingDocument> contaDocs(Integer gestiuneId, Long partnerId, LocalDate from, LocalDate to) {
        /* Loads the current user and the selected company */
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        // Documents are grouped by id so fillPaidDocsSetFor receives them keyed by document. The
        // group lists are flattened again for the result.
        Map<Long, List<AccountingDocument>> contaDocsById = (Map) loadAccDocs(user, company, gestiuneId,
            partnerId, null, from, to, AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT,
            AccountingDocument.BancaLoad.INDIFERENT, null, AccountingDocument.ContaLoad.DOAR_CONTA,
            AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null, null, null,
            null).stream().collect(Collectors.groupingBy(Document::getId));

        fillPaidDocsSetFor(contaDocsById);

        // Documents with a null date sort first. After that they are ordered by date ascending.
        return contaDocsById.values().stream().flatMap(Collection::stream).sorted(Comparator
            .nullsFirst(Comparator.comparing(Document::getDataDoc)))
            .collect(ListUtils.toImmutableList());
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @PermitAll
    public InvocationResult setEditableToAllContaDocs(ImmutableSet<Long> accDocIds, boolean editable) {
        /* Loads the current user and the selected company */
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // The id set is split into lists of at most 16384 so each IN clause stays bounded. For
        // example, 40000 ids become three updates of 16384, 16384 and 7248 ids. An empty set gives
        // no chunks, so nothing is updated and the count is 0.
        List<List<Long>> accDocIdsChunks = Lists.partition(new ArrayList<>(accDocIds), 16384);

        long updateCount = 0;

        // Any caller may clear the editable flag because of @PermitAll, but setting it to true
        // also needs the strict set_editable_acc_docs permission. The check runs before any
        // update, so a refused call changes nothing.
        if (editable && !user.getRole().hasStrictPermission("set_editable_acc_docs")) {
            // This is thrown as an EJB access exception so callers handle it the same way as a
            // role refusal from the container.
            throw new EJBAccessException("WFLYEJB0364: Invocation on method: setEditableToAllContaDocs with editable true not allowed without role set_editable_acc_docs");
        }

        for (List<Long> currentAccDocIds : accDocIdsChunks) {
            final String updateEditableJPQL = """
                UPDATE AccountingDocument
                SET editable = :qEditable
                WHERE company = :qCompany
                AND id IN :qAccDocIds""";
            Query query = em.createQuery(updateEditableJPQL);
            query.setParameter("qCompany", company);
            query.setParameter("qEditable", editable);
            query.setParameter("qAccDocIds", currentAccDocIds);
            // Each chunk runs as its own bulk UPDATE, but all chunks share the method's
            // transaction, so a failure in any chunk rolls back the ones before it. The company
            // filter means ids belonging to another company are silently skipped and not counted.
            updateCount += query.executeUpdate();
        }

        return InvocationResult.ok(ImmutableMap.of(
            "update_count_key", updateCount));
    }

}
