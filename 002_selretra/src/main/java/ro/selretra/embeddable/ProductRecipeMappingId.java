package ro.selretra.embeddable;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key, so equals and hashCode must cover both ids; a null id equals only a null id.
 */
@Embeddable
public class ProductRecipeMappingId implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "PRODUCT_FINIT_ID")
	private Integer productFinitId;
	
	@Column(name = "PRODUCT_MAT_PRIMA_ID")
	private Integer productMatPrimaId;

	/**
	 * No-argument constructor is kept for JPA instantiation.
	 */
	public ProductRecipeMappingId() {
	}

	public ProductRecipeMappingId(Integer productFinitId, Integer productMatPrimaId) {
		super();
		this.productFinitId = productFinitId;
		this.productMatPrimaId = productMatPrimaId;
	}

	public Integer getProductFinitId() {
		return productFinitId;
	}

	public void setProductFinitId(Integer productFinitId) {
		this.productFinitId = productFinitId;
	}

	public Integer getProductMatPrimaId() {
		return productMatPrimaId;
	}

	public void setProductMatPrimaId(Integer productMatPrimaId) {
		this.productMatPrimaId = productMatPrimaId;
	}

	/**
	 * Material id is hashed first: finit 3, matPrima 7 gives 31*(31+7)+3 = 1181, while the swap
	 * gives 1061. Changing an id while in a hashed set breaks lookups.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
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
		if (getClass() != obj.getClass())
			return false;
		ProductRecipeMappingId other = (ProductRecipeMappingId) obj;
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
