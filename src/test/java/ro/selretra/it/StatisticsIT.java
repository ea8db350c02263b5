/*
 * Checks each statistics report against one fixed purchase-and-sale history that is imported for
 * every test. shop builds a separate company per report code, with two products, an admin, a
 * seller sharing the admin's role and a gestiune. It imports all operations in one job and waits
 * until the import shows up. Each report is then asked about a window ending today, and its
 * figures are compared with values worked out by hand from the class comment. The car tests also
 * import and schedule an invoice through scheduleOnCar.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import ro.selretra.beans.ImportBeanRemote;
import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.StatisticsBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.wrappers.ClasamentEntry;
import ro.selretra.wrappers.LastYearStats;
import ro.selretra.wrappers.ProductProfitability;
import ro.selretra.wrappers.ProductTurnover;
import ro.selretra.wrappers.RaionProfitability;
import ro.selretra.wrappers.SalesPerHours;

/**
 * Each test's shop buys 10 of product A at 4 and 10 of B at 6 twenty days ago, then sells (VAT 19%
 * on all values): on D1 at 10:00 the admin sells 2 A at 10 (23.80, cost 9.52), on D1 at 16:00 the
 * seller sells 1 B at 15 (17.85, cost 7.14), on D2 at 10:00 the admin sells 2 B (35.70, cost
 * 14.28).
 */
class StatisticsIT {

	/**
	 * SMTP server for createUser, which returns the seller's password from it.
	 */
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	/**
	 * The dates are fixed when the class loads. D1 (five days back) and D2 (three back) fall on
	 * different weekdays inside the ten-day windows, after the purchase twenty days back.
	 */
	private static final LocalDate TODAY = LocalDate.now();
	private static final LocalDate D1 = TODAY.minusDays(5);
	private static final LocalDate D2 = TODAY.minusDays(3);
	private static final LocalDate BOUGHT = TODAY.minusDays(20);

	/**
	 * Groups a shop's login, gestiune code, both users and gestiune; each bean accessor logs in as
	 * the admin again on every call.
	 */
	private record Shop(String email, String code, User admin, User seller, Gestiune gestiune) {
		StatisticsBeanRemote statistics() throws Exception {
			return ItSupport.remote(email, "parola1", "StatisticsBean", StatisticsBeanRemote.class);
		}

		ManagerBeanRemote manager() throws Exception {
			return ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);
		}
	}

	/**
	 * Each test needs its own code, because the code forms the admin email, the gestiune code, the
	 * barcodes and the supplier name.
	 */
	private static Shop shop(String code) throws Exception {
		String email = "statistics-" + code.toLowerCase() + "@it.test";
		ItSupport.createAdmin(email, "parola1");
		ManagerBeanRemote manager = ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);
		InvocationResult gestiune = manager.persistGestiune("Magazin", code);
		assertTrue(gestiune.statusOk(), gestiune::toString);
		assertTrue(manager.persistProduct(product(code + "-A", "10")).statusOk());
		assertTrue(manager.persistProduct(product(code + "-B", "15")).statusOk());
		// Creates the partners up front, including the supplier named by the purchase lines.
		for (String name : List.of("L1<->L2", "FURNIZOR " + code)) {
			Partner partner = new Partner();
			partner.setName(name);
			assertTrue(manager.mergePartner(partner).statusOk());
		}
		User admin = ItSupport.loggedUser(email, "parola1");
		String sellerEmail = "statistics-" + code.toLowerCase() + "-vanzator@it.test";
		// The seller shares the admin's role and logs in with the password that createUser
		// returns.
		User seller = ItSupport.loggedUser(sellerEmail, ItSupport.createUser(email, "parola1", sellerEmail, admin.getRole(), mail));
		ImportBeanRemote imports = ItSupport.remote(email, "parola1", "ImportBean", ImportBeanRemote.class);
		// Imports two NIR purchases of 10 units at costs 4 and 6 (no sale price), then three
		// cash-receipt sales. The arguments run cost, sale price, quantity, document, number,
		// partner, time.
		String job = ItSupport.runJob(imports, () -> imports.importOperations(ImmutableSet.of(
				ItSupport.importedOp(admin, code, code + "-A", "4", null, "10", "NIR", "1", "FURNIZOR " + code, BOUGHT.atTime(9, 0)),
				ItSupport.importedOp(admin, code, code + "-B", "6", null, "10", "NIR", "1", "FURNIZOR " + code, BOUGHT.atTime(9, 0)),
				ItSupport.importedOp(admin, code, code + "-A", "4", "10", "2", "BON DE CASA", "1", "CLIENT", D1.atTime(10, 0)),
				ItSupport.importedOp(seller, code, code + "-B", "6", "15", "1", "BON DE CASA", "2", "CLIENT", D1.atTime(16, 0)),
				ItSupport.importedOp(admin, code, code + "-B", "6", "15", "2", "BON DE CASA", "3", "CLIENT", D2.atTime(10, 0)))));
		assertTrue(job.startsWith("Succes"), job);
		// Waits until every product has its supplier list set, the sign used here that the
		// imported operations are stored.
		ItSupport.eventually(() -> manager.allProducts_InclInactive(), p -> p.stream().allMatch(product -> product.getFurnizori() != null));
		return new Shop(email, code, admin, seller, gestiune.extra(InvocationResult.GESTIUNE_KEY));
	}

	/**
	 * Builds a minimal product whose barcode doubles as its name, with unit "buc", category MARFA
	 * and the given unit price.
	 */
	private static Product product(String barcode, String price) {
		Product product = new Product();
		product.setBarcode(barcode);
		product.setName(barcode);
		product.setUom("buc");
		product.setCategorie("MARFA");
		product.setPricePerUom(new BigDecimal(price));
		return product;
	}

	/**
	 * Strips trailing zeros so that 23.80 prints as "23.8" and 14.00 prints as "14", which keeps
	 * the string comparisons free of scale.
	 */
	private static String plain(BigDecimal value) {
		return value.stripTrailingZeros().toPlainString();
	}

	@Test
	void profitabilityGroupsTheSalesOfEachProductUnderItsRaion() throws Exception {
		Shop shop = shop("STPROF");

		ImmutableMap<RaionProfitability, List<ProductProfitability>> profitability = shop.statistics()
				.profitability(TODAY.minusDays(10), TODAY, shop.gestiune(), ImmutableSet.of("BON DE CASA"));

		// No product has a raion, so there is only one key, and it is reused to fetch the product
		// rows.
		RaionProfitability raion = profitability.keySet().iterator().next();
		// Sales are 23.80 + 17.85 + 35.70 = 77.35; profit is 14.28 + 10.71 + 21.42 = 46.41.
		assertEquals(List.of("Fara Raion 77.35 46.41"), profitability.keySet().stream()
				.map(r -> r.getName() + " " + plain(r.getTotalSales()) + " " + plain(r.getTotalProfit())).toList());
		// A sells 2 units for 23.80, minus cost 9.52, leaving 14.28. B sells 3 units for 53.55,
		// minus cost 21.42, leaving 32.13.
		assertEquals(List.of("STPROF-A 2 23.8 14.28", "STPROF-B 3 53.55 32.13"), profitability.get(raion).stream()
				.sorted(Comparator.comparing(ProductProfitability::getBarcode))
				.map(p -> p.getBarcode() + " " + plain(p.getSoldUoms()) + " " + plain(p.getTotalSales()) + " " + plain(p.getTotalProfit()))
				.toList());
	}

	@Test
	void productTurnoverValuesTheStockAtBothEndsOfThePeriodAtTheCurrentPrice() throws Exception {
		Shop shop = shop("STTURN");
		ManagerBeanRemote manager = shop.manager();
		Gestiune l1 = manager.persistGestiune("Depozit 1", "L1").extra(InvocationResult.GESTIUNE_KEY);
		Gestiune l2 = manager.persistGestiune("Depozit 2", "L2").extra(InvocationResult.GESTIUNE_KEY);
		// Each product gets one unit in each of two other gestiuni, while the report is asked
		// about the shop's gestiune only.
		ImmutableSet<Product> stocks = ImmutableSet.of(withStoc(product("STTURN-A", "10"), l1, l2), withStoc(product("STTURN-B", "15"), l1, l2));
		ImportBeanRemote imports = ItSupport.remote(shop.email(), "parola1", "ImportBean", ImportBeanRemote.class);
		assertTrue(ItSupport.runJob(imports, () -> imports.importProducts(stocks)).startsWith("Succes"));
		// Waits until the imported stocks are visible across all gestiuni.
		ItSupport.eventually(manager::allProducts_InclInactive, p -> p.stream().allMatch(product -> product.stocAllGest().signum() > 0));

		// The expected figures agree with cost sold over average stock value: A is 9.52 / 90 ≈
		// 0.11 and B is 21.42 / 127.5 ≈ 0.17. The days agree with closing stock over cost per day:
		// 80 / 0.952 ≈ 84 and 105 / 2.142 ≈ 49.
		ImmutableList<ProductTurnover> turnover = shop.statistics().productTurnover(TODAY.minusDays(10), TODAY, shop.gestiune(), ImmutableSet.of());

		// A: stock 10 then 8 at 10 (100, 80), sold at cost 9.52; B: 10 then 7 at 15 (150, 105), cost 21.42
		assertEquals(List.of("STTURN-A 0.11 84 80", "STTURN-B 0.17 49 105"), turnover.stream()
				.map(t -> t.getProduct().getBarcode() + " " + plain(t.getTurnCycle()) + " " + plain(t.getTurnDays()) + " "
						+ plain(t.getCurrentStock()))
				.sorted().toList());
	}

	/**
	 * Adds a stock of one in each of the two gestiuni to a product built by product().
	 */
	private static Product withStoc(Product product, Gestiune l1, Gestiune l2) {
		for (Gestiune gestiune : List.of(l1, l2)) {
			ProductGestiuneMapping stoc = new ProductGestiuneMapping();
			stoc.setGestiune(gestiune);
			stoc.setStoc(BigDecimal.ONE);
			product.getStocuri().add(stoc);
		}
		return product;
	}

	@Test
	void salesPerHoursAveragesTheSalesOfEachDayAndHourOverFourWeeks() throws Exception {
		Shop shop = shop("STHOUR");

		SalesPerHours perHours = shop.statistics().salesPerHours(shop.gestiune(), ImmutableSet.of("BON DE CASA"));

		// Each slot's total is divided by four weeks: 23.80 / 4 = 5.95, 17.85 / 4 = 4.4625 shown
		// as 4.46, and 35.70 / 4 = 8.925 shown as 8.92. BigDecimal equals compares scale, so two
		// decimals are required.
		assertEquals(new BigDecimal("5.95"), perHours.average(D1.getDayOfWeek(), 10));
		assertEquals(new BigDecimal("4.46"), perHours.average(D1.getDayOfWeek(), 16));
		assertEquals(new BigDecimal("8.92"), perHours.average(D2.getDayOfWeek(), 10));
		// A slot with no sales must return zero at scale 0, as BigDecimal.ZERO is.
		assertEquals(BigDecimal.ZERO, perHours.average(D2.getDayOfWeek(), 16));
	}

	@Test
	void salesPerOperatorsAveragesEachOperatorsWeeklySalesBestFirst() throws Exception {
		Shop shop = shop("STOPER");

		ImmutableMap<User, BigDecimal> averages = shop.statistics().salesPerOperators(shop.gestiune(), ImmutableSet.of()).getAverages();

		// The admin's 23.80 + 35.70 = 59.50 over four weeks is 14.875, shown as 14.88. The
		// seller's 17.85 / 4 is 4.46. The larger average comes first.
		assertEquals(List.of(shop.admin().getEmail() + " 14.88", shop.seller().getEmail() + " 4.46"), averages.entrySet().stream()
				.map(entry -> entry.getKey().getEmail() + " " + entry.getValue()).toList());
	}

	@Test
	void lastYearStatsSumsSalesProfitAndAcquisitionsPerMonth() throws Exception {
		Shop shop = shop("STYEAR");
		// a sale of a year ago falls in this month's number, outside the twelve months shown
		ImportBeanRemote imports = ItSupport.remote(shop.email(), "parola1", "ImportBean", ImportBeanRemote.class);
		assertTrue(ItSupport.runJob(imports, () -> imports.importOperations(ImmutableSet.of(ItSupport.importedOp(shop.admin(), "STYEAR",
				"STYEAR-A", "4", "10", "1", "BON DE CASA", "4", "CLIENT", TODAY.minusYears(1).atTime(10, 0))))).startsWith("Succes"));

		LastYearStats stats = shop.statistics().lastYearStats(shop.gestiune());

		// merge adds the values, so when D1 and D2 fall in the same month they form one summed
		// entry.
		Map<Month, BigDecimal> sales = new HashMap<>(), profit = new HashMap<>(), acquisitions = new HashMap<>();
		// D1's sales are 23.80 from the admin plus 17.85 from the seller.
		sales.merge(D1.getMonth(), new BigDecimal("41.65"), BigDecimal::add);
		sales.merge(D2.getMonth(), new BigDecimal("35.70"), BigDecimal::add);
		// D1's profit is 14.28 + 10.71; D2's is 35.70 − 14.28 = 21.42.
		profit.merge(D1.getMonth(), new BigDecimal("24.99"), BigDecimal::add);
		profit.merge(D2.getMonth(), new BigDecimal("21.42"), BigDecimal::add);
		// Purchases are (10 × 4 + 10 × 6) × 1.19 = 119.00.
		acquisitions.put(BOUGHT.getMonth(), new BigDecimal("119.00"));
		// The months run oldest first, with the current month at index 11.
		assertEquals(TODAY.getMonth(), stats.getMonths().get(11));
		assertEquals(TODAY.minusMonths(11).getMonth(), stats.getMonths().get(0));
		assertEquals(perMonth(stats, sales), stats.getSales());
		assertEquals(perMonth(stats, profit), stats.getProfit());
		assertEquals(perMonth(stats, acquisitions), stats.getAcquisitions());
	}

	/**
	 * Maps each shown month to its expected value as a double, using zero for months with no
	 * activity.
	 */
	private static List<Double> perMonth(LastYearStats stats, Map<Month, BigDecimal> values) {
		return stats.getMonths().stream().map(month -> values.getOrDefault(month, BigDecimal.ZERO).doubleValue()).toList();
	}

	/**
	 * The admin, the car's only driver, takes the 12 points of a 100 RON invoice scheduled on it
	 * for D2 at 14:00.
	 */
	private static void scheduleOnCar(Shop shop) throws Exception {
		// The car number includes the shop code, so each test's car is distinct.
		InvocationResult car = shop.manager().persistMasina("BH-" + shop.code(), "Dacia", "alb", shop.gestiune().getId());
		assertTrue(car.statusOk(), car::toString);
		Masina masina = car.extra("masina_key");
		UsersBeanRemote users = ItSupport.remote(shop.email(), "parola1", "UsersBean", UsersBeanRemote.class);
		// Reads the admin from the users list and adds the car to that copy before updateUser
		// stores it.
		User admin = users.allUsers().stream().filter(shop.admin()::equals).findFirst().orElseThrow();
		admin.getMasini().add(masina);
		users.updateUser(admin, false);

		// The gestiune, partner and operator are set as new objects carrying only an import name
		// or a name.
		Gestiune gestiune = new Gestiune();
		gestiune.setImportName(shop.code());
		AccountingDocument invoice = new AccountingDocument();
		invoice.setCompany(shop.admin().getSelectedCompany());
		invoice.setPartner(new Partner());
		invoice.getPartner().setName("CLIENT " + shop.code());
		invoice.setGestiune(gestiune);
		invoice.setOperator(new User());
		invoice.getOperator().setName(shop.admin().getEmail());
		invoice.setDoc("FACTURA");
		invoice.setNrDoc("9");
		invoice.setTipDoc(Document.TipDoc.VANZARE);
		invoice.setDataDoc(D2.atTime(12, 0));
		invoice.setTotal(new BigDecimal("100"));
		invoice.setPoints(12);
		ImportBeanRemote imports = ItSupport.remote(shop.email(), "parola1", "ImportBean", ImportBeanRemote.class);
		assertTrue(ItSupport.runJob(imports, () -> imports.importAccDocs(ImmutableList.of(invoice))).startsWith("Succes"));
		// The imported invoice appears asynchronously, so filteredDocuments for D2 is polled until
		// number "9" shows up, and its id is kept.
		long invoiceId = ItSupport.eventually(() -> shop.manager().filteredDocuments(null, null, null, D2, D2,
				AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT, AccountingDocument.BancaLoad.INDIFERENT, null,
				AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI, AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null,
				AccountingDocument.ContaLoad.INDIFERENT, null, null).stream()
				.filter(doc -> "9".equals(((AccountingDocument) doc).getNrDoc())).findFirst().orElse(null), doc -> doc != null).getId();
		// Schedules the invoice on the car at 14:00 on D2; the reports below show its 12 points
		// under that car.
		InvocationResult scheduled = ItSupport.remote(shop.email(), "parola1", "VanzariBean", VanzariBeanRemote.class).scheduleDoc(invoiceId,
				masina.getId(), D2.atTime(14, 0), "Sunati inainte", "Str. Lunga 1", "0700000009", AccountingDocument.TransportType.DELIVERY, false);
		assertTrue(scheduled.statusOk(), scheduled::toString);
	}

	@Test
	void pointsPerCarListsEachCarsPointsAndScheduledDocuments() throws Exception {
		Shop shop = shop("STCAR");
		scheduleOnCar(shop);

		String points = shop.statistics().pointsPerCar(TODAY.minusDays(10), TODAY);

		// The lines are joined with CRLF: the window header, the car's line with a Saturday count
		// of 1 only when D2 is a Saturday, then the scheduled document.
		assertEquals(TODAY.minusDays(10) + "_" + TODAY + "\r\n"
				+ "BH-STCAR Dacia 12 puncte, 0 penalizare, 1 lucrari, " + (D2.getDayOfWeek() == DayOfWeek.SATURDAY ? 1 : 0)
				+ " sambete, 100.00 RON\r\n"
				+ D2.atTime(14, 0) + ", CLIENT STCAR, Str. Lunga 1, 0700000009, Sunati inainte _ 100.00 RON", points);
	}

	@Test
	void clasamentRanksTheUsersByProfitPerDayWorkedPlusTransportPoints() throws Exception {
		Shop shop = shop("STRANK");
		scheduleOnCar(shop);

		// The total is profit per day worked plus extra points: 30 / 2 + 12 = 27 for the admin and
		// 9 / 1 + 0 = 9 for the seller. These profits exclude VAT: (10 − 4) × 2 = 12 and (15 − 6)
		// × 2 = 18.
		ImmutableList<ClasamentEntry> clasament = shop.statistics().clasament(TODAY.minusDays(10), TODAY);

		// admin: profit 12 + 18 over 2 days, 12 points; seller: profit 9 in 1 day
		assertEquals(List.of(shop.admin().getEmail() + " 30 2 12 27", shop.seller().getEmail() + " 9 1 0 9"), clasament.stream()
				.map(entry -> entry.getUser().getEmail() + " " + plain(entry.getProfit()) + " " + entry.getDaysWorked() + " "
						+ entry.getExtraPoints() + " " + plain(entry.totalPoints()))
				.toList());
	}
}
