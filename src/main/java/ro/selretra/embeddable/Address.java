package ro.selretra.embeddable;

import jakarta.persistence.Embeddable;

import java.io.Serializable;

/**
 * A postal address embedded in its owner's table under the field names (strada, nr, oras, judet,
 * country). Country is the ISO code e-Factura expects, e.g. "RO".
 */
@Embeddable
public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	private String strada;

	private String nr;

	private String oras;

	private String judet;

	private String country;

	public String getStrada() {
		return strada;
	}

	public void setStrada(String strada) {
		this.strada = strada;
	}

	public String getNr() {
		return nr;
	}

	public void setNr(String nr) {
		this.nr = nr;
	}

	public String getOras() {
		return oras;
	}

	public void setOras(String oras) {
		this.oras = oras;
	}

	public String getJudet() {
		return judet;
	}

	public void setJudet(String judet) {
		this.judet = judet;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	@Override
	public String toString() {
		// Unset parts appear as the text null, e.g. nr=null.
		return "Address [strada=" + strada + ", nr=" + nr + ", oras=" + oras + ", judet=" + judet + ", country=" + country + "]";
	}
}
