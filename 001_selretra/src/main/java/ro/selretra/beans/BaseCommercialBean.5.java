package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import jakarta.annotation.security.PermitAll;
import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import ro.selretra.embeddable.ProductGestiuneMappingId;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.CasaDepartment;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.GrupaInteres;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.Reducere;
import ro.selretra.entities.comercial.mappings.PartnerGrupaInteresMapping;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.comercial.mappings.ProductReducereMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;

/**
 * Shared query and document-building helpers for commercial beans. Methods marked MANDATORY must
 * be called inside an existing container transaction, otherwise the container rejects the call.
 */
public abstract class BaseCommercialBean
{
    @PersistenceContext(unitName = "ColibriStatDatabase")
    protected EntityManager em;

    @EJB
    protected LoginBeanLocal loginBean;

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument loadAccDoc(long documentId, boolean loadConnectionOps)
    {
        // Returns null when no document has this id. The collection touches below only work while
        // the persistence context is still open, which the MANDATORY transaction guarantees.
        AccountingDocument doc = em.find(AccountingDocument.class, documentId);
        if (doc == null) { return null; }

        // Calling hasNext() forces the lazy operations collection to load now, so it can be read
        // after the transaction ends.
        doc.getOperatiuni().iterator().hasNext();
        if (loadConnectionOps) {
            // platit de:
            doc.getPaidBy().iterator().hasNext(); // trigger loading data
            // The list of paying documents is loaded first, then each payer's operations, so both
            // levels are available outside the transaction.
            doc.getPaidBy().forEach((adm) -> {
                adm.getPays().getOperatiuni().iterator().hasNext(); // trigger loading data
            });

            // ce plateste:
            doc.getPaidDocs().iterator().hasNext(); // trigger loading data
            doc.getPaidDocs().forEach((adm) -> {
                adm.getPaid().getOperatiuni().iterator().hasNext(); // trigger loading data
            });
        }

        return doc;
    }

    /**
     * Loads the given accounting documents through a constructor expression, so the returned
     * documents are not managed, and fills them with their operations.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected ImmutableList<AccountingDocument> loadDetachedAccDocs(Set<Long> accDocIds)
    {
        // Skips the query entirely when there are no ids, so an IN clause is never built from an
        // empty set.
        if (accDocIds.isEmpty()) {
            return ImmutableList.of();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT new AccountingDocument(company, doc.id, partner, doc.name, doc.tipDoc, doc.total,").append(PresentationUtils.NEWLINE);
        sb.append("doc.totalTva, doc.scadenta, doc.dataDoc, operator, gestiune,").append(PresentationUtils.NEWLINE);
        sb.append("doc.doc, doc.nrDoc, doc.rpz, doc.regCasa, doc.dataReceptie,").append(PresentationUtils.NEWLINE);
        sb.append("doc.nrReceptie, masina, doc.transportDateTime, doc.shouldTransport, doc.inContabilitate,").append(PresentationUtils.NEWLINE);
        sb.append("doc.editable, doc.points, doc.indicatii, doc.address, doc.phone, contBancar, doc.transportExpiry,")
            .append(PresentationUtils.NEWLINE);
        sb.append("doc.transportType, doc.payAtDriver) FROM AccountingDocument doc").append(PresentationUtils.NEWLINE);
        // LEFT JOINs keep documents whose company, partner, operator, gestiune, bank account or
        // vehicle is null; path joins in the constructor would drop them.
        sb.append("LEFT JOIN doc.company company").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN doc.partner partner").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN doc.operator operator").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN doc.gestiune gestiune").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN doc.contBancar contBancar").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN doc.masina masina WHERE").append(PresentationUtils.NEWLINE);
        sb.append("doc.id IN :qAccDocIds").append(PresentationUtils.NEWLINE);

        TypedQuery<AccountingDocument> query = em.createQuery(sb.toString(), AccountingDocument.class);
        query.setParameter("qAccDocIds", accDocIds);

        // Documents are keyed by id for fillAccDocsWithOperations. groupingBy builds a HashMap, so
        // the returned list is not in query or id order.
        Map<Long, List<AccountingDocument>> accDocsById = query
            .getResultStream()
            .collect(Collectors.groupingBy(Document::getId));
        fillAccDocsWithOperations(accDocsById);

        return accDocsById
            .values()
            .stream()
            .flatMap(Collection::stream)
            .collect(ListUtils.toImmutableList());
    }

    /**
     * whereClause is appended as raw JPQL after "AND " and may refer to the alias p. Its
     * parameters must be bound through addParametersCallback, which may be null when there are
     * none.
     */
    protected ImmutableList<Product> loadProducts(Company company, String whereClause, Consumer<TypedQuery<Product>> addParametersCallback)
    {
        ImmutableList<Gestiune> allGestiuni = allGestiuni(company);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT new Product(p.id, p.activ, p.barcode, p.name, p.uom,").append(PresentationUtils.NEWLINE);
        sb.append("p.categorie, p.pricePerUom, p.lastBuyingPriceNoTva, p.furnizori,").append(PresentationUtils.NEWLINE);
        sb.append("p.minStoc, p.hideWhenOrdering, uiCategory, dept, raion, p.imageUUID) FROM Product p").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN p.uiCategory uiCategory").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN p.department dept").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN p.raion raion").append(PresentationUtils.NEWLINE);
        sb.append("WHERE p.company = :qCompany").append(PresentationUtils.NEWLINE);
        if (!StringUtils.isEmpty(whereClause)) {
            sb.append("AND ").append(whereClause);
        }
        TypedQuery<Product> productsQuery = em.createQuery(sb.toString(), Product.class);
        productsQuery.setParameter("qCompany", company);
        if (addParametersCallback != null) {
            addParametersCallback.accept(productsQuery);
        }

        // Loads stock mappings for every gestiune of the company in one query, instead of one
        // query per product.
        TypedQuery<ProductGestiuneMapping> stocuriQuery = em.createQuery("""
                                                                         SELECT new ProductGestiuneMapping(pgm.id,
                                                                         gestiune, pgm.stoc, pgm.averageDaySale, pgm.maxSale) FROM ProductGestiuneMapping pgm
                                                                         LEFT JOIN pgm.gestiune gestiune
                                                                         WHERE gestiune.company = :qCompany
                                                                         """,
                                                                        ProductGestiuneMapping.class);
        stocuriQuery.setParameter("qCompany", company);
        List<ProductGestiuneMapping> stocuri = stocuriQuery.getResultList();

        TypedQuery<ProductReducereMapping> reduceriQuery = em.createQuery("""
                                                                          SELECT new ProductReducereMapping(prm.id,
                                                                          reducere) FROM ProductReducereMapping prm
                                                                          LEFT JOIN prm.reducere reducere
                                                                          WHERE reducere.company = :qCompany
                                                                          """,
                                                                          ProductReducereMapping.class);
        reduceriQuery.setParameter("qCompany", company);
        // Reductions grouped by product id. A product with no entry keeps its reduceri collection
        // unchanged.
        Map<Integer, List<ProductReducereMapping>> reduceriToProductId =
                reduceriQuery
                    .getResultStream()
                    .collect(Collectors.groupingBy(prm -> prm.getId().getProductId()));

        return productsQuery
            .getResultStream()
            .map(p -> {
                // add the stoc of every gestiune to the product
                allGestiuni
                    .stream()
                    .forEach(gest -> {
                        // Looks up the mapping through equals on a probe built from the product
                        // and gestiune ids. Every product must have a mapping for every gestiune:
                        // a miss makes indexOf return -1 and get(-1) throw.
                        int stocIndex = stocuri.indexOf(new ProductGestiuneMapping(new ProductGestiuneMappingId(p.getId(), gest.getId())));
                        ProductGestiuneMapping stoc = stocuri.get(stocIndex);
                        p.getStocuri().add(stoc);
                        // Each used mapping is removed, so later lookups scan a shorter list.
                        stocuri.remove(stoc);
                    });

                List<ProductReducereMapping> reduceriProdus = reduceriToProductId.get(p.getId());
                if (reduceriProdus != null) {
                    p.getReduceri().addAll(reduceriProdus);
                }

                return p;
            })
            .collect(ListUtils.toImmutableList());
    }

    @PermitAll
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    protected ImmutableList<Product> convertToProducts(Company company, ImmutableList<Operatiune> ops)
    {
        // Operations without a barcode are ignored and duplicate barcodes collapse. The result
        // holds one product per matching barcode, not one per operation, and it is not aligned
        // with ops.
        ImmutableSet<String> barcodes = ops
            .stream()
            .filter(op -> !StringUtils.isEmpty(op.getBarcode()))
            .map(Operatiune::getBarcode)
            .collect(ListUtils.toImmutableSet());
        if (barcodes.isEmpty()) {
            return ImmutableList.of();
        }

        return loadProducts(company,
                            "p.barcode IN :qBarcodes",
                            q -> q.setParameter("qBarcodes", barcodes));
    }

    /**
     * create incasare document; if nrDoc is empty, the next number is generated
     */
    protected AccountingDocument createIncasare(User user, Partner partner, Gestiune gestiune, String name, BigDecimal achitat, String paidDocDoc, boolean regCasa, ContBancar contBancar, String nrDoc, BigDecimal tvaExtractDivisor)
    {
        Company company = user.getSelectedCompany();
        AccountingDocument paidDoc = new AccountingDocument();
        paidDoc.setCompany(company);
        paidDoc.setName(name);
        paidDoc.setTipDoc(Document.TipDoc.INCASARE);
        paidDoc.setTotal(achitat);
        paidDoc.setTotalTva(AccountingDocument.extractTvaAmount(achitat, tvaExtractDivisor));
        paidDoc.setPartner(partner);
        paidDoc.setOperator(user);
        paidDoc.setGestiune(gestiune);
        paidDoc.setDoc(paidDocDoc);

        if (StringUtils.isEmpty(nrDoc)) {
            String nextNr = nextDocNr(company, paidDoc.getDoc(),
                                      gestiune, LocalDateUtils.POSTGRES_MIN, LocalDateUtils.POSTGRES_MAX, Document.TipDoc.INCASARE);
            paidDoc.setNrDoc(nextNr);
        }
        else {
            paidDoc.setNrDoc(nrDoc);
        }

        // The document counts as booked when it goes through the cash register or a bank account.
        paidDoc.setInContabilitate(regCasa || (contBancar != null));
        paidDoc.setRpz(false);
        paidDoc.setRegCasa(regCasa);
        paidDoc.setContBancar(contBancar);

        return paidDoc;
    }

    /**
     * create plata/ordin de plata document
     */
    protected AccountingDocument createPlata(User user, Partner partner, Gestiune gestiune, String name, BigDecimal achitat, boolean regCasa, ContBancar contBancar, String doc, String nrDoc, LocalDateTime dataDoc, BigDecimal tvaExtractDivisor)
    {
        Company company = user.getSelectedCompany();
        AccountingDocument paidDoc = new AccountingDocument();
        paidDoc.setCompany(company);
        paidDoc.setName(name);
        paidDoc.setTipDoc(Document.TipDoc.PLATA);
        paidDoc.setTotal(achitat);
        paidDoc.setTotalTva(AccountingDocument.extractTvaAmount(achitat, tvaExtractDivisor));
        paidDoc.setPartner(partner);
        paidDoc.setOperator(user);
        paidDoc.setGestiune(gestiune);
        paidDoc.setDoc(doc);
        paidDoc.setNrDoc(nrDoc);
        paidDoc.setDataDoc(dataDoc);
        paidDoc.setNrReceptie(nrDoc);
        paidDoc.setRpz(false);
        paidDoc.setRegCasa(regCasa);
        paidDoc.setContBancar(contBancar);
        // Must come after setDoc, because isChitanta reads the doc field set above.
        paidDoc.setInContabilitate(paidDoc.isChitanta() || regCasa || (contBancar != null));

        return paidDoc;
    }

    @PermitAll
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected final InvocationResult addDiscountGrupaInteres(AccountingDocument doc, boolean persist)
    {
        if (doc == null) {
            return InvocationResult.ok();
        }

        // Refuses a second discount when any operation on the document is already a discount
        // product.
        if (doc.getOperatiuni_Stream().filter(Product::isDiscount).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("BCB_ADGI867").description("Pe bon exista deja un discount!"));
        }

        // discount bon DOAR DIN VANZARI !!
        if (!doc.getTipDoc().equals(Document.TipDoc.VANZARE)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("BCB_ADGI876").description("Discountul pe grupe de interes se poate adauga doar pe document de VANZARE: " + doc.getTipDoc()));
        }

        Company company = doc.getCompany();

        Partner partner = doc.getPartner();
        if ((partner == null) || partner.getGrupeInteres().isEmpty()) {
            return InvocationResult.ok();
        }

        BigDecimal discountGrupe = partner.discountGrupeInteres();
        if (NumberUtils.smallerThanOrEqual(discountGrupe, BigDecimal.ZERO)) {
            return InvocationResult.ok();
        }

        // Falls back to 0.19 when the company has no tva_percent value.
        BigDecimal tvaPercent = new BigDecimal(getOrCreate(em, company, "tva_percent")//
            .getValueOr("0.19"));
        BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

        // Only groups with a positive percentage are named. For groups A and B the name is
        // "DISCOUNT A, B".
        String discountDisplayName = partner //
                                              .getGrupeInteres()
                                              .stream()
                                              .map(PartnerGrupaInteresMapping::getGrupaInteres)
                                              .filter(gi -> NumberUtils.greaterThan(gi.getDiscountPercentage(), BigDecimal.ZERO))
                                              .map(GrupaInteres::displayName)
                                              .collect(Collectors.joining(", ", "DISCOUNT ", ""));

        BigDecimal discountTotal = doc.getCalculatedDiscount(discountGrupe, partner.cappedAdaosGrupeInteres());
        if (NumberUtils.equal(discountTotal, BigDecimal.ZERO)) {
            return InvocationResult.ok();
        }

        Operatiune discOp = new Operatiune();
        discOp.setCompany(company);
        discOp.setBarcode("DISC");
        // The sign is carried by the quantity and the price is always the absolute amount. For
        // example, discountTotal 10 gives quantity -1 at price 10, and -10 gives quantity 1 at
        // price 10.
        discOp.setCantitate(NumberUtils.smallerThan(discountTotal, BigDecimal.ZERO) ? BigDecimal.ONE : BigDecimal.ONE.negate());
        discOp.setCategorie("DISCOUNT");
        discOp.setGestiune(doc.getGestiune()); // la fel ca si documentul
        discOp.setName(discountDisplayName);
        discOp.setUom("%");
        discOp.setOperator(loginBean.loggedUser());
        discOp.setTipOp(Operatiune.TipOp.IESIRE);
        discOp.setRpz(false);
        discOp.setShouldVerify(doc.isShouldTransport());
        discOp.setPretVanzareUnitarCuTVA(discountTotal.abs());
        Operatiune.updateAmounts(discOp, tvaPercent, tvaExtractDivisor);
        if (persist) {
            // Persisted before being linked to the document. The later setAccDoc is still flushed
            // because the entity is managed within the same transaction.
            em.persist(discOp);
        }
        discOp.setAccDoc(doc);
        doc.getOperatiuni().add(discOp);
        return InvocationResult.ok();
    }

    @PermitAll
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected final InvocationResult addReducere(AccountingDocument doc, Product p, Operatiune originalOp, boolean persist)
    {
        // discount bon DOAR DIN VANZARI !!
        if (!doc.getTipDoc().equals(Document.TipDoc.VANZARE)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("AR_ADGI1247").description("Reducerea se poate adauga doar pe document de VANZARE: " + doc.getTipDoc()));
        }

        Company company = doc.getCompany();

        // discountul se ia pe produs; 'cel mai maricel'
        Reducere reducere //
                          = p
                              .getReduceri()
                              .stream()
                              .map(ProductReducereMapping::getReducere)
                              .filter(red -> red.isApplicable(originalOp))
                              // 'cel mai maricel'
                              .reduce((red1, red2) -> red1.max(red2, originalOp))
                              .orElse(null);
        // No reduction on the product applies to this operation.
        if (reducere == null) {
            return InvocationResult.ok();
        }

        BigDecimal discountTotal = reducere.calculateDiscount(originalOp);
        if (NumberUtils.equal(discountTotal, BigDecimal.ZERO)) {
            return InvocationResult.ok();
        }

        // TVA percent ce se foloseste in calcule
        BigDecimal tvaPercent = Optional
            .ofNullable(reducere.getDiscountProduct())
            // daca produsul de discount are departament propriu, atunci TVA va fi setat de acel departament!
            .map(Product::getDepartment)
            .map(CasaDepartment::getTvaPercentage)
            .orElseGet(() -> new BigDecimal(getOrCreate(em, company, "tva_percent") //
                .getValueOr("0.19")));

        // A discount product with no department, or a department without a TVA percentage, falls
        // back to the company tva_percent, then to 0.19.
        BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

        Operatiune discOp = new Operatiune();
        discOp.setCompany(company);
        // Barcode and name come from the discount product when there is one, otherwise "DISC" and
        // "DISCOUNT".
        discOp.setBarcode(PresentationUtils.safeString(reducere.getDiscountProduct(), Product::getBarcode, "DISC"));
        // Same sign rule as the group discount: quantity carries the sign, price is the absolute
        // value.
        discOp.setCantitate(NumberUtils.smallerThan(discountTotal, BigDecimal.ZERO) ? BigDecimal.ONE : BigDecimal.ONE.negate());
        discOp.setCategorie("DISCOUNT");
        discOp.setGestiune(originalOp.getGestiune()); // la fel ca si operatiunea originala
        discOp.setName(PresentationUtils.safeString(reducere.getDiscountProduct(), Product::getName, "DISCOUNT"));
        discOp.setUom("-");
        discOp.setOperator(loginBean.loggedUser());
        discOp.setTipOp(Operatiune.TipOp.IESIRE);
        discOp.setRpz(false);
        discOp.setShouldVerify(doc.isShouldTransport());
        discOp.setPretVanzareUnitarCuTVA(discountTotal.abs());
        Operatiune.updateAmounts(discOp, tvaPercent, tvaExtractDivisor);

        if (persist) {
            em.persist(discOp);
        }

        discOp.setAccDoc(doc);
        doc.getOperatiuni().add(discOp);

        return InvocationResult.ok();
    }

    @PermitAll
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected final InvocationResult addReducere_V2(AccountingDocument doc, Product p, Operatiune originalOp, BigDecimal discountTotal, boolean persist)
    {
        // discount bon DOAR DIN VANZARI !!
        if (!doc.getTipDoc().equals(Document.TipDoc.VANZARE)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("AR_ADGI1247").description("Reducerea se poate adauga doar pe document de VANZARE: " + doc.getTipDoc()));
        }

        Company company = doc.getCompany();

        if ((discountTotal == null) || NumberUtils.equal(discountTotal, BigDecimal.ZERO)) {
            return InvocationResult.ok();
        }

        // TVA percent ce se foloseste in calcule
        BigDecimal tvaPercent = p
            .deptTvaPercentage()
            // daca produsul are departament propriu, atunci TVA va fi setat de acel departament!
            .orElseGet(() -> new BigDecimal(getOrCreate(em, company, "tva_percent") //
                .getValueOr("0.19")));

        BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

        Operatiune discOp = new Operatiune();
        discOp.setCompany(company);
        discOp.setBarcode("DISC");
        // Same sign rule: a positive discount gives quantity -1 and a negative one gives quantity
        // 1, with the absolute amount as the price.
        discOp.setCantitate(NumberUtils.smallerThan(discountTotal, BigDecimal.ZERO) ? BigDecimal.ONE : BigDecimal.ONE.negate());
        discOp.setCategorie("DISCOUNT");
        discOp.setGestiune(originalOp.getGestiune()); // la fel ca si operatiunea originala
        // For a product named X the line reads "DISCOUNT: X".
        discOp.setName(MessageFormat.format("{0}: {1}", "DISCOUNT", p.getName()));
        discOp.setUom("-");
        discOp.setOperator(loginBean.loggedUser());
        discOp.setTipOp(Operatiune.TipOp.IESIRE);
        discOp.setRpz(false);
        discOp.setPretVanzareUnitarCuTVA(discountTotal.abs());
        Operatiune.updateAmounts(discOp, tvaPercent, tvaExtractDivisor);

        // owner e `originalOp`
        discOp.setOwnerOp(originalOp);

        if (persist) {
            em.persist(discOp);
        }

        discOp.setAccDoc(doc);
        doc.getOperatiuni().add(discOp);

        return InvocationResult.ok();

    }

    @PermitAll
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected void persistAuditEvent(AuditEvent auditEvent)
    {
        em.persist(auditEvent);
    }
}
