package ro.selretra.entities.comercial;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ro.selretra.base.IPresentable;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.comercial.mappings.ProductRecipeMapping;
import ro.selretra.entities.comercial.mappings.ProductReducereMapping;
import ro.selretra.entities.user.Company;
import ro.selretra.util.ExcludeGson;
import ro.selretra.util.StringUtils;

/**
 * A sellable or stock-kept article of a company. Its stock lives in one ProductGestiuneMapping per
 * gestiune; its recipe (for manufactured products) in ProductRecipeMapping rows.
 */
@Entity
@NamedQueries({
	// getByBarcode filters by company as well as barcode, so the same barcode in another company
	// is never returned.
	@NamedQuery(name = "Product.getByBarcode",
			query = "SELECT p FROM Product p WHERE p.barcode = :qBarcode AND p.company = :qCompany"),
	@NamedQuery(name = "Product.getForOrdering",
			query = "SELECT p FROM Product p WHERE p.activ = true AND p.hideWhenOrdering = false"),
	@NamedQuery(name = "Product.eliminatedFromOrder",
			query = "SELECT p FROM Product p WHERE p.hideWhenOrdering = true")
})
public class Product implements Serializable, IPresentable {

	private static final long serialVersionUID = 1L;

	// Package-private: Reducere.displayName falls back to this text when its discount product has
	// no name.
	static final String DISCOUNT_CATEGORY = "DISCOUNT";

	/**
	 * Unit of a percentage discount: its pricePerUom is a percent of the bill (10 means 10%).
	 */
	private static final String PERCENT_UOM = "%";

	/**
	 * Categories of lines that never move stock: discounts, and the notification and salary lines
	 * the server writes itself.
	 */
	private static final Set<String> NO_STOC_CATEGORIES = Set.of(DISCOUNT_CATEGORY, "NOTIFICARE", "SALARII");

	/**
	 * Suppliers dropped from furnizori, in this order, while another supplier is listed.
	 */
	private static final List<String> INTERNAL_FURNIZORI = List.of("OP INTERNA", "L1<->L2");

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@ManyToOne
	private Company company;

	private boolean activ = true;

	private String barcode;

	private String name;

	private String uom;

	private String categorie;

	// For a percentage discount product (category DISCOUNT, unit %) this holds the percent, not a
	// price.
	@Column(precision = 19, scale = 4)
	private BigDecimal pricePerUom;

	@Column(precision = 19, scale = 4)
	private BigDecimal lastBuyingPriceNoTva;

	/**
	 * "NAME(PRICE), NAME(PRICE)" sorted by price ascending, price at scale 4.
	 */
	@Column(columnDefinition = "text")
	private String furnizori;

	@Column(precision = 19, scale = 4)
	private BigDecimal minStoc;

	private boolean hideWhenOrdering;

	@ManyToOne
	private ProductUiCategory uiCategory;

	@ManyToOne
	private CasaDepartment department;

	@ManyToOne
	private Raion raion;

	private String imageUUID;

	/**
	 * Stock rows are persisted and removed with the product.
	 */
	@OneToMany(mappedBy = "product", cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
	private List<ProductGestiuneMapping> stocuri = new ArrayList<>();

	// Removed with the product but not persisted with it, so a new ProductReducereMapping has to
	// be persisted on its own.
	@OneToMany(mappedBy = "product", cascade = CascadeType.REMOVE)
	private List<ProductReducereMapping> reduceri = new ArrayList<>();

	// Recipe rows in which this product is the finished one; a non-empty list makes it
	// manufactured.
	@OneToMany(mappedBy = "productFinit", cascade = CascadeType.REMOVE)
	private List<ProductRecipeMapping> ingredients = new ArrayList<>();

	/**
	 * Recipe rows that use this product as an ingredient; deleting the product drops it from them.
	 */
	@ExcludeGson
	@OneToMany(mappedBy = "productMatPrima", cascade = CascadeType.REMOVE)
	private List<ProductRecipeMapping> usedInRecipes = new ArrayList<>();

	public Product() {
	}

	/**
	 * JPQL constructor of BaseCommercialBean.loadProducts: no company, empty collections.
	 */
	public Product(Integer id, boolean activ, String barcode, String name, String uom, String categorie,
			BigDecimal pricePerUom, BigDecimal lastBuyingPriceNoTva, String furnizori, BigDecimal minStoc,
			boolean hideWhenOrdering, ProductUiCategory uiCategory, CasaDepartment department, Raion raion,
			String imageUUID) {
		this.id = id;
		this.activ = activ;
		this.barcode = barcode;
		this.name = name;
		this.uom = uom;
		this.categorie = categorie;
		this.pricePerUom = pricePerUom;
		this.lastBuyingPriceNoTva = lastBuyingPriceNoTva;
		this.furnizori = furnizori;
		this.minStoc = minStoc;
		this.hideWhenOrdering = hideWhenOrdering;
		this.uiCategory = uiCategory;
		this.department = department;
		this.raion = raion;
		this.imageUUID = imageUUID;
	}

	/**
	 * Whether stock is kept for the product: every category except the no-stock ones.
	 */
	public static boolean shouldModifyStoc(Product product) {
		return isStocCategory(product.getCategorie());
	}

	/**
	 * Same rule as for the product, read from the line's own category.
	 */
	public static boolean shouldModifyStoc(Operatiune op) {
		return isStocCategory(op.getCategorie());
	}

	private static boolean isStocCategory(String categorie) {
		return NO_STOC_CATEGORIES.stream()
				.noneMatch(c -> StringUtils.globalIsMatch(categorie, c, StringUtils.TextFilterMethod.EQUALS));
	}

	// True for every DISCOUNT line, percentage or not; such lines never move stock.
	public static boolean isDiscount(Operatiune op) {
		return StringUtils.globalIsMatch(op.getCategorie(), DISCOUNT_CATEGORY, StringUtils.TextFilterMethod.EQUALS);
	}

	/**
	 * A DISCOUNT product sold in "%": its price is a percent of the bill total.
	 */
	public static boolean isDiscountProcentual(Product product) {
		return isDiscountProcentual(product.getCategorie(), product.getUom());
	}

	/**
	 * A DISCOUNT line in "%": a percentage discount product, or the interest-group discount.
	 */
	public static boolean isDiscountProcentual(Operatiune op) {
		return isDiscountProcentual(op.getCategorie(), op.getUom());
	}

	// Both must match: a DISCOUNT product in any other unit is not a percentage discount.
	private static boolean isDiscountProcentual(String categorie, String uom) {
		return StringUtils.globalIsMatch(categorie, DISCOUNT_CATEGORY, StringUtils.TextFilterMethod.EQUALS)
				&& StringUtils.globalIsMatch(uom, PERCENT_UOM, StringUtils.TextFilterMethod.EQUALS);
	}

	/**
	 * Records the purchase price of an incoming line under its supplier's name. The internal
	 * suppliers are dropped once another supplier is present. A line without a price or without a
	 * partner leaves furnizori unchanged.
	 */
	public static void updateFurnizoriOfProduct(Product product, Operatiune op) {
		// Without a partner there is no name to key the price by, and a null price would fail in
		// setScale when the map is written back.
		if (op.getPretUnitarAchizitieFaraTVA() == null || op.getAccDoc() == null || op.getAccDoc().getPartner() == null) {
			return;
		}
		Map<String, BigDecimal> furnizorToPrice = parseFurnizoriFromProduct(product);
		// A repeated supplier keeps one entry with the latest price; the order comes from the
		// price sort in setFurnizori.
		furnizorToPrice.put(op.getAccDoc().getPartner().getName(), op.getPretUnitarAchizitieFaraTVA());
		// Runs after the new price is in, in list order: a map of only OP INTERNA and L1<->L2
		// loses OP INTERNA and keeps L1<->L2, since it is down to one entry by then.
		INTERNAL_FURNIZORI.forEach(internal -> {
			if (furnizorToPrice.containsKey(internal) && furnizorToPrice.size() > 1) {
				furnizorToPrice.remove(internal);
			}
		});
		product.setFurnizori(furnizorToPrice);
	}

	/**
	 * Parses furnizori, e.g. "X(12.5000), Y(3.1000)" gives {X=12.5000, Y=3.1000}; null or empty
	 * gives an empty mutable map. A token without parentheses throws.
	 */
	public static Map<String, BigDecimal> parseFurnizoriFromProduct(Product product) {
		// Insertion-ordered and mutable, so updateFurnizoriOfProduct can add to it.
		Map<String, BigDecimal> furnizorToPrice = new LinkedHashMap<>();
		if (StringUtils.isEmpty(product.getFurnizori())) {
			return furnizorToPrice;
		}
		// Tokens are split on ", " exactly; the name is everything before the first '(' and the
		// price lies between the first '(' and the first ')'.
		for (String token : product.getFurnizori().split(", ")) {
			furnizorToPrice.put(token.substring(0, token.indexOf('(')),
					new BigDecimal(token.substring(token.indexOf('(') + 1, token.indexOf(')'))));
		}
		return furnizorToPrice;
	}

	/**
	 * Stock in the given gestiune; ZERO when the product has no row for it.
	 */
	public BigDecimal stoc(Gestiune gestiune) {
		// Rows are matched by gestiune with equals, a null gestiune matching rows without one;
		// several rows for one gestiune are added together and rows with a null stock are skipped.
		return stocuri.stream()
				.filter(stoc -> Objects.equals(stoc.getGestiune(), gestiune))
				.map(ProductGestiuneMapping::getStoc)
				.filter(Objects::nonNull)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Stock summed over every gestiune, negative stocks included; never null.
	 */
	public BigDecimal stocAllGest() {
		return stocuri.stream()
				.map(ProductGestiuneMapping::getStoc)
				.filter(Objects::nonNull)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * A product with a recipe is manufactured (brewed from its ingredients).
	 */
	public boolean isManufactured() {
		return !ingredients.isEmpty();
	}

	/**
	 * Purchase price without VAT of one unit made from the recipe: the sum of each ingredient's
	 * quantity times its last purchase price, at scale 4. A missing quantity or price counts as 0.
	 */
	public BigDecimal getPUAfTVAMatPrima() {
		// Example: 0.250 of one ingredient at 40.0000 plus 2 of another at 1.5000 gives 10 + 3 =
		// 13.0000. A product of two scale-4 values can carry eight decimals, hence the final
		// setScale.
		return ingredients.stream()
				.filter(ingredient -> ingredient.getQuantity() != null
						&& ingredient.getProductMatPrima() != null
						&& ingredient.getProductMatPrima().getLastBuyingPriceNoTva() != null)
				.map(ingredient -> ingredient.getQuantity().multiply(ingredient.getProductMatPrima().getLastBuyingPriceNoTva()))
				.reduce(BigDecimal.ZERO, BigDecimal::add)
				.setScale(4, RoundingMode.HALF_EVEN);
	}

	/**
	 * The VAT rate of the product's department, when it has one.
	 */
	public Optional<BigDecimal> deptTvaPercentage() {
		// Empty both when there is no department and when the department has no rate.
		return Optional.ofNullable(department).map(CasaDepartment::getTvaPercentage);
	}

	/**
	 * Zeroes the average and maximum sale of every stock row, before they are recomputed.
	 */
	public void resetAverageAndMaxSale() {
		// Only rows already in stocuri are reset; none are created.
		stocuri.forEach(stoc -> {
			stoc.setAverageDaySale(BigDecimal.ZERO);
			stoc.setMaxSale(BigDecimal.ZERO);
		});
	}

	public Integer getId() {
		return id;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public boolean isActiv() {
		return activ;
	}

	public void setActiv(boolean activ) {
		this.activ = activ;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUom() {
		return uom;
	}

	public void setUom(String uom) {
		this.uom = uom;
	}

	public String getCategorie() {
		return categorie;
	}

	public void setCategorie(String categorie) {
		this.categorie = categorie;
	}

	public BigDecimal getPricePerUom() {
		return pricePerUom;
	}

	public void setPricePerUom(BigDecimal pricePerUom) {
		this.pricePerUom = pricePerUom;
	}

	public BigDecimal getLastBuyingPriceNoTva() {
		return lastBuyingPriceNoTva;
	}

	public void setLastBuyingPriceNoTva(BigDecimal lastBuyingPriceNoTva) {
		this.lastBuyingPriceNoTva = lastBuyingPriceNoTva;
	}

	public String getFurnizori() {
		return furnizori;
	}

	public void setFurnizori(String furnizori) {
		this.furnizori = furnizori;
	}

	/**
	 * Writes the map in the furnizori format: sorted by price ascending, e.g.
	 * {X=12.5, Y=3.1} gives "Y(3.1000), X(12.5000)".
	 */
	public void setFurnizori(Map<String, BigDecimal> furnizorToPrice) {
		// Prices are rounded to scale 4 only in the text, and a null price throws in the
		// comparator. Equal prices keep the map's iteration order, since sorted is stable on an
		// ordered stream.
		this.furnizori = furnizorToPrice.entrySet().stream()
				.sorted(Map.Entry.comparingByValue(Comparator.naturalOrder()))
				.map(e -> e.getKey() + "(" + e.getValue().setScale(4, RoundingMode.HALF_EVEN) + ")")
				.collect(Collectors.joining(", "));
	}

	public BigDecimal getMinStoc() {
		return minStoc;
	}

	public void setMinStoc(BigDecimal minStoc) {
		this.minStoc = minStoc;
	}

	public boolean isHideWhenOrdering() {
		return hideWhenOrdering;
	}

	public void setHideWhenOrdering(boolean hideWhenOrdering) {
		this.hideWhenOrdering = hideWhenOrdering;
	}

	public ProductUiCategory getUiCategory() {
		return uiCategory;
	}

	public void setUiCategory(ProductUiCategory uiCategory) {
		this.uiCategory = uiCategory;
	}

	public CasaDepartment getDepartment() {
		return department;
	}

	public void setDepartment(CasaDepartment department) {
		this.department = department;
	}

	public Raion getRaion() {
		return raion;
	}

	public void setRaion(Raion raion) {
		this.raion = raion;
	}

	public String getImageUUID() {
		return imageUUID;
	}

	public void setImageUUID(String imageUUID) {
		this.imageUUID = imageUUID;
	}

	public List<ProductGestiuneMapping> getStocuri() {
		return stocuri;
	}

	public List<ProductReducereMapping> getReduceri() {
		return reduceri;
	}

	public List<ProductRecipeMapping> getIngredients() {
		return ingredients;
	}

	/**
	 * The editable fields as text; audit events compare two of these to show a change.
	 */
	@Override
	public String namestamp() {
		// lastBuyingPriceNoTva, furnizori, id and company are left out, so changes made by
		// updateFurnizoriOfProduct never show; related entities appear by name only.
		return "Product [barcode=" + barcode + ", name=" + name + ", uom=" + uom + ", categorie=" + categorie
				+ ", pricePerUom=" + pricePerUom + ", minStoc=" + minStoc + ", activ=" + activ
				+ ", hideWhenOrdering=" + hideWhenOrdering
				+ ", uiCategory=" + Optional.ofNullable(uiCategory).map(ProductUiCategory::getName).orElse(null)
				+ ", department=" + Optional.ofNullable(department).map(CasaDepartment::getName).orElse(null)
				+ ", raion=" + Optional.ofNullable(raion).map(Raion::getName).orElse(null)
				+ ", imageUUID=" + imageUUID + "]";
	}

	@Override
	public String displayName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Product)) {
			return false;
		}
		// An unsaved product (null id) equals only itself. Its hash changes when IDENTITY assigns
		// the id, so a product put in a hash set before saving is not found there afterwards.
		return getId() != null && getId().equals(((Product) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "Product [id=" + id + ", barcode=" + barcode + ", name=" + name + "]";
	}
}
