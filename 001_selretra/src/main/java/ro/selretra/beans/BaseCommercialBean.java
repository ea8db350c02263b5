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

public abstract class BaseCommercialBean {

	private static final Logger log = Logger.getLogger(BaseCommercialBean.class);

	@PersistenceContext(unitName = "ColibriStatDatabase")
	protected EntityManager em;

	@EJB
	protected LoginBeanLocal loginBean;

	@EJB
	protected UsersBeanLocal usersBean;

	@EJB
	protected SessionBean sessionBean;

	@Resource
	protected SessionContext ctx;

	/**
	 * With a CIF, a partner counts as existing if either its lowercased name or its exact CIF
	 * matches. Without one, only the name is checked.
	 */
	public static boolean partnerExists(final EntityManager em, final Company company, final String partnerName, final String partnerCif) {
		final CriteriaBuilder cb = em.getCriteriaBuilder();

		final CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
		final Root<Partner> rootEntry = cq.from(Partner.class);

		final Predicate predicate;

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
		return sameNameQuery.getResultStream().findAny().isPresent();
	}


	/**
	 * An empty name never counts as a duplicate.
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
	 * Both sides are lowercased, so CUI comparison ignores case; an empty CUI is reported as
	 * absent.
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

		final CriteriaQuery<Partner> sameName = cq.select(rootEntry).where(predicate);
		final TypedQuery<Partner> sameNameQuery = em.createQuery(sameName);
		return sameNameQuery.getResultStream().findAny().isPresent();
	}

	public static void persistTransferOperations(final Gestiune from, final Gestiune to, final AccountingDocument transfer, final Product product, final BigDecimal amount, final Operatiune owner, final EntityManager em, final User operator) {
		final Company company = operator.getSelectedCompany();

		// The product's department rate wins; otherwise the company's "tva_percent" property, and
		// 0.19 when that has no value.
		final BigDecimal tvaPercent = product //
				.deptTvaPercentage() //
				.orElseGet(() -> new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"))); //
		final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

		// The source gestiune receives the negated amount, so both rows are INTRARE and differ
		// only in sign.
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
		// Both sides take the owner's unit selling price, so the transfer moves stock without
		// changing its value.
		Operatiune.fillAmounts(fromOp, negativeAmount, owner.getPretVanzareUnitarCuTVA(), product, tvaPercent, tvaExtractDivisor);
		fromOp.setOperator(operator);
		fromOp.setOwnerOp(owner);
		em.persist(fromOp);
		// Ops are linked owner -> fromOp -> toOp through ownerOp/childOp; each child is set after
		// its parent is persisted.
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
		toOp.setOwnerOp(fromOp);
		em.persist(toOp);
		fromOp.setChildOp(toOp);
		transfer.getOperatiuni().add(toOp);
	}

	public static void persistBrewOperations(final Gestiune gest, final AccountingDocument automaticBrew, final Product product, final BigDecimal amount, final EntityManager em, final User operator) {
		final Company company = operator.getSelectedCompany();

		final BigDecimal tvaPercent = product //
				.deptTvaPercentage() //
				.orElseGet(() -> new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"))); //
		final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

		product.getIngredients().forEach(ingredientMapping -> {
			final Product ingredient = ingredientMapping.getProductMatPrima();
			// The amount used is the per-unit quantity times the batch size, at scale 4, e.g.
			// 0.125 × 3 = 0.3750.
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
			// Consumption is stored as a negative quantity, with no selling price. The finished
			// product's TVA rate is used for every ingredient.
			Operatiune.fillAmounts(matPrimaOp, ingredientQuantityUsed.negate(), null, ingredient, tvaPercent, tvaExtractDivisor);
			matPrimaOp.setOperator(operator);

			em.persist(matPrimaOp);
			automaticBrew.getOperatiuni().add(matPrimaOp);

			// Each ingredient must have a stock row for this gestiune; otherwise get() throws
			// NoSuchElementException. The managed entity's stock is lowered in place and saved at
			// flush.
			final ProductGestiuneMapping stocMapping = ingredient
					                                           .getStocuri()
					                                           .stream()
					                                           .filter(stoc -> stoc.getGestiune().equals(gest))
					                                           .findFirst()
					                                           .get();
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
	 * Looks up a property by key and company. If none exists, one with only key and company is
	 * persisted inside the current transaction, so callers must supply their own default value.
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

	@PermitAll
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	protected PersistedProp getPersistedProp(final Company company, final String key) {
		return getOrCreate(em, company, key);
	}

	/**
	 * MANDATORY: the caller must already be in a transaction, or the container rejects the call.
	 */
	@PermitAll
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected String nextDocNr(final Company company, final String qDoc, final Gestiune qGestiune, final LocalDateTime qFrom, final LocalDateTime qUntil, final Document.TipDoc qTipDoc) {
		return nextDocNr(company, qDoc, qGestiune, qFrom, qUntil, qTipDoc, false);
	}

	@PermitAll
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected String nextDocNr(final Company company, final String qDoc, final Gestiune qGestiune, final LocalDateTime qFrom, final LocalDateTime qUntil, final Document.TipDoc qTipDoc, final boolean groupByDataDoc) {
		// Purchase documents (CUMPARARE) are numbered by nrReceptie, all other types by nrDoc.
		final String fieldToTake = Document.TipDoc.CUMPARARE.equals(qTipDoc) ? "nrReceptie" : "nrDoc";
		// Ids are passed through String.valueOf so MessageFormat prints them as plain digits; a
		// raw Long would be formatted with grouping separators, such as 1,234. Doubled single
		// quotes are MessageFormat's escape for one literal quote around the dates and type.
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
		// Lowercased and trimmed to match the TRIM(LOWER(o.doc)) side of the comparison.
		query.setParameter("qDoc", qDoc.toLowerCase().trim());
		final List result = query.getResultList();
		// With no earlier numeric document in the range the sequence starts at "1"; otherwise a
		// last number of 41 gives "42".
		String nextNr = "1";
		if (!result.isEmpty()) {
			// CAST AS bigint makes the driver return a Long.
			final Long lastNr = (Long) result.get(0);
			nextNr = String.valueOf(lastNr + 1);
		}
		return nextNr;
	}

	/**
	 * Copies every transport field as is, nulls included; a null on either side leaves newDoc
	 * untouched.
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
	 * Merges transport data from several documents into one. Points are summed, with 0 for an
	 * empty list. Scadenta is the latest non-null date, or today when none is set.
	 */
	public static void transferSchedule(final ImmutableList<AccountingDocument> oldDocs, final AccountingDocument newDoc) {
		if (newDoc == null || oldDocs == null) {
			return;
		}
		newDoc.setPoints(oldDocs.stream().map(AccountingDocument::getPoints).reduce(Integer::sum).orElse(0));
		newDoc.setScadenta(oldDocs.stream().map(Document::getScadenta).filter(Objects::nonNull).sorted(Comparator.reverseOrder()).findFirst().orElse(LocalDate.now()));
		newDoc.setShouldTransport(oldDocs.stream().anyMatch(AccountingDocument::isShouldTransport));

		// Each field prefers a document that needs transport and falls back to any document with a
		// value, else null.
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
		// Pay-at-driver counts only among documents that need transport.
		newDoc.setPayAtDriver(oldDocs.stream().filter(AccountingDocument::isShouldTransport).anyMatch(AccountingDocument::isPayAtDriver));
	}

	/**
	 * Purchases are compared with payments using compareTo, so scale differences are ignored; e.g.
	 * 500 bought against 300 paid returns true. A partner with no purchases is never reported as
	 * owing.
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

	protected static String queryCUI(final String cui) {
		// A leading "RO" is dropped, e.g. "RO123" becomes "123".
		return StringUtils.globalIsMatch(cui, "RO", StringUtils.TextFilterMethod.BEGINS_WITH) ? cui.substring(2) : cui;
	}


}
