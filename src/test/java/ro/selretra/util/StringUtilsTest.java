/*
 * Exercises StringUtils.globalIsMatch with the equality, containment and prefix filters and their
 * negations, checking that a value is trimmed and compared without regard to case, and that null
 * counts as empty text; isEmpty and truncate are checked alongside.
 */
package ro.selretra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ro.selretra.util.StringUtils.globalIsMatch;

import org.junit.jupiter.api.Test;

import ro.selretra.util.StringUtils.TextFilterMethod;

class StringUtilsTest {

	@Test
	void equalsIgnoresCaseAndSurroundingBlanks() {
		// The padded mixed-case value equals the upper-case pattern, so both trimming and case
		// folding apply.
		assertTrue(globalIsMatch(" Ion Pop ", "ION POP", TextFilterMethod.EQUALS));
		assertFalse(globalIsMatch("Ion Pop", "ION POP", TextFilterMethod.NOT_EQUALS));
		assertTrue(globalIsMatch("MARFA", "DISCOUNT", TextFilterMethod.NOT_EQUALS));
	}

	@Test
	void containsAndBeginsWithAndTheirNegations() {
		// Lower-case "op" matches "OP", so containment also ignores case.
		assertTrue(globalIsMatch("CHITANTA op 12", "OP", TextFilterMethod.CONTAINS));
		assertFalse(globalIsMatch("12_NEFISCALIZAT", "_NEFISCALIZAT", TextFilterMethod.NOT_CONTAINS));
		assertTrue(globalIsMatch("RO123", "RO", TextFilterMethod.BEGINS_WITH));
		// "RO" appears only at the end, so the prefix test fails.
		assertFalse(globalIsMatch("123RO", "RO", TextFilterMethod.BEGINS_WITH));
		assertFalse(globalIsMatch("#nume", "#", TextFilterMethod.NOT_BEGINS_WITH));
	}

	@Test
	void nullCountsAsEmptyText() {
		assertFalse(globalIsMatch(null, "RO", TextFilterMethod.BEGINS_WITH));
		// Two nulls become two empty texts and compare equal.
		assertTrue(globalIsMatch(null, null, TextFilterMethod.EQUALS));
		assertTrue(globalIsMatch(null, "X", TextFilterMethod.NOT_EQUALS));
		assertTrue(StringUtils.isEmpty(null));
		assertTrue(StringUtils.isEmpty(""));
		// A lone blank is not empty, so isEmpty does not trim, unlike matching.
		assertFalse(StringUtils.isEmpty(" "));
		// The first ten characters are kept: "Paine alba" is exactly ten long.
		assertEquals("Paine alba", StringUtils.truncate("Paine alba feliata", 10));
	}
}
