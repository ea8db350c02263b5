/*
 * Checks the shared Gson from GsonUtils: fields marked ExcludeGson are neither written nor read,
 * and java.time values are written as ISO strings and read back.
 */
package ro.selretra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class GsonUtilsTest {

	static class Sample {
		LocalDate date = LocalDate.of(2024, 2, 29);
		LocalDateTime dateTime = LocalDateTime.of(2024, 2, 29, 10, 15, 30);
		@ExcludeGson
		String secret = "x";
	}

	@Test
	void skipsExcludedFieldsAndWritesJavaTimeAsIso() {
		String json = GsonUtils.get().toJson(new Sample());
		assertEquals("{\"date\":\"2024-02-29\",\"dateTime\":\"2024-02-29T10:15:30\"}", json);

		Sample read = GsonUtils.get().fromJson("{\"date\":\"2024-03-01\",\"secret\":\"y\"}", Sample.class);
		assertEquals(LocalDate.of(2024, 3, 1), read.date);
		// The "y" in the JSON is ignored, so the field keeps its initializer.
		assertEquals("x", read.secret);
		// An explicit JSON null overrides the initialized value.
		assertNull(GsonUtils.get().fromJson("{\"dateTime\":null}", Sample.class).dateTime);
	}
}
