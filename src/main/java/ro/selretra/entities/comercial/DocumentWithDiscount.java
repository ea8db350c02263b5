package ro.selretra.entities.comercial;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;

/**
 * Loyalty ledger entry: an INCASARE earns total × discountPercentage (a fraction, 0.05 for 5%), a
 * PLATA spends its total, a VOUCHER carries percentage 1.
 */
@Entity
public class DocumentWithDiscount extends Document {

    private static final long serialVersionUID = 1L;

    /**
     * Four decimals, so 0.05 is stored as 0.0500, with 15 digits left before the point.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal discountPercentage;

    public DocumentWithDiscount() {
    }

    /**
     * JPQL constructor expression: the ten Document arguments, then the percentage.
     */
    public DocumentWithDiscount(final Company company, final Long id, final Partner partner, final String name,
        final TipDoc tipDoc, final BigDecimal total, final BigDecimal totalTva, final LocalDate scadenta,
        final LocalDateTime dataDoc, final User operator, final BigDecimal discountPercentage) {
        // Order must match Document's constructor; total and totalTva share a type, so swapping
        // them still compiles.
        super(company, id, partner, name, tipDoc, total, totalTva, scadenta, dataDoc, operator);
        this.discountPercentage = discountPercentage;
    }

    public BigDecimal getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(final BigDecimal discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    @Override
    public String toString() {
        // Appended after the closing bracket: "DocumentWithDiscount [id=7, ...]
        // discountPercentage=0.0500".
        return super.toString() + " discountPercentage=" + discountPercentage;
    }
}
