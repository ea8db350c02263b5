package ro.selretra.wrappers;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDateTime;

import ro.selretra.entities.comercial.Operatiune;

/**
 * Average sales (value with VAT) per day of week and hour of the operation time. The operations
 * cover the last WEEKS weeks (StatisticsBean.salesPerHours), where every day of week occurs WEEKS
 * times, so each (day, hour) sum is divided by WEEKS: 400 sold on Mondays between 10:00 and 10:59
 * over the four weeks gives 100.
 */
public class SalesPerHours implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Weeks covered by the operations the statistics pass in.
	 */
	public static final int WEEKS = 4;

	private final ImmutableTable<DayOfWeek, Integer, BigDecimal> averages;

	/**
	 * An empty list gives no averages, so every day and hour then reads as zero.
	 */
	public static SalesPerHours from(ImmutableList<Operatiune> ops) {
		final Table<DayOfWeek, Integer, BigDecimal> sums = HashBasedTable.create();
		for (Operatiune op : ops) {
			// An operation with a null dataOp throws NullPointerException.
			final LocalDateTime dataOp = op.getDataOp();
			// row() is a live view, so merge writes into sums and adds up sales falling in the
			// same day and hour.
			sums.row(dataOp.getDayOfWeek()).merge(dataOp.getHour(), salesWithVat(op), BigDecimal::add);
		}
		final ImmutableTable.Builder<DayOfWeek, Integer, BigDecimal> averages = ImmutableTable.builder();
		// Only cells with sales get an average; average() supplies zero for the rest.
		sums.cellSet().forEach(cell -> averages.put(cell.getRowKey(), cell.getColumnKey(), weeklyAverage(cell.getValue())));
		return new SalesPerHours(averages.build());
	}

	/**
	 * Sale value with VAT of one operation; a missing part counts as zero.
	 */
	static BigDecimal salesWithVat(Operatiune op) {
		final BigDecimal faraTva = op.getValoareVanzareFaraTVA() == null ? BigDecimal.ZERO : op.getValoareVanzareFaraTVA();
		final BigDecimal tva = op.getValoareVanzareTVA() == null ? BigDecimal.ZERO : op.getValoareVanzareTVA();
		return faraTva.add(tva);
	}

	static BigDecimal weeklyAverage(BigDecimal sum) {
		// Scale 2, half-even, e.g. 100.01 over 4 weeks gives 25.00.
		return sum.divide(BigDecimal.valueOf(WEEKS), 2, RoundingMode.HALF_EVEN);
	}

	private SalesPerHours(ImmutableTable<DayOfWeek, Integer, BigDecimal> averages) {
		this.averages = averages;
	}

	/**
	 * The average for that day and hour (0-23); zero when nothing was sold then.
	 */
	public BigDecimal average(DayOfWeek day, int hour) {
		final BigDecimal average = averages.get(day, hour);
		// An hour outside 0-23 also gives zero rather than throwing.
		return average == null ? BigDecimal.ZERO : average;
	}
}
