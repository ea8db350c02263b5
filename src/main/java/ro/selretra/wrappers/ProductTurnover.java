/*
 * Represents one product's turnover result: the product, its turn cycle, its turn days and its
 * current stock, built through the from factory. namestamp renders it as one tab-separated row
 * with nine columns, where it ranks the product into category A, B or C by turn cycle. That row
 * places the current stock under the matching category column and zero under the other two.
 * displayName and toString both return this row.
 */
package ro.selretra.wrappers;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;

import ro.selretra.base.IPresentable;
import ro.selretra.entities.comercial.Product;
import ro.selretra.util.NumberUtils;

/**
 * Wrapper calcul rotatie produs.
 *
 */
public class ProductTurnover implements Serializable, IPresentable {

	private static final long serialVersionUID = 1L;

	public static final String BARCODE_FIELD = "barcode";
	public static final String NAME_FIELD = "name";
	public static final String TURN_CYCLE_FIELD = "turnCycle";
	public static final String TURN_DAYS_FIELD = "turnDays";

	private Product product;
	private BigDecimal turnCycle;
	private BigDecimal turnDays;
	private BigDecimal currentStock;

	public static ProductTurnover from(Product product, BigDecimal turnCycle, BigDecimal turnDays, BigDecimal currentStock) {
		return new ProductTurnover(product, turnCycle, turnDays, currentStock);
	}

	private ProductTurnover(Product product, BigDecimal turnCycle, BigDecimal turnDays, BigDecimal currentStock) {
		this.product = product;
		this.turnCycle = turnCycle;
		this.turnDays = turnDays;
		this.currentStock = currentStock;
	}

	public Product getProduct() {
		return product;
	}

	public BigDecimal getTurnCycle() {
		return turnCycle;
	}

	public BigDecimal getTurnDays() {
		return turnDays;
	}

	public BigDecimal getCurrentStock() {
		return currentStock;
	}

	@Override
	public String namestamp() {
		// Columns are barcode, name, turn cycle, turn days, stocAllGest times price per unit,
		// category, then the A, B and C inventory columns.
		return MessageFormat.format("{0} \t {1} \t {2} \t {3} \t {4} \t {5} \t {6} \t {7} \t {8}"
				, product.getBarcode()
				, product.getName()
				, turnCycle
				, turnDays
				, product.stocAllGest().multiply(product.getPricePerUom())
				, pavlovCategory()
				, pavlovInventory("A")
				, pavlovInventory("B")
				, pavlovInventory("C"));
	}

	/**
	 * <li>A: turnCycle > 2
	 * <li>B: 0.5 < turnCycle <= 2
	 * <li>C: turnCycle <= 0.5
	 */
	private String pavlovCategory() {
		// Both comparisons are strict, so a turnCycle of exactly 2 falls to B and exactly 0.5
		// falls to C.
		if (NumberUtils.greaterThan(turnCycle, new BigDecimal("2"))) {
			return "A";
		} else if (NumberUtils.greaterThan(turnCycle, new BigDecimal("0.5"))) {
			return "B";
		} else {
			return "C";
		}
	}

	/**
	 * Recomputes the category on each call; e.g. category B with currentStock 40 gives 0, 40 and 0
	 * for the A, B and C columns.
	 */
	private BigDecimal pavlovInventory(String category) {
		if (pavlovCategory().equalsIgnoreCase(category)) {
			return currentStock;
		} else {
			return BigDecimal.ZERO;
		}
	}

	@Override
	public String displayName() {
		return namestamp();
	}
	@Override
	public String toString() {
		return namestamp();
	}

}
