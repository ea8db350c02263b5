package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.remoting3.Endpoint;
import org.wildfly.security.auth.client.AuthenticationConfiguration;
import org.wildfly.security.auth.client.AuthenticationContext;
import org.wildfly.security.auth.client.MatchRule;

import com.google.common.collect.ImmutableSet;
import com.icegreen.greenmail.junit5.GreenMailExtension;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import ro.selretra.beans.LoginBeanRemote;
import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.user.Role;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;

/**
 * What the integration tests share: the database of the server the build started (the SELRETRA_DB_*
 * settings that server/start.sh and Failsafe get from pom.xml), the setup step, and remote EJBs
 * called as a user, as the desktop client calls them.
 */
final class ItSupport {

	private static final String SERVER = "remote+http://localhost:8080";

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
		Process setup = new ProcessBuilder("bash", "server/setup.sh", email, password)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		assertEquals(0, setup.waitFor(), "server/setup.sh failed");
	}

	/** The remote interface of a bean of the deployed WAR, each call on it made as this user. */
	static <T> T remote(String email, String password, String bean, Class<T> remoteInterface) throws NamingException {
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.wildfly.naming.client.WildFlyInitialContextFactory");
		env.put(Context.PROVIDER_URL, SERVER);
		env.put(Context.SECURITY_PRINCIPAL, email);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return remoteInterface.cast(new InitialContext(env).lookup("ejb:/selretra/" + bean + "!" + remoteInterface.getName()));
	}

	/**
	 * Closes the one connection this JVM shares for all its calls to the server. The client logs a
	 * user in once per connection and keeps that identity, roles included, so changed permissions
	 * count from the calls after this. The connection is fetched as a user of the server.
	 */
	static void reconnect(String email, String password) throws Exception {
		AuthenticationContext user = AuthenticationContext.empty()
				.with(MatchRule.ALL, AuthenticationConfiguration.empty().useName(email).usePassword(password));
		Endpoint.getCurrent().getConnectedIdentity(new URI(SERVER), "ejb", "jboss", user).get().getConnection().close();
	}

	static User loggedUser(String email, String password) throws NamingException {
		return remote(email, password, "LoginBean", LoginBeanRemote.class).loggedUser();
	}

	/**
	 * Makes a user with this role (of the admin's selected company) through createUser_ByAdmin,
	 * after turning the company's mail on, and returns the password in the mail the server sent him,
	 * which the calling test's GreenMail receives.
	 */
	static String createUser(String adminEmail, String adminPassword, String email, Role role, GreenMailExtension mail) throws Exception {
		remote(adminEmail, adminPassword, "ManagerBean", ManagerBeanRemote.class).updatePersistedProp("has_mail_smtp", "true");
		User user = new User();
		user.setEmail(email);
		user.setName(email);
		int mails = mail.getReceivedMessages().length;
		InvocationResult result = remote(adminEmail, adminPassword, "UsersBean", UsersBeanRemote.class)
				.createUser_ByAdmin(user, role.getCompany().getId(), role.getId().intValue(), ImmutableSet.of(), true);
		assertTrue(result.statusOk(), result::toString);
		assertTrue(mail.waitForIncomingEmail(10_000, mails + 1), "no mail for " + email);
		MimeMessage message = mail.getReceivedMessages()[mails];
		assertEquals(email, message.getAllRecipients()[0].toString());
		Matcher password = Pattern.compile("Parola: <b>(\\w+)</b>")
				.matcher(((Multipart) message.getContent()).getBodyPart(0).getContent().toString());
		assertTrue(password.find());
		return password.group(1);
	}

	/**
	 * Readies the admin's company for selling: gestiuni "Magazin" (selected for him) and "Depozit",
	 * MARFA products P1 (10 lei) and P2 (20 lei), and 10 of each received in each gestiune on one
	 * purchase invoice from a supplier (357 lei). Returns Magazin, then Depozit.
	 */
	static List<Gestiune> shop(String email, String password) throws Exception {
		ManagerBeanRemote manager = remote(email, password, "ManagerBean", ManagerBeanRemote.class);
		assertTrue(manager.persistGestiune("Magazin", "MAG").statusOk());
		assertTrue(manager.persistGestiune("Depozit", "DEP").statusOk());
		List<Gestiune> gestiuni = manager.allGestiuni().stream().sorted(Comparator.comparing(Gestiune::getName).reversed()).toList();
		InvocationResult selected = remote(email, password, "UsersBean", UsersBeanRemote.class)
				.changeGestiune(loggedUser(email, password).getId(), gestiuni.get(0).getId());
		assertTrue(selected.statusOk(), selected::toString);
		Partner supplier = new Partner();
		supplier.setName("Furnizor");
		supplier.setCodFiscal("RO" + Math.abs(email.hashCode()));
		supplier = manager.mergePartner(supplier).extra("partner_key");
		AccountingDocument factura = new AccountingDocument();
		factura.setTipDoc(Document.TipDoc.CUMPARARE);
		factura.setDoc("FACTURA");
		factura.setNrDoc("F1");
		factura.setTotal(BigDecimal.ZERO);
		factura.setTotalTva(BigDecimal.ZERO);
		InvocationResult result = manager.persistAccDoc(factura, supplier.getId(), gestiuni.get(0).getId());
		assertTrue(result.statusOk(), result::toString);
		long facturaId = result.<AccountingDocument>extra("accounting_doc_key").getId();
		for (int i = 1; i <= 2; i++) {
			Product product = new Product();
			product.setCategorie("MARFA");
			product.setBarcode("P" + i);
			product.setName("Produs " + i);
			product.setUom("BUC");
			product.setPricePerUom(BigDecimal.TEN.multiply(BigDecimal.valueOf(i)));
			result = manager.persistProduct(product);
			assertTrue(result.statusOk(), result::toString);
			for (Gestiune gestiune : gestiuni) {
				Operatiune op = new Operatiune();
				op.setTipOp(Operatiune.TipOp.INTRARE);
				op.setGestiune(gestiune);
				op.setBarcode(product.getBarcode());
				op.setName(product.getName());
				op.setUom("BUC");
				op.setCategorie("MARFA");
				op.setCantitate(BigDecimal.TEN);
				op.setPretUnitarAchizitieFaraTVA(BigDecimal.valueOf(5L * i));
				op.setPretVanzareUnitarCuTVA(product.getPricePerUom());
				Operatiune.updateAmounts(op, new BigDecimal("0.19"), new BigDecimal("1.19"));
				result = manager.addOperationToDoc(facturaId, op, null);
				assertTrue(result.statusOk(), result::toString);
			}
		}
		return gestiuni;
	}

	/** The stock of a product in a gestiune, as allProducts shows it. */
	static BigDecimal stoc(VanzariBeanRemote vanzari, String barcode, Gestiune gestiune) {
		return vanzari.allProducts().stream().filter(p -> p.getBarcode().equals(barcode)).findFirst().orElseThrow().stoc(gestiune);
	}
}
