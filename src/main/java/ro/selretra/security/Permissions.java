/*
 * Defines the role names and permission strings as constants, plus two derived tables: the set of
 * permissions offered to users and a map from a permission to the permissions it depends on.
 * Everything is a compile-time constant or an immutable Guava collection, so the interface only
 * holds shared data and has no methods.
 */
package ro.selretra.security;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

public interface Permissions {

	
	/**
	 * SYSADMIN_ROLE and EMPTY_ROLE are not in ALL_USER_PERMISSIONS, while SUPERADMIN_ROLE is.
	 */
	public static final String SYSADMIN_ROLE = "SysAdmin";
	public static final String EMPTY_ROLE = "Nicio Permisiune";
	public static final String SUPERADMIN_ROLE = "Super Administrator";
	public static final String ADD_CLIENT_DOCS = "add_client_documents";
	public static final String VIEW_USERS = "view_users";
	public static final String CREATE_USERS = "create_users";
	public static final String DELETE_USERS = "delete_users";
	public static final String VIEW_ROLES = "view_roles";
	public static final String CREATE_ROLES = "create_roles";
	public static final String MODIFY_ROLES = "modify_roles";
	public static final String DELETE_ROLES = "delete_roles";
	public static final String MODIFY_USER_ROLES = "modify_user_roles";
	public static final String SALES_AGENT = "sales_agent";
	public static final String CLOSE_WITHOUT_CASA = "close_bon_without_casa";
	public static final String MODIFY_PRODUCT_PRICE_IN_SALE = "modify_product_price_in_sale";
	public static final String DRIVER = "driver";
	public static final String UPDATE_DELEGAT = "update_delegat";
	public static final String REGISTER_Z = "register_z";
	public static final String INCASEAZA_DOCS = "incaseaza_docs";
	public static final String PAY_DOCS = "pay_docs";
	public static final String DELETE_CLOSED_OPERATIONS = "delete_closed_operations";
	public static final String CONTABILITATE = "contabilitate";
	public static final String SET_EDITABLE_ACC_DOCS = "set_editable_acc_docs";
	public static final String SETTINGS = "settings";
	public static final String VIEW_AUDIT = "audit";
	public static final String COMANDA_MARFA = "supplier_order";
	
	/**
	 * Leaves out every user and role management permission, from VIEW_USERS through
	 * MODIFY_USER_ROLES, which appear only in PERMISSION_TO_REQUIRED_PERM. ImmutableSet keeps
	 * insertion order.
	 */
	public static final ImmutableSet<String> ALL_USER_PERMISSIONS = ImmutableSet.<String>builder()
			.add(Permissions.SUPERADMIN_ROLE)
			.add(Permissions.ADD_CLIENT_DOCS)
			.add(Permissions.SALES_AGENT)
			.add(Permissions.CLOSE_WITHOUT_CASA)
			.add(Permissions.DRIVER)
			.add(Permissions.MODIFY_PRODUCT_PRICE_IN_SALE)
			.add(Permissions.UPDATE_DELEGAT)
			.add(Permissions.REGISTER_Z)
			.add(Permissions.INCASEAZA_DOCS)
			.add(Permissions.PAY_DOCS)
			.add(Permissions.DELETE_CLOSED_OPERATIONS)
			.add(Permissions.CONTABILITATE)
			.add(Permissions.SET_EDITABLE_ACC_DOCS)
			.add(Permissions.SETTINGS)
			.add(Permissions.VIEW_AUDIT)
			.add(Permissions.COMANDA_MARFA)
			.build();
	
	/**
	 * Keys are permissions and values are the permissions they require. putAll adds each vararg,
	 * so MODIFY_USER_ROLES maps to both VIEW_ROLES and VIEW_USERS. get on a permission with no
	 * entry returns an empty collection.
	 */
	public static final ImmutableMultimap<String, String> PERMISSION_TO_REQUIRED_PERM = ImmutableMultimap.<String, String>builder()
			.putAll(CREATE_USERS, VIEW_USERS)
			.putAll(DELETE_USERS, VIEW_USERS)
			.putAll(CREATE_ROLES, VIEW_ROLES)
			.putAll(MODIFY_ROLES, VIEW_ROLES)
			.putAll(DELETE_ROLES, VIEW_ROLES)
			.putAll(MODIFY_USER_ROLES, VIEW_ROLES, VIEW_USERS)
			.build()
			;
	
	/**
	 * Not included in ALL_USER_PERMISSIONS or in the dependency map.
	 */
	public static final String LOGGED_IN_ONLY = "logged_in";
	
}
