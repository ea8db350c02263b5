package ro.selretra.entities.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import ro.selretra.base.IPresentable;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.util.ExcludeGson;

/**
 * A person who logs in. The email is the login name (the caller principal); the password column
 * holds SecurityUtils.hashPass of the clear password. The table, column and join table names are
 * read by the server's security realm SQL, so they must not change.
 */
@Entity
@Table(schema = "user_schema", name = "users")
@NamedQuery(name = "User.getByEmail", query = "SELECT u FROM User u WHERE u.email = :qEmail")
public class User implements Serializable, IPresentable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Unique and non-null, so User.getByEmail returns at most one user.
     */
    @Column(unique = true, nullable = false)
    private String email;

    /**
     * Stored as given, with no getter. Callers must pass the hashed value, never the clear
     * password.
     */
    private String password;

    private String name;

    private String phone;

    private String cnp;

    @Column(name = "hideunofficialdocs")
    private boolean hideUnofficialDocs;

    /**
     * Decides getRole and the company of every AuditEvent the user creates afterwards; changing it
     * changes both.
     */
    @ManyToOne
    @JoinColumn(name = "selectedcompany_id")
    private Company selectedCompany;

    /**
     * Not kept in step with selectedCompany by this class; setting one leaves the other as it was.
     */
    @ManyToOne
    @JoinColumn(name = "selectedgestiune_id")
    private Gestiune selectedGestiune;

    /**
     * Eager, so getRole() also works on a detached user.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(schema = "user_schema", name = "user_role",
        joinColumns = @JoinColumn(name = "user_id"),
        inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<Role> roles = new HashSet<>();

    /**
     * The cars this user drives. The user owns the join table, so removing a user also removes
     * its rows there.
     */
    @ExcludeGson
    @ManyToMany
    @JoinTable(schema = "user_schema", name = "user_masina",
        joinColumns = @JoinColumn(name = "user_id"),
        inverseJoinColumns = @JoinColumn(name = "masina_id"))
    private Set<Masina> masini = new HashSet<>();

    /**
     * No setter. The database assigns the id on insert, and it is null before that.
     */
    public Integer getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCnp() {
        return cnp;
    }

    public void setCnp(String cnp) {
        this.cnp = cnp;
    }

    public boolean isHideUnofficialDocs() {
        return hideUnofficialDocs;
    }

    public void setHideUnofficialDocs(boolean hideUnofficialDocs) {
        this.hideUnofficialDocs = hideUnofficialDocs;
    }

    public Company getSelectedCompany() {
        return selectedCompany;
    }

    public void setSelectedCompany(Company selectedCompany) {
        this.selectedCompany = selectedCompany;
    }

    public Gestiune getSelectedGestiune() {
        return selectedGestiune;
    }

    public void setSelectedGestiune(Gestiune selectedGestiune) {
        this.selectedGestiune = selectedGestiune;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public Set<Masina> getMasini() {
        return masini;
    }

    /**
     * The role whose company is the selected company. A user without a selected company or
     * without a role in it gets a new, unsaved role that grants nothing, so callers can always
     * ask it for permissions.
     */
    public Role getRole() {
        // Depends on the one-role-per-company rule: with two roles in the same company, HashSet
        // order decides which is returned. The fallback is a new instance on every call, so two
        // calls never return equal roles.
        return roles.stream()
            .filter(role -> selectedCompany != null && selectedCompany.equals(role.getCompany()))
            .findFirst()
            .orElseGet(Role::new);
    }

    /**
     * False for a null company. Companies are matched by id, through Company.equals.
     */
    public boolean hasAnyRoleInCompany(final Company company) {
        return company != null && roles.stream().anyMatch(role -> company.equals(role.getCompany()));
    }

    @Override
    public String namestamp() {
        // The email is unique, so it identifies the user, unlike the name returned by displayName,
        // which may be null.
        return email;
    }

    @Override
    public String displayName() {
        return name;
    }

    /**
     * Equal by id, so detached and deserialised copies equal the managed user; two unsaved users
     * are equal only to themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof User)) {
            return false;
        }
        return getId() != null && getId().equals(((User) obj).getId());
    }

    @Override
    public int hashCode() {
        // An unsaved user hashes as 0, and the hash changes when the id is assigned. A new user
        // must not be put into a hash set, such as Role.users, before it is persisted.
        return Objects.hashCode(getId());
    }

    /**
     * Short, as it appears in messages shown to users, e.g. "Ion Pop (ion@firma.ro)".
     */
    @Override
    public String toString() {
        return name + " (" + email + ")";
    }
}
