package ro.selretra.beans;
import com.google.common.collect.ImmutableMap;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;

@Stateless
@RolesAllowed("Super Administrator")
public class ManagerBean extends BaseCommercialBean
        implements ManagerBeanRemote, ManagerBeanLocal {

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "register_z"})
    @Override
    public InvocationResult inregistreazaZ(final String bfz, final LocalDate date, final BigDecimal discount, 
            final BigDecimal prodFinit, final BigDecimal marfa, final BigDecimal servicii, final BigDecimal bacsis,
            final BigDecimal ambalaje, final BigDecimal totalTva, final ImmutableMap<Integer, BigDecimal> contBancarIdToAmount, final int nrCafele) {
        // Validation runs before any read or write, so a rejected call leaves nothing in the
        // database. A null amount in the map depends on how NumberUtils handles null.
        if (contBancarIdToAmount.values().stream().filter(amount -> NumberUtils.smallerThan(amount, BigDecimal.ZERO)).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_421").description("Totalul de pe card nu poate fi negativ!"));
        }
        if (prodFinit.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_424").description("Total prod finit nu poate fi negativ!"));
        }
        if (marfa.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_425").description("Total marfa nu poate fi negativ!"));
        }
        if (servicii.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_426").description("Total servicii nu poate fi negativ!"));
        }
        if (bacsis.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_4261").description("Total bacsis nu poate fi negativ!"));
        }
        if (ambalaje.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_4262").description("Total ambalaje nu poate fi negativ!"));
        }
        // bfz is lower-cased in the duplicate query, so it must be non-empty before that point.
        if (StringUtils.isEmpty(bfz)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_427").description("Trebuie sa specificati numarul bonului!"));
        }
        // This rejects both a null date and a future date. The date has to be non-null from here
        // on, because it is dereferenced in the queries below.
        if (LocalDateUtils.inFutureOrNull(date)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_430").description("Data bonului trebuie specificata si nu poate fi in viitor!"));
        }
        final User user = loginBean.loggedUser();
        final Company company = user.getSelectedCompany();
        final Gestiune gestiune = user.getSelectedGestiune();
        final Partner opInternaPartner = opInternaPartner(company);
        final Partner cardPartner = cardPartner(company);

        final CriteriaBuilder cb = em.getCriteriaBuilder();
        final CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        final Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        // A receipt counts as already registered when a collection document with the same number
        // exists for the same company, management unit, internal-operation partner and calendar
        // day. The number is compared without regard to case. Card documents use the card partner,
        // so this lookup does not see them.
        final CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(
                        cb.equal(rootEntry.get("company"), company),
                        cb.equal(rootEntry.get("gestiune"), gestiune),
                        cb.equal(cb.lower(rootEntry.<String>get("nrDoc")), bfz.toLowerCase()),
                        cb.equal(rootEntry.get("partner"), opInternaPartner),
                        cb.equal(rootEntry.get("tipDoc"), Document.TipDoc.INCASARE),                        
                        cb.between(rootEntry.<LocalDateTime>get("dataDoc"), date.atStartOfDay(), date.atTime(LocalDateUtils.POSTGRES_MAX_TIME))));

        final TypedQuery<AccountingDocument> query = em.createQuery(select);
        final AccountingDocument bfzRegistered = query.getResultStream().findAny().orElse(null);
        if (bfzRegistered != null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_448").description("Bonul " + bfzRegistered.getNrDoc() + " este deja inregistrat!"));
        }

        // abs() already makes the value non-negative, so a discount sent as -5 or 5 is treated as
        // 5 and later booked as a separate negative document.
        final BigDecimal discountAbs = discount.abs().max(BigDecimal.ZERO);
        
        // Only positive card amounts count; zero entries are ignored here and also get no card
        // document below, and negative ones were already rejected at the start.
        final BigDecimal totalCard = contBancarIdToAmount.values().stream().filter(cardAmount -> NumberUtils.greaterThan(cardAmount, BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // Card payments are taken out of the services total first. Example: servicii=100, card=130
        // gives calcServicii=-30, so no services document is created and the -30 is moved into the
        // finished-product total.
        final BigDecimal calcServicii = servicii.subtract(totalCard);
        final BigDecimal totalServicii = calcServicii.max(BigDecimal.ZERO);
        // Finished product is stored gross of the discount, because the discount is booked as its
        // own negative document. Example: prodFinit=200, discount=10, calcServicii=-30 gives
        // 200+10-30=180.
        final BigDecimal totalProdFinit = NumberUtils.smallerThan(calcServicii, BigDecimal.ZERO) ? 
                    prodFinit.add(discountAbs).add(calcServicii)
                        : prodFinit.add(discountAbs);
        // This notification is written before any comparison, so the grinder counter is recorded
        // even when it matches the computed count.
        createNotificationOperation(company, gestiune, user, "CAFELE", "Contor rasnita(" + bfz + "): " + nrCafele, false);
        final BigDecimal vanzariPrinCasa = vanzariPrinCasa(date, gestiune, company);
        // Subtracting the discount again brings the total back to the net receipt amount, so the
        // check against till sales compares net with net. Card is added back because it was
        // removed from services above.
        final BigDecimal totalBfz = NumberUtils.add(totalProdFinit.subtract(discountAbs), marfa, totalServicii, bacsis, ambalaje, totalCard);
        // A mismatch does not cancel the registration; it only raises an alert notification and
        // processing goes on.
        if (!NumberUtils.equal(vanzariPrinCasa, totalBfz)) {
            createNotificationOperation(company, gestiune, user,
                    "ATENTIE", MessageFormat.format("{0} Total BFZ={1} RON NU ESTE EGAL CU VANZARILE DIN CALCULATOR={2} RON",
                                                    bfz,
                                                    PresentationUtils.displayBigDecimal(totalBfz),
                                                    PresentationUtils.displayBigDecimal(vanzariPrinCasa)), true);
        }
        // Like the sales check, a different coffee count only produces an alert and never stops
        // the registration.
        final int cafeleProduse = cafeleProduse(date, gestiune, company);
        if(nrCafele != cafeleProduse) {
            createNotificationOperation(company, gestiune, user,
                                        "ATENTIE", MessageFormat.format("{0} Contor rasnita={1} cafele IAR CAFELELE PRODUSE IN CALCULATOR={2} cafele",
                                                                        bfz,
                                                                        nrCafele,
                                                                        cafeleProduse), true);
        }
        // The VAT rate is inferred from the receipt itself as VAT over the amount without VAT.
        // Example: totalBfz=119, totalTva=19 gives 19/100=0.19. If totalBfz equals totalTva the
        // divisor is zero, and the outcome depends on NumberUtils.divide.
        final BigDecimal tvaPercent = NumberUtils.divide(totalTva, totalBfz.subtract(totalTva), 12, RoundingMode.HALF_EVEN);
        // The same divisor is used for every document below except tips and packaging, which are
        // booked with zero VAT.
        final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

        if (NumberUtils.greaterThan(totalProdFinit, BigDecimal.ZERO)) {
            final AccountingDocument incasareProdFinitDoc = new AccountingDocument();
            incasareProdFinitDoc.setCompany(company);                        
            incasareProdFinitDoc.setPartner(opInternaPartner);
            incasareProdFinitDoc.setName("VANZARI PRODUS FINIT");
            incasareProdFinitDoc.setTipDoc(Document.TipDoc.INCASARE);
            incasareProdFinitDoc.setTotal(totalProdFinit);
            incasareProdFinitDoc.setTotalTva(AccountingDocument.extractTvaAmount(totalProdFinit, tvaExtractDivisor));
            incasareProdFinitDoc.setDataDoc(date.atStartOfDay());
            incasareProdFinitDoc.setOperator(user);
            incasareProdFinitDoc.setGestiune(gestiune);
            incasareProdFinitDoc.setDoc("MONETAR");
            incasareProdFinitDoc.setNrDoc(bfz);
            incasareProdFinitDoc.setRpz(false);
            incasareProdFinitDoc.setRegCasa(true);
            incasareProdFinitDoc.setInContabilitate(true);
            em.persist(incasareProdFinitDoc);
        }
        // The discount document carries a negative total and negative VAT, which offsets the gross
        // amount stored on the finished-product document.
        if (NumberUtils.greaterThan(discountAbs, BigDecimal.ZERO)) {
            final AccountingDocument discountDoc = new AccountingDocument();
            discountDoc.setCompany(company);            
            discountDoc.setPartner(opInternaPartner);
            discountDoc.setName("DISCOUNT PRODUS FINIT");
            discountDoc.setTipDoc(Document.TipDoc.INCASARE);
            discountDoc.setTotal(discountAbs.negate());
            discountDoc.setTotalTva(AccountingDocument.extractTvaAmount(discountAbs.negate(), tvaExtractDivisor));
            discountDoc.setDataDoc(date.atStartOfDay());
            discountDoc.setOperator(user);
            discountDoc.setGestiune(gestiune);
            discountDoc.setDoc("MONETAR");
            discountDoc.setNrDoc(bfz);
            discountDoc.setRpz(false);
            discountDoc.setRegCasa(true);
            discountDoc.setInContabilitate(true);
            em.persist(discountDoc);
        }
        if (NumberUtils.greaterThan(marfa, BigDecimal.ZERO)) {
            final AccountingDocument incasareMarfaDoc = new AccountingDocument();
            incasareMarfaDoc.setCompany(company);            
            incasareMarfaDoc.setPartner(opInternaPartner);
            incasareMarfaDoc.setName("VANZARI MARFA");
            incasareMarfaDoc.setTipDoc(Document.TipDoc.INCASARE);
            incasareMarfaDoc.setTotal(marfa);
            incasareMarfaDoc.setTotalTva(AccountingDocument.extractTvaAmount(marfa, tvaExtractDivisor));
            incasareMarfaDoc.setDataDoc(date.atStartOfDay());
            incasareMarfaDoc.setOperator(user);
            incasareMarfaDoc.setGestiune(gestiune);
            incasareMarfaDoc.setDoc("MONETAR");
            incasareMarfaDoc.setNrDoc(bfz);
            // Goods are the only category booked with rpz=true; every other category uses false.
            incasareMarfaDoc.setRpz(true);
            incasareMarfaDoc.setRegCasa(true);
            incasareMarfaDoc.setInContabilitate(true);
            em.persist(incasareMarfaDoc);
        }
        if (NumberUtils.greaterThan(totalServicii, BigDecimal.ZERO)) {
            final AccountingDocument incasareServiciiDoc = new AccountingDocument();
            incasareServiciiDoc.setCompany(company);            
            incasareServiciiDoc.setPartner(opInternaPartner);
            incasareServiciiDoc.setName("VANZARI SERVICII");
            incasareServiciiDoc.setTipDoc(Document.TipDoc.INCASARE);
            incasareServiciiDoc.setTotal(totalServicii);
            incasareServiciiDoc.setTotalTva(AccountingDocument.extractTvaAmount(totalServicii, tvaExtractDivisor));
            incasareServiciiDoc.setDataDoc(date.atStartOfDay());
            incasareServiciiDoc.setOperator(user);
            incasareServiciiDoc.setGestiune(gestiune);
            incasareServiciiDoc.setDoc("MONETAR");
            incasareServiciiDoc.setNrDoc(bfz);
            incasareServiciiDoc.setRpz(false);
            incasareServiciiDoc.setRegCasa(true);
            incasareServiciiDoc.setInContabilitate(true);
            em.persist(incasareServiciiDoc);
        }
        if (NumberUtils.greaterThan(bacsis, BigDecimal.ZERO)) {
            final AccountingDocument incasareBacsisDoc = new AccountingDocument();
            incasareBacsisDoc.setCompany(company);            
            incasareBacsisDoc.setPartner(opInternaPartner);
            incasareBacsisDoc.setName("BACSIS");
            incasareBacsisDoc.setTipDoc(Document.TipDoc.INCASARE);
            incasareBacsisDoc.setTotal(bacsis);
            incasareBacsisDoc.setTotalTva(BigDecimal.ZERO);
            incasareBacsisDoc.setDataDoc(date.atStartOfDay());
            incasareBacsisDoc.setOperator(user);
            incasareBacsisDoc.setGestiune(gestiune);
            incasareBacsisDoc.setDoc("MONETAR");
            incasareBacsisDoc.setNrDoc(bfz);
            incasareBacsisDoc.setRpz(false);
            incasareBacsisDoc.setRegCasa(true);
            incasareBacsisDoc.setInContabilitate(true);
            em.persist(incasareBacsisDoc);
        }
        if (NumberUtils.greaterThan(ambalaje, BigDecimal.ZERO)) {
            final AccountingDocument incasareAmbalajeDoc = new AccountingDocument();
            incasareAmbalajeDoc.setCompany(company);            
            incasareAmbalajeDoc.setPartner(opInternaPartner);
            incasareAmbalajeDoc.setName("AMBALAJE");
            incasareAmbalajeDoc.setTipDoc(Document.TipDoc.INCASARE);
            incasareAmbalajeDoc.setTotal(ambalaje);
            incasareAmbalajeDoc.setTotalTva(BigDecimal.ZERO);
            incasareAmbalajeDoc.setDataDoc(date.atStartOfDay());
            incasareAmbalajeDoc.setOperator(user);
            incasareAmbalajeDoc.setGestiune(gestiune);
            incasareAmbalajeDoc.setDoc("MONETAR");
            incasareAmbalajeDoc.setNrDoc(bfz);
            incasareAmbalajeDoc.setRpz(false);
            incasareAmbalajeDoc.setRegCasa(true);
            incasareAmbalajeDoc.setInContabilitate(true);
            em.persist(incasareAmbalajeDoc);
        }
        // Each bank account must exist and belong to the selected company. An unknown or foreign
        // account throws, and because the method runs inside a REQUIRED transaction the documents
        // already persisted in this call are expected to be rolled back along with it.
        contBancarIdToAmount.entrySet().stream()
                            .filter(contBancarIdToAmountE -> NumberUtils.greaterThan(contBancarIdToAmountE.getValue(), BigDecimal.ZERO))
                            .forEach(contBancarIdToAmountE -> {
                                final ContBancar cont = em.find(ContBancar.class, contBancarIdToAmountE.getKey());
                                if (cont == null) {
                                    throw new IllegalArgumentException("IZ_1981 - Contul bancar cu idx " + contBancarIdToAmountE.getKey() + " nu a fost gasit!");
                                }
                                if (!Objects.equals(cont.getCompany(), company)) {
                                    throw new IllegalArgumentException(MessageFormat.format("IZ_1984 - Compania contului bancar este {0}, iar compania selectata {1}!",
                                            PresentationUtils.safeString(cont.getCompany(), Company::displayName),
                                            PresentationUtils.safeString(company, Company::displayName)));
                                }
                                // Card documents use the card partner and the "CARD" doc type and
                                // do not set regCasa, unlike the cash documents above.
                                final AccountingDocument cardDoc = new AccountingDocument();
                                cardDoc.setCompany(company);                                
                                cardDoc.setPartner(cardPartner);
                                cardDoc.setName("VANZARI CARD " + cont.displayName());
                                cardDoc.setTipDoc(Document.TipDoc.INCASARE);
                                cardDoc.setTotal(contBancarIdToAmountE.getValue());
                                cardDoc.setTotalTva(AccountingDocument.extractTvaAmount(contBancarIdToAmountE.getValue(), tvaExtractDivisor));
                                cardDoc.setDataDoc(date.atStartOfDay());
                                cardDoc.setOperator(user);
                                cardDoc.setGestiune(gestiune);
                                cardDoc.setDoc("CARD");
                                cardDoc.setNrDoc(bfz);
                                cardDoc.setContBancar(cont);
                                cardDoc.setRpz(false);
                                cardDoc.setContBancar(cont);
                                cardDoc.setInContabilitate(true);
                                em.persist(cardDoc);                    
                            });
        // The result is the cash register for the single registered day in the selected management
        // unit.
        return regCasa(gestiune.getId(), date, date);
    }
    
    /**
     * Sums gross till sales (value without VAT plus VAT) for outgoing operations on "BON DE CASA"
     * documents on the given day. An empty result gives 0 through COALESCE and orElse.
     */
    private BigDecimal vanzariPrinCasa(LocalDate date, Gestiune gest, Company company) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COALESCE(SUM(COALESCE(op.valoareVanzareFaraTVA, 0)) + SUM(COALESCE(op.valoareVanzareTVA, 0)), 0) FROM Operatiune op").append(PresentationUtils.NEWLINE)
          .append("WHERE op.accDoc.dataDoc >= :qFrom AND op.accDoc.dataDoc <= :qUntil").append(PresentationUtils.NEWLINE)
          .append("AND op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE)
          .append("AND op.accDoc.gestiune = :qGestiune").append(PresentationUtils.NEWLINE)
          .append("AND op.company = :qCompany").append(PresentationUtils.NEWLINE)
          .append("AND op.accDoc.doc = :qDoc").append(PresentationUtils.NEWLINE);
        final TypedQuery<BigDecimal> query = em.createQuery(sb.toString(), BigDecimal.class);
        query.setParameter("qCompany", company);
        query.setParameter("qFrom", date.atStartOfDay());
        // The upper bound here is 23:59:59, which is narrower than the maximum-time bound used in
        // the duplicate query. Operations stamped within the last second of the day are therefore
        // left out of this sum.
        query.setParameter("qUntil", date.atTime(23, 59, 59));
        query.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
        query.setParameter("qGestiune", gest);
        query.setParameter("qDoc", "BON DE CASA");
        return query.getResultStream().findFirst().orElse(BigDecimal.ZERO);
    }

}
