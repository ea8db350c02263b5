package ro.selretra.beans;

import static ro.selretra.entities.comercial.Document.TipDoc.VANZARE;
import static ro.selretra.util.ListUtils.toImmutableList;
import static ro.selretra.util.NumberUtils.equal;
import static ro.selretra.util.NumberUtils.greaterThan;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import jakarta.ejb.EJB;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import ro.selretra.embeddable.AccountingDocumentMappingId;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.TempDocument;
import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;
import ro.selretra.util.StringUtils.TextFilterMethod;

public abstract class BaseCommercialBean {

    @PersistenceContext(unitName = "ColibriStatDatabase")
    protected EntityManager em;

    @EJB
    protected LoginBeanLocal loginBean;

    protected InvocationResult incaseazaDocsOrPartner(
            ImmutableSet<Long> vanzareDocIds,
            Long partnerId, BigDecimal achitat, ContBancar contBancar, boolean casaActiva,
            boolean persist, String paidDocNr,
            boolean transformaInFactura, boolean transformaInBC, boolean addDiscountDoc,
            BigDecimal discFolosit, LocalDate dataDocPlata, ImmutableSet<Long> tempDocIds, Optional<String> overrideMatName) {
        TypedQuery<AccountingDocument> query = em.createQuery("SELECT doc FROM AccountingDocument doc WHERE doc.id in :qIds", AccountingDocument.class);
        query.setParameter("qIds", vanzareDocIds);
        // The query runs only when ids were given, so it never executes with an empty IN list.
        List<AccountingDocument> notFullyCoveredVanzari = vanzareDocIds.isEmpty() ? ImmutableList.of() : query.getResultList();
        // With no partnerId, the partner comes from the first document. With no partnerId and no
        // documents, get() throws NoSuchElementException.
        Partner partner = partnerId != null ? em.find(Partner.class, partnerId) : notFullyCoveredVanzari.stream().map(Document::getPartner).findFirst().get();

        TypedQuery<TempDocument> tempDocsQuery = em.createQuery("SELECT doc FROM TempDocument doc WHERE doc.id in :qIds", TempDocument.class);
        tempDocsQuery.setParameter("qIds", tempDocIds);
        List<TempDocument> tempDocs = tempDocIds.isEmpty() ? ImmutableList.of() : tempDocsQuery.getResultList();

        // verificari
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        if (!Objects.equals(partner.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_562")
                    .description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!", PresentationUtils.safeString(partner.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }
        if (notFullyCoveredVanzari.stream().filter(doc -> !Objects.equals(doc.getCompany(), company)).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_566")
                    .description("Documentele trebuie sa aiba compania " + PresentationUtils.safeString(company, Company::displayName)));
        }
        if (greaterThan(discFolosit, BigDecimal.ZERO) && !user.getRole().hasPermission("add_client_documents")) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_PERM_100")
                    .description("Nu aveti permisiunea de a creea documente de discount!"));
        }
        if (notFullyCoveredVanzari.stream().filter(accDoc -> !VANZARE.equals(accDoc.getTipDoc())).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("I2_Err514")
                    .description("Documentele selectate nu sunt documente de vanzare!"));
        }
        // Converting to invoices and merging into a BC cannot both be chosen.
        if (transformaInFactura && transformaInBC) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_603")
                    .description("Selectati doar o optiune dintre: Transforma in Factura si Comaseaza in BC"));
        }
        // Documents that already have a payment cannot be converted.
        if (transformaInFactura && notFullyCoveredVanzari.stream().filter(accDoc -> !accDoc.getPaidBy().isEmpty()).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_604")
                    .description("Documentele nu se pot transforma in facturi daca exista deja o incasare pentru ele!"));
        }
        if (transformaInBC && notFullyCoveredVanzari.stream().filter(accDoc -> !accDoc.getPaidBy().isEmpty()).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_6042")
                    .description("Documentele nu se pot comasa daca exista deja o incasare pentru ele!"));
        }
        // Adding a loyalty discount document and spending discount cannot happen in the same call.
        if (addDiscountDoc && greaterThan(discFolosit, BigDecimal.ZERO)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_605")
                    .description("Nu puteti adauga si puncte de fidelitate si sa folositi discount!"));
        }
        if (greaterThan(discFolosit, achitat)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_606")
                    .description("Discountul folosit este mai mare decat suma achitata!"));
        }
        if (greaterThan(discFolosit, BigDecimal.ZERO) && greaterThan(discFolosit, partner.discDisponibil())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_607")
                    .description("Discountul folosit este mai mare decat discountul disponibil pentru partenerul selectat!"));
        }
        // This rejects documents whose partner differs from the chosen one, and also a mix of
        // several partner ids, null included.
        if (notFullyCoveredVanzari.stream().map(Document::getPartner).map(Partner::getId).filter(Objects::nonNull).filter(pId -> !pId.equals(partner.getId())).findAny().isPresent()
                || notFullyCoveredVanzari.stream().map(Document::getPartner).map(Partner::getId).distinct().count() > 1) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_608")
                    .description("Selectati doar un partener sau documente de la un singur partener!"));
        }
        // Documents without operations are rejected, and the first one found is named in the
        // message.
        Optional<AccountingDocument> emptyDoc = notFullyCoveredVanzari.stream().filter(doc -> doc.getOperatiuni().isEmpty()).findAny();
        if (emptyDoc.isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_609")
                    .description("Nu se pot selecta documente fara operatiuni: " + emptyDoc.get().displayName()));
        }

        // Values changed inside lambdas are held in AtomicReference. A null discount counts as
        // zero.
        AtomicReference<BigDecimal> discountLeft = new AtomicReference<>(discFolosit == null ? BigDecimal.ZERO : discFolosit);
        AtomicReference<BigDecimal> moneyLeft = new AtomicReference<>(achitat);
        // This defaults to the selected sales; converting them to invoices or merging into a BC
        // replaces the list.
        List<AccountingDocument> docsToPay = notFullyCoveredVanzari;

        if (transformaInFactura) {
            docsToPay = transformaInFacturi(notFullyCoveredVanzari, user, persist, discountLeft, moneyLeft);
        } else if (transformaInBC) {
            docsToPay = transformaInBC(notFullyCoveredVanzari, user, persist, discountLeft, moneyLeft);
        }
        ArrayList<AccountingDocument> bonuriCasa = new ArrayList<>();
        ArrayList<DocumentWithDiscount> discountDocs = new ArrayList<>();
        ArrayList<AccountingDocument> paidDocs = new ArrayList<>();

        /**
         * chitante
         */
        AtomicReference<BigDecimal> totalFacturi = new AtomicReference<>(BigDecimal.ZERO);
        // Invoices are paid smallest open amount first, and the filter spends moneyLeft as it
        // goes. For example, with 150 paid and open amounts 100 and 80, the 80 invoice gets 80 and
        // the 100 invoice gets 70. Invoices that get nothing are left out of the receipt.
        ImmutableList<AccountingDocument> facturiToPay = docsToPay.stream()
                .filter(AccountingDocument::isOfficialVanzariDoc)
                .sorted(Comparator.comparing(AccountingDocument::totalUnlinked))
                .filter(factura -> {
                    BigDecimal totalPaid = moneyLeft.get().min(factura.totalUnlinked());
                    moneyLeft.set(moneyLeft.get().subtract(totalPaid));
                    totalFacturi.set(totalFacturi.get().add(totalPaid));
                    return !equal(totalPaid, BigDecimal.ZERO);
                })
                .collect(toImmutableList());
        String facturiToText = facturiToPay.stream().map(AccountingDocument::displayNameShort).collect(Collectors.joining(", "));

        if (!facturiToPay.isEmpty() && greaterThan(totalFacturi.get(), BigDecimal.ZERO)) { // exista facturi
            String paidDocDoc;
            // The payment kind comes from the account: none means cash, a number containing "OP"
            // means payment order, anything else means card.
            if (contBancar == null) {
                paidDocDoc = "CHITANTA";
            } else if (StringUtils.globalIsMatch(paidDocNr, "OP", TextFilterMethod.CONTAINS)) {
                paidDocDoc = "ORDIN PLATA";
            } else {
                paidDocDoc = "CARD";
            }

            BigDecimal tvaPercent = AccountingDocument.extractTvaPercentage(facturiToPay, company, em);
            BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

            // creez chitanta intre factura de la client si baneii care i-au dat
            AccountingDocument chitanta = createIncasare(user, partner, user.getSelectedGestiune(), "CV " + facturiToText, totalFacturi.get(),
                    paidDocDoc, contBancar == null, contBancar, paidDocNr, tvaExtractDivisor);
            // The payment date is combined with the current time; a null dataDocPlata throws here.
            chitanta.setDataDoc(dataDocPlata.atTime(LocalTime.now()));
            paidDocs.add(chitanta);

            // Without persist, the documents are only built and returned, with no links or audit.
            if (persist) {
                em.persist(chitanta);
                // *** leg factura de chitanta
                facturiToPay.stream().sorted(Comparator.comparing(AccountingDocument::totalUnlinked))
                        .forEach(factura -> {
                            BigDecimal totalLinked = totalFacturi.get().min(factura.totalUnlinked());
                            totalFacturi.set(totalFacturi.get().subtract(totalLinked));
                            AccountingDocumentMapping accDocMapping = new AccountingDocumentMapping();
                            accDocMapping.setTotal(totalLinked);
                            accDocMapping.setPays(chitanta);
                            accDocMapping.setPaid(factura);
                            // This builds the key from chitanta.getId(), so it must run after the
                            // persist above.
                            accDocMapping.setId(new AccountingDocumentMappingId(chitanta.getId(), factura.getId()));
                            em.persist(accDocMapping);
                            // Both sides of the link are added in memory, so the documents show
                            // the new payment without being reloaded.
                            chitanta.getPaidDocs().add(accDocMapping);
                            factura.getPaidBy().add(accDocMapping);
                        });
                // ### leg factura de chitanta
                persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_ACC_DOC, user, chitanta));
            }
            if (addDiscountDoc) {
                createDiscountDoc(chitanta, user, persist).ifPresent(discountDocs::add);
            }
        }
        /**
         * BC uri
         */
        AtomicReference<BigDecimal> totalNonOfficialDocs = new AtomicReference<>(BigDecimal.ZERO);
        // This starts as a copy of the money left after invoices. It caps the totalPaid passed to
        // createBonCasa, while moneyLeft itself is also handed to createBonCasa.
        AtomicReference<BigDecimal> prinCasaLeft = new AtomicReference<>(moneyLeft.get());
        ImmutableList<AccountingDocument> nonOfficialDocsToPay = docsToPay.stream()
                .filter(AccountingDocument::isUnofficialDoc)
                .sorted(Comparator.comparing(AccountingDocument::totalUnlinked))
                .filter(unofficialDoc -> {
                    BigDecimal totalCovered = moneyLeft.get().min(unofficialDoc.totalUnlinked());

                    BigDecimal totalPaid = totalCovered.min(prinCasaLeft.get());
                    if (greaterThan(totalPaid, BigDecimal.ZERO)) {
                        prinCasaLeft.set(prinCasaLeft.get().subtract(totalPaid));
                    }

                    moneyLeft.set(moneyLeft.get().subtract(totalCovered));
                    totalNonOfficialDocs.set(totalNonOfficialDocs.get().add(totalCovered));
                    // This runs for every unofficial document, even one whose covered amount is
                    // zero and which the return below then drops.
                    createBonCasa(bonuriCasa, unofficialDoc, discountLeft, moneyLeft, totalPaid, user, persist, casaActiva, overrideMatName);
                    return !equal(totalCovered, BigDecimal.ZERO);
                })
                .collect(toImmutableList());
        String nonOfficialDocsToText = nonOfficialDocsToPay.stream().map(AccountingDocument::displayNameShort).collect(Collectors.joining(", "));

        // Money left after all selected documents goes on a materials receipt and into the
        // incasare. For example, 300 paid against 150 of invoices and 100 of BC leaves 50, so the
        // incasare totals 150. moneyLeft is then zeroed.
        BigDecimal totalPaid = moneyLeft.get();
        moneyLeft.set(BigDecimal.ZERO);

        if (greaterThan(totalPaid, BigDecimal.ZERO)) {
            createMaterialeBonCasa(bonuriCasa, totalPaid, discountLeft, user, persist, casaActiva, null, overrideMatName);
        }
        // The incasare covers the BC amounts plus any leftover. It is still created with no BC
        // selected, and is then described as "INCASARE".
        BigDecimal incasareTotal = totalNonOfficialDocs.get().add(totalPaid);
        if (greaterThan(incasareTotal, BigDecimal.ZERO)) {

            String paidDocDoc;
            if (contBancar == null) {
                paidDocDoc = "MONETAR";
            } else if (StringUtils.globalIsMatch(paidDocNr, "OP", TextFilterMethod.CONTAINS)) {
                paidDocDoc = "ORDIN PLATA";
            } else {
                paidDocDoc = "CARD";
            }

            BigDecimal tvaPercent = AccountingDocument.extractTvaPercentage(nonOfficialDocsToPay, company, em);
            BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

            // creez chitanta intre bonurile de casa si baneii care i-au dat
            AccountingDocument incasare = createIncasare(user, partner, user.getSelectedGestiune(),
                    StringUtils.isEmpty(nonOfficialDocsToText) ? "INCASARE" : "CV " + nonOfficialDocsToText, incasareTotal, paidDocDoc,
                    false, null, paidDocNr, tvaExtractDivisor);
            paidDocs.add(incasare);
            if (persist) {
                em.persist(incasare);
                // *** leg bc de incasare
                nonOfficialDocsToPay.stream()
                        .sorted(Comparator.comparing(AccountingDocument::totalUnlinked))
                        .forEach(nonOfficialDoc -> {
                            // Same allocation rule as the invoice linking, applied to the
                            // unofficial documents.
                            BigDecimal totalLinked = totalNonOfficialDocs.get().min(nonOfficialDoc.totalUnlinked());
                            totalNonOfficialDocs.set(totalNonOfficialDocs.get().subtract(totalLinked));
                            AccountingDocumentMapping accDocMapping = new AccountingDocumentMapping();
                            accDocMapping.setTotal(totalLinked);
                            accDocMapping.setPays(incasare);
                            accDocMapping.setPaid(nonOfficialDoc);
                            accDocMapping.setId(new AccountingDocumentMappingId(incasare.getId(), nonOfficialDoc.getId()));
                            em.persist(accDocMapping);
                            incasare.getPaidDocs().add(accDocMapping);
                            nonOfficialDoc.getPaidBy().add(accDocMapping);
                        });
                // ### leg bc de incasare
                persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_ACC_DOC, user, incasare));
            }
            if (addDiscountDoc) {
                createDiscountDoc(incasare, user, persist).ifPresent(discountDocs::add);
            }
        }

        /**
         * creez plata discount doc
         */
        BigDecimal actualDiscUsed = (discFolosit == null ? BigDecimal.ZERO : discFolosit).subtract(discountLeft.get());
        // The payment discount document is made only when discount was requested and some was
        // actually spent.
        if (greaterThan(discFolosit, BigDecimal.ZERO) && greaterThan(actualDiscUsed, BigDecimal.ZERO)) {
            createPlataDiscDoc(discountDocs, actualDiscUsed, partner, user, persist);
        }
        if (persist) {
            persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.INCASEAZA, user, user.getSelectedGestiune(),
                    "vanzareDocIds=" + vanzareDocIds + ", partnerId=" + partnerId + ", achitat=" + achitat + ", contBancar=" + contBancar
                    + ", casaActiva=" + casaActiva + ", paidDocNr=" + paidDocNr
                    + ", transformaInFactura=" + transformaInFactura + ", transformaInBC=" + transformaInBC
                    + ", addDiscountDoc=" + addDiscountDoc + ", discFolosit=" + discFolosit
                    + ", paidDocs=" + paidDocs.stream().map(Document::getId).collect(toImmutableList())
                    + ", bonuriCasa=" + bonuriCasa.stream().map(Document::getId).collect(toImmutableList())
                    + ", discountDocs=" + discountDocs.stream().map(Document::getId).collect(toImmutableList())
            ));
        }
        // Temp documents are marked whether or not persist is set.
        tempDocs.stream().forEach(doc -> doc.setName("inc_created_flag"));

        // The caller reads the results under these four keys.
        return InvocationResult.ok(ImmutableMap.of("paid_docs_key", paidDocs, "accounting_doc_key", docsToPay, "bonuri_casa_key", bonuriCasa, "discount_doc_key", discountDocs));
    }

}
