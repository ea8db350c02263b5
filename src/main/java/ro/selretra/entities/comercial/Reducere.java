package ro.selretra.entities.comercial;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ro.selretra.base.IPresentable;
import ro.selretra.entities.comercial.mappings.ProductReducereMapping;
import ro.selretra.entities.user.Company;

/**
 * A promotion attached to products. On a sold line it gives discountPercentage (a fraction, 0.10
 * is 10%) of the line value plus discountAmount per unit sold, at most cappedAdaosPercentage (a
 * fraction) of the line's markup. It applies in its gestiune only (everywhere when none) and
 * from uomThreshold units up (any quantity when none). The discount line it produces carries the
 * discount product's barcode and name.
 */
@Entity
public class Reducere implements Serializable, IPresentable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Company company;

	@ManyToOne
	private Product discountProduct;

	@ManyToOne
	private Gestiune gestiune;

	/**
	 * Precision 5 with scale 4 leaves one integer digit, so the column holds values below 10;
	 * 0.1000 means 10%.
	 */
	@Column(precision = 5, scale = 4)
	private BigDecimal discountPercentage;

	@Column(precision = 19, scale = 4)
	private BigDecimal discountAmount;

	/**
	 * Same fraction scale as discountPercentage; 0.5000 caps the discount at half the markup.
	 */
	@Column(precision = 5, scale = 4)
	private BigDecimal cappedAdaosPercentage;

	@Column(precision = 19, scale = 4)
	private BigDecimal uomThreshold;

	@OneToMany(mappedBy = "reducere")
	private List<ProductReducereMapping> products = new ArrayList<>();

	/**
	 * True when the line is in this promotion's gestiune (or the promotion has none) and its
	 * quantity, in absolute value, reaches uomThreshold (or there is no threshold).
	 */
	public boolean isApplicable(Operatiune op) {
		// The gestiune check comes first, so a promotion bound to another gestiune is rejected
		// whatever the quantity.
		if (gestiune != null && !gestiune.equals(op.getGestiune())) {
			return false;
		}
		// With a threshold, a line without a quantity never qualifies; abs lets a returned line of
		// -3 reach a threshold of 3.
		return uomThreshold == null
				|| (op.getCantitate() != null && op.getCantitate().abs().compareTo(uomThreshold) >= 0);
	}

	/**
	 * The discount of the line, with the sign of its quantity (a returned line gives a negative
	 * discount), rounded to 2 decimals. Example: 3 units at 10 RON with VAT bought at 18 RON with
	 * VAT, 20% plus 1 RON per unit: 6 + 3 = 9, capped at 50% of the markup 12 gives 6.
	 */
	public BigDecimal calculateDiscount(Operatiune op) {
		BigDecimal cantitate = nullsafe(op.getCantitate());
		// A zero or missing quantity gives sign 0, so the result is 0 whatever the terms.
		BigDecimal sign = BigDecimal.valueOf(cantitate.signum());
		BigDecimal saleValue = nullsafe(op.getValoareVanzareFaraTVA()).add(nullsafe(op.getValoareVanzareTVA()));
		BigDecimal purchaseValue = nullsafe(op.getValoareAchizitieFaraTVA()).add(nullsafe(op.getValoareAchizitieTVA()));

		// Built from absolute values; the sign is applied once at the end.
		BigDecimal discount = saleValue.abs().multiply(nullsafe(discountPercentage))
				.add(cantitate.abs().multiply(nullsafe(discountAmount)));
		if (cappedAdaosPercentage != null) {
			// The markup is turned positive for returns: sale -30 and purchase -18 on -3 units
			// give (-30 + 18) * -1 = 12. A negative markup counts as 0, which caps the discount at
			// 0.
			BigDecimal adaos = saleValue.subtract(purchaseValue).multiply(sign).max(BigDecimal.ZERO);
			discount = discount.min(adaos.multiply(cappedAdaosPercentage));
		}
		// Rounded only after the cap, so the cap works on unrounded values.
		return discount.multiply(sign).setScale(2, RoundingMode.HALF_EVEN);
	}

	/**
	 * The promotion giving the larger discount on the line; this one on a tie.
	 */
	public Reducere max(Reducere other, Operatiune op) {
		// Compared by absolute value so returned lines, whose discounts are negative, also pick
		// the larger promotion; both discounts are computed on every call.
		return other.calculateDiscount(op).abs().compareTo(calculateDiscount(op).abs()) > 0 ? other : this;
	}

	private static BigDecimal nullsafe(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	public Long getId() {
		return id;
	}

	public Company getCompany() {
		return company;
	}

	/**
	 * Stores the company and returns this promotion, for use inside stream maps.
	 */
	public Reducere setCompany(Company company) {
		this.company = company;
		return this;
	}

	public Product getDiscountProduct() {
		return discountProduct;
	}

	public void setDiscountProduct(Product discountProduct) {
		this.discountProduct = discountProduct;
	}

	public Gestiune getGestiune() {
		return gestiune;
	}

	public void setGestiune(Gestiune gestiune) {
		this.gestiune = gestiune;
	}

	public BigDecimal getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(BigDecimal discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	public BigDecimal getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(BigDecimal discountAmount) {
		this.discountAmount = discountAmount;
	}

	public BigDecimal getCappedAdaosPercentage() {
		return cappedAdaosPercentage;
	}

	public void setCappedAdaosPercentage(BigDecimal cappedAdaosPercentage) {
		this.cappedAdaosPercentage = cappedAdaosPercentage;
	}

	public BigDecimal getUomThreshold() {
		return uomThreshold;
	}

	public void setUomThreshold(BigDecimal uomThreshold) {
		this.uomThreshold = uomThreshold;
	}

	public List<ProductReducereMapping> getProducts() {
		return products;
	}

	@Override
	public String namestamp() {
		// The audit text carries the id and the terms but not the discount product or gestiune.
		return toString();
	}

	/**
	 * Never null (reduceri are sorted by it): the discount product's name, or "DISCOUNT", then
	 * the terms, e.g. "PROMO CAFEA 10% +1 min 3 L1".
	 */
	@Override
	public String displayName() {
		StringBuilder sb = new StringBuilder(discountProduct == null || discountProduct.getName() == null
				? Product.DISCOUNT_CATEGORY : discountProduct.getName());
		if (discountPercentage != null && discountPercentage.signum() != 0) {
			// 0.1000 becomes 10.00 and then "10"; toPlainString is needed because
			// stripTrailingZeros turns 10.00 into 1E+1.
			sb.append(' ').append(discountPercentage.movePointRight(2).stripTrailingZeros().toPlainString()).append('%');
		}
		if (discountAmount != null && discountAmount.signum() != 0) {
			sb.append(" +").append(discountAmount.stripTrailingZeros().toPlainString());
		}
		if (uomThreshold != null) {
			sb.append(" min ").append(uomThreshold.stripTrailingZeros().toPlainString());
		}
		if (gestiune != null) {
			sb.append(' ').append(gestiune.getImportName());
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Reducere)) {
			return false;
		}
		// Equal by id only; an unsaved promotion equals only itself, and its hash changes once the
		// id is assigned.
		return getId() != null && getId().equals(((Reducere) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "Reducere [id=" + id + ", discountPercentage=" + discountPercentage + ", discountAmount=" + discountAmount
				+ ", cappedAdaosPercentage=" + cappedAdaosPercentage + ", uomThreshold=" + uomThreshold + "]";
	}
}
