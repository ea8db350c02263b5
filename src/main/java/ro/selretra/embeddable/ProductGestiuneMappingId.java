package ro.selretra.embeddable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

/**
 * Composite key of a product's stock row in one gestiune; both ids form the identity.
 */
@Embeddable
public class ProductGestiuneMappingId implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Uses the same PRODUCT_ID column name as ProductReducereMappingId.
	 */
	@Column(name = "PRODUCT_ID")
	private Integer productId;

	@Column(name = "GESTIUNE_ID")
	private Integer gestiuneId;

	/**
	 * required by JPA
	 */
	public ProductGestiuneMappingId() {
		// Required by JPA; leaves both ids null, so getGestiuneId cannot be called until
		// gestiuneId is set.
		super();
	}

	/**
	 * Argument order is product first, then gestiune.
	 */
	public ProductGestiuneMappingId(Integer productId, Integer gestiuneId) {
		super();
		this.productId = productId;
		this.gestiuneId = gestiuneId;
	}

	public Integer getProductId() {
		return productId;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}

	/**
	 * Primitive, so callers comparing it with == against an Integer compare values; the id must
	 * be set.
	 */
	public int getGestiuneId() {
		// Auto-unboxing throws NullPointerException when gestiuneId is null.
		return gestiuneId;
	}

	public void setGestiuneId(Integer gestiuneId) {
		this.gestiuneId = gestiuneId;
	}

	/**
	 * Combines both ids with prime 31, null counting as 0; must stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: productId 2, gestiuneId 3 gives 31*(31+2)+3 = 1026; swapping the ids gives
		// 31*(31+3)+2 = 1056.
		result = prime * result + ((productId == null) ? 0 : productId.hashCode());
		result = prime * result + ((gestiuneId == null) ? 0 : gestiuneId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so subclasses never compare equal.
		if (getClass() != obj.getClass())
			return false;
		ProductGestiuneMappingId other = (ProductGestiuneMappingId) obj;
		// Null ids on both sides count as equal.
		if (productId == null) {
			if (other.productId != null)
				return false;
		} else if (!productId.equals(other.productId))
			return false;
		if (gestiuneId == null) {
			if (other.gestiuneId != null)
				return false;
		} else if (!gestiuneId.equals(other.gestiuneId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ProductGestiuneMappingId [productId=" + productId + ", gestiuneId=" + gestiuneId + "]";
	}
}
