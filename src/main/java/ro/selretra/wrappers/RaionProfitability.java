/*
 * Holds one department's aggregated sales and profit under a name, created through the from
 * factory or the nested builder. The builder sums profit and sales pairs through add, or takes
 * them through plain setters, and build hands the totals to from. The wrapper derives a profit
 * ratio and compares by all three fields. displayName shows the name through PresentationUtils,
 * while namestamp and toString give a field dump.
 */
package ro.selretra.wrappers;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

import ro.selretra.base.IPresentable;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;

/**
 * Wrapper adunare de rapoarte de profitabilitate pentru un raion de produse.
 */
public class RaionProfitability implements Serializable, IPresentable {

	private static final long serialVersionUID = 1L;

	/**
	 * String names of the properties, matching the field names below.
	 */
	public static final String NAME_FIELD = "name";
	public static final String TOTAL_SALES_FIELD = "totalSales";
	public static final String TOTAL_PROFIT_FIELD = "totalProfit";

	private String name;
	private BigDecimal totalSales;
	private BigDecimal totalProfit;

	public static RaionProfitability from(String name,
			BigDecimal totalSales, BigDecimal totalProfit) {
		return new RaionProfitability(name, totalSales, totalProfit);
	}

	private RaionProfitability(String name,
			BigDecimal totalSales, BigDecimal totalProfit) {
		this.name = name;
		this.totalSales = totalSales;
		this.totalProfit = totalProfit;
	}

	public String getName() {
		return name;
	}

	public BigDecimal getTotalSales() {
		return totalSales;
	}

	public BigDecimal getTotalProfit() {
		return totalProfit;
	}

	/**
	 * Fraction at 4 decimals, not a percentage, e.g. profit 30 over sales 120 gives 0.2500; zero
	 * sales returns 0 to avoid dividing by zero.
	 */
	public BigDecimal profitPercent() {
		if (NumberUtils.equal(totalSales, BigDecimal.ZERO)) {
			return BigDecimal.ZERO;
		} else {
			return totalProfit.divide(totalSales, 4, RoundingMode.HALF_EVEN);
		}
	}

	@Override
	public String displayName() {
		return PresentationUtils.safeString(name);
	}

	@Override
	public String namestamp() {
		return toString();
	}

	@Override
	public String toString() {
		return "RaionProfitability [name=" + name + ", totalSales=" + totalSales + ", totalProfit=" + totalProfit + "]";
	}

	/**
	 * Hashes all three fields, matching equals; BigDecimal hash and equality depend on scale, so
	 * 1.0 and 1.00 totals make instances unequal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((totalProfit == null) ? 0 : totalProfit.hashCode());
		result = prime * result + ((totalSales == null) ? 0 : totalSales.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RaionProfitability other = (RaionProfitability) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (totalProfit == null) {
			if (other.totalProfit != null)
				return false;
		} else if (!totalProfit.equals(other.totalProfit))
			return false;
		if (totalSales == null) {
			if (other.totalSales != null)
				return false;
		} else if (!totalSales.equals(other.totalSales))
			return false;
		return true;
	}

	/**
	 * Totals start null, so build yields null totals if neither add nor the setters ran.
	 */
	public static class RaionProfitabilityBuilder {

		private String name;
		private BigDecimal totalSales;
		private BigDecimal totalProfit;

		public RaionProfitabilityBuilder(String name) {
			this.name = name;
		}

		/**
		 * A null running total counts as zero on the first call, e.g. add(5, 20) then add(3, 10)
		 * gives profit 8 and sales 30.
		 */
		public RaionProfitabilityBuilder add(BigDecimal profit, BigDecimal sale) {
			totalProfit = Optional.ofNullable(totalProfit).orElse(BigDecimal.ZERO).add(profit);
			totalSales = Optional.ofNullable(totalSales).orElse(BigDecimal.ZERO).add(sale);
			return this;
		}

		public BigDecimal getTotalSales() {
			return totalSales;
		}

		/**
		 * Returns void, unlike add, so it cannot be chained; it overwrites any accumulated sales.
		 */
		public void setTotalSales(BigDecimal totalSales) {
			this.totalSales = totalSales;
		}

		public BigDecimal getTotalProfit() {
			return totalProfit;
		}

		public void setTotalProfit(BigDecimal totalProfit) {
			this.totalProfit = totalProfit;
		}

		public String getName() {
			return name;
		}

		public RaionProfitability build() {
			return RaionProfitability.from(name, totalSales, totalProfit);
		}

	}

}
