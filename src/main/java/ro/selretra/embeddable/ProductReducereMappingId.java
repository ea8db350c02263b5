/*
 * Embeddable composite key that pairs a product id with a promotion id, mapped to the PRODUCT_ID
 * and REDUCERE_ID columns; equals and hashCode compare both fields by value and treat null as a
 * value of its own, so two keys built from the same pair match in hash-based collections and as
 * persistence identities.
 */
package ro.selretra.embeddable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

/**
 * Composite key linking a product to one of its promotions; both ids form the identity.
 */
@Embeddable
public class ProductReducereMappingId implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "PRODUCT_ID")
	private Integer productId;

	@Column(name = "REDUCERE_ID")
	private Long reducereId;

	/**
	 * required by JPA
	 */
	public ProductReducereMappingId() {
		super();
	}

	/**
	 * Argument order is product first, then promotion.
	 */
	public ProductReducereMappingId(Integer productId, Long reducereId) {
		super();
		this.productId = productId;
		this.reducereId = reducereId;
	}

	public Integer getProductId() {
		return productId;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}

	public Long getReducereId() {
		return reducereId;
	}

	public void setReducereId(Long reducereId) {
		this.reducereId = reducereId;
	}

	@Override
	public int hashCode() {
		// Combines both fields with the multiplier 31: productId 5 and reducereId 7 give
		// 31*(31*1+5)+7 = 1123, and a null field contributes 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((productId == null) ? 0 : productId.hashCode());
		result = prime * result + ((reducereId == null) ? 0 : reducereId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match rather than instanceof, so an instance of a subclass never equals a
		// plain key.
		if (getClass() != obj.getClass())
			return false;
		ProductReducereMappingId other = (ProductReducereMappingId) obj;
		// Two null product ids count as equal; null against non-null does not.
		if (productId == null) {
			if (other.productId != null)
				return false;
		} else if (!productId.equals(other.productId))
			return false;
		if (reducereId == null) {
			if (other.reducereId != null)
				return false;
		} else if (!reducereId.equals(other.reducereId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ProductReducereMappingId [productId=" + productId + ", reducereId=" + reducereId + "]";
	}
}
