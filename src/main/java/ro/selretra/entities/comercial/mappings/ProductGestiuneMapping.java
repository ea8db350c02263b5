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

import ro.selretra.embeddable.ProductGestiuneMappingId;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Product;
import ro.selretra.util.ExcludeGson;

/**
 * The stock of a product in one gestiune, with its sales of the last 90 days: the average sold
 * per day and the largest single sale. Stock starts at zero.
 */
@Entity
public class ProductGestiuneMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private ProductGestiuneMappingId id;

	/**
	 * Read-only view of the key's product column (not @MapsId, which would cascade PERSIST onto a
	 * product the code detaches while its stock rows stay managed); the id is always set by hand.
	 */
	@ExcludeGson
	@ManyToOne
	@JoinColumn(name = "PRODUCT_ID", insertable = false, updatable = false)
	private Product product;

	@MapsId("gestiuneId")
	@ManyToOne
	@JoinColumn(name = "GESTIUNE_ID")
	private Gestiune gestiune;

	/**
	 * Quantities use scale 4. The average below keeps scale 6 so slow sellers do not round to
	 * zero: 1 unit sold in 90 days gives 0.011111 per day.
	 */
	@Column(precision = 19, scale = 4)
	private BigDecimal stoc = BigDecimal.ZERO;

	@Column(precision = 19, scale = 6)
	private BigDecimal averageDaySale;

	@Column(precision = 19, scale = 4)
	private BigDecimal maxSale;

	public ProductGestiuneMapping() {
	}

	/**
	 * A probe for lookups by equals, which compares ids only.
	 */
	public ProductGestiuneMapping(ProductGestiuneMappingId id) {
		this.id = id;
	}

	/**
	 * JPQL constructor of BaseCommercialBean.loadProducts; the product is left null.
	 */
	public ProductGestiuneMapping(ProductGestiuneMappingId id, Gestiune gestiune, BigDecimal stoc,
			BigDecimal averageDaySale, BigDecimal maxSale) {
		this.id = id;
		this.gestiune = gestiune;
		// Taken as given, so a null from the query replaces the zero default.
		this.stoc = stoc;
		this.averageDaySale = averageDaySale;
		this.maxSale = maxSale;
	}

	public ProductGestiuneMappingId getId() {
		return id;
	}

	public void setId(ProductGestiuneMappingId id) {
		this.id = id;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Gestiune getGestiune() {
		return gestiune;
	}

	public void setGestiune(Gestiune gestiune) {
		this.gestiune = gestiune;
	}

	public BigDecimal getStoc() {
		return stoc;
	}

	public void setStoc(BigDecimal stoc) {
		this.stoc = stoc;
	}

	public BigDecimal getAverageDaySale() {
		return averageDaySale;
	}

	public void setAverageDaySale(BigDecimal averageDaySale) {
		this.averageDaySale = averageDaySale;
	}

	public BigDecimal getMaxSale() {
		return maxSale;
	}

	public void setMaxSale(BigDecimal maxSale) {
		this.maxSale = maxSale;
	}

	/**
	 * Equal by id (product and gestiune ids); rows without id are equal only to themselves.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProductGestiuneMapping)) {
			return false;
		}
		return getId() != null && getId().equals(((ProductGestiuneMapping) obj).getId());
	}

	@Override
	public int hashCode() {
		// An unsaved row hashes as 0. Its id must not change while it sits in a hash set, or it
		// can no longer be found there.
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		// Prints the gestiune name but not the product, which the JPQL constructor leaves null.
		return "ProductGestiuneMapping [id=" + id + ", gestiune=" + (gestiune == null ? null : gestiune.getName())
				+ ", stoc=" + stoc + "]";
	}
}
