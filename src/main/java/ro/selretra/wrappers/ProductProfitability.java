/*
 * Holds one product's aggregated sales figures, keyed by barcode, with its names, unit of measure,
 * sold quantity, total sales and total profit. Values are normally gathered in the nested builder:
 * add and addSoldUoms accumulate totals, the setters overwrite them, and build passes everything
 * to the from factory. The wrapper itself exposes only getters, plus the derived profit ratio,
 * profit per unit and display strings for names. namestamp supplies both displayName and toString.
 */
package ro.selretra.wrappers;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.stream.Collectors;

import ro.selretra.base.IPresentable;
import ro.selretra.util.NumberUtils;

/**
 * Wrapper adunare de rapoarte de profitabilitate pentru un produs.
 */
public class ProductProfitability implements Serializable, IPresentable {

	private static final long serialVersionUID = 1L;

	/**
	 * String names of the properties, matching the field names below.
	 */
	public static final String BARCODE_FIELD = "barcode";
	public static final String NAMES_FIELD = "names";
	public static final String UOM_FIELD = "uom";
	public static final String SOLD_UOMS_FIELD = "soldUoms";
	public static final String TOTAL_PROFIT_FIELD = "totalProfit";
	public static final String TOTAL_SALES_FIELD = "totalSales";

	private String barcode;
	private ImmutableSet<String> names = ImmutableSet.of();
	private String uom;
	private BigDecimal soldUoms;
	private BigDecimal totalSales;
	private BigDecimal totalProfit;

	public static ProductProfitability from(String barcode,
			ImmutableSet<String> names, String uom, BigDecimal soldUoms,
			BigDecimal totalSales, BigDecimal totalProfit) {
		return new ProductProfitability(barcode, names, uom, soldUoms, totalSales, totalProfit);
	}

	/**
	 * Fixed explanatory texts describing how the sales and profit columns are formed.
	 */
	public static String salesHint() {
		return "ValoareVanzareCuTVA";
	}

	public static String profitHint() {
		return "Profit = ValoareVanzareCuTVA - ValoareAchizitieCuTVA";
	}

	private ProductProfitability(String barcode,
			ImmutableSet<String> names, String uom, BigDecimal soldUoms,
			BigDecimal totalSales, BigDecimal totalProfit) {
		this.barcode = barcode;
		this.names = names;
		this.uom = uom;
		this.soldUoms = soldUoms;
		this.totalSales = totalSales;
		this.totalProfit = totalProfit;
	}

	public String getBarcode() {
		return barcode;
	}

	public ImmutableSet<String> getNames() {
		return names;
	}

	public String getUom() {
		return uom;
	}

	public BigDecimal getSoldUoms() {
		return soldUoms;
	}

	public BigDecimal getTotalProfit() {
		return totalProfit;
	}

	public BigDecimal getTotalSales() {
		return totalSales;
	}

	/**
	 * With several names, shows the first in the set's iteration order plus the count of the rest,
	 * e.g. {"A","B","C"} gives "A +2 denumiri"; one name gives itself, and none gives an empty
	 * string.
	 */
	public String namesNicename() {
		if (names.size() > 1) {
			return MessageFormat.format("{0} +{1} denumiri", names.iterator().next(), names.size() - 1);
		} else {
			return names.stream().findFirst().orElse("");
		}
	}

	public String namesHint(String separator) {
		return names.stream().collect(Collectors.joining(separator));
	}

	/**
	 * Returns a fraction, not multiplied by 100, at 4 decimals, e.g. profit 25 over sales 200
	 * gives 0.1250; zero sales returns 0 instead of letting divide throw.
	 */
	public BigDecimal profitPercent() {
		if (NumberUtils.equal(totalSales, BigDecimal.ZERO)) {
			return BigDecimal.ZERO;
		} else {
			return totalProfit.divide(totalSales, 4, RoundingMode.HALF_EVEN);
		}
	}

	/**
	 * Profit per sold unit at 2 decimals, e.g. 25 over 3 gives 8.33; zero quantity returns 0
	 * instead of dividing.
	 */
	public BigDecimal profitPerUom() {
		if (NumberUtils.equal(soldUoms, BigDecimal.ZERO)) {
			return BigDecimal.ZERO;
		} else {
			return totalProfit.divide(soldUoms, 2, RoundingMode.HALF_EVEN);
		}
	}

	@Override
	public String namestamp() {
		return MessageFormat.format("{0} totalSales: {1}, totalProfit: {2}",
				barcode, totalSales, totalProfit);
	}

	@Override
	public String displayName() {
		return namestamp();
	}

	@Override
	public String toString() {
		return namestamp();
	}

	/**
	 * The totals start as null and stay null in the built object if nothing is added or set; names
	 * start as an empty set.
	 */
	public static class ProductProfitabilityBuilder {

		private String barcode;
		private ImmutableSet<String> names = ImmutableSet.of();
		private String uom;
		private BigDecimal soldUoms;
		private BigDecimal totalSales;
		private BigDecimal totalProfit;

		public ProductProfitabilityBuilder(String barcode) {
			this.barcode = barcode;
		}

		public ProductProfitabilityBuilder addSoldUoms(BigDecimal soldUoms) {
			// A null running quantity is treated as zero on the first call, so adding 2 and then 3
			// gives 5.
			this.soldUoms = Optional.ofNullable(this.soldUoms).orElse(BigDecimal.ZERO).add(soldUoms);
			return this;
		}

		/**
		 * Accumulates both totals in one call, e.g. add(5, 20) then add(3, 10) leaves profit 8 and
		 * sales 30.
		 */
		public ProductProfitabilityBuilder add(BigDecimal profit, BigDecimal sale) {
			totalProfit = Optional.ofNullable(totalProfit).orElse(BigDecimal.ZERO).add(profit);
			totalSales = Optional.ofNullable(totalSales).orElse(BigDecimal.ZERO).add(sale);
			return this;
		}

		public String getBarcode() {
			return barcode;
		}

		public ImmutableSet<String> getNames() {
			return names;
		}

		public String getUom() {
			return uom;
		}

		public BigDecimal getSoldUoms() {
			return soldUoms;
		}

		public BigDecimal getTotalProfit() {
			return totalProfit;
		}

		public BigDecimal getTotalSales() {
			return totalSales;
		}

		public ProductProfitabilityBuilder setNames(ImmutableSet<String> names) {
			this.names = names;
			return this;
		}

		public ProductProfitabilityBuilder setUom(String uom) {
			this.uom = uom;
			return this;
		}

		/**
		 * Replaces any quantity accumulated through addSoldUoms rather than adding to it.
		 */
		public ProductProfitabilityBuilder setSoldUoms(BigDecimal soldUoms) {
			this.soldUoms = soldUoms;
			return this;
		}

		public ProductProfitabilityBuilder setTotalProfit(BigDecimal totalProfit) {
			this.totalProfit = totalProfit;
			return this;
		}

		public ProductProfitabilityBuilder setTotalSales(BigDecimal totalSales) {
			this.totalSales = totalSales;
			return this;
		}

		public ProductProfitability build() {
			return ProductProfitability.from(barcode, names, uom, soldUoms, totalSales, totalProfit);
		}

	}

}
