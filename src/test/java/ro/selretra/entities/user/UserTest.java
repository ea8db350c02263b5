/*
 * Checks how a User picks its role from the selected company. Two roles, each tied to a different
 * Company instance, go into one user's role set. The tests then switch the selected company and
 * read back the role and its permission answers.
 */
package ro.selretra.entities.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ro.selretra.security.Permissions;

class UserTest {

    private final Company shop = new Company();
    private final Company warehouse = new Company();
    private final Role shopAgent = RoleTest.role("Agent", Permissions.SALES_AGENT);
    private final Role warehouseAdmin = RoleTest.role("Admin", Permissions.SUPERADMIN_ROLE);

    /**
     * Ties each role to its company on every call, because the fields are rebuilt for each test
     * instance; the returned user holds both roles at once.
     */
    private User userWithRoles() {
        shopAgent.setCompany(shop);
        warehouseAdmin.setCompany(warehouse);
        User user = new User();
        user.getRoles().add(shopAgent);
        user.getRoles().add(warehouseAdmin);
        return user;
    }

    @Test
    void roleIsTheOneOfTheSelectedCompany() {
        User user = userWithRoles();

        user.setSelectedCompany(shop);
        assertSame(shopAgent, user.getRole());

        user.setSelectedCompany(warehouse);
        assertSame(warehouseAdmin, user.getRole());
    }

    @Test
    void withoutARoleInTheSelectedCompanyTheRoleGrantsNothing() {
        User user = userWithRoles();

        // A fresh Company holds none of the roles, and null selects none. In both cases getRole
        // still returns a role, one that grants neither the sales-agent permission nor
        // super-admin.
        user.setSelectedCompany(new Company());
        assertFalse(user.getRole().hasPermission(Permissions.SALES_AGENT));

        user.setSelectedCompany(null);
        assertFalse(user.getRole().isSuperAdmin());
    }

    @Test
    void hasAnyRoleInCompany() {
        User user = userWithRoles();

        assertTrue(user.hasAnyRoleInCompany(shop));
        assertFalse(user.hasAnyRoleInCompany(new Company()));
        assertFalse(user.hasAnyRoleInCompany(null));
    }
}
