/*
 * Stores one image's bytes per row, tagged with a company and a UUID string. The named query looks
 * an image up by UUID and company together, so the same UUID under another company is not
 * returned. Equality and hash rest only on the database-generated id.
 */
package ro.selretra.entities.comercial;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;

import java.io.Serializable;
import java.util.Objects;

import ro.selretra.entities.user.Company;

/**
 * An image of a company (product picture, signature, stamp) stored in the database, found by the
 * UUID that products and props refer to. The bytes map to a PostgreSQL bytea column.
 */
@Entity
@NamedQuery(name = "LobImage.getByUuid",
		query = "SELECT img FROM LobImage img WHERE img.imageUUID = :qImageUuid AND img.company = :qCompany")
public class LobImage implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Company company;

	private String imageUUID;

	private byte[] image;

	public Long getId() {
		return id;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public String getImageUUID() {
		return imageUUID;
	}

	public void setImageUUID(String imageUUID) {
		this.imageUUID = imageUUID;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LobImage)) {
			return false;
		}
		// Equal only when both ids are set and match; the bytes are never compared.
		return getId() != null && getId().equals(((LobImage) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		// Prints the id and UUID only, leaving the image bytes out of the text.
		return "LobImage [id=" + id + ", imageUUID=" + imageUUID + "]";
	}
}
