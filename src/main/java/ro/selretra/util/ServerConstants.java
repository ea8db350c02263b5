package ro.selretra.util;

/**
 * Values shared with the clients.
 */
public final class ServerConstants {

	/**
	 * Renaming a JMSMessageType constant changes the property value that the clients' listeners
	 * filter on.
	 */
	private ServerConstants() {
	}

	/**
	 * Sent as the JMS string property "jms_message_type" (the constant's name), on which the
	 * clients' listeners filter.
	 */
	public enum JMSMessageType {
		/** Clients reload; the text tells what, e.g. "REFRESHALL_PERSISTED_PROPS". */
		REFRESH,
		/** Carries the AccountingDocument whose waited-for order arrived. */
		WAIT_ORDER_RECEIVED
	}
}
