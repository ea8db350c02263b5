/*
 * Resolves the calling User from the container's security principal and resets passwords through
 * the named query User.getByEmail with parameter qEmail. resetPassword stores a hash of a
 * generated password and hands the plain one to the asynchronous MailSender.send, without waiting
 * for or reading its outcome.
 */
package ro.selretra.beans;

import java.security.Principal;
import java.text.MessageFormat;

import jakarta.annotation.Resource;
import jakarta.annotation.security.PermitAll;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import ro.selretra.entities.user.User;
import ro.selretra.security.SecurityUtils;
import ro.selretra.util.StringUtils;

@Stateless
@PermitAll
public class LoginBean implements LoginBeanLocal, LoginBeanRemote {
	
//  ============================================================================================
//	Instance Fields
	@PersistenceContext(unitName = "ColibriStatDatabase")
	private EntityManager em;
	
	@Resource
	private SessionContext ctx;
	
	@EJB
	private MailSenderLocal mailSender;
	
	
//  ============================================================================================
//	Interface Methods
	
	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public User loggedUser() {
		
		Principal callerPrincipal = ctx.getCallerPrincipal();

		// No principal or a blank name gives null without a query; a non-blank name matching no
		// User makes getSingleResult throw NoResultException.
		if (callerPrincipal == null || StringUtils.isEmpty(callerPrincipal.getName())) {
			return null;
		}
		
		String email = callerPrincipal.getName();
		
		TypedQuery<User> query = em.createNamedQuery(User.class.getSimpleName() + ".getByEmail", User.class);
		query.setParameter("qEmail", email);
		
		return query.getSingleResult();
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void resetPassword(String email, SecurityUtils.RecoverPassMethod recoverMethod) {
		
		// A null or empty e-mail returns before recoverMethod is read; past this point a null
		// recoverMethod throws NullPointerException at the switch.
		if (StringUtils.isEmpty(email)) return;
		
		switch(recoverMethod) {
		case EMAIL:
			TypedQuery<User> query = em.createNamedQuery(User.class.getSimpleName() + ".getByEmail", User.class);
			query.setParameter("qEmail", email);
			
			// An unknown address returns quietly, so from the caller's side it looks the same as a
			// known one.
			if (query.getResultList().isEmpty()) return;
			
			User recoverableUser = query.getSingleResult();
			
			String newPassword = SecurityUtils.generatePassword();
			// Only the hash is stored; the plain password lives just long enough to fill the mail
			// template.
			recoverableUser.setPassword(SecurityUtils.hashPass(newPassword));
			
			SecurityUtils.clearCacheFor(recoverableUser.getEmail());
			
			mailSender.send(null, recoverableUser.getEmail(), MailSender.RECOVERED_PASS_TITLE, 
					MessageFormat.format(MailSender.RECOVERED_PASS_MESSAGE, recoverableUser.getEmail(), newPassword), null);
			break;
		case SMS:
			throw new UnsupportedOperationException("SMS password recover not yet implemented!");
		default:
			break;
		}
	}
}
