/*
 * Immutable pair of a partner name and a total, created only through from(), with equals and
 * hashCode over both fields so that identical results fall together in a set.
 */
package ro.selretra.wrappers;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * Purchases (value with VAT) from one supplier, summed by StatisticsBean.supplierTurnover. Compared
 * by value, as the results are collected into a set.
 */
public class SupplierTurnover implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String partnerName;
	private final BigDecimal total;

	public static SupplierTurnover from(String partnerName, BigDecimal total) {
		return new SupplierTurnover(partnerName, total);
	}

	private SupplierTurnover(String partnerName, BigDecimal total) {
		this.partnerName = partnerName;
		this.total = total;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public BigDecimal getTotal() {
		return total;
	}

	@Override
	public int hashCode() {
		return Objects.hash(partnerName, total);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SupplierTurnover other = (SupplierTurnover) obj;
		// Objects.equals on BigDecimal also compares scale, so totals 10.5 and 10.50 stay two
		// separate set entries; a null name or total is allowed and equals another null.
		return Objects.equals(partnerName, other.partnerName) && Objects.equals(total, other.total);
	}

	@Override
	public String toString() {
		return "SupplierTurnover [partnerName=" + partnerName + ", total=" + total + "]";
	}
}
