package ro.selretra.embeddable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import ro.selretra.base.IPresentable;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.user.User;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.PresentationUtils;

@Embeddable
public class Verificat implements Serializable, IPresentable {
	private static final long serialVersionUID = 1L;
		
	/**
	 * Returns null when the operation or its Verificat is null; user and time are copied, the
	 * quantity negated, and a null quantity stays null.
	 */
	public static Verificat negateQuantity(Operatiune op) {
		if(op != null && op.getVerificat() != null)
			return new Verificat(op.getVerificat().getVerificatUser(), op.getVerificat().getVerificatDateTime(),
				Optional.ofNullable(op.getVerificat().getVerificatCantitate()).map(BigDecimal::negate).orElse(null));
		else return null;
	}

	@ManyToOne
	@JoinColumn(name = "verificatuser_id", nullable = true)
	private User verificatUser;
	
	private LocalDateTime verificatDateTime;
	
	/**
	 * Up to eight digits before the point and four after.
	 */
	@Column(precision = 12, scale = 4, nullable = true)
	private BigDecimal verificatCantitate;

	public Verificat(User verificatUser, LocalDateTime verificatDateTime, BigDecimal verificatCantitate) {
		this.verificatUser = verificatUser;
		this.verificatDateTime = verificatDateTime;
		this.verificatCantitate = verificatCantitate;
	}

	/**
	 * No-argument constructor is kept for JPA instantiation.
	 */
	public Verificat() {}

	public User getVerificatUser() {
		return verificatUser;
	}
	public void setVerificatUser(User verificatUser) {
		this.verificatUser = verificatUser;
	}
	public LocalDateTime getVerificatDateTime() {
		return verificatDateTime;
	}
	public void setVerificatDateTime(LocalDateTime verificatDateTime) {
		this.verificatDateTime = verificatDateTime;
	}
	public BigDecimal getVerificatCantitate() {
		return verificatCantitate;
	}
	public void setVerificatCantitate(BigDecimal verificatCantitate) {
		this.verificatCantitate = verificatCantitate;
	}
	/**
	 * Returns a new object and leaves this one unchanged, e.g. 2.5000 becomes -2.5000.
	 */
	public Verificat negateQuantity() {
		return new Verificat(getVerificatUser(), getVerificatDateTime(),
			Optional.ofNullable(getVerificatCantitate()).map(BigDecimal::negate).orElse(null));
	}

	@Override
	public String displayName() {
		// A null user alone yields "Neverificat", whatever the date and quantity; otherwise the
		// quantity comes first, then user "la" time.
		if(verificatUser == null) return "Neverificat";
		else return MessageFormat.format("{2} {0} la {1}", 
			PresentationUtils.safeString(verificatUser, User::displayName), 
			LocalDateUtils.displayLocalDateTime(verificatDateTime), 
			PresentationUtils.displayBigDecimal(getVerificatCantitate()));
	}

	@Override
	public String namestamp() {
		return toString();
	}

	@Override
	public String toString() {
		return "Verificat [verificatUser=" + verificatUser + ", verificatDateTime=" + verificatDateTime + ", verificatCantitate=" + verificatCantitate
				+ "]";
	}

}
