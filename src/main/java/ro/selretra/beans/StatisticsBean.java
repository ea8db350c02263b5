/*
 * Computes sales, profit, stock, supplier and driver statistics for the company selected by the
 * logged user. Most methods build JPQL strings over Operatiune and AccountingDocument, run them
 * through the injected EntityManager and fold the Object[] rows with Java streams. Those query
 * methods first ask loginBean for the logged user and bind its selected company, so their results
 * are scoped to one company. Date bounds are widened to whole days, from 00:00:00 of the first day
 * to 23:59:59 of the last. Stock figures come from stockAt, which nets INTRARE against IESIRE
 * quantities. Driver points come from mapToPointsForUser, which gives them to a car's sole driver
 * or otherwise splits them by who verified the operations.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;
import ro.selretra.wrappers.ClasamentEntry;
import ro.selretra.wrappers.LastYearStats;
import ro.selretra.wrappers.ProductProfitability;
import ro.selretra.wrappers.ProductTurnover;
import ro.selretra.wrappers.RaionProfitability;
import ro.selretra.wrappers.SalesPerHours;
import ro.selretra.wrappers.SalesPerOperators;
import ro.selretra.wrappers.SupplierTurnover;

/**
 * Stateless session bean: the container may serve any call from a pooled instance, so nothing here
 * keeps state between calls beyond the injected references. The class-level role limits each
 * method to Super Administrator unless the method declares its own roles, as clasament does.
 */
@Stateless
@RolesAllowed("Super Administrator")
public class StatisticsBean implements StatisticsBeanLocal, StatisticsBeanRemote {

	/**
	 * Every query this bean runs itself goes through this persistence unit.
	 */
	@PersistenceContext(unitName = "ColibriStatDatabase")
	private EntityManager em;
	
	/**
	 * Source of the logged user. Its selected company scopes the queries, and in supplierTurnover
	 * its selected gestiune does too.
	 */
	@EJB
	private LoginBeanLocal loginBean;
    /**
     * Supplies the product list for productTurnover and the filtered operation lists for
     * fixValoareAchizitie, salesPerHours and salesPerOperators.
     */
    @EJB
    private ManagerBeanLocal managerBean;
    /**
     * Used only by checkStocuri, for the products whose stored stock is compared.
     */
    @EJB
	private VanzariBeanLocal vanzariBean;
    /**
     * Supplies the cars iterated by pointsPerCar and the users ranked by clasament.
     */
    @EJB
	private UsersBeanLocal usersBean;
    
	/**
	 * Returns one entry per raion: the key sums the sales and profit of the raion's products, and
	 * the value lists their per-barcode figures. It works in three steps: a grouped query over the
	 * period's IESIRE operations, a query mapping each company product barcode to its raion name,
	 * then grouping and summing in Java. An empty docTypesToLoad means every document type, and a
	 * null gestiune means every gestiune.
	 */
	@Override
	public ImmutableMap<RaionProfitability, List<ProductProfitability>> profitability(
			final LocalDate from, 
			final LocalDate until, 
			final Gestiune gestiune, 
			final ImmutableSet<String> docTypesToLoad) {
		
		final User user = loginBean.loggedUser();
		final Company company = user.getSelectedCompany();
		
		StringBuilder sb = new StringBuilder();
		// fromArray reads the columns by index: 0 barcode, 1 name, 2 uom, 3 quantity, 4 sales with
		// TVA, 5 profit with TVA. COALESCE turns a null value into 0, so an operation with no
		// acquisition value adds its whole sale to profit. Example: a sale of 100 + 19 TVA against
		// an acquisition of 70 + 13.30 TVA gives sales 119 and profit 35.70.
		sb
			.append("SELECT ")
			.append("op.barcode, ")
			.append("op.name, ")
			.append("op.uom, ")
			.append("SUM(COALESCE(op.cantitate, 0)), ")
			.append("SUM(COALESCE(op.valoareVanzareFaraTVA, 0)) + SUM(COALESCE(op.valoareVanzareTVA, 0)), ")
			.append("SUM(COALESCE(op.valoareVanzareFaraTVA, 0)) + SUM(COALESCE(op.valoareVanzareTVA, 0)) - SUM(COALESCE(op.valoareAchizitieFaraTVA, 0)) - SUM(COALESCE(op.valoareAchizitieTVA, 0))")
			.append(" FROM Operatiune op").append(PresentationUtils.NEWLINE)
			.append("WHERE op.accDoc.dataReceptie >= :qFrom AND op.accDoc.dataReceptie <= :qUntil").append(PresentationUtils.NEWLINE)
			.append("AND op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE)
			.append("AND op.company = :qCompany").append(PresentationUtils.NEWLINE)
			;
		
		// This IN clause and its binding at the later check must stay in step. JPA rejects
		// setParameter for a name the query does not contain, and a named parameter left unbound
		// fails at execution.
		if (!docTypesToLoad.isEmpty()) {
			sb.append("AND op.accDoc.doc IN :qDoc").append(PresentationUtils.NEWLINE);
		}
		if (gestiune != null) {
			sb.append("AND op.gestiune = :qGestiune").append(PresentationUtils.NEWLINE);	
		}
		
		// Grouping also by name and uom can return several rows for one barcode when those columns
		// differ between operations; the collector below merges them.
		sb.append("GROUP BY op.barcode, op.name, op.uom");

		Query query = em.createQuery(sb.toString());
		query.setParameter("qCompany", company);
		// With from equal to until, the range runs from 00:00:00 to 23:59:59 of that day. The
		// filter uses the document's dataReceptie, not the operation's own dataOp.
		query.setParameter("qFrom", from.atStartOfDay());
		query.setParameter("qUntil", until.atTime(23, 59, 59));
		query.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
		if (!docTypesToLoad.isEmpty()) {
			query.setParameter("qDoc", docTypesToLoad);
		}
		if (gestiune != null) {
			query.setParameter("qGestiune", gestiune);
		}
		
		// A Java stream can be traversed only once, so this result is consumed by the single
		// collector below.
		final Stream<Object[]> resultStream = query.getResultStream();
		
		// Builds one ProductProfitability per row, with the name wrapped in a one-element set. In
		// the collector, rows sharing a barcode merge: their names are unioned, quantity, sales
		// and profit are added through NumberUtils.add, and the first row's uom is kept. Example:
		// rows (X, Apa, 2, 10, 3) and (X, Apa 0.5, 1, 5, 1) become (X, {Apa, Apa 0.5}, 3, 15, 4).
		final Function<Object[], ProductProfitability> fromArray = (Object[] colArray) -> {
			final String barcode = (String) colArray[0];
			final String name = (String) colArray[1];
			final String uom = (String) colArray[2];
			final BigDecimal cantitate = (BigDecimal) colArray[3];
			final BigDecimal vanzari = (BigDecimal) colArray[4];
			final BigDecimal profit = (BigDecimal) colArray[5];
			return ProductProfitability.from(
					barcode,
					ImmutableSet.of(name),
					uom,
					cantitate,
					vanzari,
					profit);
		};
		
		//structure: productBarcode --> ProductProfitability
		final Map<String, ProductProfitability> productProfitabilitiesByBarcode =
				resultStream
					.collect(Collectors.toMap(
						(Object[] colArray) -> (String) colArray[0],
						fromArray,
						(p1, p2) -> ProductProfitability.from(
							p1.getBarcode(), 
							Stream.concat(p1.getNames().stream(), p2.getNames().stream())
								.collect(ListUtils.toImmutableSet()), 
							p1.getUom(), 
							NumberUtils.add(p1.getSoldUoms(), p2.getSoldUoms()), 
							NumberUtils.add(p1.getTotalSales(), p2.getTotalSales()), 
							NumberUtils.add(p1.getTotalProfit(), p2.getTotalProfit())
							)
					));
		
		//Query pentru raioane
		sb = new StringBuilder();
		// The LEFT JOIN keeps products without a raion. Their raion name column is null, and
		// safeString is given "Fara Raion" for that case.
		sb
			.append("SELECT p.barcode, raion.name FROM Product p").append(PresentationUtils.NEWLINE)
			.append("LEFT JOIN p.raion raion").append(PresentationUtils.NEWLINE)
			.append("WHERE p.company = :qCompany").append(PresentationUtils.NEWLINE)
			;
		final Query raioaneQuery = em.createQuery(sb.toString());
		raioaneQuery.setParameter("qCompany", company);
		// Collectors.toMap below throws IllegalStateException if a barcode appears twice among the
		// company's products. Sold barcodes with no product row fall back to "Fara Raion" through
		// getOrDefault, so they land in the same group as products without a raion. Each group's
		// summary adds its products' total sales and profit. The reduce yields an empty Optional
		// only for an empty group, which groupingBy never builds, so the ZERO fallback is a guard.
		final Stream<Object[]> raioaneResultStream = raioaneQuery.getResultStream();
		
		//structure: productBarcode --> RaionName
		final Map<String, String> raioaneByBarcode =
				raioaneResultStream
					.collect(Collectors.toMap(
						(Object[] colArray) -> (String) colArray[0], 
						(Object[] colArray) -> PresentationUtils.safeString((String) colArray[1], "Fara Raion")
					));
		
		//products --> raioane
		final Map<String, ImmutableList<ProductProfitability>> productProfitabilitiesByRaioane = 
				productProfitabilitiesByBarcode.entrySet().stream()
					.collect(
						Collectors.groupingBy(
							(entry) -> raioaneByBarcode.getOrDefault(entry.getKey(), "Fara Raion"), 
							Collectors.mapping(
								Map.Entry::getValue, 
								ListUtils.toImmutableList()
							))
					);
				
		//raioane --> summary
		return productProfitabilitiesByRaioane.entrySet().stream()
			.collect(ListUtils.toImmutableMap(
				(entry) -> RaionProfitability.from(
					entry.getKey(), 
					entry.getValue().stream()
						.map(ProductProfitability::getTotalSales)
						.reduce(BigDecimal::add)
						.orElse(BigDecimal.ZERO), 
					entry.getValue().stream()
						.map(ProductProfitability::getTotalProfit)
						.reduce(BigDecimal::add)
						.orElse(BigDecimal.ZERO)),
				Map.Entry::getValue));
	}
	
	/**
	 * For each barcode sold in the period, computes the inventory turn ratio, the days of
	 * inventory outstanding and the closing inventory value. Rows come from a grouped query over
	 * the period's IESIRE operations. Opening and closing stock come from stockAt at the two ends
	 * and are valued at each product's current pricePerUom.
	 */
	@Override
	public ImmutableList<ProductTurnover> productTurnover(
			final LocalDate from, 
			final LocalDate until, 
			final Gestiune gestiune, 
			final ImmutableSet<String> docTypesToLoad) {
		final User user = loginBean.loggedUser();
		final Company company = user.getSelectedCompany();
		
		StringBuilder sb = new StringBuilder();
		sb
			.append("SELECT ")
			.append("op.barcode, ")
			.append("SUM(COALESCE(op.cantitate, 0)), ")
			.append("SUM(COALESCE(op.valoareAchizitieFaraTVA, 0)) + SUM(COALESCE(op.valoareAchizitieTVA, 0))")
			.append(" FROM Operatiune op").append(PresentationUtils.NEWLINE)
			.append("WHERE op.accDoc.dataReceptie >= :qFrom AND op.accDoc.dataReceptie <= :qUntil").append(PresentationUtils.NEWLINE)
			.append("AND op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE)
			.append("AND op.company = :qCompany").append(PresentationUtils.NEWLINE)
			;
		
		if (!docTypesToLoad.isEmpty()) {
			sb.append("AND op.accDoc.doc IN :qDoc").append(PresentationUtils.NEWLINE);
		}
		if (gestiune != null) {
			sb.append("AND op.gestiune = :qGestiune").append(PresentationUtils.NEWLINE);	
		}
		
		// Grouping only by barcode gives one row per barcode, so row[0] keys the lookups below
		// directly.
		sb.append("GROUP BY op.barcode");

		final Query query = em.createQuery(sb.toString());
		query.setParameter("qCompany", company);
		query.setParameter("qFrom", from.atStartOfDay());
		query.setParameter("qUntil", until.atTime(23, 59, 59));
		query.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
		if (!docTypesToLoad.isEmpty()) {
			query.setParameter("qDoc", docTypesToLoad);
		}
		if (gestiune != null) {
			query.setParameter("qGestiune", gestiune);
		}
		
		// ChronoUnit.DAYS.between excludes the end day. With from equal to until it gives 0, and
		// thus a DIO of 0; from the first to the thirtieth of a month it gives 29.
		final BigDecimal periodDays = new BigDecimal(ChronoUnit.DAYS.between(from, until));
		
		// Both snapshots include movements dated on their own day up to 23:59:59, so the opening
		// stock already reflects the first day's operations. stockAt runs two queries per call and
		// spans every gestiune, whatever gestiune is passed here.
		final Map<String, BigDecimal> stockAtBeginning = stockAt(from);
		final Map<String, BigDecimal> stockAtEnd = stockAt(until);
		// Includes inactive products so that barcodes sold in the past still resolve. toMap throws
		// IllegalStateException if two products share a barcode.
		final Map<String, Product> products = managerBean.allProducts_InclInactive().stream().collect(Collectors.toMap(Product::getBarcode, Function.identity()));
		
		final Stream<Object[]> resultStream = query.getResultStream();
		// A row is kept only when four conditions hold: the product's categorie equals MARFA, its
		// current stock over all gestiuni times pricePerUom is positive, and its stock is positive
		// at both ends of the period. The mapping step then reads stockAtBeginning, stockAtEnd and
		// the product by the same barcode.
		return resultStream
				.filter(c -> StringUtils.globalIsMatch(products.getOrDefault(c[0], new Product()).getCategorie(), "MARFA", StringUtils.TextFilterMethod.EQUALS))
				.filter(c -> NumberUtils.greaterThan(Optional.ofNullable(products.get(c[0])).map(p -> NumberUtils.multiply(p.stocAllGest(), p.getPricePerUom())).orElse(null), BigDecimal.ZERO))
				.filter(c -> NumberUtils.greaterThan(stockAtBeginning.get(c[0]), BigDecimal.ZERO))
				.filter(c -> NumberUtils.greaterThan(stockAtEnd.get(c[0]), BigDecimal.ZERO))
				.map((Object[] colArray) -> {
					final String barcode = (String) colArray[0];
					final BigDecimal soldQuantity = (BigDecimal) colArray[1];
					// The cost of the goods sold is the acquisition value of the period's exits.
					final BigDecimal cogs = (BigDecimal) colArray[2];
					
					final Optional<Product> product = Optional.ofNullable(products.get(barcode));
					
					// Both ends are valued at today's pricePerUom, not at the prices in force at
					// the period's start or end.
					final BigDecimal beginningInventory = stockAtBeginning.get(barcode).multiply(product.get().getPricePerUom());
					final BigDecimal endInventory = stockAtEnd.get(barcode).multiply(product.get().getPricePerUom());
					
					// Example: start 10 × 5 = 50, end 4 × 5 = 20, COGS 130: average = 35.00, turn
					// ratio = 130 / 35 = 3.71, DIO = (20 / 130 = 0.15) × days.
					final BigDecimal averageInventory = NumberUtils.add(beginningInventory, endInventory).divide(new BigDecimal("2"), 2, RoundingMode.HALF_EVEN);
					// The ratio is rounded to 2 decimals before it is multiplied by the days. With
					// the 20 / 130 example over 29 days, DIO is 0.15 × 29 = 4.35 rather than 4.46.
					// abs keeps DIO non-negative when cogs or the inventory is negative.
					final BigDecimal dio = NumberUtils.divide(endInventory, cogs, 2, RoundingMode.HALF_EVEN).multiply(periodDays).abs();
					// Turn ratio is the cost of goods sold divided by the average inventory,
					// rounded HALF_EVEN to 2 decimals.
					final BigDecimal turnRatio = cogs.divide(averageInventory, 2, RoundingMode.HALF_EVEN);
					return ProductTurnover.from(products.getOrDefault(barcode, new Product()), turnRatio, dio, endInventory);
				})
				.collect(ListUtils.toImmutableList());
	}
	
	/**
	 * Metoda pt verificarea stocurilor.
	 */
	private void checkStocuri() {
		// Compares each product's stored stock, summed over gestiuni by stocAllGest, with the
		// stock rebuilt from operations up to the end of today. It prints one line to standard
		// output for each product where the two differ, ordered by the difference from most
		// negative to most positive.
		final Map<String, BigDecimal> stocuriCalculate = stockAt(LocalDate.now());
		
		vanzariBean.allProducts().stream()
			.filter(p -> !NumberUtils.equal(NumberUtils.subtract(p.stocAllGest(), stocuriCalculate.get(p.getBarcode())), BigDecimal.ZERO))
			.sorted(Comparator.comparing(p -> NumberUtils.subtract(p.stocAllGest(), stocuriCalculate.get(p.getBarcode()))))
			.map(p -> MessageFormat.format("{0} {1} stoc: {2} vs {3}", p.getBarcode(), StringUtils.truncate(p.getName(), 10), p.stocAllGest(), stocuriCalculate.get(p.getBarcode())))
			.forEach(s -> System.out.println(s))
			;
	}

	/**
	 * Metoda pt calcularea stocului.
	 * @return map stoc la data respectiva.
	 */
	private Map<String, BigDecimal> stockAt(final LocalDate date) {
		// Rebuilds per-barcode stock at the end of the given day across every gestiune of the
		// company. Stock is the sum of INTRARE quantities minus the sum of IESIRE quantities with
		// dataOp up to 23:59:59. Example: intrari of 10 and 5 against iesiri of 12 give 3.
		final User user = loginBean.loggedUser();
		final Company company = user.getSelectedCompany();
		
		final StringBuilder sbIntr = new StringBuilder();
		sbIntr
			.append("SELECT ")
			.append("op.barcode, ")
			.append("SUM(COALESCE(op.cantitate, 0))")
			.append(" FROM Operatiune op").append(PresentationUtils.NEWLINE)
			.append("WHERE op.dataOp <= :qUntil").append(PresentationUtils.NEWLINE)
			.append("AND op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE)
			.append("AND op.company = :qCompany").append(PresentationUtils.NEWLINE)
			;
		sbIntr.append("GROUP BY op.barcode");
		final Query intrariQ = em.createQuery(sbIntr.toString());
		intrariQ.setParameter("qCompany", company);
		intrariQ.setParameter("qUntil", date.atTime(23, 59, 59));
		intrariQ.setParameter("qTipOp", Operatiune.TipOp.INTRARE);
		final Stream<Object[]> resultStream = intrariQ.getResultStream();
		//structure: productBarcode --> cantitate_Intr
		final Map<String, BigDecimal> intrari = resultStream.collect(Collectors.toMap(
				(final Object[] colArray) -> (String) colArray[0], 
				(final Object[] colArray) -> (BigDecimal) colArray[1]));
		
		final StringBuilder sbIes = new StringBuilder();
		sbIes
			.append("SELECT ")
			.append("op.barcode, ")
			.append("SUM(COALESCE(op.cantitate, 0))")
			.append(" FROM Operatiune op").append(PresentationUtils.NEWLINE)
			.append("WHERE op.dataOp <= :qUntil").append(PresentationUtils.NEWLINE)
			.append("AND op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE)
			.append("AND op.company = :qCompany").append(PresentationUtils.NEWLINE)
			;
		sbIes.append("GROUP BY op.barcode");
		final Query iesiriQ = em.createQuery(sbIes.toString());
		iesiriQ.setParameter("qCompany", company);
		iesiriQ.setParameter("qUntil", date.atTime(23, 59, 59));
		iesiriQ.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
		final Stream<Object[]> iesiriResultStream = iesiriQ.getResultStream();
		//structure: productBarcode --> cantitate_Ies
		final Map<String, BigDecimal> iesiri = iesiriResultStream.collect(Collectors.toMap(
				(final Object[] colArray) -> (String) colArray[0], 
				(final Object[] colArray) -> (BigDecimal) colArray[1]));
		
		// The union of both key sets keeps barcodes that had only intrari or only iesiri. For
		// those, Map.get passes the missing side to NumberUtils.subtract as null.
		final ImmutableSet<String> barcodes = ImmutableSet.<String>builder().addAll(intrari.keySet()).addAll(iesiri.keySet()).build();
		return barcodes.stream()
			.collect(Collectors.toMap(
					Function.identity(), 
					barcode -> NumberUtils.subtract(intrari.get(barcode), iesiri.get(barcode))));
	}
	
	/**
	 * Daca operatiunea este o iesire si valoarea achizitiei este 0, se incearca sa se gaseasca
	 * valoarea achizitei din ultima operatiune de intrare.
	 */
	private BigDecimal fixValoareAchizitie(
			final BigDecimal valoareAchizitieCuTVA,
			final Operatiune outgoingOp,
			final Gestiune selectedGestiune, BigDecimal valoareVanzareCuTVA) {
		// A non-zero acquisition value is kept as it is. Any value for an exit of zero quantity is
		// also returned unchanged, since there is nothing to price.
		if (valoareAchizitieCuTVA.compareTo(BigDecimal.ZERO) != 0) return valoareAchizitieCuTVA;
		if (outgoingOp.getCantitate().compareTo(BigDecimal.ZERO) == 0) return valoareAchizitieCuTVA;
		// Looks for INTRARE operations of the same barcode in the given gestiune, dated from
		// LocalDateUtils.POSTGRES_MIN up to one month after the exit's document date, so an
		// intrare recorded shortly after the exit can still supply the price. At most 500 are
		// fetched. Those with positive quantity and positive acquisition value without TVA are
		// ordered newest document date first, and the first is taken.
		final Optional<Operatiune> latestIncomingOp = managerBean.
			filteredOperations(Operatiune.TipOp.INTRARE, 
					null, 
					LocalDateUtils.POSTGRES_MIN.toLocalDate(), 
					outgoingOp.getAccDoc().getDataDoc().plusMonths(1).toLocalDate(), 
					null, 
					null, 
					null, 
					outgoingOp.getBarcode(), 
					null, 
					selectedGestiune,
					null, 
					null, 
					500, //max 500 selected
					LocalDateUtils.POSTGRES_MIN.toLocalDate(),
					LocalDateUtils.POSTGRES_MAX.toLocalDate())
			.stream() //incoming oprs
			.filter(inOp -> NumberUtils.greaterThan(inOp.getCantitate(), BigDecimal.ZERO))
			.filter(inOp -> NumberUtils.greaterThan(inOp.getValoareAchizitieFaraTVA(), BigDecimal.ZERO))
			.sorted(Comparator.<Operatiune, LocalDateTime>comparing(op -> op.getAccDoc().getDataDoc()).reversed())
			.findFirst();
		// Without any usable intrare the sale value is returned, so the exit then shows an
		// acquisition equal to its sale and no profit.
		if (!latestIncomingOp.isPresent()) return valoareVanzareCuTVA;
		// The unit price with TVA is computed at 6 decimals, HALF_EVEN, then scaled to the exit's
		// quantity. Example: an intrare of 10 units at 50 + 9.50 TVA gives 5.95 per unit, so an
		// exit of 3 units is valued at 17.85.
		final BigDecimal pretAchizitieCuTVAPeUM = 
				latestIncomingOp.get().getValoareAchizitieFaraTVA()
					.add(latestIncomingOp.get().getValoareAchizitieTVA())
					.divide(latestIncomingOp.get().getCantitate(), 6, RoundingMode.HALF_EVEN);
		// Rounding to 6 decimals can still give zero for tiny values. A zero price is raised as an
		// error naming the exit rather than returned.
		if (pretAchizitieCuTVAPeUM.compareTo(BigDecimal.ZERO) == 0) throw new IllegalArgumentException("Pretul de achizitie este 0: "+outgoingOp.displayName());
		return pretAchizitieCuTVAPeUM.multiply(outgoingOp.getCantitate());
	}
	
	
	/**
	 * Sums, per supplier, the acquisition value with TVA of the INTRARE operations in the logged
	 * user's selected gestiune. A null from or until is replaced by the extreme LocalDateUtils
	 * bound, which leaves that end of the range open.
	 */
	@Override
	public ImmutableSet<SupplierTurnover> supplierTurnover(
			final LocalDate from, 
			final LocalDate until) {
		
		final User user = loginBean.loggedUser();
		final Company company = user.getSelectedCompany();
		final TypedQuery<Operatiune> opQuery = em.createNamedQuery(Operatiune.class.getSimpleName()+".getFromUntil", Operatiune.class);
		opQuery.setParameter("qCompany", company);
		opQuery.setParameter("qGestiune", user.getSelectedGestiune());
		opQuery.setParameter("qTipOp", Operatiune.TipOp.INTRARE);
		opQuery.setParameter("qFrom", Optional.ofNullable(from).orElse(LocalDateUtils.POSTGRES_MIN.toLocalDate()));
		opQuery.setParameter("qUntil", Optional.ofNullable(until).orElse(LocalDateUtils.POSTGRES_MAX.toLocalDate()));
			
		// Grouping is by partner name, so two partners with the same name are counted as one
		// supplier.
		final Map<String, List<Operatiune>> incomingOpsByPartner = opQuery.getResultList().stream()
			.collect(Collectors.groupingBy(op -> op.getAccDoc().getPartner().getName()));
		
		return incomingOpsByPartner.entrySet().stream()
			.map(partnerOps -> SupplierTurnover.from(partnerOps.getKey(), addSupplierTurnovers(partnerOps.getValue())))
			.collect(ListUtils.toImmutableSet());
	}
	
	/**
	 * Each operation contributes its acquisition value without TVA plus its TVA. An empty list
	 * gives ZERO.
	 */
	private static BigDecimal addSupplierTurnovers(final List<Operatiune> intrari) {
		return intrari.stream()
			.map(intrare -> intrare.getValoareAchizitieFaraTVA().add(intrare.getValoareAchizitieTVA()))
			.reduce(BigDecimal::add)
			.orElse(BigDecimal.ZERO);
	}

	/**
	 * Media de vanzari per zile/ore in ultimele 4 saptamani.
	 */
	@Override
	public SalesPerHours salesPerHours(final Gestiune gestiune,	final ImmutableSet<String> docs) {
		// The window runs WEEKS weeks back from today up to yesterday, so the current, still
		// running day is left out of the averages. The 1_000_000 argument sits in the position of
		// the 500 limit used in fixValoareAchizitie.
		return SalesPerHours.from(managerBean.filteredOperations(Operatiune.TipOp.IESIRE, null, 
			LocalDate.now().minusWeeks(SalesPerHours.WEEKS), 
			LocalDate.now().minusDays(1), docs, null, null, null, null, gestiune, null, null, 1_000_000,
			LocalDateUtils.POSTGRES_MIN.toLocalDate(),
			LocalDateUtils.POSTGRES_MAX.toLocalDate()));
	}

	/**
	 * Media de vanzari per operator in ultimele 4 saptamani.
	 */
	@Override
	public SalesPerOperators salesPerOperators(final Gestiune gestiune, final ImmutableSet<String> docs) {
		// Uses the same window constant as salesPerHours, so the two reports cover the same days.
		return SalesPerOperators.from(managerBean.filteredOperations(Operatiune.TipOp.IESIRE, null, 
				LocalDate.now().minusWeeks(SalesPerHours.WEEKS), 
				LocalDate.now().minusDays(1), docs, null, null, null, null, gestiune, null, null, 1_000_000,
				LocalDateUtils.POSTGRES_MIN.toLocalDate(),
				LocalDateUtils.POSTGRES_MAX.toLocalDate()));
	}
	
	/**
	 * Returneaza vanzarile/profit per ultimul an, precum si ultimele 12 luni (label pt grafic).
	 * Exclud produsul MAT din rapoarte. 
	 */
	@Override
	public LastYearStats lastYearStats(final Gestiune gestiune) {
		// Builds three month-keyed maps for the last twelve months: sales and profit from IESIRE
		// operations, and acquisitions from INTRARE operations. Each one excludes the barcode
		// "MAT" and is limited to one gestiune when one is given.
		final User user = loginBean.loggedUser();
		final Company company = user.getSelectedCompany();
		
		final ImmutableList.Builder<Month> monthB = ImmutableList.builder();
		// Labels run oldest first: i = 11 gives the month eleven months back and i = 0 the current
		// month. If today is in March, the list runs from April through March.
		for (int i=11; i>=0; i--) monthB.add(LocalDate.now().minusMonths(i).getMonth());
		final ImmutableList<Month> last12Months = monthB.build();
		
		// From the first day of the oldest labelled month, so no month's sales of a year ago count
		// with this year's.
		final LocalDateTime from = LocalDate.now().minusMonths(11).withDayOfMonth(1).atStartOfDay();
		// The range ends at 23:59:59 today, so today's operations count in the current month.
		final LocalDateTime to = LocalDate.now().atTime(23, 59, 59);
		
		
		StringBuilder salesSql = new StringBuilder();
		// Rows are grouped by calendar month number alone. Because the range spans twelve
		// consecutive months starting on a first day, each number maps to one month. A month with
		// no operations has no row and so no key in its map, while last12Months keeps the full
		// label order.
		salesSql.append("SELECT extract(month from o.dataOp), SUM(o.valoareVanzareFaraTVA + o.valoareVanzareTVA) FROM Operatiune o").append(PresentationUtils.NEWLINE)
			.append("WHERE o.dataOp >= :qFrom AND o.dataOp <= :qUntil AND o.tipOp = :qTipOp AND o.barcode != :qMat").append(PresentationUtils.NEWLINE)
			.append("AND o.company = :qCompany").append(PresentationUtils.NEWLINE);
		// The gestiune clause and its binding below are guarded by the same null check, which
		// keeps the query and its parameters in step.
		if (gestiune != null) salesSql.append("AND o.gestiune = :qGestiune").append(PresentationUtils.NEWLINE);	
		salesSql.append("GROUP BY extract(month from o.dataOp)");
		final Query salesPerMonthsQ = em.createQuery(salesSql.toString());
		salesPerMonthsQ.setParameter("qCompany", company);
		if (gestiune != null) salesPerMonthsQ.setParameter("qGestiune", gestiune);	
		final Stream<Object[]> salesPerMonths = salesPerMonthsQ
			.setParameter("qTipOp", Operatiune.TipOp.IESIRE)
			.setParameter("qFrom", from)
			.setParameter("qUntil", to)
			.setParameter("qMat", "MAT")
			.getResultStream();
		
		StringBuilder profitSql = new StringBuilder();
		// Profit per month is the sales with TVA minus the acquisition with TVA of the same exits.
		profitSql.append("SELECT extract(month from o.dataOp), SUM(o.valoareVanzareFaraTVA + o.valoareVanzareTVA) - SUM(o.valoareAchizitieFaraTVA + o.valoareAchizitieTVA)").append(PresentationUtils.NEWLINE)
			.append("FROM Operatiune o").append(PresentationUtils.NEWLINE)
			.append("WHERE o.dataOp >= :qFrom AND o.dataOp <= :qUntil AND o.tipOp = :qTipOp AND o.barcode != :qMat").append(PresentationUtils.NEWLINE)
			.append("AND o.company = :qCompany").append(PresentationUtils.NEWLINE);
		if (gestiune != null) profitSql.append("AND o.gestiune = :qGestiune").append(PresentationUtils.NEWLINE);	
		profitSql.append("GROUP BY extract(month from o.dataOp)");
		final Query profitPerMonthsQ = em.createQuery(profitSql.toString());
		profitPerMonthsQ.setParameter("qCompany", company);
		if (gestiune != null) profitPerMonthsQ.setParameter("qGestiune", gestiune);	
		final Stream<Object[]> profitPerMonths = profitPerMonthsQ
			.setParameter("qTipOp", Operatiune.TipOp.IESIRE)
			.setParameter("qFrom", from)
			.setParameter("qUntil", to)
			.setParameter("qMat", "MAT")
			.getResultStream();
		
		StringBuilder acquisitionsSql = new StringBuilder();
		acquisitionsSql.append("SELECT extract(month from o.dataOp), SUM(o.valoareAchizitieFaraTVA + o.valoareAchizitieTVA)").append(PresentationUtils.NEWLINE)
			.append("FROM Operatiune o").append(PresentationUtils.NEWLINE)
			.append("WHERE o.dataOp >= :qFrom AND o.dataOp <= :qUntil AND o.tipOp = :qTipOp AND o.barcode != :qMat").append(PresentationUtils.NEWLINE)
			.append("AND o.company = :qCompany").append(PresentationUtils.NEWLINE);
		if (gestiune != null) acquisitionsSql.append("AND o.gestiune = :qGestiune").append(PresentationUtils.NEWLINE);	
		acquisitionsSql.append("GROUP BY extract(month from o.dataOp)");
		final Query acquisitionsPerMonthsQ = em.createQuery(acquisitionsSql.toString());
		acquisitionsPerMonthsQ.setParameter("qCompany", company);
		if (gestiune != null) acquisitionsPerMonthsQ.setParameter("qGestiune", gestiune);	
		// This third query switches tipOp to INTRARE, so it totals purchases rather than the cost
		// of goods sold.
		final Stream<Object[]> acquisitionsPerMonths = acquisitionsPerMonthsQ
			.setParameter("qTipOp", Operatiune.TipOp.INTRARE)
			.setParameter("qFrom", from)
			.setParameter("qUntil", to)
			.setParameter("qMat", "MAT")
			.getResultStream();
		
		// Each row's month number becomes a Month, and its BigDecimal sum becomes a double.
		return LastYearStats.from(
			salesPerMonths.collect(ListUtils.toImmutableMap(
					row -> Month.of((Integer) row[0]),
					row -> ((BigDecimal) row[1]).doubleValue())),
			profitPerMonths.collect(ListUtils.toImmutableMap(
					row -> Month.of((Integer) row[0]),
					row -> ((BigDecimal) row[1]).doubleValue())),
			last12Months,
			acquisitionsPerMonths.collect(ListUtils.toImmutableMap(
					row -> Month.of((Integer) row[0]),
					row -> ((BigDecimal) row[1]).doubleValue())));
	}
	
	/**
	 * Produces a plain-text report per car for the transport period. Each summary gives net
	 * points, the sum of negative points, the number of documents, how many fell on a Saturday and
	 * their total value, followed by one line per document in transport order. Cars are separated
	 * by a blank line, and the text starts with a from_to line.
	 */
	@Override
	public String pointsPerCar(final LocalDate from, final LocalDate to) {
		final User user = loginBean.loggedUser();
		final Company company = user.getSelectedCompany();
		
		return usersBean.allMasini().stream()
			.map(masina -> {
				final StringBuilder sbPoints = new StringBuilder();
				// COALESCE makes a car without documents report 0 rather than null. This sum
				// includes negative points, so documents worth 5, 10 and -3 points report 12
				// puncte and -3 penalizare.
				sbPoints.append("SELECT COALESCE(SUM(doc.points), 0) FROM AccountingDocument doc").append(PresentationUtils.NEWLINE)
					.append("WHERE doc.transportDateTime >= :qFrom AND doc.transportDateTime <= :qUntil AND doc.masina = :qMasina").append(PresentationUtils.NEWLINE)
					.append("AND doc.company = :qCompany").append(PresentationUtils.NEWLINE);
				final TypedQuery<Long> pointsQ = em.createQuery(sbPoints.toString(), Long.class);
				pointsQ.setParameter("qCompany", company);
				pointsQ.setParameter("qFrom", from.atStartOfDay());
				pointsQ.setParameter("qUntil", to.atTime(23, 59, 59));
				pointsQ.setParameter("qMasina", masina);
				
				// Same filter as the first query plus points < 0, so it totals only the penalties.
				final StringBuilder sbNegative = new StringBuilder();
				sbNegative.append("SELECT COALESCE(SUM(doc.points), 0) FROM AccountingDocument doc").append(PresentationUtils.NEWLINE)
					.append("WHERE doc.transportDateTime >= :qFrom AND doc.transportDateTime <= :qUntil AND doc.masina = :qMasina").append(PresentationUtils.NEWLINE)
					.append("AND doc.points < 0").append(PresentationUtils.NEWLINE)
					.append("AND doc.company = :qCompany").append(PresentationUtils.NEWLINE);
				final TypedQuery<Long> negativePointsQ = em.createQuery(sbNegative.toString(), Long.class);
				negativePointsQ.setParameter("qCompany", company);
				negativePointsQ.setParameter("qFrom", from.atStartOfDay());
				negativePointsQ.setParameter("qUntil", to.atTime(23, 59, 59));
				negativePointsQ.setParameter("qMasina", masina);
				
				// The documents themselves are loaded to count them, to count Saturday transports
				// and to list each one. Three queries therefore run per car.
				final StringBuilder sbLucrari = new StringBuilder();
				sbLucrari.append("SELECT doc FROM AccountingDocument doc").append(PresentationUtils.NEWLINE)
					.append("WHERE doc.transportDateTime >= :qFrom AND doc.transportDateTime <= :qUntil AND doc.masina = :qMasina").append(PresentationUtils.NEWLINE)
					.append("AND doc.company = :qCompany").append(PresentationUtils.NEWLINE);
				final TypedQuery<AccountingDocument> lucrariQ = em.createQuery(sbLucrari.toString(), AccountingDocument.class);
				lucrariQ.setParameter("qCompany", company);
				lucrariQ.setParameter("qFrom", from.atStartOfDay());
				lucrariQ.setParameter("qUntil", to.atTime(23, 59, 59));
				lucrariQ.setParameter("qMasina", masina);
				final ImmutableList<AccountingDocument> lucrari = lucrariQ.getResultStream().collect(ListUtils.toImmutableList());
				// Counts documents whose transport day is a Saturday, at any time of day.
				final long lucrariSambata = lucrari.stream().filter(doc -> doc.getTransportDateTime().getDayOfWeek().equals(DayOfWeek.SATURDAY)).count();
				
				final StringBuilder builder = new StringBuilder();
					builder
						.append(masina.displayName() + " "+pointsQ.getSingleResult()+" puncte, "+negativePointsQ.getSingleResult()+" penalizare, "+lucrari.size()+" lucrari, "+lucrariSambata+" sambete, "+
						PresentationUtils.displayBigDecimal(lucrari.stream().map(AccountingDocument::getTotal).reduce(BigDecimal::add).orElse(BigDecimal.ZERO))+" RON"); 
					// The per-document lines are added only when the car has documents, so a car
					// without any gets its summary line alone.
					if (!lucrari.isEmpty()) {
						builder.append(PresentationUtils.NEWLINE).append(lucrari.stream()
								.sorted(Comparator.comparing(AccountingDocument::getTransportDateTime))
								.map(accDoc -> MessageFormat.format(
										"{0} _ {1} RON", 
										accDoc.transportDetails(), PresentationUtils.displayBigDecimal(accDoc.getTotal())))
								.collect(Collectors.joining(PresentationUtils.NEWLINE)));
					}
					return builder.toString();
			})
			.collect(Collectors.joining(
					PresentationUtils.NEWLINE+PresentationUtils.NEWLINE,
					from.toString()+"_"+to.toString()+PresentationUtils.NEWLINE,
					""));
	}
	
	
	/**
	 * @return clasament per profit/zile lucrate
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent", "driver"})
	public ImmutableList<ClasamentEntry> clasament(final LocalDate from, final LocalDate to) {
		// Ranks every user by ClasamentEntry.totalPoints, highest first, for the period. For each
		// user it queries the profit without TVA of their IESIRE operations, the dates on which
		// they made such operations, and their review operations. Extra and penalty points are
		// computed from the period's documents.
		final User loggedUser = loginBean.loggedUser();
		
		// The period's documents are loaded once and reused for every user's points.
		final StringBuilder sbLucrari = new StringBuilder();
		sbLucrari.append("SELECT doc FROM AccountingDocument doc").append(PresentationUtils.NEWLINE)
			.append("WHERE doc.transportDateTime >= :qFrom AND doc.transportDateTime <= :qUntil").append(PresentationUtils.NEWLINE)
			.append("AND doc.company = :qCompany").append(PresentationUtils.NEWLINE);
		final TypedQuery<AccountingDocument> lucrariQ = em.createQuery(sbLucrari.toString(), AccountingDocument.class);
		lucrariQ.setParameter("qCompany", loggedUser.getSelectedCompany());
		lucrariQ.setParameter("qFrom", from.atStartOfDay());
		lucrariQ.setParameter("qUntil", to.atTime(23, 59, 59));
		final ImmutableList<AccountingDocument> lucrari = lucrariQ.getResultStream().collect(ListUtils.toImmutableList());
		
		// extraPoints sums mapToPointsForUser over all the period's documents, negative ones
		// included, while penaltyPoints sums it only over documents with negative points. A
		// penalty document therefore counts in both fields.
		return usersBean.allUsers().stream()
			.map(user -> {
				final ClasamentEntry clasamentEntry = new ClasamentEntry();
				clasamentEntry.setUser(user);
				
				//profit
				final StringBuilder sbProfit = new StringBuilder();
				// Profit here leaves TVA out on both sides. The outer COALESCE returns 0 for a
				// user without operations, since SUM over no rows is null.
				sbProfit.append("SELECT COALESCE(SUM(COALESCE(op.valoareVanzareFaraTVA, 0)) - SUM(COALESCE(op.valoareAchizitieFaraTVA, 0)), 0) FROM Operatiune op").append(PresentationUtils.NEWLINE)
					.append("WHERE op.dataOp >= :qFrom AND op.dataOp <= :qUntil").append(PresentationUtils.NEWLINE)
					.append("AND op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE)
					.append("AND op.operator = :qOperator").append(PresentationUtils.NEWLINE)
					.append("AND op.company = :qCompany").append(PresentationUtils.NEWLINE);
				final TypedQuery<BigDecimal> profitQ = em.createQuery(sbProfit.toString(), BigDecimal.class);
				profitQ.setParameter("qCompany", loggedUser.getSelectedCompany());
				profitQ.setParameter("qFrom", from.atStartOfDay());
				profitQ.setParameter("qUntil", to.atTime(23, 59, 59));
				profitQ.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
				profitQ.setParameter("qOperator", user);
				// findFirst takes the single aggregate row; the ZERO fallback applies only if no
				// row comes back.
				clasamentEntry.setProfit(profitQ.getResultStream().findFirst().orElse(BigDecimal.ZERO));
				
				//zile lucrate
				final StringBuilder sbDaysWorked = new StringBuilder();
				// Ten exits made on the same date, at any hours, add one day worked.
				sbDaysWorked.append("SELECT op.dataOp FROM Operatiune op").append(PresentationUtils.NEWLINE)
					.append("WHERE op.dataOp >= :qFrom AND op.dataOp <= :qUntil").append(PresentationUtils.NEWLINE)
					.append("AND op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE)
					.append("AND op.operator = :qOperator").append(PresentationUtils.NEWLINE)
					.append("AND op.company = :qCompany").append(PresentationUtils.NEWLINE);
				final TypedQuery<LocalDateTime> daysWorkedQ = em.createQuery(sbDaysWorked.toString(), LocalDateTime.class);
				daysWorkedQ.setParameter("qCompany", loggedUser.getSelectedCompany());
				daysWorkedQ.setParameter("qFrom", from.atStartOfDay());
				daysWorkedQ.setParameter("qUntil", to.atTime(23, 59, 59));
				daysWorkedQ.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
				daysWorkedQ.setParameter("qOperator", user);
				// Days worked counts distinct dates of the user's exits.
				clasamentEntry.setDaysWorked((int) daysWorkedQ.getResultStream().map(LocalDateTime::toLocalDate).distinct().count());
				
				//extra-points
				clasamentEntry.setExtraPoints(lucrari.stream()
					.mapToInt(doc -> mapToPointsForUser(doc, user))
					.sum());
				
				//penalty-points
				clasamentEntry.setPenaltyPoints(lucrari.stream()
					.filter(doc -> doc.getPoints() < 0)
					.mapToInt(doc -> mapToPointsForUser(doc, user))
					.sum())
					;
				
				//recenzii
				final StringBuilder sbRecenzii = new StringBuilder();
				// Review operations are those whose barcode equals the barcode of one of the three
				// Recenzie values, with no tipOp filter. Recenzie.from turns each match into a
				// Recenzie.
				sbRecenzii.append("SELECT op FROM Operatiune op").append(PresentationUtils.NEWLINE)
					.append("WHERE op.company = :qCompany").append(PresentationUtils.NEWLINE)
					.append("AND op.dataOp >= :qFrom AND op.dataOp <= :qUntil").append(PresentationUtils.NEWLINE)
					.append("AND op.operator = :qUser").append(PresentationUtils.NEWLINE)
					.append("AND (op.barcode = :qSmiley OR op.barcode = :qNeutru OR op.barcode = :qSad)").append(PresentationUtils.NEWLINE)
					;
				final TypedQuery<Operatiune> recenziiQuery = em.createQuery(sbRecenzii.toString(), Operatiune.class);
				recenziiQuery.setParameter("qCompany", loggedUser.getSelectedCompany());
				recenziiQuery.setParameter("qUser", user);
				recenziiQuery.setParameter("qFrom", from.atStartOfDay());
				recenziiQuery.setParameter("qUntil", to.atTime(23, 59, 59));
				recenziiQuery.setParameter("qSmiley", Operatiune.Recenzie.SMILEY.getBarcode());
				recenziiQuery.setParameter("qNeutru", Operatiune.Recenzie.NEUTRU.getBarcode());
				recenziiQuery.setParameter("qSad", Operatiune.Recenzie.SAD.getBarcode());
				clasamentEntry.setRecenzii(recenziiQuery.getResultStream().map(Operatiune.Recenzie::from).collect(ListUtils.toImmutableList()));
				
				return clasamentEntry;
			})
			.sorted(Comparator.comparing(ClasamentEntry::totalPoints).reversed())
			.collect(ListUtils.toImmutableList());
	}
	
	/**
	 * Chooses how a document's points reach a user. When the car has exactly one driver, that
	 * driver takes all the points and anyone else gets 0. With no car, no drivers or several
	 * drivers, calculatePointsForDriver splits the points by verified operations. Example: a
	 * 10-point document whose car has this user as sole driver gives that user 10.
	 */
	private static int mapToPointsForUser(
			final AccountingDocument doc,
			final User user) {
		if (doc.getMasina() == null || doc.getMasina().getDrivers().size() == 0) {
			return calculatePointsForDriver(doc, user);
		} else if (doc.getMasina().getDrivers().size() == 1) {
			return doc.getMasina().getDrivers().contains(user) ? doc.getPoints() : 0;
		} else {
			return calculatePointsForDriver(doc, user);
		}
	}
	
	/**
	 * Splits doc.getPoints() by the share of profit without TVA of the operations the driver
	 * verified. Only operations with non-negative quantity count, both in the totals and in the
	 * driver's share, and null values are left out of the totals.
	 */
	private static int calculatePointsForDriver(
			final AccountingDocument doc,
			final User driver) {
		//--- procentaj din total
//		 procentaj (operatiuneProfit=justFaraTVA) = opProfit/totalProfit 
		final BigDecimal totalVanzareFaraTVA = doc.getOperatiuni().stream()
			.filter(op -> NumberUtils.greaterThanOrEqual(op.getCantitate(), BigDecimal.ZERO))
			.map(Operatiune::getValoareVanzareFaraTVA)
			.filter(Objects::nonNull)
			.reduce(BigDecimal::add)
			.orElse(BigDecimal.ZERO);
		final BigDecimal totalAchizitieFaraTVA = doc.getOperatiuni().stream()
			.filter(op -> NumberUtils.greaterThanOrEqual(op.getCantitate(), BigDecimal.ZERO))
			.map(Operatiune::getValoareAchizitieFaraTVA)
			.filter(Objects::nonNull)
			.reduce(BigDecimal::add)
			.orElse(BigDecimal.ZERO);
		// When this total is zero, the split below falls back to counting operations instead of
		// weighing profit.
		final BigDecimal totalProfit = totalVanzareFaraTVA.subtract(totalAchizitieFaraTVA);
		
		//--- procentaj din toate operatiile
		if (NumberUtils.equal(totalProfit, BigDecimal.ZERO)) {
			// no operations means no verified operations, hence no points
			if (doc.getOperatiuni().isEmpty()) return 0;
			// Each operation is worth 1/n of the points, where n counts every operation, those
			// with negative quantity included. The drivers' shares may therefore not add up to the
			// document's points. Example: 10 points, 4 operations, 2 verified by this driver gives
			// 10 × 0.25 × 2 = 5.
			final BigDecimal procentajDinTotal = BigDecimal.ONE.divide(new BigDecimal(doc.getOperatiuni().size()), 12, RoundingMode.HALF_EVEN); 
			final long opVerificateDeDriver = doc.getOperatiuni().stream()
				.filter(op -> NumberUtils.greaterThanOrEqual(op.getCantitate(), BigDecimal.ZERO))
				.filter(op -> op.getVerificat() != null && op.getVerificat().getVerificatUser() != null)
				.filter(op -> op.getVerificat().getVerificatUser().equals(driver))
				.count();
			// The product is rounded HALF_EVEN to a whole point only once, after multiplying by
			// the count.
			return NumberUtils.multiply(new BigDecimal(doc.getPoints()), procentajDinTotal)
				.multiply(new BigDecimal(opVerificateDeDriver))
				.setScale(0, RoundingMode.HALF_EVEN)
				.intValue();
		}
		
		//--- procentaj per operatie profit
		return doc.getOperatiuni().stream()
			.filter(op -> NumberUtils.greaterThanOrEqual(op.getCantitate(), BigDecimal.ZERO))
			.filter(op -> op.getVerificat() != null && op.getVerificat().getVerificatUser() != null)
			.filter(op -> op.getVerificat().getVerificatUser().equals(driver))
			.mapToInt(op -> {
				// For each verified operation, the share is its profit over the total profit,
				// taken as an absolute value. Each share is rounded HALF_EVEN to a whole point
				// before summing. Example: with 10 points, a total profit of 40 and verified
				// operations with profits 10 and 30, 2.5 rounds to 2 and 7.5 rounds to 8, giving
				// 10.
				final BigDecimal profitOp = NumberUtils.subtract(
					op.getValoareVanzareFaraTVA(), 
					op.getValoareAchizitieFaraTVA());
					final BigDecimal procentajDinTotal = profitOp.divide(totalProfit, 12, RoundingMode.HALF_EVEN);
					return NumberUtils.multiply(new BigDecimal(doc.getPoints()), procentajDinTotal.abs())
							.setScale(0, RoundingMode.HALF_EVEN).intValue();
			})
			.sum();
	}
	
}
