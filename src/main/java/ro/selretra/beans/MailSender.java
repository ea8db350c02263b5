/*
 * Sends an HTML e-mail with optional blind copies and a PDF attachment for the calling user or,
 * failing that, the recipient, and records an EMAIL_SENT AuditEvent after a successful send. send
 * resolves that user, checks the selected company's has_mail_smtp and smtp_session_id properties,
 * picks the mail Session, builds a MIME multipart message and passes it to Transport. Refusals and
 * messaging or I/O failures come back as canceled InvocationResult values with a code, not as
 * exceptions. The public constants are MessageFormat templates filled by callers.
 */
package ro.selretra.beans;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.concurrent.Future;

import jakarta.annotation.Resource;
import jakarta.annotation.security.PermitAll;
import jakarta.ejb.AsyncResult;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.StringUtils;

@Stateless
@PermitAll
public class MailSender implements MailSenderLocal, MailSenderRemote {
	
//	============================================================================================
//	Class Fields
//	--------------------------------------------------------------------------------------------
	public static final String RECOVERED_PASS_TITLE = "Parola resetata";
	/**
	 * {0} takes the account e-mail and {1} the new plain password, as LoginBean fills it; in every
	 * template a literal apostrophe must be doubled, since MessageFormat treats single quotes as
	 * quoting.
	 */
	public static final String RECOVERED_PASS_MESSAGE = 
			"Parola dumneavoastra a fost resetata.<br><br>Email: <b>{0}</b><br>Noua parola: <b>{1}</b><br><br>Nu impartasiti aceasta parola cu nimeni.";
	public static final String CREATED_USER_BY_ADMIN_TITLE = "Cont creat Fabrimo - Colibri";
	public static final String CREATED_USER_BY_ADMIN_MESSAGE = 
			"Un cont nou a fost creat pentru Colibri - Fabrimo.<br><br>Detaliile cu care va puteti loga:<br>Utilizator: <b>{0}</b><br>Parola: <b>{1}</b>"
			+ "<br><br>Nu impartasiti aceasta parola cu nimeni.";
	public static final String RES_DELETED_USER_TITLE = "Cont sters Colibri - Fabrimo";
	/**
	 * {0} is the link text and {1} the mailto target.
	 */
	public static final String RES_DELETED_USER_MESSAGE = 
			"Contul Colibri - Fabrimo a fost sters de catre <a href=\"mailto:{1}\">{0}</a><br><br>";
//	============================================================================================
//	Instance Fields
//	--------------------------------------------------------------------------------------------
	@Resource(name="java:jboss/mail/colibriclean")
	private Session colibriclean;
	
	/**
	 * Read by loggedUser; the caller's principal propagates into this asynchronous call.
	 */
	@Resource
	protected SessionContext ctx;
	
	
	@PersistenceContext(unitName = "ColibriStatDatabase")
	private EntityManager em;
	
//  ============================================================================================
//	Interface Methods
//	--------------------------------------------------------------------------------------------
	
	@Override
	@Asynchronous
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Future<InvocationResult> send(String from, String addresses, String subject, String htmlMessage, byte[] fileAttachment, String... bccAddresses) {
		// Runs on a container thread in a new transaction, so the audit row commits independently
		// of the caller's transaction. addresses and each bccAddresses element may list several
		// comma-separated addresses; fileAttachment may be null.
		InvocationResult result;
		User user = loggedUser();
		// Without a logged user (a password recovery) the mail is sent as the user it goes to.
		if (user == null) user = userByEmail(addresses);
		// With no logged user the fallback treats the whole addresses string as one e-mail, so a
		// list of two comma-separated addresses matches no user and ends here with SM79.
		if (user == null) return new AsyncResult<>(InvocationResult.canceled(InvocationResult.Problem.code("SM79").description("No user found for: " + addresses)));
		
		// Boolean.valueOf is true only for the text true in any letter case, so a stored yes or 1
		// turns mail off for the company with SM81.
		boolean hasMailConfigured = Boolean.valueOf(BaseCommercialBean.getOrCreate(em, user.getSelectedCompany(), "has_mail_smtp").getValueOr("false"));
		if (!hasMailConfigured) return new AsyncResult<>(InvocationResult.canceled(InvocationResult.Problem.code("SM81").description("SMTP not configured!")));
		
		int sessionId = NumberUtils.parseToInt(BaseCommercialBean.getOrCreate(em, user.getSelectedCompany(), "smtp_session_id").getValueOr("0"));
		
		Session mailSession = null;
		// Only ID 0 maps to a session, the injected one; an ID of 2, for example, returns SM106
		// "No mail SMTP session found for ID: 2" before any message is built.
		switch (sessionId){
		case 0:
			mailSession = colibriclean;
			break;
		default: 
			return new AsyncResult<>(InvocationResult.canceled(InvocationResult.Problem.code("SM106").description("No mail SMTP session found for ID: " + sessionId)));
		}
		
		Path tempFilepath = null;
		try {
			Message message = new MimeMessage(mailSession);
			// A null or empty from leaves the From header unset.
			if(!StringUtils.isEmpty(from)){
				message.setFrom(new InternetAddress(from));
			}
			// InternetAddress.parse splits a comma-separated list; a malformed entry throws
			// AddressException, a MessagingException, which ends as SM500 below.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(addresses));
			for (String bccAddress : bccAddresses) {
				message.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccAddress));
			}
			message.setSubject(subject);

			// Create the message part 
			BodyPart messageBodyPart = new MimeBodyPart();

			// Now set the actual message
			messageBodyPart.setContent(htmlMessage, "text/html; charset=utf-8");
			
			// Create a multipar message
			Multipart multipart = new MimeMultipart();

			// Set text message part
			multipart.addBodyPart(messageBodyPart);

			// The bytes go into a temp file named document…pdf whatever they hold, and attachFile
			// uses that file's name, so recipients see the generated name.
			if(fileAttachment != null){
				// Part two is attachment
				tempFilepath = Files.createTempFile("document", ".pdf");
				Files.write(tempFilepath, fileAttachment);
				MimeBodyPart attachmentPart = new MimeBodyPart();
				attachmentPart.attachFile(tempFilepath.toFile());
				multipart.addBodyPart(attachmentPart);
			}
			
			// Send the complete message parts
			message.setContent(multipart);

			// The attached part reads the temp file while Transport.send writes the message, which
			// is why the file is deleted only in finally.
			Transport.send(message);
			result = InvocationResult.ok();
			
			// The message itself is left out: it may hold a new password.
			em.persist(AuditEvent.from(AuditEvent.AuditEventType.EMAIL_SENT, user, MessageFormat.format("From={0}, to={1}, subject={2}", 
					from, addresses, subject)));
		} catch (MessagingException | IOException e) {
			e.printStackTrace();
			result = InvocationResult.canceled(InvocationResult.Problem.code("SM500").description(e.getMessage()));
		} finally {
			if (tempFilepath != null) tempFilepath.toFile().delete();
		}
		
		return new AsyncResult<>(result);
	}
	
//  ============================================================================================
//	Utility Methods
//	--------------------------------------------------------------------------------------------
	
	private User loggedUser() {
		
		// Same steps as LoginBean.loggedUser but through userByEmail, so an unknown principal
		// gives null instead of an exception.
		Principal callerPrincipal = ctx.getCallerPrincipal();

		if (callerPrincipal == null || StringUtils.isEmpty(callerPrincipal.getName())) {
			return null;
		}
		
		return userByEmail(callerPrincipal.getName());
	}
	
	private User userByEmail(String email) {
		TypedQuery<User> query = em.createNamedQuery(User.class.getSimpleName() + ".getByEmail", User.class);
		query.setParameter("qEmail", email);
		
		// findFirst makes zero matches return null and several matches return the first one the
		// query yields, with no exception either way.
		return query.getResultStream().findFirst().orElse(null);
	}
}
