package ro.selretra.wrappers;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.user.User;

/**
 * One user's row in the employee ranking (StatisticsBean.clasament), ranked by totalPoints.
 */
public class ClasamentEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private User user;
	/** Sales minus acquisitions, without VAT. */
	private BigDecimal profit;
	private int daysWorked;
	/** Points of the transports, penalties included. */
	private int extraPoints;
	/** The negative part of extraPoints, shown apart. */
	private int penaltyPoints;
	private ImmutableList<Operatiune.Recenzie> recenzii;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public BigDecimal getProfit() {
		return profit;
	}

	public void setProfit(BigDecimal profit) {
		this.profit = profit;
	}

	public int getDaysWorked() {
		return daysWorked;
	}

	public void setDaysWorked(int daysWorked) {
		this.daysWorked = daysWorked;
	}

	public int getExtraPoints() {
		return extraPoints;
	}

	public void setExtraPoints(int extraPoints) {
		this.extraPoints = extraPoints;
	}

	public int getPenaltyPoints() {
		return penaltyPoints;
	}

	public void setPenaltyPoints(int penaltyPoints) {
		this.penaltyPoints = penaltyPoints;
	}

	public ImmutableList<Operatiune.Recenzie> getRecenzii() {
		return recenzii;
	}

	public void setRecenzii(ImmutableList<Operatiune.Recenzie> recenzii) {
		this.recenzii = recenzii;
	}

	/**
	 * Profit per day worked (0 without worked days) plus the transport points; penaltyPoints is
	 * not added again, as extraPoints already holds it. E.g. profit 1000 over 4 days and 10 points
	 * give 260.
	 */
	public BigDecimal totalPoints() {
		// A null profit with days worked throws NullPointerException. E.g. profit 1000 over 3 days
		// gives 333.33, at scale 2 and half-even.
		final BigDecimal profitPerDay = daysWorked == 0 ? BigDecimal.ZERO
				: profit.divide(BigDecimal.valueOf(daysWorked), 2, RoundingMode.HALF_EVEN);
		// The result keeps scale 2, e.g. 333.33 plus 10 points gives 343.33.
		return profitPerDay.add(BigDecimal.valueOf(extraPoints));
	}

	@Override
	public String toString() {
		// Calls totalPoints, so it throws in the same cases as totalPoints does.
		return "ClasamentEntry [user=" + user + ", totalPoints=" + totalPoints() + "]";
	}
}
