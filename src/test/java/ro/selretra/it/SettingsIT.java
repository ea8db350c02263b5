/*
 * Checks that company settings written through the manager bean are stored and read back through
 * the sales bean. It also checks that each write publishes refresh messages on the general JMS
 * topic. The test subscribes to the topic through remote JNDI before changing anything, then
 * expects one message per changed key and one for the firm details call.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSConsumer;
import jakarta.jms.JMSContext;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.PersistedProp;
import ro.selretra.util.InvocationResult;

class SettingsIT {

	private static final String EMAIL = "settingsit-admin@it.test";

	/**
	 * Verifies one refresh broadcast. receive returns null when it times out, which the first
	 * assert catches; the body, the type property and the company id must then match this admin's
	 * company.
	 */
	private static void assertRefresh(Message message, int companyId) throws Exception {
		assertNotNull(message, "no refresh message");
		assertEquals("REFRESHALL_PERSISTED_PROPS", ((TextMessage) message).getText());
		assertEquals("REFRESH", message.getStringProperty("jms_message_type"));
		assertEquals(companyId, message.getIntProperty("companyId"));
	}

	@Test
	void settingsAreSavedReadBackAndEachChangeBroadcastsARefresh() throws Exception {
		ItSupport.createAdmin(EMAIL, "parola1");
		// The admin's selected company, whose id every refresh message must carry.
		int companyId = ItSupport.loggedUser(EMAIL, "parola1").getSelectedCompany().getId();
		ManagerBeanRemote manager = ItSupport.remote(EMAIL, "parola1", "ManagerBean", ManagerBeanRemote.class);
		VanzariBeanRemote vanzari = ItSupport.remote(EMAIL, "parola1", "VanzariBean", VanzariBeanRemote.class);

		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.wildfly.naming.client.WildFlyInitialContextFactory");
		env.put(Context.PROVIDER_URL, "remote+http://localhost:8080");
		env.put(Context.SECURITY_PRINCIPAL, EMAIL);
		env.put(Context.SECURITY_CREDENTIALS, "parola1");
		InitialContext naming = new InitialContext(env);
		ConnectionFactory factory = (ConnectionFactory) naming.lookup("jms/RemoteConnectionFactory");
		Topic topic = (Topic) naming.lookup("jms/topic/generalTopic");
		try (JMSContext jms = factory.createContext(EMAIL, "parola1")) {
			// A non-durable topic consumer only gets messages published after it exists, so it has
			// to be created before any setting changes.
			JMSConsumer consumer = jms.createConsumer(topic);

			assertEquals("0.09", manager.updatePersistedProp("tva_percent", "0.09").getValue());
			assertRefresh(consumer.receive(10_000), companyId);

			// Merging two keys gives two messages, and tva_percent goes from 0.09 to 0.19.
			InvocationResult merged = manager.mergePersistedProps(ImmutableSet.of(
					new PersistedProp().setKey("cafea_barcode").setValue("300"),
					new PersistedProp().setKey("tva_percent").setValue("0.19")));
			assertTrue(merged.statusOk(), merged::toString);
			assertRefresh(consumer.receive(10_000), companyId);
			assertRefresh(consumer.receive(10_000), companyId);

			// The firm name and CUI end up among the persisted props (firma_cui is checked below),
			// and this call is expected to publish exactly one message.
			manager.updateFirmaDetails(InvocationResult.ok(ImmutableMap.of("firma_name", "SC SETARI SRL", "firma_cui", "RO123")));
			assertRefresh(consumer.receive(10_000), companyId);
		}

		// The value from the merge replaces the one set earlier by the single update.
		assertEquals("0.19", vanzari.getPersistedProp("tva_percent").getValue());
		assertEquals("300", vanzari.getPersistedProp("cafea_barcode").getValue());
		assertTrue(manager.allPersistedProps().stream().anyMatch(p -> p.getKey().equals("firma_cui") && p.getValue().equals("RO123")));
		InvocationResult firma = vanzari.firmaDetails();
		assertEquals("SC SETARI SRL", firma.extra("firma_name"));
		assertEquals("RO123", firma.extra("firma_cui"));
	}
}
