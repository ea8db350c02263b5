package ro.selretra.entities.comercial;

import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;

import ro.selretra.base.IPresentableEnum;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;

/**
 * One day of a user's timesheet: the hours worked, or the kind of absence. The absence is stored
 * as the display text of a PontajDayType ("CO", "B", ...), which PontajLine matches on.
 */
@Entity
public class PontajZilnic implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kinds of absence: CO (holiday) and B (sick leave) are paid, INV (leave of absence), NEM
	 * (unexcused) and CFP (unpaid holiday) are not.
	 */
	public static enum PontajDayType implements IPresentableEnum {
		/**
		 * The texts, not the constant names, are what dayType holds. Changing a text leaves stored
		 * days that carry the old text unmatched.
		 */
		CONCEDIU_ODIHNA("CO"),
		BOALA("B"),
		INVOIT("INV"),
		NEMOTIVAT("NEM"),
		CONCEDIU_FARA_PLATA("CFP");

		private final String text;

		private PontajDayType(final String text) {
			this.text = text;
		}

		@Override
		public String namestamp() {
			// The constant name (e.g. CONCEDIU_ODIHNA), not the text stored in dayType.
			return name();
		}

		@Override
		public String displayName() {
			return text;
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Company company;

	/**
	 * Deleting the user deletes his timesheet.
	 */
	@ManyToOne
	@JoinColumn(foreignKey = @ForeignKey(foreignKeyDefinition = "FOREIGN KEY (user_id) REFERENCES user_schema.users ON DELETE CASCADE"))
	private User user;

	private LocalDate date;

	/**
	 * Whole hours only; a fraction of an hour cannot be recorded.
	 */
	private Integer workedHours;

	/**
	 * Plain text rather than an enum column, so any string is accepted. Only the texts of
	 * PontajDayType match an absence kind.
	 */
	private String dayType;

	public Long getId() {
		return id;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public LocalDate getDate() {
		return date;
	}

	public void setDate(LocalDate date) {
		this.date = date;
	}

	public Integer getWorkedHours() {
		return workedHours;
	}

	public void setWorkedHours(Integer workedHours) {
		this.workedHours = workedHours;
	}

	public String getDayType() {
		return dayType;
	}

	public void setDayType(String dayType) {
		this.dayType = dayType;
	}

	/**
	 * Equal by id; unsaved entries (the empty days of a month grid) are equal only to themselves.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PontajZilnic)) {
			return false;
		}
		return getId() != null && getId().equals(((PontajZilnic) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "PontajZilnic [id=" + id + ", date=" + date + ", workedHours=" + workedHours + ", dayType=" + dayType + "]";
	}
}
