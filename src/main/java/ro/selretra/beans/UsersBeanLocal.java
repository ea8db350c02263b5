/*
 * Declares the local EJB view of user administration. This covers reading and creating users,
 * removing them, and changing their roles. It also covers building, saving, updating and deleting
 * roles from sets of permission reference strings, and listing cars. It reads time-sheet lines for
 * a Gestiune on a date and the CIM of a user. Mutating methods report their outcome through an
 * InvocationResult instead of a return value.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.time.LocalDate;

import jakarta.ejb.Local;

import ro.selretra.entities.comercial.CIM;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.entities.user.Permission;
import ro.selretra.entities.user.Role;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.wrappers.PontajLine;

@Local
public interface UsersBeanLocal {

    public User userById(int userId);

    /**
     * A new user is created with a company, a role, a set of Gestiune ids, and a flag saying
     * whether an email should be sent.
     */
    public InvocationResult createUser_ByAdmin(User user, long companyId, int roleId, ImmutableSet<Long> gestiuneIds,
            boolean sendEmail);

    public ImmutableList<User> allUsers();

    public ImmutableList<Masina> allMasini();

    public InvocationResult removeUser(int userId);

    public ImmutableList<Role> roleChoices();

    public InvocationResult changeRole(int userId, long roleId);

    /**
     * Paired with persistNewRole, which takes a Role plus the permission references to attach to
     * it.
     */
    public Role emptyRole();

    public Role roleById(long roleId);

    public InvocationResult persistNewRole(Role role, ImmutableSet<String> permissionRefs);

    public InvocationResult updateRole(long roleId, ImmutableSet<String> permissionRefs, String name);

    public ImmutableList<Permission> allUserVisPermissions();

    public InvocationResult deleteRole(long roleId);

    public ImmutableList<PontajLine> pontaje(Gestiune gestiune, LocalDate date);

    public CIM cimForUser(int userId);
}
