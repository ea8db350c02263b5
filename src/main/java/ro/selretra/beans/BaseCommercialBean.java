/*
 * Abstract base for the commercial session beans, giving them shared helpers over one injected
 * EntityManager: partner lookups, company properties, document numbering, stock-moving operations,
 * and find-or-create of fixed partners and daily automatic documents. The largest flow,
 * incaseazaDocsOrPartner, validates a payment and may first merge unofficial sales into an invoice
 * or consumption voucher. It then spends the money over official documents, then unofficial ones,
 * and turns any remainder into a materials till receipt, writing receipts, payment links, discount
 * documents and audit events. A persist flag lets several helpers build the same documents for a
 * preview without persisting them.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import jakarta.annotation.Resource;
import jakarta.annotation.security.PermitAll;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import org.jboss.logging.Logger;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.PersistedProp;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import jakarta.annotation.security.RolesAllowed;
import java.nio.charset.StandardCharsets;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import ro.selretra.embeddable.Address;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import java.util.stream.Stream;
import ro.selretra.embeddable.Delegat;
import ro.selretra.embeddable.Verificat;
import com.google.common.collect.Lists;
import jakarta.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import ro.selretra.entities.comercial.AccountingDocument.BancaLoad;
import ro.selretra.entities.comercial.AccountingDocument.CasaLoad;
import ro.selretra.entities.comercial.AccountingDocument.ContaLoad;
import ro.selretra.entities.comercial.AccountingDocument.CoveredDocsLoad;
import ro.selretra.entities.comercial.AccountingDocument.RPZLoad;
import ro.selretra.entities.comercial.AccountingDocument.TransportType;
import ro.selretra.entities.comercial.Document.TipDoc;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.TempDocument;
import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;
import com.google.common.collect.ImmutableSet;
import java.util.Set;
import java.util.function.Consumer;
import ro.selretra.embeddable.ProductGestiuneMappingId;
import ro.selretra.entities.comercial.CasaDepartment;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.GrupaInteres;
import ro.selretra.entities.comercial.Reducere;
import ro.selretra.entities.comercial.mappings.PartnerGrupaInteresMapping;
import ro.selretra.entities.comercial.mappings.ProductReducereMapping;
import ro.selretra.entities.user.AuditEvent;
import static java.util.Comparator.comparing;
import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsLast;
import static java.util.stream.Collectors.groupingBy;
import static ro.selretra.util.InvocationResult.ok;
import static ro.selretra.util.ListUtils.toImmutableList;
import static ro.selretra.util.ListUtils.toImmutableMap;
import static ro.selretra.util.ListUtils.toImmutableSet;
import static ro.selretra.util.PresentationUtils.NEWLINE;
import com.google.common.collect.UnmodifiableIterator;
import jakarta.ejb.Asynchronous;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import java.io.IOException;
import java.io.Serializable;
import java.util.Base64;
import javax.naming.Context;
import javax.naming.InitialContext;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import ro.selretra.entities.comercial.LobImage;
import ro.selretra.security.SecurityUtils;
import ro.selretra.util.ServerConstants;
import ro.selretra.wrappers.RulajPartener;
import static ro.selretra.entities.comercial.Document.TipDoc.VANZARE;
import static ro.selretra.util.NumberUtils.equal;
import static ro.selretra.util.NumberUtils.greaterThan;
import java.time.LocalTime;
import java.util.concurrent.atomic.AtomicReference;
import ro.selretra.embeddable.AccountingDocumentMappingId;
import ro.selretra.util.StringUtils.TextFilterMethod;
import java.util.concurrent.atomic.AtomicLong;
import ro.selretra.entities.comercial.Operatiune.TipOp;
import ro.selretra.entities.user.AuditEvent.AuditEventType;
import ro.selretra.util.InvocationResult.Problem;

/**
 * Shared query and document-building helpers for the commercial beans, run against the
 * ColibriStatDatabase persistence unit. Each automatic document or fixed partner is looked up by
 * its identifying fields first and persisted only when the lookup finds nothing, so repeated calls
 * reuse one row. Methods marked MANDATORY must be called inside an existing container
 * transaction, otherwise the container rejects the call.
 */
public abstract class BaseCommercialBean {

	/**
	 * Receives the provider answers of outbound calls and the errors that the JMS and SMS senders
	 * catch and do not rethrow.
	 */
	private static final Logger log = Logger.getLogger(BaseCommercialBean.class);

	/**
	 * Container-injected EntityManager for the ColibriStatDatabase unit; every instance method
	 * queries and persists through it, so all of them share the caller's persistence context.
	 */
	@PersistenceContext(unitName = "ColibriStatDatabase")
	protected EntityManager em;

	/**
	 * Supplies the logged-in user, whose selected company and gestiune are stamped on the
	 * automatic documents and lines built below.
	 */
	@EJB
	protected LoginBeanLocal loginBean;

	@EJB
	protected UsersBeanLocal usersBean;

	/**
	 * Gate for ANAF queries: verifyPartner polls canQueryAnaf before each request and reports each
	 * sent request through anafQueried.
	 */
	@EJB
	protected SessionBean sessionBean;

	@Resource
	protected SessionContext ctx;

	/**
	 * Reports whether the company already has a partner matching the given name or, when a fiscal
	 * code is given, that code. The name test lower-cases both sides and uses LIKE without adding
	 * wildcards, so it compares the whole name case-insensitively, e.g. "Depozit Nord" matches a
	 * stored "DEPOZIT NORD".
	 */
	public static boolean partnerExists(final EntityManager em, final Company company, final String partnerName, final String partnerCif) {
		final CriteriaBuilder cb = em.getCriteriaBuilder();

		final CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
		final Root<Partner> rootEntry = cq.from(Partner.class);

		final Predicate predicate;

		// With a non-empty fiscal code either the name or the exact code is enough; this code
		// comparison is case-sensitive, unlike the one in partnerCUIExists.
		if (!StringUtils.isEmpty(partnerCif)) {
			predicate = cb.and(
					cb.equal(rootEntry.get("company"), company), //
					cb.or(
							cb.like(cb.lower(rootEntry.get("name")), PresentationUtils.safeString(partnerName, String::toLowerCase)), //
							cb.equal(rootEntry.get("codFiscal"), partnerCif) //
					) //
			);
		} else {
			predicate = cb.and(
					cb.equal(rootEntry.get("company"), company), //
					cb.like(cb.lower(rootEntry.get("name")), PresentationUtils.safeString(partnerName, String::toLowerCase)) //
			);
		}

		final CriteriaQuery<Partner> sameName = cq.select(rootEntry).where(predicate);
		final TypedQuery<Partner> sameNameQuery = em.createQuery(sameName);
		// findAny stops at the first row, so only existence is computed.
		return sameNameQuery.getResultStream().findAny().isPresent();
	}


	/**
	 * Same name test as partnerExists without the fiscal-code branch; an empty name returns false
	 * before any query is built.
	 */
	public static boolean partnerNameExists(final EntityManager em, final Company company, final String partnerName) {
		if (StringUtils.isEmpty(partnerName)) {
			return false;
		}
		final CriteriaBuilder cb = em.getCriteriaBuilder();

		final CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
		final Root<Partner> rootEntry = cq.from(Partner.class);

		final Predicate predicate;

		predicate = cb.and(
				cb.equal(rootEntry.get("company"), company), //
				cb.like(cb.lower(rootEntry.get("name")), PresentationUtils.safeString(partnerName, String::toLowerCase)) //
		);

		final CriteriaQuery<Partner> sameName = cq.select(rootEntry).where(predicate);
		final TypedQuery<Partner> sameNameQuery = em.createQuery(sameName);
		return sameNameQuery.getResultStream().findAny().isPresent();
	}

	/**
	 * Compares codFiscal case-insensitively but exactly; the code is used as given, so "RO123" and
	 * "123" are different values here because queryCUI is not applied.
	 */
	public static boolean partnerCUIExists(final EntityManager em, final Company company, final String partnerCUI) {
		if (StringUtils.isEmpty(partnerCUI)) {
			return false;
		}
		final CriteriaBuilder cb = em.getCriteriaBuilder();

		final CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
		final Root<Partner> rootEntry = cq.from(Partner.class);

		final Predicate predicate;

		predicate = cb.and(
				cb.equal(rootEntry.get("company"), company), //
				cb.equal(cb.lower(rootEntry.get("codFiscal")), PresentationUtils.safeString(partnerCUI, String::toLowerCase)) //
		);

		final CriteriaQuery<Partner> sameCui = cq.select(rootEntry).where(predicate);
		final TypedQuery<Partner> sameCuiQuery = em.createQuery(sameCui);
		return sameCuiQuery.getResultStream().findAny().isPresent();
	}

	/**
	 * Writes the two stock lines of a transfer of amount units between gestiuni: the source line
	 * gets the negated amount and the destination line the positive amount, both typed INTRARE and
	 * both flagged for verification. Both lines are added to the transfer document. Stock mappings
	 * are not changed here.
	 */
	public static void persistTransferOperations(final Gestiune from, final Gestiune to, final AccountingDocument transfer, final Product product, final BigDecimal amount, final Operatiune owner, final EntityManager em, final User operator) {
		final Company company = operator.getSelectedCompany();

		// The TVA rate comes from the product's department when it has one, otherwise from the
		// company's tva_percent property with its 0.19 fallback; the derived divisor is used for
		// both lines.
		final BigDecimal tvaPercent = product //
				.deptTvaPercentage() //
				.orElseGet(() -> new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"))); //
		final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

		final BigDecimal negativeAmount = amount.negate();

		// source gestiune
		final Operatiune fromOp = new Operatiune();

		fromOp.setCompany(company);
		fromOp.setGestiune(from);
		fromOp.setAccDoc(transfer);
		fromOp.setTipOp(Operatiune.TipOp.INTRARE);
		fromOp.setBarcode(product.getBarcode());
		fromOp.setName(owner.getName());
		fromOp.setUom(product.getUom());
		fromOp.setCategorie(product.getCategorie());
		fromOp.setRpz(false);
		fromOp.setShouldVerify(true);
		// Both lines take the owner's unit sale price, so they are valued like the line being
		// transferred; e.g. moving 5 units books -5 at the source and 5 at the destination.
		Operatiune.fillAmounts(fromOp, negativeAmount, owner.getPretVanzareUnitarCuTVA(), product, tvaPercent, tvaExtractDivisor);
		fromOp.setOperator(operator);
		fromOp.setOwnerOp(owner);
		em.persist(fromOp);
		owner.setChildOp(fromOp);
		transfer.getOperatiuni().add(fromOp);

		// destination gestiune
		final Operatiune toOp = new Operatiune();

		toOp.setCompany(company);
		toOp.setGestiune(to);
		toOp.setAccDoc(transfer);
		toOp.setTipOp(Operatiune.TipOp.INTRARE);
		toOp.setBarcode(product.getBarcode());
		toOp.setName(owner.getName());
		toOp.setUom(product.getUom());
		toOp.setCategorie(product.getCategorie());
		toOp.setRpz(false);
		toOp.setShouldVerify(true);
		Operatiune.fillAmounts(toOp, amount, owner.getPretVanzareUnitarCuTVA(), product, tvaPercent, tvaExtractDivisor);
		toOp.setOperator(operator);
		// The destination line is owned by the source line, not by owner, so following childOp
		// from owner reaches the source line and then the destination line.
		toOp.setOwnerOp(fromOp);
		em.persist(toOp);
		fromOp.setChildOp(toOp);
		transfer.getOperatiuni().add(toOp);
	}

	/**
	 * Books a production run of amount units of a manufactured product in one gestiune: a negative
	 * line per recipe ingredient for the quantity consumed, then one positive line for the
	 * finished product, all on the automatic production document. Ingredient stock mappings are
	 * decreased directly; the finished product's stock mapping is not touched here. These lines
	 * are not flagged for verification and get a null sale price.
	 */
	public static void persistBrewOperations(final Gestiune gest, final AccountingDocument automaticBrew, final Product product, final BigDecimal amount, final EntityManager em, final User operator) {
		final Company company = operator.getSelectedCompany();

		final BigDecimal tvaPercent = product //
				.deptTvaPercentage() //
				.orElseGet(() -> new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"))); //
		final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

		product.getIngredients().forEach(ingredientMapping -> {
			final Product ingredient = ingredientMapping.getProductMatPrima();
			// Consumption is the per-unit recipe quantity times amount, rounded half-even to 4
			// decimals; e.g. 0.0075 per unit × 3 units = 0.0225, booked as -0.0225.
			final BigDecimal ingredientQuantityUsed = ingredientMapping.getQuantity().multiply(amount).setScale(4, RoundingMode.HALF_EVEN);
			// raw material consumed
			final Operatiune matPrimaOp = new Operatiune();

			matPrimaOp.setCompany(company);
			matPrimaOp.setGestiune(gest);
			matPrimaOp.setAccDoc(automaticBrew);
			matPrimaOp.setTipOp(Operatiune.TipOp.INTRARE);
			matPrimaOp.setBarcode(ingredient.getBarcode());
			matPrimaOp.setName(ingredient.getName());
			matPrimaOp.setUom(ingredient.getUom());
			matPrimaOp.setCategorie(ingredient.getCategorie());
			matPrimaOp.setRpz(false);
			matPrimaOp.setShouldVerify(false);
			Operatiune.fillAmounts(matPrimaOp, ingredientQuantityUsed.negate(), null, ingredient, tvaPercent, tvaExtractDivisor);
			matPrimaOp.setOperator(operator);

			em.persist(matPrimaOp);
			automaticBrew.getOperatiuni().add(matPrimaOp);

			// Each ingredient must already have a stock mapping for gest, since findFirst().get()
			// throws NoSuchElementException when none exists and the whole run stops.
			final ProductGestiuneMapping stocMapping = ingredient
					                                           .getStocuri()
					                                           .stream()
					                                           .filter(stoc -> stoc.getGestiune().equals(gest))
					                                           .findFirst()
					                                           .get();
			// Stock drops by the same rounded quantity that the line books, so line and stock stay
			// equal.
			stocMapping.setStoc(stocMapping.getStoc().subtract(ingredientQuantityUsed));
		});

		final Operatiune prodFinitOp = new Operatiune();

		prodFinitOp.setCompany(company);
		prodFinitOp.setGestiune(gest);
		prodFinitOp.setAccDoc(automaticBrew);
		prodFinitOp.setTipOp(Operatiune.TipOp.INTRARE);
		prodFinitOp.setBarcode(product.getBarcode());
		prodFinitOp.setName(product.getName());
		prodFinitOp.setUom(product.getUom());
		prodFinitOp.setCategorie(product.getCategorie());
		prodFinitOp.setRpz(false);
		prodFinitOp.setShouldVerify(false);
		Operatiune.fillAmounts(prodFinitOp, amount, null, product, tvaPercent, tvaExtractDivisor);
		prodFinitOp.setOperator(operator);

		em.persist(prodFinitOp);
		automaticBrew.getOperatiuni().add(prodFinitOp);
	}

	/**
	 * Returns the company's property row for key through the PersistedProp.getByKey named query,
	 * creating and persisting a row with only key and company on first use. Callers read it with
	 * getValueOr and a fallback, so an unset value still yields a default while the key becomes
	 * listed among the company's properties. Being static, it persists through whatever
	 * EntityManager the caller passes in.
	 */
	public static PersistedProp getOrCreate(final EntityManager em, final Company company, final String key) {
		final TypedQuery<PersistedProp> query = em.createNamedQuery(PersistedProp.class.getSimpleName() + ".getByKey", PersistedProp.class);
		query.setParameter("qKey", key);
		query.setParameter("qCompany", company);

		final Optional<PersistedProp> persistedProp = query.getResultStream().findFirst();

		if (persistedProp.isPresent()) {
			return persistedProp.get();
		}

		final PersistedProp newProp = new PersistedProp().setKey(key);
		newProp.setCompany(company);
		em.persist(newProp);
		return newProp;
	}

	/**
	 * Bean-level entry to getOrCreate on the injected EntityManager; REQUIRED lets a container
	 * call open a transaction when none is active, since the lookup may persist a new row.
	 */
	@PermitAll
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	protected PersistedProp getPersistedProp(final Company company, final String key) {
		return getOrCreate(em, company, key);
	}

	/**
	 * Convenience overload that picks the latest entry by id only (groupByDataDoc false).
	 */
	@PermitAll
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected String nextDocNr(final Company company, final String qDoc, final Gestiune qGestiune, final LocalDateTime qFrom, final LocalDateTime qUntil, final Document.TipDoc qTipDoc) {
		return nextDocNr(company, qDoc, qGestiune, qFrom, qUntil, qTipDoc, false);
	}

	/**
	 * Computes the next number of a series identified by document name (trimmed,
	 * case-insensitive), gestiune, company, TipDoc and a dataDoc window. Purchases read
	 * nrReceptie, all other types nrDoc. Only purely numeric values other than -1 count, and the
	 * row taken is the newest by id (or by dataDoc, then id, with groupByDataDoc), not the largest
	 * number. That value plus one is returned as text; with no match the series starts at "1".
	 */
	@PermitAll
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected String nextDocNr(final Company company, final String qDoc, final Gestiune qGestiune, final LocalDateTime qFrom, final LocalDateTime qUntil, final Document.TipDoc qTipDoc, final boolean groupByDataDoc) {
		final String fieldToTake = Document.TipDoc.CUMPARARE.equals(qTipDoc) ? "nrReceptie" : "nrDoc";
		// MessageFormat fills the ids, the formatted bounds and the enum name into the SQL; the
		// doubled single quotes become literal quotes around them, while the document name is
		// bound separately as :qDoc.
		final String qSql = MessageFormat.format(
				"Select CAST(o." + fieldToTake + " AS bigint) " +
						"From AccountingDocument o " +
						"INNER JOIN Document d ON o.id=d.id " +
						"Where TRIM(LOWER(o.doc)) = :qDoc " +
						"AND d.company_id = {4} " +
						"AND o.gestiune_id = {0} " +
						"AND d.dataDoc >= ''{1}'' " +
						"AND d.dataDoc <= ''{2}'' " +
						"AND d.tipDoc = ''{3}'' " +
						"AND o." + fieldToTake + " IS NOT NULL " +
						"AND o." + fieldToTake + " != ''-1'' " +
						"AND o." + fieldToTake + " ~ ''^[0-9]+$'' " +
						(groupByDataDoc ? "GROUP BY d.dataDoc, o.id " : "GROUP BY o.id ") +
						(groupByDataDoc ? "ORDER BY d.dataDoc DESC, o.id DESC " : "ORDER BY o.id DESC ") +
						"LIMIT 1",
				String.valueOf(qGestiune.getId()),
				qFrom.format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS")),
				qUntil.format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS")),
				qTipDoc.toString(),
				String.valueOf(company.getId()));
		final Query query = em.createNativeQuery(qSql);
		query.setParameter("qDoc", qDoc.toLowerCase().trim());
		// The CAST in the select makes the single column a bigint, read here as Long; e.g. a
		// latest number "41" yields "42".
		final List result = query.getResultList();
		String nextNr = "1";
		if (!result.isEmpty()) {
			final Long lastNr = (Long) result.get(0);
			nextNr = String.valueOf(lastNr + 1);
		}
		return nextNr;
	}

	/**
	 * Copies the delivery and due-date fields of one document onto its replacement; a null on
	 * either side makes it a no-op.
	 */
	public static void transferSchedule(final AccountingDocument oldDoc, final AccountingDocument newDoc) {
		if (newDoc == null || oldDoc == null) {
			return;
		}
		newDoc.setMasina(oldDoc.getMasina());
		newDoc.setPoints(oldDoc.getPoints());
		newDoc.setScadenta(oldDoc.getScadenta());
		newDoc.setShouldTransport(oldDoc.isShouldTransport());
		newDoc.setTransportDateTime(oldDoc.getTransportDateTime());
		newDoc.setTransportExpiry(oldDoc.getTransportExpiry());
		newDoc.setIndicatii(oldDoc.getIndicatii());
		newDoc.setAddress(oldDoc.getAddress());
		newDoc.setPhone(oldDoc.getPhone());
		newDoc.setTransportType(oldDoc.getTransportType());
		newDoc.setPayAtDriver(oldDoc.isPayAtDriver());
	}

	/**
	 * Merges the schedule of several source documents into one. Points are summed (0 for an empty
	 * list), the due date is the latest non-null one or today, shouldTransport is true if any
	 * source has it, and payAtDriver is true if any transport-marked source has it. For every
	 * other field the first non-null or non-empty value among transport-marked sources wins,
	 * falling back to the first such value among all sources.
	 */
	public static void transferSchedule(final ImmutableList<AccountingDocument> oldDocs, final AccountingDocument newDoc) {
		if (newDoc == null || oldDocs == null) {
			return;
		}
		newDoc.setPoints(oldDocs.stream().map(AccountingDocument::getPoints).reduce(Integer::sum).orElse(0));
		// Sorting in reverse and taking the first gives the latest due date; e.g. due dates on the
		// 10th and the 20th give the 20th.
		newDoc.setScadenta(oldDocs.stream().map(Document::getScadenta).filter(Objects::nonNull).sorted(Comparator.reverseOrder()).findFirst().orElse(LocalDate.now()));
		newDoc.setShouldTransport(oldDocs.stream().anyMatch(AccountingDocument::isShouldTransport));

		final LocalDateTime transportDateTime = oldDocs.stream().filter(AccountingDocument::isShouldTransport).map(AccountingDocument::getTransportDateTime).filter(Objects::nonNull).findFirst().orElseGet(() -> oldDocs.stream().map(AccountingDocument::getTransportDateTime).filter(Objects::nonNull).findFirst().orElse(null));
		newDoc.setTransportDateTime(transportDateTime);
		final Duration transportExpiry = oldDocs.stream().filter(AccountingDocument::isShouldTransport).map(AccountingDocument::getTransportExpiry).filter(Objects::nonNull).findFirst().orElseGet(() -> oldDocs.stream().map(AccountingDocument::getTransportExpiry).filter(Objects::nonNull).findFirst().orElse(null));
		newDoc.setTransportExpiry(transportExpiry);
		final Masina masina = oldDocs.stream().filter(AccountingDocument::isShouldTransport).map(AccountingDocument::getMasina).filter(Objects::nonNull).findFirst().orElseGet(() -> oldDocs.stream().map(AccountingDocument::getMasina).filter(Objects::nonNull).findFirst().orElse(null));
		newDoc.setMasina(masina);

		final String indicatii = oldDocs.stream().filter(AccountingDocument::isShouldTransport).map(AccountingDocument::getIndicatii).filter(StringUtils::notEmpty).findFirst().orElseGet(() -> oldDocs.stream().map(AccountingDocument::getIndicatii).filter(StringUtils::notEmpty).findFirst().orElse(null));
		newDoc.setIndicatii(indicatii);
		final String address = oldDocs.stream().filter(AccountingDocument::isShouldTransport).map(AccountingDocument::getAddress).filter(StringUtils::notEmpty).findFirst().orElseGet(() -> oldDocs.stream().map(AccountingDocument::getAddress).filter(StringUtils::notEmpty).findFirst().orElse(null));
		newDoc.setAddress(address);
		final String phone = oldDocs.stream().filter(AccountingDocument::isShouldTransport).map(AccountingDocument::getPhone).filter(StringUtils::notEmpty).findFirst().orElseGet(() -> oldDocs.stream().map(AccountingDocument::getPhone).filter(StringUtils::notEmpty).findFirst().orElse(null));
		newDoc.setPhone(phone);
		final AccountingDocument.TransportType transportType = oldDocs.stream().filter(AccountingDocument::isShouldTransport).map(AccountingDocument::getTransportType).filter(Objects::nonNull).findFirst().orElseGet(() -> oldDocs.stream().map(AccountingDocument::getTransportType).filter(Objects::nonNull).findFirst().orElse(null));
		newDoc.setTransportType(transportType);
		newDoc.setPayAtDriver(oldDocs.stream().filter(AccountingDocument::isShouldTransport).anyMatch(AccountingDocument::isPayAtDriver));
	}

	/**
	 * Compares the partner's summed CUMPARARE document totals with its summed PLATA totals. With
	 * no purchases it returns false; with no payments the paid sum is zero. E.g. purchases of 500
	 * and payments of 300 give true, payments of 500 or more give false.
	 */
	protected static boolean isNotFullyPaid(final Partner partner) {
		final Optional<BigDecimal> totalToBePaid = partner
				                                           .getDocuments()
				                                           .stream()
				                                           .filter(AccountingDocument.class::isInstance)
				                                           .filter(doc -> doc.getTipDoc().equals(Document.TipDoc.CUMPARARE))
				                                           .map(Document::getTotal)
				                                           .collect(Collectors.reducing(BigDecimal::add));
		if (!totalToBePaid.isPresent()) {
			return false;
		}
		final Optional<BigDecimal> totalPaid = partner
				                                       .getDocuments()
				                                       .stream()
				                                       .filter(AccountingDocument.class::isInstance)
				                                       .filter(doc -> doc.getTipDoc().equals(Document.TipDoc.PLATA))
				                                       .map(Document::getTotal)
				                                       .collect(Collectors.reducing(BigDecimal::add));
		final boolean isFullyPaid = totalToBePaid.get().compareTo(totalPaid.orElse(BigDecimal.ZERO)) <= 0;
		return !isFullyPaid;
	}

	/**
	 * Strips a leading "RO" (as matched by globalIsMatch with BEGINS_WITH) so the registry
	 * receives the bare number, e.g. "RO123" becomes "123"; other input passes through unchanged.
	 */
	protected static String queryCUI(final String cui) {
		return StringUtils.globalIsMatch(cui, "RO", StringUtils.TextFilterMethod.BEGINS_WITH) ? cui.substring(2) : cui;
	}




	/**
	 * Looks the partner's fiscal code up in the ANAF TVA registry and updates the partner object.
	 * The code gets an RO prefix only when the registry reports TVA registration; address, IBAN,
	 * name, trade register and phone are filled only where still empty; the TVA, cash-TVA,
	 * split-TVA and inactive flags and dates are always overwritten. The method calls neither
	 * persist nor merge; the partner is returned under "partner_key" with an HTML summary. Any
	 * exception during the call or parsing cancels with VS520.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({ "Super Administrator", "sales_agent" })
	public InvocationResult verifyPartner(Partner partner) {

		if (StringUtils.isEmpty(partner.getCodFiscal())) {
			return InvocationResult.canceled(
					InvocationResult.Problem.code("VS500").description("Nu se poate verifica un partener care nu are cod fiscal!")
				);
		}

		String codFiscal = queryCUI(partner.getCodFiscal());

		// wait until the session allows another ANAF query
		while (!sessionBean.canQueryAnaf()) {
			// Polls once per second until the gate allows a query; an interrupt restores the
			// thread's interrupt flag and cancels with VS521 without sending anything.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return InvocationResult.canceled(
						InvocationResult.Problem.code("VS521").description("Cautarea firmei a fost intrerupta!")
					);
			}
		}

		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			// The endpoint comes from the company's anaf_api property, with a built-in default
			// when it is unset.
			HttpPost request = new HttpPost(
					getPersistedProp(partner.getCompany(), "anaf_api").getValueOr("https://webservicesp.anaf.ro/api/PlatitorTvaRest/v9/tva"));
			// The body is a one-element JSON array holding the bare code as a JSON number and
			// today's date in ISO form.
			StringEntity params = new StringEntity("[{\"cui\":" + codFiscal + ",\"data\":\"" + LocalDate.now().toString() + "\"}]");

			request.addHeader("content-type", "application/json");
			request.setEntity(params);
			HttpResponse response = httpClient.execute(request);
			// The gate is notified as soon as the request returns, before the status is checked,
			// so rejected answers also count as a query.
			sessionBean.anafQueried();

			String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
			response.getEntity().getContent().close();

			log.debug(result);
			// The body is parsed before the status check so that a non-200 answer can be quoted in
			// the VS519 message.
			JsonObject topJson = new JsonParser().parse(result).getAsJsonObject();

			if (response.getStatusLine().getStatusCode() != 200) {
				return InvocationResult
						.canceled(InvocationResult.Problem.code("VS519").description("Problema in cautarea firmei: " + response.getStatusLine()
								.getStatusCode() + ", " + topJson));
			}

			// Only the first entry of "found" is used; an empty array throws and ends in the VS520
			// branch.
			JsonObject supplierJson = topJson.getAsJsonArray("found").get(0).getAsJsonObject();

			JsonObject dateGeneraleJson = supplierJson.get("date_generale").getAsJsonObject();
			String cui = dateGeneraleJson.get("cui").getAsString();
			String denumire = dateGeneraleJson.get("denumire").getAsString().trim();
			String adresa = dateGeneraleJson.get("adresa").getAsString().trim();
			// Optional members are read through PresentationUtils.safeString, unlike the required
			// members read directly with get(...).
			String nrRegCom = PresentationUtils.safeString(dateGeneraleJson.get("nrRegCom"), JsonElement::getAsString);
			String telefon = PresentationUtils.safeString(dateGeneraleJson.get("telefon"), JsonElement::getAsString);
			String codPostal = PresentationUtils.safeString(dateGeneraleJson.get("codPostal"), JsonElement::getAsString);
			String iban = dateGeneraleJson.get("iban").getAsString();

			JsonObject scopTvaJson = supplierJson.get("inregistrare_scop_Tva").getAsJsonObject();
			boolean scpTVA = scopTvaJson.get("scpTVA").getAsBoolean();

			JsonObject tvaIncasJson = supplierJson.get("inregistrare_RTVAI").getAsJsonObject();
			boolean statusTvaIncasare = tvaIncasJson.get("statusTvaIncasare").getAsBoolean();
			LocalDate dataInceputTvaInc = LocalDateUtils.parse(tvaIncasJson.get("dataInceputTvaInc").getAsString());
			LocalDate dataSfarsitTvaInc = LocalDateUtils.parse(tvaIncasJson.get("dataSfarsitTvaInc").getAsString());

			JsonObject stareJson = supplierJson.get("stare_inactiv").getAsJsonObject();
			boolean statusInactivi = stareJson.get("statusInactivi").getAsBoolean();

			JsonObject splitTvaJson = supplierJson.get("inregistrare_SplitTVA").getAsJsonObject();
			boolean statusSplitTVA = splitTvaJson.get("statusSplitTVA").getAsBoolean();
			LocalDate dataInceputSplitTVA = LocalDateUtils.parse(splitTvaJson.get("dataInceputSplitTVA").getAsString());
			LocalDate dataAnulareSplitTVA = LocalDateUtils.parse(splitTvaJson.get("dataAnulareSplitTVA").getAsString());

			// A TVA-registered partner is stored as "RO" + cui and any other as the bare cui, so
			// the stored code follows the registry, not what the user typed.
			if (scpTVA) {
				partner.setCodFiscal("RO" + cui);
			} else {
				partner.setCodFiscal(cui);
			}
			if (partner.getAddress() == null) {
				partner.setAddress(new Address());
			}
			// The postal code goes into the address number field only when that field is empty;
			// existing address values are never replaced.
			if (StringUtils.isEmpty(PresentationUtils.safeString(partner.getAddress(), Address::getNr)) && !StringUtils.isEmpty(codPostal)) {
				partner.getAddress().setNr(codPostal);
			}
			if (StringUtils.isEmpty(PresentationUtils.safeString(partner.getAddress(), Address::getStrada)) && !StringUtils.isEmpty(adresa)) {
				partner.getAddress().setStrada(adresa);
			}
			if (StringUtils.isEmpty(partner.getIban()) && !StringUtils.isEmpty(iban)) {
				partner.setIban(iban);
			}
			if (StringUtils.isEmpty(partner.getName()) && !StringUtils.isEmpty(denumire)) {
				partner.setName(denumire);
			}
			if (StringUtils.isEmpty(partner.getRegCom()) && !StringUtils.isEmpty(nrRegCom)) {
				partner.setRegCom(nrRegCom);
			}
			if (StringUtils.isEmpty(partner.getPhone()) && !StringUtils.isEmpty(telefon)) {
				partner.setPhone(telefon);
			}

			partner.setPlatitorTva(scpTVA);
			partner.setTvaLaIncasare(statusTvaIncasare);
			partner.setDataInceputTvaInc(dataInceputTvaInc);
			partner.setDataSfarsitTvaInc(dataSfarsitTvaInc);
			partner.setSplitTva(statusSplitTVA);
			partner.setDataInceputSplitTVA(dataInceputSplitTVA);
			partner.setDataAnulareSplitTVA(dataAnulareSplitTVA);
			partner.setInactiv(statusInactivi);

			// The summary uses <br> line breaks, and the inactive warning, highlighted by
			// showInRed, is placed before the flag list.
			StringBuilder sb = new StringBuilder();
			sb.append(denumire).append("<br>");
			sb.append("CUI: ").append(partner.getCodFiscal()).append("<br>").append("<br>");
			if (statusInactivi) {
				sb.append(PresentationUtils.showInRed("ATENTIE! Firma este inactiva la data cautata!")).append("<br>").append("<br>");
			}
			sb.append("Platitor de TVA: " + PresentationUtils.toRomanian(scpTVA)).append("<br>");
			sb.append("TVA la incasare: " + PresentationUtils.toRomanian(statusTvaIncasare)).append("<br>");
			sb.append("Inactiva: " + PresentationUtils.toRomanian(statusInactivi)).append("<br>");
			if (!StringUtils.isEmpty(adresa)) {
				sb.append("Adresa: " + adresa).append("<br>");
			}
			if (!StringUtils.isEmpty(iban)) {
				sb.append("IBAN: " + iban).append("<br>");
			}

			return InvocationResult.ok(sb.toString(), ImmutableMap.of("partner_key", partner));

		} catch (Exception ex) {
			ex.printStackTrace();
			return InvocationResult.canceled(InvocationResult.Problem.code("VS520").description(ex.getMessage()));
		}
	}

	/**
	 * All gestiuni of the company as an immutable list; SUPPORTS lets it run with or without a
	 * caller transaction.
	 */
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	protected ImmutableList<Gestiune> allGestiuni(Company company) {
		CriteriaBuilder cb = em.getCriteriaBuilder();

		CriteriaQuery<Gestiune> cq = cb.createQuery(Gestiune.class);
		Root<Gestiune> rootEntry = cq.from(Gestiune.class);
		CriteriaQuery<Gestiune> all = cq.select(rootEntry).where(cb.equal(rootEntry.get("company"), company));
		TypedQuery<Gestiune> allQuery = em.createQuery(all);
		return allQuery.getResultStream().collect(ListUtils.toImmutableList());
	}

	/**
	 * All property rows of the company, including those created empty by getOrCreate.
	 */
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	protected ImmutableList<PersistedProp> allPersistedProps(Company company) {
		CriteriaBuilder cb = em.getCriteriaBuilder();

		CriteriaQuery<PersistedProp> cq = cb.createQuery(PersistedProp.class);
		Root<PersistedProp> rootEntry = cq.from(PersistedProp.class);
		CriteriaQuery<PersistedProp> all = cq.select(rootEntry).where(cb.equal(rootEntry.get("company"), company));
		TypedQuery<PersistedProp> allQuery = em.createQuery(all);
		return allQuery.getResultStream().collect(ListUtils.toImmutableList());
	}

	/**
	 * Counts shots from the production document that automaticBrew returns for the date and the
	 * logged user's gestiune: quantities of lines whose barcode equals the cafea_barcode property
	 * (case-insensitive) are summed, made positive and divided by the grame_cafea_pe_shot
	 * property. E.g. lines of -45 and -30 give 75, and 75 / 7.5 = 10. Calling it creates that
	 * document if it does not exist yet.
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected int cafeleProduse(LocalDate date, Gestiune gest, Company company) {
		String cafeaBarcode = getOrCreate(em, company, "cafea_barcode").getValueOr("213");
		BigDecimal grameCafeaPeShot = new BigDecimal(getOrCreate(em, company, "grame_cafea_pe_shot").getValueOr("7.5"));

		// grame cafea dupa retata:
		AccountingDocument automaticBrew = automaticBrew(company, date);

		BigDecimal grameCafeaDupaReteta = automaticBrew.getOperatiuni_Stream()
			.filter(op -> op.getBarcode().equalsIgnoreCase(cafeaBarcode))
			.map(Operatiune::getCantitate)
			.reduce(BigDecimal::add)
			.map(BigDecimal::abs)
			.orElse(BigDecimal.ZERO);

		// Division to scale 0 with HALF_EVEN: 10.5 shots becomes 10 and 11.5 becomes 12.
		return grameCafeaDupaReteta.divide(grameCafeaPeShot, 0, RoundingMode.HALF_EVEN).intValue();
	}

	/**
	 * Finds the company's fixed transfer partner by exact name, creating and persisting it on
	 * first use, so every automatic transfer document points to the same partner.
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected Partner transferPartner(Company company) {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
		Root<Partner> rootEntry = cq.from(Partner.class);
		CriteriaQuery<Partner> select = cq.select(rootEntry)
			.where(cb.and(cb.equal(rootEntry.get("company"), company), cb.equal(rootEntry.get("name"), "L1<->L2")));
		TypedQuery<Partner> query = em.createQuery(select);

		Partner transferPartner = query.getResultStream().findFirst().orElse(null);

		if (transferPartner == null) {
			transferPartner = new Partner();
			transferPartner.setCompany(company);
			transferPartner.setName("L1<->L2");
			em.persist(transferPartner);
		}

		return transferPartner;
	}

	/**
	 * Modifica campurile operatiunii care depind de prezenta retetei pentru produs
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected void updateOpBasedOnProductRecipe(Product dbProduct, Operatiune op) {
		// Without a product it is looked up by the line's company and barcode; an unknown barcode
		// leaves the line unchanged.
		if (dbProduct == null) {
			TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
			query.setParameter("qCompany", op.getCompany());
			query.setParameter("qBarcode", op.getBarcode());
			dbProduct = query.getResultStream().findFirst().orElse(null);
		}

		// Only manufactured products change the line: its acquisition price becomes the
		// raw-material cost from getPUAfTVAMatPrima and its amounts are recomputed with the
		// product's TVA rate.
		if (dbProduct != null && dbProduct.isManufactured()) {
			BigDecimal tvaPercent = dbProduct.deptTvaPercentage()
				.orElseGet(() -> new BigDecimal(getOrCreate(em, op.getCompany(), "tva_percent").getValueOr("0.19")));
			BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

			op.setPretUnitarAchizitieFaraTVA(dbProduct.getPUAfTVAMatPrima());
			Operatiune.updateAmounts(op, tvaPercent, tvaExtractDivisor);
		}
	}

	/**
	 * Loads the product by the line's barcode and company and applies the two-argument overload;
	 * with no matching product nothing changes.
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected void updateProductFields(Operatiune op) {
		TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
		query.setParameter("qBarcode", op.getBarcode());
		query.setParameter("qCompany", op.getCompany());

		query.getResultStream().findFirst().ifPresent(p -> {
			updateProductFields(op, p);
		});
	}

	/**
	 * Applies one saved line to its product. An INTRARE line sets the last purchase price and the
	 * sale price from the line, raises price-change notifications when the sale price differs,
	 * and, except on BON TRANSFER documents, updates the supplier list. Then, for stock-tracked
	 * products, IESIRE subtracts and INTRARE adds the quantity on the mapping of the line's
	 * gestiune.
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected void updateProductFields(Operatiune op, Product product) {
		// The mapping is read before any branch, so the product needs a stock mapping for the
		// line's gestiune even when its stock is not tracked; otherwise get() throws
		// NoSuchElementException.
		ProductGestiuneMapping stocMapping = product.getStocuri().stream().filter(stoc -> stoc.getGestiune().equals(op.getGestiune())).findFirst().get();

		if (Operatiune.TipOp.INTRARE.equals(op.getTipOp())) {
			// mecanism de notificare a operatorului pentru schimbarea pretului la unele
			// produse:
			boolean notifyPret = false;
			// The comparison must happen before the product price is overwritten just below, since
			// it reads the old price.
			if (!NumberUtils.equal(product.getPricePerUom(), op.getPretVanzareUnitarCuTVA())) {
				notifyPret = true;
			}

			product.setLastBuyingPriceNoTva(op.getPretUnitarAchizitieFaraTVA());
			product.setPricePerUom(op.getPretVanzareUnitarCuTVA());

			// Notifications are made after the new prices are set, so each carries the new sale
			// and purchase prices; gestiuni with zero or negative stock get none.
			if (notifyPret) {
				// notificare pentru fiecare gestiune cu stoc pozitiv:
				product.getStocuri().stream().filter(pgm -> NumberUtils.greaterThan(pgm.getStoc(), BigDecimal.ZERO)).forEach(pgm -> {
					createSchimbarePretNotification(op.getOperator(), pgm.getGestiune(), product);
				});
			}

			// operatiunea de transfer nu modifica furnizorii:
			if (!"BON TRANSFER".equalsIgnoreCase(op.getAccDoc().getDoc())) {
				// update furnizori:
				Product.updateFurnizoriOfProduct(product, op);
			}
		}

		// stoc
		if (Product.shouldModifyStoc(product)) {
			// E.g. a stock of 10 becomes 7 after an IESIRE of 3 and 13 after an INTRARE of 3.
			if (Operatiune.TipOp.IESIRE.equals(op.getTipOp())) {
				stocMapping.setStoc(stocMapping.getStoc().subtract(op.getCantitate()));
			} else if (Operatiune.TipOp.INTRARE.equals(op.getTipOp())) {
				stocMapping.setStoc(stocMapping.getStoc().add(op.getCantitate()));
			}
		}
	}

	/**
	 * For a saved line on a BON TRANSFER document, creates the mirror line in otherGest with
	 * negated quantity and values, the same type, prices, RPZ flag and unit, links the two as
	 * owner and child, and flags both for verification. The mirror is then applied to its product
	 * through updateProductFields, which moves the other gestiune's stock. A null line, document,
	 * id or gestiune, or any other document name, makes it a no-op.
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected void createOtherTransferLine(Operatiune op, Gestiune otherGest) {
		if (op == null) {
			return;
		}
		if (op.getAccDoc() == null) {
			return;
		}
		// Lines without an id are skipped, so this must run after op has been persisted.
		if (op.getId() == null) {
			return;
		}

		if (otherGest == null) {
			return;
		}
		if ("BON TRANSFER".equalsIgnoreCase(op.getAccDoc().getDoc())) {
			Company company = op.getCompany();

			Operatiune childOp = new Operatiune();
			childOp.setCompany(company);

			childOp.setBarcode(op.getBarcode());
			// The quantity is negated, e.g. 4 units leaving one gestiune appear as -4 in the
			// other; op must carry a quantity.
			childOp.setCantitate(op.getCantitate().negate());
			childOp.setCategorie(op.getCategorie());

			childOp.setGestiune(otherGest);
			childOp.setName(op.getName());
			childOp.setOperator(op.getOperator());
			childOp.setPretUnitarAchizitieFaraTVA(op.getPretUnitarAchizitieFaraTVA());
			childOp.setPretVanzareUnitarCuTVA(op.getPretVanzareUnitarCuTVA());

			// Each value is negated only when present, so null values stay null on the mirror
			// line.
			if (op.getValoareAchizitieFaraTVA() != null) {
				childOp.setValoareAchizitieFaraTVA(op.getValoareAchizitieFaraTVA().negate());
			}
			if (op.getValoareAchizitieTVA() != null) {
				childOp.setValoareAchizitieTVA(op.getValoareAchizitieTVA().negate());
			}
			if (op.getValoareVanzareFaraTVA() != null) {
				childOp.setValoareVanzareFaraTVA(op.getValoareVanzareFaraTVA().negate());
			}
			if (op.getValoareVanzareTVA() != null) {
				childOp.setValoareVanzareTVA(op.getValoareVanzareTVA().negate());
			}

			childOp.setRpz(op.isRpz());
			childOp.setTipOp(op.getTipOp());
			childOp.setUom(op.getUom());
			childOp.setShouldVerify(true);
			op.setShouldVerify(true);

			em.persist(childOp);

			childOp.setAccDoc(op.getAccDoc());
			childOp.getAccDoc().getOperatiuni().add(childOp);
			childOp.setOwnerOp(op);
			op.setChildOp(childOp);

			updateProductFields(childOp);
		}
	}

	/**
	 * Creates a zero-quantity, zero-price NOTIFICARE line in the user's selected company and
	 * gestiune and appends it to today's automatic notification document; updateAmounts gets rate
	 * 0 and divisor 1, so it derives the amounts from these zero prices.
	 */
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected Operatiune createNotificationOperation(User user, String barcode, String name) {
		Operatiune notifOp = new Operatiune();
		notifOp.setCompany(user.getSelectedCompany());

		notifOp.setBarcode(barcode);
		notifOp.setCantitate(BigDecimal.ZERO);
		notifOp.setCategorie("NOTIFICARE");

		notifOp.setGestiune(user.getSelectedGestiune());
		notifOp.setName(name);
		notifOp.setOperator(user);
		notifOp.setPretUnitarAchizitieFaraTVA(BigDecimal.ZERO);
		notifOp.setPretVanzareUnitarCuTVA(BigDecimal.ZERO);
		Operatiune.updateAmounts(notifOp, BigDecimal.ZERO, BigDecimal.ONE);

		notifOp.setRpz(false);
		notifOp.setTipOp(Operatiune.TipOp.INTRARE);
		notifOp.setUom("");
		notifOp.setShouldVerify(true);

		em.persist(notifOp);

		// The daily document is found or created after the line is persisted; the link set on the
		// line afterwards is written at flush.
		notifOp.setAccDoc(automaticNotificationOfTheDay(user.getSelectedCompany()));
		notifOp.getAccDoc().getOperatiuni().add(notifOp);

		return notifOp;
	}

    /**
     * Same as the user-based overload, but company, gestiune and the verification flag are passed
     * explicitly.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Operatiune createNotificationOperation(Company company, Gestiune gestiune, User user, String barcode, String name, boolean shouldVerify) {
        Operatiune notifOp = new Operatiune();
        notifOp.setCompany(company);
        notifOp.setBarcode(barcode);
        notifOp.setCantitate(BigDecimal.ZERO);
        notifOp.setCategorie("NOTIFICARE");
        notifOp.setGestiune(gestiune);
        notifOp.setName(name);
        notifOp.setOperator(user);
        notifOp.setPretUnitarAchizitieFaraTVA(BigDecimal.ZERO);
        notifOp.setPretVanzareUnitarCuTVA(BigDecimal.ZERO);
        Operatiune.updateAmounts(notifOp,BigDecimal.ZERO,BigDecimal.ONE);
        notifOp.setRpz(false);
        notifOp.setTipOp(Operatiune.TipOp.INTRARE);
        notifOp.setUom("");
        notifOp.setShouldVerify(shouldVerify);
        em.persist(notifOp);
        
        notifOp.setAccDoc(automaticNotificationOfTheDay(company));
        notifOp.getAccDoc().getOperatiuni().add(notifOp);
       
        return notifOp;
    }

    /**
     * Records a price change of product p in one gestiune: zero quantity, the product's current
     * purchase and sale prices, and a Verificat built from null, the current time and
     * p.stoc(gestiune). The line joins today's price-change document of that gestiune.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Operatiune createSchimbarePretNotification(User user, Gestiune gestiune, Product p) {
        Operatiune notifOp = new Operatiune();
        notifOp.setCompany(user.getSelectedCompany());
        notifOp.setBarcode(p.getBarcode());
        notifOp.setCantitate(BigDecimal.ZERO);
        notifOp.setCategorie("NOTIFICARE");
        notifOp.setGestiune(gestiune);
        notifOp.setName(p.getName());
        notifOp.setOperator(user);
        notifOp.setPretUnitarAchizitieFaraTVA(p.getLastBuyingPriceNoTva());
        notifOp.setPretVanzareUnitarCuTVA(p.getPricePerUom());
        Operatiune.updateAmounts(notifOp,BigDecimal.ZERO,BigDecimal.ONE);
        notifOp.setRpz(false);
        notifOp.setTipOp(Operatiune.TipOp.INTRARE);
        notifOp.setUom(p.getUom());
        notifOp.setShouldVerify(true);
        notifOp.setVerificat(new Verificat(null, LocalDateTime.now(), p.stoc(gestiune)));
        em.persist(notifOp);
        
        notifOp.setAccDoc(automaticProcesSchimbarePret(user.getSelectedCompany(), gestiune));
        notifOp.getAccDoc().getOperatiuni().add(notifOp);
       
        return notifOp;
    }

    /**
     * Exact-name find-or-create of the STANDARD partner, used as the partner of the till receipts
     * built by createBonCasa and createMaterialeBonCasa.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Partner standardPartner(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("name"), "STANDARD")));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner standardPartner = query.getResultStream().findFirst().orElse(null);
        if (standardPartner == null) {
            standardPartner = new Partner();
            standardPartner.setCompany(company);
            standardPartner.setName("STANDARD");
            em.persist(standardPartner);
        }
        return standardPartner;
    }

    /**
     * Exact-name find-or-create of the OP INTERNA partner, used by the notification, price-change
     * and production documents.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Partner opInternaPartner(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("name"), "OP INTERNA")));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner opInternaPartner = query.getResultStream().findFirst().orElse(null);
        if (opInternaPartner == null) {
            opInternaPartner = new Partner();
            opInternaPartner.setCompany(company);
            opInternaPartner.setName("OP INTERNA");
            em.persist(opInternaPartner);
        }
        return opInternaPartner;
    }
    
    /**
     * Exact-name find-or-create of the CARD INCASARE partner for the company.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Partner cardPartner(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("name"), "CARD INCASARE")));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner partner = query.getResultStream().findFirst().orElse(null);
        if (partner == null) {
            partner = new Partner();
            partner.setCompany(company);
            partner.setName("CARD INCASARE");
            em.persist(partner);
        }
        return partner;
    }

     /**
      * Finds the first partner whose upper-cased name ends with the upper-cased display name (LIKE
      * '%' + name), e.g. a stored "A. ION" matches display name "Ion". Otherwise it creates "A. "
      * + display name with the user's email, phone and a Delegat built from name and CNP, which
      * the same search finds on later calls.
      */
     @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Partner partnerForUser(Company company, User user) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.like(cb.upper(rootEntry.get("name")), "%" + user.displayName().toUpperCase())));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner userPartner = query.getResultStream().findFirst().orElse(null);
        if (userPartner == null) {
            userPartner = new Partner();
            userPartner.setCompany(company);
            userPartner.setName("A. "+user.displayName());
            userPartner.setEmail(user.getEmail());
            userPartner.setPhone(user.getPhone());
            userPartner.setDelegat(new Delegat(user.getName(),user.getCnp(),null,null,null));
            em.persist(userPartner);
        }
        return userPartner;
    }
    
    /**
     * One BON TRANSFER purchase document per company and day, found through the number
     * automaticTransferNr builds for today; on first use it is created with the transfer partner
     * and the logged user's gestiune. The lookup ignores gestiune, so later calls that day from
     * any gestiune get the same document.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument automaticTransferOfTheDay(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("nrDoc"), AccountingDocument.automaticTransferNr(LocalDate.now()))));
        TypedQuery<AccountingDocument> transferQuery = em.createQuery(select);
       
        AccountingDocument transfer = transferQuery.getResultStream().findFirst().orElse(null);

        User user = loginBean.loggedUser();

        if (transfer == null) {
            transfer = new AccountingDocument();
            transfer.setCompany(company);
            transfer.setPartner(transferPartner(company));
            transfer.setTipDoc(Document.TipDoc.CUMPARARE);
            transfer.setName("#cumparare");
            transfer.setOperator(user);
            transfer.setGestiune(user.getSelectedGestiune());
            transfer.setDoc("BON TRANSFER");
            transfer.setNrDoc(AccountingDocument.automaticTransferNr(LocalDate.now()));
            transfer.setNrReceptie(AccountingDocument.automaticTransferNr(LocalDate.now()));
            transfer.setRpz(false);
            em.persist(transfer);
        }

        return transfer;
    }

    /**
     * One NOTIFICARE purchase document per company and day, found by the number
     * automaticNotificationNr builds for today and created with the OP INTERNA partner on first
     * use; the lookup ignores gestiune.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument automaticNotificationOfTheDay(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("nrDoc"), AccountingDocument.automaticNotificationNr(LocalDate.now()))));
        TypedQuery<AccountingDocument> docQuery = em.createQuery(select);
       
        AccountingDocument notif = docQuery.getResultStream().findFirst().orElse(null);

        User user = loginBean.loggedUser();

        if (notif == null) {
            notif = new AccountingDocument();
            notif.setCompany(company);
            notif.setPartner(opInternaPartner(company));
            notif.setTipDoc(Document.TipDoc.CUMPARARE);
            notif.setName("#notificari");
            notif.setOperator(user);
            notif.setGestiune(user.getSelectedGestiune());
            notif.setDoc("NOTIFICARE");
            notif.setNrDoc(AccountingDocument.automaticNotificationNr(LocalDate.now()));
            notif.setNrReceptie(AccountingDocument.automaticNotificationNr(LocalDate.now()));
            notif.setRpz(false);
            em.persist(notif);
        }

        return notif;
    }

    /**
     * Like the daily notification document, but the lookup also matches the gestiune, so each
     * gestiune gets its own daily price-change document.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument automaticProcesSchimbarePret(Company company, Gestiune gestiune) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(
                        cb.equal(rootEntry.get("gestiune"),gestiune),
                        cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("nrDoc"), AccountingDocument.automaticProcesSchimbarePretNr(LocalDate.now()))));
        TypedQuery<AccountingDocument> docQuery = em.createQuery(select);
       
        AccountingDocument notif = docQuery.getResultStream().findFirst().orElse(null);

        User user = loginBean.loggedUser();

        if (notif == null) {
            notif = new AccountingDocument();
            notif.setCompany(company);
            notif.setPartner(opInternaPartner(company));
            notif.setTipDoc(Document.TipDoc.CUMPARARE);
            notif.setName("#proces_schimbare_pret");
            notif.setOperator(user);
            notif.setGestiune(gestiune);
            notif.setDoc("PROCES SCHIMBARE PRET");
            notif.setNrDoc(AccountingDocument.automaticProcesSchimbarePretNr(LocalDate.now()));
            notif.setNrReceptie(AccountingDocument.automaticProcesSchimbarePretNr(LocalDate.now()));
            notif.setRpz(false);
            em.persist(notif);
        }

        return notif;
    }

    /**
     * Finds or creates the production document by the number automaticBrewNr builds from the
     * requested date and the logged user's selected gestiune; the lookup matches only company and
     * that number.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument automaticBrew(Company company,LocalDate date) {

        User user = loginBean.loggedUser();
        
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("nrDoc"), AccountingDocument.automaticBrewNr(date, user.getSelectedGestiune()))));
        TypedQuery<AccountingDocument>brewQuery = em.createQuery(select);
       
        AccountingDocument brewDoc = brewQuery.getResultStream().findFirst().orElse(null);
        
        if (brewDoc == null) {
            brewDoc = new AccountingDocument();
            brewDoc.setCompany(company);
            brewDoc.setPartner(opInternaPartner(company));
            brewDoc.setTipDoc(Document.TipDoc.CUMPARARE);
            brewDoc.setName("#cumparare");
            brewDoc.setOperator(user);
            brewDoc.setGestiune(user.getSelectedGestiune());
            brewDoc.setDoc("RAPORT DE PRODUCTIE");
            brewDoc.setNrDoc(AccountingDocument.automaticBrewNr(date,user.getSelectedGestiune()));
            brewDoc.setNrReceptie(AccountingDocument.automaticBrewNr(date,user.getSelectedGestiune()));
            brewDoc.setRpz(false);
            em.persist(brewDoc);
        }
        
        return brewDoc;
    }

    /**
     * One SALAR purchase document per partner and month, matched on company, the number
     * automaticSalarNr builds for the month, partner and CUMPARARE type, and created in the logged
     * user's gestiune on first use.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument salarOfMonth(LocalDate month, Partner partner) {
        User loggedUser = loginBean.loggedUser();

        String nrDoc = AccountingDocument.automaticSalarNr(month);

        CriteriaBuilder cb = em.getCriteriaBuilder();

        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);

        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);

        CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), partner.getCompany()),
                              cb.equal(rootEntry.get("nrDoc"), nrDoc),
                              cb.equal(rootEntry.get("partner"),partner),
                              cb.equal(rootEntry.get("tipDoc"),Document.TipDoc.CUMPARARE)));

        TypedQuery<AccountingDocument> query = em.createQuery(select);
       
        AccountingDocument salarDoc = query.getResultStream().findFirst().orElse(null);

        if (salarDoc == null) {
            salarDoc = new AccountingDocument();
            salarDoc.setCompany(partner.getCompany());
            salarDoc.setPartner(partner);
            salarDoc.setTipDoc(Document.TipDoc.CUMPARARE);
            salarDoc.setName("#salar");
            salarDoc.setOperator(loggedUser);
            salarDoc.setGestiune(loggedUser.getSelectedGestiune());
            salarDoc.setDoc("SALAR");
            salarDoc.setNrDoc(nrDoc);
            salarDoc.setNrReceptie(nrDoc);
            salarDoc.setRpz(false);
            
            em.persist(salarDoc);
        }

        return salarDoc;
    }

    /**
     * Only partners flagged activ; getResultList reads every row before the stream is returned.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Stream<Partner> allPartners_Stream(Company company) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> all = cq
                .select(rootEntry)
                .where(cb.and(cb.equal(rootEntry.get("company"), company),
                              cb.equal(rootEntry.get("activ"),Boolean.TRUE)));
        TypedQuery<Partner> allQuery = em.createQuery(all);
        return allQuery.getResultList().stream();
    }

    /**
     * Combines accounting and discount documents by documentTypes: FARA_DISCOUNTURI gives the
     * first kind, DOAR_DISCOUNTURI the second, INDIFERENT both. Each block is sorted by dataDoc on
     * its own and accounting documents come first, so the whole list is not sorted. Discount
     * documents honour only the partner, type and date filters, and no transport type is applied
     * (null).
     */
    protected ImmutableList<Document> filteredDocuments(User loggedUser,
                                                              Company company,
                                                              Integer gestiuneId,
                                                              Long partnerId,
                                                              Document.TipDoc tipDoc,
                                                              LocalDate from,
                                                              LocalDate to,
                                                              AccountingDocument.RPZLoad rpzLoad,
                                                              AccountingDocument.CasaLoad casaLoad,
                                                              AccountingDocument.BancaLoad bancaLoad,
                                                              Integer contBancarId,
                                                              AccountingDocument.DocumentTypesLoad documentTypes,
                                                              AccountingDocument.CoveredDocsLoad coveredLoad,
                                                              Boolean shouldTransport,
                                                              Integer userId,
                                                              AccountingDocument.ContaLoad contaLoad,
                                                              LocalDate transportFrom,
                                                              LocalDate transportTo) {
       
        
        ImmutableList.Builder<Document> builder = ImmutableList.<Document>builder();
        
        if (documentTypes.equals(AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI)
                || documentTypes.equals(AccountingDocument.DocumentTypesLoad.INDIFERENT)) {
            builder.addAll(loadAccDocs(loggedUser, company, gestiuneId, partnerId, tipDoc, from, to, rpzLoad, casaLoad, bancaLoad, contBancarId,contaLoad, coveredLoad, shouldTransport, userId, transportFrom, transportTo, null));
        }
        
        if (documentTypes.equals(AccountingDocument.DocumentTypesLoad.DOAR_DISCOUNTURI)
                || documentTypes.equals(AccountingDocument.DocumentTypesLoad.INDIFERENT)) {
            builder.addAll(loadDiscounturi(company, partnerId, tipDoc, from, to));
        }
        
        return builder.build();
    }


  /**
   * Builds a JPQL constructor query whose WHERE always holds the date range and company and gains
   * one condition per non-null or non-INDIFERENT filter; the binding block below mirrors the
   * building block one to one, so a new filter needs both. Results are grouped by id, filled with
   * their lines, optionally filtered by coverage and returned sorted by dataDoc. Documents built
   * by a constructor expression are not managed entities.
   */
  protected ImmutableList<AccountingDocument> loadAccDocs(User loggedUser, Company company, Integer gestiuneId, Long partnerId, TipDoc tipDoc, LocalDate from, LocalDate to, RPZLoad rpzLoad, CasaLoad casaLoad, BancaLoad bancaLoad, Integer contBancarId, ContaLoad contaLoad, CoveredDocsLoad coveredLoad, Boolean shouldTransport, Integer userId, LocalDate transportFrom, LocalDate transportTo, TransportType transportType) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT new AccountingDocument(company, doc.id, partner, doc.name, doc.tipDoc, doc.total,").append("\r\n")
      .append("doc.totalTva, doc.scadenta, doc.dataDoc, operator, gestiune,").append("\r\n")
      .append("doc.doc, doc.nrDoc, doc.rpz, doc.regCasa, doc.dataReceptie,").append("\r\n")
      .append("doc.nrReceptie, masina, doc.transportDateTime, doc.shouldTransport,").append("\r\n")
      .append("doc.inContabilitate, doc.editable, doc.points, doc.indicatii, doc.address, doc.phone, contBancar,").append("\r\n")
      .append("doc.transportExpiry, doc.transportType, doc.payAtDriver) FROM AccountingDocument doc").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN doc.company company").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN doc.partner partner").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN doc.operator operator").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN doc.gestiune gestiune").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN doc.contBancar contBancar").append(PresentationUtils.NEWLINE);
    // LEFT JOINs keep documents without partner, operator, gestiune, bank account or car; a filter
    // on partner.id or gestiune.id still drops them.
    sb.append("LEFT JOIN doc.masina masina WHERE").append(PresentationUtils.NEWLINE);
    sb.append("doc.dataDoc >= :qStart").append(PresentationUtils.NEWLINE);
    sb.append("AND doc.dataDoc <= :qEnd").append(PresentationUtils.NEWLINE);
    sb.append("AND doc.company = :qCompany").append(PresentationUtils.NEWLINE);
    if (tipDoc != null) {
      sb.append("AND doc.tipDoc = :qTipDoc").append(PresentationUtils.NEWLINE);
    }
    if (partnerId != null) {
      sb.append("AND partner.id = :qPartnerId").append(PresentationUtils.NEWLINE);
    }
    if (gestiuneId != null) {
      sb.append("AND gestiune.id = :qGestiuneId").append(PresentationUtils.NEWLINE);
    }
    if (!rpzLoad.equals(RPZLoad.INDIFERENT)) {
      sb.append("AND doc.rpz = :qRpz").append(PresentationUtils.NEWLINE);
    }
    if (!casaLoad.equals(CasaLoad.INDIFERENT)) {
      sb.append("AND doc.regCasa = :qRegCasa").append(PresentationUtils.NEWLINE);
    }
    if (userId != null) {
      sb.append("AND operator.id = :qUserId").append(PresentationUtils.NEWLINE);
    }
    if (transportFrom != null) {
      sb.append("AND doc.transportDateTime >= :qTransportStart").append(PresentationUtils.NEWLINE);
    }
    if (transportTo != null) {
      sb.append("AND doc.transportDateTime <= :qTransportEnd").append(PresentationUtils.NEWLINE);
    }
    if (transportType != null) {
      sb.append("AND doc.transportType = :qTransportType").append(PresentationUtils.NEWLINE);
    }
    // DOAR_BANCA keeps documents with a bank account (only that account when contBancarId is set);
    // FARA_BANCA keeps those without one and, with an id, also those of other accounts.
    switch (bancaLoad) {
      case DOAR_BANCA:
        if (contBancarId != null) {
          sb.append("AND doc.contBancar.id = :qContBancarId").append(PresentationUtils.NEWLINE);
        } else {
          sb.append("AND doc.contBancar IS NOT NULL").append(PresentationUtils.NEWLINE);
        }
        break;
      case FARA_BANCA:
        if (contBancarId != null) {
          sb.append("AND (doc.contBancar IS NULL OR doc.contBancar.id != :qContBancarId)").append(PresentationUtils.NEWLINE);
        } else {
          sb.append("AND doc.contBancar IS NULL").append(PresentationUtils.NEWLINE);
        }
        break;
      default:
        break;
    }
    // A user who hides unofficial documents always gets the inContabilitate condition, even with
    // ContaLoad.INDIFERENT.
    if (!contaLoad.equals(ContaLoad.INDIFERENT) || loggedUser.isHideUnofficialDocs()) {
      sb.append("AND doc.inContabilitate = :qInContabilitate").append(PresentationUtils.NEWLINE);
    }
    if (shouldTransport != null) {
      sb.append("AND doc.shouldTransport = :qShouldTransport").append(PresentationUtils.NEWLINE);
    }
    TypedQuery<AccountingDocument> query = em.createQuery(sb.toString(), AccountingDocument.class);
    // The bounds run from midnight of from to POSTGRES_MAX_TIME on to, so both end days are
    // included whole.
    query.setParameter("qStart", from.atStartOfDay());
    query.setParameter("qEnd", to.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
    query.setParameter("qCompany", company);
    if (tipDoc != null) {
      query.setParameter("qTipDoc", tipDoc);
    }
    if (partnerId != null) {
      query.setParameter("qPartnerId", partnerId);
    }
    if (gestiuneId != null) {
      query.setParameter("qGestiuneId", gestiuneId);
    }
    if (!rpzLoad.equals(RPZLoad.INDIFERENT)) {
      query.setParameter("qRpz", rpzLoad.equals(RPZLoad.DOAR_RPZ));
    }
    if (!casaLoad.equals(CasaLoad.INDIFERENT)) {
      query.setParameter("qRegCasa", casaLoad.equals(CasaLoad.DOAR_CASA));
    }
    if (userId != null) {
      query.setParameter("qUserId", userId);
    }
    if (transportFrom != null) {
      query.setParameter("qTransportStart", transportFrom.atStartOfDay());
    }
    if (transportTo != null) {
      query.setParameter("qTransportEnd", transportTo.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
    }
    if (transportType != null) {
      query.setParameter("qTransportType", transportType);
    }
    switch (bancaLoad) {
      case DOAR_BANCA:
        if (contBancarId != null) {
          query.setParameter("qContBancarId", contBancarId);
        }
        break;
      case FARA_BANCA:
        if (contBancarId != null) {
          query.setParameter("qContBancarId", contBancarId);
        }
        break;
      default:
        break;
    }
    if (!contaLoad.equals(ContaLoad.INDIFERENT) || loggedUser.isHideUnofficialDocs()) {
      // The flag is true for DOAR_CONTA or for users who hide unofficial documents; e.g.
      // FARA_CONTA for such a user still asks for official documents.
      query.setParameter("qInContabilitate", contaLoad.equals(ContaLoad.DOAR_CONTA) || loggedUser.isHideUnofficialDocs());
    }
    if (shouldTransport != null) {
      query.setParameter("qShouldTransport", shouldTransport);
    }
    // Grouping by id builds the map that fillAccDocsWithOperations and the coverage queries use;
    // lines attach to the first document of each id.
    Map<Long, List<AccountingDocument>> accDocs = query.getResultStream().collect(Collectors.groupingBy(Document::getId));
    fillAccDocsWithOperations(accDocs);
    ImmutableMap<Long, BigDecimal> paysIdToConnectedTotal = ImmutableMap.of();
    ImmutableMap<Long, BigDecimal> paidIdToConnectedTotal = ImmutableMap.of();
    // Coverage sums are loaded only when a coverage filter is active and documents exist, which
    // also keeps the IN list from being empty.
    if (!coveredLoad.equals(CoveredDocsLoad.INDIFERENT) && !accDocs.isEmpty()) {
      StringBuilder paysCoveredSb = new StringBuilder();
      // Sums mapping totals per document on both sides: as the paying document (paysId) and as the
      // paid one (paidId).
      paysCoveredSb.append("SELECT adm.id.paysId, SUM(adm.total) FROM AccountingDocumentMapping adm").append(PresentationUtils.NEWLINE)
        .append("WHERE adm.id.paysId IN :qAccDocIds").append(PresentationUtils.NEWLINE)
        .append("GROUP BY adm.id.paysId").append(PresentationUtils.NEWLINE);
      StringBuilder paidCoveredSb = new StringBuilder();
      paidCoveredSb.append("SELECT adm.id.paidId, SUM(adm.total) FROM AccountingDocumentMapping adm").append(PresentationUtils.NEWLINE)
        .append("WHERE adm.id.paidId IN :qAccDocIds").append(PresentationUtils.NEWLINE)
        .append("GROUP BY adm.id.paidId").append(PresentationUtils.NEWLINE);
      Query paysCoveredQuery = em.createQuery(paysCoveredSb.toString());
      paysCoveredQuery.setParameter("qAccDocIds", accDocs.keySet());
      Stream<Object[]> paysResultS = paysCoveredQuery.getResultStream();
      paysIdToConnectedTotal = paysResultS.collect(ListUtils.toImmutableMap(obj -> (Long)obj[0], obj -> (BigDecimal)obj[1]));
      Query paidCoveredQuery = em.createQuery(paidCoveredSb.toString());
      paidCoveredQuery.setParameter("qAccDocIds", accDocs.keySet());
      Stream<Object[]> paidResultS = paidCoveredQuery.getResultStream();
      paidIdToConnectedTotal = paidResultS.collect(ListUtils.toImmutableMap(obj -> (Long)obj[0], obj -> (BigDecimal)obj[1]));
    }
        final ImmutableMap<Long, BigDecimal> paysIdToConnectedTotalf = paysIdToConnectedTotal;
        final ImmutableMap<Long, BigDecimal> paidIdToConnectedTotalf = paidIdToConnectedTotal;
    java.util.function.Predicate<AccountingDocument> coveredFilter = accDoc -> {
      if (coveredLoad.equals(CoveredDocsLoad.INDIFERENT)) {
        return true;
      }
      // only covered or only uncovered documents
      BigDecimal paysTotal = Optional.ofNullable(paysIdToConnectedTotalf.get(accDoc.getId())).orElse(BigDecimal.ZERO);
      BigDecimal paidTotal = Optional.ofNullable(paidIdToConnectedTotalf.get(accDoc.getId())).orElse(BigDecimal.ZERO);
      BigDecimal docTotal = accDoc.getTotal();
      // DOAR_COVERED keeps documents whose total equals either linked sum; the other setting keeps
      // those equal to neither. E.g. an invoice of 100 with 100 linked as paid is covered, with 60
      // linked it is not.
      return coveredLoad.equals(CoveredDocsLoad.DOAR_COVERED) ? NumberUtils.equal(docTotal, paysTotal) || NumberUtils.equal(docTotal, paidTotal) : !NumberUtils.equal(docTotal, paysTotal) && !NumberUtils.equal(docTotal, paidTotal);
    };
    return accDocs.values().stream().flatMap(Collection::stream).filter(coveredFilter).sorted(Comparator.nullsFirst(Comparator.comparing(Document::getDataDoc))).collect(ListUtils.toImmutableList());
  }

  /**
   * Constructor query for discount documents with only date, company, type and partner filters,
   * sorted by dataDoc.
   */
  private Iterable<DocumentWithDiscount> loadDiscounturi(Company company, Long partnerId, TipDoc tipDoc, LocalDate from, LocalDate to) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT new DocumentWithDiscount(company, doc.id, partner, doc.name, doc.tipDoc, doc.total,").append("\r\n")
      .append("doc.totalTva, doc.scadenta, doc.dataDoc, operator,").append("\r\n")
      .append("doc.discountPercentage) FROM DocumentWithDiscount doc").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN doc.company company").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN doc.partner partner").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN doc.operator operator WHERE").append(PresentationUtils.NEWLINE);
    sb.append("doc.dataDoc >= :qStart").append(PresentationUtils.NEWLINE);
    sb.append("AND doc.dataDoc <= :qEnd").append(PresentationUtils.NEWLINE);
    sb.append("AND doc.company = :qCompany").append(PresentationUtils.NEWLINE);
    if (tipDoc != null) {
      sb.append("AND doc.tipDoc = :qTipDoc").append(PresentationUtils.NEWLINE);
    }
    if (partnerId != null) {
      sb.append("AND partner.id = :qPartnerId").append(PresentationUtils.NEWLINE);
    }
    TypedQuery<DocumentWithDiscount> query = em.createQuery(sb.toString(), DocumentWithDiscount.class);
    query.setParameter("qStart", from.atStartOfDay());
    query.setParameter("qEnd", to.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
    query.setParameter("qCompany", company);
    if (tipDoc != null) {
      query.setParameter("qTipDoc", tipDoc);
    }
    if (partnerId != null) {
      query.setParameter("qPartnerId", partnerId);
    }
    return query.getResultStream().sorted(Comparator.nullsFirst(Comparator.comparing(Document::getDataDoc))).collect(ListUtils.toImmutableList());
  }

  /**
   * Temporary documents between the exact from and to instants, optionally limited by type and
   * operator, sorted with null dates first.
   */
  protected Stream<TempDocument> loadTempsDocs(Company company, @Nullable Integer userId, @Nullable TipDoc tipDoc, LocalDateTime from, LocalDateTime to) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT new TempDocument(company, doc.id, partner, doc.name, doc.tipDoc, doc.total,").append("\r\n")
      .append("doc.totalTva, doc.scadenta, doc.dataDoc, operator) FROM TempDocument doc").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN doc.company company").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN doc.partner partner").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN doc.operator operator WHERE").append(PresentationUtils.NEWLINE);
    sb.append("doc.dataDoc >= :qStart").append(PresentationUtils.NEWLINE);
    sb.append("AND doc.dataDoc <= :qEnd").append(PresentationUtils.NEWLINE);
    sb.append("AND doc.company = :qCompany").append(PresentationUtils.NEWLINE);
    if (tipDoc != null) {
      sb.append("AND doc.tipDoc = :qTipDoc").append(PresentationUtils.NEWLINE);
    }
    if (userId != null) {
      sb.append("AND operator.id = :qOperatorId").append(PresentationUtils.NEWLINE);
    }
    TypedQuery<TempDocument> query = em.createQuery(sb.toString(), TempDocument.class);
    query.setParameter("qStart", from);
    query.setParameter("qEnd", to);
    query.setParameter("qCompany", company);
    if (tipDoc != null) {
      query.setParameter("qTipDoc", tipDoc);
    }
    if (userId != null) {
      query.setParameter("qOperatorId", userId);
    }
    return query.getResultStream().sorted(Comparator.comparing(Document::getDataDoc, Comparator.nullsFirst(Comparator.naturalOrder())));
  }

  /**
   * Loads the lines of every document in the map with a constructor query and appends each group
   * to the first document of its id; an empty map returns at once.
   */
  @TransactionAttribute(TransactionAttributeType.MANDATORY)
  protected void fillAccDocsWithOperations(Map<Long, List<AccountingDocument>> accDocs) {
    if (accDocs.isEmpty()) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT new Operatiune(company, op.id, gestiune, accDoc, op.tipOp, op.barcode, op.name,").append("\r\n")
      .append("op.uom, op.categorie, op.rpz, op.cantitate, op.pretUnitarAchizitieFaraTVA,").append("\r\n")
      .append("op.valoareAchizitieFaraTVA, op.valoareAchizitieTVA, op.pretVanzareUnitarCuTVA,").append("\r\n")
      .append("op.valoareVanzareFaraTVA, op.valoareVanzareTVA, operator, op.dataOp,").append("\r\n")
      .append("op.idx, op.verificat, op.shouldVerify) FROM Operatiune op").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN op.company company").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN op.gestiune gestiune").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN op.accDoc accDoc").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN op.operator operator").append(PresentationUtils.NEWLINE);
    sb.append(" WHERE accDoc.id IN :qAccDocIds").append(PresentationUtils.NEWLINE);
    TypedQuery<Operatiune> opQuery = em.createQuery(sb.toString(), Operatiune.class);
    // Ids are sent in chunks of 1 << 14 (16384), reusing one query and rebinding the parameter per
    // chunk.
    List<List<Long>> accDocIdsChunks = Lists.partition(new ArrayList<>(accDocs.keySet()), 1 << 14);
    for (List<Long> currentAccDocIds : accDocIdsChunks) {
      opQuery.setParameter("qAccDocIds", currentAccDocIds);
      Map<Long, List<Operatiune>> currentOps = opQuery.getResultStream().collect(Collectors.groupingBy(op -> op.getAccDoc().getId()));
      currentOps.entrySet().forEach((opEntry) -> {
        // Keys come from the lines of this chunk's documents, so each has an entry in accDocs.
        accDocs.get(opEntry.getKey()).get(0).getOperatiuni().addAll(opEntry.getValue());
      });
    }
  }

  /**
   * Same chunked scheme for payment mappings: grouped by the paying document and appended to the
   * paidDocs of the first document of that id.
   */
  @TransactionAttribute(TransactionAttributeType.MANDATORY)
  protected void fillPaidDocsSetFor(Map<Long, List<AccountingDocument>> accDocs) {
    if (accDocs.isEmpty()) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT new AccountingDocumentMapping(adm.id, pays, paid,").append("\r\n")
      .append("adm.total) FROM AccountingDocumentMapping adm").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN adm.pays pays").append(PresentationUtils.NEWLINE);
    sb.append("LEFT JOIN adm.paid paid").append(PresentationUtils.NEWLINE);
    sb.append("WHERE pays.id IN :qPaysIds").append(PresentationUtils.NEWLINE);
    TypedQuery<AccountingDocumentMapping> admQuery = em.createQuery(sb.toString(), AccountingDocumentMapping.class);
    List<List<Long>> accDocIdsChunks = Lists.partition(new ArrayList<>(accDocs.keySet()), 1 << 14);
    for (List<Long> currentAccDocIds : accDocIdsChunks) {
      admQuery.setParameter("qPaysIds", currentAccDocIds);
      Map<Long, List<AccountingDocumentMapping>> paidDocsByPaysId = admQuery.getResultStream().collect(Collectors.groupingBy(adm -> adm.getPays().getId()));
      paidDocsByPaysId.entrySet().forEach(entry -> {
        accDocs.get(entry.getKey()).get(0).getPaidDocs().addAll(entry.getValue());
      });
    }
  }


    /**
     * Returns the managed document by id, or null, after touching its lines and, when asked, its
     * payment links in both directions and the lines of the linked documents, so those lazy
     * collections are loaded inside the transaction.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected AccountingDocument loadAccDoc(long documentId, boolean loadConnectionOps)
    {
        AccountingDocument doc = em.find(AccountingDocument.class, documentId);
        if (doc == null) { return null; }

        // hasNext() makes the lazy collection load; the returned value is discarded.
        doc.getOperatiuni().iterator().hasNext();
        if (loadConnectionOps) {
            // platit de:
            doc.getPaidBy().iterator().hasNext(); // trigger loading data
            doc.getPaidBy().forEach((adm) -> {
                adm.getPays().getOperatiuni().iterator().hasNext(); // trigger loading data
            });

            // ce plateste:
            doc.getPaidDocs().iterator().hasNext(); // trigger loading data
            doc.getPaidDocs().forEach((adm) -> {
                adm.getPaid().getOperatiuni().iterator().hasNext(); // trigger loading data
            });
        }

        return doc;
    }

    /**
     * Loads the given accounting documents through a constructor expression, so the returned
     * documents are not managed, and fills them with their operations.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected ImmutableList<AccountingDocument> loadDetachedAccDocs(Set<Long> accDocIds)
    {
        // An empty id set returns an empty list without querying, which also avoids an empty IN
        // list.
        if (accDocIds.isEmpty()) {
            return ImmutableList.of();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT new AccountingDocument(company, doc.id, partner, doc.name, doc.tipDoc, doc.total,").append(PresentationUtils.NEWLINE);
        sb.append("doc.totalTva, doc.scadenta, doc.dataDoc, operator, gestiune,").append(PresentationUtils.NEWLINE);
        sb.append("doc.doc, doc.nrDoc, doc.rpz, doc.regCasa, doc.dataReceptie,").append(PresentationUtils.NEWLINE);
        sb.append("doc.nrReceptie, masina, doc.transportDateTime, doc.shouldTransport, doc.inContabilitate,").append(PresentationUtils.NEWLINE);
        sb.append("doc.editable, doc.points, doc.indicatii, doc.address, doc.phone, contBancar, doc.transportExpiry,")
            .append(PresentationUtils.NEWLINE);
        sb.append("doc.transportType, doc.payAtDriver) FROM AccountingDocument doc").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN doc.company company").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN doc.partner partner").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN doc.operator operator").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN doc.gestiune gestiune").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN doc.contBancar contBancar").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN doc.masina masina WHERE").append(PresentationUtils.NEWLINE);
        sb.append("doc.id IN :qAccDocIds").append(PresentationUtils.NEWLINE);

        TypedQuery<AccountingDocument> query = em.createQuery(sb.toString(), AccountingDocument.class);
        query.setParameter("qAccDocIds", accDocIds);

        // Grouping by id gives the map fillAccDocsWithOperations fills; the result follows map
        // order, not a sort.
        Map<Long, List<AccountingDocument>> accDocsById = query
            .getResultStream()
            .collect(Collectors.groupingBy(Document::getId));
        fillAccDocsWithOperations(accDocsById);

        return accDocsById
            .values()
            .stream()
            .flatMap(Collection::stream)
            .collect(ListUtils.toImmutableList());
    }

    /**
     * Loads company products through a constructor query, appending an optional whereClause after
     * "AND " with parameters bound by the callback, then attaches to each product the stock
     * mapping of every company gestiune and its reductions. Stock mappings and reductions are each
     * read in one query for the whole company and matched in memory.
     */
    protected ImmutableList<Product> loadProducts(Company company, String whereClause, Consumer<TypedQuery<Product>> addParametersCallback)
    {
        ImmutableList<Gestiune> allGestiuni = allGestiuni(company);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT new Product(p.id, p.activ, p.barcode, p.name, p.uom,").append(PresentationUtils.NEWLINE);
        sb.append("p.categorie, p.pricePerUom, p.lastBuyingPriceNoTva, p.furnizori,").append(PresentationUtils.NEWLINE);
        sb.append("p.minStoc, p.hideWhenOrdering, uiCategory, dept, raion, p.imageUUID) FROM Product p").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN p.uiCategory uiCategory").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN p.department dept").append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN p.raion raion").append(PresentationUtils.NEWLINE);
        sb.append("WHERE p.company = :qCompany").append(PresentationUtils.NEWLINE);
        if (!StringUtils.isEmpty(whereClause)) {
            // whereClause is inserted as raw JPQL, so any named parameters it uses must be bound
            // by addParametersCallback.
            sb.append("AND ").append(whereClause);
        }
        TypedQuery<Product> productsQuery = em.createQuery(sb.toString(), Product.class);
        productsQuery.setParameter("qCompany", company);
        if (addParametersCallback != null) {
            addParametersCallback.accept(productsQuery);
        }

        TypedQuery<ProductGestiuneMapping> stocuriQuery = em.createQuery("""
                                                                         SELECT new ProductGestiuneMapping(pgm.id,
                                                                         gestiune, pgm.stoc, pgm.averageDaySale, pgm.maxSale) FROM ProductGestiuneMapping pgm
                                                                         LEFT JOIN pgm.gestiune gestiune
                                                                         WHERE gestiune.company = :qCompany
                                                                         """,
                                                                        ProductGestiuneMapping.class);
        stocuriQuery.setParameter("qCompany", company);
        List<ProductGestiuneMapping> stocuri = stocuriQuery.getResultList();

        TypedQuery<ProductReducereMapping> reduceriQuery = em.createQuery("""
                                                                          SELECT new ProductReducereMapping(prm.id,
                                                                          reducere) FROM ProductReducereMapping prm
                                                                          LEFT JOIN prm.reducere reducere
                                                                          WHERE reducere.company = :qCompany
                                                                          """,
                                                                          ProductReducereMapping.class);
        reduceriQuery.setParameter("qCompany", company);
        Map<Integer, List<ProductReducereMapping>> reduceriByProductId =
                reduceriQuery
                    .getResultStream()
                    .collect(Collectors.groupingBy(prm -> prm.getId().getProductId()));

        return productsQuery
            .getResultStream()
            .map(p -> {
                // add the stoc of every gestiune to the product
                allGestiuni
                    .stream()
                    .forEach(gest -> {
                        // indexOf locates the mapping equal to a probe built from the product and
                        // gestiune ids; every product is expected to have a mapping for each
                        // gestiune, since a missing one gives index -1 and get throws.
                        int stocIndex = stocuri.indexOf(new ProductGestiuneMapping(new ProductGestiuneMappingId(p.getId(), gest.getId())));
                        ProductGestiuneMapping stoc = stocuri.get(stocIndex);
                        p.getStocuri().add(stoc);
                        // Matched mappings are removed so later searches scan a shorter list.
                        stocuri.remove(stoc);
                    });

                // Products without reductions have no map entry, hence the null check.
                List<ProductReducereMapping> reduceriProdus = reduceriByProductId.get(p.getId());
                if (reduceriProdus != null) {
                    p.getReduceri().addAll(reduceriProdus);
                }

                return p;
            })
            .collect(ListUtils.toImmutableList());
    }

    /**
     * Resolves the products behind a set of lines by their distinct non-empty barcodes.
     */
    @PermitAll
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    protected ImmutableList<Product> convertToProducts(Company company, ImmutableList<Operatiune> ops)
    {
        ImmutableSet<String> barcodes = ops
            .stream()
            .filter(op -> !StringUtils.isEmpty(op.getBarcode()))
            .map(Operatiune::getBarcode)
            .collect(ListUtils.toImmutableSet());
        // With no barcodes it returns an empty list without querying.
        if (barcodes.isEmpty()) {
            return ImmutableList.of();
        }

        return loadProducts(company,
                            "p.barcode IN :qBarcodes",
                            q -> q.setParameter("qBarcodes", barcodes));
    }

    /**
     * create incasare document; if nrDoc is empty, the next number is generated
     */
    protected AccountingDocument createIncasare(User user, Partner partner, Gestiune gestiune, String name, BigDecimal achitat, String paidDocDoc, boolean regCasa, ContBancar contBancar, String nrDoc, BigDecimal tvaExtractDivisor)
    {
        // The receipt is built but not persisted; its TVA is extracted from achitat with the given
        // divisor, and dataDoc is left for the caller to set.
        Company company = user.getSelectedCompany();
        AccountingDocument paidDoc = new AccountingDocument();
        paidDoc.setCompany(company);
        paidDoc.setName(name);
        paidDoc.setTipDoc(Document.TipDoc.INCASARE);
        paidDoc.setTotal(achitat);
        paidDoc.setTotalTva(AccountingDocument.extractTvaAmount(achitat, tvaExtractDivisor));
        paidDoc.setPartner(partner);
        paidDoc.setOperator(user);
        paidDoc.setGestiune(gestiune);
        paidDoc.setDoc(paidDocDoc);

        if (StringUtils.isEmpty(nrDoc)) {
            paidDoc.setNrDoc(nextDocNr(company, paidDoc.getDoc(),
                                      gestiune, LocalDateUtils.POSTGRES_MIN, LocalDateUtils.POSTGRES_MAX, Document.TipDoc.INCASARE));
        }
        else {
            paidDoc.setNrDoc(nrDoc);
        }

        // A receipt counts as official when it goes through the till register or a bank account.
        paidDoc.setInContabilitate(regCasa || (contBancar != null));
        paidDoc.setRpz(false);
        paidDoc.setRegCasa(regCasa);
        paidDoc.setContBancar(contBancar);

        return paidDoc;
    }

    /**
     * create plata/ordin de plata document
     */
    protected AccountingDocument createPlata(User user, Partner partner, Gestiune gestiune, String name, BigDecimal achitat, boolean regCasa, ContBancar contBancar, String doc, String nrDoc, LocalDateTime dataDoc, BigDecimal tvaExtractDivisor)
    {
        // The payment is built but not persisted; nrReceptie mirrors nrDoc.
        Company company = user.getSelectedCompany();
        AccountingDocument paidDoc = new AccountingDocument();
        paidDoc.setCompany(company);
        paidDoc.setName(name);
        paidDoc.setTipDoc(Document.TipDoc.PLATA);
        paidDoc.setTotal(achitat);
        paidDoc.setTotalTva(AccountingDocument.extractTvaAmount(achitat, tvaExtractDivisor));
        paidDoc.setPartner(partner);
        paidDoc.setOperator(user);
        paidDoc.setGestiune(gestiune);
        paidDoc.setDoc(doc);
        paidDoc.setNrDoc(nrDoc);
        paidDoc.setDataDoc(dataDoc);
        paidDoc.setNrReceptie(nrDoc);
        paidDoc.setRpz(false);
        paidDoc.setRegCasa(regCasa);
        paidDoc.setContBancar(contBancar);
        // Official when the document is a chitanta, goes through the till register or has a bank
        // account.
        paidDoc.setInContabilitate(paidDoc.isChitanta() || regCasa || (contBancar != null));

        return paidDoc;
    }

    /**
     * Adds one discount line for the partner's interest groups to a sale document. It returns ok
     * unchanged when doc is null, there is no partner or group, the group discount is not positive
     * or the computed discount is zero; it cancels when a discount line exists already or the
     * document is not a VANZARE. The line is always attached to the document but persisted only
     * with persist, so previews show it too.
     */
    @PermitAll
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected final InvocationResult addDiscountGrupaInteres(AccountingDocument doc, boolean persist)
    {
        if (doc == null) {
            return InvocationResult.ok();
        }

        if (doc.getOperatiuni_Stream().filter(Product::isDiscount).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("BCB_ADGI867").description("Pe bon exista deja un discount!"));
        }

        // discount bon DOAR DIN VANZARI !!
        if (!doc.getTipDoc().equals(Document.TipDoc.VANZARE)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("BCB_ADGI876").description("Discountul pe grupe de interes se poate adauga doar pe document de VANZARE: " + doc.getTipDoc()));
        }

        Company company = doc.getCompany();

        Partner partner = doc.getPartner();
        if ((partner == null) || partner.getGrupeInteres().isEmpty()) {
            return InvocationResult.ok();
        }

        BigDecimal discountGrupe = partner.discountGrupeInteres();
        if (NumberUtils.smallerThanOrEqual(discountGrupe, BigDecimal.ZERO)) {
            return InvocationResult.ok();
        }

        // Here the rate always comes from the tva_percent property, not from a product department.
        BigDecimal tvaPercent = new BigDecimal(getOrCreate(em, company, "tva_percent")//
            .getValueOr("0.19"));
        BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

        // Only groups with a positive percentage are named, e.g. "DISCOUNT A, B" for two such
        // groups.
        String discountDisplayName = partner //
                                              .getGrupeInteres()
                                              .stream()
                                              .map(PartnerGrupaInteresMapping::getGrupaInteres)
                                              .filter(gi -> NumberUtils.greaterThan(gi.getDiscountPercentage(), BigDecimal.ZERO))
                                              .map(GrupaInteres::displayName)
                                              .collect(Collectors.joining(", ", "DISCOUNT ", ""));

        BigDecimal discountTotal = doc.getCalculatedDiscount(discountGrupe, partner.cappedAdaosGrupeInteres());
        if (NumberUtils.equal(discountTotal, BigDecimal.ZERO)) {
            return InvocationResult.ok();
        }

        Operatiune discOp = new Operatiune();
        discOp.setCompany(company);
        discOp.setBarcode("DISC");
        // A positive discount gets quantity -1 and a negative one +1, with the absolute value as
        // unit price; e.g. a discount of 12.50 is booked as -1 × 12.50.
        discOp.setCantitate(NumberUtils.smallerThan(discountTotal, BigDecimal.ZERO) ? BigDecimal.ONE : BigDecimal.ONE.negate());
        discOp.setCategorie("DISCOUNT");
        discOp.setGestiune(doc.getGestiune()); // la fel ca si documentul
        discOp.setName(discountDisplayName);
        discOp.setUom("%");
        discOp.setOperator(loginBean.loggedUser());
        discOp.setTipOp(Operatiune.TipOp.IESIRE);
        discOp.setRpz(false);
        discOp.setShouldVerify(doc.isShouldTransport());
        discOp.setPretVanzareUnitarCuTVA(discountTotal.abs());
        Operatiune.updateAmounts(discOp, tvaPercent, tvaExtractDivisor);
        // persist decides only whether the line is saved; in both cases it is linked to the
        // document below.
        if (persist) {
            em.persist(discOp);
        }
        discOp.setAccDoc(doc);
        doc.getOperatiuni().add(discOp);
        return InvocationResult.ok();
    }

    /**
     * Adds the largest applicable product reduction as a discount line on a sale document.
     * Candidates are the product's reductions applicable to originalOp, reduced pairwise with
     * Reducere.max; none, or a zero discount, returns ok unchanged. Barcode and name come from the
     * reduction's discount product, or "DISC" and "DISCOUNT" when it has none, and the line takes
     * originalOp's gestiune.
     */
    @PermitAll
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected final InvocationResult addReducere(AccountingDocument doc, Product p, Operatiune originalOp, boolean persist)
    {
        // discount bon DOAR DIN VANZARI !!
        if (!doc.getTipDoc().equals(Document.TipDoc.VANZARE)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("AR_ADGI1247").description("Reducerea se poate adauga doar pe document de VANZARE: " + doc.getTipDoc()));
        }

        Company company = doc.getCompany();

        // discountul se ia pe produs; 'cel mai maricel'
        Reducere reducere //
                          = p
                              .getReduceri()
                              .stream()
                              .map(ProductReducereMapping::getReducere)
                              .filter(red -> red.isApplicable(originalOp))
                              // 'cel mai maricel'
                              .reduce((red1, red2) -> red1.max(red2, originalOp))
                              .orElse(null);
        if (reducere == null) {
            return InvocationResult.ok();
        }

        BigDecimal discountTotal = reducere.calculateDiscount(originalOp);
        if (NumberUtils.equal(discountTotal, BigDecimal.ZERO)) {
            return InvocationResult.ok();
        }

        // TVA percent ce se foloseste in calcule
        BigDecimal tvaPercent = Optional
            .ofNullable(reducere.getDiscountProduct())
            // daca produsul de discount are departament propriu, atunci TVA va fi setat de acel departament!
            .map(Product::getDepartment)
            .map(CasaDepartment::getTvaPercentage)
            .orElseGet(() -> new BigDecimal(getOrCreate(em, company, "tva_percent") //
                .getValueOr("0.19")));

        BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

        Operatiune discOp = new Operatiune();
        discOp.setCompany(company);
        discOp.setBarcode(PresentationUtils.safeString(reducere.getDiscountProduct(), Product::getBarcode, "DISC"));
        discOp.setCantitate(NumberUtils.smallerThan(discountTotal, BigDecimal.ZERO) ? BigDecimal.ONE : BigDecimal.ONE.negate());
        discOp.setCategorie("DISCOUNT");
        discOp.setGestiune(originalOp.getGestiune()); // la fel ca si operatiunea originala
        discOp.setName(PresentationUtils.safeString(reducere.getDiscountProduct(), Product::getName, "DISCOUNT"));
        discOp.setUom("-");
        discOp.setOperator(loginBean.loggedUser());
        discOp.setTipOp(Operatiune.TipOp.IESIRE);
        discOp.setRpz(false);
        discOp.setShouldVerify(doc.isShouldTransport());
        discOp.setPretVanzareUnitarCuTVA(discountTotal.abs());
        Operatiune.updateAmounts(discOp, tvaPercent, tvaExtractDivisor);

        if (persist) {
            em.persist(discOp);
        }

        discOp.setAccDoc(doc);
        doc.getOperatiuni().add(discOp);

        return InvocationResult.ok();
    }

    /**
     * Variant where the caller supplies the discount amount; null or zero returns ok. The rate
     * comes from p's department, the name is "DISCOUNT: " + product name, the line is owned by
     * originalOp, and its verification flag is not set here.
     */
    @PermitAll
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected final InvocationResult addReducere_V2(AccountingDocument doc, Product p, Operatiune originalOp, BigDecimal discountTotal, boolean persist)
    {
        // discount bon DOAR DIN VANZARI !!
        if (!doc.getTipDoc().equals(Document.TipDoc.VANZARE)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("AR_ADGI1247").description("Reducerea se poate adauga doar pe document de VANZARE: " + doc.getTipDoc()));
        }

        Company company = doc.getCompany();

        if ((discountTotal == null) || NumberUtils.equal(discountTotal, BigDecimal.ZERO)) {
            return InvocationResult.ok();
        }

        // TVA percent ce se foloseste in calcule
        BigDecimal tvaPercent = p
            .deptTvaPercentage()
            // daca produsul are departament propriu, atunci TVA va fi setat de acel departament!
            .orElseGet(() -> new BigDecimal(getOrCreate(em, company, "tva_percent") //
                .getValueOr("0.19")));

        BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

        Operatiune discOp = new Operatiune();
        discOp.setCompany(company);
        discOp.setBarcode("DISC");
        discOp.setCantitate(NumberUtils.smallerThan(discountTotal, BigDecimal.ZERO) ? BigDecimal.ONE : BigDecimal.ONE.negate());
        discOp.setCategorie("DISCOUNT");
        discOp.setGestiune(originalOp.getGestiune()); // la fel ca si operatiunea originala
        discOp.setName(MessageFormat.format("{0}: {1}", "DISCOUNT", p.getName()));
        discOp.setUom("-");
        discOp.setOperator(loginBean.loggedUser());
        discOp.setTipOp(Operatiune.TipOp.IESIRE);
        discOp.setRpz(false);
        discOp.setPretVanzareUnitarCuTVA(discountTotal.abs());
        Operatiune.updateAmounts(discOp, tvaPercent, tvaExtractDivisor);

        // owner e `originalOp`
        discOp.setOwnerOp(originalOp);

        if (persist) {
            em.persist(discOp);
        }

        discOp.setAccDoc(doc);
        doc.getOperatiuni().add(discOp);

        return InvocationResult.ok();

    }

    /**
     * MANDATORY so audit rows join the transaction of the change they record and roll back with
     * it.
     */
    @PermitAll
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected void persistAuditEvent(AuditEvent auditEvent)
    {
        em.persist(auditEvent);
    }


  /**
   * Publishes a text message asynchronously and outside any transaction, so the send does not wait
   * for the caller's commit. Factory and destination are looked up in JNDI; each message carries
   * companyId and jms_message_type plus every entry of properties as a string property. Errors are
   * logged and not rethrown, so the caller never sees a failed send.
   */
  @PermitAll
  @Asynchronous
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  protected void sendJMSMessage (Company company, String destinationJndi, ServerConstants.JMSMessageType messageType,
                              ImmutableMap<String, String> properties, String message) {
    try {
      Context ic = new InitialContext();
      ConnectionFactory cf = (ConnectionFactory) ic.lookup("/ConnectionFactory");
      Destination destination = (Destination) ic.lookup(destinationJndi);

      // try-with-resources closes the connection, which per JMS also closes its session and
      // producer; the explicit closes below run only when sending succeeded.
      try (
          Connection connection = cf.createConnection()
      ) {
        Session session = connection.createSession();
        MessageProducer publisher = session.createProducer(destination);

        TextMessage textMessage = session.createTextMessage(message);
        textMessage.setIntProperty("companyId", company.getId());
        textMessage.setStringProperty("jms_message_type", messageType.toString());
        UnmodifiableIterator<Map.Entry<String, String>> iterator = properties.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, String> prop = iterator.next();
          textMessage.setStringProperty(prop.getKey(), prop.getValue());
        }
        publisher.send(textMessage);

        publisher.close();
        session.close();
        ic.close();
      } catch (JMSException e) {
        log.error(e);
      }
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Same as the text overload, but the payload is sent as an ObjectMessage built from objToSend.
   */
  @PermitAll
  @Asynchronous
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  protected void sendJMSMessage (Company company, String destinationJndi, ServerConstants.JMSMessageType messageType,
                              ImmutableMap<String, String> properties, Serializable objToSend) {
    try {
      Context ic = new InitialContext();
      ConnectionFactory cf = (ConnectionFactory) ic.lookup("/ConnectionFactory");
      Destination destination = (Destination) ic.lookup(destinationJndi);

      try (
          Connection connection = cf.createConnection()
      ) {
        Session session = connection.createSession();
        MessageProducer publisher = session.createProducer(destination);

        ObjectMessage message = session.createObjectMessage(objToSend);
        message.setIntProperty("companyId", company.getId());
        message.setStringProperty("jms_message_type", messageType.toString());
        UnmodifiableIterator<Map.Entry<String, String>> iterator = properties.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, String> prop = iterator.next();
          message.setStringProperty(prop.getKey(), prop.getValue());
        }
        publisher.send(message);

        publisher.close();
        session.close();
        ic.close();
      } catch (JMSException e) {
        log.error(e);
      }
    } catch (Exception e) {
      log.error(e);
    }
  }

  @PermitAll
  @Asynchronous
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  protected void sendSMS(Company company, String to, String message, LocalDateTime scheduled) {
    String apiKey = getPersistedProp(company, "sms_api_key").getValueOr("");
    // The nonce and the schedule are Unix seconds, e.g. 1700000000123 ms becomes "1700000000".
    String nonce = String.valueOf(System.currentTimeMillis() / 1000);
    String method = "POST";
    String url = "/prepaid/message";
    String from = "";
    String sender = "1889";
    String scheduleDate = String.valueOf(LocalDateUtils.toEpochMillis(scheduled) / 1000);
    String validityDate = "";
    String callbackUrl = "";
    String secret = getPersistedProp(company, "sms_api_secret").getValueOr("");
    // Nothing is sent when the key, secret, recipient or text is empty.
    if (StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(secret) || StringUtils.isEmpty(to) || StringUtils.isEmpty(message))
      return;

    // The signature input concatenates key, nonce, method, path, sender, recipient, text, schedule
    // and secret in this order; only its hash travels in the request, not the secret.
    String data = apiKey + nonce + method + url + sender + to + message + scheduleDate + secret;
    String hashString = SecurityUtils.hashSha512(data);
    // The header is "Basic " followed by the Base64 of "apiKey:hash".
    String _auth = MessageFormat.format("{0}:{1}", apiKey, hashString);
    String _enc = Base64.getEncoder().encodeToString(_auth.getBytes(StandardCharsets.UTF_8));
    String _cred = MessageFormat.format("{0} {1}", "Basic", _enc);
    // recipient and message are escaped so they stay JSON string values
    String postData = "{\"apiKey\":\"" + apiKey + "\",\"sender\":\"" + sender + "\",\"recipient\":\""
        + to.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"message\":\""
        + message.replace("\\", "\\\\").replace("\"", "\\\"")
        + "\",\"scheduleDatetime\":\"" + scheduleDate
        + "\",\"validityDatetime\":\"\",\"callbackUrl\":\"\",\"userData\":\"\",\"visibleMessage\":\"\",\"nonce\":\"" + nonce + "\"}";

    // The endpoint comes from sms_api_url, with a built-in default when unset.
    HttpPost request = new HttpPost(getPersistedProp(company, "sms_api_url").getValueOr("https://www.web2sms.ro/prepaid/message"));
    StringEntity params;
    request.addHeader("content-type", "application/json");
    request.addHeader("Authorization", _cred);
    try {
      params = new StringEntity(postData, StandardCharsets.UTF_8);
      request.setEntity(params);
    } catch (Exception e){
      log.error(e);
    }
    // Client and response are both closed by try-with-resources.
    try (CloseableHttpClient httpClient = HttpClients.createDefault();
         CloseableHttpResponse response = httpClient.execute(request)){
      log.info(EntityUtils.toString(response.getEntity()));
    } catch (IOException ex) {
      log.error(ex);
    }
  }

  /**
   * A null uuid gives an empty result without a query; otherwise the first image with that uuid in
   * the company.
   */
  protected Optional<LobImage> getImageLob(Company company, String imageUuid) {
    if (imageUuid == null)
      return Optional.empty();

    TypedQuery<LobImage> query = em.createNamedQuery(LobImage.class.getSimpleName() + ".getByUuid", LobImage.class);
    query.setParameter("qImageUuid", imageUuid);
    query.setParameter("qCompany", company);
    return query.getResultStream().findFirst();
  }

  /**
   * Every stored image of the company as an immutable set.
   */
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  protected ImmutableSet<LobImage> allImageLobs(Company company) {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<LobImage> cq = cb.createQuery(LobImage.class);
    Root<LobImage> rootEntry = cq.from(LobImage.class);
    CriteriaQuery<LobImage> all = cq.select(rootEntry).where(cb.equal(rootEntry.get("company"), company));
    TypedQuery<LobImage> allQuery = em.createQuery(all);

    return allQuery.getResultStream().collect(toImmutableSet());
  }

  /**
   * Reports what partners still owe. A native query computes per partner the VANZARE sum minus
   * INCASARE totals and the available discount (accumulated minus spent), dropping fixed internal
   * partners and zero balances. For those partners it then loads sale documents after the
   * migration date that payments do not fully cover. Partners with such documents are reported
   * through them under accounting_doc_key, the rest as totals under partner_rulaj_key.
   */
  protected InvocationResult customerDebtDocs(@Nullable Partner partner) {
    User user = loginBean.loggedUser();
    Company company = user.getSelectedCompany();

    StringBuilder sb = new StringBuilder();
    sb.append("SELECT p.id as id, p.name AS name, p.discountPercentage, COALESCE(v.vandut, 0) - COALESCE(i.incasat, 0) AS deIncasat, " +
              "COALESCE(dAcum.discAc, 0) - COALESCE(dChelt.discCh, 0) AS discDisponibil FROM Partner p").append(NEWLINE);
    // The line values are pre-summed per document before the join, so each document yields one row
    // and its doc.total is not counted once per line.
    sb.append("LEFT JOIN ").append(NEWLINE).append("(").append(NEWLINE)
        .append("SELECT doc.partner_id, COALESCE(SUM(op.valoareVanzareFaraTVA),0)+COALESCE(SUM(op.valoareVanzareTVA),0)+COALESCE(SUM(doc.total),0) vandut ")
        .append(NEWLINE)
        .append("FROM Document doc ").append(NEWLINE)
        .append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(NEWLINE)
        .append("LEFT JOIN (SELECT op.accounting_doc_id, SUM(op.valoareVanzareFaraTVA) valoareVanzareFaraTVA, SUM(op.valoareVanzareTVA) valoareVanzareTVA FROM Operatiune op GROUP BY op.accounting_doc_id) op ON op.accounting_doc_id = accDoc.id ").append(NEWLINE)
        .append("WHERE doc.tipDoc = :qVandutDoc").append(NEWLINE)
        .append("AND doc.company_id = :qCompanyId").append(NEWLINE)
        .append("GROUP BY doc.partner_id ").append(NEWLINE)
        .append(") v ON p.id = v.partner_id").append(NEWLINE);
    sb.append("LEFT JOIN ").append(NEWLINE).append("(").append(NEWLINE)
        .append("SELECT doc.partner_id, SUM(doc.total) incasat ")
        .append(NEWLINE)
        .append("FROM Document doc ").append(NEWLINE)
        .append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(NEWLINE)
        .append("WHERE doc.tipDoc = :qIncasatDoc").append(NEWLINE)
        .append("AND doc.company_id = :qCompanyId").append(NEWLINE)
        .append("GROUP BY doc.partner_id ").append(NEWLINE)
        .append(") i ON p.id = i.partner_id").append(NEWLINE);
    // Accumulated discount is each discount receipt's total times its percentage; e.g. 200 at 0.05
    // adds 10.
    sb.append("LEFT JOIN ").append(NEWLINE).append("(").append(NEWLINE)
        .append("SELECT doc.partner_id, SUM(doc.total*discDoc.discountPercentage) discAc ")
        .append(NEWLINE)
        .append("FROM Document doc ").append(NEWLINE)
        .append("INNER JOIN DocumentWithDiscount discDoc ON discDoc.id = doc.id ").append(NEWLINE)
        .append("WHERE doc.tipDoc = :qIncasatDoc").append(NEWLINE)
        .append("AND doc.company_id = :qCompanyId").append(NEWLINE)
        .append("GROUP BY doc.partner_id ").append(NEWLINE)
        .append(") dAcum ON p.id = dAcum.partner_id").append(NEWLINE);
    sb.append("LEFT JOIN ").append(NEWLINE).append("(").append(NEWLINE)
        .append("SELECT doc.partner_id, SUM(doc.total) discCh ")
        .append(NEWLINE)
        .append("FROM Document doc ").append(NEWLINE)
        .append("INNER JOIN DocumentWithDiscount discDoc ON discDoc.id = doc.id ").append(NEWLINE)
        .append("WHERE doc.tipDoc = :qPlatitDoc").append(NEWLINE)
        .append("AND doc.company_id = :qCompanyId").append(NEWLINE)
        .append("GROUP BY doc.partner_id ").append(NEWLINE)
        .append(") dChelt ON p.id = dChelt.partner_id").append(NEWLINE);
    // Partners whose name is in qIgnorePartners are never reported.
    sb.append("WHERE p.name NOT IN :qIgnorePartners").append(NEWLINE);
    if (partner != null) {
      sb.append("AND p.id = :qPartnerId").append(NEWLINE);
    }
    sb.append("AND p.company_id = :qCompanyId").append(NEWLINE);
    // Only partners whose collected and sold sums differ are kept.
    sb.append("AND COALESCE(i.incasat, 0) <> COALESCE(v.vandut, 0)");
    Query query = em.createNativeQuery(sb.toString());
    query.setParameter("qCompanyId", company.getId());
    query.setParameter("qIncasatDoc", Document.TipDoc.INCASARE.toString());
    query.setParameter("qVandutDoc", Document.TipDoc.VANZARE.toString());
    query.setParameter("qPlatitDoc", Document.TipDoc.PLATA.toString());
    if (partner != null) {
      query.setParameter("qPartnerId", partner.getId());
    }
    query.setParameter("qIgnorePartners", ImmutableList.of("L1<->L2", "OP INTERNA", "STAT DE PLATA", "MARFA", "STANDARD", "RAIFFEISEN CARD LINIC",
        "TRANSILVANIA CONT CRT","RAIFF COLIBRI", "RAIFF LINIC", "TREZORERIE CONT CURENT LINIC"));

    Stream<Object[]> resultStream = query.getResultStream();
    Map<Long, List<RulajPartener>> rulajePartenerById = resultStream
        .map(colArray -> {
          RulajPartener rulaj = new RulajPartener();
          rulaj.setId(((Long)colArray[0]));
          rulaj.setName((String) colArray[1]);
          rulaj.setDiscountPercentage((BigDecimal) colArray[2]);
          rulaj.setDeIncasat((BigDecimal) colArray[3]);
          rulaj.setDiscDisponibil((BigDecimal) colArray[4]);
          return rulaj;
        })
        .collect(groupingBy(RulajPartener::getId));
    // With no debtors both lists are empty and the second query is skipped.
    if (rulajePartenerById.isEmpty()) {
      return ok(ImmutableMap.of("accounting_doc_key", ImmutableList.of(),
          "partner_rulaj_key", rulajePartenerById.values().stream().flatMap(Collection::stream).collect(toImmutableList())));
    }

    /* Load sale invoices with `dataDoc` >= `migrationDate` that are not fully covered by their payments */
    LocalDate migrationDate = LocalDate.parse(getPersistedProp(company, "migration_date").getValueOr("2020-04-18"));
    sb = new StringBuilder();
    sb.append("SELECT doc.id, COALESCE(pb.paidByTotal, 0) FROM Document doc").append(NEWLINE);
    sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id").append(NEWLINE);
    sb.append("LEFT JOIN Partner partner ON partner.id = doc.partner_id").append(NEWLINE);
    sb.append("LEFT JOIN").append(NEWLINE);
    sb.append("(").append(NEWLINE);
    sb.append("SELECT paidBy.paid_id, COALESCE(SUM(paidBy.total), 0) paidByTotal").append(NEWLINE);
    sb.append("FROM AccountingDocumentMapping paidBy").append(NEWLINE);
    sb.append("GROUP BY paidBy.paid_id").append(NEWLINE);
    sb.append(") pb ON pb.paid_id = doc.id").append(NEWLINE);
    sb.append("LEFT JOIN").append(NEWLINE);
    sb.append("(").append(NEWLINE);
    sb.append("SELECT op.accounting_doc_id, COALESCE(SUM(op.valoareVanzareFaraTVA),0)+COALESCE(SUM(op.valoareVanzareTVA),0) vandut").append(NEWLINE);
    sb.append("FROM Operatiune op").append(NEWLINE);
    sb.append("WHERE op.company_id = :qCompanyId").append(NEWLINE);
    sb.append("GROUP BY op.accounting_doc_id").append(NEWLINE);
    sb.append(") v ON v.accounting_doc_id = doc.id").append(NEWLINE);
    sb.append("WHERE doc.tipDoc = :qVandutDoc").append(NEWLINE);
    sb.append("AND doc.company_id = :qCompanyId").append(NEWLINE);
    sb.append("AND doc.dataDoc >= :qStart").append(NEWLINE);
    sb.append("AND partner.id IN :qPartnerIds").append(NEWLINE);
    // A document stays open when its line values plus its total differ from what is linked to it
    // as paid; e.g. sold 120, linked 100, it is listed.
    sb.append("AND COALESCE(v.vandut, 0)+COALESCE(doc.total, 0) <> COALESCE(pb.paidByTotal, 0)").append(NEWLINE);
    Query accDocsQuery = em.createNativeQuery(sb.toString());
    accDocsQuery.setParameter("qCompanyId", company.getId());
    accDocsQuery.setParameter("qVandutDoc", Document.TipDoc.VANZARE.toString());
    // The bound is the end of the migration day, so only documents dated after that day qualify.
    accDocsQuery.setParameter("qStart", migrationDate.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
    accDocsQuery.setParameter("qPartnerIds", rulajePartenerById.keySet());
    Stream<Object[]> accDocsQueryR = accDocsQuery.getResultStream();
    Map<Long, BigDecimal> accDocsIdToPaidByTotal = accDocsQueryR.collect(toImmutableMap(objArray -> ((Long)objArray[0]), objArray -> (BigDecimal)objArray[1]));

    Map<Long, List<AccountingDocument>> notFullyCoveredDocsByPartnerId = loadDetachedAccDocs(accDocsIdToPaidByTotal.keySet()).stream()
        .map(accDoc -> {
          // A mapping holding only the paid-so-far total is added to paidBy so callers can work
          // out the remainder; it is not persisted here.
          accDoc.getPaidBy().add(new AccountingDocumentMapping().setTotal(accDocsIdToPaidByTotal.get(accDoc.getId())));
          accDoc.setRulajPartener(rulajePartenerById.get(accDoc.getPartner().getId()).get(0));
          return accDoc;
        })
        .collect(groupingBy(accDoc -> accDoc.getPartner().getId()));
    // partners reported through their open documents are not reported again as totals
    notFullyCoveredDocsByPartnerId.keySet().forEach(rulajePartenerById::remove);

    // Open documents are sorted by due date with missing due dates last.
    return ok(ImmutableMap.of("accounting_doc_key",
        notFullyCoveredDocsByPartnerId.values().stream()
            .flatMap(Collection::stream)
            .sorted(comparing(Document::getScadenta, nullsLast(naturalOrder())))
            .collect(toImmutableList()),
        "partner_rulaj_key",
        rulajePartenerById.values().stream().flatMap(Collection::stream).collect(toImmutableList())
        ));
  }


    /**
     * Records a customer payment of achitat against selected sale documents or, with none, against
     * the partner alone. After validation it may merge documents into an invoice or a BON CONSUM,
     * then covers official documents smallest open amount first with one receipt, then unofficial
     * ones with till receipts and one INCASARE, turning leftover money into a materials till
     * receipt. Spent loyalty discount becomes a PLATA discount document. With persist false the
     * documents are built but not saved.
     */
    protected InvocationResult incaseazaDocsOrPartner(
            ImmutableSet<Long> vanzareDocIds,
            Long partnerId, BigDecimal achitat, ContBancar contBancar, boolean casaActiva,
            boolean persist, String paidDocNr,
            boolean transformaInFactura, boolean transformaInBC, boolean addDiscountDoc,
            BigDecimal discFolosit, LocalDate dataDocPlata, ImmutableSet<Long> tempDocIds, Optional<String> overrideMatName) {
        TypedQuery<AccountingDocument> query = em.createQuery("SELECT doc FROM AccountingDocument doc WHERE doc.id in :qIds", AccountingDocument.class);
        query.setParameter("qIds", vanzareDocIds);
        List<AccountingDocument> notFullyCoveredVanzari = vanzareDocIds.isEmpty() ? ImmutableList.of() : query.getResultList();
        // Without partnerId the partner comes from the first document, so partnerId or at least
        // one document id is required; otherwise get() throws.
        Partner partner = partnerId != null ? em.find(Partner.class, partnerId) : notFullyCoveredVanzari.stream().map(Document::getPartner).findFirst().get();

        TypedQuery<TempDocument> tempDocsQuery = em.createQuery("SELECT doc FROM TempDocument doc WHERE doc.id in :qIds", TempDocument.class);
        tempDocsQuery.setParameter("qIds", tempDocIds);
        List<TempDocument> tempDocs = tempDocIds.isEmpty() ? ImmutableList.of() : tempDocsQuery.getResultList();

        // verificari
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // Checks run in this order and the first failure cancels with its code before anything is
        // created.
        if (!Objects.equals(partner.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_562")
                    .description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!", PresentationUtils.safeString(partner.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }
        if (notFullyCoveredVanzari.stream().filter(doc -> !Objects.equals(doc.getCompany(), company)).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_566")
                    .description("Documentele trebuie sa aiba compania " + PresentationUtils.safeString(company, Company::displayName)));
        }
        if (greaterThan(discFolosit, BigDecimal.ZERO) && !user.getRole().hasPermission("add_client_documents")) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_PERM_100")
                    .description("Nu aveti permisiunea de a creea documente de discount!"));
        }
        if (notFullyCoveredVanzari.stream().filter(accDoc -> !VANZARE.equals(accDoc.getTipDoc())).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("I2_Err514")
                    .description("Documentele selectate nu sunt documente de vanzare!"));
        }
        if (transformaInFactura && transformaInBC) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_603")
                    .description("Selectati doar o optiune dintre: Transforma in Factura si Comaseaza in BC"));
        }
        if (transformaInFactura && notFullyCoveredVanzari.stream().filter(accDoc -> !accDoc.getPaidBy().isEmpty()).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_604")
                    .description("Documentele nu se pot transforma in facturi daca exista deja o incasare pentru ele!"));
        }
        if (transformaInBC && notFullyCoveredVanzari.stream().filter(accDoc -> !accDoc.getPaidBy().isEmpty()).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_6042")
                    .description("Documentele nu se pot comasa daca exista deja o incasare pentru ele!"));
        }
        if (addDiscountDoc && greaterThan(discFolosit, BigDecimal.ZERO)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_605")
                    .description("Nu puteti adauga si puncte de fidelitate si sa folositi discount!"));
        }
        if (greaterThan(discFolosit, achitat)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_606")
                    .description("Discountul folosit este mai mare decat suma achitata!"));
        }
        if (greaterThan(discFolosit, BigDecimal.ZERO) && greaterThan(discFolosit, partner.discDisponibil())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_607")
                    .description("Discountul folosit este mai mare decat discountul disponibil pentru partenerul selectat!"));
        }
        // Fails when any document belongs to a partner other than the chosen one or the documents
        // span more than one partner id.
        if (notFullyCoveredVanzari.stream().map(Document::getPartner).map(Partner::getId).filter(Objects::nonNull).filter(pId -> !pId.equals(partner.getId())).findAny().isPresent()
                || notFullyCoveredVanzari.stream().map(Document::getPartner).map(Partner::getId).distinct().count() > 1) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_608")
                    .description("Selectati doar un partener sau documente de la un singur partener!"));
        }
        Optional<AccountingDocument> emptyDoc = notFullyCoveredVanzari.stream().filter(doc -> doc.getOperatiuni().isEmpty()).findAny();
        if (emptyDoc.isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IDCS_609")
                    .description("Nu se pot selecta documente fara operatiuni: " + emptyDoc.get().displayName()));
        }

        // Both accumulators are shared with the merge and till-receipt helpers, which subtract
        // spent money and discount from them as they go.
        AtomicReference<BigDecimal> discountLeft = new AtomicReference<>(discFolosit == null ? BigDecimal.ZERO : discFolosit);
        AtomicReference<BigDecimal> moneyLeft = new AtomicReference<>(achitat);
        List<AccountingDocument> docsToPay = notFullyCoveredVanzari;

        // A merge returns the documents to pay: the new merged document, when anything was merged,
        // plus the official or non-editable documents passed through.
        if (transformaInFactura) {
            docsToPay = transformaInFacturi(notFullyCoveredVanzari, user, persist, discountLeft, moneyLeft);
        } else if (transformaInBC) {
            docsToPay = transformaInBC(notFullyCoveredVanzari, user, persist, discountLeft, moneyLeft);
        }
        ArrayList<AccountingDocument> bonuriCasa = new ArrayList<>();
        ArrayList<DocumentWithDiscount> discountDocs = new ArrayList<>();
        ArrayList<AccountingDocument> paidDocs = new ArrayList<>();

        /**
         * chitante
         */
        AtomicReference<BigDecimal> totalFacturi = new AtomicReference<>(BigDecimal.ZERO);
        // Greedy cover: official sale documents in ascending open amount each take min(moneyLeft,
        // open amount); e.g. 150 paid against open 40 and 200 gives 40 and 110 and leaves nothing
        // for unofficial documents. Documents that get nothing are dropped.
        ImmutableList<AccountingDocument> facturiToPay = docsToPay.stream()
                .filter(AccountingDocument::isOfficialVanzariDoc)
                .sorted(Comparator.comparing(AccountingDocument::totalUnlinked))
                .filter(factura -> {
                    BigDecimal totalPaid = moneyLeft.get().min(factura.totalUnlinked());
                    moneyLeft.set(moneyLeft.get().subtract(totalPaid));
                    totalFacturi.set(totalFacturi.get().add(totalPaid));
                    return !equal(totalPaid, BigDecimal.ZERO);
                })
                .collect(toImmutableList());
        String facturiToText = facturiToPay.stream().map(AccountingDocument::displayNameShort).collect(Collectors.joining(", "));

        if (!facturiToPay.isEmpty() && greaterThan(totalFacturi.get(), BigDecimal.ZERO)) { // exista facturi
            String paidDocDoc;
            // CHITANTA without a bank account, ORDIN PLATA when the number contains "OP",
            // otherwise CARD; the till-register flag is set only without a bank account.
            if (contBancar == null) {
                paidDocDoc = "CHITANTA";
            } else if (StringUtils.globalIsMatch(paidDocNr, "OP", TextFilterMethod.CONTAINS)) {
                paidDocDoc = "ORDIN PLATA";
            } else {
                paidDocDoc = "CARD";
            }

            BigDecimal tvaPercent = AccountingDocument.extractTvaPercentage(facturiToPay, company, em);
            BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

            // creez chitanta intre factura de la client si baneii care i-au dat
            AccountingDocument chitanta = createIncasare(user, partner, user.getSelectedGestiune(), "CV " + facturiToText, totalFacturi.get(),
                    paidDocDoc, contBancar == null, contBancar, paidDocNr, tvaExtractDivisor);
            // The caller's payment date is combined with the current time of day.
            chitanta.setDataDoc(dataDocPlata.atTime(LocalTime.now()));
            paidDocs.add(chitanta);

            if (persist) {
                em.persist(chitanta);
                // *** leg factura de chitanta
                facturiToPay.stream().sorted(Comparator.comparing(AccountingDocument::totalUnlinked))
                        .forEach(factura -> {
                            // The same order is walked again, so each mapping total equals the
                            // share assigned in the cover pass, e.g. 40 and then 110; the mapping
                            // id pairs the receipt and invoice ids.
                            BigDecimal totalLinked = totalFacturi.get().min(factura.totalUnlinked());
                            totalFacturi.set(totalFacturi.get().subtract(totalLinked));
                            AccountingDocumentMapping accDocMapping = new AccountingDocumentMapping();
                            accDocMapping.setTotal(totalLinked);
                            accDocMapping.setPays(chitanta);
                            accDocMapping.setPaid(factura);
                            accDocMapping.setId(new AccountingDocumentMappingId(chitanta.getId(), factura.getId()));
                            em.persist(accDocMapping);
                            chitanta.getPaidDocs().add(accDocMapping);
                            factura.getPaidBy().add(accDocMapping);
                        });
                // ### leg factura de chitanta
                persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_ACC_DOC, user, chitanta));
            }
            if (addDiscountDoc) {
                createDiscountDoc(chitanta, user, persist).ifPresent(discountDocs::add);
            }
        }
        /**
         * BC uri
         */
        AtomicReference<BigDecimal> totalNonOfficialDocs = new AtomicReference<>(BigDecimal.ZERO);
        // prinCasaLeft tracks what the till part may still cover, starting from the money left
        // after the invoices.
        AtomicReference<BigDecimal> prinCasaLeft = new AtomicReference<>(moneyLeft.get());
        ImmutableList<AccountingDocument> nonOfficialDocsToPay = docsToPay.stream()
                .filter(AccountingDocument::isUnofficialDoc)
                .sorted(Comparator.comparing(AccountingDocument::totalUnlinked))
                .filter(unofficialDoc -> {
                    // Each unofficial document takes min(moneyLeft, open amount); createBonCasa
                    // runs for every one, even with a zero share, and handles only PROFORMA and
                    // BON CONSUM documents.
                    BigDecimal totalCovered = moneyLeft.get().min(unofficialDoc.totalUnlinked());

                    BigDecimal totalPaid = totalCovered.min(prinCasaLeft.get());
                    if (greaterThan(totalPaid, BigDecimal.ZERO)) {
                        prinCasaLeft.set(prinCasaLeft.get().subtract(totalPaid));
                    }

                    moneyLeft.set(moneyLeft.get().subtract(totalCovered));
                    totalNonOfficialDocs.set(totalNonOfficialDocs.get().add(totalCovered));
                    createBonCasa(bonuriCasa, unofficialDoc, discountLeft, moneyLeft, totalPaid, user, persist, casaActiva, overrideMatName);
                    return !equal(totalCovered, BigDecimal.ZERO);
                })
                .collect(toImmutableList());
        String nonOfficialDocsToText = nonOfficialDocsToPay.stream().map(AccountingDocument::displayNameShort).collect(Collectors.joining(", "));

        // Money left after all documents becomes a materials till receipt; e.g. paying 100 for
        // open vouchers of 30 and 50 leaves 20 for that receipt and gives an INCASARE of 100.
        BigDecimal totalPaid = moneyLeft.get();
        moneyLeft.set(BigDecimal.ZERO);

        if (greaterThan(totalPaid, BigDecimal.ZERO)) {
            createMaterialeBonCasa(bonuriCasa, totalPaid, discountLeft, user, persist, casaActiva, null, overrideMatName);
        }
        BigDecimal incasareTotal = totalNonOfficialDocs.get().add(totalPaid);
        if (greaterThan(incasareTotal, BigDecimal.ZERO)) {

            // MONETAR, ORDIN PLATA or CARD by the same rule; this receipt is always created
            // without the till flag and without a bank account, and is named after the covered
            // documents or "INCASARE".
            String paidDocDoc;
            if (contBancar == null) {
                paidDocDoc = "MONETAR";
            } else if (StringUtils.globalIsMatch(paidDocNr, "OP", TextFilterMethod.CONTAINS)) {
                paidDocDoc = "ORDIN PLATA";
            } else {
                paidDocDoc = "CARD";
            }

            BigDecimal tvaPercent = AccountingDocument.extractTvaPercentage(nonOfficialDocsToPay, company, em);
            BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

            // creez chitanta intre bonurile de casa si baneii care i-au dat
            AccountingDocument incasare = createIncasare(user, partner, user.getSelectedGestiune(),
                    StringUtils.isEmpty(nonOfficialDocsToText) ? "INCASARE" : "CV " + nonOfficialDocsToText, incasareTotal, paidDocDoc,
                    false, null, paidDocNr, tvaExtractDivisor);
            paidDocs.add(incasare);
            if (persist) {
                em.persist(incasare);
                // *** leg bc de incasare
                nonOfficialDocsToPay.stream()
                        .sorted(Comparator.comparing(AccountingDocument::totalUnlinked))
                        .forEach(nonOfficialDoc -> {
                            BigDecimal totalLinked = totalNonOfficialDocs.get().min(nonOfficialDoc.totalUnlinked());
                            totalNonOfficialDocs.set(totalNonOfficialDocs.get().subtract(totalLinked));
                            AccountingDocumentMapping accDocMapping = new AccountingDocumentMapping();
                            accDocMapping.setTotal(totalLinked);
                            accDocMapping.setPays(incasare);
                            accDocMapping.setPaid(nonOfficialDoc);
                            accDocMapping.setId(new AccountingDocumentMappingId(incasare.getId(), nonOfficialDoc.getId()));
                            em.persist(accDocMapping);
                            incasare.getPaidDocs().add(accDocMapping);
                            nonOfficialDoc.getPaidBy().add(accDocMapping);
                        });
                // ### leg bc de incasare
                persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_ACC_DOC, user, incasare));
            }
            if (addDiscountDoc) {
                createDiscountDoc(incasare, user, persist).ifPresent(discountDocs::add);
            }
        }

        /**
         * creez plata discount doc
         */
        BigDecimal actualDiscUsed = (discFolosit == null ? BigDecimal.ZERO : discFolosit).subtract(discountLeft.get());
        // Spent discount is what the helpers took from discountLeft; e.g. 30 offered with 10 left
        // books 20.
        if (greaterThan(discFolosit, BigDecimal.ZERO) && greaterThan(actualDiscUsed, BigDecimal.ZERO)) {
            createPlataDiscDoc(discountDocs, actualDiscUsed, partner, user, persist);
        }
        if (persist) {
            persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.INCASEAZA, user, user.getSelectedGestiune(),
                    "vanzareDocIds=" + vanzareDocIds + ", partnerId=" + partnerId + ", achitat=" + achitat + ", contBancar=" + contBancar
                    + ", casaActiva=" + casaActiva + ", paidDocNr=" + paidDocNr
                    + ", transformaInFactura=" + transformaInFactura + ", transformaInBC=" + transformaInBC
                    + ", addDiscountDoc=" + addDiscountDoc + ", discFolosit=" + discFolosit
                    + ", paidDocs=" + paidDocs.stream().map(Document::getId).collect(toImmutableList())
                    + ", bonuriCasa=" + bonuriCasa.stream().map(Document::getId).collect(toImmutableList())
                    + ", discountDocs=" + discountDocs.stream().map(Document::getId).collect(toImmutableList())
            ));
        }
        // Temporary driver collections passed in are renamed to a flag value; they were loaded in
        // this transaction, so the rename is saved at commit.
        tempDocs.stream().forEach(doc -> doc.setName("inc_created_flag"));

        return InvocationResult.ok(ImmutableMap.of("paid_docs_key", paidDocs, "accounting_doc_key", docsToPay, "bonuri_casa_key", bonuriCasa, "discount_doc_key", discountDocs));
    }


	/**
	 * Per partner, merges the editable unofficial documents into one new FACTURA (official, RPZ,
	 * dated now, due after the partner's payment term or the default), numbered in the gestiune's
	 * FACTURA series; other documents pass through. Available discount is added as one IESIRE line
	 * up to the invoice total and taken from both discount and money left.
	 */
	private ImmutableList<AccountingDocument> transformaInFacturi (List<AccountingDocument> docs, User user, boolean persist, AtomicReference<BigDecimal> discountLeft, AtomicReference<BigDecimal> moneyLeft) {
		Company company = user.getSelectedCompany();
		BigDecimal tvaPercent = new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"));
		final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

		return docs.stream()
			.collect(Collectors.groupingBy(Document::getPartner)).entrySet().stream()
			.flatMap(entry -> {
				final ImmutableList<AccountingDocument> nonOfficialDocs = AccountingDocument.extractNonOfficialEditableDocs(entry.getValue());

				final AccountingDocument factura = new AccountingDocument();
				factura.setCompany(company);
				factura.setName("#vanzare");

				factura.setTipDoc(Document.TipDoc.VANZARE);
				factura.setPartner(entry.getKey());
				factura.setGestiune(user.getSelectedGestiune());
				factura.setDoc("FACTURA");
				factura.setDataDoc(LocalDateTime.now());
				factura.setDataReceptie(LocalDateTime.now());
				factura.setOperator(user);
				factura.setRpz(true);
				factura.setInContabilitate(true);

				transferSchedule(nonOfficialDocs, factura);

				String nextNr = nextDocNr (company, "FACTURA", user.getSelectedGestiune(), LocalDateUtils.POSTGRES_MIN, LocalDateUtils.POSTGRES_MAX, Document.TipDoc.VANZARE);
				factura.setNrDoc(nextNr);
				factura.setNrReceptie(nextNr);
				// E.g. a 30-day term gives a due date 30 days from today; a null term uses
				// DEFAULT_TERMEN_PLATA.
				factura.setScadenta(LocalDate.now().plusDays((factura.getPartner().getTermenPlata() != null ? factura.getPartner().getTermenPlata() : AccountingDocument.DEFAULT_TERMEN_PLATA).intValue()));
				if (persist) {
					em.persist (factura);
					// When persisting, lines move: setAccDoc points each at the invoice, then the
					// old documents are emptied and removed; without persist the lines are only
					// listed on the invoice in memory and stay on their documents.
					factura.getOperatiuni().addAll(
						nonOfficialDocs.stream()
							.flatMap(AccountingDocument::getOperatiuni_Stream)
							.map(op -> op.setAccDoc(factura))
							.collect(ListUtils.toImmutableList()));
					/* stergem facturile copil */
					nonOfficialDocs.stream().forEach(doc -> {
						doc.getOperatiuni().clear();
						em.remove(doc);
					});

					/* toate marfurile -> RPZ */
					factura.getOperatiuni().stream()
						.filter(op -> StringUtils.globalIsMatch(op.getCategorie(), "MARFA", StringUtils.TextFilterMethod.EQUALS))
						.forEach(op -> {
							op.setRpz(true);
						});
				} else {
					factura.getOperatiuni().addAll(
						nonOfficialDocs.stream()
							.flatMap(AccountingDocument::getOperatiuni_Stream)
							.collect(ListUtils.toImmutableSet()));
				}

				/* discounts */
				BigDecimal discUsed = discountLeft.get().min (factura.getTotal());
				// Discount is capped by the invoice total; e.g. 50 available on a 30 invoice
				// spends 30 and leaves 20.
				if (NumberUtils.greaterThan(discUsed, BigDecimal.ZERO)) {
					Operatiune discOp = Operatiune.createDiscOp(user, user.getSelectedGestiune(), Operatiune.TipOp.IESIRE, discUsed, tvaPercent, tvaExtractDivisor);
					factura.getOperatiuni().add(discOp);
					discOp.setAccDoc(factura);
					/* mark discount as used */
					discountLeft.set(discountLeft.get().subtract(discUsed));
					moneyLeft.set(moneyLeft.get().subtract(discUsed));
					if (persist) {
						em.persist (discOp);
					}
				}

				// The invoice is returned only when something was merged into it; otherwise just
				// the pass-through documents are.
				Stream<AccountingDocument> comasatStream = nonOfficialDocs.isEmpty() ? Stream.of() : Stream.of(factura);
				return Stream.concat(
					comasatStream,
					AccountingDocument.extractOfficialOrNotEditableDocs_Stream(entry.getValue())
				);
			})
			.collect(ListUtils.toImmutableList());
	}

	/**
	 * Same merge as transformaInFacturi, but the result is an unofficial BON CONSUM numbered in
	 * that series, without RPZ, due date or MARFA changes.
	 */
	private ImmutableList<AccountingDocument> transformaInBC (List<AccountingDocument> docs, User user, boolean persist, AtomicReference<BigDecimal> discountLeft, AtomicReference<BigDecimal> moneyLeft) {
		Company company = user.getSelectedCompany();
		BigDecimal tvaPercent = new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"));
		final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

		return docs.stream()
			.collect(Collectors.groupingBy(Document::getPartner)).entrySet().stream()
			.flatMap(entry -> {
				final ImmutableList<AccountingDocument> nonOfficialDocs = AccountingDocument.extractNonOfficialEditableDocs(entry.getValue());

				final AccountingDocument bc = new AccountingDocument();
				bc.setCompany(company);
				bc.setName("#vanzare");

				bc.setTipDoc(Document.TipDoc.VANZARE);
				bc.setPartner(entry.getKey());
				bc.setGestiune(user.getSelectedGestiune());
				bc.setDoc("BON CONSUM");
				bc.setDataDoc(LocalDateTime.now());
				bc.setDataReceptie(LocalDateTime.now());
				bc.setOperator(user);
				bc.setRpz(false);
				bc.setInContabilitate(false);

				transferSchedule(nonOfficialDocs, bc);

				String nextNr = nextDocNr (company, "BON CONSUM", user.getSelectedGestiune(), LocalDateUtils.POSTGRES_MIN, LocalDateUtils.POSTGRES_MAX, Document.TipDoc.VANZARE);
				bc.setNrDoc(nextNr);
				bc.setNrReceptie(nextNr);
				if (persist) {
					em.persist (bc);
					bc.getOperatiuni().addAll(
						nonOfficialDocs.stream()
							.flatMap(AccountingDocument::getOperatiuni_Stream)
							.map(op -> op.setAccDoc(bc))
							.collect(ListUtils.toImmutableList()));
					/* stergem bonurile copil */
					nonOfficialDocs.stream().forEach(doc -> {
						doc.getOperatiuni().clear();
						em.remove(doc);
					});
				} else {
					bc.getOperatiuni().addAll(
						nonOfficialDocs.stream()
							.flatMap(AccountingDocument::getOperatiuni_Stream)
							.collect(ListUtils.toImmutableSet()));
				}

				/* discounts */
				BigDecimal discUsed = discountLeft.get().min (bc.getTotal());
				if (NumberUtils.greaterThan(discUsed, BigDecimal.ZERO)) {
					Operatiune discOp = Operatiune.createDiscOp(user, user.getSelectedGestiune(), Operatiune.TipOp.IESIRE, discUsed, tvaPercent, tvaExtractDivisor);
					bc.getOperatiuni().add(discOp);
					discOp.setAccDoc(bc);
					/* mark discount as used */
					discountLeft.set(discountLeft.get().subtract(discUsed));
					moneyLeft.set(moneyLeft.get().subtract(discUsed));
					if (persist) {
						em.persist (discOp);
					}
				}

				Stream<AccountingDocument> comasatStream = nonOfficialDocs.isEmpty() ? Stream.of() : Stream.of(bc);
				return Stream.concat(
					comasatStream,
					AccountingDocument.extractOfficialOrNotEditableDocs_Stream(entry.getValue())
				);
			})
			.collect(ListUtils.toImmutableList());
	}

	/**
	 * Books the spent loyalty discount as a PLATA discount document with TVA extracted using
	 * divisor 1; it is always added to the output list, but persisted with an audit event only
	 * when persist is true.
	 */
	private void createPlataDiscDoc(ArrayList<DocumentWithDiscount> discountDocs, BigDecimal discFolosit, Partner partner, User user, boolean persist) {
		Company company = user.getSelectedCompany();
		DocumentWithDiscount disc = new DocumentWithDiscount();
		disc.setCompany(company);
		disc.setName("DISC FOLOSIT");
		disc.setOperator(user);
		disc.setPartner(partner);
		disc.setTipDoc(Document.TipDoc.PLATA);
		disc.setTotal(discFolosit);
		disc.setTotalTva(AccountingDocument.extractTvaAmount(discFolosit, BigDecimal.ONE));
		if (persist) {
			em.persist(disc);

			persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_DISCOUNT_DOC, user, disc));
		}
		discountDocs.add(disc);
	}

	/**
	 * Creates the loyalty accumulation receipt for a paid document when its partner has a fidelity
	 * card, the user has add_client_documents and the total is positive; otherwise it returns
	 * empty. The percentage is the card's plus the interest groups' extra, and total and TVA copy
	 * the paid document.
	 */
	protected Optional<DocumentWithDiscount> createDiscountDoc (AccountingDocument ownerDoc, User user, boolean persist) {
		Company company = ownerDoc.getCompany();
		if (ownerDoc.getPartner() != null &&
				ownerDoc.getPartner().hasFidelityCard() &&
				user.getRole().hasPermission("add_client_documents") &&
				!(NumberUtils.smallerThanOrEqual(ownerDoc.getTotal(), BigDecimal.ZERO))) {
			DocumentWithDiscount disc = new DocumentWithDiscount();
			disc.setCompany(company);
			disc.setDiscountPercentage(NumberUtils.add(
					ownerDoc.getPartner().getFidelityCard().getDiscountPercentage(),
					ownerDoc.getPartner().extraAcumulareGrupeInteres()
				));
			// MessageFormat turns the doubled quotes into literal ones, giving names such as
			// Conform 'X' idx '42'.
			disc.setName(MessageFormat.format("Conform ''{0}'' idx ''{1}''", ownerDoc.displayName(), ownerDoc.getId()));
			disc.setOperator(user);
			disc.setPartner(ownerDoc.getPartner());
			disc.setTipDoc(Document.TipDoc.INCASARE);
			disc.setTotal(ownerDoc.getTotal());
			disc.setTotalTva(ownerDoc.getTotalTva());
			if (persist) {
				em.persist(disc);

				persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_DISCOUNT_DOC, user, disc));
			}
			return Optional.of(disc);
		}
		return Optional.empty();
	}

	/**
	 * Turns a paid PROFORMA or BON CONSUM into till output; other document names are ignored. A
	 * positive, editable, unlinked document paid exactly in full is renumbered in place as BON DE
	 * CASA (till active) or PROCES VERBAL; other positive ones get a separate materials receipt
	 * for the amount paid. A zero or negative document fully covered only yields a receipt
	 * carrying its residual DISCOUNT lines.
	 */
	protected void createBonCasa (ArrayList<AccountingDocument> bonuriCasa,
				AccountingDocument accDoc,
				AtomicReference<BigDecimal> discountLeft,
				AtomicReference<BigDecimal> moneyLeft,
				BigDecimal totalPaid,
				User user,
				boolean persist,
				boolean casaActiva,
				Optional<String> overrideMatName) {
		if (!("PROFORMA".equalsIgnoreCase(accDoc.getDoc()) || "BON CONSUM".equalsIgnoreCase(accDoc.getDoc()))) {
			return;
		}
		if (NumberUtils.greaterThan(accDoc.getTotal(), BigDecimal.ZERO)) {
			if (NumberUtils.smallerThanOrEqual(totalPaid, BigDecimal.ZERO)) {
				return;
			}
			// Full payment is measured against totalUnlinked; e.g. 80 open and 80 paid converts
			// the document, 50 paid yields a materials receipt of 50.
			if (accDoc.isEditable() &&
			    accDoc.getPaidBy().isEmpty() &&
			    NumberUtils.equal(totalPaid, accDoc.totalUnlinked()) /* fara card, se include tot in BC */) {
				if (!persist) {
					// For a preview the document is detached first, so the renaming and
					// renumbering below are not written to the database.
					em.detach(accDoc);
				}
				Company company = user.getSelectedCompany();

				/* adjust doc properties */
				String newDoc = casaActiva ? "BON DE CASA" : "PROCES VERBAL";
				// Till receipts are numbered per day: the window is today and the series is
				// ordered by dataDoc (groupByDataDoc true).
				String nextNr = nextDocNr (company, newDoc, user.getSelectedGestiune(), LocalDate.now().atStartOfDay(), LocalDate.now().atTime(LocalDateUtils.POSTGRES_MAX_TIME), Document.TipDoc.VANZARE, true);
				accDoc.setCompany(company);
				accDoc.setDoc(newDoc);
				accDoc.setDataDoc(LocalDateTime.now());
				accDoc.setNrDoc(nextNr);
				accDoc.setGestiune(user.getSelectedGestiune());

				/* also, discounts */
				BigDecimal discUsed = discountLeft.get().min (totalPaid);
				// Discount up to the amount paid becomes a line here and is taken from both
				// accumulators.
				if (NumberUtils.greaterThan(discUsed, BigDecimal.ZERO)) {
					BigDecimal tvaPercent = new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"));
					final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

					discountLeft.set(discountLeft.get().subtract(discUsed));
					moneyLeft.set(moneyLeft.get().subtract(discUsed));

					Operatiune discOp = Operatiune.createDiscOp(user, user.getSelectedGestiune(), Operatiune.TipOp.IESIRE, discUsed, tvaPercent, tvaExtractDivisor);
					accDoc.getOperatiuni().add(discOp);
					discOp.setAccDoc(accDoc);
					if (persist) {
						em.persist (discOp);
					}
				}
				bonuriCasa.add (accDoc);
			} else {
				createMaterialeBonCasa(bonuriCasa, totalPaid, discountLeft, user, persist, casaActiva, accDoc, overrideMatName);
			}
		} /* treatment for residual discount added in operations */
		else if (accDoc != null &&
		         NumberUtils.equal(accDoc.totalUnlinked().subtract(totalPaid), BigDecimal.ZERO) /* entire doc included in monetary equivalent (card needs to be ignored) */) {
			// A non-positive document adds no money but may hold DISCOUNT lines; when their sum is
			// non-zero, a receipt with the standard partner is made to carry them.
			Optional<BigDecimal> totalResidualDiscount = accDoc.getOperatiuni_Stream()
				.filter(op -> "DISCOUNT".equals(op.getCategorie()))
				.map(Operatiune::getTotal)
				.reduce(BigDecimal::add);
			if (totalResidualDiscount.isPresent() && !NumberUtils.equal(totalResidualDiscount.get(), BigDecimal.ZERO) /* valid residual discount */) {
				Company company = user.getSelectedCompany();
				AccountingDocument ownerBonCasa = new AccountingDocument();
				ownerBonCasa.setCompany(company);
				ownerBonCasa.setPartner(standardPartner(company));
				ownerBonCasa.setName("#vanzare");
				ownerBonCasa.setTipDoc(Document.TipDoc.VANZARE);
				ownerBonCasa.setOperator(user);
				ownerBonCasa.setGestiune(user.getSelectedGestiune());
				ownerBonCasa.setDoc(casaActiva ? "BON DE CASA" : "PROCES VERBAL");
				ownerBonCasa.setRpz(false);
				/* set nr doc after date doc, per the chosen doc type */
				String nextNr = nextDocNr (company, ownerBonCasa.getDoc(), ownerBonCasa.getGestiune(), ownerBonCasa.getDataDoc().toLocalDate().atStartOfDay(), ownerBonCasa.getDataDoc().toLocalDate().atTime(LocalDateUtils.POSTGRES_MAX_TIME), Document.TipDoc.VANZARE, true);
				// The number was taken from a window built from the new document's getDataDoc(),
				// so a new AccountingDocument must already hold a dataDoc.
				ownerBonCasa.setNrDoc(nextNr);
				ownerBonCasa.setNrReceptie(nextNr);
				if (persist) {
					em.persist(ownerBonCasa);
				}
				fixResidualDiscount(bonuriCasa, accDoc, totalPaid, user, persist, ownerBonCasa);
				bonuriCasa.add(ownerBonCasa);
			}
		}
	}

	/**
	 * Builds a till receipt for the standard partner holding one materials line worth totalPaid,
	 * based on the MAT product when it exists; the rate comes from that product's department or
	 * tva_percent. Discount up to totalPaid is added as a line and taken from discountLeft only.
	 * When persisting, stock of a stock-tracked MAT product drops by the line quantity in the
	 * user's gestiune; residual discounts of initialDoc are then moved in.
	 */
	private void createMaterialeBonCasa(ArrayList<AccountingDocument> bonuriCasa,
	                                    BigDecimal totalPaid,
	                                    AtomicReference<BigDecimal> discountLeft,
	                                    User user,
	                                    boolean persist,
	                                    boolean casaActiva,
	                                    AccountingDocument initialDoc,
	                                    Optional<String> overrideMatName) {
		Company company = user.getSelectedCompany();
		final TypedQuery<Product> productQuery = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
		productQuery.setParameter("qCompany", company);
		productQuery.setParameter("qBarcode", "MAT");
		final Optional<Product> matProduct = productQuery.getResultStream().findFirst();
		final BigDecimal tvaPercent = matProduct.map(Product::getDepartment)
			.map(CasaDepartment::getTvaPercentage)
			.orElseGet(() -> new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19")));
		final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

		Operatiune opToAdd = Operatiune.createMatOp(user, user.getSelectedGestiune(), totalPaid, tvaPercent, tvaExtractDivisor, matProduct, overrideMatName);

		AccountingDocument bonCasa = new AccountingDocument();
		bonCasa.setCompany(company);
		bonCasa.setPartner(standardPartner(company));
		bonCasa.setName("#vanzare");
		bonCasa.setTipDoc(Document.TipDoc.VANZARE);
		bonCasa.setOperator(user);
		bonCasa.setGestiune(user.getSelectedGestiune());
		bonCasa.setDoc(casaActiva ? "BON DE CASA" : "PROCES VERBAL");
		bonCasa.setRpz(false);
		/* set nr doc after date doc, per the chosen doc type */
		String nextNr = nextDocNr (company, bonCasa.getDoc(), bonCasa.getGestiune(),
			bonCasa.getDataDoc().toLocalDate().atStartOfDay(),
			bonCasa.getDataDoc().toLocalDate().atTime(LocalDateUtils.POSTGRES_MAX_TIME),
			Document.TipDoc.VANZARE,
			true);
		bonCasa.setNrDoc(nextNr);
		bonCasa.setNrReceptie(nextNr);
		// The receipt is persisted before its lines are attached and persisted below.
		if (persist) {
			em.persist(bonCasa);
		}
		bonCasa.getOperatiuni().add(opToAdd);
		opToAdd.setAccDoc(bonCasa);

		/* also, discounts */
		BigDecimal discUsed = discountLeft.get().min (totalPaid);
		if (NumberUtils.greaterThan(discUsed, BigDecimal.ZERO)) {
			discountLeft.set(discountLeft.get().subtract(discUsed));

			Operatiune discOp = Operatiune.createDiscOp(user, user.getSelectedGestiune(), Operatiune.TipOp.IESIRE, discUsed, tvaPercent, tvaExtractDivisor);
			bonCasa.getOperatiuni().add(discOp);
			discOp.setAccDoc(bonCasa);
			if (persist) {
				em.persist (discOp);
			}
		}

		if (persist) {
			em.persist(opToAdd);
			/* adjust in stocuri */
			matProduct.filter(Product::shouldModifyStoc).ifPresent(dbProduct -> {
				ProductGestiuneMapping stocMapping = dbProduct.getStocuri().stream()
					.filter(stoc -> stoc.getGestiune().equals(opToAdd.getGestiune()))
					.findFirst()
					.get();
				stocMapping.setStoc(stocMapping.getStoc().subtract(opToAdd.getCantitate()));
			});
		}

		// initialDoc is null for leftover money, which makes this step a no-op.
		fixResidualDiscount(bonuriCasa, initialDoc, totalPaid, user, persist, bonCasa);

		/* also add to outcome */
		bonuriCasa.add(bonCasa);
	}



//<editor-fold defaultstate="collapsed" desc="Residual Discounts">
    private void fixResidualDiscount(ArrayList<AccountingDocument> bonuriCasa, AccountingDocument initialDoc, BigDecimal totalPaid, User user, boolean persist, AccountingDocument ownerBonCasa) {
        // When initialDoc is fully covered and its DISCOUNT lines sum to non-zero, adds to
        // ownerBonCasa a materials line for the negated sum and a DISCDUBLAT line for the sum
        // itself; e.g. a sum of -5 passes 5 to createMatOp and -5 to createDiscOp_RealValue. When
        // persisting, both lines are saved and a stock-tracked MAT product loses the materials
        // line quantity.
        Company company = user.getSelectedCompany();
        BigDecimal tvaPercent = new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"));
        BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);
        
        Operatiune matDiscOp = null;
        Operatiune residualDiscOp = null;
        // Coverage is exact: the open amount minus totalPaid must be zero, as in createBonCasa.
        if (initialDoc != null && NumberUtils.equal(initialDoc.totalUnlinked().subtract(totalPaid), BigDecimal.ZERO)) {
            Optional<BigDecimal> totalResidualDiscount = initialDoc.getOperatiuni_Stream()
                    .filter(op -> "DISCOUNT".equals(op.getCategorie()))
                    .map(Operatiune::getTotal)
                    .reduce(BigDecimal::add);
            if (totalResidualDiscount.isPresent() && !NumberUtils.equal(totalResidualDiscount.get(), BigDecimal.ZERO)) {
                matDiscOp = Operatiune.createMatOp(user, user.getSelectedGestiune(), totalResidualDiscount.get().negate(), tvaPercent, tvaExtractDivisor, Optional.empty(), Optional.empty());
                residualDiscOp = Operatiune.createDiscOp_RealValue(user, user.getSelectedGestiune(), TipOp.IESIRE, "DISCDUBLAT", totalResidualDiscount.get(), tvaPercent, tvaExtractDivisor);
            }
        }
        if (matDiscOp != null) {
            ownerBonCasa.getOperatiuni().add(matDiscOp);
            matDiscOp.setAccDoc(ownerBonCasa);
            
            ownerBonCasa.getOperatiuni().add(residualDiscOp);
            residualDiscOp.setAccDoc(ownerBonCasa);

            if (persist) {
                em.persist(matDiscOp);
                em.persist(residualDiscOp);

                Operatiune matDiscOpF = matDiscOp; //effectively final copy for the lambda
                TypedQuery<Product> productQuery = em.createNamedQuery("Product.getByBarcode", Product.class);
                productQuery.setParameter("qCompany", company);
                productQuery.setParameter("qBarcode", "MAT");
                productQuery.getResultStream()
                            .filter(Product::shouldModifyStoc)
                            .findFirst()
                            .ifPresent(dbProduct -> {
                                ProductGestiuneMapping stocMapping = dbProduct.getStocuri().stream()
                                        .filter(stoc -> stoc.getGestiune().equals(matDiscOpF.getGestiune()))
                                        .findFirst()
                                        .get();
                                stocMapping.setStoc(stocMapping.getStoc().subtract(matDiscOpF.getCantitate()));
                            });
            }
        }
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Incasare Contra Sofer">
    protected InvocationResult incasareByDriver(BigDecimal amount, @Nullable Long partnerId, @Nullable Long accDocId) {
        // Registers money a driver collected as a temporary INCASARE document tied to a document
        // or partner. A null amount cancels, zero returns ok with no effect, and a given document
        // takes precedence over the partner. The target must exist and belong to the selected
        // company; the document is persisted with an audit event and returned under temp_doc_key.
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        //check input
        if (amount == null) {
            return InvocationResult.canceled(Problem.code("IBD2860").description("Completati totalul!"));
        }

        if (NumberUtils.equal(amount, BigDecimal.ZERO)) {
            return InvocationResult.ok();
        }

        //check real linkage
        if (partnerId == null && accDocId == null) {
            return InvocationResult.canceled(Problem.code("IBD2862").description("Selectati un document sau un partener!"));
        }

        if (accDocId != null) {
            AccountingDocument connectedAccDoc = em.find(AccountingDocument.class, accDocId);
            if (connectedAccDoc == null) {
                return InvocationResult.canceled(Problem.code("IBD2869").description("Documentul cu id " + accDocId + " nu a fost gasit!"));
            }

            if (!Objects.equals(connectedAccDoc.getCompany(), company)) {
                return InvocationResult.canceled(Problem.code("IBD2872").description(MessageFormat.format("Compania documentului este {0}, iar compania selectata {1}!", PresentationUtils.safeString(connectedAccDoc.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
            }

            //proceed
            TempDocument doc = new TempDocument();
            doc.setCompany(company);
            doc.setOperator(user);
            // The linked document's id is stored as the name, which is how this temporary document
            // refers to it.
            doc.setName(String.valueOf(connectedAccDoc.getId()));
            doc.setPartner(connectedAccDoc.getPartner());
            doc.setTipDoc(Document.TipDoc.INCASARE);

            doc.setTotal(amount);
            // TVA is extracted with divisor 1.
            doc.setTotalTva(AccountingDocument.extractTvaAmount(amount, BigDecimal.ONE));

            em.persist(doc);

            persistAuditEvent(AuditEvent.from(AuditEventType.INCASARE_TEMP, user, doc));

            return InvocationResult.ok(ImmutableMap.of("temp_doc_key", doc));
        }

        if (partnerId != null) {
            Partner p = em.find(Partner.class, partnerId);
            if (p == null) {
                return InvocationResult.canceled(Problem.code("IBD2881").description("Partenerul cu id " + partnerId + " nu a fost gasit!"));
            }

            if (!Objects.equals(p.getCompany(), company)) {
                return InvocationResult.canceled(Problem.code("IBD2884").description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!", PresentationUtils.safeString(p.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
            }

            //proceed
            TempDocument doc = new TempDocument();
            doc.setCompany(company);
            doc.setOperator(user);
            doc.setPartner(p);
            doc.setTipDoc(Document.TipDoc.INCASARE);

            doc.setTotal(amount);
            doc.setTotalTva(AccountingDocument.extractTvaAmount(amount, BigDecimal.ONE));

            em.persist(doc);

            persistAuditEvent(AuditEvent.from(AuditEventType.INCASARE_TEMP, user, doc));

            return InvocationResult.ok(ImmutableMap.of("temp_doc_key", doc));
        }

        return InvocationResult.ok();
    }
// </editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="Barcode Product">
    protected Optional<Product> productByBarcode(Company company, String barcode) {
        // First product with the barcode in the company, through the Product.getByBarcode named
        // query.
        TypedQuery<Product> productQuery = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
        productQuery.setParameter("qBarcode", barcode);
        productQuery.setParameter("qCompany", company);
        return productQuery.getResultStream().findFirst();
    }
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="Check waiting orders when stock received">
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    protected void checkWaitOrders(User loggedUser, Company company, Operatiune recOp, Product p) {
        // Runs asynchronously in its own transaction to see whether received stock can serve a
        // waiting order. Only INTRARE lines of stock-tracked, non-manufactured products count, and
        // only when global stock moves from negative to zero or more, e.g. -3 plus 5 received
        // gives 2. The first WAIT_ORDER sale marked for transport with a line of that barcode is
        // then reloaded and published with its gestiune id and that line's id.
        if (!TipOp.INTRARE.equals(recOp.getTipOp())) {
            return;
        }
        
        if (!Product.shouldModifyStoc(p)) {
            return;
        }
        
        if (p.isManufactured()) {
            return;
        }
        
        // p's stock is treated as the value before this reception, since the received quantity is
        // added here.
        BigDecimal newGlobalStoc = NumberUtils.add(p.stocAllGest(), recOp.getCantitate());
        if (NumberUtils.smallerThan(p.stocAllGest(), BigDecimal.ZERO)
            && NumberUtils.greaterThanOrEqual(newGlobalStoc, BigDecimal.ZERO)) {
            // Full date range, no banca, conta or coverage filter, shouldTransport true and the
            // WAIT_ORDER type; the logged user's hide-unofficial setting still applies.
            ImmutableList<AccountingDocument> waitDocs = loadAccDocs(loggedUser, company, null, null, Document.TipDoc.VANZARE, LocalDateUtils.POSTGRES_MIN.toLocalDate(), LocalDateUtils.POSTGRES_MAX.toLocalDate(), RPZLoad.INDIFERENT, CasaLoad.INDIFERENT, BancaLoad.INDIFERENT, null, ContaLoad.INDIFERENT, CoveredDocsLoad.INDIFERENT, true, null, null, null, TransportType.WAIT_ORDER);
            // The AtomicLong carries the matched line's id out of the filter lambda.
            AtomicLong waitedOpId = new AtomicLong();
            Optional<AccountingDocument> waitDoc = waitDocs.stream().filter(accDoc -> {
                Optional<Operatiune> waitedOp = accDoc.getOperatiuni_Stream().filter(op -> op.getBarcode().equals(recOp.getBarcode())).findFirst();
                waitedOp.ifPresent(op -> waitedOpId.set(op.getId()));
                return waitedOp.isPresent();
            }).findFirst();
            // The managed document from loadAccDoc, not the constructor-query copy, is sent as the
            // message payload.
            waitDoc.map(accDoc -> loadAccDoc(accDoc.getId(), false)).ifPresent(accDoc -> {
                sendJMSMessage(company, "java:/jms/topic/generalTopic", ServerConstants.JMSMessageType.WAIT_ORDER_RECEIVED, ImmutableMap.of("jms_gestiuni", String.valueOf(accDoc.getGestiune().getId()), "operations_key", PresentationUtils.safeString(waitedOpId, AtomicLong::get, String::valueOf)), accDoc);
            });
        }
        
    }
//</editor-fold>
    
}
