/*
 * Links a product to a promotion under a composite key whose two parts @MapsId takes from the
 * associations. Rows built by the two-argument constructor carry only the id and the promotion.
 * Because equals and hashCode look at the id alone, such a row equals the fully loaded entity with
 * the same key.
 */
package ro.selretra.entities.comercial.mappings;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;

import java.io.Serializable;
import java.util.Objects;

import ro.selretra.embeddable.ProductReducereMappingId;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.Reducere;

/**
 * A promotion attached to a product.
 */
@Entity
public class ProductReducereMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private ProductReducereMappingId id;

	/**
	 * PRODUCT_ID is both the foreign key and the productId part of the key; leaving product null
	 * in memory does not clear an id that is already set.
	 */
	@MapsId("productId")
	@ManyToOne
	@JoinColumn(name = "PRODUCT_ID")
	private Product product;

	@MapsId("reducereId")
	@ManyToOne
	@JoinColumn(name = "REDUCERE_ID")
	private Reducere reducere;

	public ProductReducereMapping() {
	}

	/**
	 * JPQL constructor of BaseCommercialBean.loadProducts; the product is left null.
	 */
	public ProductReducereMapping(ProductReducereMappingId id, Reducere reducere) {
		this.id = id;
		this.reducere = reducere;
	}

	public ProductReducereMappingId getId() {
		return id;
	}

	public void setId(ProductReducereMappingId id) {
		this.id = id;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Reducere getReducere() {
		return reducere;
	}

	public void setReducere(Reducere reducere) {
		this.reducere = reducere;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProductReducereMapping)) {
			return false;
		}
		return getId() != null && getId().equals(((ProductReducereMapping) obj).getId());
	}

	/**
	 * A null id hashes to 0, which agrees with equals treating keyless rows as distinct.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "ProductReducereMapping [id=" + id + "]";
	}
}
