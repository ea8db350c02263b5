/*
 * Declares the local EJB view of MailSender.send, an asynchronous HTML mail call whose Future
 * yields an InvocationResult.
 */
package ro.selretra.beans;

import java.util.concurrent.Future;

import jakarta.ejb.Local;

import ro.selretra.util.InvocationResult;

@Local
public interface MailSenderLocal {

	public Future<InvocationResult> send(String from, String addresses, String subject, String htmlMessage, byte[] fileAttachment, String... bccAddresses);
}
