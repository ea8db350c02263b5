/*
 * Maps a company's partner interest group holding three percentage settings, each stored as a
 * fraction. Partners join the group through PartnerGrupaInteresMapping rows, whose grupaInteres
 * field owns the link, so the parteneri list only reflects what those rows hold. The group
 * presents itself by name and stamps itself with its toString text. Equality and hash rest only on
 * the database-generated id.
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

import ro.selretra.base.IPresentable;
import ro.selretra.entities.comercial.mappings.PartnerGrupaInteresMapping;
import ro.selretra.entities.user.Company;

/**
 * An interest group of partners. The three percentages are fractions (0.05 is 5%): the discount
 * its members get on sales, the markup share that discount may take, and the extra loyalty
 * accumulation.
 */
@Entity
public class GrupaInteres implements Serializable, IPresentable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@ManyToOne
	private Company company;

	private String name;

	/**
	 * Precision 5 with scale 4 allows values up to 9.9999, so 0.05 is stored as 0.0500; the same
	 * holds for the two columns below.
	 */
	@Column(precision = 5, scale = 4)
	private BigDecimal discountPercentage;

	@Column(precision = 5, scale = 4)
	private BigDecimal cappedAdaosPerc;

	@Column(precision = 5, scale = 4)
	private BigDecimal extraAcumularePerc;

	/**
	 * Inverse side: adding a mapping here without setting its grupaInteres writes nothing.
	 */
	@OneToMany(mappedBy = "grupaInteres")
	private List<PartnerGrupaInteresMapping> parteneri = new ArrayList<>();

	public Integer getId() {
		return id;
	}

	public Company getCompany() {
		return company;
	}

	/**
	 * Stores the company and returns this group, for use inside stream maps.
	 */
	public GrupaInteres setCompany(Company company) {
		this.company = company;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigDecimal getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(BigDecimal discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	public BigDecimal getCappedAdaosPerc() {
		return cappedAdaosPerc;
	}

	public void setCappedAdaosPerc(BigDecimal cappedAdaosPerc) {
		this.cappedAdaosPerc = cappedAdaosPerc;
	}

	public BigDecimal getExtraAcumularePerc() {
		return extraAcumularePerc;
	}

	public void setExtraAcumularePerc(BigDecimal extraAcumularePerc) {
		this.extraAcumularePerc = extraAcumularePerc;
	}

	public List<PartnerGrupaInteresMapping> getParteneri() {
		return parteneri;
	}

	/**
	 * The stamp is the full toString, so it changes whenever the name or any of the three
	 * percentages does.
	 */
	@Override
	public String namestamp() {
		return toString();
	}

	/**
	 * The group's name; a group discount line is named "DISCOUNT " followed by these.
	 */
	@Override
	public String displayName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GrupaInteres)) {
			return false;
		}
		// Equal only when both ids are set and match; unsaved groups equal only themselves.
		return getId() != null && getId().equals(((GrupaInteres) obj).getId());
	}

	@Override
	public int hashCode() {
		// Zero while unsaved, then the hash of the generated id.
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		// Company and parteneri are left out, so printing never touches the mapping list.
		return "GrupaInteres [id=" + id + ", name=" + name + ", discountPercentage=" + discountPercentage
				+ ", cappedAdaosPerc=" + cappedAdaosPerc + ", extraAcumularePerc=" + extraAcumularePerc + "]";
	}
}
