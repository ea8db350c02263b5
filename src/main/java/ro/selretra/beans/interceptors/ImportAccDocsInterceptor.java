/*
 * Wraps an intercepted bean call so that, if it throws, every job at IMPORT_URMARIRE_PARTENERI
 * that is still RUNNING is marked finished with status EXCEPTION and the exception text, and the
 * exception is then rethrown.
 */
package ro.selretra.beans.interceptors;

import jakarta.ejb.EJB;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.InvocationContext;

import ro.selretra.beans.SessionBean;

public class ImportAccDocsInterceptor {
	
	@EJB
	private SessionBean sessionBean;

	@AroundInvoke
	public Object myBeanInterceptor(InvocationContext ctx) throws Exception {

		Object result;
		try {
			result = ctx.proceed();

		} catch (Exception e) {
			
			// Only RUNNING jobs change, so finished ones keep their status; an Error is not caught
			// here and leaves the jobs untouched.
			sessionBean.jobs(SessionBean.JobLocation.IMPORT_URMARIRE_PARTENERI)
					.stream()
					.filter(job -> job.getStatus().equals(SessionBean.JobStatus.RUNNING))
					.forEach(job -> {
						sessionBean.updateJob(
								job.asFinished(SessionBean.JobStatus.EXCEPTION, e.toString()));
					});
			
			throw e;
		}

		return result;
	}
}
