/*
 * Maps one cash-register department row belonging to a company, with the VAT group code and rate
 * its products are sold at. Products point at it through their own department field, and the list
 * here is only the read side of that link. Identity is the database-generated id: equality and
 * hash both rest on it.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ro.selretra.entities.user.Company;

/**
 * A cash-register department: the register's VAT group code (cotaTva) and the VAT rate its
 * products are sold with (tvaPercentage, a fraction such as 0.19; null means the company rate).
 */
@Entity
public class CasaDepartment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * IDENTITY generation leaves the id null until the insert runs, so equals and hashCode treat
	 * new departments as distinct from every other.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@ManyToOne
	private Company company;

	private String name;

	private String cotaTva;

	/**
	 * Up to one integer digit and four decimals, so 0.19 is stored as 0.1900 and rates of 10 or
	 * more do not fit.
	 */
	@Column(precision = 5, scale = 4)
	private BigDecimal tvaPercentage;

	/**
	 * Inverse side: Product.department holds the foreign key, so adding to this list alone writes
	 * nothing.
	 */
	@OneToMany(mappedBy = "department")
	private List<Product> products = new ArrayList<>();

	public Integer getId() {
		return id;
	}

	public Company getCompany() {
		return company;
	}

	/**
	 * Stores the company and returns this department, for use inside stream maps.
	 */
	public CasaDepartment setCompany(Company company) {
		this.company = company;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCotaTva() {
		return cotaTva;
	}

	public void setCotaTva(String cotaTva) {
		this.cotaTva = cotaTva;
	}

	public BigDecimal getTvaPercentage() {
		return tvaPercentage;
	}

	public void setTvaPercentage(BigDecimal tvaPercentage) {
		this.tvaPercentage = tvaPercentage;
	}

	public List<Product> getProducts() {
		return products;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CasaDepartment)) {
			return false;
		}
		return getId() != null && getId().equals(((CasaDepartment) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "CasaDepartment [id=" + id + ", name=" + name + ", cotaTva=" + cotaTva + ", tvaPercentage="
				+ tvaPercentage + "]";
	}
}
