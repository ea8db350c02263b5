/*
 * Declares the remote EJB view of user administration, extending RemoteService. It shares user,
 * role, permission, car, time-sheet and CIM reads and writes with the local view. It adds changing
 * a user's Gestiune, updating a user, and maps of users to companies and of companies to their
 * Gestiuni. It also adds a toggle for hiding unofficial documents and merges of daily time sheets
 * and of a CIM.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.time.LocalDate;
import java.util.List;

import jakarta.ejb.Remote;

import ro.selretra.entities.comercial.CIM;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.entities.comercial.PontajZilnic;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.Permission;
import ro.selretra.entities.user.Role;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.wrappers.PontajLine;

@Remote
public interface UsersBeanRemote extends RemoteService {

    public User userById(int userId);

    public ImmutableList<User> allUsers();

    public InvocationResult createUser_ByAdmin(User user, long companyId,
            int roleId, ImmutableSet<Long> gestiuneIds, boolean sendEmail);

    public InvocationResult removeUser(int userId);

    public InvocationResult changeGestiune(int targetUserId, int gestiuneId);

    /**
     * Unlike the other mutators this returns nothing, so a caller gets no InvocationResult to
     * check.
     */
    public void updateUser(User user, boolean onlyExpCont);

    public ImmutableMap<User, List<Company>> usersWithCompanyRoles();

    public ImmutableMap<Company, List<Gestiune>> companiesWithGestiuni();

    public ImmutableList<Permission> allUserVisPermissions();

    public ImmutableList<Role> roleChoices();

    public InvocationResult persistNewRole(Role role, ImmutableSet<String> permissionRefs);

    public InvocationResult updateRole(long roleId, ImmutableSet<String> permissionRefs, String name);

    public InvocationResult deleteRole(long roleId);

    public ImmutableList<Masina> allMasini();

    /**
     * Takes no arguments and returns nothing, so the caller gets no report of the new state.
     */
    public void toggleHideUnofficialDocs();

    public ImmutableList<PontajLine> pontaje(Gestiune gestiune, LocalDate date);

    public InvocationResult mergePontaje(ImmutableSet<PontajZilnic> pontaje);

    public CIM cimForUser(int userId);

    /**
     * The user id is a boxed Integer here, while the other methods take an int.
     */
    public InvocationResult mergeCim(CIM exchangedCim, Integer userId);
}
