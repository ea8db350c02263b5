package ro.selretra.embeddable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

/**
 * The person who receives goods for a partner, as printed on invoices: name, CNP (personal numeric
 * code), identity card series and number, and the means of transport. The columns carry a delegat_
 * prefix so they do not clash with the partner's own columns (Partner has a name).
 */
@Embeddable
public class Delegat implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "delegat_name")
	private String name;

	@Column(name = "delegat_cnp")
	private String cnp;

	@Column(name = "delegat_ci_serie")
	private String ciSerie;

	@Column(name = "delegat_ci_numar")
	private String ciNumar;

	@Column(name = "delegat_mijloc_transport")
	private String mijlocTransport;

	/**
	 * Leaves every field null; JPA needs this constructor.
	 */
	public Delegat() {
	}

	/**
	 * All five arguments are strings, so the compiler does not catch a swapped series and number.
	 */
	public Delegat(String name, String cnp, String ciSerie, String ciNumar, String mijlocTransport) {
		this.name = name;
		this.cnp = cnp;
		this.ciSerie = ciSerie;
		this.ciNumar = ciNumar;
		this.mijlocTransport = mijlocTransport;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCnp() {
		return cnp;
	}

	public void setCnp(String cnp) {
		this.cnp = cnp;
	}

	public String getCiSerie() {
		return ciSerie;
	}

	public void setCiSerie(String ciSerie) {
		this.ciSerie = ciSerie;
	}

	public String getCiNumar() {
		return ciNumar;
	}

	public void setCiNumar(String ciNumar) {
		this.ciNumar = ciNumar;
	}

	public String getMijlocTransport() {
		return mijlocTransport;
	}

	public void setMijlocTransport(String mijlocTransport) {
		this.mijlocTransport = mijlocTransport;
	}

	@Override
	public String toString() {
		// Prints the CNP and identity card details, so logging this writes them out.
		return "Delegat [name=" + name + ", cnp=" + cnp + ", ciSerie=" + ciSerie + ", ciNumar=" + ciNumar
				+ ", mijlocTransport=" + mijlocTransport + "]";
	}
}
