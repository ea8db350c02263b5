package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.PersistenceException;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import ro.selretra.entities.comercial.CIM;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.entities.comercial.PontajZilnic;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.Permission;
import ro.selretra.entities.user.Role;
import ro.selretra.entities.user.User;
import ro.selretra.security.Permissions;
import ro.selretra.security.SecurityUtils;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.InvocationResult.Problem;
import ro.selretra.util.ListUtils;
import ro.selretra.util.StringUtils;
import ro.selretra.wrappers.PontajLine;

/**
 * Users, roles, timesheets and employment contracts of the logged user's selected company. By
 * default a method requires Super Administrator; methods naming other roles widen access only for
 * themselves. Whenever what the security realm returns for a user changes (password, role, role
 * permissions, removal), the realm cache is cleared.
 */
@Stateless
@RolesAllowed(Permissions.SUPERADMIN_ROLE)
public class UsersBean implements UsersBeanLocal, UsersBeanRemote {

	/**
	 * The refs a role editor may grant: ALL_USER_PERMISSIONS plus the user and role administration
	 * permissions. SysAdmin is not among them, so only the setup step grants it.
	 */
	private static final ImmutableSet<String> GRANTABLE_REFS = ImmutableSet.<String>builder()
			.addAll(Permissions.ALL_USER_PERMISSIONS)
			.addAll(Permissions.PERMISSION_TO_REQUIRED_PERM.keySet())
			.addAll(Permissions.PERMISSION_TO_REQUIRED_PERM.values())
			.build();

	@PersistenceContext(unitName = "ColibriStatDatabase")
	private EntityManager em;

	@EJB
	private LoginBeanLocal loginBean;

	@EJB
	private MailSenderLocal mailSender;

	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.VIEW_USERS})
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public User userById(int userId) {
		// Null when no user has this id.
		return em.find(User.class, userId);
	}

	/**
	 * The users holding a role in the selected company, by name, with the cars they drive loaded
	 * (updateUser takes them back). StatisticsBean.clasament ranks them for sales agents and
	 * drivers.
	 */
	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.VIEW_USERS, Permissions.SALES_AGENT, Permissions.DRIVER})
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public ImmutableList<User> allUsers() {
		// DISTINCT because the fetch join of masini and the join of roles repeat a user once per
		// car and per role. LEFT keeps users without cars, while the inner role join drops users
		// with no role in the company.
		return em.createQuery("SELECT DISTINCT u FROM User u LEFT JOIN FETCH u.masini JOIN u.roles r WHERE r.company = :qCompany ORDER BY u.name", User.class)
				.setParameter("qCompany", loginBean.loggedUser().getSelectedCompany())
				.getResultStream()
				.collect(ListUtils.toImmutableList());
	}

	/**
	 * The password is generated and only its hash stored; the clear one reaches the user only by
	 * mail. The first of gestiuneIds becomes the selected gestiune.
	 */
	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.CREATE_USERS})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult createUser_ByAdmin(User user, long companyId, int roleId, ImmutableSet<Long> gestiuneIds,
			boolean sendEmail) {
		if (StringUtils.isEmpty(user.getEmail()) || StringUtils.isEmpty(user.getName())) {
			return InvocationResult.canceled(Problem.code("CU101").description("Emailul si numele sunt obligatorii!"));
		}
		// A taken email cancels with CU102 before anything is written.
		if (em.createNamedQuery("User.getByEmail", User.class).setParameter("qEmail", user.getEmail()).getResultStream().findAny().isPresent()) {
			return InvocationResult.canceled(Problem.code("CU102").description("Exista deja un utilizator cu emailul: " + user.getEmail()));
		}
		Company company = em.find(Company.class, Math.toIntExact(companyId));
		// Company ids are int, so toIntExact throws ArithmeticException for a companyId beyond int
		// range. An unknown companyId gives a null company, which no role's company equals, so the
		// result is CU103.
		Role role = em.find(Role.class, (long) roleId);
		// The admin creates users only in a company where he holds a role himself.
		if (role == null || !role.getCompany().equals(company) || !loginBean.loggedUser().hasAnyRoleInCompany(company)) {
			return InvocationResult.canceled(Problem.code("CU103").description("Rolul ales nu apartine companiei alese!"));
		}
		// Only the first id counts; an empty set leaves the user without a selected gestiune.
		Gestiune gestiune = gestiuneIds.stream().findFirst().map(id -> em.find(Gestiune.class, id.intValue())).orElse(null);
		if (gestiune != null && !company.equals(gestiune.getCompany())) {
			return InvocationResult.canceled(Problem.code("CU104").description("Gestiunea aleasa nu apartine companiei alese!"));
		}
		String password = SecurityUtils.generatePassword();
		// Only the hash is stored; the clear password exists only in this local, for the mail.
		user.setPassword(SecurityUtils.hashPass(password));
		// Roles sent by the client are discarded; the new user gets exactly the checked role.
		user.getRoles().clear();
		user.getRoles().add(role);
		user.setSelectedCompany(company);
		user.setSelectedGestiune(gestiune);
		em.persist(user);
		if (sendEmail) {
			mailSender.send(null, user.getEmail(), MailSender.CREATED_USER_BY_ADMIN_TITLE,
					MessageFormat.format(MailSender.CREATED_USER_BY_ADMIN_MESSAGE, user.getEmail(), password), null);
		}
		// Drops any realm entry cached under this email, so a login uses the stored hash and role.
		SecurityUtils.clearCacheFor(user.getEmail());
		return InvocationResult.ok(ImmutableMap.of(InvocationResult.USER_KEY, user));
	}

	/**
	 * The selected company's cars by number, with their drivers loaded.
	 */
	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.VIEW_USERS, Permissions.SALES_AGENT, Permissions.DRIVER})
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public ImmutableList<Masina> allMasini() {
		// DISTINCT because fetching drivers repeats a car once per driver; LEFT keeps cars without
		// drivers.
		return em.createQuery("SELECT DISTINCT m FROM Masina m LEFT JOIN FETCH m.drivers WHERE m.company = :qCompany ORDER BY m.nr", Masina.class)
				.setParameter("qCompany", loginBean.loggedUser().getSelectedCompany())
				.getResultStream()
				.collect(ListUtils.toImmutableList());
	}

	/**
	 * Removes a user of the selected company other than the caller. As ImportBean.deleteUser does,
	 * the user's documents, operations and audit events pass to the admin who removes him.
	 */
	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.DELETE_USERS})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult removeUser(int userId) {
		User admin = loginBean.loggedUser();
		User user = em.find(User.class, userId);
		// The caller cannot remove himself, and the target must hold a role in the selected
		// company.
		if (user == null || user.equals(admin) || !user.hasAnyRoleInCompany(admin.getSelectedCompany())) {
			return InvocationResult.canceled(Problem.code("RU101").description("Utilizatorul nu poate fi sters din compania selectata!"));
		}
		// The bulk updates run before em.remove, so no document, operation or audit event still
		// points at the removed user. They bypass the persistence context, so instances already
		// loaded keep the old operator.
		ImmutableList.of(
				"UPDATE Document SET operator = :qAdmin WHERE operator = :qUser",
				"UPDATE Operatiune SET operator = :qAdmin WHERE operator = :qUser",
				"UPDATE AuditEvent SET user = :qAdmin WHERE user = :qUser")
			.forEach(jpql -> em.createQuery(jpql).setParameter("qAdmin", admin).setParameter("qUser", user).executeUpdate());
		// Emptying both join collections first drops the user's role and car links before the user
		// row goes.
		user.getRoles().clear();
		user.getMasini().clear();
		em.remove(user);
		// MailSender itself gives up when the company has no mail configured.
		mailSender.send(null, user.getEmail(), MailSender.RES_DELETED_USER_TITLE,
				MessageFormat.format(MailSender.RES_DELETED_USER_MESSAGE, admin.getName(), admin.getEmail()), null);
		SecurityUtils.clearCacheFor(user.getEmail());
		return InvocationResult.ok();
	}

	/**
	 * Anyone may change his own gestiune; another user's takes modify_user_roles. The selected
	 * company follows the gestiune, so the user must hold a role in its company.
	 */
	@Override
	@PermitAll
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult changeGestiune(int targetUserId, int gestiuneId) {
		User loggedUser = loginBean.loggedUser();
		User target = em.find(User.class, targetUserId);
		// Whether another user's gestiune may be changed is decided by the permissions of
		// loggedUser.getRole().
		if (target == null || (!target.equals(loggedUser) && !loggedUser.getRole().hasPermission(Permissions.MODIFY_USER_ROLES))) {
			return InvocationResult.canceled(Problem.code("CG101").description("Nu puteti schimba gestiunea acestui utilizator!"));
		}
		Gestiune gestiune = em.find(Gestiune.class, gestiuneId);
		// The null check comes first, since getCompany is then called on the gestiune.
		if (gestiune == null || !target.hasAnyRoleInCompany(gestiune.getCompany())) {
			return InvocationResult.canceled(Problem.code("CG102").description("Utilizatorul nu are niciun rol in compania gestiunii!"));
		}
		target.setSelectedGestiune(gestiune);
		// The company follows the gestiune, keeping the selected gestiune inside the selected
		// company.
		target.setSelectedCompany(gestiune.getCompany());
		// Another company means another role.
		SecurityUtils.clearCacheFor(target.getEmail());
		return InvocationResult.ok(ImmutableMap.of(InvocationResult.USER_KEY, target));
	}

	/**
	 * Writes the name, phone and CNP of a user of the selected company; unless onlyExpCont, also
	 * replaces the cars of the selected company that the user drives (other companies' cars stay).
	 */
	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.CREATE_USERS})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void updateUser(User user, boolean onlyExpCont) {
		Company company = loginBean.loggedUser().getSelectedCompany();
		User dbUser = em.find(User.class, user.getId());
		if (dbUser == null || !dbUser.hasAnyRoleInCompany(company)) {
			throw new IllegalArgumentException("Utilizatorul nu face parte din compania: " + company.displayName());
		}
		// Only name, phone and CNP are copied from the client's user; its other fields are
		// ignored.
		dbUser.setName(user.getName());
		dbUser.setPhone(user.getPhone());
		dbUser.setCnp(user.getCnp());
		if (onlyExpCont) {
			return;
		}
		// Cars of other companies stay. Those of the selected company are replaced by the cars of
		// user.getMasini() that allMasini returns, matched by equals, so cars of other companies
		// sent by the client are never added.
		dbUser.getMasini().removeIf(masina -> company.equals(masina.getCompany()));
		allMasini().stream().filter(user.getMasini()::contains).forEach(dbUser.getMasini()::add);
	}

	/**
	 * The users holding a role in a company of the logged user, each with those of his companies.
	 */
	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.VIEW_USERS})
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public ImmutableMap<User, List<Company>> usersWithCompanyRoles() {
		ImmutableList<Company> companies = loggedUserCompanies();
		// DISTINCT because a user holding roles in several of these companies would otherwise
		// appear once per role.
		return em.createQuery("SELECT DISTINCT u FROM User u JOIN u.roles r WHERE r.company IN :qCompanies ORDER BY u.name", User.class)
				.setParameter("qCompanies", companies)
				.getResultStream()
				.collect(ListUtils.toImmutableMap(user -> user,
						user -> companies.stream().filter(user::hasAnyRoleInCompany).collect(Collectors.toList())));
	}

	/**
	 * The companies where the logged user holds a role, each with its gestiuni by name.
	 */
	@Override
	@PermitAll
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public ImmutableMap<Company, List<Gestiune>> companiesWithGestiuni() {
		return loggedUserCompanies().stream()
				.collect(ListUtils.toImmutableMap(company -> company,
						company -> em.createQuery("SELECT g FROM Gestiune g WHERE g.company = :qCompany ORDER BY g.name", Gestiune.class)
								.setParameter("qCompany", company)
								.getResultList()));
	}

	/**
	 * The permissions a role editor may grant (GRANTABLE_REFS), their rows made when missing.
	 */
	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.VIEW_ROLES})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public ImmutableList<Permission> allUserVisPermissions() {
		// REQUIRED rather than SUPPORTS because permission() may persist missing rows.
		return GRANTABLE_REFS.stream().map(this::permission).collect(ListUtils.toImmutableList());
	}

	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.VIEW_ROLES})
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public ImmutableList<Role> roleChoices() {
		return em.createQuery("SELECT r FROM Role r WHERE r.company = :qCompany ORDER BY r.name", Role.class)
				.setParameter("qCompany", loginBean.loggedUser().getSelectedCompany())
				.getResultStream()
				.collect(ListUtils.toImmutableList());
	}

	/**
	 * A user holds one role per company: his role in the selected company is replaced.
	 */
	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.MODIFY_USER_ROLES})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult changeRole(int userId, long roleId) {
		User user = em.find(User.class, userId);
		Role role = companyRole(roleId);
		if (user == null || role == null) {
			return InvocationResult.canceled(Problem.code("CR101").description("Utilizatorul sau rolul nu exista in compania selectata!"));
		}
		// Removing every role of the new role's company first keeps one role per company; roles in
		// other companies stay.
		user.getRoles().removeIf(r -> role.getCompany().equals(r.getCompany()));
		user.getRoles().add(role);
		SecurityUtils.clearCacheFor(user.getEmail());
		return InvocationResult.ok(ImmutableMap.of(InvocationResult.USER_KEY, user));
	}

	/**
	 * The selected company's role named Permissions.EMPTY_ROLE, made without permissions when
	 * missing.
	 */
	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.MODIFY_USER_ROLES})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public Role emptyRole() {
		Company company = loginBean.loggedUser().getSelectedCompany();
		// REQUIRED because the role may be created here; an existing one is returned unchanged.
		return em.createQuery("SELECT r FROM Role r WHERE r.company = :qCompany AND r.name = :qName", Role.class)
				.setParameter("qCompany", company)
				.setParameter("qName", Permissions.EMPTY_ROLE)
				.getResultStream()
				.findFirst()
				.orElseGet(() -> {
					Role role = new Role();
					role.setName(Permissions.EMPTY_ROLE);
					role.setCompany(company);
					em.persist(role);
					return role;
				});
	}

	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.VIEW_ROLES})
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public Role roleById(long roleId) {
		return em.find(Role.class, roleId);
	}

	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.CREATE_ROLES})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult persistNewRole(Role role, ImmutableSet<String> permissionRefs) {
		// Validated before the company is set or any permission row is made.
		Problem problem = roleProblem(role.getName(), permissionRefs);
		if (problem != null) {
			return InvocationResult.canceled(problem);
		}
		role.setCompany(loginBean.loggedUser().getSelectedCompany());
		role.setPermissions(permissions(permissionRefs));
		em.persist(role);
		return InvocationResult.ok(ImmutableMap.of(InvocationResult.ROLE_KEY, role));
	}

	/**
	 * Replaces the name and the grantable permissions; permissions outside GRANTABLE_REFS that the
	 * role already has (SysAdmin) stay.
	 */
	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.MODIFY_ROLES})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult updateRole(long roleId, ImmutableSet<String> permissionRefs, String name) {
		Role role = companyRole(roleId);
		if (role == null) {
			return InvocationResult.canceled(Problem.code("UR101").description("Rolul nu exista in compania selectata!"));
		}
		Problem problem = roleProblem(name, permissionRefs);
		if (problem != null) {
			return InvocationResult.canceled(problem);
		}
		role.setName(name);
		// Remove then add: refs kept by the editor are re-added and refs dropped by the editor go.
		role.getPermissions().removeIf(permission -> GRANTABLE_REFS.contains(permission.getRef()));
		role.getPermissions().addAll(permissions(permissionRefs));
		// Every holder of the role sees the new permissions, so each one's realm entry is cleared.
		SecurityUtils.clearCacheFor(role.getUsers().stream().map(User::getEmail).toArray(String[]::new));
		return InvocationResult.ok(ImmutableMap.of(InvocationResult.ROLE_KEY, role));
	}

	/**
	 * Refused while users still hold the role.
	 */
	@Override
	@RolesAllowed({Permissions.SUPERADMIN_ROLE, Permissions.DELETE_ROLES})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult deleteRole(long roleId) {
		Role role = companyRole(roleId);
		if (role == null) {
			return InvocationResult.canceled(Problem.code("DR101").description("Rolul nu exista in compania selectata!"));
		}
		// Users must first be moved to another role with changeRole.
		if (!role.getUsers().isEmpty()) {
			return InvocationResult.canceled(Problem.code("DR102").description("Rolul are utilizatori: schimbati-le rolul inainte de stergere!"));
		}
		em.remove(role);
		return InvocationResult.ok();
	}

	@Override
	@PermitAll
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void toggleHideUnofficialDocs() {
		User user = loginBean.loggedUser();
		user.setHideUnofficialDocs(!user.isHideUnofficialDocs());
	}

	/**
	 * One line per user of the selected company (of the gestiune, when given: the users who have
	 * it selected) for the month of date, keyed by day of month. Days without a saved entry get a
	 * new, unsaved empty one, so the month grid is whole.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public ImmutableList<PontajLine> pontaje(Gestiune gestiune, LocalDate date) {
		Company company = loginBean.loggedUser().getSelectedCompany();
		// The month of date runs from day 1 to lengthOfMonth. For any day of a 30-day month that
		// is days 1 to 30, both ends included by the query's >= and <=.
		LocalDate start = date.withDayOfMonth(1);
		// Collected per user, then per day of month. When a user has two entries on one day, the
		// first one read wins; without the merge function, Collectors.toMap would throw
		// IllegalStateException on the duplicate day.
		Map<User, Map<Integer, PontajZilnic>> saved = em.createQuery(
				"SELECT p FROM PontajZilnic p WHERE p.company = :qCompany AND p.date >= :qStart AND p.date <= :qEnd", PontajZilnic.class)
				.setParameter("qCompany", company)
				.setParameter("qStart", start)
				.setParameter("qEnd", date.withDayOfMonth(date.lengthOfMonth()))
				.getResultStream()
				.collect(Collectors.groupingBy(PontajZilnic::getUser,
						Collectors.toMap(p -> p.getDate().getDayOfMonth(), p -> p, (first, second) -> first)));
		// allUsers orders by name, so lines come in name order; a null gestiune keeps every user.
		return allUsers().stream()
				.filter(user -> gestiune == null || gestiune.equals(user.getSelectedGestiune()))
				.map(user -> pontajLine(user, company, start, saved.getOrDefault(user, Map.of())))
				.collect(ListUtils.toImmutableList());
	}

	/**
	 * Unsaved entries left empty are not stored. Failures come back as a canceled result.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult mergePontaje(ImmutableSet<PontajZilnic> pontaje) {
		Company company = loginBean.loggedUser().getSelectedCompany();
		// The whole set is refused when any entry belongs to another company; nothing is merged
		// then.
		if (pontaje.stream().anyMatch(pontaj -> !company.equals(pontaj.getCompany()))) {
			return InvocationResult.canceled(Problem.code("MP101").description("Pontajele nu sunt ale companiei selectate: " + company.displayName()));
		}
		try {
			pontaje.stream()
				.filter(pontaj -> pontaj.getId() != null || pontaj.getWorkedHours() != null || !StringUtils.isEmpty(pontaj.getDayType()))
				.forEach(em::merge);
			// Flushing here makes constraint failures surface inside the try as
			// PersistenceException, so they come back as MP102.
			em.flush();
			return InvocationResult.ok();
		} catch (PersistenceException e) {
			return InvocationResult.canceled(Problem.code("MP102").description(e.getMessage()));
		}
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public CIM cimForUser(int userId) {
		// Null when the user has no contract; with several, whichever the query returns first.
		return em.createQuery("SELECT c FROM CIM c WHERE c.user.id = :qUserId", CIM.class)
				.setParameter("qUserId", userId)
				.getResultStream()
				.findFirst()
				.orElse(null);
	}

	/**
	 * A null userId keeps the user the contract names. The contract is new when it has no id; it
	 * must be the user's only one, and the user must hold a role in the selected company. Audited
	 * as CREATE_CIM or MODIFY_CIM.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult mergeCim(CIM exchangedCim, Integer userId) {
		User admin = loginBean.loggedUser();
		// An explicit userId wins over the contract's own user; an unknown id from either source
		// yields null and MC101.
		User user = Optional.ofNullable(userId)
				.or(() -> Optional.ofNullable(exchangedCim.getUser()).map(User::getId))
				.map(id -> em.find(User.class, id))
				.orElse(null);
		if (user == null || !user.hasAnyRoleInCompany(admin.getSelectedCompany())) {
			return InvocationResult.canceled(Problem.code("MC101").description("Utilizatorul contractului nu exista in compania selectata!"));
		}
		CIM oldCim = exchangedCim.getId() == null ? null : em.find(CIM.class, exchangedCim.getId());
		// A new contract (oldCim null) passes only when the user has none. An existing one passes
		// only when it is the user's current contract, so a contract id of another user cancels
		// with MC102.
		if (!Objects.equals(oldCim, cimForUser(user.getId()))) {
			return InvocationResult.canceled(Problem.code("MC102").description("Utilizatorul " + user.displayName() + " are alt contract!"));
		}
		exchangedCim.setUser(user);
		// Described before the merge overwrites the old terms.
		AuditEvent modified = oldCim == null ? null : AuditEvent.modifiedCim(admin, oldCim, exchangedCim);
		// oldCim, when present, is the managed instance this merge writes the new terms into; cim
		// is the managed result.
		CIM cim = em.merge(exchangedCim);
		// The creation event refers to the managed copy returned by merge, not to exchangedCim.
		em.persist(modified != null ? modified : AuditEvent.from(AuditEvent.AuditEventType.CREATE_CIM, admin, cim));
		return InvocationResult.ok();
	}

	private static PontajLine pontajLine(User user, Company company, LocalDate start, Map<Integer, PontajZilnic> saved) {
		PontajLine line = new PontajLine();
		line.setUser(user);
		// Days 1 to lengthOfMonth inclusive give 28, 29, 30 or 31 keys, each holding a saved entry
		// or a fresh unsaved one.
		line.setPontajeZilnice(IntStream.rangeClosed(1, start.lengthOfMonth()).boxed()
				.collect(ListUtils.toImmutableMap(day -> day,
						day -> saved.containsKey(day) ? saved.get(day) : emptyPontaj(user, company, start.withDayOfMonth(day)))));
		return line;
	}

	private static PontajZilnic emptyPontaj(User user, Company company, LocalDate date) {
		PontajZilnic pontaj = new PontajZilnic();
		pontaj.setUser(user);
		pontaj.setCompany(company);
		pontaj.setDate(date);
		return pontaj;
	}

	private ImmutableList<Company> loggedUserCompanies() {
		// Distinct companies sorted by id, so the order stays the same whatever order the roles
		// come in.
		return loginBean.loggedUser().getRoles().stream()
				.map(Role::getCompany)
				.distinct()
				.sorted(Comparator.comparing(Company::getId))
				.collect(ListUtils.toImmutableList());
	}

	/**
	 * The role with this id when it belongs to the logged user's selected company, else null.
	 */
	private Role companyRole(long roleId) {
		Role role = em.find(Role.class, roleId);
		// A role of another company is treated like a missing one.
		return role != null && role.getCompany().equals(loginBean.loggedUser().getSelectedCompany()) ? role : null;
	}

	/**
	 * Null when the role may be saved; else the problem: no name, a ref outside GRANTABLE_REFS, or
	 * a ref without one it requires (PERMISSION_TO_REQUIRED_PERM, e.g. create_users without
	 * view_users).
	 */
	private static Problem roleProblem(String name, ImmutableSet<String> permissionRefs) {
		if (StringUtils.isEmpty(name)) {
			return Problem.code("RL101").description("Numele rolului este obligatoriu!");
		}
		for (String ref : permissionRefs) {
			// Checked first, so a non-grantable ref is reported before any missing requirement.
			if (!GRANTABLE_REFS.contains(ref)) {
				return Problem.code("RL102").description("Permisiunea nu poate fi acordata: " + ref);
			}
			// Requirements must be among the refs submitted in the same call; permissions the role
			// already holds do not count.
			for (String required : Permissions.PERMISSION_TO_REQUIRED_PERM.get(ref)) {
				if (!permissionRefs.contains(required)) {
					return Problem.code("RL103").description(MessageFormat.format("Permisiunea {0} necesita permisiunea {1}!", ref, required));
				}
			}
		}
		return null;
	}

	private Set<Permission> permissions(ImmutableSet<String> permissionRefs) {
		// A mutable set, since updateRole later edits the role's permissions in place with
		// removeIf and addAll.
		return permissionRefs.stream().map(this::permission).collect(Collectors.toCollection(HashSet::new));
	}

	/**
	 * The permission row with this ref, made when missing.
	 */
	private Permission permission(String ref) {
		// One query per ref; a ref found nowhere gets a new Permission persisted in the caller's
		// transaction.
		return em.createQuery("SELECT p FROM Permission p WHERE p.ref = :qRef", Permission.class)
				.setParameter("qRef", ref)
				.getResultStream()
				.findFirst()
				.orElseGet(() -> {
					Permission permission = new Permission(ref);
					em.persist(permission);
					return permission;
				});
	}
}
