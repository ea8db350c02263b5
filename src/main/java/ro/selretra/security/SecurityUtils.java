package ro.selretra.security;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.logging.Logger;

/**
 * Password and signature helpers, and the eviction of the server's cached identities.
 */
public final class SecurityUtils {

	private static final Logger log = Logger.getLogger(SecurityUtils.class);

	/**
	 * Letters and digits only, without the look-alikes 0/O and 1/l/I: the password is mailed
	 * inside HTML and typed by hand.
	 */
	private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final int PASSWORD_LENGTH = 10;
	/**
	 * One SecureRandom is shared by all callers. SecureRandom is thread-safe, so concurrent
	 * password generation needs no locking.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The management model's caching realms, as the server's JMX exposes them.
	 */
	private static final String CACHING_REALMS = "jboss.as:subsystem=elytron,caching-realm=*";

	public static enum RecoverPassMethod {
		EMAIL, SMS
	}

	private SecurityUtils() {
	}

	public static String generatePassword() {
		StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			// Each of the 57 characters is picked uniformly, so ten of them give about 58 bits (10
			// × log2 57 ≈ 58.3).
			sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * The stored form of a password: the lower-case hex SHA-256 of its UTF-8 bytes, the form the
	 * server's JDBC realm checks (simple-digest-sha-256, hex).
	 */
	public static String hashPass(String plainPassword) {
		return hexDigest("SHA-256", plainPassword);
	}

	/**
	 * Lower-case hex SHA-512 of the UTF-8 bytes: the signature of an SMS gateway request.
	 */
	public static String hashSha512(String data) {
		return hexDigest("SHA-512", data);
	}

	/**
	 * Drops the server's cached identities, so a changed password or role counts at the next call.
	 * The caching realm can only be cleared whole, so naming principals clears the others too.
	 */
	public static void clearCacheFor(String... emails) {
		// Failures are only logged, so the caller continues even if cached identities remain.
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// The wildcard pattern matches every caching realm. When none are registered, the loop
			// does nothing.
			for (ObjectName realm : server.queryNames(new ObjectName(CACHING_REALMS), null)) {
				server.invoke(realm, "clearCache", new Object[0], new String[0]);
			}
		} catch (Exception e) {
			log.error("Could not clear the security realm cache", e);
		}
	}

	private static String hexDigest(String algorithm, String text) {
		try {
			// Every Java platform must provide SHA-256 and SHA-512, so the wrapped exception is
			// not expected for the two algorithms used here.
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			// A null text throws NullPointerException. The hex digits are lower case, for example
			// 64 characters for SHA-256.
			return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
