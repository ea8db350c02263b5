/*
 * Tests role permission checks. A plain role grants only the permissions it lists. A super-admin
 * passes non-strict checks but not strict ones, and super-admin status comes from holding the
 * SUPERADMIN_ROLE permission, not from the role's name.
 */
package ro.selretra.entities.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import ro.selretra.security.Permissions;

class RoleTest {

    static Role role(String name, String... permissionRefs) {
        Role role = new Role();
        role.setName(name);
        // Each reference string becomes a Permission, and the set drops repeated references.
        role.setPermissions(new HashSet<>(Arrays.stream(permissionRefs).map(Permission::new).toList()));
        return role;
    }

    @Test
    void plainRoleGrantsOnlyItsOwnPermissions() {
        Role agent = role("Agent", Permissions.SALES_AGENT);

        assertTrue(agent.hasPermission(Permissions.SALES_AGENT));
        assertTrue(agent.hasStrictPermission(Permissions.SALES_AGENT));
        assertFalse(agent.hasPermission(Permissions.DRIVER));
        assertFalse(agent.isSuperAdmin());
    }

    @Test
    void superAdminPassesNonStrictChecksOnly() {
        Role admin = role("Admin", Permissions.SUPERADMIN_ROLE);

        assertTrue(admin.isSuperAdmin());
        assertTrue(admin.hasPermission(Permissions.MODIFY_PRODUCT_PRICE_IN_SALE));
        // Strict checks ignore super-admin status, so a permission the role doesn't list is
        // refused.
        assertFalse(admin.hasStrictPermission(Permissions.SET_EDITABLE_ACC_DOCS));
    }

    @Test
    void superAdminComesFromThePermissionNotFromTheName() {
        // The role's name equals the super-admin permission, but it only holds SALES_AGENT, so it
        // is not a super-admin.
        assertFalse(role(Permissions.SUPERADMIN_ROLE, Permissions.SALES_AGENT).isSuperAdmin());
    }
}
