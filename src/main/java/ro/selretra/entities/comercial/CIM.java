/*
 * JPA entity holding one user's salary terms as nullable BigDecimal fields next to a
 * database-generated id. Apart from the user link, every field is a plain accessor with no
 * validation, so null means unset and each reader has to handle it. Identity follows the database
 * id alone: equals and hashCode ignore the terms, while namestamp and displayName supply the
 * IPresentable texts.
 */
package ro.selretra.entities.comercial;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import ro.selretra.base.IPresentable;
import ro.selretra.entities.user.User;

/**
 * A user's employment contract (contract individual de munca): the salary terms the monthly salary
 * sheet is computed from. Each ...Threshold/...ProfitBrutPercent triple is a profit bonus (company,
 * gestiune, team of cars, individual); a missing month threshold counts as zero.
 */
@Entity
public class CIM implements Serializable, IPresentable {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the database on insert through an identity column, so it stays null until the
	 * contract is persisted, and equals depends on that.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * One contract per user; deleting the user deletes it.
	 */
	@OneToOne
	@JoinColumn(name = "user_id", unique = true,
			foreignKey = @ForeignKey(foreignKeyDefinition = "FOREIGN KEY (user_id) REFERENCES user_schema.users ON DELETE CASCADE"))
	private User user;

	/**
	 * Every money and rate column from here on has precision 19 and scale 4, so a stored value
	 * keeps at most four decimals.
	 */
	@Column(precision = 19, scale = 4)
	private BigDecimal normaOreSapt;

	@Column(precision = 19, scale = 4)
	private BigDecimal baseMonthSalary;

	@Column(precision = 19, scale = 4)
	private BigDecimal baseHourSalary;

	@Column(precision = 19, scale = 4)
	private BigDecimal saturdayExtraPercent;

	@Column(precision = 19, scale = 4)
	private BigDecimal sundayExtraPercent;

	@Column(precision = 19, scale = 4)
	private BigDecimal globalDayThreshold;

	@Column(precision = 19, scale = 4)
	private BigDecimal globalMonthThreshold;

	@Column(precision = 19, scale = 4)
	private BigDecimal globalProfitBrutPercent;

	@Column(precision = 19, scale = 4)
	private BigDecimal gestiuneDayThreshold;

	@Column(precision = 19, scale = 4)
	private BigDecimal gestiuneMonthThreshold;

	@Column(precision = 19, scale = 4)
	private BigDecimal gestiuneProfitBrutPercent;

	@Column(precision = 19, scale = 4)
	private BigDecimal teamDayThreshold;

	@Column(precision = 19, scale = 4)
	private BigDecimal teamMonthThreshold;

	@Column(precision = 19, scale = 4)
	private BigDecimal teamProfitBrutPercent;

	@Column(precision = 19, scale = 4)
	private BigDecimal individualDayThreshold;

	@Column(precision = 19, scale = 4)
	private BigDecimal individualMonthThreshold;

	@Column(precision = 19, scale = 4)
	private BigDecimal individualProfitBrutPercent;

	@Column(precision = 19, scale = 4)
	private BigDecimal tichetMasaValue;

	public Long getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	/**
	 * The join column is unique, so linking a user who already has a contract breaks the
	 * constraint when the change is flushed.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	public BigDecimal getNormaOreSapt() {
		return normaOreSapt;
	}

	public void setNormaOreSapt(BigDecimal normaOreSapt) {
		this.normaOreSapt = normaOreSapt;
	}

	public BigDecimal getBaseMonthSalary() {
		return baseMonthSalary;
	}

	public void setBaseMonthSalary(BigDecimal baseMonthSalary) {
		this.baseMonthSalary = baseMonthSalary;
	}

	public BigDecimal getBaseHourSalary() {
		return baseHourSalary;
	}

	public void setBaseHourSalary(BigDecimal baseHourSalary) {
		this.baseHourSalary = baseHourSalary;
	}

	public BigDecimal getSaturdayExtraPercent() {
		return saturdayExtraPercent;
	}

	public void setSaturdayExtraPercent(BigDecimal saturdayExtraPercent) {
		this.saturdayExtraPercent = saturdayExtraPercent;
	}

	public BigDecimal getSundayExtraPercent() {
		return sundayExtraPercent;
	}

	public void setSundayExtraPercent(BigDecimal sundayExtraPercent) {
		this.sundayExtraPercent = sundayExtraPercent;
	}

	public BigDecimal getGlobalDayThreshold() {
		return globalDayThreshold;
	}

	public void setGlobalDayThreshold(BigDecimal globalDayThreshold) {
		this.globalDayThreshold = globalDayThreshold;
	}

	public BigDecimal getGlobalMonthThreshold() {
		return globalMonthThreshold;
	}

	public void setGlobalMonthThreshold(BigDecimal globalMonthThreshold) {
		this.globalMonthThreshold = globalMonthThreshold;
	}

	public BigDecimal getGlobalProfitBrutPercent() {
		return globalProfitBrutPercent;
	}

	public void setGlobalProfitBrutPercent(BigDecimal globalProfitBrutPercent) {
		this.globalProfitBrutPercent = globalProfitBrutPercent;
	}

	public BigDecimal getGestiuneDayThreshold() {
		return gestiuneDayThreshold;
	}

	public void setGestiuneDayThreshold(BigDecimal gestiuneDayThreshold) {
		this.gestiuneDayThreshold = gestiuneDayThreshold;
	}

	public BigDecimal getGestiuneMonthThreshold() {
		return gestiuneMonthThreshold;
	}

	public void setGestiuneMonthThreshold(BigDecimal gestiuneMonthThreshold) {
		this.gestiuneMonthThreshold = gestiuneMonthThreshold;
	}

	public BigDecimal getGestiuneProfitBrutPercent() {
		return gestiuneProfitBrutPercent;
	}

	public void setGestiuneProfitBrutPercent(BigDecimal gestiuneProfitBrutPercent) {
		this.gestiuneProfitBrutPercent = gestiuneProfitBrutPercent;
	}

	public BigDecimal getTeamDayThreshold() {
		return teamDayThreshold;
	}

	public void setTeamDayThreshold(BigDecimal teamDayThreshold) {
		this.teamDayThreshold = teamDayThreshold;
	}

	public BigDecimal getTeamMonthThreshold() {
		return teamMonthThreshold;
	}

	public void setTeamMonthThreshold(BigDecimal teamMonthThreshold) {
		this.teamMonthThreshold = teamMonthThreshold;
	}

	public BigDecimal getTeamProfitBrutPercent() {
		return teamProfitBrutPercent;
	}

	public void setTeamProfitBrutPercent(BigDecimal teamProfitBrutPercent) {
		this.teamProfitBrutPercent = teamProfitBrutPercent;
	}

	public BigDecimal getIndividualDayThreshold() {
		return individualDayThreshold;
	}

	public void setIndividualDayThreshold(BigDecimal individualDayThreshold) {
		this.individualDayThreshold = individualDayThreshold;
	}

	public BigDecimal getIndividualMonthThreshold() {
		return individualMonthThreshold;
	}

	public void setIndividualMonthThreshold(BigDecimal individualMonthThreshold) {
		this.individualMonthThreshold = individualMonthThreshold;
	}

	public BigDecimal getIndividualProfitBrutPercent() {
		return individualProfitBrutPercent;
	}

	public void setIndividualProfitBrutPercent(BigDecimal individualProfitBrutPercent) {
		this.individualProfitBrutPercent = individualProfitBrutPercent;
	}

	public BigDecimal getTichetMasaValue() {
		return tichetMasaValue;
	}

	public void setTichetMasaValue(BigDecimal tichetMasaValue) {
		this.tichetMasaValue = tichetMasaValue;
	}

	/**
	 * Every term as text; audit events compare two of these to show a change.
	 */
	@Override
	public String namestamp() {
		// Reuses toString, which leaves the user out, so two snapshots of the same contract differ
		// only where a term or the id changed.
		return toString();
	}

	@Override
	public String displayName() {
		// A contract without a user gives "CIM " with a trailing space.
		return "CIM " + (user == null ? "" : user.getName());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CIM)) {
			return false;
		}
		// An unsaved contract (null id) equals only itself, so two new contracts with identical
		// terms stay distinct; instanceof also lets a subclass instance match on id.
		return getId() != null && getId().equals(((CIM) obj).getId());
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null id, so every unsaved contract hashes alike. The hash
		// changes once persist assigns the id, so put a contract into a hash-based collection only
		// after it has been saved.
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		// Lists the id and every term in a fixed order but not the user. Since namestamp returns
		// this text, a term added here also shows up when audit events compare two snapshots.
		return "CIM [id=" + id
				+ ", normaOreSapt=" + normaOreSapt
				+ ", baseMonthSalary=" + baseMonthSalary
				+ ", baseHourSalary=" + baseHourSalary
				+ ", saturdayExtraPercent=" + saturdayExtraPercent
				+ ", sundayExtraPercent=" + sundayExtraPercent
				+ ", globalDayThreshold=" + globalDayThreshold
				+ ", globalMonthThreshold=" + globalMonthThreshold
				+ ", globalProfitBrutPercent=" + globalProfitBrutPercent
				+ ", gestiuneDayThreshold=" + gestiuneDayThreshold
				+ ", gestiuneMonthThreshold=" + gestiuneMonthThreshold
				+ ", gestiuneProfitBrutPercent=" + gestiuneProfitBrutPercent
				+ ", teamDayThreshold=" + teamDayThreshold
				+ ", teamMonthThreshold=" + teamMonthThreshold
				+ ", teamProfitBrutPercent=" + teamProfitBrutPercent
				+ ", individualDayThreshold=" + individualDayThreshold
				+ ", individualMonthThreshold=" + individualMonthThreshold
				+ ", individualProfitBrutPercent=" + individualProfitBrutPercent
				+ ", tichetMasaValue=" + tichetMasaValue + "]";
	}
}
