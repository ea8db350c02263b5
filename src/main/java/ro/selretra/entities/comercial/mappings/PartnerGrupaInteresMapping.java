/*
 * Ties a partner to an interest group under a composite key whose two parts @MapsId fills from the
 * two associations, so the id, the partner and the group must name the same rows. Equality and the
 * hash use the id alone. Mappings with the same pair of ids therefore count as one in sets, and a
 * key must not change while its mapping sits in one.
 */
package ro.selretra.entities.comercial.mappings;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;

import java.io.Serializable;
import java.util.Objects;

import ro.selretra.embeddable.PartnerGrupaInteresMappingId;
import ro.selretra.entities.comercial.GrupaInteres;
import ro.selretra.entities.comercial.Partner;

/**
 * A partner's membership in an interest group.
 */
@Entity
public class PartnerGrupaInteresMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private PartnerGrupaInteresMappingId id;

	@MapsId("partnerId")
	@ManyToOne
	@JoinColumn(name = "PARTNER_ID")
	private Partner partner;

	@MapsId("grupaInteresId")
	@ManyToOne
	@JoinColumn(name = "GRUPA_INTERES_ID")
	private GrupaInteres grupaInteres;

	public PartnerGrupaInteresMapping() {
	}

	/**
	 * Also the JPQL constructor of ManagerBean's partner list.
	 */
	public PartnerGrupaInteresMapping(PartnerGrupaInteresMappingId id, Partner partner, GrupaInteres grupaInteres) {
		this.id = id;
		this.partner = partner;
		this.grupaInteres = grupaInteres;
	}

	public PartnerGrupaInteresMappingId getId() {
		return id;
	}

	public void setId(PartnerGrupaInteresMappingId id) {
		this.id = id;
	}

	public Partner getPartner() {
		return partner;
	}

	public void setPartner(Partner partner) {
		this.partner = partner;
	}

	public GrupaInteres getGrupaInteres() {
		return grupaInteres;
	}

	public void setGrupaInteres(GrupaInteres grupaInteres) {
		this.grupaInteres = grupaInteres;
	}

	/**
	 * Equal by id (partner and group ids), which the partner list relies on to remove the mappings
	 * already attached.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PartnerGrupaInteresMapping)) {
			return false;
		}
		return getId() != null && getId().equals(((PartnerGrupaInteresMapping) obj).getId());
	}

	/**
	 * Objects.hashCode gives 0 for a null id, so keyless mappings share one hash but are still
	 * told apart by equals.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "PartnerGrupaInteresMapping [id=" + id + "]";
	}
}
