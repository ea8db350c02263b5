/*
 * Checks the deployment on a running server. The WAR's deployed marker file must exist. The
 * database, read through JDBC metadata, must hold every table named by the beans' native SQL and
 * the security setup.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The build started WildFly with the WAR on an emptied database, so Hibernate made every table. */
class DeploymentIT {

	@Test
	void warIsDeployedAndTheDatabaseHoldsTheTablesTheSqlNames() throws Exception {
		assertTrue(Files.exists(Path.of("target/wildfly/standalone/deployments/selretra.war.deployed")));

		Set<String> tables = new HashSet<>();
		try (Connection db = ItSupport.db();
				ResultSet rs = db.getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME"));
			}
		}
		List<String> named = List.of(
				// the beans' native SQL
				"public.document", "public.accountingdocument", "public.accountingdocumentmapping",
				"public.documentwithdiscount", "public.operatiune", "public.partner", "public.product",
				"public.persistedprop",
				// the security realm's SQL (server/configure.cli) and server/setup.sh
				"user_schema.users", "user_schema.company", "user_schema.role", "user_schema.permission",
				"user_schema.user_role", "user_schema.role_permission");
		// On failure the message lists only the missing tables.
		assertTrue(tables.containsAll(named), () -> "missing: " + named.stream().filter(t -> !tables.contains(t)).toList());
	}
}
