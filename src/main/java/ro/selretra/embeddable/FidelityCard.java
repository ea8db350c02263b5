/*
 * Stores a fidelity card number and its discount rate as columns embedded in an owning entity, and
 * presents them through IPresentable.
 */
package ro.selretra.embeddable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;

import ro.selretra.base.IPresentable;

@Embeddable
public class FidelityCard implements Serializable, IPresentable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * These strings match the field names below for name-based queries; renaming a field means
	 * updating its constant too.
	 */
	public static final String NUMBER_FIELD = "number";
	
	public static final String DISC_PERCENTAGE_FIELD = "discountPercentage";

	private String number;

	/**
	 * precision 5 with scale 4 keeps one digit before the point and four after, so values run up
	 * to 9.9999, for example 0.0500.
	 */
	@Column(precision = 5, scale = 4)
	private BigDecimal discountPercentage;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public BigDecimal getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(BigDecimal discountPercentage) {
		this.discountPercentage = discountPercentage;
	}
	
	@Override
	public String namestamp() {
		
		// MessageFormat prints a null value as "null" and formats the number with the locale's
		// default format, which keeps at most three decimals, so 0.0525 shows as 0.052.
		return MessageFormat.format(
				"{0} {1}"
			, 	this.number
			,	this.discountPercentage);
	}

	@Override
	public String displayName() {
		
		return this.number;
	}

	@Override
	public String toString() {
		return "FidelityCard [number=" + number + ", discountPercentage=" + discountPercentage + "]";
	}
}
