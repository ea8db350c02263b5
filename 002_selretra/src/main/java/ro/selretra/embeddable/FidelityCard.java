package ro.selretra.embeddable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import ro.selretra.base.IPresentable;

@Embeddable
public class FidelityCard implements Serializable, IPresentable {
	private static final long serialVersionUID = 1L;

	/**
	 * These strings equal the field names, so renaming a field means updating them.
	 */
	public static final String NUMBER_FIELD = "number";

	public static final String DISC_PERCENTAGE_FIELD = "discountPercentage";

	/**
	 * Partner BO final client card identefier
	 */
	private String number;

	/**
	 * Card discount percentage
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
		// MessageFormat shows at most three decimals, so 0.1234 appears as 0.123.
		return MessageFormat.format("{0} {1}", number, discountPercentage);
	}

	@Override
	public String displayName() {
		return number;
	}

	@Override
	public String toString() {
		return "FidelityCard [number=" + number + ", discountPercentage=" + discountPercentage + "]";
	}

}
