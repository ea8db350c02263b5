/*
 * Persists a company's sales-screen button group, optionally tied to one gestiune, with a name, an
 * image reference and the products whose uiCategory points at it. Identity is the generated id:
 * equals and hashCode read only id, so until a category is saved it equals only itself and hashes
 * like a null id.
 */
package ro.selretra.entities.comercial;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ro.selretra.entities.user.Company;

/**
 * A button group of the sales screen. A category without gestiune is shared by the whole company.
 */
@Entity
public class ProductUiCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@ManyToOne
	private Company company;

	@ManyToOne
	private Gestiune gestiune;

	private String name;

	/**
	 * UUID of the LobImage shown on the category's button.
	 */
	private String image;

	/**
	 * Inverse side of Product.uiCategory, which owns the link, so adding a product to this list
	 * alone does not change the category it is stored under.
	 */
	@OneToMany(mappedBy = "uiCategory")
	private List<Product> products = new ArrayList<>();

	public Integer getId() {
		return id;
	}

	public Company getCompany() {
		return company;
	}

	/**
	 * Stores the company and returns this category, for use inside stream maps.
	 */
	public ProductUiCategory setCompany(Company company) {
		this.company = company;
		return this;
	}

	public Gestiune getGestiune() {
		return gestiune;
	}

	public void setGestiune(Gestiune gestiune) {
		this.gestiune = gestiune;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public List<Product> getProducts() {
		return products;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProductUiCategory)) {
			return false;
		}
		// A null id means unsaved, and such a category matches only the same instance, already
		// caught by the identity check above.
		return getId() != null && getId().equals(((ProductUiCategory) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "ProductUiCategory [id=" + id + ", name=" + name + "]";
	}
}
