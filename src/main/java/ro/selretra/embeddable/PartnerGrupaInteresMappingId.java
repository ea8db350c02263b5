/*
 * Composite key of a partner id and a grupa interes id, embedded in a mapping entity. JPA compares
 * such keys through equals and hashCode, so both use both fields and treat a null id as a value of
 * its own.
 */
package ro.selretra.embeddable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class PartnerGrupaInteresMappingId implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The column names here fix the key's database layout; both columns together form the
	 * identity.
	 */
	@Column(name = "PARTNER_ID")
	private Long partnerId;

	@Column(name = "GRUPA_INTERES_ID")
	private Integer grupaInteresId;
	
	/**
	 * required by JPA
	 */
	public PartnerGrupaInteresMappingId() {
		super();
	}

	/**
	 * Either argument may be null; a null id still takes part in equals and hashCode.
	 */
	public PartnerGrupaInteresMappingId(Long partnerId, Integer grupaInteresId) {
		super();
		this.partnerId = partnerId;
		this.grupaInteresId = grupaInteresId;
	}

	/**
	 * @return the partnerId
	 */
	public Long getPartnerId() {
		return partnerId;
	}

	/**
	 * @param partnerId the partnerId to set
	 */
	public void setPartnerId(Long partnerId) {
		this.partnerId = partnerId;
	}

	/**
	 * @return the grupaInteresId
	 */
	public Integer getGrupaInteresId() {
		return grupaInteresId;
	}

	/**
	 * @param grupaInteresId the grupaInteresId to set
	 */
	public void setGrupaInteresId(Integer grupaInteresId) {
		this.grupaInteresId = grupaInteresId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Starts at 1 and folds in each field multiplied by 31, a null field counting as 0;
		// grupaInteresId 2 and partnerId 5 give (31*1+2)*31+5 = 1028.
		result = prime * result + ((grupaInteresId == null) ? 0 : grupaInteresId.hashCode());
		result = prime * result + ((partnerId == null) ? 0 : partnerId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals this key, even with
		// the same ids.
		if (getClass() != obj.getClass())
			return false;
		PartnerGrupaInteresMappingId other = (PartnerGrupaInteresMappingId) obj;
		// Two null ids count as equal, but a null against a set id does not.
		if (grupaInteresId == null) {
			if (other.grupaInteresId != null)
				return false;
		} else if (!grupaInteresId.equals(other.grupaInteresId))
			return false;
		if (partnerId == null) {
			if (other.partnerId != null)
				return false;
		} else if (!partnerId.equals(other.partnerId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PartnerGrupaInteresMappingId [partnerId=" + partnerId + ", grupaInteresId=" + grupaInteresId + "]";
	}
}
