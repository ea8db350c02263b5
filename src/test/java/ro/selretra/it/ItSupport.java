package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;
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

import ro.selretra.beans.ImportBeanRemote;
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

	/**
	 * An environment variable wins over the default.
	 */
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
		// The script's output is dropped and its errors go to the test's output. Any exit code but
		// 0 fails the test.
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
		// WildFly's ejb: name: an empty application, module "selretra", then bean!interface.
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
		// The next call opens a new connection and logs in again, with the roles the user has at
		// that point.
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
		// Counted before the call, so the new mail is the one at this index.
		int mails = mail.getReceivedMessages().length;
		InvocationResult result = remote(adminEmail, adminPassword, "UsersBean", UsersBeanRemote.class)
				.createUser_ByAdmin(user, role.getCompany().getId(), role.getId().intValue(), ImmutableSet.of(), true);
		assertTrue(result.statusOk(), result::toString);
		assertTrue(mail.waitForIncomingEmail(10_000, mails + 1), "no mail for " + email);
		MimeMessage message = mail.getReceivedMessages()[mails];
		assertEquals(email, message.getAllRecipients()[0].toString());
		// The password is read as word characters only: letters, digits and underscore.
		Matcher password = Pattern.compile("Parola: <b>(\\w+)</b>")
				.matcher(((Multipart) message.getContent()).getBodyPart(0).getContent().toString());
		assertTrue(password.find());
		return password.group(1);
	}

	/** A new gestiune of the user's company, made the one the user works in. */
	static Gestiune selectedGestiune(String email, String password, String name) throws Exception {
		// The name doubles as the import name.
		InvocationResult result = remote(email, password, "ManagerBean", ManagerBeanRemote.class).persistGestiune(name, name);
		assertTrue(result.statusOk(), result::toString);
		Gestiune gestiune = result.extra(InvocationResult.GESTIUNE_KEY);
		assertTrue(remote(email, password, "UsersBean", UsersBeanRemote.class)
				.changeGestiune(loggedUser(email, password).getId(), gestiune.getId()).statusOk());
		return gestiune;
	}

	/** A new product of category MARFA (its stock counts), sold by the piece at this price. */
	static Product product(ManagerBeanRemote manager, String barcode, String name, String price) {
		Product product = new Product();
		product.setCategorie("MARFA");
		product.setBarcode(barcode);
		product.setName(name);
		product.setUom("BUC");
		product.setPricePerUom(new BigDecimal(price));
		InvocationResult result = manager.persistProduct(product);
		assertTrue(result.statusOk(), result::toString);
		return result.extra(InvocationResult.PRODUCT_KEY);
	}

	static Partner partner(ManagerBeanRemote manager, String name) {
		Partner partner = new Partner();
		partner.setName(name);
		InvocationResult result = manager.mergePartner(partner);
		assertTrue(result.statusOk(), result::toString);
		return result.extra(InvocationResult.PARTNER_KEY);
	}

	/**
	 * Adds a line of the product, at its price, to today's open document with this header (made
	 * by the first line), through addOperationToUnpersistedDoc; returns that document.
	 */
	static AccountingDocument line(ManagerBeanRemote manager, Document.TipDoc tipDoc, String doc, String nrDoc, Partner partner,
			Gestiune gestiune, Product product, Operatiune.TipOp tipOp, String cantitate) {
		Operatiune op = new Operatiune();
		op.setGestiune(gestiune);
		op.setTipOp(tipOp);
		op.setBarcode(product.getBarcode());
		op.setName(product.getName());
		op.setUom(product.getUom());
		op.setCategorie(product.getCategorie());
		op.setCantitate(new BigDecimal(cantitate));
		op.setPretUnitarAchizitieFaraTVA(new BigDecimal("5"));
		op.setPretVanzareUnitarCuTVA(product.getPricePerUom());
		// VAT is 19%, with its factor 1.19.
		Operatiune.updateAmounts(op, new BigDecimal("0.19"), new BigDecimal("1.19"));
		InvocationResult result = manager.addOperationToUnpersistedDoc(tipDoc, doc, nrDoc, LocalDate.now(), nrDoc, LocalDate.now(),
				partner.getId(), false, op, null);
		assertTrue(result.statusOk(), result::toString);
		return result.extra(InvocationResult.ACCT_DOC_KEY);
	}

	/** A document without operations, its value in its stored total, dated at the given time. */
	static AccountingDocument accDoc(ManagerBeanRemote manager, Document.TipDoc tipDoc, String doc, String nrDoc, String total,
			LocalDateTime date, Partner partner, Gestiune gestiune, Consumer<AccountingDocument> more) {
		AccountingDocument accDoc = new AccountingDocument();
		accDoc.setTipDoc(tipDoc);
		accDoc.setDoc(doc);
		accDoc.setNrDoc(nrDoc);
		accDoc.setTotal(new BigDecimal(total));
		accDoc.setTotalTva(BigDecimal.ZERO);
		accDoc.setDataDoc(date);
		// Runs after the fields above, so it can override them before the document is persisted.
		more.accept(accDoc);
		InvocationResult result = manager.persistAccDoc(accDoc, partner.getId(), gestiune.getId());
		assertTrue(result.statusOk(), result::toString);
		return result.extra(InvocationResult.ACCT_DOC_KEY);
	}

	/** The port of the stand-in of stubs/ that server/start.sh started. */
	static String stubsPort() {
		return setting("SELRETRA_STUBS_PORT", "8089");
	}

	/**
	 * Starts an import and waits for the job it adds to importJobs() to end; returns the job's line.
	 * A line shows the start time to the second, so the job starts a second after any earlier one,
	 * or it could read the same as a job of the same outcome before it.
	 */
	static String runJob(ImportBeanRemote imports, Runnable start) throws Exception {
		// Without the pause, a job ending in the same second as an earlier one with the same
		// outcome could read as a line already in before. The wait below would then never see a
		// new line.
		Thread.sleep(1000);
		Set<String> before = Set.copyOf(imports.importJobs().lines().toList());
		start.run();
		// "In lucru" lines are jobs still running. The first new line of any other kind is the job
		// that ended.
		return eventually(() -> imports.importJobs().lines()
				.filter(line -> !before.contains(line) && !line.startsWith("In lucru"))
				.findFirst().orElse(null), line -> line != null);
	}

	/**
	 * Reads until the read shows what an import job stored: the job reports its end before its
	 * transaction commits.
	 */
	static <T> T eventually(Callable<T> read, Predicate<T> done) throws Exception {
		// At most 300 reads, 200 ms apart, for about a minute.
		for (int i = 0; i < 300; i++) {
			T value = read.call();
			if (done.test(value)) {
				return value;
			}
			Thread.sleep(200);
		}
		// fail always throws, and the return only satisfies the type. The message shows one more
		// read.
		return fail("an import did not end: " + read.call());
	}

	/**
	 * An operation as the client reads it from a file for importOperations: gestiune, operator and
	 * partner by name; an input when it has no sale price. Values without VAT, VAT 19%.
	 */
	static Operatiune importedOp(User operator, String gestiune, String barcode, String pretAchizitie, String pretVanzare,
			String cantitate, String doc, String nrDoc, String partnerName, LocalDateTime dataOp) {
		Operatiune op = new Operatiune();
		// Without a sale price, the operation is an input on a purchase document. With one, it is
		// an output on a sales document.
		op.setTipOp(pretVanzare == null ? Operatiune.TipOp.INTRARE : Operatiune.TipOp.IESIRE);
		op.setGestiune(new Gestiune());
		op.getGestiune().setImportName(gestiune);
		op.setOperator(new User());
		op.getOperator().setName(operator.getEmail());
		AccountingDocument accDoc = new AccountingDocument();
		accDoc.setDoc(doc);
		accDoc.setNrDoc(nrDoc);
		accDoc.setTipDoc(pretVanzare == null ? Document.TipDoc.CUMPARARE : Document.TipDoc.VANZARE);
		accDoc.setDataDoc(dataOp);
		accDoc.setPartner(new Partner());
		accDoc.getPartner().setName(partnerName);
		op.setAccDoc(accDoc);
		op.setCompany(operator.getSelectedCompany());
		op.setBarcode(barcode);
		op.setName(barcode);
		op.setUom("buc");
		BigDecimal qty = new BigDecimal(cantitate);
		op.setCantitate(qty);
		op.setPretUnitarAchizitieFaraTVA(new BigDecimal(pretAchizitie));
		op.setValoareAchizitieFaraTVA(qty.multiply(new BigDecimal(pretAchizitie)));
		// VAT amounts are quantity × price × 0.19. For example, a sale of 2 at 10 gives 2 × 10 ×
		// 0.19 = 3.80.
		op.setValoareAchizitieTVA(qty.multiply(new BigDecimal(pretAchizitie)).multiply(VAT));
		if (pretVanzare != null) {
			op.setValoareVanzareFaraTVA(qty.multiply(new BigDecimal(pretVanzare)));
			op.setValoareVanzareTVA(qty.multiply(new BigDecimal(pretVanzare)).multiply(VAT));
		}
		op.setDataOp(dataOp);
		return op;
	}

	/**
	 * Declared below its use, but static initialisation sets it before any call to importedOp.
	 */
	private static final BigDecimal VAT = new BigDecimal("0.19");

	/**
	 * Readies the admin's company for selling: gestiuni "Magazin" (selected for him) and "Depozit",
	 * MARFA products P1 (10 lei) and P2 (20 lei), and 10 of each received in each gestiune on one
	 * purchase invoice from a supplier (357 lei). Returns Magazin, then Depozit.
	 */
	static List<Gestiune> shop(String email, String password) throws Exception {
		ManagerBeanRemote manager = remote(email, password, "ManagerBean", ManagerBeanRemote.class);
		assertTrue(manager.persistGestiune("Magazin", "MAG").statusOk());
		assertTrue(manager.persistGestiune("Depozit", "DEP").statusOk());
		// Reversed name order puts "Magazin" before "Depozit", so index 0 is Magazin, which is
		// selected next and returned first.
		List<Gestiune> gestiuni = manager.allGestiuni().stream().sorted(Comparator.comparing(Gestiune::getName).reversed()).toList();
		InvocationResult selected = remote(email, password, "UsersBean", UsersBeanRemote.class)
				.changeGestiune(loggedUser(email, password).getId(), gestiuni.get(0).getId());
		assertTrue(selected.statusOk(), selected::toString);
		Partner supplier = new Partner();
		supplier.setName("Furnizor");
		// Derived from the email, so each company's supplier gets its own fiscal code.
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
			Product product = product(manager, "P" + i, "Produs " + i, String.valueOf(10 * i));
			for (Gestiune gestiune : gestiuni) {
				Operatiune op = new Operatiune();
				op.setTipOp(Operatiune.TipOp.INTRARE);
				op.setGestiune(gestiune);
				op.setBarcode(product.getBarcode());
				op.setName(product.getName());
				op.setUom("BUC");
				op.setCategorie("MARFA");
				op.setCantitate(BigDecimal.TEN);
				// P1 is bought at 5 and P2 at 10, with 10 of each in both gestiuni: (50 + 100) × 2
				// = 300 lei, or 357 with 19% VAT.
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
		// Throws when no product has this barcode.
		return vanzari.allProducts().stream().filter(p -> p.getBarcode().equals(barcode)).findFirst().orElseThrow().stoc(gestiune);
	}
}
