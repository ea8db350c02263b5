package ro.selretra.entities.comercial;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EnumType;
import jakarta.persistence.FetchType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Transient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.ExcludeGson;
import ro.selretra.util.PresentationUtils;
import ro.selretra.wrappers.RulajPartener;

/**
 * Invoice, cash receipt, payment, collection, transfer, salary sheet, contract... The kind is the
 * doc text ("FACTURA", "BON DE CASA", ...) together with tipDoc. A document's value is its stored
 * total plus the value of its operations, as the native SQL computes it: purchase values on a
 * CUMPARARE, sale values on every other kind.
 */
@Entity
@NamedQuery(name = "AccountingDocument.allDocs", query = """
    SELECT DISTINCT accDoc FROM AccountingDocument accDoc JOIN accDoc.operatiuni op
    WHERE op.gestiune = :qGestiune
    AND EXTRACT(DATE FROM accDoc.dataDoc) BETWEEN :qFrom AND :qUntil""")
public class AccountingDocument extends Document {

    private static final long serialVersionUID = 1L;

    /**
     * Payment term in days when the partner has none.
     */
    public static final Integer DEFAULT_TERMEN_PLATA = 30;

    /**
     * The sale kinds an open receipt may be closed as without the Super Administrator role.
     */
    public static final ImmutableSet<String> VANZARE_NO_BONCASA_DOC_TYPES = ImmutableSet.of("FACTURA", "BON CONSUM", "PROFORMA", "AVIZ");

    /**
     * Kinds that stay out of accounting until merged into a FACTURA or a cash receipt.
     */
    private static final ImmutableSet<String> UNOFFICIAL_DOCS = ImmutableSet.of("BON CONSUM", "PROFORMA");

    private static final String BON_DE_CASA = "BON DE CASA";

    /**
     * Number of a still-open cash receipt.
     */
    private static final String UNCLOSED_NR = "-1";

    public static enum LoadBonuri {
        SI_BONURI, DOAR_BONURI, FARA_BONURI
    }

    public static enum RPZLoad {
        INDIFERENT, DOAR_RPZ, FARA_RPZ
    }

    public static enum CasaLoad {
        INDIFERENT, DOAR_CASA, FARA_CASA
    }

    public static enum BancaLoad {
        INDIFERENT, DOAR_BANCA, FARA_BANCA
    }

    public static enum ContaLoad {
        INDIFERENT, DOAR_CONTA, FARA_CONTA
    }

    public static enum CoveredDocsLoad {
        INDIFERENT, DOAR_COVERED, FARA_COVERED
    }

    public static enum DocumentTypesLoad {
        INDIFERENT, FARA_DISCOUNTURI, DOAR_DISCOUNTURI
    }

    /**
     * Stored by name; the declaration order is the order undelivered documents are listed in.
     */
    public static enum TransportType {
        /**
         * Renaming a constant leaves rows stored under the old name unreadable.
         */
        DELIVERY, CLIENT_PICKUP, WAIT_ORDER
    }

    @ManyToOne
    @JoinColumn(name = "gestiune_id")
    private Gestiune gestiune;

    private String doc;

    /**
     * "-1" here marks a cash receipt that is still open.
     */
    private String nrDoc;

    private String nrReceptie;

    /**
     * Every new object gets the current time; a loaded row overwrites it.
     */
    private LocalDateTime dataReceptie = LocalDateTime.now();

    private boolean rpz;

    private boolean regCasa;

    private boolean inContabilitate;

    /**
     * True until a user allowed to lock documents clears it; no creation path sets it.
     */
    private boolean editable = true;

    @ManyToOne
    @JoinColumn(name = "masina_id")
    private Masina masina;

    private LocalDateTime transportDateTime;

    private Duration transportExpiry;

    @Enumerated(EnumType.STRING)
    private TransportType transportType;

    private boolean shouldTransport;

    private boolean payAtDriver;

    private int points;

    private String indicatii;

    private String address;

    private String phone;

    @ManyToOne
    @JoinColumn(name = "contbancar_id")
    private ContBancar contBancar;

    /**
     * Removing the document removes its lines; clearing the set first keeps lines that were moved
     * to another document. Loaded with the document, since getTotal and getTotalTva sum them.
     */
    @OneToMany(mappedBy = "accDoc", cascade = CascadeType.REMOVE, fetch = FetchType.EAGER)
    private Set<Operatiune> operatiuni = new HashSet<>();

    /**
     * Links where this document is the one paid; they go with it when it is removed (deleteAccDoc
     * refuses a paid document, a deleted partner's documents go with their links).
     */
    @ExcludeGson
    @OneToMany(mappedBy = "paid", cascade = CascadeType.REMOVE)
    private Set<AccountingDocumentMapping> paidBy = new HashSet<>();

    /**
     * Links where this document is the payer; a link dropped from here is deleted.
     */
    @ExcludeGson
    @OneToMany(mappedBy = "pays", orphanRemoval = true)
    private Set<AccountingDocumentMapping> paidDocs = new HashSet<>();

    /**
     * Filled for the client by the debt reports; not persisted, but serialized.
     */
    @Transient
    private RulajPartener rulajPartener;

    public AccountingDocument() {
    }

    /**
     * JPQL constructor expression (loadAccDocs, loadDetachedAccDocs); the collections start empty.
     */
    public AccountingDocument(final Company company, final Long id, final Partner partner, final String name,
        final TipDoc tipDoc, final BigDecimal total, final BigDecimal totalTva, final LocalDate scadenta,
        final LocalDateTime dataDoc, final User operator, final Gestiune gestiune, final String doc, final String nrDoc,
        final boolean rpz, final boolean regCasa, final LocalDateTime dataReceptie, final String nrReceptie,
        final Masina masina, final LocalDateTime transportDateTime, final boolean shouldTransport,
        final boolean inContabilitate, final boolean editable, final int points, final String indicatii,
        final String address, final String phone, final ContBancar contBancar, final Duration transportExpiry,
        final TransportType transportType, final boolean payAtDriver) {
        // The parameter order must match the select list of the constructor expressions; a
        // mismatch only shows when those queries are built.
        super(company, id, partner, name, tipDoc, total, totalTva, scadenta, dataDoc, operator);
        this.gestiune = gestiune;
        this.doc = doc;
        this.nrDoc = nrDoc;
        this.rpz = rpz;
        this.regCasa = regCasa;
        this.dataReceptie = dataReceptie;
        this.nrReceptie = nrReceptie;
        this.masina = masina;
        this.transportDateTime = transportDateTime;
        this.shouldTransport = shouldTransport;
        this.inContabilitate = inContabilitate;
        this.editable = editable;
        this.points = points;
        this.indicatii = indicatii;
        this.address = address;
        this.phone = phone;
        this.contBancar = contBancar;
        this.transportExpiry = transportExpiry;
        this.transportType = transportType;
        this.payAtDriver = payAtDriver;
    }

    /**
     * The document's value: stored total (0 when null) plus its operations' value VAT included.
     * Never null.
     */
    @Override
    public BigDecimal getTotal() {
        // The flag is read once, not per operation. With no operations the stored total is
        // returned alone; a stored 10 plus lines of 50 and 40 gives 100.
        final boolean purchase = isPurchase();
        return operatiuni.stream()
            .map(op -> purchase
                ? nz(op.getValoareAchizitieFaraTVA()).add(nz(op.getValoareAchizitieTVA()))
                : op.getTotal())
            .reduce(nz(super.getTotal()), BigDecimal::add);
    }

    /**
     * The VAT part of {@link #getTotal()}: stored VAT plus the operations' VAT. Never null.
     */
    @Override
    public BigDecimal getTotalTva() {
        // This must pick the same side, purchase or sale, as getTotal, so the VAT stays a part of
        // that total. A null VAT counts as 0.
        final boolean purchase = isPurchase();
        return operatiuni.stream()
            .map(op -> nz(purchase ? op.getValoareAchizitieTVA() : op.getValoareVanzareTVA()))
            .reduce(nz(super.getTotalTva()), BigDecimal::add);
    }

    private boolean isPurchase() {
        return TipDoc.CUMPARARE.equals(getTipDoc());
    }

    /**
     * Value not yet covered by payment links: on a paid document what is still unpaid, on a payer
     * what it has left to give. Links with no id or documents count by their total alone.
     */
    public BigDecimal totalUnlinked() {
        return totalUnlinked(mapping -> true);
    }

    /**
     * As {@link #totalUnlinked()}, subtracting only the links the filter keeps.
     */
    public BigDecimal totalUnlinked(final Predicate<AccountingDocumentMapping> linksToCount) {
        // Both link sets are subtracted from the same total. A total of 100 with links of 30 and
        // 50 leaves 20. Links above the total give a negative result, which isNotFullyCovered
        // treats as covered.
        return Stream.concat(paidBy.stream(), paidDocs.stream())
            .filter(linksToCount)
            .map(mapping -> nz(mapping.getTotal()))
            .reduce(getTotal(), BigDecimal::subtract);
    }

    public boolean isNotFullyCovered() {
        // Zero and overpaid both count as covered.
        return totalUnlinked().signum() > 0;
    }

    public boolean isNotEditable() {
        return !editable;
    }

    /**
     * Every kind except BON CONSUM and PROFORMA counts for accounting.
     */
    public boolean isOfficialDoc() {
        // A null doc is neither official nor unofficial.
        return doc != null && !isUnofficialDoc();
    }

    public boolean isOfficialVanzariDoc() {
        return TipDoc.VANZARE.equals(getTipDoc()) && isOfficialDoc();
    }

    public boolean isUnofficialDoc() {
        // The text is trimmed and upper-cased, so " proforma " is unofficial too.
        return doc != null && UNOFFICIAL_DOCS.contains(doc.trim().toUpperCase());
    }

    public boolean isChitanta() {
        return doc != null && "CHITANTA".equalsIgnoreCase(doc.trim());
    }

    public boolean inContBancar() {
        return contBancar != null;
    }

    /**
     * True once transportDateTime + transportExpiry has passed; a document without both never
     * expires.
     */
    public boolean transportExpired() {
        // isAfter is strict, so at the exact expiry instant the transport has not expired yet.
        return transportDateTime != null && transportExpiry != null
            && LocalDateTime.now().isAfter(transportDateTime.plus(transportExpiry));
    }

    /**
     * One line about the trip: when, for whom, where and the instructions.
     */
    public String transportDetails() {
        // Blank parts are dropped so no empty separators appear. The time is written in ISO-8601
        // form.
        return Stream.of(transportDateTime == null ? null : transportDateTime.toString(),
                PresentationUtils.safeString(getPartner(), Partner::getName), address, phone, indicatii)
            .filter(part -> part != null && !part.isBlank())
            .collect(Collectors.joining(", "));
    }

    public Stream<Operatiune> getOperatiuni_Stream() {
        return operatiuni.stream();
    }

    public LocalDate getDataDoc_toLocalDate() {
        // This throws NullPointerException when dataDoc is null.
        return getDataDoc().toLocalDate();
    }

    /**
     * Splits the document's RPZ operations per gestiune: one detached copy (same id) per gestiune,
     * carrying that gestiune and only its RPZ operations. A document without RPZ operations gives
     * one copy without operations, so only its stored total counts.
     */
    public Stream<AccountingDocument> separateForRPZ() {
        // LinkedHashMap keeps the gestiuni in the order first met. That order follows the HashSet
        // of operations, so it is not stable between loads. An operation without its own gestiune
        // falls under the document's. If both are null the key is null, which this map allows.
        final Map<Gestiune, List<Operatiune>> opsByGestiune = new LinkedHashMap<>();
        operatiuni.stream()
            .filter(Operatiune::isRpz)
            .forEach(op -> opsByGestiune.computeIfAbsent(op.getGestiune() != null ? op.getGestiune() : gestiune,
                key -> new ArrayList<>()).add(op));
        if (opsByGestiune.isEmpty()) {
            // The copy keeps the header gestiune and has no operations.
            return Stream.of(copy(getId(), getDataDoc()));
        }
        return opsByGestiune.entrySet().stream().map(entry -> {
            final AccountingDocument part = copy(getId(), getDataDoc());
            part.gestiune = entry.getKey();
            part.operatiuni.addAll(entry.getValue());
            return part;
        });
    }

    /**
     * Interest-group discount for this sale: per line with a positive value (DISCOUNT lines
     * excluded), value × discountPercentage, capped, when cappedAdaos is given, at that fraction of
     * the line's markup (sale value − purchase value, VAT included), as Reducere caps its discount.
     * Both percentages are fractions (0.05 for 5%). Rounded to 2 decimals.
     */
    public BigDecimal getCalculatedDiscount(final BigDecimal discountPercentage, final BigDecimal cappedAdaos) {
        // DISCOUNT lines are skipped so a discount earns no discount, and lines of zero or
        // negative value earn none either. A line of 100 at 0.05 gives 5; with a purchase value of
        // 90 and a cap of 0.3, the markup of 10 caps it at 3, so the result is 3.00. Only the sum
        // is rounded.
        return operatiuni.stream()
            .filter(op -> !"DISCOUNT".equals(op.getCategorie()))
            .filter(op -> op.getTotal().signum() > 0)
            .map(op -> {
                // A null percentage gives a zero discount.
                final BigDecimal discount = op.getTotal().multiply(nz(discountPercentage));
                if (cappedAdaos == null) {
                    return discount;
                }
                final BigDecimal adaos = op.getTotal()
                    .subtract(nz(op.getValoareAchizitieFaraTVA()).add(nz(op.getValoareAchizitieTVA())))
                    .max(BigDecimal.ZERO);
                return discount.min(adaos.multiply(cappedAdaos));
            })
            .reduce(BigDecimal.ZERO, BigDecimal::add)
            .setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * A new, unpersisted, editable copy of the header, dated now, without operations or links.
     */
    public AccountingDocument duplicate() {
        // A null id makes the copy a new row when persisted. Operations and links start empty
        // because copy goes through the constructor.
        final AccountingDocument copy = copy(null, LocalDateTime.now());
        // copy carried the old reception time; the duplicate is received now.
        copy.dataReceptie = LocalDateTime.now();
        copy.editable = true;
        return copy;
    }

    private AccountingDocument copy(final Long copyId, final LocalDateTime copyDataDoc) {
        // This passes super.getTotal() and super.getTotalTva(), the stored parts only. This
        // class's getters already add the operations, so a copy that later gets operations, as
        // separateForRPZ does, would count them twice.
        return new AccountingDocument(getCompany(), copyId, getPartner(), getName(), getTipDoc(), super.getTotal(),
            super.getTotalTva(), getScadenta(), copyDataDoc, getOperator(), gestiune, doc, nrDoc, rpz, regCasa,
            dataReceptie, nrReceptie, masina, transportDateTime, shouldTransport, inContabilitate, editable, points,
            indicatii, address, phone, contBancar, transportExpiry, transportType, payAtDriver);
    }

    /**
     * True for a cash receipt still open: doc "BON DE CASA" numbered "-1".
     */
    public static boolean isUnclosedBonCasa(final AccountingDocument accDoc) {
        // The doc is compared ignoring case but not trimmed, and the number must be exactly "-1".
        // A null document is not an open receipt.
        return accDoc != null && BON_DE_CASA.equalsIgnoreCase(accDoc.getDoc()) && UNCLOSED_NR.equals(accDoc.getNrDoc());
    }

    // The automatic numbers are never all digits, so numbering by nextDocNr never counts them.

    public static String automaticTransferNr(final LocalDate date) {
        // BASIC_ISO_DATE writes eight digits, year, month and day, with no separators. Every
        // transfer of one day gets the same number.
        return "TRANSFER_" + date.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    public static String automaticNotificationNr(final LocalDate date) {
        return "NOTIFICARE_" + date.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    public static String automaticProcesSchimbarePretNr(final LocalDate date) {
        return "SCHIMBARE_PRET_" + date.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Unique per day and gestiune.
     */
    public static String automaticBrewNr(final LocalDate date, final Gestiune gestiune) {
        // The gestiune must not be null.
        return "PRODUCTIE_" + date.format(DateTimeFormatter.BASIC_ISO_DATE) + "_" + gestiune.getId();
    }

    /**
     * One per month: any day of the month gives the same number.
     */
    public static String automaticSalarNr(final LocalDate month) {
        // uuuu is the proleptic year, so this prints the same four digits as the year of
        // BASIC_ISO_DATE.
        return "SALAR_" + month.format(DateTimeFormatter.ofPattern("uuuuMM"));
    }

    /**
     * VAT contained in a gross amount: gross − gross / divisor, the net rounded to 2 decimals, so
     * 119 with divisor 1.19 gives 19 and divisor 1 gives 0. A null amount gives 0.
     */
    public static BigDecimal extractTvaAmount(final BigDecimal gross, final BigDecimal tvaExtractDivisor) {
        if (gross == null) {
            return BigDecimal.ZERO;
        }
        // The net is rounded and the VAT is what remains, so net plus VAT always equals the gross.
        // For example, 100 with divisor 1.19 gives a net of 84.03 and a VAT of 15.97. A null or
        // zero divisor throws.
        return gross.subtract(gross.divide(tvaExtractDivisor, 2, RoundingMode.HALF_UP));
    }

    /**
     * VAT rate as a fraction at the given scale: 19 on 100 gives 0.19. A zero or missing net gives
     * 0.
     */
    public static BigDecimal extractTvaPercentage(final BigDecimal netAmount, final BigDecimal tvaAmount, final int scale) {
        if (netAmount == null || netAmount.signum() == 0) {
            // Zero carries the requested scale, like the divided result.
            return BigDecimal.ZERO.setScale(scale);
        }
        // A null VAT counts as 0; 19 over 100 at scale 4 gives 0.1900.
        return nz(tvaAmount).divide(netAmount, scale, RoundingMode.HALF_UP);
    }

    /**
     * VAT rate of the document, for a payment or collection of it.
     */
    public static BigDecimal extractTvaPercentage(final AccountingDocument accDoc, final Company company, final EntityManager em) {
        return extractTvaPercentage(ImmutableList.of(accDoc), company, em);
    }

    /**
     * Overall VAT rate of the documents (their VAT over their net, scale 4), so a payment carries
     * the same share of VAT as what it pays. With no documents, or no net value, the company's
     * "tva_percent" property, 0.19 when unset.
     */
    public static BigDecimal extractTvaPercentage(final Collection<AccountingDocument> accDocs, final Company company,
        final EntityManager em) {
        // The rates are weighted by value, not averaged. A document of 119 with 19 VAT and one of
        // 105 with 5 VAT give 24 over 200, which is 0.1200.
        final BigDecimal tva = accDocs.stream().map(AccountingDocument::getTotalTva).reduce(BigDecimal.ZERO, BigDecimal::add);
        final BigDecimal net = accDocs.stream().map(AccountingDocument::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add).subtract(tva);
        if (net.signum() != 0) {
            return extractTvaPercentage(net, tva, 4);
        }
        // This is reached with no documents, or when the net values cancel to zero. A stored value
        // that is not a number makes the BigDecimal constructor throw. The result's scale comes
        // from the text, 2 for "0.19", not the 4 used above.
        return new BigDecimal(em.createNamedQuery("PersistedProp.getByKey", PersistedProp.class)
            .setParameter("qKey", "tva_percent")
            .setParameter("qCompany", company)
            .getResultStream()
            .findFirst()
            .map(prop -> prop.getValueOr("0.19"))
            .orElse("0.19"));
    }

    /**
     * The unofficial documents that are still editable, the ones merged into one FACTURA or BC.
     */
    public static ImmutableList<AccountingDocument> extractNonOfficialEditableDocs(final List<AccountingDocument> accDocs) {
        return accDocs.stream().filter(AccountingDocument::isNonOfficialEditable).collect(ImmutableList.toImmutableList());
    }

    /**
     * The complement of {@link #extractNonOfficialEditableDocs(List)}: these pass through
     * unchanged.
     */
    public static Stream<AccountingDocument> extractOfficialOrNotEditableDocs_Stream(final List<AccountingDocument> accDocs) {
        // This filter must stay the exact negation of the one above, so every document lands in
        // exactly one of the two.
        return accDocs.stream().filter(accDoc -> !accDoc.isNonOfficialEditable());
    }

    private boolean isNonOfficialEditable() {
        // A locked unofficial document is not merged again.
        return isUnofficialDoc() && editable;
    }

    private static BigDecimal nz(final BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public Gestiune getGestiune() {
        return gestiune;
    }

    public void setGestiune(final Gestiune gestiune) {
        this.gestiune = gestiune;
    }

    public String getDoc() {
        return doc;
    }

    public void setDoc(final String doc) {
        this.doc = doc;
    }

    public String getNrDoc() {
        return nrDoc;
    }

    public void setNrDoc(final String nrDoc) {
        this.nrDoc = nrDoc;
    }

    public String getNrReceptie() {
        return nrReceptie;
    }

    public void setNrReceptie(final String nrReceptie) {
        this.nrReceptie = nrReceptie;
    }

    public LocalDateTime getDataReceptie() {
        return dataReceptie;
    }

    public void setDataReceptie(final LocalDateTime dataReceptie) {
        this.dataReceptie = dataReceptie;
    }

    public boolean isRpz() {
        return rpz;
    }

    public void setRpz(final boolean rpz) {
        this.rpz = rpz;
    }

    public boolean isRegCasa() {
        return regCasa;
    }

    public void setRegCasa(final boolean regCasa) {
        this.regCasa = regCasa;
    }

    public boolean isInContabilitate() {
        return inContabilitate;
    }

    public void setInContabilitate(final boolean inContabilitate) {
        this.inContabilitate = inContabilitate;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;
    }

    public Masina getMasina() {
        return masina;
    }

    public void setMasina(final Masina masina) {
        this.masina = masina;
    }

    public LocalDateTime getTransportDateTime() {
        return transportDateTime;
    }

    public void setTransportDateTime(final LocalDateTime transportDateTime) {
        this.transportDateTime = transportDateTime;
    }

    public Duration getTransportExpiry() {
        return transportExpiry;
    }

    public void setTransportExpiry(final Duration transportExpiry) {
        this.transportExpiry = transportExpiry;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public void setTransportType(final TransportType transportType) {
        this.transportType = transportType;
    }

    public boolean isShouldTransport() {
        return shouldTransport;
    }

    public void setShouldTransport(final boolean shouldTransport) {
        this.shouldTransport = shouldTransport;
    }

    public boolean isPayAtDriver() {
        return payAtDriver;
    }

    public void setPayAtDriver(final boolean payAtDriver) {
        this.payAtDriver = payAtDriver;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(final int points) {
        this.points = points;
    }

    public String getIndicatii() {
        return indicatii;
    }

    public void setIndicatii(final String indicatii) {
        this.indicatii = indicatii;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public ContBancar getContBancar() {
        return contBancar;
    }

    public void setContBancar(final ContBancar contBancar) {
        this.contBancar = contBancar;
    }

    /**
     * This returns the live set, not a copy, so changing it changes what getTotal and getTotalTva
     * return.
     */
    public Set<Operatiune> getOperatiuni() {
        return operatiuni;
    }

    public void setOperatiuni(final Set<Operatiune> operatiuni) {
        this.operatiuni = operatiuni;
    }

    public Set<AccountingDocumentMapping> getPaidBy() {
        return paidBy;
    }

    public Set<AccountingDocumentMapping> getPaidDocs() {
        return paidDocs;
    }

    public RulajPartener getRulajPartener() {
        return rulajPartener;
    }

    public void setRulajPartener(final RulajPartener rulajPartener) {
        this.rulajPartener = rulajPartener;
    }

    /**
     * For example "FACTURA 123".
     */
    public String displayNameShort() {
        // trim drops the separating space when one part is empty.
        return (PresentationUtils.safeString(doc) + " " + PresentationUtils.safeString(nrDoc)).trim();
    }

    /**
     * For example "FACTURA 123 din 2024-03-01 PARTENER"; never null.
     */
    @Override
    public String displayName() {
        // With no dataDoc, nothing follows "din" but the partner.
        return (displayNameShort() + " din " + (getDataDoc() == null ? "" : getDataDoc().toLocalDate()) + " "
            + PresentationUtils.safeString(getPartner(), Partner::getName)).trim();
    }

    @Override
    public String toString() {
        return super.toString() + " [doc=" + doc + ", nrDoc=" + nrDoc + ", nrReceptie=" + nrReceptie + ", dataReceptie="
            + dataReceptie + ", rpz=" + rpz + ", regCasa=" + regCasa + ", inContabilitate=" + inContabilitate
            + ", editable=" + editable + ", gestiune=" + PresentationUtils.safeString(gestiune, Gestiune::getId, String::valueOf)
            + ", masina=" + PresentationUtils.safeString(masina, Masina::getId, String::valueOf) + ", contBancar="
            + PresentationUtils.safeString(contBancar, ContBancar::getId, String::valueOf) + ", transportDateTime="
            + transportDateTime + ", transportExpiry=" + transportExpiry + ", transportType=" + transportType
            + ", shouldTransport=" + shouldTransport + ", payAtDriver=" + payAtDriver + ", points=" + points
            + ", indicatii=" + indicatii + ", address=" + address + ", phone=" + phone + "]";
    }
}
