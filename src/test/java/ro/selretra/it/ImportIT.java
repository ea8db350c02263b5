package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ro.selretra.beans.ImportBeanRemote;

class ImportIT {

	@Test
	void importJobsListsNoJobBeforeAnyImport() throws Exception {
		ItSupport.createAdmin("import@it.test", "parola1");

		assertEquals("", ItSupport.remote("import@it.test", "parola1", "ImportBean", ImportBeanRemote.class).importJobs());
	}
}
