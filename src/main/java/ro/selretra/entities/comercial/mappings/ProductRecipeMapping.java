/*
 * Holds one ingredient row keyed by the pair (finished product, raw material). Both ends are
 * Product, and @MapsId fills each key part from its association. No constructor is declared, so
 * rows start empty and are filled through the setters. equals and hashCode use only the id, so two
 * rows for the same pair are equal even when their quantities differ.
 */
package ro.selretra.entities.comercial.mappings;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import ro.selretra.embeddable.ProductRecipeMappingId;
import ro.selretra.entities.comercial.Product;

/**
 * One ingredient of a manufactured product: the quantity of raw material used per unit of the
 * finished product.
 */
@Entity
public class ProductRecipeMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private ProductRecipeMappingId id;

	@MapsId("productFinitId")
	@ManyToOne
	@JoinColumn(name = "PRODUCT_FINIT_ID")
	private Product productFinit;

	@MapsId("productMatPrimaId")
	@ManyToOne
	@JoinColumn(name = "PRODUCT_MAT_PRIMA_ID")
	private Product productMatPrima;

	@Column(precision = 19, scale = 4)
	private BigDecimal quantity;

	public ProductRecipeMappingId getId() {
		return id;
	}

	public void setId(ProductRecipeMappingId id) {
		this.id = id;
	}

	public Product getProductFinit() {
		return productFinit;
	}

	public void setProductFinit(Product productFinit) {
		this.productFinit = productFinit;
	}

	public Product getProductMatPrima() {
		return productMatPrima;
	}

	public void setProductMatPrima(Product productMatPrima) {
		this.productMatPrima = productMatPrima;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProductRecipeMapping)) {
			return false;
		}
		return getId() != null && getId().equals(((ProductRecipeMapping) obj).getId());
	}

	/**
	 * Objects.hashCode gives 0 for a null id, so unsaved rows share a hash yet stay distinct
	 * through equals.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "ProductRecipeMapping [id=" + id + ", quantity=" + quantity + "]";
	}
}
