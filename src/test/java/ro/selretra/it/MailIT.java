/*
 * Sends a mail with a PDF attachment through the MailSender bean to a local SMTP server, first
 * before the company has the has_mail_smtp property and then with it set, and checks what is
 * delivered and what the audit log records. To read the audit log, the admin's role must first
 * gain the audit permission, and the test reconnects before querying.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.google.common.collect.ImmutableSet;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import ro.selretra.beans.MailSenderRemote;
import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Role;
import ro.selretra.util.InvocationResult;

class MailIT {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	@Test
	void sendsTheMailWithItsAttachmentOnlyOnceTheCompanyHasSmtp() throws Exception {
		ItSupport.createAdmin("mail@it.test", "parola1");
		MailSenderRemote sender = ItSupport.remote("mail@it.test", "parola1", "MailSender", MailSenderRemote.class);
		byte[] pdf = { '%', 'P', 'D', 'F', 1, 2, 3 };

		// With has_mail_smtp not yet set, send returns a result whose first problem is SM81.
		InvocationResult off = sender.send(null, "client@it.test", "Factura 12", "<p>Factura</p>", pdf).get();
		assertEquals("SM81", off.problems().get(0).code());

		ItSupport.remote("mail@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class).updatePersistedProp("has_mail_smtp", "true");
		InvocationResult on = sender.send(null, "client@it.test", "Factura 12", "<p>Factura</p>", pdf).get();
		assertTrue(on.statusOk(), on::toString);

		// Waits up to 10 000 ms for at least one message to arrive.
		assertTrue(mail.waitForIncomingEmail(10_000, 1));
		MimeMessage received = mail.getReceivedMessages()[0];
		assertEquals("client@it.test", received.getAllRecipients()[0].toString());
		assertEquals("Factura 12", received.getSubject());
		// Part 1 of the multipart content is the attachment, and its bytes must equal pdf byte for
		// byte.
		assertArrayEquals(pdf, ((Multipart) received.getContent()).getBodyPart(1).getInputStream().readAllBytes());

		// the audit log keeps who sent what to whom, not the message, which may hold a password
		Role role = ItSupport.loggedUser("mail@it.test", "parola1").getRole();
		// The role keeps Super Administrator, gains audit and keeps its existing name, so that
		// auditEvents can be called.
		ItSupport.remote("mail@it.test", "parola1", "UsersBean", UsersBeanRemote.class)
				.updateRole(role.getId(), ImmutableSet.of("Super Administrator", "audit"), role.getName());
		// The audit query is made only after this reconnect, once the role includes audit.
		ItSupport.reconnect("mail@it.test", "parola1");
		List<AuditEvent> sent = ItSupport.remote("mail@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class)
				.auditEvents(AuditEvent.AuditEventType.EMAIL_SENT, null, null, LocalDate.now(), LocalDate.now(), null);
		// Two sends were attempted, but only one EMAIL_SENT event is expected for today, so the
		// send refused with SM81 leaves no entry.
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).getDescription().contains("subject=Factura 12"), sent.get(0)::getDescription);
		assertFalse(sent.get(0).getDescription().contains("<p>Factura</p>"), sent.get(0)::getDescription);
	}
}
