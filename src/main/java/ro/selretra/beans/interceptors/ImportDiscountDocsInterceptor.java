/*
 * Around an intercepted call, catches any Exception, closes each still-RUNNING IMPORT_DISC_DOCS
 * job with status EXCEPTION and the exception text, then rethrows it unchanged.
 */
package ro.selretra.beans.interceptors;

import jakarta.ejb.EJB;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.InvocationContext;

import ro.selretra.beans.SessionBean;

public class ImportDiscountDocsInterceptor {
	
	@EJB
	private SessionBean sessionBean;

	@AroundInvoke
	public Object myBeanInterceptor(InvocationContext ctx) throws Exception {

		Object result;
		try {
			result = ctx.proceed();

		} catch (Exception e) {
			
			// Jobs already finished are skipped, and a successful call returns its result without
			// touching any job.
			sessionBean.jobs(SessionBean.JobLocation.IMPORT_DISC_DOCS)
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
