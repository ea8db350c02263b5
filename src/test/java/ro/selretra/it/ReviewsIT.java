/*
 * Covers two features. Reviews saved through VanzariBean are listed by the day they were given.
 * Fidelity points for a card partner are computed from discount documents: collection documents
 * earn points at the card's rate, payment documents spend them, and a payment larger than the
 * available points is canceled. Only partners with a card appear in the points list.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.embeddable.FidelityCard;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.util.InvocationResult;
import ro.selretra.wrappers.RulajPartener;

class ReviewsIT {

	/**
	 * The VAT total is always 0. The result is returned unchecked so the caller can test for
	 * success or for a refusal.
	 */
	private static InvocationResult discountDoc(ManagerBeanRemote manager, Partner partner, Document.TipDoc tipDoc, String total) {
		DocumentWithDiscount doc = new DocumentWithDiscount();
		doc.setTipDoc(tipDoc);
		doc.setTotal(new BigDecimal(total));
		doc.setTotalTva(BigDecimal.ZERO);
		return manager.persistDiscountDoc(doc, partner.getId());
	}

	@Test
	void reviewsAreListedByDayForTheirAuthor() throws Exception {
		ItSupport.createAdmin("reviewsit@it.test", "parola1");
		ItSupport.selectedGestiune("reviewsit@it.test", "parola1", "Magazin");
		VanzariBeanRemote vanzari = ItSupport.remote("reviewsit@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);

		assertTrue(vanzari.persistRecenzie(Operatiune.Recenzie.SMILEY).statusOk());
		assertTrue(vanzari.persistRecenzie(Operatiune.Recenzie.SAD).statusOk());

		LocalDate today = LocalDate.now();
		// Sorting uses the enum's declaration order, so SMILEY is expected to be declared before
		// SAD.
		assertEquals(List.of(Operatiune.Recenzie.SMILEY, Operatiune.Recenzie.SAD),
				vanzari.recenzii(today, today).stream().sorted().toList());
		// Both reviews were given today, so yesterday's range is empty.
		assertTrue(vanzari.recenzii(today.minusDays(1), today.minusDays(1)).isEmpty());
	}

	@Test
	void fidelityPointsAreWhatTheCardEarnedLessWhatWasSpent() throws Exception {
		ItSupport.createAdmin("reviewsit-fidelity@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("reviewsit-fidelity@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		Partner withCard = new Partner();
		withCard.setName("Client Fidel");
		FidelityCard card = new FidelityCard();
		card.setNumber("C100");
		card.setDiscountPercentage(new BigDecimal("0.05"));
		withCard.setFidelityCard(card);
		// The stored partner from PARTNER_KEY is used so its id can be passed to the discount
		// documents.
		withCard = manager.mergePartner(withCard).extra(InvocationResult.PARTNER_KEY);
		// A partner without a card is added to show it stays out of the points list.
		ItSupport.partner(manager, "Client Fara Card");

		// A collection of 200 at 5% earns 10 points, and a payment of 4 spends 4, leaving 6.
		assertTrue(discountDoc(manager, withCard, Document.TipDoc.INCASARE, "200").statusOk());
		assertTrue(discountDoc(manager, withCard, Document.TipDoc.PLATA, "4").statusOk());
		// A payment of 10 exceeds the 6 points left, so it is canceled with problem code PDD706
		// and spends nothing.
		InvocationResult refused = discountDoc(manager, withCard, Document.TipDoc.PLATA, "10");
		assertTrue(refused.statusCanceled());
		assertEquals("PDD706", refused.problems().get(0).code());

		List<RulajPartener> points = ItSupport.remote("reviewsit-fidelity@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class)
				.puncteFidelitate();
		assertEquals(1, points.size());
		assertEquals("C100", points.get(0).getCardNumber());
		assertEquals(0, new BigDecimal("10").compareTo(points.get(0).getDiscAcum()));
		assertEquals(0, new BigDecimal("4").compareTo(points.get(0).getDiscChelt()));
		// Available points are earned minus spent: 10 - 4 = 6.
		assertEquals(0, new BigDecimal("6").compareTo(points.get(0).getDiscDisponibil()));
	}
}
