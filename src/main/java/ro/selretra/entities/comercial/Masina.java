/*
 * Maps a company's car with its registration number, make and colour. It owns the link to its
 * gestiune, while drivers and planned documents are inverse sides kept by User.masini and
 * AccountingDocument.masina. It shows itself by number and make and stamps itself with the number
 * alone. Equality and hash rest only on the database-generated id.
 */
package ro.selretra.entities.comercial;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ro.selretra.base.IPresentable;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;

/**
 * A delivery car: its registration number, make and colour, the gestiune it serves, the users who
 * drive it and the documents planned on it.
 */
@Entity
public class Masina implements Serializable, IPresentable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Company company;

	private String nr;

	private String marca;

	private String culoare;

	/**
	 * Owning side of Gestiune.masini: setting this field is what changes the stored gestiune.
	 */
	@ManyToOne
	private Gestiune gestiune;

	/**
	 * Inverse side: User.masini owns the join table user_schema.user_masina.
	 */
	@ManyToMany(mappedBy = "masini")
	private Set<User> drivers = new HashSet<>();

	/**
	 * Inverse side: AccountingDocument.masina holds the foreign key.
	 */
	@OneToMany(mappedBy = "masina")
	private List<AccountingDocument> accDocs = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public String getNr() {
		return nr;
	}

	public void setNr(String nr) {
		this.nr = nr;
	}

	public String getMarca() {
		return marca;
	}

	public void setMarca(String marca) {
		this.marca = marca;
	}

	public String getCuloare() {
		return culoare;
	}

	public void setCuloare(String culoare) {
		this.culoare = culoare;
	}

	public Gestiune getGestiune() {
		return gestiune;
	}

	public void setGestiune(Gestiune gestiune) {
		this.gestiune = gestiune;
	}

	/**
	 * Returns the live set; adding a user here alone stores nothing, since User.masini owns the
	 * join table.
	 */
	public Set<User> getDrivers() {
		return drivers;
	}

	public List<AccountingDocument> getAccDocs() {
		return accDocs;
	}

	@Override
	public String namestamp() {
		// Only the registration number, so two cars with equal numbers share a stamp.
		return nr;
	}

	/**
	 * The registration number followed by the make, when known: "B-12-ABC DACIA".
	 */
	@Override
	public String displayName() {
		// A blank make counts as missing: nr "B-12-ABC" with marca " " gives just "B-12-ABC".
		return marca == null || marca.isBlank() ? nr : nr + " " + marca;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Masina)) {
			return false;
		}
		// Equal only when both ids are set and match; unsaved cars equal only themselves.
		return getId() != null && getId().equals(((Masina) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "Masina [id=" + id + ", nr=" + nr + ", marca=" + marca + ", culoare=" + culoare + "]";
	}
}
