package ro.selretra.entities.user;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import ro.selretra.security.Permissions;
import ro.selretra.util.ExcludeGson;

/**
 * A named set of permissions within one company. A user holds at most one role per company; the
 * role of the selected company is the user's current role (User.getRole()).
 */
@Entity
@Table(schema = "user_schema", name = "role")
public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * User.getRole matches this against the selected company with Company.equals, that is, by id.
     */
    @ManyToOne
    @JoinColumn(name = "company_id")
    private Company company;

    /**
     * The inverse side: User.roles owns user_role, so a user added only here is not stored.
     */
    @ExcludeGson
    @ManyToMany(mappedBy = "roles")
    private Set<User> users = new HashSet<>();

    /**
     * Eager, so the permission checks also work on a detached user (remote clients, methods
     * without a transaction).
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(schema = "user_schema", name = "role_permission",
        joinColumns = @JoinColumn(name = "role_id"),
        inverseJoinColumns = @JoinColumn(name = "permission_id"))
    private Set<Permission> permissions = new HashSet<>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Set<User> getUsers() {
        return users;
    }

    public Set<Permission> getPermissions() {
        return permissions;
    }

    /**
     * Replaces the whole set. It must not be null, since the permission checks stream it.
     */
    public void setPermissions(Set<Permission> permissions) {
        this.permissions = permissions;
    }

    /**
     * True when the role grants the permission or is a Super Administrator role.
     */
    public boolean hasPermission(final String permissionRef) {
        // The fallback role from User.getRole has no permissions, so this is false for every ref.
        return isSuperAdmin() || hasStrictPermission(permissionRef);
    }

    /**
     * True only when the role grants this very permission; Super Administrator does not count, as
     * the container does not expand it into the other roles either.
     */
    public boolean hasStrictPermission(final String permissionRef) {
        // permissionRef must not be null, or equals is called on null and throws.
        return permissions.stream().anyMatch(permission -> permissionRef.equals(permission.getRef()));
    }

    /**
     * A role is Super Administrator when it grants the "Super Administrator" permission, whatever
     * its name.
     */
    public boolean isSuperAdmin() {
        return hasStrictPermission(Permissions.SUPERADMIN_ROLE);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Role)) {
            return false;
        }
        // Roles made by User.getRole have no id, so two of them are never equal, even with the
        // same content.
        return getId() != null && getId().equals(((Role) obj).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "Role [id=" + id + ", name=" + name + "]";
    }
}
