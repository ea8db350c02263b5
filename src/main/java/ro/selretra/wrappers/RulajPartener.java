/*
 * Mutable bean: every field starts as null and changes only through its setter, so a column the
 * query did not select reads as null, not zero. The amounts are BigDecimal and the id a boxed
 * Long, so a SQL NULL can be kept as null.
 */
package ro.selretra.wrappers;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One partner's turnover and balance row, filled from native SQL rows; all the arithmetic is done
 * in the SQL. Supplier side: rulajPlati, rulajAch, si_dePlata (opening balance), dePlata; customer
 * side: rulajIncas, rulajVanz, si_deIncas, deIncasat; fidelity discount: discAcum (earned),
 * discChelt (spent), discDisponibil (available). Each query sets only the columns it selects.
 */
public class RulajPartener implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String gestiune;
	private BigDecimal rulajPlati;
	private BigDecimal rulajAch;
	/**
	 * The underscore carries into the accessor names getSi_dePlata and setSi_dePlata, and the same
	 * holds for si_deIncas, so renaming the field means renaming both accessors.
	 */
	private BigDecimal si_dePlata;
	/**
	 * Nothing here derives dePlata from si_dePlata, rulajAch and rulajPlati, and the same holds
	 * for deIncasat and its customer-side columns, so a query that sets the parts but not the
	 * result leaves the result null.
	 */
	private BigDecimal dePlata;
	private BigDecimal rulajIncas;
	private BigDecimal rulajVanz;
	private BigDecimal si_deIncas;
	private BigDecimal deIncasat;
	private BigDecimal discAcum;
	private BigDecimal discChelt;
	/**
	 * No check ties discDisponibil to discAcum and discChelt, or any of them to
	 * discountPercentage; each holds exactly what its setter received.
	 */
	private BigDecimal discDisponibil;
	private BigDecimal discountPercentage;
	private String phoneNumber;
	/**
	 * phoneNumber and cardNumber are stored as given, without formatting or validation.
	 */
	private String cardNumber;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGestiune() {
		return gestiune;
	}

	public void setGestiune(String gestiune) {
		this.gestiune = gestiune;
	}

	public BigDecimal getRulajPlati() {
		return rulajPlati;
	}

	public void setRulajPlati(BigDecimal rulajPlati) {
		this.rulajPlati = rulajPlati;
	}

	public BigDecimal getRulajAch() {
		return rulajAch;
	}

	public void setRulajAch(BigDecimal rulajAch) {
		this.rulajAch = rulajAch;
	}

	public BigDecimal getSi_dePlata() {
		return si_dePlata;
	}

	public void setSi_dePlata(BigDecimal si_dePlata) {
		this.si_dePlata = si_dePlata;
	}

	public BigDecimal getDePlata() {
		return dePlata;
	}

	public void setDePlata(BigDecimal dePlata) {
		this.dePlata = dePlata;
	}

	public BigDecimal getRulajIncas() {
		return rulajIncas;
	}

	public void setRulajIncas(BigDecimal rulajIncas) {
		this.rulajIncas = rulajIncas;
	}

	public BigDecimal getRulajVanz() {
		return rulajVanz;
	}

	public void setRulajVanz(BigDecimal rulajVanz) {
		this.rulajVanz = rulajVanz;
	}

	public BigDecimal getSi_deIncas() {
		return si_deIncas;
	}

	public void setSi_deIncas(BigDecimal si_deIncas) {
		this.si_deIncas = si_deIncas;
	}

	public BigDecimal getDeIncasat() {
		return deIncasat;
	}

	public void setDeIncasat(BigDecimal deIncasat) {
		this.deIncasat = deIncasat;
	}

	public BigDecimal getDiscAcum() {
		return discAcum;
	}

	public void setDiscAcum(BigDecimal discAcum) {
		this.discAcum = discAcum;
	}

	public BigDecimal getDiscChelt() {
		return discChelt;
	}

	public void setDiscChelt(BigDecimal discChelt) {
		this.discChelt = discChelt;
	}

	public BigDecimal getDiscDisponibil() {
		return discDisponibil;
	}

	public void setDiscDisponibil(BigDecimal discDisponibil) {
		this.discDisponibil = discDisponibil;
	}

	public BigDecimal getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(BigDecimal discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	@Override
	public String toString() {
		// Prints only id and name, so the log output holds no amounts, phone number or card
		// number; two rows with the same id and name print the same.
		return "RulajPartener [id=" + id + ", name=" + name + "]";
	}
}
