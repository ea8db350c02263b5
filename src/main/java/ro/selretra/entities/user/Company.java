package ro.selretra.entities.user;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import ro.selretra.base.IPresentable;

/**
 * A company the users work in. Its details (CUI, bank, address, ...) are PersistedProp rows keyed
 * by company, so the entity holds only the id and the name.
 */
@Entity
@Table(schema = "user_schema", name = "company")
public class Company implements Serializable, IPresentable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Returned by both namestamp and displayName.
     */
    private String name;

    /**
     * No setters are declared. With the annotations on fields, the provider reads and writes the
     * fields directly.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String namestamp() {
        return name;
    }

    @Override
    public String displayName() {
        return name;
    }

    /**
     * Equal by id, so a company received from a remote client equals the managed one; two unsaved
     * companies are equal only to themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Company)) {
            return false;
        }
        return getId() != null && getId().equals(((Company) obj).getId());
    }

    @Override
    public int hashCode() {
        // An unsaved company hashes as 0, and its hash changes once it is persisted. It must not
        // sit in a hash set across the insert.
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "Company [id=" + id + ", name=" + name + "]";
    }
}
