package ro.selretra.embeddable;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key, so equals and hashCode must cover both ids; a null id equals only a null id.
 */
@Embeddable
public class PartnerGrupaInteresMappingId implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "PARTNER_ID")
	private Long partnerId;
	
	@Column(name = "GRUPA_INTERES_ID")
	private Integer grupaInteresId;

	/**
	 * No-argument constructor is kept for JPA instantiation.
	 */
	public PartnerGrupaInteresMappingId() {
	}

	public PartnerGrupaInteresMappingId(Long partnerId, Integer grupaInteresId) {
		super();
		this.partnerId = partnerId;
		this.grupaInteresId = grupaInteresId;
	}

	public Long getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(Long partnerId) {
		this.partnerId = partnerId;
	}

	public Integer getGrupaInteresId() {
		return grupaInteresId;
	}

	public void setGrupaInteresId(Integer grupaInteresId) {
		this.grupaInteresId = grupaInteresId;
	}

	/**
	 * Example: partnerId 5, grupaInteresId 2 gives 31*(31+2)+5 = 1028. Changing an id while in a
	 * hashed set breaks lookups.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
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
		// Exact class check means a subclass instance is never equal to this one.
		if (getClass() != obj.getClass())
			return false;
		PartnerGrupaInteresMappingId other = (PartnerGrupaInteresMappingId) obj;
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
