/*
 * Checks the session bean's job registry, where jobs are added or replaced through updateJob and
 * read back either all together or per location. Each test starts from a fresh bean. Jobs are
 * built with a short pause so their ids differ and follow creation order, and the trimming test
 * relies on that order to tell the newest jobs from the oldest.
 */
package ro.selretra.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.selretra.beans.SessionBean.ImportJob;
import ro.selretra.beans.SessionBean.JobId;
import ro.selretra.beans.SessionBean.JobLocation;
import ro.selretra.beans.SessionBean.JobStatus;

class SessionBeanTest {

	private SessionBean bean;

	@BeforeEach
	void setUp() {
		bean = new SessionBean();
		// A new bean for every test keeps jobs from one test out of the next.
		bean.init();
	}

	/**
	 * JobId takes the current millisecond, so jobs are spaced to get distinct, ordered ids.
	 */
	private static ImportJob newJob(JobLocation location, JobStatus status) throws InterruptedException {
		Thread.sleep(2);
		ImportJob job = new ImportJob(new JobId(location), JobStatus.RUNNING, "job", null);
		// A finished job is derived from a running one through asFinished, so it keeps the running
		// job's id.
		return status == JobStatus.RUNNING ? job : job.asFinished(status, "done");
	}

	@Test
	void jobsAreListedPerLocationAndUpdatesReplaceTheJob() throws InterruptedException {
		ImportJob stoc = newJob(JobLocation.IMPORT_STOC, JobStatus.RUNNING);
		bean.updateJob(stoc);
		bean.updateJob(newJob(JobLocation.IMPORT_PARTNERS, JobStatus.RUNNING));
		// This job has the same id as the first update, so it must replace that job rather than
		// add one: two jobs in total, one at IMPORT_STOC, and that one is now FINISHED.
		bean.updateJob(stoc.asFinished(JobStatus.FINISHED, "ok"));

		assertEquals(2, bean.jobs().size());
		assertEquals(1, bean.jobs(JobLocation.IMPORT_STOC).size());
		assertEquals(JobStatus.FINISHED, bean.jobs(JobLocation.IMPORT_STOC).iterator().next().getStatus());
	}

	@Test
	void keepsTheFourNewestFinishedJobsAndEveryRunningOne() throws InterruptedException {
		ImportJob running = newJob(JobLocation.IMPORT_STOC, JobStatus.RUNNING);
		bean.updateJob(running);
		List<ImportJob> finished = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			ImportJob job = newJob(JobLocation.IMPORT_OPERATIUNI, i % 2 == 0 ? JobStatus.FINISHED : JobStatus.EXCEPTION);
			finished.add(job);
			bean.updateJob(job);
		}

		// One running job and six finished ones leave 1 + 4 = 5, because only the four newest
		// finished jobs stay and the first two are dropped.
		assertEquals(5, bean.jobs().size());
		assertTrue(bean.jobs().contains(running));
		assertTrue(bean.jobs().containsAll(finished.subList(2, 6)));
	}
}
