package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * What the integration tests share: the database of the server the build started (the SELRETRA_DB_*
 * settings that server/start.sh and Failsafe get from pom.xml), the setup step, and remote EJBs
 * called as a user, as the desktop client calls them.
 */
final class ItSupport {

	private ItSupport() {
	}

	private static String setting(String name, String defaultValue) {
		String value = System.getenv(name);
		return value == null ? defaultValue : value;
	}

	static Connection db() throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://" + setting("SELRETRA_DB_HOST", "localhost") + ":"
				+ setting("SELRETRA_DB_PORT", "5432") + "/" + setting("SELRETRA_DB_NAME", "selretra"),
				setting("SELRETRA_DB_USER", "selretra"), setting("SELRETRA_DB_PASSWORD", "selretra"));
	}

	/**
	 * Makes a new company and its administrator (permissions "Super Administrator" and "SysAdmin")
	 * through server/setup.sh. Every call needs another email.
	 */
	static void createAdmin(String email, String password) throws Exception {
		Process setup = new ProcessBuilder("bash", "server/setup.sh", email, password).inheritIO().start();
		assertEquals(0, setup.waitFor(), "server/setup.sh failed");
	}

	/** The remote interface of a bean of the deployed WAR, each call on it made as this user. */
	static <T> T remote(String email, String password, String bean, Class<T> remoteInterface) throws NamingException {
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.wildfly.naming.client.WildFlyInitialContextFactory");
		env.put(Context.PROVIDER_URL, "remote+http://localhost:8080");
		env.put(Context.SECURITY_PRINCIPAL, email);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return remoteInterface.cast(new InitialContext(env).lookup("ejb:/selretra/" + bean + "!" + remoteInterface.getName()));
	}
}
