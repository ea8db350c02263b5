package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import ro.selretra.beans.MailSenderRemote;
import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.util.InvocationResult;

class MailIT {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	@Test
	void sendsTheMailWithItsAttachmentOnlyOnceTheCompanyHasSmtp() throws Exception {
		ItSupport.createAdmin("mail@it.test", "parola1");
		MailSenderRemote sender = ItSupport.remote("mail@it.test", "parola1", "MailSender", MailSenderRemote.class);
		byte[] pdf = { '%', 'P', 'D', 'F', 1, 2, 3 };

		InvocationResult off = sender.send(null, "client@it.test", "Factura 12", "<p>Factura</p>", pdf).get();
		assertEquals("SM81", off.problems().get(0).code());

		ItSupport.remote("mail@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class).updatePersistedProp("has_mail_smtp", "true");
		InvocationResult on = sender.send(null, "client@it.test", "Factura 12", "<p>Factura</p>", pdf).get();
		assertTrue(on.statusOk(), on::toString);

		assertTrue(mail.waitForIncomingEmail(10_000, 1));
		MimeMessage received = mail.getReceivedMessages()[0];
		assertEquals("client@it.test", received.getAllRecipients()[0].toString());
		assertEquals("Factura 12", received.getSubject());
		assertArrayEquals(pdf, ((Multipart) received.getContent()).getBodyPart(1).getInputStream().readAllBytes());
	}
}
