/*
 * Declares the same send operation as a remote RemoteService view; addresses and attachment bytes
 * are serialized to the bean.
 */
package ro.selretra.beans;

import java.util.concurrent.Future;

import jakarta.ejb.Remote;

import ro.selretra.util.InvocationResult;

@Remote
public interface MailSenderRemote extends RemoteService {

	Future<InvocationResult> send(String from, String addresses, String subject, String htmlMessage, byte[] fileAttachment, String... bccAddresses);
}
