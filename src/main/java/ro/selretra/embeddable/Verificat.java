/*
 * Embeds, in an owning entity, who verified it, when, and what quantity was counted, with nullable
 * columns for each. negateQuantity builds a copy with the quantity's sign flipped but the same
 * user and time, either from an Operatiune or from this instance. displayName gives a one-line
 * text for display, while namestamp reuses toString.
 */
package ro.selretra.embeddable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Optional;

import ro.selretra.base.IPresentable;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.user.User;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.PresentationUtils;

@Embeddable
public class Verificat implements Serializable, IPresentable {

	private static final long serialVersionUID = 1L;

	/**
	 * Deleting the user leaves the operation verified by nobody.
	 */
	@ManyToOne
	@JoinColumn(name = "verificatuser_id", nullable = true,
			foreignKey = @ForeignKey(foreignKeyDefinition = "FOREIGN KEY (verificatuser_id) REFERENCES user_schema.users ON DELETE SET NULL"))
	private User verificatUser;

	private LocalDateTime verificatDateTime;

	/**
	 * precision 12 with scale 4 allows up to eight digits before the point and four after, for
	 * example 12345678.1234.
	 */
	@Column(precision = 12, scale = 4, nullable = true)
	private BigDecimal verificatCantitate;
	
	/**
	 * Returns null when the operation or its Verificat is missing, so callers must handle a null
	 * result; a null quantity stays null rather than becoming zero, and 2.5 becomes -2.5.
	 */
	public static Verificat negateQuantity(Operatiune op) {
		
		if(op == null || op.getVerificat() == null) {
			return null;
		}
		
		return new Verificat(
				op.getVerificat().getVerificatUser(), 
				op.getVerificat().getVerificatDateTime(), 
				Optional.ofNullable(op.getVerificat().getVerificatCantitate())
					.map(BigDecimal::negate)
					.orElse(null)
				);
	}

	/**
	 * The user object is stored as given, not copied, so copies made here share the same User
	 * instance.
	 */
	public Verificat(User verificatUser, LocalDateTime verificatDateTime, BigDecimal verificatCantitate) {
		this.verificatUser = verificatUser;
		this.verificatDateTime = verificatDateTime;
		this.verificatCantitate = verificatCantitate;
	}

	/**
	 * No-argument constructor that JPA needs to create the embeddable when loading the owning
	 * entity.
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
	 * Instance version of the static method: it never returns null, keeps user and time, and flips
	 * only the quantity's sign.
	 */
	public Verificat negateQuantity() {
		
		return new Verificat(
				this.getVerificatUser(), 
				this.getVerificatDateTime(), 
				Optional.ofNullable(this.getVerificatCantitate())
					.map(BigDecimal::negate)
					.orElse(null)
				);
	}

	@Override
	public String displayName() {

		// A missing user means unverified, whatever date or quantity is stored.
		if (this.verificatUser == null) {

			return "Neverificat";
		}

		// The placeholders are reordered so the quantity ({2}) comes first, then the user's
		// display name, the word "la" and the formatted date-time; all three arguments are already
		// strings.
		return MessageFormat.format("{2} {0} la {1}",
				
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
		return "Verificat [verificatUser=" + verificatUser + ", verificatDateTime=" + verificatDateTime
				+ ", verificatCantitate=" + verificatCantitate + "]";
	}

}
