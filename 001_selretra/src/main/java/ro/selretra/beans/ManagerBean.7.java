package ro.selretra.beans;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jboss.ejb3.annotation.TransactionTimeout;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.Document.TipDoc;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.InvocationResult.Problem;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;

@Stateless
@RolesAllowed("Super Administrator")
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value = 5L, unit = TimeUnit.MINUTES)
    public InvocationResult regIncasariPlati(Integer gestiuneId, LocalDate from, LocalDate to) {
        // All documents and queries are scoped to the company currently selected by the logged-in
        // user.
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        // first get and group the payments (account/cash) per date
        Map<LocalDate, // gather documents by date
                List<AccountingDocument>> accDocsByDate = filteredDocuments(gestiuneId, null, null,
                        from, to, AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT,
                        AccountingDocument.BancaLoad.INDIFERENT, null,
                        AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI,
                        AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null,
                        AccountingDocument.ContaLoad.INDIFERENT, null, null).stream()
                .map(AccountingDocument.class::cast)
                .filter(accDoc -> accDoc.isRegCasa() || accDoc.inContBancar())
                .filter(accDoc -> TipDoc.INCASARE.equals(accDoc.getTipDoc())
                || TipDoc.PLATA.equals(accDoc.getTipDoc()))
                .collect(Collectors.groupingBy(accDoc -> accDoc.getDataDoc().toLocalDate()));

        // then calculate the balance of these payments before each date
        ImmutableMap<LocalDate, BigDecimal> solduriInitiale
                = accDocsByDate.entrySet().stream()
                        .map(entry -> {
                            // The opening balance covers only documents dated strictly before the
                            // start of that day, so the day's own movements are excluded. The
                            // gestiune clause is appended only when gestiuneId is set, and the
                            // parameter below must be bound under the same condition, or the query
                            // fails on an unbound or unknown parameter.
                            Query siIncasatQ = em.createQuery("SELECT COALESCE(SUM(accDoc.total), 0) FROM AccountingDocument accDoc WHERE accDoc.company = :qCompany AND accDoc.dataDoc < :qStart AND accDoc.tipDoc = :qIncasatDoc AND (accDoc.regCasa = :qRegCasa OR accDoc.contBancar IS NOT NULL)" + (gestiuneId == null ? "" : " AND accDoc.gestiune.id = :qGestiuneId"));
                            siIncasatQ.setParameter("qCompany", company);
                            siIncasatQ.setParameter("qStart", entry.getKey().atStartOfDay());
                            siIncasatQ.setParameter("qIncasatDoc", TipDoc.INCASARE);
                            siIncasatQ.setParameter("qRegCasa", true);
                            if (gestiuneId != null) {
                                siIncasatQ.setParameter("qGestiuneId", gestiuneId);
                            }
                            BigDecimal siIncasat = (BigDecimal) siIncasatQ.getSingleResult();

                            // This query mirrors the receipts query with PLATA. Keep both filters
                            // identical, or the difference computed below stops being a consistent
                            // balance.
                            Query siPlataQ = em.createQuery("SELECT COALESCE(SUM(accDoc.total), 0) FROM AccountingDocument accDoc WHERE accDoc.company = :qCompany AND accDoc.dataDoc < :qStart AND accDoc.tipDoc = :qPlataDoc AND (accDoc.regCasa = :qRegCasa OR accDoc.contBancar IS NOT NULL)" + (gestiuneId == null ? "" : " AND accDoc.gestiune.id = :qGestiuneId"));
                            siPlataQ.setParameter("qCompany", company);
                            siPlataQ.setParameter("qStart", entry.getKey().atStartOfDay());
                            siPlataQ.setParameter("qPlataDoc", TipDoc.PLATA);
                            siPlataQ.setParameter("qRegCasa", true);
                            if (gestiuneId != null) {
                                siPlataQ.setParameter("qGestiuneId", gestiuneId);
                            }
                            BigDecimal siPlata = (BigDecimal) siPlataQ.getSingleResult();

                            // The balance is receipts minus payments. COALESCE makes an empty
                            // range give 0 instead of null, so subtract never sees null.
                            return Maps.immutableEntry(entry.getKey(), siIncasat.subtract(siPlata));
                        })
                        .collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
        // Both maps are keyed by the same dates, so every listed day has a matching opening
        // balance.
        return InvocationResult.ok(ImmutableMap.of("accounting_doc_key", accDocsByDate, "sold_initial_key", solduriInitiale));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "register_z"})
    public InvocationResult inregistreazaZ(String bfz, LocalDate date, BigDecimal discount, BigDecimal numerar, ImmutableMap<Integer, BigDecimal> contBancarIdToAmount) {
        // Any negative card amount cancels the whole Z report before anything is written, so a
        // partly recorded report never exists.
        if ((contBancarIdToAmount.values().stream().filter(amount -> NumberUtils.smallerThan(amount, BigDecimal.ZERO)).findAny()).isPresent()) {
            return InvocationResult.canceled(Problem.code("IZ_421").description("Totalul de pe card nu poate fi negativ!"));
        }
        if (numerar.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(Problem.code("IZ_424").description("Totalul in numerar nu poate fi negativ!"));
        }
        if (StringUtils.isEmpty(bfz)) {
            return InvocationResult.canceled(Problem.code("IZ_427").description("Trebuie sa specificati numarul bonului!"));
        }
        // A null date is rejected here too, so the later date.atStartOfDay() calls always get a
        // value.
        if (LocalDateUtils.inFutureOrNull(date)) {
            return InvocationResult.canceled(Problem.code("IZ_430").description("Data bonului trebuie specificata si nu poate fi in viitor!"));
        }

        // check that the bon is not already in, on the same date
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        Partner opInternaPartner = opInternaPartner(company);
        Partner cardPartner = cardPartner(company);// default counterpart for card

        // checking that the designated bfz is not already in
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        CriteriaQuery<AccountingDocument> select = cq.select(rootEntry)
                .where(cb.and(
                        cb.equal(rootEntry.get("company"), company),
                        cb.equal(rootEntry.get("gestiune"), user.getSelectedGestiune()),
                        cb.equal(cb.lower(rootEntry.get("nrDoc")), bfz.toLowerCase()),
                        cb.equal(rootEntry.get("partner"), opInternaPartner),
                        cb.equal(rootEntry.get("tipDoc"), TipDoc.INCASARE),
                        cb.between(rootEntry.get("dataDoc"), date.atStartOfDay(), date.atTime(LocalDateUtils.POSTGRES_MAX_TIME))
                ));
        TypedQuery<AccountingDocument> query = em.createQuery(select);
        // Any earlier cash receipt with the same number, compared without case, for the same
        // company, gestiune, internal partner and calendar day blocks a second registration.
        AccountingDocument bfzRegistered = query.getResultStream().findAny().orElse(null);
        if (bfzRegistered != null) {
            return InvocationResult.canceled(Problem.code("IZ_448").description("Bonul " + bfzRegistered.getNrDoc() + " este deja inregistrat!"));
        }

        BigDecimal totalCard = contBancarIdToAmount.values().stream().filter(cardAmount -> NumberUtils.greaterThan(cardAmount, BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // abs() already makes the value non-negative, so max(ZERO) never changes it; a discount
        // sent as -5 or 5 becomes 5 either way.
        discount = discount.abs().max(BigDecimal.ZERO);
        // The cash document also holds the discount, which the DISCOUNT document takes back out.
        // With numerar 100 and discount 5, the cash receipt is 105 and the discount receipt is -5,
        // so together they net to 100.
        BigDecimal totalIncasare = numerar.add(discount);
        // When the company has no stored VAT rate, "0.19" is used.
        BigDecimal tvaPercent = NumberUtils.parse(getPersistedProp(company, "tva_percent").getValueOr("0.19"));
        BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

        BigDecimal vanzariPrinCasa = vanzariPrinCasa(date, user.getSelectedGestiune(), company);
        // Card amounts of zero or below are left out of totalCard, so the check against computed
        // sales covers only positive card amounts plus cash.
        BigDecimal totalBfz = numerar.add(totalCard);

        // A mismatch only creates a notification and the documents are still recorded, so the Z
        // total entered by the user wins over the computed sales.
        if (!NumberUtils.equal(vanzariPrinCasa, totalBfz)) {
            // warn the user when the Z total differs from the computed sales
            createNotificationOperation(user,
                    "ATENTIE", MessageFormat.format("{0} Total BFZ={1} RON NU ESTE EGAL CU VANZARILE DIN CALCULATOR={2} RON", bfz, PresentationUtils.displayBigDecimal(totalBfz), PresentationUtils.displayBigDecimal(vanzariPrinCasa)));
        }

        // A zero total is skipped rather than persisted as an empty receipt. With only card sales
        // and no discount, no cash document is made.
        if (totalIncasare.compareTo(BigDecimal.ZERO) > 0) {
            AccountingDocument incasareNumerarDoc = new AccountingDocument();
            incasareNumerarDoc.setCompany(company);
            incasareNumerarDoc.setPartner(opInternaPartner);
            incasareNumerarDoc.setName("VANZARI NUMERAR");
            incasareNumerarDoc.setTipDoc(TipDoc.INCASARE);
            incasareNumerarDoc.setTotal(totalIncasare);
            incasareNumerarDoc.setTotalTva(AccountingDocument.extractTvaAmount(totalIncasare, tvaExtractDivisor));
            incasareNumerarDoc.setDataDoc(date.atStartOfDay());
            incasareNumerarDoc.setOperator(user);
            incasareNumerarDoc.setGestiune(user.getSelectedGestiune());
            incasareNumerarDoc.setDoc("MONETAR");
            incasareNumerarDoc.setNrDoc(bfz);
            incasareNumerarDoc.setRpz(true);
            incasareNumerarDoc.setRegCasa(true);
            incasareNumerarDoc.setInContabilitate(true);
            em.persist(incasareNumerarDoc);
        }

        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            AccountingDocument discountDoc = new AccountingDocument();
            discountDoc.setCompany(company);
            discountDoc.setPartner(opInternaPartner);
            discountDoc.setName("DISCOUNT");
            discountDoc.setTipDoc(TipDoc.INCASARE);
            // The discount is stored as a negative receipt with negative VAT. Its rpz flag is
            // false, unlike the cash and card documents.
            discountDoc.setTotal(discount.negate());
            discountDoc.setTotalTva(AccountingDocument.extractTvaAmount(discount.negate(), tvaExtractDivisor));
            discountDoc.setDataDoc(date.atStartOfDay());
            discountDoc.setOperator(user);
            discountDoc.setGestiune(user.getSelectedGestiune());
            discountDoc.setDoc("MONETAR");
            discountDoc.setNrDoc(bfz);
            discountDoc.setRpz(false);
            discountDoc.setRegCasa(true);
            discountDoc.setInContabilitate(true);
            em.persist(discountDoc);
        }

        contBancarIdToAmount.entrySet().stream()
                .filter(contBancarIdToAmountE -> NumberUtils.greaterThan(contBancarIdToAmountE.getValue(), BigDecimal.ZERO))// sa nu fie negative
                .forEach(contBancarIdToAmountE -> {
                    // Each account must exist and belong to the selected company. Throwing here,
                    // rather than returning canceled, rolls back the cash and discount documents
                    // already persisted in this transaction.
                    ContBancar cont = em.find(ContBancar.class, contBancarIdToAmountE.getKey());
                    if (cont == null) {
                        throw new IllegalArgumentException("IZ_1981 - Contul bancar cu idx " + contBancarIdToAmountE.getKey() + " nu a fost gasit!");
                    }
                    if (!Objects.equals(cont.getCompany(), company)) {
                        throw new IllegalArgumentException(MessageFormat.format("IZ_1984 - Compania contului bancar este {0}, iar compania selectata {1}!", PresentationUtils.safeString(cont.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName)));
                    }
                    AccountingDocument cardDoc = new AccountingDocument();
                    cardDoc.setCompany(company);
                    cardDoc.setPartner(cardPartner);
                    cardDoc.setName("VANZARI CARD " + cont.displayName());
                    // Card sales are recorded as VANZARE linked to the bank account, not as
                    // INCASARE with regCasa. That is why they are not caught by the duplicate
                    // check above.
                    cardDoc.setTipDoc(TipDoc.VANZARE);
                    cardDoc.setTotal(contBancarIdToAmountE.getValue());
                    cardDoc.setTotalTva(AccountingDocument.extractTvaAmount(contBancarIdToAmountE.getValue(), tvaExtractDivisor));
                    cardDoc.setDataDoc(date.atStartOfDay());
                    cardDoc.setOperator(user);
                    cardDoc.setGestiune(user.getSelectedGestiune());
                    cardDoc.setDoc("CARD");
                    cardDoc.setNrDoc(bfz);
                    cardDoc.setContBancar(cont);
                    cardDoc.setRpz(true);
                    cardDoc.setInContabilitate(true);
                    em.persist(cardDoc);
                });
        // The result is the cash register view for the selected gestiune on this single day,
        // including the documents just created.
        return regCasa(user.getSelectedGestiune().getId(), date, date);
    }

}
