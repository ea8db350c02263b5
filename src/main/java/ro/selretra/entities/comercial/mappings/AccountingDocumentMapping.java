package ro.selretra.entities.comercial.mappings;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;

import java.io.Serializable;
import java.math.BigDecimal;

import ro.selretra.embeddable.AccountingDocumentMappingId;
import ro.selretra.entities.comercial.AccountingDocument;

/**
 * Payment link: document pays covers total of document paid. Instances with no id and no
 * documents, carrying only a total, are built in memory to report what a document already has
 * covered; everything here is null-safe for them.
 */
@Entity
public class AccountingDocumentMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private AccountingDocumentMappingId id;

    @MapsId("paysId")
    @ManyToOne
    @JoinColumn(name = "pays_id")
    private AccountingDocument pays;

    /**
     * Read-only view of the key's paid column (not @MapsId, which would cascade PERSIST onto a
     * document the client sends detached); the id is always set by hand.
     */
    @ManyToOne
    @JoinColumn(name = "paid_id", insertable = false, updatable = false)
    private AccountingDocument paid;

    @Column(precision = 19, scale = 4)
    private BigDecimal total;

    public AccountingDocumentMapping() {
    }

    /**
     * JPQL constructor expression: (adm.id, pays, paid, adm.total).
     */
    public AccountingDocumentMapping(final AccountingDocumentMappingId id, final AccountingDocument pays,
        final AccountingDocument paid, final BigDecimal total) {
        // paid is set here for reading only; its column is written through the id.
        this.id = id;
        this.pays = pays;
        this.paid = paid;
        this.total = total;
    }

    public AccountingDocumentMappingId getId() {
        return id;
    }

    public void setId(final AccountingDocumentMappingId id) {
        this.id = id;
    }

    public AccountingDocument getPays() {
        return pays;
    }

    public void setPays(final AccountingDocument pays) {
        this.pays = pays;
    }

    public AccountingDocument getPaid() {
        return paid;
    }

    public void setPaid(final AccountingDocument paid) {
        this.paid = paid;
    }

    public BigDecimal getTotal() {
        return total;
    }

    /**
     * Fluent, so a total-only mapping can be built and added in one expression.
     */
    public AccountingDocumentMapping setTotal(final BigDecimal total) {
        this.total = total;
        return this;
    }

    /**
     * Equal when both carry the same (pays, paid) key; a mapping without a key equals only itself.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof AccountingDocumentMapping other && getId() != null && getId().equals(other.getId());
    }

    /**
     * Constant, so a mapping stays findable in a hash set whatever happens to its key.
     */
    @Override
    public int hashCode() {
        // Every mapping shares one bucket, so a hash set of them compares a lookup against each
        // element; equals still decides membership.
        return AccountingDocumentMapping.class.getName().hashCode();
    }

    @Override
    public String toString() {
        return "AccountingDocumentMapping [id=" + id + ", total=" + total + "]";
    }
}
