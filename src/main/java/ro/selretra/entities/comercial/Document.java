package ro.selretra.entities.comercial;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import ro.selretra.base.IPresentable;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.PresentationUtils;

/**
 * Root of the document tree: table Document holds the columns shared by every kind, and each
 * subclass keeps its own columns in a table joined on id, which the native SQL relies on. Mapping
 * annotations sit on fields, so a computed getter (AccountingDocument.getTotal) is never persisted.
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class Document implements Serializable, IPresentable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by constant name, and toString must stay the constant name: native SQL binds
     * TipDoc.X.toString() and document names are built as "#" + tipDoc.toString().toLowerCase().
     * CUMPARARE is paid by PLATA and VANZARE by INCASARE.
     */
    public static enum TipDoc {
        CUMPARARE, VANZARE, PLATA, INCASARE, VOUCHER
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Column names are fixed here, so renaming a field does not move its column.
     */
    @ManyToOne
    @JoinColumn(name = "company_id")
    private Company company;

    @ManyToOne
    @JoinColumn(name = "partner_id")
    private Partner partner;

    private String name;

    /**
     * Renaming a constant orphans every stored row that holds the old name; reordering constants
     * is harmless.
     */
    @Enumerated(EnumType.STRING)
    private TipDoc tipDoc;

    /**
     * Null on documents whose value comes from their operations; queries look for open documents
     * with total IS NULL.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal total;

    /**
     * Same precision as total: up to 15 digits before the point and 4 after.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal totalTva;

    private LocalDate scadenta;

    /**
     * Stamped at construction, so a new document can be dated, sorted and filtered before anyone
     * sets a date.
     */
    private LocalDateTime dataDoc = LocalDateTime.now();

    @ManyToOne
    @JoinColumn(name = "operator_id")
    private User operator;

    /**
     * Required by JPA; dataDoc still receives its construction stamp here.
     */
    public Document() {
    }

    /**
     * The ten leading arguments of the subclasses' JPQL constructor expressions.
     */
    protected Document(final Company company, final Long id, final Partner partner, final String name,
        final TipDoc tipDoc, final BigDecimal total, final BigDecimal totalTva, final LocalDate scadenta,
        final LocalDateTime dataDoc, final User operator) {
        this.company = company;
        this.id = id;
        this.partner = partner;
        this.name = name;
        this.tipDoc = tipDoc;
        this.total = total;
        this.totalTva = totalTva;
        this.scadenta = scadenta;
        // Replaces the construction stamp, null included, so a document read through a constructor
        // expression keeps its stored date.
        this.dataDoc = dataDoc;
        this.operator = operator;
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

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(final Partner partner) {
        this.partner = partner;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public TipDoc getTipDoc() {
        return tipDoc;
    }

    public void setTipDoc(final TipDoc tipDoc) {
        this.tipDoc = tipDoc;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(final BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getTotalTva() {
        return totalTva;
    }

    public void setTotalTva(final BigDecimal totalTva) {
        this.totalTva = totalTva;
    }

    public LocalDate getScadenta() {
        return scadenta;
    }

    public void setScadenta(final LocalDate scadenta) {
        this.scadenta = scadenta;
    }

    public LocalDateTime getDataDoc() {
        return dataDoc;
    }

    public void setDataDoc(final LocalDateTime dataDoc) {
        this.dataDoc = dataDoc;
    }

    public User getOperator() {
        return operator;
    }

    public void setOperator(final User operator) {
        this.operator = operator;
    }

    @Override
    public String namestamp() {
        return toString();
    }

    /**
     * For example "INCASARE Conform ... 2024-03-01 PARTENER"; never null, so documents sort.
     */
    @Override
    public String displayName() {
        // A null tipDoc prints as "null", since string concatenation renders null that way; trim
        // removes only leading and trailing spaces.
        return (tipDoc + " " + PresentationUtils.safeString(name) + " " + (dataDoc == null ? "" : dataDoc.toLocalDate())
            + " " + PresentationUtils.safeString(partner, Partner::getName)).trim();
    }

    /**
     * Equal when both carry the same id; an unsaved document equals only itself.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The pattern accepts subclasses, so a DocumentWithDiscount and a Document with the same
        // id are equal.
        return obj instanceof Document other && getId() != null && getId().equals(other.getId());
    }

    /**
     * Constant, because documents sit in hash sets before persist assigns their id.
     */
    @Override
    public int hashCode() {
        // Every document falls into the same bucket, so lookups in large hash sets scan every
        // entry.
        return Document.class.getName().hashCode();
    }

    @Override
    public String toString() {
        // Related entities are printed by id only, so printing never walks into lazy state.
        return getClass().getSimpleName() + " [id=" + id + ", tipDoc=" + tipDoc + ", name=" + name + ", total=" + total
            + ", totalTva=" + totalTva + ", scadenta=" + scadenta + ", dataDoc=" + dataDoc + ", partner="
            + PresentationUtils.safeString(partner, Partner::getId, String::valueOf) + ", company="
            + PresentationUtils.safeString(company, Company::getId, String::valueOf) + ", operator="
            + PresentationUtils.safeString(operator, User::getId, String::valueOf) + "]";
    }
}
