package ro.selretra.entities.comercial;

import jakarta.persistence.Column;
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
 * A company setting stored as text under a key, e.g. tva_percent = 0.19. The attributes are named
 * propKey and propValue, as key and value are words of the query language.
 */
@Entity
@NamedQuery(name = "PersistedProp.getByKey",
		query = "SELECT pp FROM PersistedProp pp WHERE pp.propKey = :qKey AND pp.company = :qCompany")
public class PersistedProp implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Company company;

	/**
	 * Lookups go by key and company together, so each company can hold its own value under the
	 * same key.
	 */
	private String propKey;

	/**
	 * A text column, so long values are not bound to the provider's default string length.
	 */
	@Column(columnDefinition = "text")
	private String propValue;

	/**
	 * The stored value, or the given default when none is stored (null or blank).
	 */
	public String getValueOr(String defaultValue) {
		// Example: a propValue of "  " returns defaultValue, while "0" is returned as is.
		return propValue == null || propValue.isBlank() ? defaultValue : propValue;
	}

	public Long getId() {
		return id;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public String getKey() {
		return propKey;
	}

	/**
	 * Returns this prop, so a new prop can be built in one expression.
	 */
	public PersistedProp setKey(String key) {
		this.propKey = key;
		return this;
	}

	public String getValue() {
		return propValue;
	}

	/**
	 * Returns this same prop.
	 */
	public PersistedProp setValue(String value) {
		this.propValue = value;
		return this;
	}

	/**
	 * Equal by id; unsaved props are equal only to themselves, so a set of new ones keeps them all.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PersistedProp)) {
			return false;
		}
		return getId() != null && getId().equals(((PersistedProp) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "PersistedProp [id=" + id + ", key=" + propKey + ", value=" + propValue + "]";
	}
}
