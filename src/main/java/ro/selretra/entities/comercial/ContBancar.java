/*
 * Maps a company's bank account: a display name plus IBAN, banca and valuta strings. As an
 * IPresentable it shows its name to users and stamps itself with its full toString text. Equality
 * and hash rest only on the database-generated id.
 */
package ro.selretra.entities.comercial;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;
import java.util.Objects;

import ro.selretra.base.IPresentable;
import ro.selretra.entities.user.Company;

/**
 * A bank account of a company; card sales and bank payments are booked on it.
 */
@Entity
public class ContBancar implements Serializable, IPresentable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@ManyToOne
	private Company company;

	private String name;

	private String iban;

	private String banca;

	private String valuta;

	public Integer getId() {
		return id;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIban() {
		return iban;
	}

	public void setIban(String iban) {
		this.iban = iban;
	}

	public String getBanca() {
		return banca;
	}

	public void setBanca(String banca) {
		this.banca = banca;
	}

	public String getValuta() {
		return valuta;
	}

	public void setValuta(String valuta) {
		this.valuta = valuta;
	}

	/**
	 * The stamp is the whole toString, so it includes the IBAN and changes whenever any printed
	 * field does.
	 */
	@Override
	public String namestamp() {
		return toString();
	}

	/**
	 * The account's name; card-sale documents are named "VANZARI CARD " followed by it.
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
		if (!(obj instanceof ContBancar)) {
			return false;
		}
		// Equal only when both ids are set and match; two unsaved accounts are never equal, even
		// with the same IBAN.
		return getId() != null && getId().equals(((ContBancar) obj).getId());
	}

	@Override
	public int hashCode() {
		// Zero while the id is null, then the id's hash once the insert assigns it.
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "ContBancar [id=" + id + ", name=" + name + ", iban=" + iban + ", banca=" + banca + ", valuta=" + valuta + "]";
	}
}
