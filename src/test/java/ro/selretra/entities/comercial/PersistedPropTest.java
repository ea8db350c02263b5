/*
 * Checks that a stored property returns its value, or the given default when the value is missing
 * or blank.
 */
package ro.selretra.entities.comercial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PersistedPropTest {

	@Test
	void valueOrDefaultWhenNothingStored() {
		PersistedProp prop = new PersistedProp().setKey("tva_percent");
		assertEquals("0.19", prop.getValueOr("0.19"));
		assertEquals("0.19", prop.setValue(" ").getValueOr("0.19"));
		assertEquals("0.09", prop.setValue("0.09").getValueOr("0.19"));
	}
}
