package ro.selretra.wrappers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.user.User;

/**
 * Average weekly sales (value with VAT) per operator over the last SalesPerHours.WEEKS weeks
 * (StatisticsBean.salesPerOperators), best seller first. Operations without an operator are left
 * out.
 */
public class SalesPerOperators implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ImmutableMap<User, BigDecimal> averages;

	public static SalesPerOperators from(ImmutableList<Operatiune> ops) {
		// One running total per operator; merge adds each operation's value with VAT to what that
		// operator already has.
		final Map<User, BigDecimal> sums = new HashMap<>();
		ops.stream()
				.filter(op -> op.getOperator() != null)
				.forEach(op -> sums.merge(op.getOperator(), SalesPerHours.salesWithVat(op), BigDecimal::add));
		// Sorted by summed total, highest first, before averaging. ImmutableMap keeps this
		// encounter order, which the ordering of getAverages relies on. No operations give an
		// empty map.
		return new SalesPerOperators(sums.entrySet().stream()
				.sorted(Map.Entry.<User, BigDecimal>comparingByValue(Comparator.reverseOrder()))
				.collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, entry -> SalesPerHours.weeklyAverage(entry.getValue()))));
	}

	private SalesPerOperators(ImmutableMap<User, BigDecimal> averages) {
		this.averages = averages;
	}

	/**
	 * Each operator's average weekly sales, in descending order of sales.
	 */
	public ImmutableMap<User, BigDecimal> getAverages() {
		return averages;
	}
}
