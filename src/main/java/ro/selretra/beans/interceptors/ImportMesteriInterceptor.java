/*
 * When the intercepted call throws an Exception, each IMPORT_MESTERI job still marked RUNNING is
 * finished with status EXCEPTION and the exception's text, and the same exception then propagates.
 */
package ro.selretra.beans.interceptors;

import jakarta.ejb.EJB;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.InvocationContext;

import ro.selretra.beans.SessionBean;

public class ImportMesteriInterceptor {
	
	@EJB
	private SessionBean sessionBean;

	@AroundInvoke
	public Object myBeanInterceptor(InvocationContext ctx) throws Exception {

		Object result;
		try {
			result = ctx.proceed();

		} catch (Exception e) {
			
			// Rethrowing after the update keeps the failure visible to the caller; an Error
			// bypasses this block and leaves the jobs as they were.
			sessionBean.jobs(SessionBean.JobLocation.IMPORT_MESTERI)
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
