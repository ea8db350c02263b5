/*
 * Persists a company's named shelf section and, through the inverse products list, the products
 * whose raion points at it. equals and hashCode read only the generated id, so two unsaved raioane
 * are never equal.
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
 * A shelf section products are grouped in for the statistics.
 */
@Entity
public class Raion implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@ManyToOne
	private Company company;

	private String name;

	/**
	 * Mapped by Product.raion, which holds the foreign key; editing this list without setting each
	 * product's raion is not stored.
	 */
	@OneToMany(mappedBy = "raion")
	private List<Product> products = new ArrayList<>();

	public Integer getId() {
		return id;
	}

	public Company getCompany() {
		return company;
	}

	/**
	 * Stores the company and returns this raion, for use inside stream maps.
	 */
	public Raion setCompany(Company company) {
		this.company = company;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Product> getProducts() {
		return products;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Raion)) {
			return false;
		}
		// With a null id only the same instance matches, which the identity check above has
		// already returned for.
		return getId() != null && getId().equals(((Raion) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "Raion [id=" + id + ", name=" + name + "]";
	}
}
