/*
 * Composite key pairing a finished product id with a raw material product id, embedded in a recipe
 * mapping entity. JPA relies on equals and hashCode to match keys, so both compare both fields and
 * accept nulls.
 */
package ro.selretra.embeddable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class ProductRecipeMappingId implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both columns form the key together, so one finished product can map to many raw materials
	 * and the other way around.
	 */
	@Column(name = "PRODUCT_FINIT_ID")
	private Integer productFinitId;

	@Column(name = "PRODUCT_MAT_PRIMA_ID")
	private Integer productMatPrimaId;
	
	/**
	 * required by JPA
	 */
	public ProductRecipeMappingId() {
		super();
	}

	/**
	 * Argument order is finished product first, then raw material; swapping them builds a
	 * different key.
	 */
	public ProductRecipeMappingId(Integer productFinitId, Integer productMatPrimaId) {
		super();
		this.productFinitId = productFinitId;
		this.productMatPrimaId = productMatPrimaId;
	}

	/**
	 * @return the productFinitId
	 */
	public Integer getProductFinitId() {
		return productFinitId;
	}

	/**
	 * @param productFinitId the productFinitId to set
	 */
	public void setProductFinitId(Integer productFinitId) {
		this.productFinitId = productFinitId;
	}

	/**
	 * @return the productMatPrimaId
	 */
	public Integer getProductMatPrimaId() {
		return productMatPrimaId;
	}

	/**
	 * @param productMatPrimaId the productMatPrimaId to set
	 */
	public void setProductMatPrimaId(Integer productMatPrimaId) {
		this.productMatPrimaId = productMatPrimaId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds in productMatPrimaId before productFinitId, unlike the field order; finit 3 and
		// mat prima 7 give (31+7)*31+3 = 1181, while the swapped pair gives 1061.
		result = prime * result + ((productMatPrimaId == null) ? 0 : productMatPrimaId.hashCode());
		result = prime * result + ((productFinitId == null) ? 0 : productFinitId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so subclass instances never compare equal.
		if (getClass() != obj.getClass())
			return false;
		ProductRecipeMappingId other = (ProductRecipeMappingId) obj;
		// Two nulls match, but a null against a set id does not.
		if (productMatPrimaId == null) {
			if (other.productMatPrimaId != null)
				return false;
		} else if (!productMatPrimaId.equals(other.productMatPrimaId))
			return false;
		if (productFinitId == null) {
			if (other.productFinitId != null)
				return false;
		} else if (!productFinitId.equals(other.productFinitId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ProductRecipeMappingId [productFinitId=" + productFinitId + ", productMatPrimaId=" + productMatPrimaId + "]";
	}
}
