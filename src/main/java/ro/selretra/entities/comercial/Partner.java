/*
 * JPA entity for a trading partner. It holds contact, tax, bank and loyalty-card data, plus two
 * inverse collections: documents and interest-group memberships. The balance methods stream the
 * documents list held in memory, keep one subclass and one TipDoc, and sum a value per document,
 * counting null as zero. The group methods reduce one percentage across the mapped groups to its
 * largest value. Identity rests on the database-generated id, with a constant hash code so that
 * identity survives persist.
 */
package ro.selretra.entities.comercial;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import ro.selretra.base.IPresentable;
import ro.selretra.embeddable.Address;
import ro.selretra.embeddable.Delegat;
import ro.selretra.embeddable.FidelityCard;
import ro.selretra.entities.comercial.mappings.PartnerGrupaInteresMapping;
import ro.selretra.entities.user.Company;
import ro.selretra.util.PresentationUtils;

/**
 * Customer or supplier, also the internal pseudo-partners ("STANDARD", "OP INTERNA", ...). The
 * balances below read the partner's documents, the same sums the native debt reports make.
 */
@Entity
public class Partner implements Serializable, IPresentable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled in by the database on insert, so it stays null on a new partner until persist; equals
     * depends on it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the company link, unlike the two collections below; toString passes only the
     * company's id getter to safeString.
     */
    @ManyToOne
    @JoinColumn(name = "company_id")
    private Company company;

    private String name;

    private String phone;

    @Embedded
    private Address address;

    @Embedded
    private Delegat delegat;

    private String indicatii;

    /**
     * Delivery address as text; like notifyAppointment, only read back by the partner list query.
     */
    private String deliveryAddress;

    private String codFiscal;

    /**
     * platitorTva, tvaLaIncasare and splitTva are plain flags stored next to their date fields;
     * nothing in this class checks the dates against the flags.
     */
    private boolean platitorTva;

    private boolean tvaLaIncasare;

    /**
     * inactiv and activ are two separate stored columns; neither one is derived from the other
     * here.
     */
    private boolean inactiv;

    private String banca;

    private String iban;

    private String regCom;

    /**
     * Its columns, number and discountPercentage, sit in table Partner under those names.
     */
    @Embedded
    private FidelityCard fidelityCard;

    /**
     * Partners are listed while active; new partners start active.
     */
    private boolean activ = true;

    private LocalDate dataInceputTvaInc;

    private LocalDate dataSfarsitTvaInc;

    private String email;

    /**
     * Payment term in days; null means AccountingDocument.DEFAULT_TERMEN_PLATA.
     */
    private Integer termenPlata;

    private boolean splitTva;

    private LocalDate dataInceputSplitTVA;

    private LocalDate dataAnulareSplitTVA;

    private boolean notifyAppointment;

    /**
     * deletePartner removes a partner once its balances are zero; its settled documents go with it.
     */
    @OneToMany(mappedBy = "partner", cascade = CascadeType.REMOVE)
    private List<Document> documents = new ArrayList<>();

    /**
     * The partner's memberships go with it when it is deleted.
     */
    @OneToMany(mappedBy = "partner", cascade = CascadeType.REMOVE)
    private List<PartnerGrupaInteresMapping> grupeInteres = new ArrayList<>();

    /**
     * No-argument constructor for JPA; it leaves activ true and both collections as empty lists.
     */
    public Partner() {
    }

    /**
     * JPQL constructor expression (ManagerBean.allPartners_InclInactive); the collections start
     * empty.
     */
    public Partner(final Company company, final Long id, final String name, final String phone, final Address address,
        final Delegat delegat, final String indicatii, final String deliveryAddress, final String codFiscal,
        final boolean platitorTva, final boolean tvaLaIncasare, final boolean inactiv, final String banca,
        final String iban, final String regCom, final FidelityCard fidelityCard, final boolean activ,
        final LocalDate dataInceputTvaInc, final LocalDate dataSfarsitTvaInc, final String email,
        final Integer termenPlata, final boolean splitTva, final LocalDate dataInceputSplitTVA,
        final LocalDate dataAnulareSplitTVA, final boolean notifyAppointment) {
        // Arguments arrive in the order of the JPQL constructor expression. Many parameters share
        // a type (String, boolean, LocalDate), so reordering them still compiles but silently
        // swaps values.
        this.company = company;
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.delegat = delegat;
        this.indicatii = indicatii;
        this.deliveryAddress = deliveryAddress;
        this.codFiscal = codFiscal;
        this.platitorTva = platitorTva;
        this.tvaLaIncasare = tvaLaIncasare;
        this.inactiv = inactiv;
        this.banca = banca;
        this.iban = iban;
        this.regCom = regCom;
        this.fidelityCard = fidelityCard;
        // The stored flag replaces the field's default of true.
        this.activ = activ;
        this.dataInceputTvaInc = dataInceputTvaInc;
        this.dataSfarsitTvaInc = dataSfarsitTvaInc;
        this.email = email;
        this.termenPlata = termenPlata;
        this.splitTva = splitTva;
        this.dataInceputSplitTVA = dataInceputSplitTVA;
        this.dataAnulareSplitTVA = dataAnulareSplitTVA;
        this.notifyAppointment = notifyAppointment;
    }

    /**
     * A card counts only with a number on it.
     */
    public boolean hasFidelityCard() {
        // The null checks run in this order so that getNumber is never called on a missing card.
        // isBlank also rejects a number made only of spaces, such as "  ".
        return fidelityCard != null && fidelityCard.getNumber() != null && !fidelityCard.getNumber().isBlank();
    }

    /**
     * Loyalty discount still available: what the INCASARE discount documents earned (total ×
     * percentage) minus the totals of the PLATA discount documents.
     */
    public BigDecimal discDisponibil() {
        // Only DocumentWithDiscount instances take part, and a null total or percentage counts as
        // zero. The percentage is multiplied as stored, with no division by 100. Example: an
        // INCASARE document with total 200 and percentage 0.05 gives 10; a PLATA document with
        // total 4 leaves 6. The result goes negative when PLATA totals exceed what was earned.
        return documentsSum(DocumentWithDiscount.class, Document.TipDoc.INCASARE,
                doc -> nz(doc.getTotal()).multiply(nz(doc.getDiscountPercentage())))
            .subtract(documentsSum(DocumentWithDiscount.class, Document.TipDoc.PLATA, Document::getTotal));
    }

    /**
     * Still to collect: sales minus collections, over the partner's accounting documents.
     */
    public BigDecimal customerDebtTotal() {
        // Only AccountingDocument instances count. Example: VANZARE totals 1000 and 300 with one
        // INCASARE of 800 give 500. Collections larger than sales give a negative value.
        return documentsSum(AccountingDocument.class, Document.TipDoc.VANZARE, Document::getTotal)
            .subtract(documentsSum(AccountingDocument.class, Document.TipDoc.INCASARE, Document::getTotal));
    }

    /**
     * Still to pay: purchases minus payments, over the partner's accounting documents.
     */
    public BigDecimal supplierDebtTotal() {
        // Same scheme for the supplier side. Example: CUMPARARE 600, PLATA 250 and 100 give 250.
        return documentsSum(AccountingDocument.class, Document.TipDoc.CUMPARARE, Document::getTotal)
            .subtract(documentsSum(AccountingDocument.class, Document.TipDoc.PLATA, Document::getTotal));
    }

    /**
     * Filtering with isInstance before casting lets the value function use subclass getters, such
     * as getDiscountPercentage, without a ClassCastException. tipDoc is the receiver of equals, so
     * it must not be null. A document whose own TipDoc is null simply fails to match.
     */
    private <D extends Document> BigDecimal documentsSum(final Class<D> kind, final Document.TipDoc tipDoc,
        final Function<D, BigDecimal> value) {
        // The reduction starts from ZERO, so an empty or unmatched list yields 0. BigDecimal
        // addition keeps the larger scale, so a result like 0.00 is not equals to ZERO; callers
        // testing for zero need compareTo.
        return documents.stream()
            .filter(kind::isInstance)
            .map(kind::cast)
            .filter(doc -> tipDoc.equals(doc.getTipDoc()))
            .map(value)
            .map(Partner::nz)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * The best discount percentage among the partner's interest groups; 0 without groups.
     */
    public BigDecimal discountGrupeInteres() {
        // Delegates to maxOfGroups, so groups without a discount percentage are skipped and the
        // result is floored at 0.
        return maxOfGroups(GrupaInteres::getDiscountPercentage);
    }

    /**
     * The largest markup cap among the groups, or null (no cap) when no group sets one.
     */
    public BigDecimal cappedAdaosGrupeInteres() {
        // Unlike maxOfGroups there is no starting value, so there is no floor at zero. Example:
        // caps 15 and 25 plus one group without a cap give 25; no caps at all give null.
        return grupeInteres.stream()
            .map(PartnerGrupaInteresMapping::getGrupaInteres)
            .filter(Objects::nonNull)
            .map(GrupaInteres::getCappedAdaosPerc)
            .filter(Objects::nonNull)
            .max(BigDecimal::compareTo)
            .orElse(null);
    }

    /**
     * The largest extra accumulation percentage among the groups, added to the card's; 0 without
     * groups.
     */
    public BigDecimal extraAcumulareGrupeInteres() {
        // Same reduction as the discount, so a partner whose groups set no extra percentage gets
        // 0.
        return maxOfGroups(GrupaInteres::getExtraAcumularePerc);
    }

    /**
     * Mappings with a null group and groups with a null percentage are dropped before reducing.
     * Because the reduction starts at ZERO, the result is never below 0. Example: 10 and 7.5 give
     * 10; only -3 gives 0. BigDecimal.max keeps the accumulator on a compareTo tie, so 0 against
     * 0.00 stays ZERO.
     */
    private BigDecimal maxOfGroups(final Function<GrupaInteres, BigDecimal> percentage) {
        return grupeInteres.stream()
            .map(PartnerGrupaInteresMapping::getGrupaInteres)
            .filter(Objects::nonNull)
            .map(percentage)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::max);
    }

    /**
     * Used on each summed value and on both factors of the discount product, so one null field
     * zeroes only its own term.
     */
    private static BigDecimal nz(final BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public Long getId() {
        return id;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(final Company company) {
        this.company = company;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(final Address address) {
        this.address = address;
    }

    public Delegat getDelegat() {
        return delegat;
    }

    public void setDelegat(final Delegat delegat) {
        this.delegat = delegat;
    }

    public String getIndicatii() {
        return indicatii;
    }

    public void setIndicatii(final String indicatii) {
        this.indicatii = indicatii;
    }

    public String getCodFiscal() {
        return codFiscal;
    }

    public void setCodFiscal(final String codFiscal) {
        this.codFiscal = codFiscal;
    }

    public boolean isPlatitorTva() {
        return platitorTva;
    }

    public void setPlatitorTva(final boolean platitorTva) {
        this.platitorTva = platitorTva;
    }

    public boolean isTvaLaIncasare() {
        return tvaLaIncasare;
    }

    public void setTvaLaIncasare(final boolean tvaLaIncasare) {
        this.tvaLaIncasare = tvaLaIncasare;
    }

    public boolean isInactiv() {
        return inactiv;
    }

    public void setInactiv(final boolean inactiv) {
        this.inactiv = inactiv;
    }

    public String getBanca() {
        return banca;
    }

    public void setBanca(final String banca) {
        this.banca = banca;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(final String iban) {
        this.iban = iban;
    }

    public String getRegCom() {
        return regCom;
    }

    public void setRegCom(final String regCom) {
        this.regCom = regCom;
    }

    public FidelityCard getFidelityCard() {
        return fidelityCard;
    }

    public void setFidelityCard(final FidelityCard fidelityCard) {
        this.fidelityCard = fidelityCard;
    }

    public boolean isActiv() {
        return activ;
    }

    public void setActiv(final boolean activ) {
        this.activ = activ;
    }

    public LocalDate getDataInceputTvaInc() {
        return dataInceputTvaInc;
    }

    public void setDataInceputTvaInc(final LocalDate dataInceputTvaInc) {
        this.dataInceputTvaInc = dataInceputTvaInc;
    }

    public LocalDate getDataSfarsitTvaInc() {
        return dataSfarsitTvaInc;
    }

    public void setDataSfarsitTvaInc(final LocalDate dataSfarsitTvaInc) {
        this.dataSfarsitTvaInc = dataSfarsitTvaInc;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public Integer getTermenPlata() {
        return termenPlata;
    }

    public void setTermenPlata(final Integer termenPlata) {
        this.termenPlata = termenPlata;
    }

    public boolean isSplitTva() {
        return splitTva;
    }

    public void setSplitTva(final boolean splitTva) {
        this.splitTva = splitTva;
    }

    public LocalDate getDataInceputSplitTVA() {
        return dataInceputSplitTVA;
    }

    public void setDataInceputSplitTVA(final LocalDate dataInceputSplitTVA) {
        this.dataInceputSplitTVA = dataInceputSplitTVA;
    }

    public LocalDate getDataAnulareSplitTVA() {
        return dataAnulareSplitTVA;
    }

    public void setDataAnulareSplitTVA(final LocalDate dataAnulareSplitTVA) {
        this.dataAnulareSplitTVA = dataAnulareSplitTVA;
    }

    /**
     * Returns the live list. Adding or removing documents here changes the balance results at
     * once. Because the mapping is mappedBy, the stored link follows each Document's own partner
     * field.
     */
    public List<Document> getDocuments() {
        return documents;
    }

    /**
     * Live list, as with documents; the stored membership is decided by each mapping's partner
     * field.
     */
    public List<PartnerGrupaInteresMapping> getGrupeInteres() {
        return grupeInteres;
    }

    @Override
    public String namestamp() {
        // Returns the full toString text, embedded values included.
        return toString();
    }

    /**
     * The name; never null, so partners sort.
     */
    @Override
    public String displayName() {
        return PresentationUtils.safeString(name);
    }

    /**
     * Equal when both carry the same id; an unsaved partner equals only itself.
     */
    @Override
    public boolean equals(final Object obj) {
        // The same instance is equal even before it has an id.
        if (this == obj) {
            return true;
        }
        // The pattern match also rejects null and other types. The other side's id is read through
        // getId(), so a subclass that overrides the getter is compared by what the getter returns.
        return obj instanceof Partner other && getId() != null && getId().equals(other.getId());
    }

    /**
     * Constant, so a partner keeps its place in a hash set when persist assigns its id.
     */
    @Override
    public int hashCode() {
        // Every partner lands in the same hash bucket, so hash-based lookups over many partners
        // degrade to linear scans through equals.
        return Partner.class.getName().hashCode();
    }

    /**
     * Lists every scalar and embedded field; Address, Delegat and FidelityCard print through their
     * own toString.
     */
    @Override
    public String toString() {
        // Collections are left out, so printing never loads them.
        return "Partner [id=" + id + ", name=" + name + ", phone=" + phone + ", address=" + address + ", delegat="
            + delegat + ", indicatii=" + indicatii + ", deliveryAddress=" + deliveryAddress + ", codFiscal=" + codFiscal
            + ", platitorTva=" + platitorTva + ", tvaLaIncasare=" + tvaLaIncasare + ", inactiv=" + inactiv
            + ", banca=" + banca + ", iban=" + iban + ", regCom=" + regCom + ", fidelityCard=" + fidelityCard
            + ", activ=" + activ + ", dataInceputTvaInc=" + dataInceputTvaInc + ", dataSfarsitTvaInc="
            + dataSfarsitTvaInc + ", email=" + email + ", termenPlata=" + termenPlata + ", splitTva=" + splitTva
            + ", dataInceputSplitTVA=" + dataInceputSplitTVA + ", dataAnulareSplitTVA=" + dataAnulareSplitTVA
            + ", notifyAppointment=" + notifyAppointment + ", company="
            + PresentationUtils.safeString(company, Company::getId, String::valueOf) + "]";
    }
}
