package ro.selretra.beans.interceptors;

import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import ro.selretra.beans.SessionBean;

public class ImportPartnersInterceptor {
	
	@EJB
	private SessionBean sessionBean;
	
	@AroundInvoke
    public Object myBeanInterceptor(InvocationContext ctx) throws Exception {
 
	try {
		return ctx.proceed();
    } catch (Exception e) {
   		// Every RUNNING job under IMPORT_PARTNERS is marked EXCEPTION, not only this call's; the
   		// exception is then rethrown unchanged.
   		sessionBean.jobs(SessionBean.JobLocation.IMPORT_PARTNERS).stream()
   			.filter(job -> job.getStatus().equals(SessionBean.JobStatus.RUNNING)).forEach
   			(job -> sessionBean.updateJob(job.asFinished(SessionBean.JobStatus.EXCEPTION, e.toString())));
		throw e;  
    }
 
    }

}
