/*
 * Turns three per-month maps into lists that line up with last12Months: from() looks up each
 * listed month in each map, so index i of sales, profit and acquisitions belongs to months.get(i).
 * Instances come only from from(), and their fields never change.
 */
package ro.selretra.wrappers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.time.Month;

/**
 * Chart data for the last 12 months: the month labels, oldest first, and the sales, profit and
 * acquisitions series aligned to them. A month missing from a per-month map counts as 0.
 */
public class LastYearStats implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ImmutableList<Month> months;
	private final ImmutableList<Double> sales;
	private final ImmutableList<Double> profit;
	private final ImmutableList<Double> acquisitions;

	public static LastYearStats from(ImmutableMap<Month, Double> salesPerMonth, ImmutableMap<Month, Double> profitPerMonth,
			ImmutableList<Month> last12Months, ImmutableMap<Month, Double> acquisitionsPerMonth) {
		// The argument order differs: last12Months is the third argument of from() but the first
		// of the constructor.
		return new LastYearStats(last12Months, alignTo(last12Months, salesPerMonth),
				alignTo(last12Months, profitPerMonth), alignTo(last12Months, acquisitionsPerMonth));
	}

	private static ImmutableList<Double> alignTo(ImmutableList<Month> months, ImmutableMap<Month, Double> perMonth) {
		// Gives exactly one value per listed month, in the list's order; e.g. months [NOVEMBER,
		// DECEMBER] with sales {DECEMBER=5.0} give [0.0, 5.0], and map keys that are not in the
		// list are ignored.
		return months.stream()
				.map(month -> perMonth.getOrDefault(month, 0d))
				.collect(ImmutableList.toImmutableList());
	}

	private LastYearStats(ImmutableList<Month> months, ImmutableList<Double> sales, ImmutableList<Double> profit,
			ImmutableList<Double> acquisitions) {
		this.months = months;
		this.sales = sales;
		this.profit = profit;
		this.acquisitions = acquisitions;
	}

	public ImmutableList<Month> getMonths() {
		return months;
	}

	public ImmutableList<Double> getSales() {
		return sales;
	}

	public ImmutableList<Double> getProfit() {
		return profit;
	}

	public ImmutableList<Double> getAcquisitions() {
		return acquisitions;
	}
}
