package ro.selretra.embeddable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

/**
 * Composite key of a payment link: the paying document first, then the paid one. Native SQL reads
 * the paid side as paid_id.
 */
@Embeddable
public class AccountingDocumentMappingId implements Serializable {

	/**
	 * Changing this value breaks deserialization of keys sent by peers built with the old value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Both column names are fixed; native SQL reading paid_id relies on them staying unchanged.
	 */
	@Column(name = "pays_id")
	private Long paysId;

	@Column(name = "paid_id")
	private Long paidId;

	/**
	 * required by JPA
	 */
	public AccountingDocumentMappingId() {
		super();
	}

	/**
	 * Argument order is payer, then paid document; swapping them creates a different key.
	 */
	public AccountingDocumentMappingId(Long paysId, Long paidId) {
		super();
		this.paysId = paysId;
		this.paidId = paidId;
	}

	public Long getPaysId() {
		return paysId;
	}

	public void setPaysId(Long paysId) {
		this.paysId = paysId;
	}

	public Long getPaidId() {
		return paidId;
	}

	public void setPaidId(Long paidId) {
		this.paidId = paidId;
	}

	/**
	 * Combines both ids with prime 31, null counting as 0; must stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Order matters: paysId 5, paidId 7 gives 31*(31+5)+7 = 1123, swapped gives 31*(31+7)+5 =
		// 1183.
		result = prime * result + ((paysId == null) ? 0 : paysId.hashCode());
		result = prime * result + ((paidId == null) ? 0 : paidId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so subclasses never compare equal.
		if (getClass() != obj.getClass())
			return false;
		AccountingDocumentMappingId other = (AccountingDocumentMappingId) obj;
		// Two keys with a null payer match each other, provided their paid ids also match.
		if (paysId == null) {
			if (other.paysId != null)
				return false;
		} else if (!paysId.equals(other.paysId))
			return false;
		if (paidId == null) {
			if (other.paidId != null)
				return false;
		} else if (!paidId.equals(other.paidId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AccountingDocumentMappingId [paysId=" + paysId + ", paidId=" + paidId + "]";
	}
}
