package ro.selretra.entities.comercial;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ro.selretra.base.IPresentable;
import ro.selretra.entities.user.Company;
import ro.selretra.util.ExcludeGson;
import ro.selretra.util.StringUtils;

/**
 * A stock-keeping unit of a company (a shop or a warehouse). The import name is its short name,
 * e.g. "L1", which imported data uses to refer to it.
 */
@Entity
public class Gestiune implements Serializable, IPresentable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@ManyToOne
	private Company company;

	private String name;

	private String importName;

	/**
	 * Left out of Gson output because Masina.gestiune points back here, so serialising both sides
	 * would recurse without end.
	 */
	@ExcludeGson
	@OneToMany(mappedBy = "gestiune")
	private List<Masina> masini = new ArrayList<>();

	/**
	 * True when the short name equals the given one, ignoring case and surrounding spaces. Several
	 * gestiuni may share one import name.
	 */
	public boolean isMatch(String otherImportName) {
		// Only the import name is compared, so a match does not identify a single gestiune.
		return StringUtils.globalIsMatch(importName, otherImportName, StringUtils.TextFilterMethod.EQUALS);
	}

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

	public String getImportName() {
		return importName;
	}

	public void setImportName(String importName) {
		this.importName = importName;
	}

	public List<Masina> getMasini() {
		return masini;
	}

	@Override
	public String namestamp() {
		// The import name, unlike most entities here, whose namestamp is their toString.
		return importName;
	}

	@Override
	public String displayName() {
		return name;
	}

	/**
	 * Equal by id, so a gestiune received from a remote client equals the managed one; unsaved
	 * gestiuni are equal only to themselves.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Gestiune)) {
			return false;
		}
		// Unsaved gestiuni fail the id test, so only the identity check makes one equal to itself.
		return getId() != null && getId().equals(((Gestiune) obj).getId());
	}

	@Override
	public int hashCode() {
		// Follows the id, so an unsaved gestiune placed in a hash set is not found there after
		// persist assigns one.
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "Gestiune [id=" + id + ", name=" + name + ", importName=" + importName + "]";
	}
}
