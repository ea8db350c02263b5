/*
 * Checks that a user's bill signature and stamp images are stored, cleared, and refused when their
 * token names another company. Each image is given as a row token of user id, company id and a
 * suffix; the refusal applies when that company is not the user's selected one.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;

class BillImagesIT {

	@Test
	void theSignatureAndStampImagesOfAUserAreSavedClearedAndRefusedForAnotherCompany() throws Exception {
		ItSupport.createAdmin("billimagesit@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("billimagesit@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		User admin = ItSupport.loggedUser("billimagesit@it.test", "parola1");
		String row = admin.getId() + ":" + admin.getSelectedCompany().getId();

		assertTrue(manager.updateBillImages(row + ":sig-1", row + ":stamp-1").statusOk());
		InvocationResult images = manager.billImages();
		assertEquals(row + ":sig-1", images.extraString("bill_signature"));
		assertEquals(row + ":stamp-1", images.extraString("bill_stamp"));

		// A token with no suffix clears the signature to an empty string, while null leaves the
		// stamp as it was.
		assertTrue(manager.updateBillImages(row, null).statusOk());
		assertEquals("", manager.billImages().extraString("bill_signature"));
		assertEquals(row + ":stamp-1", manager.billImages().extraString("bill_stamp"));

		// Adding 1000 to the real id gives a company id that differs from the selected one.
		String otherCompany = String.valueOf(admin.getSelectedCompany().getId() + 1000);
		Exception refused = assertThrows(Exception.class, () -> manager.updateBillImages(null, admin.getId() + ":" + otherCompany + ":x"));
		String message = "";
		// The refusal may reach the client wrapped, so the messages of the whole cause chain are
		// joined before the server's text is searched.
		for (Throwable t = refused; t != null; t = t.getCause()) {
			message += t.getMessage();
		}
		assertTrue(message.contains("Logged user's company id is " + admin.getSelectedCompany().getId() + ", and rowToken company id is: " + otherCompany), message);
		assertEquals(row + ":stamp-1", manager.billImages().extraString("bill_stamp"));
	}
}
