package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.persistence.Query;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Set;
import java.util.stream.Stream;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.ListUtils;
import ro.selretra.util.PresentationUtils;

/**
 * Every public method of this bean is restricted to the Super Administrator role; private helpers
 * run only through those methods.
 */
@Stateless
@RolesAllowed("Super Administrator")
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

	/**
	 * Gross profit (sales minus acquisition, without VAT) of outgoing operations on receipts and invoices,
	 * grouped by reception day.
	 */
	private ImmutableMap<LocalDate, BigDecimal> profitBrutBetween_PerDays(
		Company company, LocalDate fromRec, LocalDate toRec, 
		@Nullable Gestiune gestiune, @Nullable User operator
	) {
		StringBuilder sbProfit = new StringBuilder();
		// Each day's value is total sales minus total acquisition, with null amounts counted as
		// zero, so a day with sales 500 and an unvalued acquisition gives 500.
		sbProfit.append("SELECT date_trunc('day',op.accDoc.dataReceptie), COALESCE(SUM(COALESCE(op.valoareVanzareFaraTVA, 0)) - SUM(COALESCE(op.valoareAchizitieFaraTVA, 0)), 0) FROM Operatiune op")
			.append(PresentationUtils.NEWLINE).append("WHERE op.accDoc.dataReceptie >= :qFrom")
			.append(PresentationUtils.NEWLINE).append("AND op.accDoc.dataReceptie <= :qUntil")
			.append(PresentationUtils.NEWLINE).append("AND op.tipOp = :qTipOp")
			.append(PresentationUtils.NEWLINE).append("AND op.company = :qCompany")
			.append(PresentationUtils.NEWLINE).append("AND op.accDoc.doc IN :qDoc")
			.append(PresentationUtils.NEWLINE);
		// The gestiune and operator filters are added only when given, and their parameters must
		// be set under the same conditions, or the query fails on an unbound or unknown parameter.
		if (gestiune!=null) {
			sbProfit.append("AND op.gestiune = :qGestiune")
				.append(PresentationUtils.NEWLINE);
		}
		if (operator!=null) {
			sbProfit.append("AND op.operator = :qOperator")
				.append(PresentationUtils.NEWLINE);
		}
		sbProfit.append("GROUP BY date_trunc('day',op.accDoc.dataReceptie)");
		Query profitQ = em.createQuery(sbProfit.toString());
		profitQ.setParameter("qCompany", company);
		profitQ.setParameter("qFrom", fromRec.atStartOfDay());
		// The upper bound is 23:59:59, so a reception stamped after that second but still on the
		// last day, such as 23:59:59.5, is left out.
		profitQ.setParameter("qUntil", toRec.atTime(23, 59, 59));
		profitQ.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
		profitQ.setParameter("qDoc", ImmutableList.of("BON DE CASA","FACTURA"));
		if (gestiune!=null) {
			profitQ.setParameter("qGestiune", gestiune);
		}
		if (operator!=null) {
			profitQ.setParameter("qOperator", operator);
		}
		Stream<Object[]> resultStream = profitQ.getResultStream();
		// Days with no matching operation are absent from the map rather than mapped to zero;
		// callers must treat a missing day as no profit.
		return resultStream.collect(
			ListUtils.toImmutableMap(
				colArray -> ((Timestamp)colArray[0]).toLocalDateTime().toLocalDate(), 
				colArray -> ((BigDecimal)colArray[1])
			)
		);
	}

	/**
	 * Gross profit of outgoing operations transported by the given cars, grouped by transport day.
	 */
	private ImmutableMap<LocalDate, BigDecimal> teamProfitBrutBetweenTransportDates(
		Company company, LocalDate from, LocalDate to, Set<Masina> masini
	) {
		// Returning early avoids binding an empty collection to the IN clause; an empty car set
		// always yields an empty map.
		if (masini.isEmpty()) {
			return ImmutableMap.of();
		}
		StringBuilder sbProfit = new StringBuilder();
		sbProfit.append("SELECT date_trunc('day',op.accDoc.transportDateTime), COALESCE(SUM(COALESCE(op.valoareVanzareFaraTVA, 0)) - SUM(COALESCE(op.valoareAchizitieFaraTVA, 0)), 0) FROM Operatiune op")
			.append(PresentationUtils.NEWLINE).append("WHERE op.accDoc.transportDateTime >= :qFrom")
			.append(PresentationUtils.NEWLINE).append("AND op.accDoc.transportDateTime <= :qUntil")
			.append(PresentationUtils.NEWLINE).append("AND op.tipOp = :qTipOp")
			.append(PresentationUtils.NEWLINE).append("AND op.company = :qCompany")
			.append(PresentationUtils.NEWLINE).append("AND op.accDoc.masina IN :qMasini")
			.append(PresentationUtils.NEWLINE);
		sbProfit.append("GROUP BY date_trunc('day',op.accDoc.transportDateTime)");
		Query profitQ = em.createQuery(sbProfit.toString());
		profitQ.setParameter("qCompany", company);
		profitQ.setParameter("qFrom", from.atStartOfDay());
		// As above, transports after 23:59:59 on the last day fall outside the range.
		profitQ.setParameter("qUntil", to.atTime(23, 59, 59));
		profitQ.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
		profitQ.setParameter("qMasini", masini);
		Stream<Object[]> resultStream = profitQ.getResultStream();
		return resultStream.collect(
			ListUtils.toImmutableMap(
				colArray -> ((Timestamp)colArray[0]).toLocalDateTime().toLocalDate(), 
				colArray -> ((BigDecimal)colArray[1])
			)
		);
	}

}//end class
