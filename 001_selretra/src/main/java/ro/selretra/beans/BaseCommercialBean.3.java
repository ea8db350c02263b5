package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.stream.Stream;
import ro.selretra.embeddable.Delegat;
import ro.selretra.embeddable.Verificat;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;

/**
 * Shared find-or-create helpers for the commercial beans. Each automatic document or fixed partner
 * is looked up by its identifying fields first and persisted only when the lookup finds nothing,
 * so repeated calls reuse one row.
 */
abstract public class BaseCommercialBean {
    @PersistenceContext(unitName = "ColibriStatDatabase")
    protected EntityManager em;
    
    @EJB protected LoginBeanLocal loginBean;

    /**
     * Records a notification as an INTRARE operation with zero quantity and zero prices, then
     * attaches it to the company's notification document for today. MANDATORY means the container
     * rejects an invocation through it that arrives with no active transaction.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Operatiune createNotificationOperation(Company company, Gestiune gestiune, User user, String barcode, String name, boolean shouldVerify) {
        Operatiune notifOp = new Operatiune();
        notifOp.setCompany(company);
        notifOp.setBarcode(barcode);
        notifOp.setCantitate(BigDecimal.ZERO);
        notifOp.setCategorie("NOTIFICARE");
        notifOp.setGestiune(gestiune);
        notifOp.setName(name);
        notifOp.setOperator(user);
        notifOp.setPretUnitarAchizitieFaraTVA(BigDecimal.ZERO);
        notifOp.setPretVanzareUnitarCuTVA(BigDecimal.ZERO);
        Operatiune.updateAmounts(notifOp,BigDecimal.ZERO,BigDecimal.ONE);
        notifOp.setRpz(false);
        notifOp.setTipOp(Operatiune.TipOp.INTRARE);
        notifOp.setUom("");
        notifOp.setShouldVerify(shouldVerify);
        // The operation is persisted before the document is looked up. The document may itself be
        // created by that lookup.
        em.persist(notifOp);
        
        // The document's gestiune comes from the logged user's selected gestiune, not from the
        // gestiune argument. So the operation and its document can differ.
        notifOp.setAccDoc(automaticNotificationOfTheDay(company));
        // Both sides of the link are set in memory, so the document's operation list already
        // includes this operation within the same transaction.
        notifOp.getAccDoc().getOperatiuni().add(notifOp);
       
        return notifOp;
    }

    /**
     * Like createNotificationOperation, but the prices come from the product. The operation is
     * always marked for verification and carries the product's stock in this gestiune at creation
     * time.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Operatiune createSchimbarePretNotification(User user, Gestiune gestiune, Product p) {
        Operatiune notifOp = new Operatiune();
        notifOp.setCompany(user.getSelectedCompany());
        notifOp.setBarcode(p.getBarcode());
        notifOp.setCantitate(BigDecimal.ZERO);
        notifOp.setCategorie("NOTIFICARE");
        notifOp.setGestiune(gestiune);
        notifOp.setName(p.getName());
        notifOp.setOperator(user);
        notifOp.setPretUnitarAchizitieFaraTVA(p.getLastBuyingPriceNoTva());
        notifOp.setPretVanzareUnitarCuTVA(p.getPricePerUom());
        Operatiune.updateAmounts(notifOp,BigDecimal.ZERO,BigDecimal.ONE);
        notifOp.setRpz(false);
        notifOp.setTipOp(Operatiune.TipOp.INTRARE);
        notifOp.setUom(p.getUom());
        notifOp.setShouldVerify(true);
        notifOp.setVerificat(new Verificat(null, LocalDateTime.now(), p.stoc(gestiune)));
        em.persist(notifOp);
        
        // Price-change documents are kept per company, gestiune and day, unlike the daily
        // notification document, which is per company only.
        notifOp.setAccDoc(automaticProcesSchimbarePret(user.getSelectedCompany(), gestiune));
        notifOp.getAccDoc().getOperatiuni().add(notifOp);
       
        return notifOp;
    }

    /**
     * Returns the company's partner named exactly "STANDARD", creating it on first use. If several
     * rows share that name, findFirst takes whichever the query returns first, since no ordering
     * is given.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Partner standardPartner(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("name"), "STANDARD")));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner standardPartner = query.getResultStream().findFirst().orElse(null);
        if (standardPartner == null) {
            standardPartner = new Partner();
            standardPartner.setCompany(company);
            standardPartner.setName("STANDARD");
            em.persist(standardPartner);
        }
        return standardPartner;
    }

    /**
     * Same find-or-create rule as standardPartner, for the partner named "OP INTERNA". The
     * automatic notification, price-change and production documents use this partner.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Partner opInternaPartner(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("name"), "OP INTERNA")));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner opInternaPartner = query.getResultStream().findFirst().orElse(null);
        if (opInternaPartner == null) {
            opInternaPartner = new Partner();
            opInternaPartner.setCompany(company);
            opInternaPartner.setName("OP INTERNA");
            em.persist(opInternaPartner);
        }
        return opInternaPartner;
    }
    
    /**
     * Same find-or-create rule as standardPartner, for the partner named "CARD INCASARE".
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Partner cardPartner(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("name"), "CARD INCASARE")));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner partner = query.getResultStream().findFirst().orElse(null);
        if (partner == null) {
            partner = new Partner();
            partner.setCompany(company);
            partner.setName("CARD INCASARE");
            em.persist(partner);
        }
        return partner;
    }

     /**
      * Finds the partner whose upper-cased name ends with the user's upper-cased display name. For
      * "Ion Pop" the pattern is "%ION POP", which matches "A. Ion Pop" as created below. Any other
      * partner ending in that name can match too.
      */
     @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Partner partnerForUser(Company company, User user) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.like(cb.upper(rootEntry.get("name")), "%" + user.displayName().toUpperCase())));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner userPartner = query.getResultStream().findFirst().orElse(null);
        if (userPartner == null) {
            userPartner = new Partner();
            userPartner.setCompany(company);
            // The "A. " prefix still satisfies the suffix match above, so later calls find this
            // partner instead of creating another.
            userPartner.setName("A. "+user.displayName());
            userPartner.setEmail(user.getEmail());
            userPartner.setPhone(user.getPhone());
            userPartner.setDelegat(new Delegat(user.getName(),user.getCnp(),null,null,null));
            em.persist(userPartner);
        }
        return userPartner;
    }
    
    /**
     * Returns the company's transfer document for today, keyed on nrDoc built from
     * LocalDate.now(). The lookup ignores gestiune, but a new document takes the logged user's
     * selected gestiune.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument automaticTransferOfTheDay(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("nrDoc"), AccountingDocument.automaticTransferNr(LocalDate.now()))));
        TypedQuery<AccountingDocument> transferQuery = em.createQuery(select);
       
        AccountingDocument transfer = transferQuery.getResultStream().findFirst().orElse(null);

        // The logged user is read even when the document already exists. It is only used when
        // creating one.
        User user = loginBean.loggedUser();

        if (transfer == null) {
            transfer = new AccountingDocument();
            transfer.setCompany(company);
            transfer.setPartner(transferPartner(company));
            transfer.setTipDoc(Document.TipDoc.CUMPARARE);
            transfer.setName("#cumparare");
            transfer.setOperator(user);
            transfer.setGestiune(user.getSelectedGestiune());
            transfer.setDoc("BON TRANSFER");
            transfer.setNrDoc(AccountingDocument.automaticTransferNr(LocalDate.now()));
            transfer.setNrReceptie(AccountingDocument.automaticTransferNr(LocalDate.now()));
            transfer.setRpz(false);
            em.persist(transfer);
        }

        return transfer;
    }

    /**
     * Returns the company's notification document for today. It has the same shape as the transfer
     * document but uses the "OP INTERNA" partner and the notification number.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument automaticNotificationOfTheDay(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("nrDoc"), AccountingDocument.automaticNotificationNr(LocalDate.now()))));
        TypedQuery<AccountingDocument> docQuery = em.createQuery(select);
       
        AccountingDocument notif = docQuery.getResultStream().findFirst().orElse(null);

        User user = loginBean.loggedUser();

        if (notif == null) {
            notif = new AccountingDocument();
            notif.setCompany(company);
            notif.setPartner(opInternaPartner(company));
            notif.setTipDoc(Document.TipDoc.CUMPARARE);
            notif.setName("#notificari");
            notif.setOperator(user);
            notif.setGestiune(user.getSelectedGestiune());
            notif.setDoc("NOTIFICARE");
            notif.setNrDoc(AccountingDocument.automaticNotificationNr(LocalDate.now()));
            notif.setNrReceptie(AccountingDocument.automaticNotificationNr(LocalDate.now()));
            notif.setRpz(false);
            em.persist(notif);
        }

        return notif;
    }

    /**
     * Returns today's price-change document for this company and gestiune. The gestiune is both a
     * lookup filter and the gestiune stored on a new document.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument automaticProcesSchimbarePret(Company company, Gestiune gestiune) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(
                        cb.equal(rootEntry.get("gestiune"),gestiune),
                        cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("nrDoc"), AccountingDocument.automaticProcesSchimbarePretNr(LocalDate.now()))));
        TypedQuery<AccountingDocument> docQuery = em.createQuery(select);
       
        AccountingDocument notif = docQuery.getResultStream().findFirst().orElse(null);

        User user = loginBean.loggedUser();

        if (notif == null) {
            notif = new AccountingDocument();
            notif.setCompany(company);
            notif.setPartner(opInternaPartner(company));
            notif.setTipDoc(Document.TipDoc.CUMPARARE);
            notif.setName("#proces_schimbare_pret");
            notif.setOperator(user);
            notif.setGestiune(gestiune);
            notif.setDoc("PROCES SCHIMBARE PRET");
            notif.setNrDoc(AccountingDocument.automaticProcesSchimbarePretNr(LocalDate.now()));
            notif.setNrReceptie(AccountingDocument.automaticProcesSchimbarePretNr(LocalDate.now()));
            notif.setRpz(false);
            em.persist(notif);
        }

        return notif;
    }

    /**
     * Returns the production report for the given date. The number is built from the date and the
     * logged user's selected gestiune, so the user is fetched before the query. Different gestiuni
     * on the same day get different documents.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument automaticBrew(Company company,LocalDate date) {

        User user = loginBean.loggedUser();
        
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("nrDoc"), AccountingDocument.automaticBrewNr(date, user.getSelectedGestiune()))));
        TypedQuery<AccountingDocument>brewQuery = em.createQuery(select);
       
        AccountingDocument brewDoc = brewQuery.getResultStream().findFirst().orElse(null);
        
        if (brewDoc == null) {
            brewDoc = new AccountingDocument();
            brewDoc.setCompany(company);
            brewDoc.setPartner(opInternaPartner(company));
            brewDoc.setTipDoc(Document.TipDoc.CUMPARARE);
            brewDoc.setName("#cumparare");
            brewDoc.setOperator(user);
            brewDoc.setGestiune(user.getSelectedGestiune());
            brewDoc.setDoc("RAPORT DE PRODUCTIE");
            brewDoc.setNrDoc(AccountingDocument.automaticBrewNr(date,user.getSelectedGestiune()));
            brewDoc.setNrReceptie(AccountingDocument.automaticBrewNr(date,user.getSelectedGestiune()));
            brewDoc.setRpz(false);
            em.persist(brewDoc);
        }
        
        return brewDoc;
    }

    /**
     * Returns the salary document for one partner and month, creating it if absent. The lookup
     * also requires tipDoc CUMPARARE, so a same-numbered document of another type is not reused.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument salarOfMonth(LocalDate month, Partner partner) {
        User loggedUser = loginBean.loggedUser();

        String nrDoc = AccountingDocument.automaticSalarNr(month);

        CriteriaBuilder cb = em.getCriteriaBuilder();

        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);

        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);

        CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), partner.getCompany()),
                              cb.equal(rootEntry.get("nrDoc"), nrDoc),
                              cb.equal(rootEntry.get("partner"),partner),
                              cb.equal(rootEntry.get("tipDoc"),Document.TipDoc.CUMPARARE)));

        TypedQuery<AccountingDocument> query = em.createQuery(select);
       
        AccountingDocument salarDoc = query.getResultStream().findFirst().orElse(null);

        if (salarDoc == null) {
            salarDoc = new AccountingDocument();
            salarDoc.setCompany(partner.getCompany());
            salarDoc.setPartner(partner);
            salarDoc.setTipDoc(Document.TipDoc.CUMPARARE);
            salarDoc.setName("#salar");
            salarDoc.setOperator(loggedUser);
            salarDoc.setGestiune(loggedUser.getSelectedGestiune());
            salarDoc.setDoc("SALAR");
            salarDoc.setNrDoc(nrDoc);
            salarDoc.setNrReceptie(nrDoc);
            salarDoc.setRpz(false);
            
            em.persist(salarDoc);
        }

        return salarDoc;
    }

    /**
     * Only active partners of the company. The full result list is loaded before streaming, so the
     * returned stream does not depend on an open query.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Stream<Partner> allPartners_Stream(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> all = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("activ"),Boolean.TRUE)));
        TypedQuery<Partner> allQuery = em.createQuery(all);
        return allQuery.getResultList().stream();
    }

    /**
     * Combines accounting documents and discounts according to documentTypes. INDIFERENT loads
     * both, with accounting documents first. Any other value matches neither branch and yields an
     * empty list. A null documentTypes throws on the first equals call.
     */
    protected ImmutableList<Document> filteredDocuments(User loggedUser,
                                                              Company company,
                                                              Integer gestiuneId,
                                                              Long partnerId,
                                                              Document.TipDoc tipDoc,
                                                              LocalDate from,
                                                              LocalDate to,
                                                              AccountingDocument.RPZLoad rpzLoad,
                                                              AccountingDocument.CasaLoad casaLoad,
                                                              AccountingDocument.BancaLoad bancaLoad,
                                                              Integer contBancarId,
                                                              AccountingDocument.DocumentTypesLoad documentTypes,
                                                              AccountingDocument.CoveredDocsLoad coveredLoad,
                                                              Boolean shouldTransport,
                                                              Integer userId,
                                                              AccountingDocument.ContaLoad contaLoad,
                                                              LocalDate transportFrom,
                                                              LocalDate transportTo) {
       
        
        ImmutableList.Builder<Document> builder = ImmutableList.<Document>builder();
        
        if (documentTypes.equals(AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI)
                || documentTypes.equals(AccountingDocument.DocumentTypesLoad.INDIFERENT)) {
            builder.addAll(loadAccDocs(loggedUser, company, gestiuneId, partnerId, tipDoc, from, to, rpzLoad, casaLoad, bancaLoad, contBancarId,contaLoad, coveredLoad, shouldTransport, userId, transportFrom, transportTo, null));
        }
        
        if (documentTypes.equals(AccountingDocument.DocumentTypesLoad.DOAR_DISCOUNTURI)
                || documentTypes.equals(AccountingDocument.DocumentTypesLoad.INDIFERENT)) {
            // Only company, partner, type and date range are passed here. The other filters do not
            // apply to discounts.
            builder.addAll(loadDiscounturi(company, partnerId, tipDoc, from, to));
        }
        
        return builder.build();
    }
}
