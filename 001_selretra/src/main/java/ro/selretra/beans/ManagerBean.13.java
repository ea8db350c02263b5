package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.CIM;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.PontajZilnic;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.wrappers.RulajPartener;

/**
 * Stateless bean whose methods are open only to callers in the "Super Administrator" role.
 */
@Stateless
@RolesAllowed("Super Administrator")
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public ImmutableList<AccountingDocument> calculateSalarii(Gestiune gest, LocalDate month) {
		User loggedUser = loginBean.loggedUser();
		Company company = loggedUser.getSelectedCompany();

		// A null gest is allowed. In that case each user's own selected gestiune is used for the
		// gestiune profit and for the created lines.
		if (gest != null && !gest.getCompany().equals(company)) {
			throw new UnsupportedOperationException("Gestiunea selectata nu face parte din compania: " + company.displayName());
		}

		Optional<Gestiune> selGest = Optional.ofNullable(gest);
		
		return usersBean.pontaje(gest, month).stream()
			.filter(pl -> !pl.isPontajeEmpty())
			.map(pLine -> {
				// Loads the user through em instead of using the instance held by the pontaj line,
				// so that user.getMasini() and user.getSelectedGestiune() are read from the
				// managed entity.
				User user = em.find(User.class, pLine.getUser().getId());
	
				// search the cim for the given user
				CIM cim = usersBean.cimForUser(user.getId());
				
				// search the partner for the current company and the given user
				Partner userPartner = partnerForUser(company, user);
	
				// the accounting doc for the salar in the given month
				AccountingDocument salarAccDoc = salarOfMonth(month, userPartner);
				
				// load the lazy prop
				salarAccDoc.getOperatiuni().iterator().hasNext();
	
				// Only the year and month of the month argument matter. Any day in the month gives
				// the same bounds, e.g. 2024-02-15 gives 02-01 to 02-29.
				LocalDate startOfMonth = month.withDayOfMonth(1);
				LocalDate endOfMonth = month.withDayOfMonth(month.lengthOfMonth());
				
				// A user without a CIM still gets the salary document back, but no lines are added
				// to it and no incasare is created.
				if (cim == null) {
					return salarAccDoc;
				}
				
				// ------------------------------------------------------------------------------
				// calculate all the values that are necessary for generating a salarAccDoc
				
				
				// norma ora pe zi
				BigDecimal normaOreZi = NumberUtils.divide(cim.getNormaOreSapt(), new BigDecimal("5"), 12, RoundingMode.HALF_EVEN);
	
				// values in days
				ImmutableList<LocalDate> workedDays = pLine.workedDays()
					.map(PontajZilnic::getDate)
					.collect(ListUtils.toImmutableList());

								
				Optional<LocalDate> primaZiPontata = pLine.primaZiPontata();
				BigDecimal unbillableHead = BigDecimal.ZERO;
				BigDecimal headBusinessDays = BigDecimal.ZERO;
				if (primaZiPontata.isPresent()) {
					// Business days from the start of the month up to the first pontaj day are
					// counted as unbillable. With 40 hours a week, normaOreZi is 8, so 3 such days
					// add 24 unbillable hours.
					headBusinessDays = new BigDecimal(LocalDateUtils.businessDaysBetween(startOfMonth, primaZiPontata.get(), Optional.empty()).size());
					unbillableHead = NumberUtils.multiply(normaOreZi, headBusinessDays);
				}
	
				Optional<LocalDate> ultimaZiPontata = pLine.ultimaZiPontata();
				BigDecimal unbillableTail = BigDecimal.ZERO;
				BigDecimal tailBusinessDays = BigDecimal.ZERO;
				if (ultimaZiPontata.isPresent()) {
					// The same rule applies to the tail, from the last pontaj day to the end of
					// the month. Both counts are zero when the line has no pontaj days.
					tailBusinessDays = new BigDecimal(LocalDateUtils.businessDaysBetween(ultimaZiPontata.get(), endOfMonth, Optional.empty()).size());
					unbillableTail = NumberUtils.multiply(normaOreZi, tailBusinessDays);
				}
				
				// totalBusinessDays = head + tail + unbillable + billable days. It scales every
				// daily profit threshold below.
				BigDecimal unbillableDays = NumberUtils.add(headBusinessDays, tailBusinessDays, new BigDecimal(pLine.totalUnbillableDays()));
				BigDecimal billableDays = new BigDecimal(pLine.totalBillableDays());
				BigDecimal totalBusinessDays = NumberUtils.add(unbillableDays, billableDays);
				
				
				// values in hours
				BigDecimal unbillableHours = NumberUtils.add(unbillableHead, unbillableTail, new BigDecimal(pLine.totalUnbillableHours(normaOreZi.intValue())));
				// intValue() truncates the daily norm. For 37.5 hours a week the norm is 7.5, but
				// 7 is passed on to the hour totals.
				BigDecimal billableHours = new BigDecimal(pLine.totalBillableHours(normaOreZi.intValue()));
				BigDecimal totalBusinessHours = NumberUtils.add(unbillableHours, billableHours);
	
				// values in money
				BigDecimal baseHourSalary_MonthlyRate = NumberUtils.divide(cim.getBaseMonthSalary(), totalBusinessHours, 12, RoundingMode.HALF_EVEN);
				// Hourly value of the monthly salary = base month salary / all business hours. The
				// realized salary pays that value for billable hours only and is rounded to whole
				// units. For example, 4000 / 160 = 25, and 25 * 120 billable hours = 3000.
				BigDecimal salarRealizat_MonthlyRate = NumberUtils.multiply(baseHourSalary_MonthlyRate, billableHours).setScale(0, RoundingMode.HALF_EVEN);
				// The hourly-contract salary uses the same billable hours, priced at the CIM
				// hourly rate. Both salaries are computed, and each one produces lines only when
				// it is above zero.
				BigDecimal salarRealizat_HourlyRate = NumberUtils.multiply(cim.getBaseHourSalary(), new BigDecimal(pLine.totalBillableHours(normaOreZi.intValue()))).setScale(0, RoundingMode.HALF_EVEN);
	
				// Worked hours are truncated to whole hours per day before pricing. The extra
				// percent from the CIM is applied as stored. With no worked Saturdays the result
				// is zero.
				BigDecimal saturdayExtra_MonthlyRate = pLine.workedSaturdays()
					.map(pz -> new BigDecimal(pz.getWorkedHours().intValue()))
					.map(totalHours -> NumberUtils.multiply(baseHourSalary_MonthlyRate, totalHours))
					.map(baseSalary -> NumberUtils.multiply(baseSalary, cim.getSaturdayExtraPercent()))
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
				BigDecimal saturdayExtra_HourlyRate = pLine.workedSaturdays()
					.map(pz -> new BigDecimal(pz.getWorkedHours().intValue()))
					.map(totalHours -> NumberUtils.multiply(cim.getBaseHourSalary(), totalHours))
					.map(baseSalary -> NumberUtils.multiply(baseSalary, cim.getSaturdayExtraPercent()))
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				// Same calculation as for Saturdays, using the Sunday percent.
				BigDecimal sundayExtra_MonthlyRate = pLine.workedSundays()
					.map(pz -> new BigDecimal(pz.getWorkedHours().intValue()))
					.map(totalHours -> NumberUtils.multiply(baseHourSalary_MonthlyRate, totalHours))
					.map(baseSalary -> NumberUtils.multiply(baseSalary, cim.getSundayExtraPercent()))
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
				BigDecimal sundayExtra_HourlyRate = pLine.workedSundays()
					.map(pz -> new BigDecimal(pz.getWorkedHours().intValue()))
					.map(totalHours -> NumberUtils.multiply(cim.getBaseHourSalary(), totalHours))
					.map(baseSalary -> NumberUtils.multiply(baseSalary, cim.getSundayExtraPercent()))
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				// Only profit from days the user actually worked counts toward the company bonus.
				ImmutableMap<LocalDate, BigDecimal> profitPerDays_Global = profitBrutBetween_PerDays(company, startOfMonth, endOfMonth, null, null)
					.entrySet().stream()
					// keep the profit for only the working days
					.filter(entry -> workedDays.contains(entry.getKey()))
					.collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
				
				BigDecimal profit_Global = profitPerDays_Global.values().stream()
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				// The threshold is the larger of the daily threshold times the business days and
				// the monthly threshold, where a null monthly threshold is taken as zero. For
				// example, max(100 * 22, 3000) = 3000. A profit of 5000 leaves 2000 over the
				// threshold, and that amount is multiplied by the percent.
				BigDecimal totalDayThreshold_Global = NumberUtils.multiply(cim.getGlobalDayThreshold(), totalBusinessDays);
				BigDecimal maxThreshold_Global = totalDayThreshold_Global.max(NumberUtils.nullsafe(cim.getGlobalMonthThreshold()));
	
				// Clamped at zero, so a profit below the threshold never gives a negative bonus.
				BigDecimal profitOverThreshold_Global = NumberUtils.subtract(profit_Global, maxThreshold_Global)
					.max(BigDecimal.ZERO);
				
				BigDecimal totalBonus_Global = NumberUtils.multiply(profitOverThreshold_Global, cim.getGlobalProfitBrutPercent())
					.setScale(0, RoundingMode.HALF_EVEN);
	
				
				Gestiune userGest = user.getSelectedGestiune();
				
				// Thrown even when an explicit gest was passed. This aborts and rolls back the
				// whole batch.
				if (!userGest.getCompany().equals(company)) {
					throw new UnsupportedOperationException("Utilizatorul " + user.displayName() + " are selectata o gestiune din compania " + userGest.getCompany().displayName());
				}
				
				// Gestiune profit comes from the passed gest or, when it is null, from the user's
				// selected gestiune.
				ImmutableMap<LocalDate, BigDecimal> profitPerDays_Gestiune = profitBrutBetween_PerDays(company, startOfMonth, endOfMonth, selGest.orElse(userGest), null)
					.entrySet().stream()
					// keep the profit for only the working days
					.filter(entry -> workedDays.contains(entry.getKey()))
					.collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
				
				BigDecimal profit_Gestiune = profitPerDays_Gestiune.values().stream()
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				BigDecimal totalDayThreshold_Gestiune = NumberUtils.multiply(cim.getGestiuneDayThreshold(), totalBusinessDays);
				BigDecimal maxThreshold_Gestiune = totalDayThreshold_Gestiune.max(NumberUtils.nullsafe(cim.getGestiuneMonthThreshold()));
	
				BigDecimal profitOverThreshold_Gestiune = NumberUtils.subtract(profit_Gestiune, maxThreshold_Gestiune)
					.max(BigDecimal.ZERO);
	
				BigDecimal totalBonus_Gestiune = NumberUtils.multiply(profitOverThreshold_Gestiune, cim.getGestiuneProfitBrutPercent())
					.setScale(0, RoundingMode.HALF_EVEN);
				
				
				
				// Team profit is taken from transports of the user's masini, again filtered to the
				// days the user worked.
				ImmutableMap<LocalDate, BigDecimal> profitPerDays_Team = teamProfitBrutBetweenTransportDates(company, startOfMonth, endOfMonth, user.getMasini())
					.entrySet().stream()
					// keep the profit for only the working days
					.filter(entry -> workedDays.contains(entry.getKey()))
					.collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
				
				BigDecimal profit_Team = profitPerDays_Team.values().stream()
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				BigDecimal totalDayThreshold_Team = NumberUtils.multiply(cim.getTeamDayThreshold(), totalBusinessDays);
				BigDecimal maxThreshold_Team = totalDayThreshold_Team.max(NumberUtils.nullsafe(cim.getTeamMonthThreshold()));
	
				BigDecimal profitOverThreshold_Team = NumberUtils.subtract(profit_Team, maxThreshold_Team)
					.max(BigDecimal.ZERO);
				
				BigDecimal totalBonus_Team = NumberUtils.multiply(profitOverThreshold_Team, cim.getTeamProfitBrutPercent())
					.setScale(0, RoundingMode.HALF_EVEN);
	
				
				
				// Unlike the other three profits, the individual profit is not filtered to worked
				// days. It covers the whole month.
				ImmutableMap<LocalDate, BigDecimal> profitPerDays_Individual = profitBrutBetween_PerDays(company, startOfMonth, endOfMonth, null, user);
				
				BigDecimal profit_Individual = profitPerDays_Individual.values().stream()
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				BigDecimal totalDayThreshold_Individual = NumberUtils.multiply(cim.getIndividualDayThreshold(), totalBusinessDays);
				BigDecimal maxThreshold_Individual = totalDayThreshold_Individual.max(NumberUtils.nullsafe(cim.getIndividualMonthThreshold()));
	
				BigDecimal profitOverThreshold_Individual = NumberUtils.subtract(profit_Individual, maxThreshold_Individual)
					.max(BigDecimal.ZERO);
			
				BigDecimal totalBonus_Individual = NumberUtils.multiply(profitOverThreshold_Individual, cim.getIndividualProfitBrutPercent())
					.setScale(0, RoundingMode.HALF_EVEN);
			
				
				
				BigDecimal deIncasat = BigDecimal.ZERO;
				// get the debts
				InvocationResult customerResult = customerDebtDocs(userPartner);
				if (customerResult.statusOk()) {
					ImmutableList<AccountingDocument> vanzareDocs = customerResult.extra("accounting_doc_key");
					ImmutableList<RulajPartener> unpaidPartners = customerResult.extra("partner_rulaj_key");
	
					// With no unpaid-partner list, the amount comes from the first sale document's
					// rulaj, or zero if there is no document.
					if (unpaidPartners.isEmpty()) {
						deIncasat = vanzareDocs.stream()
							.map(accDoc -> accDoc.getRulajPartener().getDeIncasat())
							.findFirst()
							.orElse(BigDecimal.ZERO);
					} else {
						// search the rulajPartener for the given partner
						deIncasat = unpaidPartners.stream()
							.filter(p -> p.getId() == userPartner.getId())
							.map(RulajPartener::getDeIncasat)
							.findFirst()
							.orElse(BigDecimal.ZERO);
					}
				}
				
				// The deduction is capped at the realized salary for each contract type, and the
				// larger of the two caps is kept. For example, a debt of 500 with a monthly salary
				// of 3000 and an hourly salary of 0 gives 500. A debt of 5000 in the same case
				// gives 3000.
				BigDecimal maxDeIncasat_MonthlyRate = deIncasat.min(salarRealizat_MonthlyRate);
				BigDecimal maxDeIncasat_HourlyRate = deIncasat.min(salarRealizat_HourlyRate);
				BigDecimal retrasPentruProduse = maxDeIncasat_MonthlyRate.max(maxDeIncasat_HourlyRate);
			
				// The incasare is created before any salary line is written. A canceled result
				// throws, which rolls back everything done so far.
				if (NumberUtils.greaterThan(retrasPentruProduse, BigDecimal.ZERO)) {
					InvocationResult incResult = incasareByDriver(retrasPentruProduse, userPartner.getId(), null);
					
					if (incResult.statusCanceled()) {
						throw new UnsupportedOperationException("Eroare aparuta la crearea incasarii pentru produsele cumparate de angajat: " + incResult.toTextDescriptionWithCode());
					}
				}
				
			
				
				
				
				
				
				// -----------------------------------------------------------------------------
				// create the operations
				
				// salar for given month
				if (NumberUtils.greaterThan(salarRealizat_MonthlyRate, BigDecimal.ZERO)) {
					// The base-salary line has quantity 0 and records the contract amount next to
					// the realized line, which has quantity 1.
					Operatiune opIncadrare_Monthly = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Salar incadrare", BigDecimal.ZERO, cim.getBaseMonthSalary());
					salarAccDoc.getOperatiuni().add(opIncadrare_Monthly);
					opIncadrare_Monthly.setAccDoc(salarAccDoc);
					em.persist(opIncadrare_Monthly);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, opIncadrare_Monthly));
					
					// the realized salary by the employee
					Operatiune opRealizat_Monthly = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Salar realizat", BigDecimal.ONE, salarRealizat_MonthlyRate);
					salarAccDoc.getOperatiuni().add(opRealizat_Monthly);
					opRealizat_Monthly.setAccDoc(salarAccDoc);
					em.persist(opRealizat_Monthly);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, opRealizat_Monthly));
				}
				
				// salar for given hours
				if (NumberUtils.greaterThan(salarRealizat_HourlyRate, BigDecimal.ZERO)) {
					// The hourly contract gets the same pair of lines, using the CIM hourly rate
					// as the base.
					Operatiune opIncadrare_Hourly = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Salar incadrare/ora", BigDecimal.ZERO, cim.getBaseHourSalary());
					salarAccDoc.getOperatiuni().add(opIncadrare_Hourly);
					opIncadrare_Hourly.setAccDoc(salarAccDoc);
					em.persist(opIncadrare_Hourly);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, opIncadrare_Hourly));
					
					// the realized salary by the employee
					Operatiune opRealizat_Hourly = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Salar realizat", BigDecimal.ONE, salarRealizat_HourlyRate);
					salarAccDoc.getOperatiuni().add(opRealizat_Hourly);
					opRealizat_Hourly.setAccDoc(salarAccDoc);
					em.persist(opRealizat_Hourly);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, opRealizat_Hourly));
				}
		
				
				// bonus saturdays 
				if (NumberUtils.greaterThan(saturdayExtra_MonthlyRate, BigDecimal.ZERO)) {
					// The label counts the worked Saturdays, while the amount is based on hours.
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus " + pLine.workedSaturdays().count() + " sambete lucrate", BigDecimal.ONE, saturdayExtra_MonthlyRate);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				 
				// The monthly-rate and hourly-rate Saturday bonuses become separate lines with the
				// same label when both are positive.
				if (NumberUtils.greaterThan(saturdayExtra_HourlyRate, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus " + pLine.workedSaturdays().count() + " sambete lucrate", BigDecimal.ONE, saturdayExtra_HourlyRate);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}

				
				// bonus sundays
				if (NumberUtils.greaterThan(sundayExtra_MonthlyRate, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus " + pLine.workedSundays().count() + " duminici lucrate", BigDecimal.ONE, sundayExtra_MonthlyRate);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				
				// The monthly-rate and hourly-rate Sunday bonuses also become separate lines with
				// the same label when both are positive.
				if (NumberUtils.greaterThan(sundayExtra_HourlyRate, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus " + pLine.workedSundays().count() + " duminici lucrate", BigDecimal.ONE, sundayExtra_HourlyRate);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				
				 
				// profit bonuses
				if (NumberUtils.greaterThan(totalBonus_Global, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus profit companie", BigDecimal.ONE, totalBonus_Global);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				
				if (NumberUtils.greaterThan(totalBonus_Gestiune, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus profit gestiune", BigDecimal.ONE, totalBonus_Gestiune);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				
				if (NumberUtils.greaterThan(totalBonus_Team, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus profit echipa", BigDecimal.ONE, totalBonus_Team);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}

				if (NumberUtils.greaterThan(totalBonus_Individual, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus profit", BigDecimal.ONE, totalBonus_Individual);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}

				
				// deduct the products bought by the employee
				if (NumberUtils.greaterThan(retrasPentruProduse, BigDecimal.ZERO)) {
					// The amount is negated so that the already-collected product debt reduces the
					// salary document.
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Produse cumparate", BigDecimal.ONE, retrasPentruProduse.negate());
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				
				// The document is returned even when every amount was zero and no line was added.
				return salarAccDoc;
			})
			.collect(ListUtils.toImmutableList());
	}

}
