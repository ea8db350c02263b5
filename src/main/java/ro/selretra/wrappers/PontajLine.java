/*
 * Holds one user's timesheet line, a user plus an immutable map of daily entries under integer
 * keys, and derives day and hour totals from it. Each query streams the map's values, so the map
 * must be set before any of them is called. Worked time is read from each entry's worked hours,
 * while absences are recognised by matching the entry's day type text against a PontajDayType
 * display name. The billable and unbillable totals combine these per-type counts, and equality and
 * hashing use both fields.
 */
package ro.selretra.wrappers;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import ro.selretra.entities.comercial.PontajZilnic;
import ro.selretra.entities.user.User;
import ro.selretra.util.StringUtils;

public class PontajLine implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * String names of the two properties, matching the field names below.
	 */
	public static final String USER_FIELD = "user";
	public static final String PONTAJE_FIELD = "pontajeZilnice";

	private User user;
	private ImmutableMap<Integer, PontajZilnic> pontajeZilnice;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ImmutableMap<Integer, PontajZilnic> getPontajeZilnice() {
		return pontajeZilnice;
	}

	public void setPontajeZilnice(ImmutableMap<Integer, PontajZilnic> pontajeZilnice) {
		this.pontajeZilnice = pontajeZilnice;
	}

	/**
	 * True only when no entry has worked hours and no entry has a non-empty day type, so an empty
	 * map also yields true.
	 */
	public boolean isPontajeEmpty() {
		return pontajeZilnice.values().stream().noneMatch(
				p -> {
					return p.getWorkedHours() != null || !StringUtils.isEmpty(p.getDayType());
				});
	}

	/**
	 * Sorts entries by ascending key and takes the date of the first one; an empty map gives an
	 * empty Optional, and so does a null date, through Optional.map.
	 */
	public Optional<LocalDate> primaZiPontata() {
		return pontajeZilnice.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey))
				.findFirst().map(Map.Entry::getValue).map(PontajZilnic::getDate);
	}

	/**
	 * Same as primaZiPontata but with keys in reverse order, so it takes the date of the entry
	 * with the highest key.
	 */
	public Optional<LocalDate> ultimaZiPontata() {
		return pontajeZilnice.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey, Comparator.reverseOrder()))
				.findFirst().map(Map.Entry::getValue).map(PontajZilnic::getDate);
	}

	/**
	 * Keeps only entries with worked hours above zero, so a day with zero or null hours is not a
	 * worked day.
	 */
	public Stream<PontajZilnic> workedDays() {
		return pontajeZilnice.values().stream()
				.filter(p -> p.getWorkedHours() != null && p.getWorkedHours().intValue() > 0);
	}

	public int totalZileLucrate() {
		return (int) workedDays().count();
	}

	/**
	 * Same worked-hours test as workedDays, narrowed to entries whose date falls on a Saturday; a
	 * null date on such an entry would throw here.
	 */
	public Stream<PontajZilnic> workedSaturdays() {
		return pontajeZilnice.values().stream()
				.filter(p -> p.getWorkedHours() != null && p.getWorkedHours().intValue() > 0)
				.filter(p -> p.getDate().getDayOfWeek() == DayOfWeek.SATURDAY);
	}

	public Stream<PontajZilnic> workedSundays() {
		return pontajeZilnice.values().stream()
				.filter(p -> p.getWorkedHours() != null && p.getWorkedHours().intValue() > 0)
				.filter(p -> p.getDate().getDayOfWeek() == DayOfWeek.SUNDAY);
	}

	/**
	 * Passing 1 turns each per-type total into a day count, e.g. 20 worked days, 2 CONCEDIU_ODIHNA
	 * days and 1 BOALA day give 23.
	 */
	public int totalBillableDays() {
		return totalZileLucrate() + totalCo(1) + totalB(1);
	}

	public int totalUnbillableDays() {
		return totalInv(1) + totalNem(1) + totalCfp(1);
	}

	/**
	 * Worked hours are summed as recorded, and each absence day is valued at oreCalculatePeZi,
	 * e.g. 40 hours, 2 CONCEDIU_ODIHNA days and 1 BOALA day at 8 give 40 + 16 + 8 = 64.
	 */
	public int totalBillableHours(int oreCalculatePeZi) {
		return totalOreLucrate() + totalCo(oreCalculatePeZi) + totalB(oreCalculatePeZi);
	}

	public int totalUnbillableHours(int oreCalculatePeZi) {
		return totalInv(oreCalculatePeZi) + totalNem(oreCalculatePeZi) + totalCfp(oreCalculatePeZi);
	}

	/**
	 * Sums every non-null hour value, including zero, unlike workedDays; e.g. 8, 0, null and 4 sum
	 * to 12, while workedDays counts only 2 entries.
	 */
	public int totalOreLucrate() {
		return pontajeZilnice.values().stream()
				.filter(p -> p.getWorkedHours() != null)
				.mapToInt(p -> p.getWorkedHours())
				.sum();
	}

	/**
	 * Each entry whose day type equals the CONCEDIU_ODIHNA display name adds oreCalculate, so 3
	 * such entries at 8 give 24.
	 */
	public int totalCo(int oreCalculate) {
		return pontajeZilnice.values().stream()
				.filter(p -> StringUtils.globalIsMatch(p.getDayType(), PontajZilnic.PontajDayType.CONCEDIU_ODIHNA.displayName(), StringUtils.TextFilterMethod.EQUALS))
				.mapToInt(p -> oreCalculate)
				.sum();
	}

	public int totalB(int oreCalculate) {
		return pontajeZilnice.values().stream()
				.filter(p -> StringUtils.globalIsMatch(p.getDayType(), PontajZilnic.PontajDayType.BOALA.displayName(), StringUtils.TextFilterMethod.EQUALS))
				.mapToInt(p -> oreCalculate)
				.sum();
	}

	public int totalInv(int oreCalculate) {
		return pontajeZilnice.values().stream()
				.filter(p -> StringUtils.globalIsMatch(p.getDayType(), PontajZilnic.PontajDayType.INVOIT.displayName(), StringUtils.TextFilterMethod.EQUALS))
				.mapToInt(p -> oreCalculate)
				.sum();
	}

	public int totalNem(int oreCalculate) {
		return pontajeZilnice.values().stream()
				.filter(p -> StringUtils.globalIsMatch(p.getDayType(), PontajZilnic.PontajDayType.NEMOTIVAT.displayName(), StringUtils.TextFilterMethod.EQUALS))
				.mapToInt(p -> oreCalculate)
				.sum();
	}

	public int totalCfp(int oreCalculate) {
		return pontajeZilnice.values().stream()
				.filter(p -> StringUtils.globalIsMatch(p.getDayType(), PontajZilnic.PontajDayType.CONCEDIU_FARA_PLATA.displayName(), StringUtils.TextFilterMethod.EQUALS))
				.mapToInt(p -> oreCalculate)
				.sum();
	}

	/**
	 * Combines both fields with the usual 31 multiplier, consistent with equals below.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pontajeZilnice == null) ? 0 : pontajeZilnice.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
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
		PontajLine other = (PontajLine) obj;
		if (pontajeZilnice == null) {
			if (other.pontajeZilnice != null)
				return false;
		} else if (!pontajeZilnice.equals(other.pontajeZilnice))
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}

}
