package ro.selretra.entities.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * A permission a role can grant, found by its ref: one of the strings in
 * ro.selretra.security.Permissions. The refs are also the container role names that
 * {@code @RolesAllowed} checks.
 */
@Entity
@Table(schema = "user_schema", name = "permission")
public class Permission implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and non-null, so a lookup by ref finds at most one row.
     */
    @Column(unique = true, nullable = false)
    private String ref;

    /**
     * For the persistence provider; code creates permissions with a ref.
     */
    protected Permission() {
    }

    public Permission(final String ref) {
        this.ref = ref;
    }

    public Long getId() {
        return id;
    }

    public String getRef() {
        return ref;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Permission)) {
            return false;
        }
        // Compared by id, not ref, so two unsaved permissions with the same ref are unequal.
        return getId() != null && getId().equals(((Permission) obj).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return ref;
    }
}
