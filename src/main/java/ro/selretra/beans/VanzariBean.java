/*
 * Server-side sales logic for the selected company, run as a stateless EJB: building and closing
 * cash receipts line by line, collecting and paying money against accounting documents, deleting,
 * merging, transferring and verifying operations, scheduling deliveries and recurring contract
 * work, and reporting supplier debts and fidelity balances. Most public methods read the logged
 * user and its selected company from loginBean and check that every loaded entity belongs to that
 * company. Rule violations come back as a canceled InvocationResult with a code and a description,
 * not as an exception. An unclosed receipt is an AccountingDocument of type "BON DE CASA" with
 * number "-1": the addToBonCasa variants create or extend it and lower stock, and closeBonCasa or
 * closeFacturaBCAviz give it a real number and can create the matching payment through
 * incaseazaDoc. A payment is tied to a paid document by an AccountingDocumentMapping row that is
 * added to both sides' collections.
 */
package ro.selretra.beans;

import static ro.selretra.util.ListUtils.toImmutableList;
import static ro.selretra.util.ListUtils.toImmutableSet;
import static ro.selretra.util.PresentationUtils.safeString;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jboss.logging.Logger;

import ro.selretra.embeddable.AccountingDocumentMappingId;
import ro.selretra.embeddable.Delegat;
import ro.selretra.embeddable.Verificat;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.LobImage;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.PersistedProp;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.TempDocument;
import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.CronExpression;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.ServerConstants;
import ro.selretra.util.StringUtils;
import ro.selretra.wrappers.RulajPartener;
import ro.selretra.wrappers.ThreeEntityWrapper;

/**
 * Role rules set here apply to every method that has no RolesAllowed or PermitAll of its own, such
 * as closeBonCasa_Failed, closeBonCasa_RetrySuccess, mergeImageLobs and the incaseazaDocsOrPartner
 * overload without transformaInBC. Methods marked PermitAll are open to any authenticated caller.
 */
@Stateless
@RolesAllowed({"Super Administrator", "sales_agent"})
public class VanzariBean extends BaseCommercialBean implements VanzariBeanRemote, VanzariBeanLocal {

	// Problem code shared by the pay and collect methods whenever an amount is zero or negative.
	// incaseazaDoc also uses it when the amount still owed is not positive.
	private static final String ZERO_VALUE_ERR = "I_A459";
	// Used for problems that do not stop an operation, such as a canceled discount step inside a
	// sale, and for contracts whose schedule text cannot be read.
	private static final Logger log = Logger.getLogger(VanzariBean.class);

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult verifyPartner(long partnerId) {
		// Looks the partner up by primary key and hands the entity to the inherited verifyPartner
		// overload. A missing id reaches that overload as null.
		return verifyPartner(em.find(Partner.class, partnerId));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public Product productById(int productId) {
		// em.find returns null for an unknown id. The null check keeps the ingredient access from
		// running in that case, and null is returned to the caller.
		Product p = em.find(Product.class, productId);
		if (p != null) {
			// Calling hasNext makes the provider fill the ingredients collection now, inside the
			// transaction, so the product carries its ingredients when it leaves the bean.
			p.getIngredients().iterator().hasNext();
		}
		return p;
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public ImmutableList<Partner> allPartners() {
		// The partner list is scoped to the logged user's selected company and sorted by name
		// without regard to case.
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		return allPartners_Stream(company)
			.sorted(Comparator.comparing(Partner::getName, String.CASE_INSENSITIVE_ORDER))
			.collect(toImmutableList());
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public AccountingDocument accountingDocumentById(long documentId, boolean loadConnectionOps) {
		// Delegates to the inherited loader. loadConnectionOps is passed through unchanged.
		return loadAccDoc(documentId, loadConnectionOps);
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@PermitAll
	public PersistedProp getPersistedProp(String key) {
		// Open to any caller through PermitAll, but the property is always read for the caller's
		// own selected company, never for a company given by the client.
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		return super.getPersistedProp(company, key);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent", "supplier_order"})
	public ImmutableList<Product> allProducts() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Only active products are loaded. The third filter argument of loadProducts is left null.
		return loadProducts(company, "p.activ = true", null);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent", "supplier_order"})
	public ImmutableList<Product> allProductsForOrdering() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Products are indexed by barcode in a multimap because more than one active product may
		// carry the same code. Each one then receives the sales figures for that barcode. Products
		// flagged hideWhenOrdering are not loaded, so they are never returned.
		ImmutableListMultimap<String, Product> allProductsByBarcode = loadProducts(company, "p.activ = true AND p.hideWhenOrdering = false", null)
			.stream()
			.collect(ImmutableListMultimap.toImmutableListMultimap(Product::getBarcode, Function.identity()));
		// Per barcode and gestiune, the query gives the total and the largest single quantity of
		// outgoing operations. COALESCE counts a null quantity as 0, so a row with no quantity
		// adds nothing to either figure.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append("op.barcode, ")
			.append("op.gestiune.id, ")
			.append("SUM(COALESCE(op.cantitate, 0)), ")
			.append("MAX(COALESCE(op.cantitate, 0))")
			.append(" FROM Operatiune op").append(PresentationUtils.NEWLINE)
			.append("WHERE op.accDoc.dataDoc >= :qFrom AND op.accDoc.dataDoc <= :qUntil").append(PresentationUtils.NEWLINE)
			.append("AND op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE)
			.append("AND op.company = :qCompany").append(PresentationUtils.NEWLINE)
			.append("AND op.accDoc.doc IN :qDoc").append(PresentationUtils.NEWLINE);
		// Grouping on both barcode and gestiune gives separate figures for each stock location of
		// the same product.
		sb.append("GROUP BY op.barcode, op.gestiune.id");
		Query query = em.createQuery(sb.toString());
		query.setParameter("qCompany", company);
		// The window runs from the start of the day 90 days ago up to 23:59:59 today, based on the
		// server's current date.
		query.setParameter("qFrom", LocalDate.now()
			.minusDays(90L)
			.atStartOfDay()
		);
		query.setParameter("qUntil", LocalDate.now()
			.atTime(23, 59, 59)
		);
		// Only IESIRE operations on the three listed document types count as sales. Other outgoing
		// documents, such as transfers, are left out.
		query.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
		query.setParameter("qDoc", ImmutableList.of(
			"BON DE CASA",
			"BON CONSUM",
			"FACTURA"
		));
		// Figures are cleared before the result rows are applied. After the loop, a stock row
		// holds new figures only when it matched a sales row.
		allProductsByBarcode.values()
			.forEach(Product::resetAverageAndMaxSale);
		// Fixed divisor used to turn a total into a daily average. Example: 45 units sold gives 45
		// / 90 = 0.500000 per day, kept to 6 decimals with HALF_EVEN rounding.
		BigDecimal pastDaysForAverage = new BigDecimal(90);
		// Each row is an Object array in the SELECT order: barcode, gestiune id, summed quantity,
		// maximum quantity.
		Stream<Object[]> resultStream = query.getResultStream();
		resultStream.forEach(colArray -> {
			String barcode = (String) colArray[0];
			Integer gestiuneId = (Integer) colArray[1];
			BigDecimal cantitate = (BigDecimal) colArray[2];
			BigDecimal maxSale = (BigDecimal) colArray[3];
			// An unknown barcode, for example one that belongs only to an inactive or hidden
			// product, gives an empty list from the multimap, so that row changes nothing. Only
			// the stock row whose gestiune id equals the row's gestiune is updated.
			allProductsByBarcode.get(barcode).forEach(foundProduct -> foundProduct.getStocuri().stream()
				.filter(stc -> stc.getId().getGestiuneId() == gestiuneId)
				.findFirst()
				.ifPresent(stoc -> {
					// The average stored is the 90-day total divided by the fixed divisor, not by
					// the number of days that had sales.
					stoc.setAverageDaySale(cantitate.divide(pastDaysForAverage, 6, RoundingMode.HALF_EVEN));
					// maxSale is the largest quantity on one operation, not the best day.
					stoc.setMaxSale(maxSale);
				}));
		});
		// Returns all loaded products, including those with no sales in the window. Those keep the
		// values set by the reset.
		return ImmutableList.copyOf(allProductsByBarcode.values());
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public ImmutableList<Product> convertToProducts(ImmutableList<Operatiune> ops) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// The conversion is done by the inherited method for the caller's selected company.
		return super.convertToProducts(company, ops);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public ImmutableList<AccountingDocument> unfinishedBonuriCasa() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// The criteria query finds this user's unclosed receipts: "BON DE CASA" documents in the
		// selected company and gestiune whose number is still the "-1" placeholder.
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
		Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
		CriteriaQuery<AccountingDocument> select = cq.select(rootEntry)
			.where(cb.and(
				cb.equal(rootEntry.get("company"), company),
				cb.equal(rootEntry.get("doc"), "BON DE CASA"),
				cb.equal(rootEntry.get("operator"), user),
				cb.equal(rootEntry.get("gestiune"), user.getSelectedGestiune()),
				cb.equal(rootEntry.get("nrDoc"), "-1")
			));
		TypedQuery<AccountingDocument> query = em.createQuery(select);
		// peek starts loading each document's operations while the transaction is open, so the
		// receipts come back with their lines.
		return query.getResultStream()
			.peek(doc -> doc.getOperatiuni()
				.iterator().hasNext()
			)
			.collect(toImmutableList());
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public ImmutableList<AccountingDocument> bonuriZiuaCurenta() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Loads the selected gestiune's sale documents dated today for this user. Every other
		// filter is passed as INDIFERENT or null. The result is sorted newest first by document
		// date.
		return loadAccDocs(user, company, user.getSelectedGestiune().getId(), null, Document.TipDoc.VANZARE, LocalDate.now(), LocalDate.now(),
				AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT, AccountingDocument.BancaLoad.INDIFERENT,
				null, AccountingDocument.ContaLoad.INDIFERENT, AccountingDocument.CoveredDocsLoad.INDIFERENT,
				null, user.getId(), null, null, null
			).stream()
			.sorted(Comparator.comparing(Document::getDataDoc)
				.reversed()
			)
			.collect(toImmutableList());
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult closeFacturaBCAviz(long docId, String docType, BigDecimal achitat, ContBancar contBancar, boolean casaActiva, String paidDocNr, boolean addFidelityPoints) {
		// Closes an unclosed receipt as the document type chosen by the caller, for example
		// "FACTURA", and can record a payment for it in the same transaction.
		AccountingDocument unclosedBon = em.find(AccountingDocument.class, docId);
		// The interest-group discount is applied before any check or total is read, so
		// unpaidAmount already reflects it. A canceled discount step is only logged and does not
		// stop the closing.
		InvocationResult discResult = addDiscountGrupaInteres(unclosedBon, true);
		if (discResult.statusCanceled()) {
			log.error("closeFacturaBCAviz discResult: " + discResult.toTextDescriptionWithCode());
		}
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		boolean isFactura = "FACTURA".equalsIgnoreCase(docType);
		// The amount still owed is captured here, before the document is renumbered. Both the
		// overpayment check and the decision to record a payment use this value.
		BigDecimal unpaidAmount = unclosedBon.totalUnlinked();
		// Picks the newest payment already linked to the receipt, or null when none exists. It is
		// reported only on the early "already closed" result below.
		AccountingDocument chitanta = unclosedBon.getPaidBy()
			.stream()
			.map(AccountingDocumentMapping::getPays)
			.sorted(Comparator.comparing(Document::getDataDoc)
				.reversed()
			)
			.findFirst()
			.orElse(null);
		// First version of the result data. It goes back only with the "already closed" cancel, so
		// the caller can still show the document and its earlier receipt.
		ImmutableMap.Builder<String, Object> extra = ImmutableMap.builder();
		extra.put("accounting_doc_key", unclosedBon);
		extra.put("bonuri_casa_key", new ArrayList<>());
		if (chitanta != null && "FACTURA".equalsIgnoreCase(unclosedBon.getDoc()) && contBancar == null) {
			extra.put("chitanta_doc_key", chitanta);
		}
		// Every line of the receipt must belong to the selected company before anything is
		// changed.
		if (unclosedBon.getOperatiuni_Stream()
			.filter(op -> !Objects.equals(op.getCompany(), company))
			.findAny()
			.isPresent()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("CF_FP244")
				.description("Operatiunile trebuie sa aiba compania " + safeString(company, Company::displayName))
			);
		}
		// A document that is no longer an unclosed receipt cannot be closed again.
		if (!AccountingDocument.isUnclosedBonCasa(unclosedBon)) {
			return InvocationResult.canceled(extra.build(),
				InvocationResult.Problem.code("CF_BCls264")
					.description("Documentul este deja inchis: " + unclosedBon.displayName())
			);
		}
		if (unclosedBon.getPartner() == null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("CF_FP267")
				.description("Trebuie specificat partenerul!")
			);
		}
		// Only the operator who opened the receipt may close it. Role does not override this
		// check.
		if (!user.equals(unclosedBon.getOperator())) {
			return InvocationResult.canceled(InvocationResult.Problem.code("CF_OU267")
				.description("Nu puteti inchide bonul altui utilizator: " + unclosedBon.getOperator())
			);
		}
		// Users who are not super administrators may only choose a type from
		// VANZARE_NO_BONCASA_DOC_TYPES.
		if (!AccountingDocument.VANZARE_NO_BONCASA_DOC_TYPES.contains(docType)
			&& !user.getRole().isSuperAdmin()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("CF_NOPERM270")
				.description("Trebuie sa alegeti unul din tipurile: " + AccountingDocument.VANZARE_NO_BONCASA_DOC_TYPES)
			);
		}
		// An overpayment is refused only while something is still owed. Example: 100 owed and 120
		// offered is canceled, 100 owed and 100 offered passes. When nothing is owed the check is
		// skipped and no payment is recorded later.
		if (NumberUtils.greaterThan(unpaidAmount, BigDecimal.ZERO)
			&& NumberUtils.greaterThan(achitat, unpaidAmount)
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("I_U365")
				.description("Valoarea neachitata " + unpaidAmount + " este mai mica decat valoarea pe care doriti sa o incasati " + achitat)
			);
		}
		// A factura paid by card needs the number of the card terminal's slip, which is used later
		// as the payment document number.
		if (StringUtils.isEmpty(paidDocNr) && isFactura && contBancar != null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("I_PN430")
				.description("In cazul in care incasati o factura prin card trebuie sa introduceti numarul chitantei scoasa de POS-ul bancar!")
			);
		}
		// A receipt started on an earlier day is re-dated to now, so the closed document is dated
		// and numbered on its closing day.
		if (!unclosedBon.getDataDoc().toLocalDate().equals(LocalDate.now())) {
			unclosedBon.setDataDoc(LocalDateTime.now());
			unclosedBon.setDataReceptie(LocalDateTime.now());
		}
		if (unclosedBon.getPartner() == null) {
			unclosedBon.setPartner(opInternaPartner(company));
		}
		// The number is taken from the sequence for the new document type in this gestiune across
		// the whole date range, not per day as in closeBonCasa.
		String nextNr = nextDocNr(company, docType, unclosedBon.getGestiune(), LocalDateUtils.POSTGRES_MIN, LocalDateUtils.POSTGRES_MAX, Document.TipDoc.VANZARE);
		// Company, type and both numbers are set on the managed entity and are written at commit
		// without a merge call.
		unclosedBon.setCompany(company);
		unclosedBon.setDoc(docType);
		unclosedBon.setNrDoc(nextNr);
		unclosedBon.setNrReceptie(nextNr);
		// A factura is marked as booked in accounting with rpz set, and so are its lines whose
		// category equals "MARFA". Other lines keep their rpz value.
		if (isFactura) {
			unclosedBon.setInContabilitate(true);
			unclosedBon.setRpz(true);
			unclosedBon.getOperatiuni()
				.stream()
				.filter(op -> StringUtils.globalIsMatch(op.getCategorie(), "MARFA", StringUtils.TextFilterMethod.EQUALS))
				.forEach(op -> op.setRpz(true));
		}
		// Cleared so the final result reports only a payment made in this call, never the older
		// one found above.
		chitanta = null;
		ArrayList<AccountingDocument> bonuriCasa = new ArrayList<>();
		// A payment is recorded only when something is owed and a positive amount was given.
		// Otherwise the document is closed unpaid.
		if (NumberUtils.greaterThan(unpaidAmount, BigDecimal.ZERO)
			&& NumberUtils.greaterThan(achitat, BigDecimal.ZERO)
		) {
			// Fresh AtomicReference holders are passed so createBonCasa can track its running
			// amounts. Any receipts it produces are collected in bonuriCasa and returned under
			// "bonuri_casa_key".
			createBonCasa(bonuriCasa, unclosedBon, new AtomicReference<>(BigDecimal.ZERO), new AtomicReference<>(achitat), achitat, user, true, casaActiva, Optional.empty());
			String paidDocDoc = null;
			// Payment document type: "CARD" when a bank account is given, otherwise "CHITANTA" for
			// a factura and "MONETAR" for any other type.
			if (contBancar != null) {
				paidDocDoc = "CARD";
			} else if (isFactura) {
				paidDocDoc = "CHITANTA";
			} else {
				paidDocDoc = "MONETAR";
			}
			// The bank account reaches incaseazaDoc only for a factura. incaseazaDoc is called
			// directly on this instance, so it runs in the current transaction and its own role
			// list is not checked again.
			chitanta = incaseazaDoc(unclosedBon, achitat, isFactura ? contBancar : null, paidDocDoc, true, paidDocNr)
				.extra("chitanta_doc_key");
			if (addFidelityPoints) {
				// Fidelity points are added through a discount document that is based on the
				// payment just made.
				createDiscountDoc(chitanta, user, true);
			}
		}
		// The result is rebuilt after closing so it carries the renumbered document, the new
		// receipts and, for a factura paid without a bank account, the new payment.
		extra = ImmutableMap.builder();
		extra.put("accounting_doc_key", unclosedBon);
		extra.put("bonuri_casa_key", bonuriCasa);
		if (chitanta != null && isFactura && contBancar == null) {
			extra.put("chitanta_doc_key", chitanta);
		}
		return InvocationResult.ok(extra.build());
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "pay_docs"})
	public InvocationResult platesteDoc(Long accDocId, BigDecimal achitat, boolean regCasa, ContBancar contBancar, String paidDocDoc, String paidDocNr, LocalDateTime paidDocData, boolean persist) {
		// Records an outgoing payment against one document. With persist false the payment is
		// built and returned but not saved or linked.
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		AccountingDocument accDoc = em.find(AccountingDocument.class, accDocId);
		// The amount still owed is read before any check, from the document's existing payment
		// links.
		BigDecimal unpaidAmount = accDoc.totalUnlinked();
		if (!Objects.equals(accDoc.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("P_U345")
				.description(MessageFormat.format("Compania documentului platit este {0}, iar compania selectata {1}!",
					safeString(accDoc.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		if (accDoc.getOperatiuni_Stream()
			.filter(op -> !Objects.equals(op.getCompany(), company))
			.findAny()
			.isPresent()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("P_U349")
				.description("Operatiunile trebuie sa aiba compania " + safeString(company, Company::displayName))
			);
		}
		// The amount must be positive. Example: 0 or -5 is canceled with ZERO_VALUE_ERR.
		if (NumberUtils.smallerThanOrEqual(achitat, BigDecimal.ZERO)) {
			return InvocationResult.canceled(InvocationResult.Problem.code(ZERO_VALUE_ERR)
				.description("Valoarea pe care doriti sa o platiti este mai mica decat 0: " + achitat)
			);
		}
		// Paying the exact amount owed is allowed, anything above it is not. Example: 50 owed
		// accepts 50 and cancels 50.01.
		if (NumberUtils.greaterThan(achitat, unpaidAmount)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("P_U366")
				.description("Valoarea neachitata " + unpaidAmount + " este mai mica decat valoarea pe care doriti sa o platiti " + achitat)
			);
		}
		// The VAT rate comes from the paid document, and the divisor derived from it is passed to
		// createPlata to split VAT out of the amount.
		BigDecimal tvaPercent = AccountingDocument.extractTvaPercentage(accDoc, company, em);
		BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);
		// The payment description names the paid document's type, number and date.
		AccountingDocument paidDoc = createPlata(user, accDoc.getPartner(), accDoc.getGestiune(),
			MessageFormat.format("CV {0} nr {1} din {2}", accDoc.getDoc(), accDoc.getNrDoc(),
				LocalDateUtils.displayLocalDate(accDoc.getDataDoc().toLocalDate())
			), achitat, regCasa, contBancar, paidDocDoc, paidDocNr, paidDocData, tvaExtractDivisor
		);
		if (persist) {
			// The payment is persisted before the mapping because the mapping id is built from
			// paidDoc.getId(). That relies on persist assigning the identifier.
			em.persist(paidDoc);
			AccountingDocumentMapping accDocMapping = new AccountingDocumentMapping();
			// The whole payment total is linked to this one document. Both collections are updated
			// as well, so objects already loaded in this transaction see the new link.
			accDocMapping.setTotal(paidDoc.getTotal());
			accDocMapping.setPays(paidDoc);
			accDocMapping.setPaid(accDoc);
			accDocMapping.setId(new AccountingDocumentMappingId(paidDoc.getId(), accDoc.getId()));
			em.persist(accDocMapping);
			paidDoc.getPaidDocs().add(accDocMapping);
			accDoc.getPaidBy().add(accDocMapping);
			// An audit event is written only when the payment is actually saved.
			persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_ACC_DOC, user, paidDoc));
		}
		return InvocationResult.ok(ImmutableMap.of(
			"chitanta_doc_key", paidDoc
		));
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "pay_docs"})
	public InvocationResult platestePartner(Long partnerId, BigDecimal achitat, boolean regCasa, ContBancar contBancar, String paidDocDoc, String paidDocNr, LocalDateTime paidDocData, boolean persist) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		Partner partner = em.find(Partner.class, partnerId);
		// The limit is the partner's total supplier debt, not a single document's open amount.
		BigDecimal unpaidAmount = partner.supplierDebtTotal();
		if (!Objects.equals(partner.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("P_U392")
				.description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!",
					safeString(partner.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		if (NumberUtils.smallerThanOrEqual(achitat, BigDecimal.ZERO)) {
			return InvocationResult.canceled(InvocationResult.Problem.code(ZERO_VALUE_ERR)
				.description("Valoarea pe care doriti sa o platiti este mai mica decat 0: " + achitat)
			);
		}
		if (NumberUtils.greaterThan(achitat, unpaidAmount)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("P_U367")
				.description("Valoarea neachitata " + unpaidAmount + " este mai mica decat valoarea pe care doriti sa o platiti " + achitat)
			);
		}
		// The VAT rate is the company property "tva_percent", with "0.19" used when it has no
		// value.
		BigDecimal tvaPercent = new BigDecimal(getOrCreate(em, company, "tva_percent")
			.getValueOr("0.19")
		);
		BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);
		// The payment is booked to the user's selected gestiune and described as "PLATA". No
		// AccountingDocumentMapping is created, so the payment is not tied to any document.
		AccountingDocument paidDoc = createPlata(user, partner, user.getSelectedGestiune(), "PLATA", achitat,
			regCasa, contBancar, paidDocDoc, paidDocNr, paidDocData, tvaExtractDivisor);
		if (persist) {
			em.persist(paidDoc);
			persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_ACC_DOC, user, paidDoc));
		}
		return InvocationResult.ok(ImmutableMap.of(
			"chitanta_doc_key", paidDoc
		));
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "pay_docs"})
	public InvocationResult platesteDocs(ImmutableSet<Long> accDocIds, @Nullable Long partnerId, BigDecimal achitat, boolean regCasa, @Nullable ContBancar contBancar, String paidDocDoc, String paidDocNr, LocalDateTime paidDocData, boolean persist) {
		// Pays several purchase documents of one partner with one payment and spreads the amount
		// over them.
		TypedQuery<AccountingDocument> query = em.createQuery(
			"SELECT doc FROM AccountingDocument doc WHERE doc.id in :qIds", AccountingDocument.class
		);
		query.setParameter("qIds", accDocIds);
		// The query is not run for an empty id set, so an empty IN list never reaches the
		// database.
		List<AccountingDocument> notFullyCoveredCumparari = accDocIds.isEmpty()
			? ImmutableList.of()
			: query.getResultList();
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// When partnerId is null, the partner is taken from the first loaded document. In that
		// case accDocIds must name at least one document, or the get call throws.
		Partner partner = partnerId != null
			? em.find(Partner.class, partnerId)
			: notFullyCoveredCumparari.stream()
				.map(Document::getPartner)
				.findFirst()
				.get();
		if (notFullyCoveredCumparari.stream()
			.filter(doc -> !Objects.equals(doc.getCompany(), company))
			.findAny()
			.isPresent()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("PD432")
				.description("Documentele trebuie sa aiba compania " + safeString(company, Company::displayName))
			);
		}
		// Every selected document must be a CUMPARARE. Sales documents are refused.
		if (notFullyCoveredCumparari.stream()
			.filter(accDoc -> !Document.TipDoc.CUMPARARE.equals(accDoc.getTipDoc()))
			.findAny()
			.isPresent()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("PD387")
				.description("Documentele selectate nu sunt documente de cumparare!")
			);			
		}
		// All selected documents must belong to one partner. An empty selection passes this check.
		if (notFullyCoveredCumparari.stream()
			.map(Document::getPartner)
			.map(Partner::getId)
			.distinct()
			.count() > 1
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("PD394")
				.description("Selectati doar un partener sau documente de la un singur partener!")
			);
		}
		if (NumberUtils.smallerThanOrEqual(achitat, BigDecimal.ZERO)) {
			return InvocationResult.canceled(InvocationResult.Problem.code(ZERO_VALUE_ERR)
				.description("Valoarea pe care doriti sa o platiti este mai mica decat 0: " + achitat)
			);
		}
		// Checked after the document checks because the partner may come from a document rather
		// than from partnerId.
		if (!Objects.equals(partner.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("PD445")
				.description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!",
					safeString(partner.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		// An empty selection gives an empty text, and the payment is then described as "PLATA"
		// instead of listing the documents.
		String cumparariToText = notFullyCoveredCumparari.stream()
			.map(AccountingDocument::displayNameShort)
			.collect(Collectors.joining(", "));
		BigDecimal tvaPercent = AccountingDocument.extractTvaPercentage(notFullyCoveredCumparari, company, em);
		BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);
		AccountingDocument paidDoc = createPlata(user, partner, user.getSelectedGestiune(), StringUtils.isEmpty(cumparariToText)
			? "PLATA"
			: MessageFormat.format("CV {0}", cumparariToText), achitat, regCasa, contBancar, paidDocDoc, paidDocNr,
			paidDocData, tvaExtractDivisor);
		if (persist) {
			em.persist(paidDoc);
			// The amount is spread over the documents from the smallest open amount to the
			// largest. Example: 150 against open amounts 40, 100 and 70 links 40, then 70, then 40
			// to the document owing 100.
			AtomicReference<BigDecimal> moneyLeft = new AtomicReference<>(achitat);
			notFullyCoveredCumparari.stream()
				.sorted(Comparator.comparing(AccountingDocument::totalUnlinked))
				.forEach(cumparare -> {
					// Once the money is used up, the remaining documents are skipped.
					if (NumberUtils.smallerThanOrEqual(moneyLeft.get(), BigDecimal.ZERO)) {
						return;	
					}
					// Each document gets at most what it still owes. Example: 300 against 40, 70
					// and 100 links all three in full, and the other 90 stays on the payment
					// without a link.
					BigDecimal linkedAmount = moneyLeft.get().min(cumparare.totalUnlinked());
					moneyLeft.set(moneyLeft.get().subtract(linkedAmount));
					// A document that owes nothing gets a zero amount here and no mapping row.
					if (!NumberUtils.equal(linkedAmount, BigDecimal.ZERO)) {
						AccountingDocumentMapping accDocMapping = new AccountingDocumentMapping();
						accDocMapping.setTotal(linkedAmount);
						accDocMapping.setPays(paidDoc);
						accDocMapping.setPaid(cumparare);
						accDocMapping.setId(new AccountingDocumentMappingId(paidDoc.getId(), cumparare.getId()));
						em.persist(accDocMapping);
						paidDoc.getPaidDocs().add(accDocMapping);
						cumparare.getPaidBy().add(accDocMapping);
					}
				});
			persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_ACC_DOC, user, paidDoc));
		}
		return InvocationResult.ok(ImmutableMap.of(
			"chitanta_doc_key", paidDoc
		));
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent", "incaseaza_docs"})
	public InvocationResult incaseazaDoc(AccountingDocument doc, BigDecimal achitat, ContBancar contBancar, String paidDocDoc, boolean persist, String paidDocNr) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// The payment is registered in the cash register only for a "FACTURA" paid without a bank
		// account.
		boolean regCasa = "FACTURA".equalsIgnoreCase(doc.getDoc()) && contBancar == null;
		BigDecimal unpaidAmount = doc.totalUnlinked();
		if (!Objects.equals(doc.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("I_PN505")
				.description(MessageFormat.format("Compania documentului este {0}, iar compania selectata {1}!",
					safeString(doc.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		if (NumberUtils.smallerThanOrEqual(achitat, BigDecimal.ZERO)) {
			return InvocationResult.canceled(InvocationResult.Problem.code(ZERO_VALUE_ERR)
				.description("Valoarea pe care doriti sa o incasati este mai mica sau egala cu 0: " + achitat)
			);
		}
		// A document that is already fully paid, or owes a negative amount, cannot be collected.
		if (NumberUtils.smallerThanOrEqual(unpaidAmount, BigDecimal.ZERO)) {
			return InvocationResult.canceled(InvocationResult.Problem.code(ZERO_VALUE_ERR)
				.description("Valoarea ramasa de achitat este mai mica sau egala cu 0: " + unpaidAmount)
			);
		}
		if (NumberUtils.greaterThan(achitat, unpaidAmount)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("I_U366")
				.description("Valoarea neachitata " + unpaidAmount + " este mai mica decat valoarea pe care doriti sa o incasati " + achitat)
			);
		}
		// Any card payment needs the terminal slip number, whatever the document type.
		if (StringUtils.isEmpty(paidDocNr)
			&& contBancar != null
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("I_PN560")
				.description("In cazul in care incasati o factura prin card trebuie sa introduceti numarul chitantei scoasa de POS-ul bancar!")
			);
		}
		BigDecimal tvaPercent = AccountingDocument.extractTvaPercentage(doc, company, em);
		BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);
		// The receipt is described by the collected document's type, number and date. paidDocDoc,
		// for example "MONETAR" or "CARD", sets the receipt's document type.
		AccountingDocument paidDoc = createIncasare(user, doc.getPartner(), doc.getGestiune(),
			MessageFormat.format("CV {0} nr {1} din {2}", doc.getDoc(), doc.getNrDoc(),
				LocalDateUtils.displayLocalDate(doc.getDataDoc().toLocalDate())
			), achitat, paidDocDoc, regCasa, contBancar, paidDocNr, tvaExtractDivisor
		);
		if (persist) {
			em.persist(paidDoc);
			// As in platesteDoc, the mapping is built after persist so it can use the new
			// receipt's id, and the whole receipt total is linked to the document.
			AccountingDocumentMapping accDocMapping = new AccountingDocumentMapping();
			accDocMapping.setTotal(paidDoc.getTotal());
			accDocMapping.setPays(paidDoc);
			accDocMapping.setPaid(doc);
			accDocMapping.setId(new AccountingDocumentMappingId(paidDoc.getId(), doc.getId()));
			em.persist(accDocMapping);
			paidDoc.getPaidDocs().add(accDocMapping);
			doc.getPaidBy().add(accDocMapping);
			persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_ACC_DOC, user, paidDoc));
		}
		return InvocationResult.ok(ImmutableMap.of(
			"chitanta_doc_key", paidDoc
		));
	}

	// Overload without transformaInBC and with only the class-level roles. It calls the full
	// overload through the container's business object, so that overload's role list and
	// transaction attribute apply, with transformaInBC set to false.
	@Override
	public InvocationResult incaseazaDocsOrPartner(ImmutableSet<Long> vanzareDocIds, Long partnerId, BigDecimal achitat, ContBancar contBancar, boolean casaActiva,
		boolean persist, String paidDocNr, boolean transformaInFactura, boolean addDiscountDoc, BigDecimal discFolosit, LocalDate dataDocPlata, ImmutableSet<Long> tempDocIds) {
		return ctx.getBusinessObject(VanzariBeanRemote.class).incaseazaDocsOrPartner(vanzareDocIds, partnerId, achitat, contBancar, casaActiva, persist, paidDocNr, transformaInFactura,
			false, addDiscountDoc, discFolosit, dataDocPlata, tempDocIds);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "incaseaza_docs"})
	public InvocationResult incaseazaDocsOrPartner(ImmutableSet<Long> vanzareDocIds, Long partnerId, BigDecimal achitat, ContBancar contBancar, boolean casaActiva,
		boolean persist, String paidDocNr, boolean transformaInFactura, boolean transformaInBC, boolean addDiscountDoc, BigDecimal discFolosit, LocalDate dataDocPlata, ImmutableSet<Long> tempDocIds) {
		// All collection logic is in the base class. Optional.empty() is passed for its last
		// argument.
		return super.incaseazaDocsOrPartner(vanzareDocIds, partnerId, achitat, contBancar, casaActiva, persist, paidDocNr, transformaInFactura,
			transformaInBC, addDiscountDoc, discFolosit, dataDocPlata, tempDocIds, Optional.empty());
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult closeBonCasa_Failed(ImmutableSet<Long> bonIds) {
		// Marks receipts whose fiscal printing failed by adding "_NEFISCALIZAT" to their number.
		// Missing or foreign ids are logged and skipped, and the call still returns ok.
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		for (Long bonId : bonIds) {
			AccountingDocument failedBon = em.find(AccountingDocument.class, bonId);
			if (failedBon == null) {
				log.error("CBC_F648 " + "Nu a fost gasit documentul cu id: " + bonId);
				continue;
			}
			if (!Objects.equals(failedBon.getCompany(), company)) {
				log.error("CBC_F649 " + "Bonul " + bonId + " trebuie sa aiba compania " + safeString(company, Company::displayName));
				continue;
			}
			// The suffix is appended only when the match test finds it is not already in the
			// number, so repeated calls leave one suffix. Example: "12" becomes "12_NEFISCALIZAT".
			if (StringUtils.globalIsMatch(failedBon.getNrDoc(), "_NEFISCALIZAT", StringUtils.TextFilterMethod.NOT_CONTAINS)) {
				failedBon.setNrDoc(failedBon.getNrDoc() + "_NEFISCALIZAT");
			}
		}
		return InvocationResult.ok();
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult closeBonCasa_RetrySuccess(ImmutableSet<Long> bonIds) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		for (Long bonId : bonIds) {
			AccountingDocument failedBon = em.find(AccountingDocument.class, bonId);
			if (failedBon == null) {
				log.error("CBC_RS667 " + "Nu a fost gasit documentul cu id: " + bonId);
				continue;
			}
			if (!Objects.equals(failedBon.getCompany(), company)) {
				log.error("CBC_RS670 " + "Bonul " + bonId + " trebuie sa aiba compania " + safeString(company, Company::displayName));
				continue;
			}
			// Removes every occurrence of the suffix, so "12_NEFISCALIZAT" goes back to "12". A
			// null number stays null. The suffix contains no regex metacharacters, so replaceAll
			// treats it literally.
			failedBon.setNrDoc(Optional.ofNullable(failedBon.getNrDoc())
				.map(nr -> nr.replaceAll("_NEFISCALIZAT", ""))
				.orElse(null)
			);
		}
		return InvocationResult.ok();
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult closeBonCasa(long bonId, boolean casaActive) {
		// Closes an unclosed receipt either as a fiscal receipt or, without the register, as a
		// "PROCES VERBAL". The id is assumed to exist, because the entity is used without a null
		// check.
		AccountingDocument unclosedBon = em.find(AccountingDocument.class, bonId);
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		if (unclosedBon.getOperatiuni_Stream()
			.filter(op -> !Objects.equals(op.getCompany(), company))
			.findAny()
			.isPresent()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("CB_BCls1063")
				.description("Operatiunile trebuie sa aiba compania " + safeString(company, Company::displayName))
			);
		}
		if (!AccountingDocument.isUnclosedBonCasa(unclosedBon)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("CB_BCls201")
				.description("Bonul de casa este inchis sau nu este bon de casa: " + unclosedBon.displayName())
			);
		}
		if (!user.equals(unclosedBon.getOperator())) {
			return InvocationResult.canceled(InvocationResult.Problem.code("CB_OU205")
				.description("Nu puteti inchide bonul altui utilizator: " + unclosedBon.getOperator())
			);
		}
		// Closing without the cash register needs the "close_bon_without_casa" permission or super
		// administrator rights.
		if (!casaActive
			&& !user.getRole().hasPermission("close_bon_without_casa")
			&& !user.getRole().isSuperAdmin()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("CB_NOPERM208")
				.description("Nu aveti permisiunea de a inchide un bon fara a bifa casa de marcat!")
			);
		}
		unclosedBon.setCompany(company);
		// Placeholder only. Both branches below replace it with the next number in the sequence.
		String nextNr = "1";
		// The document is re-dated to now before numbering, because the number range below is the
		// document's own day.
		unclosedBon.setDataDoc(LocalDateTime.now());
		unclosedBon.setDataReceptie(LocalDateTime.now());
		Partner standardPartner = standardPartner(company);
		Partner opInternaPartner = opInternaPartner(company);
		if (casaActive) {
			// With the register active, the receipt is numbered in that day's "BON DE CASA"
			// sequence for its gestiune. A receipt without a partner gets the company's standard
			// partner.
			nextNr = nextDocNr(company, "BON DE CASA", unclosedBon.getGestiune(),
				unclosedBon.getDataDoc().toLocalDate().atStartOfDay(),
				unclosedBon.getDataDoc().toLocalDate().atTime(LocalDateUtils.POSTGRES_MAX_TIME),
				Document.TipDoc.VANZARE, true
			);
			if (unclosedBon.getPartner() == null) {
				unclosedBon.setPartner(standardPartner);
			}
		} else {
			// Without the register, the document becomes a "PROCES VERBAL" with its own daily
			// sequence. A document without a partner gets the internal-operations partner.
			nextNr = nextDocNr(company, "PROCES VERBAL", unclosedBon.getGestiune(),
				unclosedBon.getDataDoc().toLocalDate().atStartOfDay(),
				unclosedBon.getDataDoc().toLocalDate().atTime(LocalDateUtils.POSTGRES_MAX_TIME),
				Document.TipDoc.VANZARE, true
			);
			unclosedBon.setDoc("PROCES VERBAL");
			if (unclosedBon.getPartner() == null) {
				unclosedBon.setPartner(opInternaPartner);
			}
		}
		unclosedBon.setNrDoc(nextNr);
		unclosedBon.setNrReceptie(nextNr);
		// Only a real customer, meaning neither default partner, gets a cash collection for the
		// full total and fidelity points. Sales to the default partners stay unpaid.
		if (!standardPartner.equals(unclosedBon.getPartner())
			&& !opInternaPartner.equals(unclosedBon.getPartner())
		) {
			AccountingDocument incasare = incaseazaDoc(unclosedBon, unclosedBon.getTotal(), null,
				"MONETAR", true, null)
				.extra("chitanta_doc_key");
			// The discount document is created only when the collection returned a receipt under
			// "chitanta_doc_key".
			if (incasare != null) {
				createDiscountDoc(incasare, user, true);
			}
		}
		// Starts loading the lines inside the transaction so the returned receipt carries them.
		unclosedBon.getOperatiuni()
			.iterator()
			.hasNext();
		return InvocationResult.ok(ImmutableMap.of(
			"accounting_doc_key", unclosedBon
		));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult addToBonCasa(String productBarcode, BigDecimal cantitate, BigDecimal overridePret, Long accDocId, boolean negativeAllowed, 
			Operatiune.TransferType transferType, String overrideName) {
		// Adds one product line to the user's unclosed receipt, creating the receipt when accDocId
		// is null. Stock, transfers between the two gestiuni and on-demand production are handled
		// along the way.
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		if (StringUtils.isEmpty(productBarcode)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("NOCODE01")
				.description("Nu ati introdus un cod de bare!")
			);
		}
		if (cantitate == null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("NOCANT01")
				.description("Nu ati introdus cantitatea!")
			);
		}
		// The named query looks the product up by barcode inside the company. Exactly one match is
		// needed: none or several cancel the call.
		TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
		query.setParameter("qCompany", company);
		query.setParameter("qBarcode", productBarcode);
		List<Product> dbProductsFound = query.getResultList();
		if (dbProductsFound.isEmpty()) {
			return InvocationResult.canceled(InvocationResult.Problem.code("PNT01")
				.description(MessageFormat.format("Produsul cu codul de bare {0} nu a fost gasit in baza de date!", productBarcode))
			);
		}
		if (dbProductsFound.size() > 1) {
			return InvocationResult.canceled(InvocationResult.Problem.code("TMPFsB01")
				.description(MessageFormat.format("In baza de date au fost gasite {0} produse cu acelasi cod de bare: {1}", dbProductsFound.size(), productBarcode))
			);
		}
		// A manual price is accepted only with the "modify_product_price_in_sale" permission.
		if (overridePret != null
			&& !user.getRole().hasPermission("modify_product_price_in_sale")
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DTBCPermMP332")
				.description("Nu aveti permisiunea de a modifica pretul produselor!")
			);
		}
		Product dbProduct = dbProductsFound.get(0);
		// The stock row for the user's selected gestiune must exist, or get throws.
		ProductGestiuneMapping stocMapping = dbProduct.getStocuri().stream()
			.filter(stoc -> stoc.getGestiune().equals(user.getSelectedGestiune()))
			.findFirst()
			.get();
		// The other gestiune is the first stock row that is not the selected one. When the product
		// has exactly two stock rows, that is the single other location. Without one it is null.
		ProductGestiuneMapping otherGestStocMapping = dbProduct.getStocuri().stream()
			.filter(stoc -> !stoc.getGestiune().equals(user.getSelectedGestiune()))
			.findFirst()
			.orElse(null);
		// Stock checks apply only to non-negative quantities of stock-managed, bought-in products
		// stocked in exactly two gestiuni. Returns, manufactured products and single-location
		// products skip them.
		if (cantitate.compareTo(BigDecimal.ZERO) >= 0
			&& Product.shouldModifyStoc(dbProduct)
			&& !dbProduct.isManufactured()
			&& dbProduct.getStocuri().size() == 2
		) {
			// Without a transfer, the user must confirm before own stock goes negative. Example:
			// own stock 3 and quantity 5 is canceled unless negativeAllowed.
			if (!transferType.shouldTransfer()
				&& !negativeAllowed
				&& NumberUtils.smallerThan(stocMapping.getStoc(), cantitate)
			) {
				return InvocationResult.canceled(InvocationResult.Problem.code("STCNEG01")
					.description("Stocul va fi negativ in urma acestei operatiuni. Continuati?")
				);
			}
			// With a transfer, the positive stock of both gestiuni is added up. Example: own 3 and
			// other 5 against quantity 10 gives 8 < 10, which is canceled unless negativeAllowed.
			if (transferType.shouldTransfer()
				&& !negativeAllowed
				&& NumberUtils.smallerThan(stocMapping.getStoc().max(BigDecimal.ZERO).add(otherGestStocMapping.getStoc().max(BigDecimal.ZERO)), cantitate)
			) {
				return InvocationResult.canceled(InvocationResult.Problem.code("STCNEG02")
					.description("Nu aveti destul stoc in cele 2 gestiuni. Stocul va fi negativ. Continuati?")
				);
			}
			// Moving everything requires the other gestiune to cover the full quantity.
			// negativeAllowed does not override this check.
			if (Operatiune.TransferType.TRANSFERA_TOT.equals(transferType)
				&& NumberUtils.smallerThan(otherGestStocMapping.getStoc(), cantitate)
			) {
				return InvocationResult.canceled(InvocationResult.Problem.code("STCNEG01")
					.description("Nu exista destul stoc in cealalta gestiune!")
				);
			}
		}
		// The product's department VAT rate wins. Otherwise the company's "tva_percent" property
		// is used, with "0.19" as the default.
		BigDecimal tvaPercent = dbProduct.deptTvaPercentage().orElseGet(() -> new BigDecimal(getOrCreate(em,
			company, "tva_percent")
			.getValueOr("0.19")));
		BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);
		// Promotion receipt number from a company property ("0" when unset). It is compared below
		// with the number this receipt would get today.
		String nrBonPromo = getOrCreate(em, company, "nr_bon_promo")
			.getValueOr("0");
		// Computed before the receipt exists, so it is the next number of today's receipt sequence
		// in the selected gestiune.
		String nextDocNr = nextDocNr(company, "BON DE CASA", user.getSelectedGestiune(), LocalDate.now().atStartOfDay(),
			LocalDate.now().atTime(LocalDateUtils.POSTGRES_MAX_TIME), Document.TipDoc.VANZARE, true);
		AccountingDocument bonCasa;
		// A new receipt is persisted with the "-1" number and rpz off. This is the state that
		// isUnclosedBonCasa and unfinishedBonuriCasa look for.
		if (accDocId == null) {
			bonCasa = new AccountingDocument();
			bonCasa.setCompany(company);
			bonCasa.setName("#vanzare");
			bonCasa.setTipDoc(Document.TipDoc.VANZARE);
			bonCasa.setOperator(user);
			bonCasa.setGestiune(user.getSelectedGestiune());
			bonCasa.setDoc("BON DE CASA");
			bonCasa.setNrDoc("-1");
			bonCasa.setNrReceptie("-1");
			bonCasa.setRpz(false);
			em.persist(bonCasa);
		} else {
			bonCasa = em.find(AccountingDocument.class, accDocId);
			// An id that no longer exists, for example after another user closed or deleted the
			// receipt, is reported instead of failing.
			if (bonCasa == null) {
				return InvocationResult.canceled(InvocationResult.Problem.code("VB_aTBC_861")
					.description("Bonul cu id: " + accDocId + " nu a fost gasit. Apasati Refresh!")
				);
			}
		}
		if (!Objects.equals(bonCasa.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("AtB_BCls1203")
				.description(MessageFormat.format("Compania bonului neinchis este {0}, iar compania selectata {1}!",
						safeString(bonCasa.getCompany(), Company::displayName), safeString(company, Company::displayName)
					))
			);
		}
		if (!AccountingDocument.isUnclosedBonCasa(bonCasa)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("AtB_BCls202")
				.description("Bonul de casa este inchis sau nu este bon de casa: " + bonCasa.displayName())
			);
		}
		// Products in category "DISCOUNT" always go in with a negative quantity. Example: 2 and -2
		// both become -2.
		if (StringUtils.globalIsMatch(dbProduct.getCategorie(), "DISCOUNT", StringUtils.TextFilterMethod.EQUALS)) {
			cantitate = cantitate.abs().negate();
		}
		// Only one percentage discount per receipt. It becomes a line of quantity -1 priced at the
		// receipt total times the product's value over 100. Example: total 250.00 and 10 gives
		// 25.00, rounded to 2 decimals with HALF_EVEN, before this line is added.
		if (Product.isDiscountProcentual(dbProduct)) {
			if (bonCasa.getOperatiuni_Stream()
				.filter(Product::isDiscountProcentual)
				.findAny()
				.isPresent()
			) {
				return InvocationResult.canceled(InvocationResult.Problem.code("AtB_DPaa1124")
					.description("Pe bon exista deja un discount procentual!")
				);
			}
			cantitate = new BigDecimal("-1");
			overridePret = bonCasa.getTotal().multiply(dbProduct.getPricePerUom()).divide(new BigDecimal("100"), 2, RoundingMode.HALF_EVEN).abs();
		}
		Operatiune opToAdd = new Operatiune();
		opToAdd.setCompany(company);
		opToAdd.setBarcode(dbProduct.getBarcode());
		// A non-empty overrideName replaces the product name on this line only.
		opToAdd.setName(StringUtils.isEmpty(overrideName) ? dbProduct.getName() : overrideName);
		opToAdd.setUom(dbProduct.getUom());
		opToAdd.setTipOp(Operatiune.TipOp.IESIRE);
		opToAdd.setCategorie(dbProduct.getCategorie());
		opToAdd.setRpz(false);
		if (dbProduct.getDepartment() != null) {
			opToAdd.setDepartment(dbProduct.getDepartment().getName());
			opToAdd.setCotaTva(dbProduct.getDepartment().getCotaTva());
		}
		if (dbProduct.getUiCategory() != null) {
			opToAdd.setUiCategory(dbProduct.getUiCategory().getName());
		}
		// Order matters: amounts are filled from the product, the recipe adjusts the line, the
		// unit price is rounded for the quantity, and updateAmounts recomputes the values from
		// that final price.
		Operatiune.fillAmounts(opToAdd, cantitate, overridePret, dbProduct, tvaPercent, tvaExtractDivisor);
		updateOpBasedOnProductRecipe(dbProduct, opToAdd);
		opToAdd.setPretVanzareUnitarCuTVA(NumberUtils.adjustPrice(opToAdd.getPretVanzareUnitarCuTVA(), opToAdd.getCantitate()));
		Operatiune.updateAmounts(opToAdd, tvaPercent, tvaExtractDivisor);
		opToAdd.setGestiune(user.getSelectedGestiune());
		opToAdd.setOperator(user);
		// A receipt already due for transport marks its new lines for verification.
		opToAdd.setShouldVerify(bonCasa.isShouldTransport());
		// Both sides of the relation are set before persist, so the receipt's collection and total
		// include the new line in this transaction.
		bonCasa.getOperatiuni().add(opToAdd);
		opToAdd.setAccDoc(bonCasa);
		em.persist(opToAdd);
		// Automatic price reductions for this product are applied after the line exists. A
		// canceled reduction is only logged.
		InvocationResult reducereResult = addReducere(bonCasa, dbProduct, opToAdd, true);
		if (reducereResult.statusCanceled()) {
			log.error("addToBonCasa reducereResult: " + reducereResult.toTextDescriptionWithCode());
		}
		// When this new receipt would get the promotional number, a discount line equal to the
		// product's unit price is added. Existing receipts never get it.
		if (StringUtils.globalIsMatch(nrBonPromo, nextDocNr, StringUtils.TextFilterMethod.EQUALS)
			&& accDocId == null
		) {
			BigDecimal discAmount = dbProduct.getPricePerUom();
			Operatiune discOp = Operatiune.createDiscOp(user, user.getSelectedGestiune(),
				Operatiune.TipOp.IESIRE, discAmount, tvaPercent, tvaExtractDivisor
			);
			bonCasa.getOperatiuni().add(discOp);
			discOp.setAccDoc(bonCasa);
			em.persist(discOp);
		}
		// Stock changes only for lines that affect stock according to shouldModifyStoc.
		if (Product.shouldModifyStoc(opToAdd)) {
			// When even the positive stock of all gestiuni cannot cover the quantity, a receipt
			// with no transport type is marked WAIT_ORDER.
			if (!dbProduct.isManufactured()
				&& bonCasa.getTransportType() == null
				&& NumberUtils.smallerThan(dbProduct.stocAllGest().max(BigDecimal.ZERO), cantitate)
			) {
				bonCasa.setTransportType(AccountingDocument.TransportType.WAIT_ORDER);
			}
			BigDecimal actuallyTransferred = BigDecimal.ZERO;
			// Transfers happen only for positive quantities of products stocked in exactly two
			// gestiuni.
			if (transferType.shouldTransfer()
				&& cantitate.compareTo(BigDecimal.ZERO) > 0
				&& dbProduct.getStocuri().size() == 2
			) {
				AccountingDocument automaticTransfer = automaticTransferOfTheDay(company);
				// Moving everything takes the whole quantity. Otherwise only the shortfall is
				// moved. Example: quantity 10 with own stock 4 moves 6 when nothing is negative.
				BigDecimal amountToTransfer = Operatiune.TransferType.TRANSFERA_TOT.equals(transferType)
					? cantitate
					: cantitate.subtract(stocMapping.getStoc().max(BigDecimal.ZERO)).max(BigDecimal.ZERO);
				// The move is limited to what the other gestiune has and never goes below 0.
				// Example: 6 needed and 3 available moves 3, and the other gestiune drops to 0.
				actuallyTransferred = amountToTransfer
						.min(otherGestStocMapping.getStoc())
						.max(BigDecimal.ZERO);
				persistTransferOperations(otherGestStocMapping.getGestiune(), stocMapping.getGestiune(), automaticTransfer, dbProduct, actuallyTransferred, opToAdd, em, user);
				otherGestStocMapping.setStoc(otherGestStocMapping.getStoc().subtract(actuallyTransferred));
			}
			BigDecimal brewed = BigDecimal.ZERO;
			// A manufactured product with too little own stock is produced on the spot through
			// today's production document, which is merged right after.
			if (NumberUtils.greaterThan(cantitate, BigDecimal.ZERO)
				&& NumberUtils.greaterThan(cantitate, stocMapping.getStoc())
				&& dbProduct.isManufactured()
			) {
				AccountingDocument automaticBrew = automaticBrew(company, LocalDate.now());
				// Only the shortfall is produced. Example: quantity 5 with own stock 2 produces 3.
				// Negative own stock counts as 0, so quantity 5 with own stock -1 produces 5.
				brewed = cantitate.subtract(stocMapping.getStoc()
					.max(BigDecimal.ZERO)
				).max(BigDecimal.ZERO);
				persistBrewOperations(stocMapping.getGestiune(), automaticBrew, dbProduct, brewed, em, user);
				comaseazaOpsFromDoc(automaticBrew);
			}
			// Own stock drops by what was neither moved in nor produced. Example: quantity 10 with
			// 3 moved gives 4 - 7 = -3. Quantity 5 with 3 produced gives 2 - 2 = 0.
			BigDecimal cantitateGestProprie = cantitate.subtract(actuallyTransferred)
				.subtract(brewed);
			stocMapping.setStoc(stocMapping.getStoc().subtract(cantitateGestProprie));
		}
		// Flushing first makes sure the stock changes reach the database, because detach drops any
		// change that has not been flushed. After detach, changes the caller makes to the returned
		// product are not saved.
		em.flush();
		em.detach(dbProduct);
		return InvocationResult.ok(ImmutableMap.of(
			"accounting_doc_key", bonCasa,
			"product_key", dbProduct
		));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult addToBonCasa_V2(String productBarcode, BigDecimal cantitate, BigDecimal overridePret, Long accDocId, boolean negativeAllowed,
		Operatiune.TransferType transferType, String overrideName) {
		// Same flow as addToBonCasa, but without forcing "DISCOUNT" quantities negative, without
		// automatic reductions and without the promotional-number discount line. The result also
		// carries the new operation under "operations_key".
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		if (StringUtils.isEmpty(productBarcode)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("NOCODE01")
				.description("Nu ati introdus un cod de bare!")
			);
		}
		if (cantitate == null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("NOCANT01")
				.description("Nu ati introdus cantitatea!")
			);
		}
		TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
		query.setParameter("qCompany", company);
		query.setParameter("qBarcode", productBarcode);
		List<Product> dbProductsFound = query.getResultList();
		if (dbProductsFound.isEmpty()) {
			return InvocationResult.canceled(InvocationResult.Problem.code("PNT01")
				.description(MessageFormat.format("Produsul cu codul de bare {0} nu a fost gasit in baza de date!", productBarcode))
			);
		}
		if (dbProductsFound.size() > 1) {
			return InvocationResult.canceled(InvocationResult.Problem.code("TMPFsB01")
				.description(MessageFormat.format("In baza de date au fost gasite {0} produse cu acelasi cod de bare: {1}", dbProductsFound.size(), productBarcode))
			);
		}
		if (overridePret != null
			&& !user.getRole().hasPermission("modify_product_price_in_sale")
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DTBCPermMP332")
				.description("Nu aveti permisiunea de a modifica pretul produselor!")
			);
		}
		Product dbProduct = dbProductsFound.get(0);
		// The stock row for the selected gestiune must exist, or get throws.
		ProductGestiuneMapping stocMapping = dbProduct.getStocuri().stream()
			.filter(stoc -> stoc.getGestiune().equals(user.getSelectedGestiune()))
			.findFirst()
			.get();
		ProductGestiuneMapping otherGestStocMapping = dbProduct.getStocuri().stream()
			.filter(stoc -> !stoc.getGestiune().equals(user.getSelectedGestiune()))
			.findFirst()
			.orElse(null);
		// Same stock checks as addToBonCasa: only non-negative quantities of stock-managed,
		// bought-in products held in exactly two gestiuni.
		if (cantitate.compareTo(BigDecimal.ZERO) >= 0
			&& Product.shouldModifyStoc(dbProduct)
			&& !dbProduct.isManufactured()
			&& dbProduct.getStocuri().size() == 2
		) {
			if (!transferType.shouldTransfer()
				&& !negativeAllowed
				&& NumberUtils.smallerThan(stocMapping.getStoc(), cantitate)
			) {
				return InvocationResult.canceled(InvocationResult.Problem.code("STCNEG01")
					.description("Stocul va fi negativ in urma acestei operatiuni. Continuati?")
				);
			}
			// Positive stock of both gestiuni added up must cover the quantity unless
			// negativeAllowed.
			if (transferType.shouldTransfer()
				&& !negativeAllowed
				&& NumberUtils.smallerThan(stocMapping.getStoc().max(BigDecimal.ZERO).add(otherGestStocMapping.getStoc().max(BigDecimal.ZERO)), cantitate)
			) {
				return InvocationResult.canceled(InvocationResult.Problem.code("STCNEG02")
					.description("Nu aveti destul stoc in cele 2 gestiuni. Stocul va fi negativ. Continuati?")
				);
			}
			// TRANSFERA_TOT requires the other gestiune to hold the whole quantity.
			// negativeAllowed does not override this check.
			if (Operatiune.TransferType.TRANSFERA_TOT.equals(transferType)
				&& NumberUtils.smallerThan(otherGestStocMapping.getStoc(), cantitate)
			) {
				return InvocationResult.canceled(InvocationResult.Problem.code("STCNEG01")
					.description("Nu exista destul stoc in cealalta gestiune!")
				);
			}
		}
		BigDecimal tvaPercent = dbProduct.deptTvaPercentage().orElseGet(() -> new BigDecimal(getOrCreate(em,
			company, "tva_percent")
			.getValueOr("0.19")));
		BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);
		AccountingDocument bonCasa;
		if (accDocId == null) {
			bonCasa = new AccountingDocument();
			bonCasa.setCompany(company);
			bonCasa.setName("#vanzare");
			bonCasa.setTipDoc(Document.TipDoc.VANZARE);
			bonCasa.setOperator(user);
			bonCasa.setGestiune(user.getSelectedGestiune());
			bonCasa.setDoc("BON DE CASA");
			bonCasa.setNrDoc("-1");
			bonCasa.setNrReceptie("-1");
			bonCasa.setRpz(false);
			em.persist(bonCasa);
		} else {
			bonCasa = em.find(AccountingDocument.class, accDocId);
			if (bonCasa == null) {
				return InvocationResult.canceled(InvocationResult.Problem.code("VB_aTBC_861")
					.description("Bonul cu id: " + accDocId + " nu a fost gasit. Apasati Refresh!")
				);
			}
		}
		if (!Objects.equals(bonCasa.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("AtB_BCls1203")
				.description(MessageFormat.format("Compania bonului neinchis este {0}, iar compania selectata {1}!",
					safeString(bonCasa.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		if (!AccountingDocument.isUnclosedBonCasa(bonCasa)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("AtB_BCls202")
				.description("Bonul de casa este inchis sau nu este bon de casa: " + bonCasa.displayName())
			);
		}
		// One percentage discount per receipt, priced from the receipt total before this line as
		// in addToBonCasa.
		if (Product.isDiscountProcentual(dbProduct)) {
			if (bonCasa.getOperatiuni_Stream()
				.filter(Product::isDiscountProcentual)
				.findAny()
				.isPresent()
			) {
				return InvocationResult.canceled(InvocationResult.Problem.code("AtB_DPaa1124")
					.description("Pe bon exista deja un discount procentual!")
				);
			}
			cantitate = new BigDecimal("-1");
			overridePret = bonCasa.getTotal()
				.multiply(dbProduct.getPricePerUom())
				.divide(new BigDecimal("100"), 2, RoundingMode.HALF_EVEN)
				.abs();
		}
		Operatiune opToAdd = new Operatiune();
		opToAdd.setCompany(company);
		opToAdd.setBarcode(dbProduct.getBarcode());
		opToAdd.setName(StringUtils.isEmpty(overrideName)
			? dbProduct.getName()
			: overrideName
		);
		opToAdd.setUom(dbProduct.getUom());
		opToAdd.setTipOp(Operatiune.TipOp.IESIRE);
		opToAdd.setCategorie(dbProduct.getCategorie());
		opToAdd.setRpz(false);
		if (dbProduct.getDepartment() != null) {
			opToAdd.setDepartment(dbProduct.getDepartment().getName());
			opToAdd.setCotaTva(dbProduct.getDepartment().getCotaTva());
		}
		if (dbProduct.getUiCategory() != null) {
			opToAdd.setUiCategory(dbProduct.getUiCategory().getName());
		}
		// Fill, recipe adjustment, price rounding and recomputation run in the same order as in
		// addToBonCasa.
		Operatiune.fillAmounts(opToAdd, cantitate, overridePret, dbProduct, tvaPercent, tvaExtractDivisor);
		updateOpBasedOnProductRecipe(dbProduct, opToAdd);
		opToAdd.setPretVanzareUnitarCuTVA(NumberUtils.adjustPrice(opToAdd.getPretVanzareUnitarCuTVA(), opToAdd.getCantitate()));
		Operatiune.updateAmounts(opToAdd, tvaPercent, tvaExtractDivisor);
		opToAdd.setGestiune(user.getSelectedGestiune());
		opToAdd.setOperator(user);
		opToAdd.setShouldVerify(bonCasa.isShouldTransport());
		// Linking both sides before persist keeps the receipt's collection current for this
		// transaction.
		bonCasa.getOperatiuni().add(opToAdd);
		opToAdd.setAccDoc(bonCasa);
		em.persist(opToAdd);
		// Transfer, production and own-stock update follow the same arithmetic as addToBonCasa.
		if (Product.shouldModifyStoc(opToAdd)) {
			if (!dbProduct.isManufactured()
				&& bonCasa.getTransportType() == null
				&& NumberUtils.smallerThan(dbProduct.stocAllGest().max(BigDecimal.ZERO), cantitate)
			) {
				bonCasa.setTransportType(AccountingDocument.TransportType.WAIT_ORDER);
			}
			BigDecimal actuallyTransferred = BigDecimal.ZERO;
			if (transferType.shouldTransfer()
				&& cantitate.compareTo(BigDecimal.ZERO) > 0
				&& dbProduct.getStocuri().size() == 2
			) {
				AccountingDocument automaticTransfer = automaticTransferOfTheDay(company);
				BigDecimal amountToTransfer = Operatiune.TransferType.TRANSFERA_TOT.equals(transferType)
					? cantitate
					: cantitate.subtract(stocMapping.getStoc().max(BigDecimal.ZERO)).max(BigDecimal.ZERO);
				actuallyTransferred = amountToTransfer
					.min(otherGestStocMapping.getStoc())
					.max(BigDecimal.ZERO);
				persistTransferOperations(otherGestStocMapping.getGestiune(), stocMapping.getGestiune(), automaticTransfer, dbProduct, actuallyTransferred, opToAdd, em, user);
				otherGestStocMapping.setStoc(otherGestStocMapping.getStoc().subtract(actuallyTransferred));
			}
			BigDecimal brewed = BigDecimal.ZERO;
			if (NumberUtils.greaterThan(cantitate, BigDecimal.ZERO)
				&& NumberUtils.greaterThan(cantitate, stocMapping.getStoc())
				&& dbProduct.isManufactured()
			) {
				AccountingDocument automaticBrew = automaticBrew(company, LocalDate.now());
				brewed = cantitate.subtract(stocMapping.getStoc()
					.max(BigDecimal.ZERO)
				).max(BigDecimal.ZERO);
				persistBrewOperations(stocMapping.getGestiune(), automaticBrew, dbProduct, brewed, em, user);
				comaseazaOpsFromDoc(automaticBrew);
			}
			BigDecimal cantitateGestProprie = cantitate.subtract(actuallyTransferred)
				.subtract(brewed);
			stocMapping.setStoc(stocMapping.getStoc().subtract(cantitateGestProprie));
		}
		// Flush before detach so the stock changes are written and not dropped.
		em.flush();
		em.detach(dbProduct);
		return InvocationResult.ok(ImmutableMap.of(
			"accounting_doc_key", bonCasa,
			"product_key", dbProduct,
			"operations_key", opToAdd
		));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult addOpToBonCasa(Operatiune op, Long ownerOpId, Long bonId) {
		// Adds a line built by the caller to a receipt, optionally tied to an owner line such as
		// the product a discount belongs to. Prices and amounts on op are kept as given.
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		if (StringUtils.isEmpty(op.getBarcode())) {
			return InvocationResult.canceled(InvocationResult.Problem.code("NOCODE01")
				.description("Nu ati introdus un cod de bare!")
			);
		}
		if (op.getCantitate() == null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("NOCANT01")
				.description("Nu ati introdus cantitatea!")
			);
		}
		TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
		query.setParameter("qCompany", company);
		query.setParameter("qBarcode", op.getBarcode());
		List<Product> dbProductsFound = query.getResultList();
		// Several products with the barcode are refused. No product at all is allowed: the line is
		// then saved without a stock change.
		if (dbProductsFound.size() > 1) {
			return InvocationResult.canceled(InvocationResult.Problem.code("TMPFsB01")
				.description(MessageFormat.format("In baza de date au fost gasite {0} produse cu acelasi cod de bare: {1}", dbProductsFound.size(), op.getBarcode()))
			);
		}
		Optional<Product> dbProduct = dbProductsFound.stream()
			.findFirst();
		Operatiune ownerOp = null;
		// An unknown ownerOpId is ignored. A found owner must belong to the selected company.
		if (ownerOpId != null) {
			ownerOp = em.find(Operatiune.class, ownerOpId);
			if (ownerOp != null) {
				if (!Objects.equals(ownerOp.getCompany(), company)) {
					return InvocationResult.canceled(InvocationResult.Problem.code("AtB_BCls1203Op1")
						.description(MessageFormat.format("Compania liniei de produs este {0}, iar compania discountului {1}!",
							safeString(ownerOp.getCompany(), Company::displayName), safeString(company, Company::displayName)
						))
					);
				}
			}
		}
		AccountingDocument bonCasa;
		if (bonId == null) {
			bonCasa = new AccountingDocument();
			bonCasa.setCompany(company);
			bonCasa.setName("#vanzare");
			bonCasa.setTipDoc(Document.TipDoc.VANZARE);
			bonCasa.setOperator(user);
			bonCasa.setGestiune(user.getSelectedGestiune());
			bonCasa.setDoc("BON DE CASA");
			bonCasa.setNrDoc("-1");
			bonCasa.setNrReceptie("-1");
			bonCasa.setRpz(false);
			em.persist(bonCasa);
		} else {
			bonCasa = em.find(AccountingDocument.class, bonId);
			if (bonCasa == null) {
				return InvocationResult.canceled(InvocationResult.Problem.code("VB_aTBC_861")
					.description("Bonul cu id: " + bonId + " nu a fost gasit. Apasati Refresh!")
				);
			}
		}
		if (!Objects.equals(bonCasa.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("AtB_BCls1203")
				.description(MessageFormat.format("Compania bonului neinchis este {0}, iar compania selectata {1}!",
					safeString(bonCasa.getCompany(), Company::displayName),
					safeString(company, Company::displayName)
				))
			);
		}
		if (!AccountingDocument.isUnclosedBonCasa(bonCasa)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("AtB_BCls202")
				.description("Bonul de casa este inchis sau nu este bon de casa: " + bonCasa.displayName())
			);
		}
		op.setCompany(company);
		op.setGestiune(user.getSelectedGestiune());
		op.setOperator(user);
		op.setTipOp(Operatiune.TipOp.IESIRE);
		// The owner and child links are set on both lines. The child side is set after persist,
		// once op is managed.
		if (ownerOp != null) {
			op.setOwnerOp(ownerOp);
		}
		bonCasa.getOperatiuni().add(op);
		op.setAccDoc(bonCasa);
		em.persist(op);
		if (ownerOp != null) {
			ownerOp.setChildOp(op);
		}
		// Stock is lowered by the line quantity in the selected gestiune whatever tipOp says, and
		// only when a product was found.
		if (Product.shouldModifyStoc(op)
			&& dbProduct.isPresent()
		) {
			ProductGestiuneMapping stocMapping = dbProduct.get().getStocuri().stream()
				.filter(stoc -> stoc.getGestiune().equals(user.getSelectedGestiune()))
				.findFirst()
				.get();
			stocMapping.setStoc(stocMapping.getStoc().subtract(op.getCantitate()));
		}
		em.flush();
		// Detach runs after the flush so the stock change is kept.
		if (dbProduct.isPresent()) {
			em.detach(dbProduct.get());
		}
		return InvocationResult.ok(ImmutableMap.of("accounting_doc_key", bonCasa));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult comaseazaOpsFromDoc(long docId) {
		// Public entry for merging duplicate lines of one document by id. An unknown id is
		// reported instead of failing.
		AccountingDocument doc = em.find(AccountingDocument.class, docId);
		if (doc == null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("COFD_1208")
				.description("Documentul cu id " + docId + " nu a fost gasit!")
			);
		}
		return comaseazaOpsFromDoc(doc);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult saveLocalOps(ImmutableList<Operatiune> localOps) {
		// Saves lines recorded while the client was offline, rebuilding one new sale document per
		// original document number.
		User user = loginBean.loggedUser();
		// Lines are grouped by their document's number, so lines from different offline documents
		// that share a number end up in one new document.
		Map<String, List<Operatiune>> docNrToOps = localOps.stream()
			.collect(Collectors.groupingBy(op -> op.getAccDoc().getNrDoc()));
		docNrToOps.keySet().forEach(docNr -> {
			List<Operatiune> ops = docNrToOps.get(docNr);
			// The gestiune is reloaded from its id, so the client's copy is only used as a key.
			Gestiune gest = em.find(Gestiune.class, ops.get(0).getGestiune().getId());
			Company company = user.getSelectedCompany();
			Partner standardPartner = standardPartner(company);
			Partner opInternaPartner = opInternaPartner(company);
			String doc = ops.get(0).getAccDoc().getDoc();
			AccountingDocument bonCasa;
			bonCasa = new AccountingDocument();
			bonCasa.setCompany(company);
			bonCasa.setName("#vanzare");
			bonCasa.setTipDoc(Document.TipDoc.VANZARE);
			bonCasa.setOperator(user);
			bonCasa.setGestiune(gest);
			bonCasa.setDoc(doc);
			// The "-1" number is kept so the document stays an unclosed receipt. Any other number
			// gets the "OFFLINE_" prefix so it is kept apart from server-issued numbers.
			bonCasa.setNrDoc(docNr.equals("-1") ? docNr : "OFFLINE_" + docNr);
			bonCasa.setNrReceptie(docNr.equals("-1") ? docNr : "OFFLINE_" + docNr);
			bonCasa.setRpz(false);
			// The document takes the date of the first line's original document, not the upload
			// time.
			bonCasa.setDataDoc(ops.get(0).getAccDoc().getDataDoc());
			bonCasa.setDataReceptie(ops.get(0).getAccDoc().getDataDoc());
			em.persist(bonCasa);
			// Receipts get the standard partner. Any other document type gets the
			// internal-operations partner.
			bonCasa.setPartner("BON DE CASA".equalsIgnoreCase(doc)
				? standardPartner
				: opInternaPartner
			);
			ops.forEach(op -> {
				TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
				query.setParameter("qCompany", company);
				query.setParameter("qBarcode", op.getBarcode());
				List<Product> dbProductsFound = query.getResultList();
				// Problems here throw IllegalArgumentException instead of returning a canceled
				// result. As an unchecked exception it makes the container roll back the whole
				// upload, including groups already saved.
				if (dbProductsFound.isEmpty()) {
					throw new IllegalArgumentException(
						MessageFormat.format("L_PNT01 - Produsul cu codul de bare {0} nu a fost gasit in baza de date!", op.getBarcode())
					);
				}
				if (dbProductsFound.size() > 1) {
					throw new IllegalArgumentException(
						MessageFormat.format("L_TMPFsB01 - In baza de date au fost gasite {0} produse cu acelasi cod de bare: {1}", dbProductsFound.size(), op.getBarcode())
					);
				}
				Gestiune opGest = em.find(Gestiune.class, op.getGestiune().getId());
				// Each line's gestiune must belong to the selected company. The company itself is
				// never taken from the client's data.
				if (!Objects.equals(opGest.getCompany(), company)) {
					throw new IllegalArgumentException(
						MessageFormat.format("L_GC01 - Gestiunea {0} nu apartine companiei selectate {1}!", opGest.getName(), safeString(company, Company::displayName))
					);
				}
				Product dbProduct = dbProductsFound.get(0);
				ProductGestiuneMapping stocMapping = dbProduct.getStocuri().stream()
					.filter(stoc -> stoc.getGestiune().equals(opGest))
					.findFirst()
					.get();
				BigDecimal tvaPercent = dbProduct.deptTvaPercentage().orElseGet(() -> new BigDecimal(getOrCreate(em,
					company, "tva_percent")
					.getValueOr("0.19")));
				BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);
				Operatiune opToAdd = new Operatiune();
				opToAdd.setCompany(company);
				opToAdd.setBarcode(op.getBarcode());
				opToAdd.setName(op.getName());
				opToAdd.setUom(op.getUom());
				opToAdd.setTipOp(Operatiune.TipOp.IESIRE);
				opToAdd.setCategorie(dbProduct.getCategorie());
				opToAdd.setRpz(false);
				opToAdd.setDepartment(op.getDepartment());
				opToAdd.setCotaTva(op.getCotaTva());
				if (dbProduct.getUiCategory() != null) {
					opToAdd.setUiCategory(dbProduct.getUiCategory().getName());
				}
				opToAdd.setCantitate(op.getCantitate());
				// The purchase price comes from the product's last purchase price, not from the
				// client.
				opToAdd.setPretUnitarAchizitieFaraTVA(dbProduct.getLastBuyingPriceNoTva());
				updateOpBasedOnProductRecipe(dbProduct, opToAdd);
				// updateAmounts runs before the client's selling price and values are copied in,
				// so those three figures are the client's. The remaining amounts come from the
				// recomputation.
				Operatiune.updateAmounts(opToAdd, tvaPercent, tvaExtractDivisor);
				opToAdd.setPretVanzareUnitarCuTVA(op.getPretVanzareUnitarCuTVA());
				opToAdd.setValoareVanzareFaraTVA(op.getValoareVanzareFaraTVA());
				opToAdd.setValoareVanzareTVA(op.getValoareVanzareTVA());
				opToAdd.setGestiune(opGest);
				// The operator is reloaded by id, so the original cashier stays on each line even
				// when someone else uploads it.
				opToAdd.setOperator(em.find(User.class, op.getOperator().getId()));
				opToAdd.setDataOp(op.getDataOp());
				bonCasa.getOperatiuni().add(opToAdd);
				opToAdd.setAccDoc(bonCasa);
				em.persist(opToAdd);
				// Lines that affect stock lower the stock of their own gestiune. There is no
				// transfer step here, only on-demand production.
				if (Product.shouldModifyStoc(opToAdd)) {
					BigDecimal brewed = BigDecimal.ZERO;
					if (NumberUtils.greaterThan(opToAdd.getCantitate(), BigDecimal.ZERO)
						&& NumberUtils.greaterThan(opToAdd.getCantitate(), stocMapping.getStoc())
						&& dbProduct.isManufactured()
					) {
						// Production is booked on the document's date, not today, and uses the
						// line's operator.
						AccountingDocument automaticBrew = automaticBrew(company, bonCasa.getDataDoc_toLocalDate());
						brewed = opToAdd.getCantitate().subtract(stocMapping.getStoc()
							.max(BigDecimal.ZERO))
							.max(BigDecimal.ZERO);
						persistBrewOperations(stocMapping.getGestiune(), automaticBrew, dbProduct, brewed, em, opToAdd.getOperator());
						comaseazaOpsFromDoc(automaticBrew);
					}
					// Own stock drops by the quantity not produced. Example: quantity 4, stock 1
					// gives 3 produced and stock 1 - 1 = 0.
					BigDecimal cantitateGestProprie = opToAdd.getCantitate().subtract(brewed);
					stocMapping.setStoc(stocMapping.getStoc().subtract(cantitateGestProprie));
				}
			});
		});
		return InvocationResult.ok();
	}

	// merges the operations with the same gestiune, barcode, name and price into a single operation
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	private InvocationResult comaseazaOpsFromDoc(AccountingDocument doc) {
		// Closed documents are left alone. The new merged lines are attributed to the caller.
		User user = loginBean.loggedUser();
		if (doc.isNotEditable()) {
			return InvocationResult.canceled(InvocationResult.Problem.code("COFD_1206")
				.description("Documentul este inchis: " + doc.displayName())
			);
		}
		// Lines are grouped four levels deep. Collectors.groupingBy throws NullPointerException on
		// a null key, so gestiune, barcode, name and price must all be set on every line.
		doc.getOperatiuni_Stream()
			.collect(Collectors.groupingBy(Operatiune::getGestiune, Collectors.groupingBy(Operatiune::getBarcode,
				Collectors.groupingBy(Operatiune::getName, Collectors.groupingBy(Operatiune::getPretVanzareUnitarCuTVA))
			)))
			.entrySet()
			.stream()
			.forEach(gestEntry -> {
				gestEntry.getValue()
					.entrySet()
					.stream()
					.forEach(barcodeEntry -> {
						barcodeEntry.getValue()
							.entrySet()
							.stream()
							.forEach(nameEntry -> {
								nameEntry.getValue()
									.entrySet()
									.stream()
									.forEach(pvEntry -> {
										List<Operatiune> opsToComasate = pvEntry.getValue();
										// A group of one line has nothing to merge and is left as
										// it is.
										if (opsToComasate.size() == 1) {
											return;
										}
										// Descriptive fields come from the newest line, by highest
										// id, that has a value. Missing text fields become "",
										// while company and tipOp may stay null.
										Company company = opsToComasate.stream()
											.sorted(Comparator.comparing(Operatiune::getId)
												.reversed()
											)
											.map(Operatiune::getCompany)
											.filter(Objects::nonNull)
											.findFirst()
											.orElse(null);
										String categorie = opsToComasate.stream()
											.sorted(Comparator.comparing(Operatiune::getId)
												.reversed()
											)
											.map(Operatiune::getCategorie)
											.filter(Objects::nonNull)
											.findFirst()
											.orElse("");
										String department = opsToComasate.stream()
											.sorted(Comparator.comparing(Operatiune::getId)
												.reversed()
											)
											.map(Operatiune::getDepartment)
											.filter(Objects::nonNull)
											.findFirst()
											.orElse("");
										String cotaTva = opsToComasate.stream()
											.sorted(Comparator.comparing(Operatiune::getId)
												.reversed()
											)
											.map(Operatiune::getCotaTva)
											.filter(Objects::nonNull)
											.findFirst()
											.orElse("");
										String uiCategory = opsToComasate.stream()
											.sorted(Comparator.comparing(Operatiune::getId)
													.reversed()
											)
											.map(Operatiune::getUiCategory)
											.filter(Objects::nonNull)
											.findFirst()
											.orElse("");
										Operatiune.TipOp tipOp = opsToComasate.stream()
											.sorted(Comparator.comparing(Operatiune::getId)
												.reversed()
											)
											.map(Operatiune::getTipOp)
											.filter(Objects::nonNull)
											.findFirst()
											.orElse(null);
										String uom = opsToComasate.stream()
											.sorted(Comparator.comparing(Operatiune::getId)
												.reversed()
											)
											.map(Operatiune::getUom)
											.filter(Objects::nonNull)
											.findFirst()
											.orElse("");
										// Quantities are summed. A null quantity or amount in a
										// merged group makes the BigDecimal sum throw.
										BigDecimal cantitate = opsToComasate.stream()
											.map(Operatiune::getCantitate)
											.reduce(BigDecimal::add)
											.orElse(null);
										BigDecimal pretUnitarAchizitieFaraTVA = NumberUtils.equal(cantitate, BigDecimal.ZERO)
											|| cantitate == null
											? opsToComasate.stream()
												.sorted(Comparator.comparing(Operatiune::getId)
													.reversed()
												)
												.map(Operatiune::getPretUnitarAchizitieFaraTVA)
												.filter(Objects::nonNull)
												.findFirst()
												.orElse(null)
											: opsToComasate.stream()
												.map(Operatiune::getValoareAchizitieFaraTVA)
												.reduce(BigDecimal::add)
												.map(valfTva -> valfTva.divide(cantitate, 8, RoundingMode.HALF_EVEN))
												.orElse(null);
										BigDecimal valoareAchizitieFaraTVA = opsToComasate.stream()
											.map(Operatiune::getValoareAchizitieFaraTVA)
											.reduce(BigDecimal::add)
											.orElse(null);
										BigDecimal valoareAchizitieTVA = opsToComasate.stream()
											.map(Operatiune::getValoareAchizitieTVA)
											.reduce(BigDecimal::add)
											.orElse(null);
										BigDecimal valoareVanzareFaraTVA = opsToComasate.stream()
											.map(Operatiune::getValoareVanzareFaraTVA)
											.reduce(BigDecimal::add)
											.orElse(null);
										BigDecimal valoareVanzareTVA = opsToComasate.stream()
											.map(Operatiune::getValoareVanzareTVA)
											.reduce(BigDecimal::add)
											.orElse(null);
										Operatiune opComasate = new Operatiune();
										opComasate.setCompany(company);
										opComasate.setBarcode(barcodeEntry.getKey());
										opComasate.setCantitate(cantitate);
										opComasate.setCategorie(categorie);
										opComasate.setDataOp(LocalDateTime.now());
										opComasate.setDepartment(department);
										opComasate.setCotaTva(cotaTva);
										opComasate.setUiCategory(uiCategory);
										opComasate.setGestiune(gestEntry.getKey());
										opComasate.setName(nameEntry.getKey());
										opComasate.setOperator(user);
										opComasate.setPretUnitarAchizitieFaraTVA(pretUnitarAchizitieFaraTVA);
										opComasate.setPretVanzareUnitarCuTVA(pvEntry.getKey());
										// rpz is set only when the document itself is rpz and the
										// merged category is "MARFA".
										opComasate.setRpz(doc.isRpz() && "MARFA".equalsIgnoreCase(categorie));
										// The merged line is not flagged for verification, even if
										// its source lines were.
										opComasate.setShouldVerify(false);
										opComasate.setTipOp(tipOp);
										opComasate.setUom(uom);
										opComasate.setValoareAchizitieFaraTVA(valoareAchizitieFaraTVA);
										opComasate.setValoareAchizitieTVA(valoareAchizitieTVA);
										opComasate.setValoareVanzareFaraTVA(valoareVanzareFaraTVA);
										opComasate.setValoareVanzareTVA(valoareVanzareTVA);
										// The grouping was collected into separate maps before
										// this loop, so removing the source lines from the
										// document's collection does not disturb the iteration.
										// Child lines lose their pointer to the removed owner.
										opsToComasate.forEach(opToDelete -> {
											em.remove(opToDelete);
											doc.getOperatiuni().remove(opToDelete);
											if (opToDelete.getChildOp() != null) {
												opToDelete.getChildOp().setOwnerOp(null);
											}
										});
										doc.getOperatiuni().add(opComasate);
										opComasate.setAccDoc(doc);
										em.persist(opComasate);
									});
							});
					});
			});
		return InvocationResult.ok(ImmutableMap.of("accounting_doc_key", doc));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult deleteOperations(ImmutableSet<Long> operationIds) {
		// Each id is deleted in this transaction through a direct call. If any deletion is
		// refused, the whole transaction is marked for rollback, which also undoes the deletions
		// that succeeded, and all problems are returned together.
		ImmutableList<InvocationResult> canceledOps = operationIds.stream()
			.map(this::deleteOperation)
			.filter(InvocationResult::statusCanceled)
			.collect(toImmutableList());
		if (!canceledOps.isEmpty()) {
			ctx.setRollbackOnly();
			return InvocationResult.flatMap(canceledOps);
		}
		return InvocationResult.ok();
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult deleteOperation(long operationId) {
		// Deletes one line and restores stock. An id that no longer exists counts as success, so
		// repeated deletes are harmless.
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		Operatiune operation = em.find(Operatiune.class, operationId);
		if (operation == null) {
			return InvocationResult.ok();
		}
		if (!Objects.equals(operation.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DO1506")
				.description(MessageFormat.format("Compania operatiunii este {0}, iar compania selectata {1}!",
					safeString(operation.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		// Lines of documents that are no longer editable cannot be removed.
		if (operation.getAccDoc().isNotEditable()) {
			return InvocationResult.canceled(InvocationResult.Problem.code("ACC_DOC_NE01")
				.description("Documentul nu mai este editabil!")
			);
		}
		// Lines outside an unclosed receipt and outside today's automatic transfer document count
		// as closed, and deleting them needs "delete_closed_operations".
		if (StringUtils.globalIsMatch(operation.getAccDoc().getNrDoc(), AccountingDocument.automaticTransferNr(LocalDate.now()), StringUtils.TextFilterMethod.NOT_EQUALS)
			&& StringUtils.globalIsMatch(operation.getAccDoc().getNrDoc(), "-1", StringUtils.TextFilterMethod.NOT_EQUALS)
			&& !user.getRole().hasPermission("delete_closed_operations")
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DOPERM01")
				.description("Nu aveti permisiunea sa stergeti operatiuni inchise!")
			);
		}
		// Other users' lines can be deleted only by a super administrator.
		if (!user.equals(operation.getOperator())
			&& !user.getRole().isSuperAdmin()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DOPERM02")
				.description("Nu aveti permisiunea sa stergeti operatiunile altui utilizator!")
			);
		}
		// The last line of a document that has payments linked to it cannot be deleted, because
		// the document would be removed with it. The message lists the linked payments.
		if (!operation.getAccDoc().getPaidBy().isEmpty()
			&& operation.getAccDoc().getOperatiuni().size() == 1
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DOREF03")
				.description("Documentul"
					+ PresentationUtils.NEWLINE + operation.getAccDoc().displayName()
					+ PresentationUtils.NEWLINE + "este referentiat de"
					+ PresentationUtils.NEWLINE + operation.getAccDoc().getPaidBy().stream()
						.map(AccountingDocumentMapping::getPays)
						.map(AccountingDocument::displayName)
						.collect(Collectors.joining(PresentationUtils.NEWLINE)))
			);
		}
		TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
		query.setParameter("qCompany", company);
		query.setParameter("qBarcode", operation.getBarcode());
		// findAny is used, so with several products sharing the barcode, any one of them gets the
		// stock correction.
		Optional<Product> dbProduct = query.getResultStream().findAny();
		// Only lines of closed documents leave an audit record. Edits to an open receipt are not
		// audited.
		if (!AccountingDocument.isUnclosedBonCasa(operation.getAccDoc())) {
			persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.DELETE_OPERATION, user, operation));
		}
		em.remove(operation);
		// The line is also removed from the document's collection, so the emptiness check below
		// sees the current state. Links to owner and child lines are cleared so nothing points at
		// the removed line.
		operation.getAccDoc().getOperatiuni().remove(operation);
		if (operation.getChildOp() != null) {
			operation.getChildOp().setOwnerOp(null);
		}
		if (operation.getOwnerOp() != null && operation.equals(operation.getOwnerOp().getChildOp())) {
			operation.getOwnerOp().setChildOp(null);
		}
		// A document left without lines is deleted too.
		if (operation.getAccDoc().getOperatiuni().isEmpty()) {
			em.remove(operation.getAccDoc());
		}
		if (dbProduct.isPresent()) {
			// The product must have a stock row for the line's gestiune, or get throws.
			ProductGestiuneMapping stocMapping = dbProduct.get().getStocuri().stream()
				.filter(stoc -> stoc.getGestiune().equals(operation.getGestiune()))
				.findFirst()
				.get();
			if (Product.shouldModifyStoc(dbProduct.get())) {
				// Deleting a sale gives the stock back, deleting a receipt of goods takes it away.
				// Example: removing a sale of 2 with stock 5 leaves 7. Any other type throws, and
				// the container then rolls back the transaction.
				if (Operatiune.TipOp.IESIRE.equals(operation.getTipOp())) {
					stocMapping.setStoc(stocMapping.getStoc().add(operation.getCantitate()));
				} else if (Operatiune.TipOp.INTRARE.equals(operation.getTipOp())) {
					stocMapping.setStoc(stocMapping.getStoc().subtract(operation.getCantitate()));
				} else {
					throw new org.jboss.weld.exceptions.UnsupportedOperationException("Tipul operatiunii pe care doriti sa o stergeti este: " + operation.getTipOp());
				}
			}
		}
		return InvocationResult.ok();
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult transferOperations(ImmutableSet<Long> operationIds, int otherGestId) {
		// Covers sale lines from the other gestiune through today's automatic transfer document.
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Ids are resolved one by one. operationIds must not be empty, because the owner document
		// is taken from the first line with get.
		ImmutableList<Operatiune> ops = operationIds.stream()
			.map(opId -> em.find(Operatiune.class, opId))
			.collect(toImmutableList());
		Gestiune otherGest = em.find(Gestiune.class, otherGestId);
		if (ops.stream()
			.filter(op -> !Objects.equals(op.getCompany(), company))
			.findAny()
			.isPresent()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("VBTOMD1585")
				.description("Operatiunile trebuie sa aiba compania " + safeString(company, Company::displayName))
			);
		}
		if (ops.stream()
			.filter(op -> Objects.equals(op.getTipOp(), Operatiune.TipOp.INTRARE))
			.findAny()
			.isPresent()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("VBTOMD1586")
				.description("Operatiunile de INTRARE nu sunt permise!")
			);
		}
		// All lines must come from one document, compared by document id.
		if (ops.stream()
			.map(Operatiune::getAccDoc)
			.map(Document::getId)
			.collect(toImmutableSet())
			.size() > 1
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("VBTOMD2")
				.description("Operatiunile trebuie sa apartina aceluiasi document!")
			);
		}
		AccountingDocument ownerDoc = ops.stream()
			.map(Operatiune::getAccDoc)
			.findAny()
			.get();
		if (ownerDoc.isNotEditable()) {
			return InvocationResult.canceled(InvocationResult.Problem.code("ACC_DOC_NE01")
				.description("Documentul nu mai este editabil!")
			);
		}
		// Lines of closed documents can be changed only by a super administrator.
		if (!AccountingDocument.isUnclosedBonCasa(ownerDoc)
			&& !user.getRole().isSuperAdmin()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("TODOPERM011")
				.description("Nu aveti permisiunea sa modificati operatiuni inchise!")
			);
		}
		AccountingDocument automaticTransfer = automaticTransferOfTheDay(company);
		// Lines are skipped silently when they are outside the selected gestiune, already tied to
		// an owner or child line such as an earlier transfer, or without exactly one matching
		// product.
		for (Operatiune operatiune : ops) {
			if (!operatiune.getGestiune().equals(user.getSelectedGestiune())) {
				continue;
			}
			if (operatiune.getChildOp() != null
				|| operatiune.getOwnerOp() != null
			) {
				continue;
			}
			TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
			query.setParameter("qCompany", company);
			query.setParameter("qBarcode", operatiune.getBarcode());
			List<Product> dbProductsFound = query.getResultList();
			if (dbProductsFound.size() != 1) {
				continue;
			}
			Product dbProduct = dbProductsFound.get(0);
			ProductGestiuneMapping stocMapping = dbProduct.getStocuri().stream()
				.filter(stoc -> stoc.getGestiune().equals(user.getSelectedGestiune()))
				.findFirst()
				.get();
			ProductGestiuneMapping otherGestStocMapping = dbProduct.getStocuri().stream()
				.filter(stoc -> stoc.getGestiune().equals(otherGest))
				.findFirst()
				.get();
			BigDecimal amountToTransfer = operatiune.getCantitate();
			BigDecimal actuallyTransferred = amountToTransfer
				.min(otherGestStocMapping.getStoc())
				.max(BigDecimal.ZERO);
			if (NumberUtils.smallerThanOrEqual(actuallyTransferred, BigDecimal.ZERO)) {
				continue;
			}
			persistTransferOperations(otherGestStocMapping.getGestiune(), stocMapping.getGestiune(), automaticTransfer, dbProduct, actuallyTransferred, operatiune, em, user);
			// The sale already lowered own stock when it was added, so moving stock in from the
			// other gestiune raises own stock by the same amount and lowers the other gestiune's
			// stock.
			otherGestStocMapping.setStoc(otherGestStocMapping.getStoc().subtract(actuallyTransferred));
			stocMapping.setStoc(stocMapping.getStoc().add(actuallyTransferred));
		}
		return InvocationResult.ok();
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "update_delegat"})
	public InvocationResult updateDelegat(long partnerId, Delegat delegat) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// The partner id is assumed to exist: a missing partner fails on the company check.
		Partner partner = em.find(Partner.class, partnerId);
		if (!Objects.equals(partner.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("UD1657")
				.description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!",
					safeString(partner.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		// Replaces the whole delegate value, it does not merge fields.
		partner.setDelegat(delegat);
		return InvocationResult.ok(ImmutableMap.of(
			"partner_key", partner
		));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult changeDocPartner(long docId, Long partnerId, boolean loadAccDoc) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		AccountingDocument doc = em.find(AccountingDocument.class, docId);
		// The closed check comes before the company check, so a closed document from another
		// company gets the "closed" message when the caller is not a super administrator.
		if (!AccountingDocument.isUnclosedBonCasa(doc)
			&& !user.getRole().isSuperAdmin()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("UP_BCls658")
				.description("Documentul este inchis: " + doc.displayName())
			);
		}
		if (!Objects.equals(doc.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("UP_BCls1677")
				.description(MessageFormat.format("Compania documentului este {0}, iar compania selectata {1}!",
					safeString(doc.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		// A null partnerId removes the partner. A given partner must belong to the selected
		// company.
		if (partnerId != null) {
			Partner partner = em.find(Partner.class, partnerId);
			if (!Objects.equals(partner.getCompany(), company)) {
				return InvocationResult.canceled(InvocationResult.Problem.code("UP_BCls1685")
					.description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!",
						safeString(partner.getCompany(), Company::displayName), safeString(company, Company::displayName)
					))
				);
			}
			doc.setPartner(partner);
		} else {
			doc.setPartner(null);
		}
		// When asked, the lines are loaded and the document is returned, otherwise only the status
		// is returned.
		if (loadAccDoc) {
			doc.getOperatiuni()
				.iterator()
				.hasNext();
			return InvocationResult.ok(ImmutableMap.of(
				"accounting_doc_key", doc
			));
		}
		return InvocationResult.ok();
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult updateDeliveryAddress(long partnerId, String phone, String indicatii) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Changes the phone and delivery hints stored on the partner, after the company check.
		Partner partner = em.find(Partner.class, partnerId);
		if (!Objects.equals(partner.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("UDA1706")
				.description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!",
					safeString(partner.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		partner.setPhone(phone);
		partner.setIndicatii(indicatii);
		return InvocationResult.ok(ImmutableMap.of(
			"partner_key", partner
		));
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult firmaDetails() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Each header field comes from a company property of the same key. When the property has
		// no value, placeholder text is returned.
		ImmutableMap.Builder<String, Object> details = ImmutableMap.builder();
		details.put("firma_name", getOrCreate(em, company, "firma_name").getValueOr("SC EXEMPLU SRL"));
		details.put("firma_cui", getOrCreate(em, company, "firma_cui").getValueOr("RO00000000"));
		details.put("firma_reg_com", getOrCreate(em, company, "firma_reg_com").getValueOr("J00/0000/2000"));
		details.put("firma_cap_social", getOrCreate(em, company, "firma_cap_social").getValueOr("100,000.00 RON"));
		details.put("firma_main_bank", getOrCreate(em, company, "firma_main_bank").getValueOr("BANCA TRANSILVANIA ORADEA"));
		details.put("firma_main_bank_acc", getOrCreate(em, company, "firma_main_bank_acc").getValueOr("RO00 XXXX 0000 0000 0000 0000 - RON"));
		details.put("firma_secondary_bank", getOrCreate(em, company, "firma_secondary_bank").getValueOr("TREZORERIA MARGHITA"));
		details.put("firma_secondary_bank_acc", getOrCreate(em, company, "firma_secondary_bank_acc").getValueOr("RO00 YYYY 0000 0000 0000 0000 - RON"));
		details.put("firma_address", getOrCreate(em, company, "firma_address").getValueOr("Oras PL Magazin A - Str Exemplu 1, PL Magazin B - Str Exemplu 2"));
		details.put("firma_billing_address", getOrCreate(em, company, "firma_billing_address").getValueOr("SAT Str Principala nr 1, JUDET"));
		details.put("firma_phone", getOrCreate(em, company, "firma_phone").getValueOr("Magazin A - 0700000000, Magazin B - 0200000000"));
		details.put("firma_email", getOrCreate(em, company, "firma_email").getValueOr("magazin.a@mail.example, magazin.b@mail.example"));
		details.put("firma_website", getOrCreate(em, company, "firma_website").getValueOr("www.exemplu.example"));
		return InvocationResult.ok(details.build());
	}
	
	// rulajul de plata
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "pay_docs"})
	public InvocationResult supplierDebtDocs() {
		// The existing comment names the report. It gives partners with an open supplier balance,
		// plus their open purchase documents after the migration date.
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		StringBuilder sb = new StringBuilder();
		// Balance per partner: purchased minus paid. Purchased is the VAT-exclusive and VAT
		// purchase values of the lines plus the documents' own totals on CUMPARARE documents. Paid
		// is the totals of PLATA documents. Example: 1000 purchased and 600 paid gives 400 to pay.
		sb.append("SELECT p.id as id, p.name AS name, COALESCE(c.cumparat, 0) - COALESCE(pl.platit, 0) AS dePlata FROM Partner p")
			.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ")
			.append(PresentationUtils.NEWLINE)
			.append("(")
			.append(PresentationUtils.NEWLINE)
			.append("SELECT doc.partner_id, COALESCE(SUM(op.valoareAchizitieFaraTVA),0)+COALESCE(SUM(op.valoareAchizitieTVA),0)+COALESCE(SUM(doc.total),0) cumparat ")
			.append(PresentationUtils.NEWLINE)
			.append("FROM Document doc ").append(PresentationUtils.NEWLINE)
			.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ")
			.append(PresentationUtils.NEWLINE)
			.append("LEFT JOIN (SELECT op.accounting_doc_id, SUM(op.valoareAchizitieFaraTVA) valoareAchizitieFaraTVA, SUM(op.valoareAchizitieTVA) valoareAchizitieTVA FROM Operatiune op GROUP BY op.accounting_doc_id) op ON op.accounting_doc_id = accDoc.id ")
			.append(PresentationUtils.NEWLINE)
			.append("WHERE doc.tipDoc = :qCumparatDoc")
			.append(PresentationUtils.NEWLINE)
			.append("AND doc.company_id = :qCompanyId")
			.append(PresentationUtils.NEWLINE)
			.append("GROUP BY doc.partner_id ")
			.append(PresentationUtils.NEWLINE)
			.append(") c ON p.id = c.partner_id")
			.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ")
			.append(PresentationUtils.NEWLINE)
			.append("(")
			.append(PresentationUtils.NEWLINE)
			.append("SELECT doc.partner_id, SUM(doc.total) platit ").append(PresentationUtils.NEWLINE)
			.append("FROM Document doc ").append(PresentationUtils.NEWLINE)
			.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ")
			.append(PresentationUtils.NEWLINE)
			.append("WHERE doc.tipDoc = :qPlatitDoc")
			.append(PresentationUtils.NEWLINE)
			.append("AND doc.company_id = :qCompanyId")
			.append(PresentationUtils.NEWLINE)
			.append("GROUP BY doc.partner_id ")
			.append(PresentationUtils.NEWLINE)
			.append(") pl ON p.id = pl.partner_id")
			.append(PresentationUtils.NEWLINE);
		// Partners listed by name below are left out of the report, and partners whose balance is
		// exactly zero are dropped.
		sb.append("WHERE p.name NOT IN :qIgnorePartners").append(PresentationUtils.NEWLINE);
		sb.append("AND p.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		sb.append("AND COALESCE(pl.platit, 0) <> COALESCE(c.cumparat, 0)");
		Query query = em.createNativeQuery(sb.toString());
		query.setParameter("qCompanyId", company.getId());
		query.setParameter("qCumparatDoc", Document.TipDoc.CUMPARARE.toString());
		query.setParameter("qPlatitDoc", Document.TipDoc.PLATA.toString());
		query.setParameter("qIgnorePartners", ImmutableList.of(
			"OP INTERNA",
			"L1<->L2",
			"MARFA",
			"STANDARD",
			"RAIFFEISEN CARD LINIC",
			"TRANSILVANIA CONT CRT",
			"RAIFF COLIBRI",
			"RAIFF LINIC",
			"TREZORERIE CONT CURENT LINIC"
		));
		Stream<Object[]> resultStream = query.getResultStream();
		// Rows are grouped by partner id, so each key maps to a one-element list.
		Map<Long, List<RulajPartener>> rulajePartenerById = resultStream.map(colArray -> {
			RulajPartener rulaj = new RulajPartener();
			rulaj.setId((Long) colArray[0]);
			rulaj.setName((String) colArray[1]);
			rulaj.setDePlata((BigDecimal) colArray[2]);
			return rulaj;
		}).collect(Collectors.groupingBy(RulajPartener::getId));
		// Without partners the second query is skipped, so its IN list is never empty.
		if (rulajePartenerById.isEmpty()) {
			return InvocationResult.ok(ImmutableMap.of(
				"accounting_doc_key", ImmutableList.of(),
				"partner_rulaj_key", rulajePartenerById.values().stream().flatMap(List::stream)
					.collect(toImmutableList())
			));
		}
		// Documents are considered only after the migration date property, with a default when it
		// is unset. The start is that day at the latest time, so documents dated on the migration
		// day itself are normally left out.
		LocalDate migrationDate = LocalDate.parse(getPersistedProp("migration_date").getValueOr("2020-04-18"));
		sb = new StringBuilder();
		// The second query lists purchase documents of the reported partners whose line values
		// plus own total differ from the sum linked to them through payment mappings.
		sb.append("SELECT doc.id, COALESCE(pb.paidByTotal, 0) FROM Document doc")
			.append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id")
			.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN Partner partner ON partner.id = doc.partner_id")
			.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN").append(PresentationUtils.NEWLINE);
		sb.append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT paidBy.paid_id, COALESCE(SUM(paidBy.total), 0) paidByTotal").append(PresentationUtils.NEWLINE);
		sb.append("FROM AccountingDocumentMapping paidBy").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY paidBy.paid_id").append(PresentationUtils.NEWLINE);
		sb.append(") pb ON pb.paid_id = doc.id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN").append(PresentationUtils.NEWLINE);
		sb.append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT op.accounting_doc_id, COALESCE(SUM(op.valoareAchizitieFaraTVA),0)+COALESCE(SUM(op.valoareAchizitieTVA),0) cumparat")
			.append(PresentationUtils.NEWLINE);
		sb.append("FROM Operatiune op").append(PresentationUtils.NEWLINE);
		sb.append("WHERE op.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY op.accounting_doc_id").append(PresentationUtils.NEWLINE);
		sb.append(") c ON c.accounting_doc_id = doc.id").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qCumparatDoc").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.dataDoc >= :qStart").append(PresentationUtils.NEWLINE);
		sb.append("AND partner.id IN :qPartnerIds").append(PresentationUtils.NEWLINE);
		sb.append("AND COALESCE(c.cumparat, 0)+COALESCE(doc.total, 0) <> COALESCE(pb.paidByTotal, 0)").append(PresentationUtils.NEWLINE);
		Query accDocsQuery = em.createNativeQuery(sb.toString());
		accDocsQuery.setParameter("qCompanyId", company.getId());
		accDocsQuery.setParameter("qCumparatDoc", Document.TipDoc.CUMPARARE.toString());
		accDocsQuery.setParameter("qStart", migrationDate.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
		accDocsQuery.setParameter("qPartnerIds", rulajePartenerById.keySet());
		Stream<Object[]> accDocsQueryR = accDocsQuery.getResultStream();
		// Maps document id to the amount already paid on it.
		Map<Long, BigDecimal> accDocsIdToPaidByTotal = accDocsQueryR.collect(ListUtils.toImmutableMap(
			objArray -> (Long) objArray[0],
			objArray -> (BigDecimal) objArray[1]
		));
		Map<Long, List<AccountingDocument>> notFullyCoveredDocsByPartnerId = loadDetachedAccDocs(accDocsIdToPaidByTotal.keySet()).stream()
			.map(accDoc -> {
				// The documents come from loadDetachedAccDocs. One mapping carrying only the paid
				// sum is added so the paid amount shows through getPaidBy, and it is not passed to
				// persist here. Each document also carries its partner's balance row.
				accDoc.getPaidBy().add(new AccountingDocumentMapping()
					.setTotal(accDocsIdToPaidByTotal.get(accDoc.getId()))
				);
				accDoc.setRulajPartener(rulajePartenerById.get(accDoc.getPartner().getId()).get(0));
				return accDoc;
			})
			.collect(Collectors.groupingBy(accDoc -> accDoc.getPartner().getId()));
		// Partners that have open documents are removed from the balance list, so each partner
		// appears once: either through its documents or as a bare balance row.
		notFullyCoveredDocsByPartnerId.keySet()
			.forEach(rulajePartenerById::remove);
		return InvocationResult.ok(ImmutableMap.of(
			"accounting_doc_key", notFullyCoveredDocsByPartnerId.values().stream()
				.flatMap(List::stream)
				.collect(toImmutableList()),
			"partner_rulaj_key", rulajePartenerById.values().stream()
				.flatMap(List::stream)
				.collect(toImmutableList())
		));
	}
	
	// rulajul de incasare
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "incaseaza_docs"})
	public InvocationResult customerDebtDocs() {
		// The customer side is built by the base class. null is passed for its only argument.
		return super.customerDebtDocs(null);
	}

	@Override
	@RolesAllowed({"Super Administrator", "sales_agent"})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public ImmutableList<RulajPartener> puncteFidelitate() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		StringBuilder sb = new StringBuilder();
		// Fidelity balance per partner with a discount percentage above 0. Accrued is each
		// INCASARE document's total times that document's discountPercentage, rounded to 4 places.
		// Spent is the total of PLATA documents among discount documents. Available is accrued
		// minus spent.
		sb.append("SELECT p.id as id, p.name AS name, p.number, p.discountPercentage, p.phone, COALESCE(dAcum.discAc, 0) AS discAcum, COALESCE(dChelt.discCh, 0) AS discChelt, COALESCE(dAcum.discAc, 0) - COALESCE(dChelt.discCh, 0) AS discDisponibil FROM Partner p")
			.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ")
			.append(PresentationUtils.NEWLINE)
			.append("(")
			.append(PresentationUtils.NEWLINE)
			.append("SELECT doc.partner_id, SUM(ROUND(doc.total*discDoc.discountPercentage, 4)) discAc ")
			.append(PresentationUtils.NEWLINE)
			.append("FROM Document doc ").append(PresentationUtils.NEWLINE)
			.append("INNER JOIN DocumentWithDiscount discDoc ON discDoc.id = doc.id ")
			.append(PresentationUtils.NEWLINE)
			.append("WHERE doc.tipDoc = :qIncasatDoc")
			.append(PresentationUtils.NEWLINE)
			.append("AND doc.company_id = :qCompanyId")
			.append(PresentationUtils.NEWLINE)
			.append("GROUP BY doc.partner_id ")
			.append(PresentationUtils.NEWLINE)
			.append(") dAcum ON p.id = dAcum.partner_id")
			.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ")
			.append(PresentationUtils.NEWLINE)
			.append("(")
			.append(PresentationUtils.NEWLINE)
			.append("SELECT doc.partner_id, SUM(doc.total) discCh ").append(PresentationUtils.NEWLINE)
			.append("FROM Document doc ").append(PresentationUtils.NEWLINE)
			.append("INNER JOIN DocumentWithDiscount discDoc ON discDoc.id = doc.id ")
			.append(PresentationUtils.NEWLINE)
			.append("WHERE doc.tipDoc = :qPlatitDoc")
			.append(PresentationUtils.NEWLINE)
			.append("AND doc.company_id = :qCompanyId")
			.append(PresentationUtils.NEWLINE)
			.append("GROUP BY doc.partner_id ")
			.append(PresentationUtils.NEWLINE)
			.append(") dChelt ON p.id = dChelt.partner_id")
			.append(PresentationUtils.NEWLINE);
		// Only partners with a positive percentage in the selected company are listed.
		sb.append("WHERE p.discountPercentage > 0").append(PresentationUtils.NEWLINE);
		sb.append("AND p.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		Query query = em.createNativeQuery(sb.toString());
		query.setParameter("qCompanyId", company.getId());
		query.setParameter("qIncasatDoc", Document.TipDoc.INCASARE.toString());
		query.setParameter("qPlatitDoc", Document.TipDoc.PLATA.toString());
		Stream<Object[]> resultStream = query.getResultStream();
		return resultStream.map(colArray -> {
				RulajPartener rulaj = new RulajPartener();
				rulaj.setId((Long) colArray[0]);
				rulaj.setName(((String) colArray[1]));
				rulaj.setCardNumber((String) colArray[2]);
				rulaj.setDiscountPercentage((BigDecimal) colArray[3]);
				rulaj.setPhoneNumber((String) colArray[4]);
				// Accrued points are cut, not rounded, to 2 decimals. Example: 12.3456 becomes
				// 12.34. The available figure keeps the database's precision.
				rulaj.setDiscAcum(((BigDecimal) colArray[5]).setScale(2, RoundingMode.DOWN));
				rulaj.setDiscChelt((BigDecimal) colArray[6]);
				rulaj.setDiscDisponibil((BigDecimal) colArray[7]);
				return rulaj;
			})
			.sorted(Comparator.comparing(RulajPartener::getCardNumber, Comparator.nullsLast(Comparator.naturalOrder())))
			.collect(toImmutableList());
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent", "driver"})
	public ImmutableList<Operatiune> unverifiedOperations() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		StringBuilder sb = new StringBuilder();
		// Lines of the selected gestiune flagged for verification that either have no verification
		// time yet, or were verified with a quantity different from the line's own quantity.
		sb.append("SELECT op FROM Operatiune op").append(PresentationUtils.NEWLINE);
		sb.append("WHERE op.shouldVerify IS TRUE AND op.gestiune = :qGestiune")
			.append(PresentationUtils.NEWLINE);
		sb.append("AND op.company = :qCompany").append(PresentationUtils.NEWLINE);
		sb.append("AND (op.verificat.verificatDateTime IS NULL OR (op.verificat.verificatCantitate IS NOT NULL AND op.verificat.verificatCantitate != op.cantitate))")
			.append(PresentationUtils.NEWLINE);
		TypedQuery<Operatiune> opQuery = em.createQuery(sb.toString(), Operatiune.class);
		opQuery.setParameter("qCompany", company);
		opQuery.setParameter("qGestiune", user.getSelectedGestiune());
		// && binds tighter than ||. Super administrators, receipts of goods and client pickups are
		// always listed. Sales agents see lines whose transport has not expired. Drivers also need
		// the document to have no car or one of their own cars.
		return opQuery
			.getResultStream()
			.filter(op -> user.getRole().isSuperAdmin()
				|| Objects.equals(op.getTipOp(), Operatiune.TipOp.INTRARE)
				|| Objects.equals(op.getAccDoc().getTransportType(), AccountingDocument.TransportType.CLIENT_PICKUP)
				|| user.getRole().hasPermission("sales_agent")
					&& !op.getAccDoc().transportExpired()
				|| user.getRole().hasPermission("driver")
					&& !op.getAccDoc().transportExpired()
					&& (op.getAccDoc().getMasina() == null
						|| user.getMasini().contains(op.getAccDoc().getMasina())
					)
			)
			.collect(toImmutableList());
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent", "driver"})
	public InvocationResult verifyOperationsInBulk(ImmutableSet<Long> operationIds) {
		// Each line is verified with its own quantity, since null is passed. One refusal marks the
		// transaction for rollback, which undoes the verifications that succeeded, and all results
		// are returned combined.
		InvocationResult result = InvocationResult
			.flatMap(operationIds.stream()
				.map(id -> verifyOperation(id, null))
				.collect(toImmutableList())
			);
		if (result.statusCanceled()) {
			ctx.setRollbackOnly();
		}
		return result;
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent", "driver"})
	public InvocationResult verifyOperation(long operationId, BigDecimal verificatCantitate) {
		// Records that a line was checked, with the counted quantity or the line's own quantity
		// when none is given.
		Operatiune op = em.find(Operatiune.class, operationId);
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		if (op == null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("VO1470")
				.description("Operatiunea cu idx " + operationId + " nu a fost gasita!")
			);
		}
		if (!Objects.equals(op.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("VO2117")
				.description(MessageFormat.format("Compania operatiunii este {0}, iar compania selectata {1}!",
					safeString(op.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		if (op.isVerified()) {
			return InvocationResult.canceled(InvocationResult.Problem.code("VO1471")
				.description("Operatiunea este deja verificata!")
			);
		}
		// After the transport window expires, only a super administrator can verify.
		if (op.getAccDoc().transportExpired()
			&& !user.getRole().isSuperAdmin()
		) {
			return InvocationResult.canceled(InvocationResult.Problem.code("VO2148")
				.description("Timpul in care operatiunea putea fi verificata a expirat!")
			);
		}
		// The audit text keeps the request and the line's state before the change. The new state
		// is appended at the end.
		StringBuilder auditSB = new StringBuilder(MessageFormat.format("opId: {0}, verificatCantitate: {1}", operationId, verificatCantitate));
		auditSB.append(PresentationUtils.NEWLINE).append("OldOp: " + op.namestamp());
		verificatCantitate = verificatCantitate == null
			? op.getCantitate()
			: verificatCantitate;
		Verificat verificat = new Verificat();
		verificat.setVerificatUser(user);
		verificat.setVerificatDateTime(LocalDateTime.now());
		verificat.setVerificatCantitate(verificatCantitate);
		op.setVerificat(verificat);
		// The line was updated just above, so it already counts here. When it was the last
		// unverified line, the document no longer needs transport.
		if (op.getAccDoc().getOperatiuni_Stream()
			.allMatch(Operatiune::isVerified)
		) {
			op.getAccDoc().setShouldTransport(false);
		}
		// For a receipt of goods, the linked owner or child receipt line that is still unverified
		// gets the opposite quantity. Example: verifying 4 records -4 on the linked line. Both
		// linked lines share the same Verificat instance.
		Verificat otherGestVerificat = new Verificat();
		otherGestVerificat.setVerificatUser(user);
		otherGestVerificat.setVerificatDateTime(LocalDateTime.now());
		otherGestVerificat.setVerificatCantitate(verificatCantitate.negate());
		if (Operatiune.TipOp.INTRARE.equals(op.getTipOp())) {
			Operatiune childOp = op.getChildOp();
			if (childOp != null
				&& !childOp.isVerified()
				&& Operatiune.TipOp.INTRARE.equals(childOp.getTipOp())
			) {
				auditSB.append(PresentationUtils.NEWLINE).append("AlsoVerificat childOp OLD: " + childOp.namestamp())
					.append(PresentationUtils.NEWLINE).append("otherGestVerificat NEW: " + otherGestVerificat);
				childOp.setVerificat(otherGestVerificat);
			}
			Operatiune ownerOp = op.getOwnerOp();
			if (ownerOp != null
				&& !ownerOp.isVerified()
				&& Operatiune.TipOp.INTRARE.equals(ownerOp.getTipOp())
			) {
				auditSB.append(PresentationUtils.NEWLINE).append("AlsoVerificat ownerOp OLD: " + ownerOp.namestamp())
					.append(PresentationUtils.NEWLINE).append("otherGestVerificat NEW: " + otherGestVerificat);
				ownerOp.setVerificat(otherGestVerificat);
			}
		}
		auditSB.append(PresentationUtils.NEWLINE).append("NewOp: " + op.namestamp());
		persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.VERIFY_OPERATION, user, auditSB.toString()));
		return InvocationResult.ok(ImmutableMap.of("operations_key", op));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public ImmutableList<Operatiune> verifyBirthdays() {
		// Adds birthday reminders for partners' delegates and returns the current unverified
		// lines.
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// A birthday counts when it falls between 5 days ago and 7 days ahead, based on the server
		// date.
		LocalDate from = LocalDate.now().minusDays(5);
		LocalDate to = LocalDate.now().plusDays(7);
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT op FROM Operatiune op").append(PresentationUtils.NEWLINE);
		sb.append("WHERE op.dataOp >= :qStart AND op.dataOp <= :qEnd AND op.barcode LIKE :qBarcode")
			.append(PresentationUtils.NEWLINE);
		sb.append("AND op.company = :qCompany").append(PresentationUtils.NEWLINE);
		TypedQuery<Operatiune> opQuery = em.createQuery(sb.toString(), Operatiune.class);
		opQuery.setParameter("qCompany", company);
		opQuery.setParameter("qBarcode", "CBNCID%");
		// Existing reminders are looked up from 20 days back up to the end of the window, so a
		// reminder from the last few weeks is not repeated.
		opQuery.setParameter("qStart", LocalDate.now().minusDays(20).atStartOfDay());
		opQuery.setParameter("qEnd", to.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
		ImmutableList<Operatiune> notificationsAlreadyCreated = opQuery.getResultStream()
			.collect(toImmutableList());
		ImmutableSet<String> notificationBarcodes = notificationsAlreadyCreated.stream()
			.map(Operatiune::getBarcode)
			.collect(toImmutableSet());
		// Only delegates whose CNP has at least 7 characters are considered, because characters 1
		// to 6 are read as the date.
		allPartners_Stream(company)
			.filter(p -> p.getDelegat() != null
				&& !StringUtils.isEmpty(p.getDelegat().getCnp())
				&& p.getDelegat().getCnp().length() >= 7
			)
			.forEach(p -> {
				// Characters 1 to 6 are read as yyMMdd with the two-digit year pattern. The year
				// is replaced by the current one right after, so only day and month matter. A 29
				// February becomes 28 February in years that have no such day.
				LocalDate birthdate = LocalDate.parse(p.getDelegat().getCnp().substring(1, 7), 
					DateTimeFormatter.ofPattern("uuMMdd"));
				LocalDate birthdateThisYear = birthdate.withYear(LocalDate.now().getYear());
				// The barcode "CBNCID" plus the partner id marks the reminder, so each partner
				// gets one within the lookup window.
				String notifBarcode = "CBNCID" + p.getId();
				if (LocalDateUtils.between(birthdateThisYear, from, to) 
					&& !notificationBarcodes.contains(notifBarcode)
				) {
					String notifText = MessageFormat.format("In data de {0} este ziua de nastere a lui: {1}",
						birthdateThisYear.toString(), p.getName()
					);
					createNotificationOperation(user, notifBarcode, notifText);
					// Along with the notification line, an SMS is scheduled for 10:00 on the
					// birthday.
					sendSMS(company, "+40700000000", notifText, birthdateThisYear.atTime(LocalTime.of(10, 0)));
				}
			});
		return unverifiedOperations();
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult scheduleDoc(long docId, Long masinaId, LocalDateTime transportDateTime, String indicatiiDoc,
		String addressDoc, String phone, AccountingDocument.TransportType transportType, boolean payAtDriver) {
		// Sets delivery details on a document and marks its lines for checking on delivery.
		AccountingDocument doc = em.find(AccountingDocument.class, docId);
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		if (doc == null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("SD1716")
				.description("Documentul nu a fost gasit, id: " + docId)
			);
		}
		if (!Objects.equals(doc.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("SD2207")
				.description(MessageFormat.format("Compania documentului este {0}, iar compania selectata {1}!",
					safeString(doc.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		StringBuilder auditSB = new StringBuilder();
		auditSB.append("docId: ").append(docId).append(", ");
		auditSB.append("masinaId: ").append(masinaId).append(", ");
		auditSB.append("transportDateTime: ").append(transportDateTime).append(", ");
		auditSB.append("indicatiiDoc: ").append(indicatiiDoc).append(", ");
		auditSB.append("addressDoc: ").append(addressDoc).append(", ");
		auditSB.append("phone: ").append(phone).append(", ");
		auditSB.append("transportType: ").append(transportType).append(", ");
		auditSB.append("payAtDriver: ").append(payAtDriver);
		// The audit text captures all arguments and the document before and after the change.
		auditSB.append(PresentationUtils.NEWLINE).append("OldAccDoc: " + doc.namestamp());
		// A given car must belong to the selected company and is linked on both sides. A null id
		// removes the car.
		if (masinaId != null) {
			Masina masina = em.find(Masina.class, masinaId);
			if (!Objects.equals(masina.getCompany(), company)) {
				return InvocationResult.canceled(InvocationResult.Problem.code("SD2215")
					.description(MessageFormat.format("Compania masinii este {0}, iar compania selectata {1}!",
						safeString(masina.getCompany(), Company::displayName), safeString(company, Company::displayName)
					))
				);
			}
			doc.setMasina(masina);
			masina.getAccDocs().add(doc);
		} else {
			doc.setMasina(null);
		}
		doc.setTransportDateTime(transportDateTime);
		doc.setTransportType(transportType);
		doc.setPayAtDriver(payAtDriver);
		// The due date is the transport day plus the partner's payment term, or
		// DEFAULT_TERMEN_PLATA when the partner has none. Example: transport on day 10 with a
		// 30-day term is due 30 days later. Without a transport time the due date is left as it
		// was.
		if (transportDateTime != null) {
			doc.setScadenta(transportDateTime.toLocalDate().plusDays(
				(doc.getPartner().getTermenPlata() == null 
					? AccountingDocument.DEFAULT_TERMEN_PLATA
					: doc.getPartner().getTermenPlata()
				)
			));
		}
		doc.setIndicatii(indicatiiDoc);
		doc.setAddress(addressDoc);
		doc.setPhone(phone);
		// Every line is flagged for verification. The document is marked for transport when any
		// line is unverified, and this call never clears that mark.
		doc.getOperatiuni_Stream()
			.forEach(op -> op.setShouldVerify(true));
		if (doc.getOperatiuni_Stream()
			.filter(op -> !op.isVerified())
			.findAny()
			.isPresent()
		) {
			doc.setShouldTransport(true);
		}
		auditSB.append(PresentationUtils.NEWLINE).append("NewAccDoc: " + doc.namestamp());
		persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.SCHEDULE_ACC_DOC, user, auditSB.toString()));
		return InvocationResult.ok(ImmutableMap.of(
			"accounting_doc_key", doc
		));
	}

	// will schedule next month
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public ImmutableList<Operatiune> scheduleNextContractWork() {
		// The existing comment gives the goal. Planning runs only from the 15th of the month, and
		// once per month thanks to the "planned_contract_month" property.
		LocalDate monthToPlan = LocalDate.now().plusMonths(1);
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		if (LocalDate.now().getDayOfMonth() < 15) {
			return ImmutableList.of();
		}
		if (contractMonthAlreadyPlanned(company, monthToPlan)) {
			return ImmutableList.of();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT accDoc FROM AccountingDocument accDoc").append(PresentationUtils.NEWLINE);
		// LIKE with a pattern that has no wildcard matches the document type "CONTRACT" exactly.
		sb.append("WHERE accDoc.doc LIKE :qDoc").append(PresentationUtils.NEWLINE);
		sb.append("AND accDoc.company = :qCompany").append(PresentationUtils.NEWLINE);
		TypedQuery<AccountingDocument> contractQuery = em.createQuery(sb.toString(), AccountingDocument.class);
		contractQuery.setParameter("qCompany", company);
		contractQuery.setParameter("qDoc", "CONTRACT");
		ImmutableList<AccountingDocument> newlyScheduledDocs = contractQuery
			.getResultStream()
			.flatMap(contract -> {
				// A contract that expires within the planned month creates a notification and an
				// SMS at 10:00 on its expiry day.
				if (LocalDateUtils.between(contract.getScadenta(), 
					monthToPlan.withDayOfMonth(1), 
					monthToPlan.withDayOfMonth(monthToPlan.lengthOfMonth())
				)) {
					String notifText = MessageFormat.format("In data de {0} se termina valabilitatea contractului: {1} {2}",
						LocalDateUtils.displayLocalDate(contract.getScadenta()), contract.getPartner().displayName(),
						contract.displayName()
					);
					createNotificationOperation(user, "CID" + contract.getId(), notifText);
					sendSMS(company, "+40700000000", notifText, contract.getScadenta().atTime(LocalTime.of(10, 0)));
				}
				// The contract's name holds the schedule: five cron fields, or those five plus a
				// sixth field of comma-separated document ids to rotate through. Example: "0 8 * *
				// 1 12,15" gives cron "0 8 * * 1" and ids 12 and 15.
				String expr = contract.getName().trim();
				String[] parts = expr.split("\\s+");
				String cronCommand;
				ImmutableList<Long> cronDocIdsList = ImmutableList.of();
				if (parts.length == 5) {
					cronCommand = expr;
				} else if (parts.length == 6) {
					cronCommand = expr.substring(0, expr.lastIndexOf(" "));
					String cronDocIds = parts[5];
					cronDocIdsList = ImmutableList.copyOf(cronDocIds.split(","))
						.stream()
						.map(Long::parseLong)
						.collect(toImmutableList());
				} else {
					// A name with any other number of fields is logged and the contract is
					// skipped. A non-numeric id in the sixth field throws NumberFormatException.
					log.warn(String.format("Invalid cron expression [%s], for contract [%s]", expr, contract.displayName()));
					return Stream.of();
				}
				CronExpression cronParser = CronExpression.createWithoutSeconds(cronCommand);
				ImmutableList.Builder<AccountingDocument> contractDocs = ImmutableList.builder();
				// For every day of the planned month the next run after that midnight is computed.
				// Several days give the same run, and the already-created check below stops it
				// being planned twice, because the property is updated right after each planning.
				for (int day = 1; day <= monthToPlan.lengthOfMonth(); day++) {
					LocalDateTime nextContractWorkDate = cronParser.nextLocalDateTimeAfter(monthToPlan.withDayOfMonth(day).atStartOfDay());
					if (!nextContractWorkDate.toLocalDate().isAfter(monthToPlan.withDayOfMonth(monthToPlan.lengthOfMonth()))
						&& !contractWorkAlreadyCreated(company, contract, nextContractWorkDate)
					) {
						// The property named after the contract id holds the last planned run,
						// optionally followed by "&" and the last document id used.
						PersistedProp contractProp = getOrCreate(em, company, String.valueOf(contract.getId()));
						String[] propParts = contractProp.getValueOr("").split("&");
						Long lastScheduledId = propParts.length == 2 ? Long.valueOf(propParts[1]) : null;
						Long nextIdToSchedule = null;
						// The rotation picks the id after the last one used and wraps to the
						// first. Example: ids 12 and 15 with last 15 gives index 2, which wraps to
						// 12. A last id not in the list gives index 0.
						if (cronDocIdsList.isEmpty()) {
							nextIdToSchedule = null;
						} else if (lastScheduledId == null) {
							nextIdToSchedule = cronDocIdsList.get(0);
						} else {
							int nextIdIndex = cronDocIdsList.indexOf(lastScheduledId) + 1;
							if (nextIdIndex >= cronDocIdsList.size()) {
								nextIdToSchedule = cronDocIdsList.get(0);
							} else {
								nextIdToSchedule = cronDocIdsList.get(nextIdIndex);
							}
						}
						final Long nextIdToScheduleF = nextIdToSchedule;
						if (nextIdToScheduleF == null) {
							contractProp.setValue(nextContractWorkDate.toString());
						} else {
							contractProp.setValue(nextContractWorkDate.toString() + "&" + nextIdToScheduleF);
						}
						// The contract's paid documents act as templates. Without rotation ids all
						// of them are copied, otherwise only the chosen one.
						contractDocs.addAll(contract.getPaidDocs().stream()
							.map(AccountingDocumentMapping::getPaid)
							.filter(initialDoc -> nextIdToScheduleF == null || initialDoc.getId().equals(nextIdToScheduleF))
							.map(initialDoc -> {
								// Each copy gets the next number in the template's own sequence,
								// with the same type and gestiune.
								String nextNr = nextDocNr(company, initialDoc.getDoc(), initialDoc.getGestiune(),
									LocalDateUtils.POSTGRES_MIN, LocalDateUtils.POSTGRES_MAX, initialDoc.getTipDoc()
								);
								AccountingDocument duplicateDoc = initialDoc.duplicate();
								// The lines are copied in id order through a lazy stream, so the
								// copies are only made inside the while loop below.
								Iterator<Operatiune> duplicateOpsIt = initialDoc.getOperatiuni_Stream()
									.sorted(Comparator.comparing(Operatiune::getId))
									.map(op -> op.duplicate())
									.iterator();
								duplicateDoc.setOperatiuni(new HashSet<>());
								duplicateDoc.setGestiune(initialDoc.getGestiune());
								duplicateDoc.setMasina(initialDoc.getMasina());
								duplicateDoc.setNrDoc(nextNr);
								duplicateDoc.setNrReceptie(nextNr);
								duplicateDoc.setOperator(user);
								duplicateDoc.setPartner(initialDoc.getPartner());
								// The copy is due its run day plus the partner's payment term, or
								// the default term.
								duplicateDoc.setScadenta(nextContractWorkDate.toLocalDate().plusDays(
									Optional.ofNullable(duplicateDoc.getPartner().getTermenPlata())
										.orElse(AccountingDocument.DEFAULT_TERMEN_PLATA)
								));
								duplicateDoc.setShouldTransport(true);
								duplicateDoc.setTransportDateTime(nextContractWorkDate);
								duplicateDoc.setTransportExpiry(initialDoc.getTransportExpiry());
								// The document is persisted before its lines, and each line is
								// flagged for verification on transport.
								em.persist(duplicateDoc);
								while (duplicateOpsIt.hasNext()) {
									Operatiune op = duplicateOpsIt.next();
									op.setOperator(user);
									op.setShouldVerify(true);		
									em.persist(op);
									op.setAccDoc(duplicateDoc);
									duplicateDoc.getOperatiuni().add(op);
								}
								return duplicateDoc;
							})
							.collect(toImmutableList())
						);
					}
				}
				return contractDocs.build().stream();
			})
			.collect(toImmutableList());
		// The month is marked as planned only after every contract has been handled in this
		// transaction.
		setContractMonthPlanned(company, monthToPlan);
		// A JMS topic message tells connected clients to reload persisted properties, since
		// contract and month properties were changed.
		sendJMSMessage(company, "java:/jms/topic/generalTopic", ServerConstants.JMSMessageType.REFRESH, ImmutableMap.of(), "REFRESHALL_PERSISTED_PROPS");
		return newlyScheduledDocs.stream()
			.flatMap(AccountingDocument::getOperatiuni_Stream)
			.collect(toImmutableList());
	}
	
	private boolean contractWorkAlreadyCreated(Company company, AccountingDocument contract, LocalDateTime nextContractWorkDate) {
		// startsWith is used because the stored value may carry an "&id" suffix after the planned
		// run.
		return getOrCreate(em, company, String.valueOf(contract.getId()))
			.getValueOr("")
			.startsWith(nextContractWorkDate.toString());
	}

	private boolean contractMonthAlreadyPlanned(Company company, LocalDate monthToPlan) {
		// The month is compared as year and month text in "uuuu-MM" form. A missing value never
		// matches.
		return getOrCreate(em, company, "planned_contract_month")
			.getValueOr("")
			.equals(monthToPlan.format(DateTimeFormatter.ofPattern("uuuu-MM")));
	}

	private void setContractMonthPlanned(Company company, LocalDate plannedMonth)  {
		getOrCreate(em, company, "planned_contract_month")
			.setValue(plannedMonth.format(DateTimeFormatter.ofPattern("uuuu-MM")));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	@PermitAll
	public ImmutableList<ThreeEntityWrapper<String>> lastUsedAddresses(Partner partner) {
		// Lists up to 100 distinct address, phone and hint combinations used on the partner's
		// transported documents, most recent first. A null partner or a caller without a selected
		// company gets an empty list.
		if (partner == null) {
			return ImmutableList.of();
		}
		Company company = loginBean.loggedUser().getSelectedCompany();
		if (company == null) {
			return ImmutableList.of();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append("doc.address")
			.append(", ").append("doc.phone")
			.append(", ").append("doc.indicatii")
			.append(PresentationUtils.NEWLINE).append("FROM AccountingDocument doc")
			.append(PresentationUtils.NEWLINE).append("WHERE doc.company = :qCompany")
			.append(PresentationUtils.NEWLINE).append("AND (doc.transportDateTime IS NOT NULL OR doc.transportType IS NOT NULL)")
			.append(PresentationUtils.NEWLINE).append("AND doc.partner = :qPartner")
			.append(PresentationUtils.NEWLINE).append("GROUP BY doc.address, doc.phone, doc.indicatii")
			.append(PresentationUtils.NEWLINE).append("ORDER BY MAX(doc.dataDoc) DESC")
			.append(PresentationUtils.NEWLINE);
		Query query = em.createQuery(sb.toString());
		query.setParameter("qCompany", company);
		query.setParameter("qPartner", partner);
		Stream<Object[]> resultStream = query.setMaxResults(100).getResultStream();
		return resultStream.map(colArray -> {
				String address = (String) colArray[0];
				String phone = (String) colArray[1];
				String indicatii = (String) colArray[2];
				return new ThreeEntityWrapper<>(address, phone, indicatii);
			})
			.collect(toImmutableList());
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@PermitAll
	public InvocationResult persistRecenzie(Operatiune.Recenzie recenzie) {
		User user = loginBean.loggedUser();
		// A review is stored as a notification line carrying the review's barcode and name. It is
		// then excluded from verification.
		Operatiune op = createNotificationOperation(user, recenzie.getBarcode(), recenzie.getName());
		op.setShouldVerify(false);
		return InvocationResult.ok();
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	@PermitAll
	public ImmutableList<Operatiune.Recenzie> recenzii(LocalDate from, LocalDate to) {
		User user = loginBean.loggedUser();
		StringBuilder sb = new StringBuilder();
		// Only the caller's own reviews in the selected company, from the start of the first day
		// to 23:59:59 of the last, matched by the three review barcodes.
		sb.append("SELECT op FROM Operatiune op").append(PresentationUtils.NEWLINE)
			.append("WHERE op.company = :qCompany")
			.append(PresentationUtils.NEWLINE).append("AND op.dataOp >= :qFrom AND op.dataOp <= :qUntil")
			.append(PresentationUtils.NEWLINE).append("AND op.operator = :qUser")
			.append(PresentationUtils.NEWLINE).append("AND (op.barcode = :qSmiley OR op.barcode = :qNeutru OR op.barcode = :qSad)")
			.append(PresentationUtils.NEWLINE);
		TypedQuery<Operatiune> recenziiQuery = em.createQuery(sb.toString(), Operatiune.class);
		recenziiQuery.setParameter("qCompany", user.getSelectedCompany());
		recenziiQuery.setParameter("qUser", user);
		recenziiQuery.setParameter("qFrom", from.atStartOfDay());
		recenziiQuery.setParameter("qUntil", to.atTime(23, 59, 59));
		recenziiQuery.setParameter("qSmiley", Operatiune.Recenzie.SMILEY.getBarcode());
		recenziiQuery.setParameter("qNeutru", Operatiune.Recenzie.NEUTRU.getBarcode());
		recenziiQuery.setParameter("qSad", Operatiune.Recenzie.SAD.getBarcode());
		return recenziiQuery.getResultStream()
			.map(Operatiune.Recenzie::from)
			.collect(toImmutableList());
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@PermitAll
	public ImmutableSet<LobImage> getImageLobs(String... imageUuids) {
		// Null varargs give an empty set. Each found image is added once, and unknown identifiers
		// are skipped.
		if (imageUuids == null) {
			return ImmutableSet.of();
		}
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		ImmutableSet.Builder<LobImage> b = ImmutableSet.builder();
		for (String imageUuid : imageUuids) {
			super.getImageLob(company, imageUuid).ifPresent(b::add);
		}
		return b.build();
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@PermitAll
	public ImmutableSet<LobImage> allImageLobs() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// The images are loaded by the base class for the selected company.
		return super.allImageLobs(company);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult mergeImageLobs(ImmutableList<LobImage> images) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		AtomicLong counter = new AtomicLong();
		for (LobImage lobImage : images) {
			// Every incoming image is forced onto the caller's company before it is saved.
			lobImage.setCompany(company);
			// An image without a positive id is matched by its UUID. An existing image gets the
			// new data, otherwise a new one is saved only when it has data. Images without a UUID
			// are ignored.
			if (lobImage.getId() == null || lobImage.getId() <= 0) {
				if (!StringUtils.isEmpty(lobImage.getImageUUID())) {
					Optional<LobImage> foundImg = super.getImageLob(company, lobImage.getImageUUID());
					if (foundImg.isPresent()) {
						foundImg.get()
							.setImage(lobImage.getImage());
						counter.addAndGet(1);
					} else if (lobImage.getImage() != null) {
						em.persist(lobImage);
						counter.addAndGet(1);
					}
				}
			} else {
				LobImage existingImg = em.find(LobImage.class, lobImage.getId());
				// An image with an id that belongs to another company is logged and skipped.
				if (existingImg != null && !Objects.equals(existingImg.getCompany(), company)) {
					log.error("MIL_3105 " + "Imaginea " + lobImage.getId() + " trebuie sa aiba compania " + safeString(company, Company::displayName));
					continue;
				}
				counter.addAndGet(1);
				// A null image for a known id means delete, otherwise the incoming image replaces
				// the stored one through merge.
				if (lobImage.getImage() == null) {
					em.remove(existingImg);
				} else {
					em.merge(lobImage);
				}
			}
		}
		// The count covers images updated, created, merged or deleted.
		return InvocationResult.ok(ImmutableMap.of("update_count_key", counter.get()));
	}

	@Override
	@RolesAllowed({"Super Administrator", "sales_agent", "driver"})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult incasareByDriver(BigDecimal amount, @Nullable Long partnerId, @Nullable Long accDocId) {
		// Collection by a driver is handled by the base class. Partner and document may both be
		// null.
		return super.incasareByDriver(amount, partnerId, accDocId);
	}

	@Override
	@RolesAllowed({"Super Administrator", "sales_agent", "driver"})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public ImmutableList<TempDocument> incasariOfLoggedDriver() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Temporary INCASARE documents recorded by the logged user over the whole date range.
		return super.loadTempsDocs(company, user.getId(), Document.TipDoc.INCASARE,
			LocalDateUtils.POSTGRES_MIN, LocalDateUtils.POSTGRES_MAX).collect(toImmutableList());
	}

	@Override
	@RolesAllowed({"Super Administrator", "sales_agent"})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public ImmutableList<TempDocument> incasariOfDrivers() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Same listing without a user filter, so every driver's temporary collections in the
		// company are returned.
		return super.loadTempsDocs(company, null, Document.TipDoc.INCASARE,
			LocalDateUtils.POSTGRES_MIN, LocalDateUtils.POSTGRES_MAX).collect(toImmutableList());
	}

	@Override
	@RolesAllowed({"Super Administrator", "incaseaza_docs"})
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult deleteTempDocs(ImmutableSet<Long> tempDocIds) {
		// Each id is deleted in this transaction through a direct call. One refusal marks the
		// transaction for rollback and returns all problems together.
		ImmutableList<InvocationResult> canceled = tempDocIds.stream()
			.map(this::deleteTempDoc)
			.filter(InvocationResult::statusCanceled)
			.collect(toImmutableList());
		if (!canceled.isEmpty()) {
			ctx.setRollbackOnly();
			return InvocationResult.flatMap(canceled);
		}
		return InvocationResult.ok();
	}

	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	private InvocationResult deleteTempDoc(long tempDocId) {
		// Deletes one temporary collection record.
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		TempDocument document = em.find(TempDocument.class, tempDocId);
		if (document == null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DTC2963")
				.description("Documentul cu idx " + tempDocId + " nu a fost gasit!")
			);
		}
		if (!Objects.equals(document.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DTC1432")
				.description(MessageFormat.format("Compania documentului este {0}, iar compania selectata {1}!",
					safeString(document.getCompany(), Company::displayName), safeString(company, Company::displayName)
				))
			);
		}
		// A temporary record can be deleted only after its real collection document was created.
		if (!document.incasareCreata()) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DTC2987")
				.description("Documentul cu " + document.getTotal() + " RON nu se poate sterge pentru ca nu a fost creata incasarea!")
			);
		}
		// The deletion is audited before the record is removed.
		persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.DELETE_INCASARE_TEMP, loginBean.loggedUser(), document));
		em.remove(document);
		return InvocationResult.ok();
	}

}
