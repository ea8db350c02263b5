/*
 * Stateless EJB that serves the management screens of a commercial back office for the logged
 * user's selected company: company properties, documents and their lines, gestiuni, bank accounts,
 * cars, products, partners, cash, bank and RPZ registers, Z receipt registration, partner
 * balances, salaries and meal tickets. Most public methods first read the logged user and the
 * selected company from loginBean, then scope every query and ownership check to that company.
 * Writes go through the base class's EntityManager em after a chain of checks that usually return
 * a canceled InvocationResult carrying a code and a message, while some checks throw instead.
 * Reports are JPQL, criteria or native SQL queries; register methods return documents grouped by
 * day under 'accounting_doc_key' with each day's opening balance under 'sold_initial_key'. Salary
 * methods combine usersBean timesheet lines, the employee's CIM and profit queries into lines on
 * the month's salary document.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jboss.ejb3.annotation.TransactionTimeout;
import org.jboss.logging.Logger;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.PersistedProp;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.ServerConstants;
import ro.selretra.util.StringUtils;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalTime;
import java.util.Objects;
import java.util.Optional;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;
import ro.selretra.util.NumberUtils;
import java.util.List;
import ro.selretra.embeddable.ProductGestiuneMappingId;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import java.util.Iterator;
import ro.selretra.embeddable.FidelityCard;
import ro.selretra.embeddable.ProductReducereMappingId;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Reducere;
import ro.selretra.entities.comercial.mappings.PartnerGrupaInteresMapping;
import ro.selretra.entities.comercial.mappings.ProductReducereMapping;
import static ro.selretra.util.InvocationResult.canceled;
import static ro.selretra.util.InvocationResult.ok;
import static ro.selretra.util.NumberUtils.greaterThan;
import static ro.selretra.util.PresentationUtils.NEWLINE;
import static ro.selretra.util.PresentationUtils.safeString;
import static ro.selretra.util.StringUtils.isEmpty;
import java.util.Map;
import ro.selretra.embeddable.AccountingDocumentMappingId;
import java.util.Collection;
import java.util.stream.Stream;
import ro.selretra.embeddable.ProductRecipeMappingId;
import ro.selretra.entities.comercial.mappings.ProductRecipeMapping;
import ro.selretra.wrappers.RulajPartener;
import com.google.common.collect.Maps;
import ro.selretra.entities.comercial.Document.TipDoc;
import ro.selretra.util.InvocationResult.Problem;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import com.google.common.collect.Lists;
import jakarta.ejb.EJBAccessException;
import java.util.ArrayList;
import ro.selretra.entities.comercial.ProductUiCategory;
import ro.selretra.entities.comercial.CasaDepartment;
import ro.selretra.entities.comercial.GrupaInteres;
import ro.selretra.entities.comercial.Raion;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import ro.selretra.entities.comercial.CIM;
import ro.selretra.entities.comercial.PontajZilnic;
import ro.selretra.wrappers.PontajLine;
import jakarta.annotation.Nullable;
import java.util.Set;

/**
 * Management operations for the selected company's gestiuni, bank accounts, cars and products.
 * By default every method requires Super Administrator. Methods that also name other roles widen
 * access only for themselves. Every method acts only on data of the logged user's selected
 * company. Some edits in mergeAccDoc also check further roles at run time.
 * <p>
 * Each updateX method treats its argument as the full new list for the selected company: entries
 * without an id are inserted, entries whose id matches a stored row are updated, and stored rows
 * whose id is absent from the list are deleted. All of this runs in one transaction, so a canceled
 * result comes back before any persist, update or remove happens.
 */
@Stateless
@RolesAllowed({ "Super Administrator" })
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

	// Logger used by the two add-line methods to report a canceled discount result; in both, the
	// failure is only logged and the new line and its document are still returned as ok, so a
	// discount problem never stops a line from being added.
	private static final Logger log = Logger.getLogger(ManagerBean.class);

	// Writes thirteen 'firma_*' keys taken from the extras of firmaDetails into the selected
	// company's persisted properties, creating any missing property through getOrCreate. After all
	// keys are set, a single REFRESH message with the 'REFRESHALL_PERSISTED_PROPS' marker goes to
	// the general topic so listeners reload every persisted property, not just the changed ones;
	// the message is sent within the same transaction as the writes.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void updateFirmaDetails(InvocationResult firmaDetails) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		getOrCreate(em, company, "firma_name").setValue(firmaDetails.extra("firma_name"));
		getOrCreate(em, company, "firma_cui").setValue(firmaDetails.extra("firma_cui"));
		getOrCreate(em, company, "firma_reg_com").setValue(firmaDetails.extra("firma_reg_com"));
		getOrCreate(em, company, "firma_cap_social").setValue(firmaDetails.extra("firma_cap_social"));
		getOrCreate(em, company, "firma_main_bank").setValue(firmaDetails.extra("firma_main_bank"));
		getOrCreate(em, company, "firma_main_bank_acc")
				.setValue(firmaDetails.extra("firma_main_bank_acc"));
		getOrCreate(em, company, "firma_secondary_bank")
				.setValue(firmaDetails.extra("firma_secondary_bank"));
		getOrCreate(em, company, "firma_secondary_bank_acc")
				.setValue(firmaDetails.extra("firma_secondary_bank_acc"));
		getOrCreate(em, company, "firma_address").setValue(firmaDetails.extra("firma_address"));
		getOrCreate(em, company, "firma_billing_address")
				.setValue(firmaDetails.extra("firma_billing_address"));
		getOrCreate(em, company, "firma_phone").setValue(firmaDetails.extra("firma_phone"));
		getOrCreate(em, company, "firma_email").setValue(firmaDetails.extra("firma_email"));
		getOrCreate(em, company, "firma_website").setValue(firmaDetails.extra("firma_website"));
		sendJMSMessage(company, "java:/jms/topic/generalTopic",
				ServerConstants.JMSMessageType.REFRESH, ImmutableMap.of(),
				"REFRESHALL_PERSISTED_PROPS");
	}

	// PermitAll lifts the class-level Super Administrator requirement for this read, so any caller
	// can list properties; the list itself is the base-class query for the logged user's selected
	// company.
	@Override
	@PermitAll
	public ImmutableList<PersistedProp> allPersistedProps() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		return super.allPersistedProps(company);
	}

	// Applies each property through updatePersistedProp as a plain call inside this bean, so all
	// writes share this method's transaction and the callee's annotations are not re-evaluated by
	// the container. Every property sends its own REFRESH message, so three properties produce
	// three messages. The updated entities are collected under 'persisted_prop_key'; an empty set
	// returns ok with an empty list.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult mergePersistedProps(ImmutableSet<PersistedProp> props) {
		return InvocationResult.ok(ImmutableMap.of("persisted_prop_key",
				props.stream()
					.map(prop -> updatePersistedProp(prop.getKey(), prop.getValue()))
					.collect(ListUtils.toImmutableList())));
	}

	// Sets the value on the selected company's property for key, created when missing, and returns
	// what setValue returns, which is used as the updated entity. A REFRESH message follows every
	// single call, so callers updating many keys at once trigger one refresh per key.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public PersistedProp updatePersistedProp(String key, String value) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		PersistedProp updatedProp = getOrCreate(em, company, key).setValue(value);
		sendJMSMessage(company, "java:/jms/topic/generalTopic",
				ServerConstants.JMSMessageType.REFRESH, ImmutableMap.of(),
				"REFRESHALL_PERSISTED_PROPS");
		return updatedProp;
	}

	// Loads the selected company's documents of one tipDoc whose total is null, dated from the
	// start of from up to the maximum representable time of to, so the whole last day is included.
	// The 60-second timeout bounds the query plus the in-memory sort. from and to must be non-null
	// because both are turned into time bounds.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@TransactionTimeout(value = 60, unit = TimeUnit.SECONDS)
	public ImmutableList<AccountingDocument> filteredOperationDocs(Document.TipDoc tipDoc, LocalDate from, LocalDate to,
			AccountingDocument.LoadBonuri loadType) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		CriteriaBuilder cb = em.getCriteriaBuilder();
	    CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
	    Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
	    Predicate predicate;
	    // loadType only changes the filter on the doc field: SI_BONURI keeps every kind,
	    // DOAR_BONURI keeps only 'BON DE CASA', and every other value excludes 'BON DE CASA'. All
	    // three branches repeat the same company, null-total, type and date conditions, so a
	    // change to one condition must be made in all three.
	    switch (loadType) {
		case SI_BONURI:
			// For users with hideUnofficialDocs only inContabilitate documents pass; otherwise an
			// always-true literal fills that slot so the cb.and argument list keeps the same
			// shape.
			predicate = cb.and(
					cb.equal(rootEntry.get("company"), company),
					cb.isNull(rootEntry.get("total")),
					cb.equal(rootEntry.get("tipDoc"), tipDoc),
					cb.greaterThanOrEqualTo(rootEntry.get("dataDoc"), from.atStartOfDay()),
					cb.lessThanOrEqualTo(rootEntry.get("dataDoc"), to.atTime(LocalDateUtils.POSTGRES_MAX_TIME)),
					user.isHideUnofficialDocs() ? cb.isTrue(rootEntry.get("inContabilitate")) : cb.isTrue(cb.literal(true)));
			break;
		case DOAR_BONURI:
			predicate = cb.and(
					cb.equal(rootEntry.get("company"), company),
					cb.isNull(rootEntry.get("total")),
					cb.equal(rootEntry.get("tipDoc"), tipDoc),
					cb.greaterThanOrEqualTo(rootEntry.get("dataDoc"), from.atStartOfDay()),
					cb.lessThanOrEqualTo(rootEntry.get("dataDoc"), to.atTime(LocalDateUtils.POSTGRES_MAX_TIME)),
					cb.equal(rootEntry.get("doc"), "BON DE CASA"),
					user.isHideUnofficialDocs() ? cb.isTrue(rootEntry.get("inContabilitate")) : cb.isTrue(cb.literal(true)));
			break;
		default:
			predicate = cb.and(
					cb.equal(rootEntry.get("company"), company),
					cb.isNull(rootEntry.get("total")),
					cb.equal(rootEntry.get("tipDoc"), tipDoc),
					cb.greaterThanOrEqualTo(rootEntry.get("dataDoc"), from.atStartOfDay()),
					cb.lessThanOrEqualTo(rootEntry.get("dataDoc"), to.atTime(LocalDateUtils.POSTGRES_MAX_TIME)),
					cb.notEqual(rootEntry.get("doc"), "BON DE CASA"),
					user.isHideUnofficialDocs() ? cb.isTrue(rootEntry.get("inContabilitate")) : cb.isTrue(cb.literal(true)));
			break;
	    }
	    CriteriaQuery<AccountingDocument> select = cq.select(rootEntry)
	    		.where(predicate);
	    TypedQuery<AccountingDocument> query = em.createQuery(select);
	    // The query has no ORDER BY; results are sorted in memory by dataDoc, newest first, before
	    // being copied into an immutable list.
	    return query.getResultStream()
			 .sorted(Comparator.comparing(Document::getDataDoc).reversed())
			 .collect(ListUtils.toImmutableList());
	}

	// Returns the next document number from nextDocNr for doc and tipDoc in a gestiune, the user's
	// selected one when gestiuneId is null. Sales receipts ('BON DE CASA' with VANZARE) and any
	// 'PROCES VERBAL', both compared without case, are numbered within today only, from its start
	// to the maximum time of day; every other kind searches the whole range from POSTGRES_MIN to
	// POSTGRES_MAX.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public long autoNumber(Document.TipDoc tipDoc, String doc, Integer gestiuneId) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		boolean takeTodayDate = ("BON DE CASA".equalsIgnoreCase(doc) && Document.TipDoc.VANZARE.equals(tipDoc)) ||
				"PROCES VERBAL".equalsIgnoreCase(doc);
		return Long.valueOf(nextDocNr(company, doc,
				gestiuneId == null ? loginBean.loggedUser().getSelectedGestiune() : em.find(Gestiune.class, gestiuneId),
				takeTodayDate ? LocalDate.now().atStartOfDay() : LocalDateUtils.POSTGRES_MIN,
				takeTodayDate ? LocalDate.now().atTime(LocalDateUtils.POSTGRES_MAX_TIME) : LocalDateUtils.POSTGRES_MAX,
				tipDoc));
	}

	// Finds the first free number after a run of numeric values of field in the selected company's
	// rows of the table named by the entity's simple class name, and returns it; with no all-digit
	// values at all it returns 1. Only values matching '^[0-9]+$' take part, so '12A' or ' 12' are
	// ignored. The table name comes from the class and the company id is written into the SQL text
	// as a number.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public long firstFreeNumber(Class<? extends Serializable> entity, String field) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		String tablename = entity.getSimpleName();
		// field is spliced into the SQL text because a column name cannot be bound as a query
		// parameter; requireSqlIdentifier stops the call with an exception unless field starts
		// with a letter or underscore and holds only letters, digits and underscores.
		requireSqlIdentifier(field);
		StringBuilder sb = new StringBuilder();
		// Example: stored values 1, 2, 3 and 5 leave two candidates, 3 (since 4 is unused) and 5
		// (since 6 is unused); ORDER BY plus LIMIT 1 keeps 3, so 4 is returned. Values 7 and 8
		// return 9, because only successors of existing values are candidates and gaps below the
		// smallest value are never found.
		sb.append("SELECT CAST(e." + field + " AS bigint) + 1 FROM " + tablename + " e")
		.append(PresentationUtils.NEWLINE)
		.append("WHERE e." + field + " ~ '^[0-9]+$' AND e.company_id = " + company.getId() + " AND NOT EXISTS")
		.append(PresentationUtils.NEWLINE)
		.append("(SELECT * FROM " + tablename + " se WHERE se.company_id = " + company.getId() + " AND se." + field + " ~ '^[0-9]+$' AND " +
				"CAST(e."+ field + " AS bigint)+1 = CAST(se." + field + " AS bigint))")
		.append(PresentationUtils.NEWLINE)
		.append("ORDER BY CAST(e." + field + " AS bigint)")
		.append(PresentationUtils.NEWLINE)
		.append("LIMIT 1");
		Query query = em.createNativeQuery(sb.toString());
		// The single column is read as the result object and unboxed to long; orElse(1L) supplies
		// 1 when the query returns no row.
		return (long) query.getResultStream()
				.findFirst()
				.orElse(1L);
	}

	// Throws IllegalArgumentException for a null or empty name, one starting with a digit, or one
	// containing any character other than a letter, digit or underscore. 'nr_doc' and '_x1' pass,
	// while '1nr', 'nr doc' and 'nr-doc' fail. Character.isLetterOrDigit accepts Unicode letters
	// and digits, not only ASCII ones.
	private static void requireSqlIdentifier(String identifier) {
		if (identifier == null || identifier.isEmpty() || Character.isDigit(identifier.charAt(0))
				|| !identifier.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_'))
			throw new IllegalArgumentException("Invalid column name: " + identifier);
	}

	// Lists the selected company's audit events created between the start of from and the maximum
	// time of to, newest first. Each nullable filter adds its JPQL clause here and binds its
	// parameter further down under the same condition, so both blocks must stay in step: a clause
	// without its parameter, or a parameter without its clause, makes the query fail. The 'audit'
	// role is enough, and NOT_SUPPORTED runs the read without a transaction.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
	@RolesAllowed({ "audit" })
	public ImmutableList<AuditEvent> auditEvents(AuditEvent.AuditEventType type, Integer userId,
			Integer gestiuneId, LocalDate from, LocalDate to, String descriere) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		StringBuilder sb = new StringBuilder();
		// The constructor expression builds AuditEvent objects from selected columns; user and
		// gestiune are left-joined, so events with no user or no gestiune are still listed when
		// those filters are absent.
		sb.append("SELECT new AuditEvent(e.id, e.description, e.type, user, gestiune, e.creationTime) FROM AuditEvent e")
		.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN e.user user")
		.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN e.gestiune gestiune")
		.append(PresentationUtils.NEWLINE);
		sb.append("WHERE e.creationTime >= :qStart")
		.append(PresentationUtils.NEWLINE);
		sb.append("AND e.creationTime <= :qEnd")
		.append(PresentationUtils.NEWLINE);
		sb.append("AND e.company = :qCompany")
		.append(PresentationUtils.NEWLINE);
		// type, userId and gestiuneId are compared by equality; null means no restriction on that
		// field.
		if (type != null) {
			sb.append("AND e.type = :qType")
			.append(PresentationUtils.NEWLINE);
		}
		if (userId != null) {
			sb.append("AND user.id = :qUserId")
			.append(PresentationUtils.NEWLINE);
		}
		if (gestiuneId != null) {
			sb.append("AND gestiune.id = :qGestiuneId")
			.append(PresentationUtils.NEWLINE);
		}
		// descriere matches as a case-insensitive substring: '  Stoc ' is trimmed and lower-cased
		// into '%stoc%' when bound below, and LOWER on the column makes the comparison case-blind
		// on both sides.
		if (!StringUtils.isEmpty(descriere)) {
			sb.append("AND LOWER(e.description) LIKE :qDescription")
			.append(PresentationUtils.NEWLINE);
		}
		sb.append("ORDER BY e.creationTime DESC")
		.append(PresentationUtils.NEWLINE);
		TypedQuery<AuditEvent> query = em.createQuery(sb.toString(), AuditEvent.class);
		query.setParameter("qStart", from.atStartOfDay());
		query.setParameter("qEnd", to.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
		query.setParameter("qCompany", company);
		if (type != null) {
			query.setParameter("qType", type);
		}
		if (userId != null) {
			query.setParameter("qUserId", userId);
		}
		if (gestiuneId != null) {
			query.setParameter("qGestiuneId", gestiuneId);
		}
		if (!StringUtils.isEmpty(descriere)) {
			query.setParameter("qDescription", "%" + descriere.trim().toLowerCase() + "%");
		}
		// The stream is fully consumed into an immutable list before returning.
		return query.getResultStream().collect(ListUtils.toImmutableList());
	}

	// Searches the selected company's lines of one tipOp by document date and by reception date,
	// plus optional filters where null or empty means no restriction. from, to, fromRec and toRec
	// must all be non-null, as each becomes a time bound. A line without a document never matches,
	// because the date conditions compare accDoc fields and a left-joined null fails them. Users
	// with hideUnofficialDocs see only rpz lines. The five-minute timeout covers large ranges.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@TransactionTimeout(value = 5, unit = TimeUnit.MINUTES)
	public ImmutableList<Operatiune> filteredOperations(Operatiune.TipOp tipOp, String category, LocalDate from, LocalDate to,
			ImmutableSet<String> docs, String nrDoc, Partner partner, String barcode, String name,
			Gestiune gestiuneOp, Gestiune gestiuneDoc, User user, int maxRows, LocalDate fromRec,
			LocalDate toRec) {
		User loggedUser = loginBean.loggedUser();
		Company company = loggedUser.getSelectedCompany();
		StringBuilder sb = new StringBuilder();
		// The constructor expression builds new Operatiune objects from selected fields and
		// left-joined entities instead of loading lines as managed entities, so changes to the
		// returned lines are not written back.
		sb.append("SELECT new Operatiune(company, op.id, gestiune, accDoc, op.tipOp, op.barcode, op.name,\r\n"
				+ "op.uom, op.categorie, op.rpz, op.cantitate, op.pretUnitarAchizitieFaraTVA,\r\n"
				+ "op.valoareAchizitieFaraTVA, op.valoareAchizitieTVA, op.pretVanzareUnitarCuTVA,\r\n"
				+ "op.valoareVanzareFaraTVA, op.valoareVanzareTVA, operator, op.dataOp,\r\n"
				+ "op.idx, childOp, ownerOp, op.verificat, op.shouldVerify) FROM Operatiune op")
		  .append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN op.gestiune gestiune")
		.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN op.accDoc accDoc")
		.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN op.operator operator")
		.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN op.childOp childOp")
		.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN op.ownerOp ownerOp")
		.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN op.company company")
		.append(PresentationUtils.NEWLINE);
		// gestiuneDoc is the document's gestiune while gestiune is the line's own; the two
		// optional filters below compare against these two different joins.
		sb.append("LEFT JOIN accDoc.gestiune gestiuneDoc")
		.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN accDoc.partner partner WHERE")
		.append(PresentationUtils.NEWLINE);
		sb.append("op.tipOp = :qTipOp")
		.append(PresentationUtils.NEWLINE);
		sb.append("AND accDoc.dataDoc >= :qStart")
		.append(PresentationUtils.NEWLINE);
		sb.append("AND accDoc.dataDoc <= :qEnd")
		.append(PresentationUtils.NEWLINE);
		sb.append("AND accDoc.dataReceptie >= :qStartRec")
		.append(PresentationUtils.NEWLINE);
		sb.append("AND accDoc.dataReceptie <= :qEndRec")
		.append(PresentationUtils.NEWLINE);
		sb.append("AND op.company = :qCompany")
		.append(PresentationUtils.NEWLINE);
		// category, nrDoc and barcode are compared exactly, with case preserved; only the name
		// words below are matched case-insensitively.
		if (!StringUtils.isEmpty(category)) {
			sb.append("AND op.categorie = :qCategory")
			.append(PresentationUtils.NEWLINE);
		}
		// docs is bound as a collection for IN; the emptiness check keeps an empty IN list out of
		// the query.
		if (docs != null && !docs.isEmpty()) {
			sb.append("AND accDoc.doc IN :qDocs")
			.append(PresentationUtils.NEWLINE);
		}
		if (!StringUtils.isEmpty(nrDoc)) {
			sb.append("AND accDoc.nrDoc = :qNrDoc")
			.append(PresentationUtils.NEWLINE);
		}
		if (partner != null) {
			sb.append("AND partner = :qPartner")
			.append(PresentationUtils.NEWLINE);
		}
		if (!StringUtils.isEmpty(barcode)) {
			sb.append("AND op.barcode = :qBarcode")
			.append(PresentationUtils.NEWLINE);
		}
		if (gestiuneOp != null) {
			sb.append("AND gestiune = :qGestiune")
			.append(PresentationUtils.NEWLINE);
		}
		if (gestiuneDoc != null) {
			sb.append("AND gestiuneDoc = :qGestiuneDoc")
			.append(PresentationUtils.NEWLINE);
		}
		if (user != null) {
			sb.append("AND operator = :qOperator")
			.append(PresentationUtils.NEWLINE);
		}
		// rpz is required only for users who hide unofficial documents; others get lines of both
		// kinds.
		if (loggedUser.isHideUnofficialDocs()) {
			sb.append("AND op.rpz IS TRUE")
			.append(PresentationUtils.NEWLINE);
		}
		// words stays empty when name is blank, so the binding loop below binds nothing; otherwise
		// it holds the lower-cased pieces of name split on single spaces, each trimmed again when
		// used.
		ImmutableList<String> words = ImmutableList.of();
		if (!StringUtils.isEmpty(name)) {
			words = ImmutableList.copyOf(name.toLowerCase().split(" "));
			final ImmutableList<String> nameWords = words;
			// each word is bound as a parameter; a leading '-' excludes the word
			String wordClauses = IntStream.range(0, nameWords.size())
					.mapToObj(i -> {
						String word = nameWords.get(i).trim();
						if (word.startsWith("-")) {
							return "LOWER(op.name) NOT LIKE :qWord" + i;
						}
						return "LOWER(op.name) LIKE :qWord" + i;
					}).collect(Collectors.joining(" AND "));
			// Example: 'Cafea -Boabe' produces '(LOWER(op.name) LIKE :qWord0 AND LOWER(op.name)
			// NOT LIKE :qWord1)', bound below to '%cafea%' and '%boabe%'.
			sb.append("AND (")
			  .append(wordClauses)
			  .append(")")
			  .append(PresentationUtils.NEWLINE);
		}
		TypedQuery<Operatiune> query = em.createQuery(sb.toString(), Operatiune.class);
		query.setParameter("qTipOp", tipOp);
		query.setParameter("qStart", from.atStartOfDay());
		query.setParameter("qEnd", to.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
		query.setParameter("qStartRec", fromRec.atStartOfDay());
		query.setParameter("qEndRec", toRec.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
		query.setParameter("qCompany", company);
		if (!StringUtils.isEmpty(category)) {
			query.setParameter("qCategory", category);
		}
		if (docs != null && !docs.isEmpty()) {
			query.setParameter("qDocs", docs);
		}
		if (!StringUtils.isEmpty(nrDoc)) {
			query.setParameter("qNrDoc", nrDoc);
		}
		if (partner != null) {
			query.setParameter("qPartner", partner);
		}
		if (!StringUtils.isEmpty(barcode)) {
			query.setParameter("qBarcode", barcode);
		}
		if (gestiuneOp != null) {
			query.setParameter("qGestiune", gestiuneOp);
		}
		if (gestiuneDoc != null) {
			query.setParameter("qGestiuneDoc", gestiuneDoc);
		}
		if (user != null) {
			query.setParameter("qOperator", user);
		}
		// This loop must use the same indices and the same trim and leading '-' handling as the
		// clause builder above, or some :qWordN name would be left unbound and the query would
		// fail.
		for (int i = 0; i < words.size(); i++) {
			String word = words.get(i).trim();
			query.setParameter("qWord" + i, "%" + (word.startsWith("-") ? word.substring(1) : word) + "%");
		}
		// setMaxResults caps the rows the database returns, and the in-memory sort by document
		// date, oldest first, applies to those rows only.
		return query.setMaxResults(maxRows)
				.getResultStream()
				.sorted(Comparator.comparing(op -> op.getAccDoc().getDataDoc()))
				.collect(ListUtils.toImmutableList());
	}



    // Passes the logged user, the selected company and every filter unchanged to the base-class
    // filteredDocuments. The register methods further down call this with fixed load options and
    // cast each result to AccountingDocument.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value = 5, unit = TimeUnit.MINUTES)
    public ImmutableList<Document> filteredDocuments(Integer gestiuneId, Long partnerId, Document.TipDoc tipDoc,
            LocalDate from, LocalDate to, AccountingDocument.RPZLoad rpzLoad, AccountingDocument.CasaLoad casaLoad,
            AccountingDocument.BancaLoad bancaLoad, Integer contBancarId,
            AccountingDocument.DocumentTypesLoad documentTypes, AccountingDocument.CoveredDocsLoad coveredLoad,
            Boolean shouldTransport, Integer userId, AccountingDocument.ContaLoad contaLoad, LocalDate transportFrom,
            LocalDate transportTo) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        return super.filteredDocuments(user, company, gestiuneId, partnerId, tipDoc, from, to, rpzLoad,
                casaLoad, bancaLoad, contBancarId, documentTypes, coveredLoad, shouldTransport, userId,
                contaLoad, transportFrom, transportTo);
    }

    // Applies mergeOperation to each line through a plain call inside one transaction. Because
    // mergeOperation throws rather than returning canceled, one missing, foreign or locked line
    // stops the stream and, as an unchecked exception, rolls back the lines already merged.
    // Results go under 'operations_key'.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult mergeOperations(ImmutableSet<Operatiune> operations) {
        return InvocationResult.ok(ImmutableMap.of(
                "operations_key", operations.stream()
                        .map(this::mergeOperation)
                        .collect(ListUtils.toImmutableList())
        ));
    }

    // Copies the editable fields of a detached line onto its stored row and returns the managed
    // row. It throws IllegalArgumentException for an unknown id or a line of another company, and
    // UnsupportedOperationException when the owning document is not editable. op.getId() must be
    // non-null because em.find rejects a null key.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Operatiune mergeOperation(Operatiune op) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        Operatiune dbOp = em.find(Operatiune.class, op.getId());
        if (dbOp == null) {
            throw new IllegalArgumentException("(MO219) Operatiunea cu idx " + op.getId() + " nu a fost gasita!");
        }
        if (!Objects.equals(dbOp.getCompany(), company)) {
            throw new IllegalArgumentException("(MO633) Operatiunea cu idx " + op.getId() + " apartine de alta companie decat cea selectata!");
        }
        // dbOp.getAccDoc() is dereferenced directly, so this path expects every stored line to
        // have a document.
        if (dbOp.getAccDoc().isNotEditable()) {
            throw new UnsupportedOperationException("ACC_DOC_NE01 - Documentul nu mai este editabil!");
        }
        // The audit event is built while dbOp still holds its old values, so it can record the
        // difference from op; moving it below the setters would compare the new values with
        // themselves.
        persistAuditEvent(AuditEvent.modifiedOperation(user, dbOp, op));
        dbOp.setName(op.getName());
        dbOp.setRpz(op.isRpz());
        // Quantity is copied only for lines for which Product.shouldModifyStoc returns false; for
        // the others the stored cantitate stays as it is, whatever the incoming value.
        if (!Product.shouldModifyStoc(op)) {
            dbOp.setCantitate(op.getCantitate());
        }
        dbOp.setPretUnitarAchizitieFaraTVA(op.getPretUnitarAchizitieFaraTVA());
        dbOp.setValoareAchizitieFaraTVA(op.getValoareAchizitieFaraTVA());
        dbOp.setValoareAchizitieTVA(op.getValoareAchizitieTVA());
        dbOp.setPretVanzareUnitarCuTVA(op.getPretVanzareUnitarCuTVA());
        dbOp.setValoareVanzareFaraTVA(op.getValoareVanzareFaraTVA());
        dbOp.setValoareVanzareTVA(op.getValoareVanzareTVA());
        dbOp.setShouldVerify(op.isShouldVerify());

        // Returning dbOp gives the caller the managed entity, whose changes are flushed when the
        // transaction commits.
        return dbOp;
    }

    // Adds a new line and files it under a document found or created from the header fields
    // through modifyOperationAntet. The line is persisted first so it has an id, because
    // modifyOperationAntet looks lines up by id; if that call cancels, the line is removed again.
    // On success the method may create the paired transfer line, updates the product with the same
    // barcode, applies discounts to sales, sets the due date of official purchases and checks the
    // partner.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(60)
    public InvocationResult addOperationToUnpersistedDoc(Document.TipDoc tipDoc, String doc,
            String nrDoc, LocalDate dataDoc, String nrRec, LocalDate dataRec, Long partnerId,
            boolean rpz, Operatiune unpersistedOp, Integer otherTransferGestId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // otherTransferGest stays null when no id is given or the id finds nothing;
        // createOtherTransferLine receives it in either case.
        Gestiune otherTransferGest = otherTransferGestId != null ? em.find(Gestiune.class, otherTransferGestId) : null;

        // verify barcode
        if (StringUtils.isEmpty(unpersistedOp.getBarcode())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("MOA_PO212").description("Trebuie sa introduceti un cod!"));
        }
        // A line that already has an id is refused, since persisting it again here would duplicate
        // or clash with a stored row.
        if (unpersistedOp.getId() != null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("MOA_PO215").description("Operatiunea trebuie sa nu fie deja salvata!"));
        }

        // Company and operator are overwritten with the caller's values whatever the client sent.
        unpersistedOp.setCompany(company);
        unpersistedOp.setOperator(user);
        // An outgoing line with no unit acquisition price, or one equal to zero, takes its values
        // from updateOpBasedOnProductRecipe before being persisted.
        if ((unpersistedOp.getPretUnitarAchizitieFaraTVA() == null || NumberUtils.equal(unpersistedOp.getPretUnitarAchizitieFaraTVA(), BigDecimal.ZERO))
                && Operatiune.TipOp.IESIRE.equals(unpersistedOp.getTipOp())) {
            updateOpBasedOnProductRecipe(null, unpersistedOp);
        }
        em.persist(unpersistedOp);

        InvocationResult result = modifyOperationAntet(tipDoc, doc, nrDoc, dataDoc, nrRec, dataRec,
                partnerId, rpz, ImmutableSet.of(unpersistedOp.getId()));
        if (result.statusOk()) {
            // Runs only after the header change succeeded, so no transfer line is made for a line
            // that is about to be removed.
            createOtherTransferLine(unpersistedOp, otherTransferGest);
            AccountingDocument ownerDoc = result.extra("accounting_doc_key");
            TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
            query.setParameter("qBarcode", unpersistedOp.getBarcode());
            query.setParameter("qCompany", unpersistedOp.getCompany());
            // Only the first product of the company with the line's barcode is used; with none,
            // the product steps are skipped but the line is kept.
            query.getResultStream()
                    .findFirst()
                    .ifPresent(p -> {
                        // Order inside the block: waiting orders are checked first, then product
                        // fields are updated from the line, then, for sales documents, a discount
                        // is added; a canceled discount is only logged.
                        checkWaitOrders(user, company, unpersistedOp, p);

                        // update product fields
                        updateProductFields(unpersistedOp, p);

                        // vanzari - adauga reducere
                        if (Document.TipDoc.VANZARE.equals(ownerDoc.getTipDoc())) {
                            InvocationResult reducereResult = addReducere(ownerDoc, p, unpersistedOp, true);
                            if (reducereResult.statusCanceled()) {
                                log.error("addOperationToUnpersistedDoc reducereResult: " + reducereResult.toTextDescriptionWithCode());
                            }
                        }
                    });

            // Official purchases get a due date equal to the document date plus the partner's
            // payment term in days, or plus 0 days when there is no partner: a term of 30 puts the
            // due date 30 days after dataDoc.
            if (ownerDoc.isOfficialDoc() && Document.TipDoc.CUMPARARE.equals(ownerDoc.getTipDoc())) {
                ownerDoc.setScadenta(ownerDoc.getDataDoc_toLocalDate().plusDays(
                        Optional.ofNullable(ownerDoc.getPartner()).map(Partner::getTermenPlata).orElse(0))
                );
            }
            if (ownerDoc.isOfficialDoc()) {
                verifyPartner(ownerDoc.getPartner());
            }
        } else {
            // Undoes the persist above when the header change was canceled, so no orphan line is
            // committed.
            em.remove(unpersistedOp);
        }

        return result;
    }

    // Moves the lines in opIds under the document with the given header, creating it when no match
    // exists. A match needs the same company, a null total, the same tipDoc, the same doc, nrDoc
    // and nrReceptie compared in upper case, the same partner and a dataDoc on the same calendar
    // day. Every check runs before any change except the paid-document check inside the loop,
    // which has to mark the transaction for rollback because earlier lines were already moved.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult modifyOperationAntet(Document.TipDoc tipDoc, String doc, String nrDoc,
            LocalDate dataDoc, String nrRec, LocalDate dataRec, Long partnerId, boolean rpz,
            ImmutableSet<Long> opIds) {
        if (partnerId == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("MOA212").description("Selectati un partener!"));
        }

        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // partnerId is looked up without a company comparison; the found partner becomes part of
        // the header match below.
        Partner partner = em.find(Partner.class, partnerId);
        if (partner == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("MOA218").description("Partenerul nu a fost gasit!"));
        }

        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        Predicate predicate = cb.and(
                cb.equal(rootEntry.get("company"), company),
                cb.isNull(rootEntry.get("total")),
                cb.equal(rootEntry.get("tipDoc"), tipDoc),
                cb.equal(cb.upper(rootEntry.get("doc")), PresentationUtils.safeString(doc, String::toUpperCase)),
                cb.equal(cb.upper(rootEntry.get("nrDoc")), PresentationUtils.safeString(nrDoc, String::toUpperCase)),
                cb.equal(cb.upper(rootEntry.get("nrReceptie")), PresentationUtils.safeString(nrRec, String::toUpperCase)),
                cb.equal(rootEntry.get("partner"), partner),
                cb.greaterThanOrEqualTo(rootEntry.get("dataDoc"), dataDoc.atStartOfDay()),
                cb.lessThanOrEqualTo(rootEntry.get("dataDoc"), dataDoc.atTime(LocalDateUtils.POSTGRES_MAX_TIME))
        );
        CriteriaQuery<AccountingDocument> select = cq.select(rootEntry).where(predicate);
        TypedQuery<AccountingDocument> query = em.createQuery(select);
        // When several documents match the header, the first one the query returns is used.
        AccountingDocument ownerDoc = query.getResultStream().findFirst().orElse(null);
        // A matching document that is no longer editable cancels, instead of a second document
        // being created with the same header.
        if (ownerDoc != null && ownerDoc.isNotEditable()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("ACC_DOC_NE01").description("Documentul la care doriti sa adaugati liniile nu mai este editabil!"));
        }
        // An id that is not found, e.g. a line deleted meanwhile, cancels the request.
        if (opIds.stream().anyMatch(opId -> em.find(Operatiune.class, opId) == null)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("MOA630").description("Liniile la care doriti sa modificati antetul nu mai exista!"));
        }
        // Each id is looked up a second time; the check above has already made sure none is
        // missing, so the set holds only found lines.
        ImmutableSet<Operatiune> operations = opIds.stream()
                .map(opId -> em.find(Operatiune.class, opId))
                .collect(ListUtils.toImmutableSet());
        // A line still filed under a locked document cannot be moved out of it.
        if (operations.stream().filter(op -> op.getAccDoc() != null && op.getAccDoc().isNotEditable()).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("ACC_DOC_NE01").description("Liniile la care doriti sa modificati antetul apartin de un document care nu mai este editabil!"));
        }
        if (operations.stream().filter(op -> !Objects.equals(op.getCompany(), company)).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("MOA633").description("Liniile la care doriti sa modificati antetul apartin de alta companie decat cea selectata!"));
        }
        // A new document gets the automatic name '#' plus the lower-case tipDoc text, such as
        // '#vanzare' for VANZARE; mergeAccDoc never replaces a name starting with '#'.
        if (ownerDoc == null) {
            ownerDoc = new AccountingDocument();
            ownerDoc.setCompany(company);
            ownerDoc.setName("#" + tipDoc.toString().toLowerCase());
            ownerDoc.setTipDoc(tipDoc);
            ownerDoc.setOperator(user);
            // The new document's gestiune is the first non-null gestiune among the lines' current
            // documents, or the user's selected gestiune when none has one.
            ownerDoc.setGestiune(operations.stream()
                    .map(Operatiune::getAccDoc)
                    .filter(Objects::nonNull)
                    .map(AccountingDocument::getGestiune)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(user.getSelectedGestiune()));
            ownerDoc.setDoc(PresentationUtils.safeString(doc, String::toUpperCase));
            // inContabilitate starts equal to isOfficialDoc of the new document, read after doc
            // has been set.
            ownerDoc.setInContabilitate(ownerDoc.isOfficialDoc());

            em.persist(ownerDoc);
        }
        // modifica antetul documentului
        ownerDoc.setDoc(PresentationUtils.safeString(doc, String::toUpperCase));
        // The header is rewritten even on a found document, so doc, numbers, partner and rpz end
        // up exactly as passed.
        ownerDoc.setNrDoc(nrDoc);
        // Both dates keep the given day but take the current time of day, so the stored time
        // reflects when the call ran, not midnight.
        ownerDoc.setDataDoc(dataDoc.atTime(LocalTime.now()));
        ownerDoc.setNrReceptie(nrRec);
        ownerDoc.setDataReceptie(dataRec.atTime(LocalTime.now()));
        ownerDoc.setPartner(partner);
        ownerDoc.setRpz(rpz);

        // modifica antetul liniilor de operatiune in functie de antetul documentului general
        for (Operatiune operatiune : operations) {
            AccountingDocument oldDoc = operatiune.getAccDoc();
            // The audit gestiune is the old document's, or the target's for a line that had no
            // document.
            persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.MODIFY_OPERATION_ANTET, user,
                    oldDoc == null ? ownerDoc.getGestiune() : oldDoc.getGestiune(),
                    "MODIFICA ANTET PENTRU ->>> " + PresentationUtils.NEWLINE + operatiune.namestamp() + PresentationUtils.NEWLINE +
                            " CU ->>> " + PresentationUtils.NEWLINE + ownerDoc.namestamp()
            ));
            // A line is rpz only when the header is rpz and the line's category is 'MARFA',
            // compared without case; other categories are always stored as not rpz.
            operatiune.setRpz(rpz && "MARFA".equalsIgnoreCase(operatiune.getCategorie()));
            transferSchedule(oldDoc, ownerDoc);
            operatiune.setAccDoc(ownerDoc);

            // The line leaves its previous document; a previous document other than the target
            // that is left with no lines is deleted, unless other documents pay it.
            if (oldDoc != null) {
                oldDoc.getOperatiuni().remove(operatiune);
                if (!oldDoc.equals(ownerDoc) && oldDoc.getOperatiuni().isEmpty()) {
                    if (!oldDoc.getPaidBy().isEmpty()) {
                        // setRollbackOnly undoes the lines already moved in earlier iterations and
                        // the new document; returning canceled alone would let those changes
                        // commit.
                        ctx.setRollbackOnly();
                        return InvocationResult.canceled(InvocationResult.Problem.code("MOAREF01")
                                .description("Documentul" + PresentationUtils.NEWLINE + oldDoc.displayName() + PresentationUtils.NEWLINE +
                                        "este referentiat de" + PresentationUtils.NEWLINE +
                                        oldDoc.getPaidBy().stream()
                                                .map(AccountingDocumentMapping::getPays)
                                                .map(AccountingDocument::displayName)
                                                .collect(Collectors.joining(PresentationUtils.NEWLINE))
                                ));
                    }
                    em.remove(oldDoc);
                }
            }
        }
        // The target's collection receives all lines once, after the loop, keeping the in-memory
        // document in step with the lines' new accDoc.
        ownerDoc.getOperatiuni().addAll(operations);

        return InvocationResult.ok(ImmutableMap.of(
                "accounting_doc_key", ownerDoc
        ));
    }

    // Adds a new line to an existing document by id. Barcode, existence, company and editability
    // are checked in that order before anything changes. The line then takes the company, the
    // operator, rpz from the document when its category is 'MARFA', and shouldVerify from the
    // document's shouldTransport flag; after persisting and linking, the transfer-line, product
    // and sales-discount steps mirror addOperationToUnpersistedDoc.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(60)
    public InvocationResult addOperationToDoc(long docId, Operatiune op, Integer otherTransferGestId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // The document is looked up before the barcode check but only tested after it, so an empty
        // barcode cancels first even for an unknown document.
        AccountingDocument doc = em.find(AccountingDocument.class, docId);
        Gestiune otherTransferGest = otherTransferGestId != null ? em.find(Gestiune.class, otherTransferGestId) : null;

        // verify barcode
        if (StringUtils.isEmpty(op.getBarcode())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("AOTD299").description("Trebuie sa introduceti un cod!"));
        }
        // verify if the document exists
        if (doc == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("AOTD302").description("Documentul " + docId + " nu a fost gasit!"));
        }
        // verify if the document has the same company
        if (!Objects.equals(doc.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("AOTD715")
                    .description(MessageFormat.format("Compania documentului este {0}, iar compania selectata {1}!",
                            PresentationUtils.safeString(doc.getCompany(), Company::displayName),
                            PresentationUtils.safeString(company, Company::displayName))));
        }
        if (doc.isNotEditable()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("ACC_DOC_NE01").description("Documentul la care doriti sa adaugati linia nu mai este editabil!"));
        }

        op.setCompany(company);
        op.setRpz(doc.isRpz() && "MARFA".equalsIgnoreCase(op.getCategorie()));
        op.setOperator(user);
        op.setShouldVerify(doc.isShouldTransport());
        // An outgoing line with no or zero unit acquisition price is filled from
        // updateOpBasedOnProductRecipe before persist, as in the other add method.
        if ((op.getPretUnitarAchizitieFaraTVA() == null || NumberUtils.equal(op.getPretUnitarAchizitieFaraTVA(), BigDecimal.ZERO))
                && Operatiune.TipOp.IESIRE.equals(op.getTipOp())) {
            updateOpBasedOnProductRecipe(null, op);
        }
        em.persist(op);
        // Both sides of the relation are set so the in-memory document lists the new line within
        // this transaction.
        op.setAccDoc(doc);
        doc.getOperatiuni().add(op);

        createOtherTransferLine(op, otherTransferGest);

        TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
        query.setParameter("qBarcode", op.getBarcode());
        query.setParameter("qCompany", op.getCompany());
        query.getResultStream()
                .findFirst()
                .ifPresent(p -> {
                    checkWaitOrders(user, company, op, p);

                    // update product fields
                    updateProductFields(op, p);

                    // vanzari - adauga reducere
                    if (Document.TipDoc.VANZARE.equals(doc.getTipDoc())) {
                        InvocationResult reducereResult = addReducere(doc, p, op, true);
                        if (reducereResult.statusCanceled()) {
                            log.error("addOperationToDoc reducereResult: " + reducereResult.toTextDescriptionWithCode());
                        }
                    }
                });

        return InvocationResult.ok(ImmutableMap.of(
                "accounting_doc_key", doc
        ));
    }

    // Also open to sales_agent; returns the base-class list of gestiuni for the selected company.
    @RolesAllowed({"Super Administrator", "sales_agent"})
    @Override
    public ImmutableList<Gestiune> allGestiuni() {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        return super.allGestiuni(company);
    }

    // Lets a Super Administrator read the gestiuni of a company other than the selected one,
    // provided the user holds some role in it; a null id falls back to the selected company. This
    // is the one overload here taking a company from the caller.
    @Override
    @RolesAllowed({"Super Administrator"})
    public ImmutableList<Gestiune> allGestiuni(Integer companyId) {
        if (companyId == null) {
            // A plain call to the overload above, so its RolesAllowed is not checked again by the
            // container.
            return allGestiuni();
        }
        User user = loginBean.loggedUser();
        Company company = em.find(Company.class, companyId);
        // A company in which the user has no role at all throws instead of returning an empty
        // list.
        if (!user.hasAnyRoleInCompany(company)) {
            throw new IllegalArgumentException("Nu aveti nicio permisiune in compania: " + PresentationUtils.safeString(company, Company::displayName));
        }
        return super.allGestiuni(company);
    }


    // Creates a gestiune for the selected company plus one stock mapping per product of that
    // company, so every existing product gets a stock row in the new gestiune. Name and short name
    // are required, and a clash on either, ignoring case and surrounding spaces, cancels before
    // anything is written.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult persistGestiune(String name, String importName) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(name)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PGN491").description("Numele gestiunii este obligatoriu!"));
        }
        if (StringUtils.isEmpty(importName)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PGN492").description("Numele scurt este obligatoriu!"));
        }
        Query query = em.createQuery("SELECT g.id FROM Gestiune g WHERE (trim(lower(g.name)) = trim(lower(:qName)) OR trim(lower(g.importName)) = trim(lower(:qImportName))) AND g.company = :qCompany");
        query.setParameter("qName", name);
        query.setParameter("qImportName", importName);
        query.setParameter("qCompany", company);
        if (query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PGN499").description("Gestiunea deja exista!"));
        }

        var productsSb = new StringBuilder();
        productsSb.append("SELECT p FROM Product p").append(PresentationUtils.NEWLINE)
                .append("WHERE p.company = :qCompany").append(PresentationUtils.NEWLINE);
        // All products of the company are loaded before the gestiune is created; for a company
        // with many products this means one mapping insert each.
        ImmutableList<Product> allProducts = em.createQuery(productsSb.toString(), Product.class)
                .setParameter("qCompany", company)
                .getResultStream()
                .collect(ListUtils.toImmutableList())
                ;

        Gestiune gestiune = new Gestiune();
        gestiune.setCompany(company);
        gestiune.setName(name);
        gestiune.setImportName(importName);
        // The gestiune is persisted before the mappings because each mapping id is built from
        // gestiune.getId().
        em.persist(gestiune);

        allProducts.forEach(p -> {
            ProductGestiuneMapping stoc = new ProductGestiuneMapping();
            stoc.setProduct(p);
            stoc.setGestiune(gestiune);
            stoc.setId(new ProductGestiuneMappingId(p.getId(), gestiune.getId()));
            em.persist(stoc);
            // The mapping is also added to the product's collection so the in-memory product lists
            // its new stock row.
            p.getStocuri().add(stoc);
        });

        return InvocationResult.ok(ImmutableMap.of("gestiune_key", gestiune));
    }

    // Renames a gestiune of the selected company. Only the name is checked for duplicates;
    // importName is written without a uniqueness check, unlike in persistGestiune, which checks
    // both.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult updateGestiune(int id, String name, String importName) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(name)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UGN491").description("Numele gestiunii este obligatoriu!"));
        }
        if (StringUtils.isEmpty(importName)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UGN492").description("Numele scurt este obligatoriu!"));
        }

        Gestiune gestiune = em.find(Gestiune.class, id);
        if (gestiune == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UGN791").description("Gestiunea cu id " + id + " nu a fost gasita!"));
        }
        if (!Objects.equals(gestiune.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UGN794").description(MessageFormat.format("Compania gestiunii este {0}, iar compania selectata {1}!", PresentationUtils.safeString(gestiune.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }
        Query query = em.createQuery("SELECT g.id FROM Gestiune g WHERE trim(lower(g.name)) = trim(lower(:qName)) AND g.company = :qCompany");
        query.setParameter("qName", name);
        query.setParameter("qCompany", company);
        // Keeping the current name with a different case or surrounding spaces, e.g. "Depozit" to
        // "DEPOZIT ", skips the duplicate query, because the query would find this same gestiune.
        if (!gestiune.getName().trim().equalsIgnoreCase(name.trim())
                && query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UGN499").description("Gestiunea deja exista!"));
        }

        gestiune.setName(name);
        gestiune.setImportName(importName);

        return InvocationResult.ok(ImmutableMap.of("gestiune_key", gestiune));
    }

    // Criteria query for every bank account of the selected company, unsorted; sales_agent may
    // call it too.
    @Override
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<ContBancar> allConturiBancare() {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<ContBancar> cq = cb.createQuery(ContBancar.class);
        Root<ContBancar> rootEntry = cq.from(ContBancar.class);
        CriteriaQuery<ContBancar> all = cq.select(rootEntry)
                .where(cb.equal(rootEntry.get("company"), company));
        TypedQuery<ContBancar> allQuery = em.createQuery(all);
        return allQuery.getResultStream().collect(ListUtils.toImmutableList());
    }

    // Creates a bank account after requiring a name and an IBAN and refusing a clash on either,
    // compared trimmed and lower-cased within the company. banca and valuta may be empty.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult persistContBancar(String name, String iban, String banca, String valuta) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(name)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PCB713").description("Numele contului este obligatoriu!"));
        }
        if (StringUtils.isEmpty(iban)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PCB716").description("IBAN-ul este obligatoriu!"));
        }
        Query query = em.createQuery("SELECT g.id FROM ContBancar g WHERE (trim(lower(g.name)) = trim(lower(:qName)) OR trim(lower(g.iban)) = trim(lower(:qIban))) AND g.company = :qCompany");
        query.setParameter("qName", name);
        query.setParameter("qIban", iban);
        query.setParameter("qCompany", company);
        if (query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PCB723").description("Contul deja exista!"));
        }

        ContBancar contBancar = new ContBancar();
        contBancar.setCompany(company);
        contBancar.setName(name);
        contBancar.setIban(iban);
        contBancar.setBanca(banca);
        contBancar.setValuta(valuta);
        em.persist(contBancar);

        return InvocationResult.ok(ImmutableMap.of("cont_bancar_key", contBancar));
    }

    // Updates every field of a bank account of the selected company. Only the IBAN is checked for
    // duplicates, and the query runs only when the new IBAN differs from the stored one ignoring
    // case, since an unchanged IBAN would find the account itself. The name may repeat another
    // account's.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult updateContBancar(int id, String name, String iban, String banca, String valuta) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(name)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UCB740").description("Numele contului este obligatoriu!"));
        }
        if (StringUtils.isEmpty(iban)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UCB743").description("IBAN-ul este obligatoriu!"));
        }

        ContBancar contBancar = em.find(ContBancar.class, id);
        if (contBancar == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UCB872").description("Contul bancar cu id " + id + " nu a fost gasit!"));
        }
        if (!Objects.equals(contBancar.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UCB875").description(MessageFormat.format("Compania contului bancar este {0}, iar compania selectata {1}!", PresentationUtils.safeString(contBancar.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }
        Query query = em.createQuery("SELECT g.id FROM ContBancar g WHERE trim(lower(g.iban)) = trim(lower(:qIban)) AND g.company = :qCompany");
        query.setParameter("qIban", iban);
        query.setParameter("qCompany", company);
        if (!contBancar.getIban().equalsIgnoreCase(iban)
                && query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UCB750").description("IBAN-ul deja exista!"));
        }

        contBancar.setName(name);
        contBancar.setIban(iban);
        contBancar.setBanca(banca);
        contBancar.setValuta(valuta);

        return InvocationResult.ok(ImmutableMap.of("cont_bancar_key", contBancar));
    }

    // Creates a car whose registration number is unique in the company, ignoring case and
    // surrounding spaces. A gestiune of another company cancels with PM541; the gestiune check
    // runs after the duplicate check, so a repeated number is reported first.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult persistMasina(String nr, String marca, String culoare, int gestiuneId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(nr)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PM538").description("Numarul de inmatriculare este obligatoriu!"));
        }
        Query query = em.createQuery("SELECT m.id FROM Masina m WHERE trim(lower(m.nr)) = trim(lower(:qNr)) AND m.company = :qCompany");
        query.setParameter("qNr", nr);
        query.setParameter("qCompany", company);
        if (query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PM539").description("Masina deja exista!"));
        }

        Gestiune gestiune = em.find(Gestiune.class, gestiuneId);
        if (gestiune != null && !Objects.equals(gestiune.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PM541").description(MessageFormat.format("Compania gestiunii este {0}, iar compania selectata {1}!", PresentationUtils.safeString(gestiune.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }
        Masina masina = new Masina();
        masina.setCompany(company);
        masina.setNr(nr);
        masina.setMarca(marca);
        masina.setCuloare(culoare);
        masina.setGestiune(gestiune);
        em.persist(masina);

        return InvocationResult.ok(ImmutableMap.of("masina_key", masina));
    }

    // Updates number, make, colour and gestiune of a car of the selected company. Every field is
    // overwritten with what is passed, so a null marca or culoare clears the stored value.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult updateMasina(long masinaId, String nr, String marca, String culoare, int gestiuneId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(nr)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UM560").description("Numarul de inmatriculare este obligatoriu!"));
        }

        Masina dbMasina = em.find(Masina.class, masinaId);
        if (dbMasina == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UM933").description("Masina cu id " + masinaId + " nu a fost gasita!"));
        }
        if (!Objects.equals(dbMasina.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UM936").description(MessageFormat.format("Compania masinii este {0}, iar compania selectata {1}!", PresentationUtils.safeString(dbMasina.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }

        Query query = em.createQuery("SELECT m.id FROM Masina m WHERE trim(lower(m.nr)) = trim(lower(:qNr)) AND m.company = :qCompany");
        query.setParameter("qNr", nr);
        query.setParameter("qCompany", company);
        // Same self-match guard as for gestiuni: an unchanged number, differing at most in case
        // and surrounding spaces, skips the duplicate query.
        if (!dbMasina.getNr().trim().equalsIgnoreCase(nr.trim())
                && query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UM561").description("Masina deja exista!"));
        }

        // As in persistMasina, a gestiune id that finds nothing leaves the car without a
        // gestiune.
        Gestiune gestiune = em.find(Gestiune.class, gestiuneId);
        if (gestiune != null && !Objects.equals(gestiune.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UM949").description(MessageFormat.format("Compania gestiunii este {0}, iar compania selectata {1}!", PresentationUtils.safeString(gestiune.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }

        dbMasina.setNr(nr);
        dbMasina.setMarca(marca);
        dbMasina.setCuloare(culoare);
        dbMasina.setGestiune(gestiune);
        return InvocationResult.ok(ImmutableMap.of("masina_key", dbMasina));
    }

    // Deletes a car only when it has no drivers and no scheduled documents; both checks run before
    // any change, so a canceled call leaves the car untouched.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult deleteMasina(long masinaId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        Masina dbMasina = em.find(Masina.class, masinaId);
        if (dbMasina == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("DM965").description("Masina cu id " + masinaId + " nu a fost gasita!"));
        }
        if (!Objects.equals(dbMasina.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("DM968").description(MessageFormat.format("Compania masinii este {0}, iar compania selectata {1}!", PresentationUtils.safeString(dbMasina.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }
        if (!dbMasina.getDrivers().isEmpty()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("DM583").description("Stergeti prima data soferii acestei masini!"));
        }
        if (!dbMasina.getAccDocs().isEmpty()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("DM584").description("Nu puteti sterge masina deoarece are curse planificate!"));
        }
        // Removes the car from its gestiune's collection before removal so the in-memory parent no
        // longer lists it. A car made without a gestiune has no such collection.
        if (dbMasina.getGestiune() != null) {
            dbMasina.getGestiune().getMasini().remove(dbMasina);
        }
        dbMasina.setGestiune(null);
        em.remove(dbMasina);

        return InvocationResult.ok();
    }

    // Validates category, barcode, name, UOM and price in that order, then requires the barcode to
    // be new in the company through the 'getByBarcode' named query. The product is persisted
    // before its stock mappings because their ids use product.getId(); one mapping is created per
    // gestiune of the selected company, and an audit event records the creation.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult persistProduct(Product product) {
        if (StringUtils.isEmpty(product.getCategorie())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP286").description("Adaugati o categorie la produs!"));
        }
        if (StringUtils.isEmpty(product.getBarcode())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP289").description("Adaugati un cod la produs!"));
        }
        if (StringUtils.isEmpty(product.getName())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP290").description("Adaugati o denumire la produs!"));
        }
        if (StringUtils.isEmpty(product.getUom())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP291").description("Adaugati UM la produs!"));
        }
        if (product.getPricePerUom() == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP292").description("Introduceti pretul produsului!"));
        }

        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        TypedQuery<Product> productQuery = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
        productQuery.setParameter("qBarcode", product.getBarcode());
        productQuery.setParameter("qCompany", company);

        if (productQuery.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP293").description("In baza de date exista deja un produs cu codul de bare: " + product.getBarcode()));
        }

        // allGestiuni() is a plain call, so its sales_agent rule plays no part here; the list is
        // the selected company's gestiuni, read before the product is persisted.
        List<Gestiune> allGestiuni = allGestiuni();
        product.setCompany(company);
        em.persist(product);

        allGestiuni.forEach(gest -> {
            ProductGestiuneMapping stoc = new ProductGestiuneMapping();
            stoc.setProduct(product);
            stoc.setGestiune(gest);
            stoc.setId(new ProductGestiuneMappingId(product.getId(), gest.getId()));
            em.persist(stoc);
            product.getStocuri().add(stoc);
        });

        persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_PRODUCT, user, product));

        return InvocationResult.ok(ImmutableMap.of("product_key", product));
    }



	// Updates a stored product from a detached copy. Category, barcode and UOM are required and
	// the id must exist in the selected company, but only name, UOM, active and ordering flags,
	// category, minimum stock, UI category, image, department and raion are copied; the incoming
	// barcode and price are not. The audit event is built before copying, while dbProd still has
	// its old values.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public InvocationResult mergeProduct(Product product) {
		if (StringUtils.isEmpty(product.getCategorie())) {
			return InvocationResult.canceled(InvocationResult.Problem
					.code("MP286").description("Adaugati o categorie la produs!"));
		}

		if (StringUtils.isEmpty(product.getBarcode())) {
			return InvocationResult.canceled(InvocationResult.Problem
					.code("MP289").description("Produsul nu are cod!"));
		}

		if (StringUtils.isEmpty(product.getUom())) {
			return InvocationResult.canceled(InvocationResult.Problem
					.code("MP290").description("Produsul nu are UM!"));
		}

		if (product.getId() == null) {
			return InvocationResult.canceled(InvocationResult.Problem
					.code("MP291").description("Produsul trebuie sa existe deja in baza de date!"));
		}

		Product dbProd = em.find(Product.class, product.getId());
		if (dbProd == null) {
			return InvocationResult.canceled(InvocationResult.Problem
					.code("MP291").description("Produsul cu idx " + product.getId() + " nu a fost gasit!"));
		}

		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		if (!Objects.equals(dbProd.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("MP1066")
					.description(MessageFormat.format("Compania produsului este {0}, iar compania selectata {1}!",
							PresentationUtils.safeString(dbProd.getCompany(), Company::displayName),
							PresentationUtils.safeString(company, Company::displayName))));
		}

		persistAuditEvent(AuditEvent.modifiedProduct(user, dbProd, product));

		dbProd.setName(product.getName());
		dbProd.setUom(product.getUom());
		dbProd.setActiv(product.isActiv());
		dbProd.setHideWhenOrdering(product.isHideWhenOrdering());
		dbProd.setCategorie(product.getCategorie());
		dbProd.setMinStoc(product.getMinStoc());
		dbProd.setUiCategory(product.getUiCategory());
		dbProd.setImageUUID(product.getImageUUID());
		dbProd.setDepartment(product.getDepartment());
		dbProd.setRaion(product.getRaion());

		// Discount mappings are replaced as a whole: each stored mapping is removed and the
		// collection cleared, then one mapping per incoming entry is rebuilt from its reducereId,
		// so an empty incoming set removes every discount of the product.
		dbProd.getReduceri().forEach(em::remove);
		dbProd.getReduceri().clear();

		product.getReduceri().stream().forEach(prm -> {
			ProductReducereMapping newMapping = new ProductReducereMapping();
			newMapping.setProduct(dbProd);
			newMapping.setReducere(em.find(Reducere.class, prm.getId().getReducereId()));
			// The composite id pairs the product's id with the discount's id, so the same discount
			// listed twice in the incoming set would produce two mappings with one id.
			newMapping.setId(new ProductReducereMappingId(dbProd.getId(), prm.getId().getReducereId()));
			em.persist(newMapping);

			dbProd.getReduceri().add(newMapping);
		});

		return InvocationResult.ok(ImmutableMap.of("product_key", dbProd));
	}

	// Deletes a product of the selected company only when its stock is zero in every gestiune of
	// that company, compared with NumberUtils.equal. The audit event is written before removal,
	// while the product is still loaded.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public InvocationResult deleteProduct(int productId) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		Product dbProd = em.find(Product.class, productId);
		if (dbProd == null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DP1089")
					.description("Produsul cu id " + productId + " nu a fost gasit!"));
		}
		if (!Objects.equals(dbProd.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DP1092")
					.description(MessageFormat.format("Compania produsului este {0}, iar compania selectata {1}!",
							PresentationUtils.safeString(dbProd.getCompany(), Company::displayName),
							PresentationUtils.safeString(company, Company::displayName))));
		}

		if (allGestiuni().stream().anyMatch(gest -> !NumberUtils.equal(dbProd.stoc(gest), BigDecimal.ZERO))) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DP801")
					.description("Produsul trebuie sa aiba stocul 0 ca sa poata fi sters!"));
		}

		persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.DELETE_PRODUCT, user, dbProd));

		em.remove(dbProd);
		return InvocationResult.ok();
	}

	// Also open to supplier_order; only sets hideWhenOrdering on a product of the selected
	// company, leaving every other field unchanged.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed(value = {"Super Administrator", "supplier_order"})
	public InvocationResult eliminateProductFromOrdering(int productId) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		Product product = em.find(Product.class, productId);
		if (!Objects.equals(product.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("EPFO1113")
					.description(MessageFormat.format("Compania produsului este {0}, iar compania selectata {1}!",
							PresentationUtils.safeString(product.getCompany(), Company::displayName),
							PresentationUtils.safeString(company, Company::displayName))));
		}

		product.setHideWhenOrdering(true);
		return InvocationResult.ok();
	}

	// Delegates to loadProducts with no extra condition and no parameter setter; discountProducts
	// further down passes a category condition and its binder the same way.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed(value = {"Super Administrator", "sales_agent"})
	public ImmutableList<Product> allProducts_InclInactive() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		return loadProducts(company, "", null);
	}

	// Loads every partner of the selected company through a constructor query, attaches
	// interest-group mappings from a second query, and sorts by name. SUPPORTS joins the caller's
	// transaction when there is one and otherwise runs without.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.SUPPORTS)
	public ImmutableList<Partner> allPartners_InclInactive() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		TypedQuery<Partner> allQuery = em.createQuery(
				"""
				SELECT new Partner(company, p.id, p.name, p.phone, p.address, p.delegat, p.indicatii,
				p.deliveryAddress, p.codFiscal, p.platitorTva,
				p.tvaLaIncasare, p.inactiv, p.banca, p.iban, p.regCom, p.fidelityCard,
				p.activ, p.dataInceputTvaInc, p.dataSfarsitTvaInc, p.email, p.termenPlata,
				p.splitTva, p.dataInceputSplitTVA, p.dataAnulareSplitTVA, p.notifyAppointment) FROM Partner p LEFT JOIN p.company company WHERE p.company = :qCompany
						""",
				Partner.class);
		allQuery.setParameter("qCompany", company);

		TypedQuery<PartnerGrupaInteresMapping> grupeQuery = em
				.createQuery("""
				SELECT new PartnerGrupaInteresMapping(pgm.id,
				partner, grupaInteres) FROM PartnerGrupaInteresMapping pgm LEFT JOIN pgm.partner partner LEFT JOIN pgm.grupaInteres grupaInteres
				""", PartnerGrupaInteresMapping.class);
		List<PartnerGrupaInteresMapping> grupe = grupeQuery.getResultList();

		// For each partner the remaining mapping list is scanned for matching partner ids; matched
		// mappings are then removed from the list, so later partners scan fewer entries. With P
		// partners and M mappings this is at most P times M comparisons.
		return allQuery.getResultStream().map(p -> {
			Iterator<PartnerGrupaInteresMapping> grupeIt = grupe.iterator();
			while (grupeIt.hasNext()) {
				PartnerGrupaInteresMapping mapping = grupeIt.next();
				if (mapping.getId().getPartnerId().equals(p.getId())) {
					p.getGrupeInteres().add(mapping);
				}
			}
			grupe.removeAll(p.getGrupeInteres());
			return p;
		}).sorted(Comparator.comparing(Partner::getName)).collect(ListUtils.toImmutableList());
	}

	// Sets the active flag of a partner of the selected company and returns the managed partner
	// under 'partner_key'.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public InvocationResult setPartnerActive(long partnerId, boolean active) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		Partner partner = em.find(Partner.class, partnerId);
		if (!Objects.equals(partner.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("SPA1176")
					.description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!",
							PresentationUtils.safeString(partner.getCompany(), Company::displayName),
							PresentationUtils.safeString(company, Company::displayName))));
		}

		partner.setActiv(active);
		return InvocationResult.ok(ImmutableMap.of("partner_key", partner));
	}

	// Creates or updates a partner. sales_agent may create, and only a Super Administrator may
	// change an existing partner; that role check comes after the validations, so a sales_agent
	// editing may first see a validation message. A new partner gets the selected company, while
	// an existing one must have the selected company both as stored and in the incoming copy.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed(value = {"Super Administrator", "sales_agent"})
	public InvocationResult mergePartner(Partner partner) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();

		Partner oldPartner =
				partner.getId() == null ? null : em.find(Partner.class, partner.getId());

		// For an id that finds nothing, oldPartner is null and the incoming company is used for
		// the comparison below.
		Company partnerCompany = oldPartner == null ? partner.getCompany() : oldPartner.getCompany();
		if (partner.getId() == null) {
			partner.setCompany(company);
		} else if (!Objects.equals(partnerCompany, company) || !Objects.equals(partner.getCompany(), company)) {
			return InvocationResult.canceled(
					InvocationResult.Problem.code("CBPS1194").description(
							MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!",
									PresentationUtils.safeString(Objects.equals(partnerCompany, company) ? partner.getCompany() : partnerCompany, Company::displayName),
									PresentationUtils.safeString(company, Company::displayName))));
		}

		if (StringUtils.isEmpty(partner.getName())) {
			return InvocationResult.canceled(InvocationResult.Problem.code("CBPS108")
					.description("Numele partenerului este obligatoriu!"));
		}

        // A new partner must not repeat an existing name or CUI. For an existing partner, CUI and
        // name are checked separately below and only when they differ from the stored values, so
        // keeping them does not match the partner itself.
        if (partner.getId() == null && partnerExists(em, company, partner.getName(), partner.getCodFiscal())) {
			return InvocationResult.canceled(InvocationResult.Problem.code("CBPS113")
					.description("Numele " + partner.getName() + " sau CUI-ul " + partner.getCodFiscal() + " deja exista!"));
		}

        if (oldPartner != null && StringUtils.globalIsMatch(partner.getCodFiscal(), oldPartner.getCodFiscal(), StringUtils.TextFilterMethod.NOT_EQUALS) &&
                partnerCUIExists(em, company, partner.getCodFiscal())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("CBPS121")
                    .description("CUI-ul " + partner.getCodFiscal() + " deja exista!"));
        }

        if (oldPartner != null && StringUtils.globalIsMatch(partner.getName(), oldPartner.getName(), StringUtils.TextFilterMethod.NOT_EQUALS) &&
                partnerNameExists(em, company, partner.getName())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("CBPS122")
                    .description("Numele " + partner.getName() + " deja exista!"));
        }

		if (cardFidelitateExists(partner, company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("CBPS114")
					.description("Nr cardului de fidelitate este deja atribuit!"));
		}

		// ctx.isCallerInRole reads the caller's role at run time; with only sales_agent, an
		// existing partner can be validated but never saved.
		if ((partner.getId() != null) && !ctx.isCallerInRole("Super Administrator")) {
			return InvocationResult.canceled(
					InvocationResult.Problem.code("CBPS115").description("Puteti doar creea un partener nou, nu modifica unul existent!"));
		}

		if (partner.getId() == null) {
			persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_PARTNER, user, partner));
		} else {
			persistAuditEvent(AuditEvent.modifiedPartner(user, oldPartner, partner));
		}
		// em.merge returns the managed instance that the caller receives; for a new partner it is
		// a new managed copy of the argument, which itself stays detached.
		return InvocationResult.ok(ImmutableMap.of("partner_key", em.merge(partner)));
	}

	// Reports whether some partner of the company already holds the fidelity card number. For a
	// new partner the query runs only when it has a card; for a stored partner only when the
	// number differs from the stored one, so an unchanged number never matches the partner itself.
	private boolean cardFidelitateExists(Partner partner, Company company) {
		if (partner.getId() == null) {
			if (partner.hasFidelityCard()) {
				Query query = em.createQuery("SELECT p.name FROM Partner p WHERE p.fidelityCard.number = :qNumber AND p.company = :qCompany");
				query.setParameter("qNumber", PresentationUtils.safeString(partner.getFidelityCard(), FidelityCard::getNumber));
				query.setParameter("qCompany", company);
				return query.getResultStream().count() > 0;
			}

			return false;
		} else {
			Partner dbPartner = em.find(Partner.class, partner.getId());
			if (!PresentationUtils.safeString(dbPartner.getFidelityCard(), FidelityCard::getNumber)
					.equals(PresentationUtils.safeString(partner.getFidelityCard(), FidelityCard::getNumber))) {
				Query query = em.createQuery("SELECT p.name FROM Partner p WHERE p.fidelityCard.number = :qNumber AND p.company = :qCompany");
				query.setParameter("qNumber", PresentationUtils.safeString(partner.getFidelityCard(), FidelityCard::getNumber));
				query.setParameter("qCompany", company);
				return query.getResultStream().count() > 0;
			}

			return false;
		}
	}

	// Deletes a partner of the selected company only when the amount to collect, the amount to pay
	// and the available discount are all zero; compareTo makes 0.00 equal to 0. The audit event
	// precedes removal.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public InvocationResult deletePartner(long partnerId) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		Partner partner = em.find(Partner.class, partnerId);
		if (!Objects.equals(partner.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DP1264")
					.description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!",
							PresentationUtils.safeString(partner.getCompany(), Company::displayName),
							PresentationUtils.safeString(company, Company::displayName))));
		}

		BigDecimal customerDebtTotal = partner.customerDebtTotal();
		if (customerDebtTotal.compareTo(BigDecimal.ZERO) != 0) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DP425")
					.description("Partenerul " + partner.getName() + " nu se poate sterge deoarece suma de incasat este " + customerDebtTotal));
		}

		BigDecimal supplierDebtTotal = partner.supplierDebtTotal();
		if (supplierDebtTotal.compareTo(BigDecimal.ZERO) != 0) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DP426")
					.description("Partenerul " + partner.getName() + " nu se poate sterge deoarece suma de platit este " + supplierDebtTotal));
		}

		BigDecimal discDisponibil = partner.discDisponibil();
		if (discDisponibil.compareTo(BigDecimal.ZERO) != 0) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DP427")
					.description("Partenerul " + partner.getName() + " nu se poate sterge deoarece discountul disponibil este " + discDisponibil));
		}

		persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.DELETE_PARTNER, loginBean.loggedUser(), partner));

		em.remove(partner);
		return InvocationResult.ok();
	}

	// Records a discount document for a partner of the selected company; add_client_documents may
	// call it. Only INCASARE and PLATA are accepted, the total must be set and non-zero, and the
	// VAT total must be set. The partner is checked before any write.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed(value = {"Super Administrator", "add_client_documents"})
	public InvocationResult persistDiscountDoc(DocumentWithDiscount doc, long partnerId) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		if (doc.getTipDoc() == null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("PDD690").description("Selectati tipul documentului!"));
		}

		if (!Document.TipDoc.INCASARE.equals(doc.getTipDoc()) && !Document.TipDoc.PLATA.equals(doc.getTipDoc())) {
			return InvocationResult.canceled(InvocationResult.Problem.code("PDD693").description("Doar INCASARE sau PLATA valid pentru documente de discount!"));
		}

		// A null total and a zero total of any scale, 0 or 0.00, are rejected.
		if ((doc.getTotal() == null) || NumberUtils.equal(doc.getTotal(), BigDecimal.ZERO)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("PDD696").description("Completati totalul!"));
		}

		if (doc.getTotalTva() == null) {
			return InvocationResult.canceled(InvocationResult.Problem.code("PDD699").description("Completati totalul TVA!"));
		}

        Partner partner = em.find(Partner.class, partnerId);
        if (partner == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PDD703").description("Partenerul cu idx " + partnerId + " nu a fost gasit!"));
        }
        if (!Objects.equals(partner.getCompany(), company)) {
        	return InvocationResult.canceled(InvocationResult.Problem.code("PDD1311")
        			.description(MessageFormat.format("Compania partenerului este {0}, iar compania selectata {1}!",
        					PresentationUtils.safeString(partner.getCompany(), Company::displayName),
        					PresentationUtils.safeString(company, Company::displayName))));
        }

        if (Document.TipDoc.INCASARE.equals(doc.getTipDoc())) {
			if ((partner.getFidelityCard() == null) || !partner.hasFidelityCard()) {
				return InvocationResult.canceled(InvocationResult.Problem.code("PDD705").description("Partenerul selectat nu are card de fidelitate!"));
			}
			// An INCASARE earns discount at the card percentage plus the partner's extra
			// accumulation from interest groups, added together: 3 plus 2 gives 5, in whatever
			// unit the card uses.
			doc.setDiscountPercentage(NumberUtils.add(partner.getFidelityCard().getDiscountPercentage(), partner.extraAcumulareGrupeInteres()));
        } else if (Document.TipDoc.PLATA.equals(doc.getTipDoc())) {
        	// A PLATA spends discount and may not exceed what is available: with 50 available, a
        	// total of 60 cancels and a total of 50 passes.
        	if (NumberUtils.smallerThan(partner.discDisponibil(), doc.getTotal())) {
        		return InvocationResult.canceled(InvocationResult.Problem.code("PDD706").description("Discountul disponibil este " + partner.discDisponibil()));
        	}
		}

		doc.setCompany(company);
		doc.setPartner(partner);
		doc.setOperator(user);
		em.persist(doc);

		persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_DISCOUNT_DOC, user, doc));

		return InvocationResult.ok(ImmutableMap.of("discount_doc_key", doc));
	}


    // Creates a document with a manual total for a partner and gestiune of the selected company.
    // With no transaction annotation it runs under the container default, REQUIRED. Type, total,
    // VAT total, doc and number are required; the partner and gestiune are looked up and their
    // company compared before anything is written.
    @Override
    public InvocationResult persistAccDoc(AccountingDocument doc, long partnerId, int gestiuneId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        if (doc.getTipDoc()==null) {
            return canceled(InvocationResult.Problem.code("PAD721")
                    .description("Selectati tipul documentului!"));
        }
        if (doc.getTotal()==null) {
            return canceled(InvocationResult.Problem.code("PAD724")
                    .description("Completati totalul!"));
        }
        if (doc.getTotalTva()==null) {
            return canceled(InvocationResult.Problem.code("PAD727")
                    .description("Completati totalul TVA!"));
        }
        if (isEmpty(doc.getDoc())) {
            return canceled(InvocationResult.Problem.code("PAD730")
                    .description("Completati Doc!"));
        }
        if (isEmpty(doc.getNrDoc())) {
            return canceled(InvocationResult.Problem.code("PAD733")
                    .description("Completati nr doc!"));
        }
        Partner partner = em.find(Partner.class, partnerId);
        Gestiune gestiune = em.find(Gestiune.class, gestiuneId);
        if (partner==null) {
            return canceled(InvocationResult.Problem.code("PAD739")
                    .description("Partenerul cu idx "+partnerId+" nu a fost gasit!"));
        }
        if (!Objects.equals(partner.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("PAD1362")
                    .description(MessageFormat.format("Compania partenerului este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(partner.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        if (gestiune==null) {
            return canceled(InvocationResult.Problem.code("PAD742")
                    .description("Gestiunea cu idx "+gestiuneId+" nu a fost gasita!"));
        }
        if (!Objects.equals(gestiune.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("PAD1369")
                    .description(MessageFormat.format("Compania gestiunii este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(gestiune.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        doc.setCompany(company);
        doc.setPartner(partner);
        doc.setGestiune(gestiune);
        doc.setOperator(user);
        // inContabilitate starts as isOfficialDoc, after the other fields are set; mergeAccDoc can
        // change it later only for the contabilitate role.
        doc.setInContabilitate(doc.isOfficialDoc());
        em.persist(doc);
        persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_ACC_DOC, user, doc));
        return ok(ImmutableMap.of("accounting_doc_key", doc));
    }

    // Copies the header fields a user may change onto a stored document of the selected company. A
    // locked document changes only when the caller has set_editable_acc_docs and sends it as
    // editable: role plus editable true passes, while a missing role or editable false cancels.
    // inContabilitate is copied only for the contabilitate role and editable only for
    // set_editable_acc_docs.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult
    mergeAccDoc(AccountingDocument accDoc) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        AccountingDocument dbDoc = em.find(AccountingDocument.class, accDoc.getId());
        boolean canSetEditableDocs = ctx.isCallerInRole("set_editable_acc_docs");
        if (dbDoc==null) {
            return canceled(InvocationResult.Problem.code("MAD701")
                    .description("Documentul cu idx "+accDoc.getId()+" nu a fost gasit!"));
        }
        if (!Objects.equals(dbDoc.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("MAD1397")
                    .description(MessageFormat.format("Compania documentului este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(dbDoc.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        if (dbDoc.isNotEditable() && (!canSetEditableDocs || accDoc.isNotEditable())) {
            return canceled(InvocationResult.Problem.code("ACC_DOC_NE01")
                    .description("Documentul nu mai este editabil!"));
        }
        // The gestiune changes only when the incoming one has an id. An id that finds no row sets
        // the stored gestiune to null, while a gestiune of another company cancels before the
        // audit event.
        boolean hasGestiune = accDoc.getGestiune() != null && accDoc.getGestiune().getId() != null;
        Gestiune gestiune = null;
        if (hasGestiune) {
            gestiune = em.find(Gestiune.class, accDoc.getGestiune().getId());
            if (gestiune != null && !Objects.equals(gestiune.getCompany(), company)) {
                return canceled(InvocationResult.Problem.code("MAD1398")
                        .description(MessageFormat.format("Compania gestiunii este {0}, "
                                + "iar compania selectata {1}!",
                                safeString(gestiune.getCompany(), Company::displayName),
                                safeString(company, Company::displayName))));
            }
        }
        // The audit event is built before the setters run, while dbDoc still holds the old header.
        persistAuditEvent(AuditEvent.modifiedAccDoc(loginBean.loggedUser(), dbDoc, accDoc));
        if (hasGestiune) {
            dbDoc.setGestiune(gestiune);
        }
        dbDoc.setScadenta(accDoc.getScadenta());
        dbDoc.setRpz(accDoc.isRpz());
        dbDoc.setRegCasa(accDoc.isRegCasa());
        dbDoc.setContBancar(accDoc.getContBancar());
        if (ctx.isCallerInRole("contabilitate")) {
            dbDoc.setInContabilitate(accDoc.isInContabilitate());
        }
        if (canSetEditableDocs) {
            dbDoc.setEditable(accDoc.isEditable());
        }
        dbDoc.setShouldTransport(accDoc.isShouldTransport());
        dbDoc.setPayAtDriver(accDoc.isPayAtDriver());
        // The name is replaced only when neither the stored nor the incoming name begins with '#',
        // so automatic names made by modifyOperationAntet are kept and cannot be typed in.
        if (StringUtils.globalIsMatch(dbDoc.getName(), "#", StringUtils.TextFilterMethod.NOT_BEGINS_WITH)
                && StringUtils.globalIsMatch(accDoc.getName(), "#", StringUtils.TextFilterMethod.NOT_BEGINS_WITH)) {
            dbDoc.setName(accDoc.getName());
        }
        // touch the operations so the collection is loaded before returning
        dbDoc.getOperatiuni().iterator().hasNext();
        // The returned document is the managed one, with its lines already loaded by the line
        // above.
        return ok(ImmutableMap.of("accounting_doc_key", dbDoc));
    }

    // Deletes a discount document of the selected company after writing its audit event; a missing
    // id or another company cancels.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult deleteDiscountDoc(long discountDocId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        DocumentWithDiscount document = em.find(DocumentWithDiscount.class, discountDocId);
        if (document==null) {
            return canceled(InvocationResult.Problem.code("DDC689")
                    .description("Documentul cu idx "+discountDocId+" nu a fost gasit!"));
        }
        if (!Objects.equals(document.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("DDC1432")
                    .description(MessageFormat.format("Compania documentului este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(document.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.DELETE_DISCOUNT_DOC,
                loginBean.loggedUser(), document));
        em.remove(document);
        return ok();
    }

    // Deletes a document only when it is editable, has no lines and is not paid by other
    // documents. The links where this document pays others are first taken out of the paid side's
    // paidBy collections and then cleared, so no loaded document still lists the removed one.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult deleteAccDoc(long accDocId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        AccountingDocument doc = em.find(AccountingDocument.class, accDocId);
        if (doc==null) {
            return canceled(InvocationResult.Problem.code("DAC697")
                    .description("Documentul cu idx "+accDocId+" nu a fost gasit!"));
        }
        if (!Objects.equals(doc.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("DAC1454")
                    .description(MessageFormat.format("Compania documentului este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(doc.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        if (doc.isNotEditable()) {
            return canceled(InvocationResult.Problem.code("ACC_DOC_NE01")
                    .description("Documentul nu mai este editabil!"));
        }
        if (!doc.getOperatiuni().isEmpty()) {
            return canceled(InvocationResult.Problem.code("DAC704")
                    .description("Un document cu operatiuni poate fi sters "
                            + "doar prin stergerea operatiunilor manual!"));
        }
        if (!doc.getPaidBy().isEmpty()) {
            return canceled(InvocationResult.Problem.code("DAC707")
                    .description("Documentul"+NEWLINE
                            +doc.displayName()+NEWLINE
                            +"este referentiat de"+NEWLINE+
                            doc.getPaidBy().stream()
                                    .map(AccountingDocumentMapping::getPays)
                                    .map(AccountingDocument::displayName)
                                    .collect(Collectors.joining(NEWLINE))));
        }
        doc.getPaidDocs().forEach(mapping -> mapping.getPaid().getPaidBy().remove(mapping));
        doc.getPaidDocs().clear();
        persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.DELETE_ACC_DOC,
                loginBean.loggedUser(), doc));
        em.remove(doc);
        return ok();
    }

    // Replaces all payment links of a document. paysAmounts maps ids of documents that pay the
    // owner to amounts; paidAmounts maps ids of documents the owner pays. Purchases and sales may
    // only be paid, payments and collections may only pay, and the pairs are CUMPARARE with PLATA
    // and VANZARE with INCASARE. Every check runs before the first change, so a canceled call
    // leaves all links as they were.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult updateAccDocConnections(long ownerAccDocId,
                                                    ImmutableMap<Long, BigDecimal> paysAmounts,
                                                    ImmutableMap<Long, BigDecimal> paidAmounts) {

        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        AccountingDocument ownerAccDoc = em.find(AccountingDocument.class, ownerAccDocId);
        if (ownerAccDoc==null) {
            return canceled(InvocationResult.Problem.code("UADC1108")
                    .description("Documentul cu idx "+ownerAccDocId+" nu a fost gasit!"));
        }
        if (!Objects.equals(ownerAccDoc.getCompany(), company)) {
            return canceled(InvocationResult.Problem.code("UADC1493")
                    .description(MessageFormat.format("Compania documentului este {0}, "
                            + "iar compania selectata {1}!",
                            safeString(ownerAccDoc.getCompany(), Company::displayName),
                            safeString(company, Company::displayName))));
        }
        if ((Document.TipDoc.CUMPARARE.equals(ownerAccDoc.getTipDoc())
                || Document.TipDoc.VANZARE.equals(ownerAccDoc.getTipDoc()))
                && !paidAmounts.isEmpty()) {
            return canceled(InvocationResult.Problem.code("UADC1109")
                    .description("Documentele de CUMPARARE sau VANZARE nu pot plati alte documente"));
        }
        if ((Document.TipDoc.PLATA.equals(ownerAccDoc.getTipDoc())
                || Document.TipDoc.INCASARE.equals(ownerAccDoc.getTipDoc()))
                && !paysAmounts.isEmpty()) {
            return canceled(InvocationResult.Problem.code("UADC1110")
                    .description("Documentele de PLATA sau INCASARE nu pot fi platite de alte documente"));
        }
        // Keys are resolved to entities here, so an id that is not found is refused first.
        if (Stream.concat(paysAmounts.keySet().stream(), paidAmounts.keySet().stream())
                .anyMatch(accDocId -> em.find(AccountingDocument.class, accDocId) == null)) {
            return canceled(InvocationResult.Problem.code("UADC1107")
                    .description("Unul dintre documentele conectate nu a fost gasit!"));
        }
        // Keys become loaded documents; two ids resolving to one entity cannot occur since map
        // keys are distinct ids.
        ImmutableMap<AccountingDocument, BigDecimal> paysAccDocs =
                paysAmounts.entrySet().stream()
                        .collect(ListUtils.toImmutableMap(
                                entry -> em.find(AccountingDocument.class, entry.getKey()),
                                Map.Entry::getValue));
        ImmutableMap<AccountingDocument, BigDecimal> paidAccDocs =
                paidAmounts.entrySet().stream()
                        .collect(ListUtils.toImmutableMap(
                                entry -> em.find(AccountingDocument.class, entry.getKey()),
                                Map.Entry::getValue));
        // Each of the four type rules looks only at the direction that type allows; the opposite
        // direction was already required to be empty above.
        if (Document.TipDoc.CUMPARARE.equals(ownerAccDoc.getTipDoc())
                && paysAccDocs.keySet().stream()
                .filter(qDoc -> !Document.TipDoc.PLATA.equals(qDoc.getTipDoc()))
                .findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1111")
                    .description("Pentru un document de CUMPARARE, documentele conectate"
                            + " trebuie sa fie de tip PLATA"));
        }
        if (Document.TipDoc.VANZARE.equals(ownerAccDoc.getTipDoc())
                && paysAccDocs.keySet().stream()
                .filter(qDoc -> !Document.TipDoc.INCASARE.equals(qDoc.getTipDoc()))
                .findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1112")
                    .description("Pentru un document de VANZARE, documentele conectate"
                            + " trebuie sa fie de tip INCASARE"));
        }
        if (Document.TipDoc.PLATA.equals(ownerAccDoc.getTipDoc())
                && paidAccDocs.keySet().stream()
                .filter(qDoc -> !Document.TipDoc.CUMPARARE.equals(qDoc.getTipDoc()))
                .findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1113")
                    .description("Pentru un document de PLATA, documentele conectate"
                            + " trebuie sa fie de tip CUMPARARE"));
        }
        if (Document.TipDoc.INCASARE.equals(ownerAccDoc.getTipDoc())
                && paidAccDocs.keySet().stream()
                .filter(qDoc -> !Document.TipDoc.VANZARE.equals(qDoc.getTipDoc()))
                .findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1114")
                    .description("Pentru un document de INCASARE, documentele conectate"
                            + " trebuie sa fie de tip VANZARE"));
        }

        // Linked documents of another company cancel, checked separately for both directions.
        if (paysAccDocs.keySet().stream().filter(qDoc -> !Objects.equals(qDoc.getCompany(), company)).findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1524")
                    .description("Documentele conectate trebuie sa aiba compania "
                            +safeString(company, Company::displayName)));
        }
        if (paidAccDocs.keySet().stream().filter(qDoc -> !Objects.equals(qDoc.getCompany(), company)).findAny().isPresent()) {
            return canceled(InvocationResult.Problem.code("UADC1526")
                    .description("Documentele conectate trebuie sa aiba compania "
                            +safeString(company, Company::displayName)));
        }

        // The sum over both maps may not exceed the owner's total: an invoice of 1000 linked to
        // payments of 600 and 300 gives 900 and passes, while 600 and 500 gives 1100 and cancels.
        BigDecimal linkedTotal = paysAccDocs.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO)
                .add(paidAccDocs.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
        if (linkedTotal.compareTo(ownerAccDoc.getTotal()) > 0) {
            return canceled(InvocationResult.Problem.code("UADC1115")
                    .description("Totalul conectat "+linkedTotal+" este mai mare decat totalul "
                            + "documentului "+ownerAccDoc.getTotal()));
        }
        // Each linked document must still have enough unlinked amount, as returned by
        // totalUnlinked with its current links to the owner ignored, since those links are about
        // to be replaced.
        for (Map.Entry<AccountingDocument, BigDecimal> entry : paysAccDocs.entrySet()) {
            BigDecimal unlinkedAmount = entry.getKey().totalUnlinked(mapping -> !mapping.getId().getPaidId().equals(ownerAccDoc.getId()));
            if (greaterThan(entry.getValue(), unlinkedAmount))
                return canceled(InvocationResult.Problem.code("UADC1116")
                        .description("Totalul conectat "+entry.getValue()+" este mai mare decat totalul "
                                + "ramas neconectat "+unlinkedAmount));
        }
        for (Map.Entry<AccountingDocument, BigDecimal> entry : paidAccDocs.entrySet()) {
            BigDecimal unlinkedAmount = entry.getKey().totalUnlinked(mapping -> !mapping.getId().getPaysId().equals(ownerAccDoc.getId()));
            if (greaterThan(entry.getValue(), unlinkedAmount))
                return canceled(InvocationResult.Problem.code("UADC1117")
                        .description("Totalul conectat "+entry.getValue()+" este mai mare decat totalul "
                                + "ramas neconectat "+unlinkedAmount));
        }

        // Old links go in both directions: first from the other document's collection, then the
        // mapping entity, then the owner's own collection. Removing the entities before clearing
        // lets forEach still see every mapping.
        ownerAccDoc.getPaidBy().forEach(mapping -> mapping.getPays().getPaidDocs().remove(mapping));
        ownerAccDoc.getPaidBy().forEach(em::remove);
        ownerAccDoc.getPaidBy().clear();
        ownerAccDoc.getPaidDocs().forEach(mapping -> mapping.getPaid().getPaidBy().remove(mapping));
        ownerAccDoc.getPaidDocs().forEach(em::remove);
        ownerAccDoc.getPaidDocs().clear();
        // New mappings get ids of (paysId, paidId) and are added to both documents' collections so
        // the loaded graph matches the database.
        paysAccDocs.entrySet().forEach(entry -> {
            AccountingDocumentMapping accDocMapping = new AccountingDocumentMapping();
            accDocMapping.setTotal(entry.getValue());
            accDocMapping.setPays(entry.getKey());
            accDocMapping.setPaid(ownerAccDoc);
            accDocMapping.setId(new AccountingDocumentMappingId(entry.getKey().getId(), ownerAccDoc.getId()));
            em.persist(accDocMapping);
            entry.getKey().getPaidDocs().add(accDocMapping);
            ownerAccDoc.getPaidBy().add(accDocMapping);
        });
        paidAccDocs.entrySet().forEach(entry -> {
            AccountingDocumentMapping accDocMapping = new AccountingDocumentMapping();
            accDocMapping.setTotal(entry.getValue());
            accDocMapping.setPays(ownerAccDoc);
            accDocMapping.setPaid(entry.getKey());
            accDocMapping.setId(new AccountingDocumentMappingId(ownerAccDoc.getId(), entry.getKey().getId()));
            em.persist(accDocMapping);
            ownerAccDoc.getPaidDocs().add(accDocMapping);
            entry.getKey().getPaidBy().add(accDocMapping);
        });
        return ok();
    }



    // Replaces the recipe of a finished product of the selected company. Old ingredient mappings
    // are removed before the new ones are built, and each raw material is reloaded and must belong
    // to the same company; a foreign one throws, and as an unchecked exception that rolls the
    // transaction back, removals included.
    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public InvocationResult updateReteta(int productFinitId, Collection<ProductRecipeMapping> ingredients) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        Product produsFinit = em.find(Product.class, productFinitId);
        if (produsFinit == null) {
            return InvocationResult.canceled(
                    InvocationResult.Problem.code("UR1265").description("Produsul cu idx " + productFinitId + " nu a fost gasit!")
            );
        }

        if (!Objects.equals(produsFinit.getCompany(), company)) {
            return InvocationResult.canceled(
                    InvocationResult.Problem.code("UR1603").description(MessageFormat.format(
                            "Compania produsului finit este {0}, iar compania selectata {1}!",
                            PresentationUtils.safeString(produsFinit.getCompany(), Company::displayName),
                            PresentationUtils.safeString(company, Company::displayName)
                    ))
            );
        }

        // Each raw material may appear once, as its id is part of the mapping's composite id.
        if (ingredients.stream().map(matPrima -> matPrima.getProductMatPrima().getId()).distinct().count() < ingredients.size()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UR1606").description("O materie prima apare de mai multe ori in reteta!"));
        }
        // Removing and clearing first means an empty ingredients collection leaves the product
        // with no recipe.
        produsFinit.getIngredients().forEach(em::remove);
        produsFinit.getIngredients().clear();

        ingredients.forEach(matPrima -> {
            Product matPrimaDb = em.find(Product.class, matPrima.getProductMatPrima().getId());
            if (!Objects.equals(matPrimaDb.getCompany(), company)) {
                throw new IllegalArgumentException(
                        MessageFormat.format("UR1615 - Compania materiei prime este {0}, iar compania selectata {1}!",
                                PresentationUtils.safeString(matPrimaDb.getCompany(), Company::displayName),
                                PresentationUtils.safeString(company, Company::displayName)
                        )
                );
            }
            ProductRecipeMapping matPrimaMapping = new ProductRecipeMapping();
            // Quantity comes from the incoming mapping, while both products are the managed ones.
            matPrimaMapping.setQuantity(matPrima.getQuantity());
            matPrimaMapping.setProductFinit(produsFinit);
            matPrimaMapping.setProductMatPrima(matPrimaDb);
            matPrimaMapping.setId(new ProductRecipeMappingId(produsFinit.getId(), matPrima.getProductMatPrima().getId()));
            em.persist(matPrimaMapping);
            produsFinit.getIngredients().add(matPrimaMapping);
        });

        return InvocationResult.ok(ImmutableMap.of("product_key", produsFinit));
    }

    // Builds one native SQL row per partner of the selected company with turnover and balances:
    // payments, purchases, collections and sales inside from..to, and opening balances from every
    // earlier document. Each figure is a LEFT JOINed subquery grouped by partner, so a partner
    // without documents gets 0 through COALESCE. gestiuneId, when given, narrows the eight
    // payment, purchase, collection and sale subqueries; partnerId narrows the outer rows.
    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value = 5, unit = TimeUnit.MINUTES)
    public ImmutableList<RulajPartener> rulajeParteneri(Integer gestiuneId, Long partnerId, LocalDate from, LocalDate to) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        StringBuilder sb = new StringBuilder();
        // Example: earlier purchases of 1000 and payments of 600 give si_dePlata 400; with 300
        // bought and 200 paid in the period, dePlata is 400 + 300 - 200 = 500. deIncasat follows
        // the same rule with sales and collections, and discDisponibil is discAcum minus
        // discChelt.
        sb.append("SELECT p.id as id, p.name AS name, COALESCE(pl.platit, 0) AS rulajPlati, COALESCE(c.cumparat, 0) AS rulajAch,")
                .append(" COALESCE(c_initial.cumparatInitial, 0)-COALESCE(pl_initial.platitInitial, 0) AS si_dePlata,").append(" COALESCE(c_initial.cumparatInitial, 0)-COALESCE(pl_initial.platitInitial, 0) + COALESCE(c.cumparat, 0) - COALESCE(pl.platit, 0) AS dePlata,")
                .append(" COALESCE(i.incasat, 0) AS rulajIncas, COALESCE(v.vandut, 0) AS rulajVanz,")
                .append(" COALESCE(v_initial.vandutInitial, 0)-COALESCE(i_initial.incasatInitial, 0) AS si_deIncas,").append(" COALESCE(v_initial.vandutInitial, 0)-COALESCE(i_initial.incasatInitial, 0) + COALESCE(v.vandut, 0) - COALESCE(i.incasat, 0) AS deIncasat,")
                .append(" COALESCE(dAcum.discAc, 0) AS discAcum, COALESCE(dChelt.discCh, 0) AS discChelt,").append(" COALESCE(dAcum.discAc, 0) - COALESCE(dChelt.discCh, 0) AS discDisponibil, p.phone AS phone ")
                .append("FROM Partner p")
                .append(PresentationUtils.NEWLINE);
        // Period subqueries compare dataDoc with both bounds; the matching 'initial' subqueries
        // use only dataDoc < :qStart, so every earlier document counts toward the opening balance.
        sb.append("LEFT JOIN ") // rulaj plati
                .append(PresentationUtils.NEWLINE)
                .append("(")
                .append(PresentationUtils.NEWLINE)
                .append("SELECT doc.partner_id, SUM(doc.total) platit ")
                .append(PresentationUtils.NEWLINE)
                .append("FROM Document doc ")
                .append(PresentationUtils.NEWLINE)
                .append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("WHERE doc.tipDoc = :qPlatitDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd")
                .append(PresentationUtils.NEWLINE)
                .append("AND doc.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE);
        if (gestiuneId != null) {
            sb.append("AND accDoc.gestiune_id = :qGestiuneId")
                    .append(PresentationUtils.NEWLINE);
        }
        sb.append("GROUP BY doc.partner_id ")
                .append(PresentationUtils.NEWLINE)
                .append(") pl ON p.id = pl.partner_id")
                .append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN ") // rulaj initial plati
                .append(PresentationUtils.NEWLINE)
                .append("(")
                .append(PresentationUtils.NEWLINE)
                .append("SELECT doc.partner_id, SUM(doc.total) platitInitial ")
                .append(PresentationUtils.NEWLINE)
                .append("FROM Document doc ")
                .append(PresentationUtils.NEWLINE)
                .append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("WHERE doc.tipDoc = :qPlatitDoc AND doc.dataDoc < :qStart")
                .append(PresentationUtils.NEWLINE)
                .append("AND doc.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE);
        if (gestiuneId != null) {
            sb.append("AND accDoc.gestiune_id = :qGestiuneId")
                    .append(PresentationUtils.NEWLINE);
        }
        sb.append("GROUP BY doc.partner_id ")
                .append(PresentationUtils.NEWLINE)
                .append(") pl_initial ON p.id = pl_initial.partner_id")
                .append(PresentationUtils.NEWLINE);

        // A purchase counts its lines' acquisition values and its own total: a document with no
        // total and lines of 100 net plus 19 VAT adds 119, one with total 500 and no lines adds
        // 500.
        sb.append("LEFT JOIN ") // rulaj cumparat
                .append(PresentationUtils.NEWLINE)
                .append("(")
                .append(PresentationUtils.NEWLINE)
                .append("SELECT doc.partner_id, ")
                .append("COALESCE(SUM(op.valoareAchizitieFaraTVA),0)+COALESCE(SUM(op.valoareAchizitieTVA),0)+COALESCE(SUM(doc.total),0) cumparat ")
                .append(PresentationUtils.NEWLINE)
                .append("FROM Document doc ")
                .append(PresentationUtils.NEWLINE)
                .append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("LEFT JOIN (SELECT op.accounting_doc_id, SUM(op.valoareAchizitieFaraTVA) valoareAchizitieFaraTVA, SUM(op.valoareAchizitieTVA) valoareAchizitieTVA FROM Operatiune op GROUP BY op.accounting_doc_id) op ON op.accounting_doc_id = accDoc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("WHERE doc.tipDoc = :qCumparatDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd")
                .append(PresentationUtils.NEWLINE)
                .append("AND doc.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE);
        if (gestiuneId != null) {
            sb.append("AND accDoc.gestiune_id = :qGestiuneId")
                    .append(PresentationUtils.NEWLINE);
        }
        sb.append("GROUP BY doc.partner_id ")
                .append(PresentationUtils.NEWLINE)
                .append(") c ON p.id = c.partner_id")
                .append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN ") // rulaj initial cumparat
                .append(PresentationUtils.NEWLINE)
                .append("(")
                .append(PresentationUtils.NEWLINE)
                .append("SELECT doc.partner_id, ")
                .append("COALESCE(SUM(op.valoareAchizitieFaraTVA),0)+COALESCE(SUM(op.valoareAchizitieTVA),0)+COALESCE(SUM(doc.total),0) cumparatInitial ")
                .append(PresentationUtils.NEWLINE)
                .append("FROM Document doc ")
                .append(PresentationUtils.NEWLINE)
                .append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("LEFT JOIN (SELECT op.accounting_doc_id, SUM(op.valoareAchizitieFaraTVA) valoareAchizitieFaraTVA, SUM(op.valoareAchizitieTVA) valoareAchizitieTVA FROM Operatiune op GROUP BY op.accounting_doc_id) op ON op.accounting_doc_id = accDoc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("WHERE doc.tipDoc = :qCumparatDoc AND doc.dataDoc < :qStart")
                .append(PresentationUtils.NEWLINE)
                .append("AND doc.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE);
        if (gestiuneId != null) {
            sb.append("AND accDoc.gestiune_id = :qGestiuneId")
                    .append(PresentationUtils.NEWLINE);
        }
        sb.append("GROUP BY doc.partner_id ")
                .append(PresentationUtils.NEWLINE)
                .append(") c_initial ON p.id = c_initial.partner_id")
                .append(PresentationUtils.NEWLINE);

        sb.append("LEFT JOIN ") // rulaj incas
                .append(PresentationUtils.NEWLINE)
                .append("(")
                .append(PresentationUtils.NEWLINE)
                .append("SELECT doc.partner_id, SUM(doc.total) incasat ")
                .append(PresentationUtils.NEWLINE)
                .append("FROM Document doc ")
                .append(PresentationUtils.NEWLINE)
                .append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("WHERE doc.tipDoc = :qIncasatDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd")
                .append(PresentationUtils.NEWLINE)
                .append("AND doc.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE);
        if (gestiuneId != null) {
            sb.append("AND accDoc.gestiune_id = :qGestiuneId")
                    .append(PresentationUtils.NEWLINE);
        }
        sb.append("GROUP BY doc.partner_id ")
                .append(PresentationUtils.NEWLINE)
                .append(") i ON p.id = i.partner_id")
                .append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN ") // rulaj initial incas
                .append(PresentationUtils.NEWLINE)
                .append("(")
                .append(PresentationUtils.NEWLINE)
                .append("SELECT doc.partner_id, SUM(doc.total) incasatInitial ")
                .append(PresentationUtils.NEWLINE)
                .append("FROM Document doc ")
                .append(PresentationUtils.NEWLINE)
                .append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("WHERE doc.tipDoc = :qIncasatDoc AND doc.dataDoc < :qStart")
                .append(PresentationUtils.NEWLINE)
                .append("AND doc.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE);
        if (gestiuneId != null) {
            sb.append("AND accDoc.gestiune_id = :qGestiuneId")
                    .append(PresentationUtils.NEWLINE);
        }
        sb.append("GROUP BY doc.partner_id ")
                .append(PresentationUtils.NEWLINE)
                .append(") i_initial ON p.id = i_initial.partner_id")
                .append(PresentationUtils.NEWLINE);
        // Sales use the same shape as purchases with sale values: net plus VAT of the lines, plus
        // the document total.
        sb.append("LEFT JOIN ") // rulaj vandut
                .append(PresentationUtils.NEWLINE)
                .append("(")
                .append(PresentationUtils.NEWLINE)
                .append("SELECT doc.partner_id, ")
                .append("COALESCE(SUM(op.valoareVanzareFaraTVA),0)+COALESCE(SUM(op.valoareVanzareTVA),0)+COALESCE(SUM(doc.total),0) vandut ")
                .append(PresentationUtils.NEWLINE)
                .append("FROM Document doc ")
                .append(PresentationUtils.NEWLINE)
                .append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("LEFT JOIN (SELECT op.accounting_doc_id, SUM(op.valoareVanzareFaraTVA) valoareVanzareFaraTVA, SUM(op.valoareVanzareTVA) valoareVanzareTVA FROM Operatiune op GROUP BY op.accounting_doc_id) op ON op.accounting_doc_id = accDoc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("WHERE doc.tipDoc = :qVandutDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd")
                .append(PresentationUtils.NEWLINE)
                .append("AND doc.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE);
        if (gestiuneId != null) {
            sb.append("AND accDoc.gestiune_id = :qGestiuneId")
                    .append(PresentationUtils.NEWLINE);
        }
        sb.append("GROUP BY doc.partner_id ")
                .append(PresentationUtils.NEWLINE)
                .append(") v ON p.id = v.partner_id")
                .append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN ") // rulaj initial vandut
                .append(PresentationUtils.NEWLINE)
                .append("(")
                .append(PresentationUtils.NEWLINE)
                .append("SELECT doc.partner_id, ")
                .append("COALESCE(SUM(op.valoareVanzareFaraTVA),0)+COALESCE(SUM(op.valoareVanzareTVA),0)+COALESCE(SUM(doc.total),0) vandutInitial ")
                .append(PresentationUtils.NEWLINE)
                .append("FROM Document doc ")
                .append(PresentationUtils.NEWLINE)
                .append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("LEFT JOIN (SELECT op.accounting_doc_id, SUM(op.valoareVanzareFaraTVA) valoareVanzareFaraTVA, SUM(op.valoareVanzareTVA) valoareVanzareTVA FROM Operatiune op GROUP BY op.accounting_doc_id) op ON op.accounting_doc_id = accDoc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("WHERE doc.tipDoc = :qVandutDoc AND doc.dataDoc < :qStart")
                .append(PresentationUtils.NEWLINE)
                .append("AND doc.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE);
        if (gestiuneId != null) {
            sb.append("AND accDoc.gestiune_id = :qGestiuneId")
                    .append(PresentationUtils.NEWLINE);
        }
        sb.append("GROUP BY doc.partner_id ")
                .append(PresentationUtils.NEWLINE)
                .append(") v_initial ON p.id = v_initial.partner_id")
                .append(PresentationUtils.NEWLINE);

        // Accumulated discount is the sum of total times discountPercentage over INCASARE discount
        // documents in the period; spent discount is the plain total of PLATA discount documents.
        // These two subqueries ignore gestiuneId and have no opening part.
        sb.append("LEFT JOIN ") // rulaj discounturi acumulate
                .append(PresentationUtils.NEWLINE)
                .append("(")
                .append(PresentationUtils.NEWLINE)
                .append("SELECT doc.partner_id, ")
                .append("SUM(doc.total*discDoc.discountPercentage) discAc ")
                .append(PresentationUtils.NEWLINE)
                .append("FROM Document doc ")
                .append(PresentationUtils.NEWLINE)
                .append("INNER JOIN DocumentWithDiscount discDoc ON discDoc.id = doc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("WHERE doc.tipDoc = :qIncasatDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd")
                .append(PresentationUtils.NEWLINE)
                .append("AND doc.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE)
                .append("GROUP BY doc.partner_id ")
                .append(PresentationUtils.NEWLINE)
                .append(") dAcum ON p.id = dAcum.partner_id")
                .append(PresentationUtils.NEWLINE);
        sb.append("LEFT JOIN ") // rulaj discounturi chelt
                .append(PresentationUtils.NEWLINE)
                .append("(")
                .append(PresentationUtils.NEWLINE)
                .append("SELECT doc.partner_id, ")
                .append("SUM(doc.total) discCh ")
                .append(PresentationUtils.NEWLINE)
                .append("FROM Document doc ")
                .append(PresentationUtils.NEWLINE)
                .append("INNER JOIN DocumentWithDiscount discDoc ON discDoc.id = doc.id ")
                .append(PresentationUtils.NEWLINE)
                .append("WHERE doc.tipDoc = :qPlatitDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd")
                .append(PresentationUtils.NEWLINE)
                .append("AND doc.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE)
                .append("GROUP BY doc.partner_id ")
                .append(PresentationUtils.NEWLINE)
                .append(") dChelt ON p.id = dChelt.partner_id")
                .append(PresentationUtils.NEWLINE);
        sb.append("WHERE p.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE);
        if (partnerId != null) {
            sb.append("AND p.id = :qPartnerId")
                    .append(PresentationUtils.NEWLINE);
        }

        // The type parameters are bound as enum names in text, matching how the native subqueries
        // compare doc.tipDoc.
        Query query = em.createNativeQuery(sb.toString());
        query.setParameter("qCompanyId", company.getId());
        query.setParameter("qStart", from.atStartOfDay());
        query.setParameter("qEnd", to.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
        if (partnerId != null) {
            query.setParameter("qPartnerId", partnerId);
        }
        if (gestiuneId != null) {
            query.setParameter("qGestiuneId", gestiuneId);
        }
        query.setParameter("qPlatitDoc", Document.TipDoc.PLATA.toString());
        query.setParameter("qCumparatDoc", Document.TipDoc.CUMPARARE.toString());
        query.setParameter("qIncasatDoc", Document.TipDoc.INCASARE.toString());
        query.setParameter("qVandutDoc", Document.TipDoc.VANZARE.toString());
        // The gestiune name is looked up once and copied into every row; an empty string is used
        // without a gestiune.
        String gestiuneName = (gestiuneId != null) ? em.find(Gestiune.class, gestiuneId).getName() : "";
        final Stream<Object[]> resultStream = query.getResultStream();
        // Column positions follow the SELECT list: 0 id, 1 name, 2 to 5 the supplier figures, 6 to
        // 9 the customer figures, 10 to 12 the discounts, 13 the phone. Accumulated and available
        // discounts go through NumberUtils.truncate with 2 decimals; spent discount is kept as
        // returned.
        return resultStream.map(colArray -> {
                    final RulajPartener rulaj = new RulajPartener();
                    rulaj.setGestiune(gestiuneName);
                    rulaj.setId((Long) colArray[0]);
                    rulaj.setName((String) colArray[1]);
                    rulaj.setRulajPlati((BigDecimal) colArray[2]);
                    rulaj.setRulajAch((BigDecimal) colArray[3]);
                    rulaj.setSi_dePlata((BigDecimal) colArray[4]);
                    rulaj.setDePlata((BigDecimal) colArray[5]);
                    rulaj.setRulajIncas((BigDecimal) colArray[6]);
                    rulaj.setRulajVanz((BigDecimal) colArray[7]);
                    rulaj.setSi_deIncas((BigDecimal) colArray[8]);
                    rulaj.setDeIncasat((BigDecimal) colArray[9]);
                    rulaj.setDiscAcum(NumberUtils.truncate((BigDecimal) colArray[10], 2));
                    rulaj.setDiscChelt((BigDecimal) colArray[11]);
                    rulaj.setDiscDisponibil(NumberUtils.truncate((BigDecimal) colArray[12], 2));
                    rulaj.setPhoneNumber((String) colArray[13]);
                    return rulaj;
                }
        ).collect(ListUtils.toImmutableList());
    }



    // Returns INCASARE and PLATA documents of the period that went through the cash register or a
    // bank account, grouped by calendar day, with each day's opening balance: every earlier
    // collection minus every earlier payment with regCasa true or a bank account, optionally in
    // one gestiune. Only days that have documents get a balance. Example: 5000 collected and 3200
    // paid before a day gives 1800.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value = 5L, unit = TimeUnit.MINUTES)
    public InvocationResult regIncasariPlati(Integer gestiuneId, LocalDate from, LocalDate to) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        // first get and group the payments (account/cash) per date
        Map<LocalDate, // gather documents by date
                List<AccountingDocument>> accDocsByDate = filteredDocuments(gestiuneId, null, null,
                        from, to, AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT,
                        AccountingDocument.BancaLoad.INDIFERENT, null,
                        AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI,
                        AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null,
                        AccountingDocument.ContaLoad.INDIFERENT, null, null).stream()
                .map(AccountingDocument.class::cast)
                .filter(accDoc -> accDoc.isRegCasa() || accDoc.inContBancar())
                .filter(accDoc -> TipDoc.INCASARE.equals(accDoc.getTipDoc())
                || TipDoc.PLATA.equals(accDoc.getTipDoc()))
                .collect(Collectors.groupingBy(accDoc -> accDoc.getDataDoc().toLocalDate()));

        // then calculate the balance of these payments before each date
        ImmutableMap<LocalDate, BigDecimal> solduriInitiale
                = accDocsByDate.entrySet().stream()
                        .map(entry -> {
                            // Two JPQL sums run per day with documents, so a range with 30 such
                            // days issues 60 queries; the balance uses dataDoc before the day's
                            // start, so the day's own documents are excluded.
                            Query siIncasatQ = em.createQuery("SELECT COALESCE(SUM(accDoc.total), 0) FROM AccountingDocument accDoc WHERE accDoc.company = :qCompany AND accDoc.dataDoc < :qStart AND accDoc.tipDoc = :qIncasatDoc AND (accDoc.regCasa = :qRegCasa OR accDoc.contBancar IS NOT NULL)" + (gestiuneId == null ? "" : " AND accDoc.gestiune.id = :qGestiuneId"));
                            siIncasatQ.setParameter("qCompany", company);
                            siIncasatQ.setParameter("qStart", entry.getKey().atStartOfDay());
                            siIncasatQ.setParameter("qIncasatDoc", TipDoc.INCASARE);
                            siIncasatQ.setParameter("qRegCasa", true);
                            if (gestiuneId != null) {
                                siIncasatQ.setParameter("qGestiuneId", gestiuneId);
                            }
                            BigDecimal siIncasat = (BigDecimal) siIncasatQ.getSingleResult();

                            Query siPlataQ = em.createQuery("SELECT COALESCE(SUM(accDoc.total), 0) FROM AccountingDocument accDoc WHERE accDoc.company = :qCompany AND accDoc.dataDoc < :qStart AND accDoc.tipDoc = :qPlataDoc AND (accDoc.regCasa = :qRegCasa OR accDoc.contBancar IS NOT NULL)" + (gestiuneId == null ? "" : " AND accDoc.gestiune.id = :qGestiuneId"));
                            siPlataQ.setParameter("qCompany", company);
                            siPlataQ.setParameter("qStart", entry.getKey().atStartOfDay());
                            siPlataQ.setParameter("qPlataDoc", TipDoc.PLATA);
                            siPlataQ.setParameter("qRegCasa", true);
                            if (gestiuneId != null) {
                                siPlataQ.setParameter("qGestiuneId", gestiuneId);
                            }
                            BigDecimal siPlata = (BigDecimal) siPlataQ.getSingleResult();

                            return Maps.immutableEntry(entry.getKey(), siIncasat.subtract(siPlata));
                        })
                        .collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
        // ImmutableMap.of with two pairs returns the grouped documents and the balances together.
        return InvocationResult.ok(ImmutableMap.of("accounting_doc_key", accDocsByDate, "sold_initial_key", solduriInitiale));
    }

    // Registers a daily Z receipt bfz for the user's selected gestiune. It refuses negative card
    // or cash amounts, a blank number, a missing or future date and a receipt already recorded,
    // then creates the cash, discount and card documents and returns regCasa for that single day.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "register_z"})
    public InvocationResult inregistreazaZ(String bfz, LocalDate date, BigDecimal discount, BigDecimal numerar, ImmutableMap<Integer, BigDecimal> contBancarIdToAmount) {
        if ((contBancarIdToAmount.values().stream().filter(amount -> NumberUtils.smallerThan(amount, BigDecimal.ZERO)).findAny()).isPresent()) {
            return InvocationResult.canceled(Problem.code("IZ_421").description("Totalul de pe card nu poate fi negativ!"));
        }
        if (numerar.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(Problem.code("IZ_424").description("Totalul in numerar nu poate fi negativ!"));
        }
        if (StringUtils.isEmpty(bfz)) {
            return InvocationResult.canceled(Problem.code("IZ_427").description("Trebuie sa specificati numarul bonului!"));
        }
        if (LocalDateUtils.inFutureOrNull(date)) {
            return InvocationResult.canceled(Problem.code("IZ_430").description("Data bonului trebuie specificata si nu poate fi in viitor!"));
        }

        // check that the bon is not already in, on the same date
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        Partner opInternaPartner = opInternaPartner(company);
        Partner cardPartner = cardPartner(company);// default counterpart for card

        // checking that the designated bfz is not already in
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        // The duplicate query matches card documents as VANZARE, the type this method gives them
        // below.
        CriteriaQuery<AccountingDocument> select = cq.select(rootEntry)
                .where(cb.and(
                        cb.equal(rootEntry.get("company"), company),
                        cb.equal(rootEntry.get("gestiune"), user.getSelectedGestiune()),
                        cb.equal(cb.lower(rootEntry.get("nrDoc")), bfz.toLowerCase()),
                        cb.or(cb.and(cb.equal(rootEntry.get("partner"), opInternaPartner), cb.equal(rootEntry.get("tipDoc"), TipDoc.INCASARE)),
                                cb.and(cb.equal(rootEntry.get("partner"), cardPartner), cb.equal(rootEntry.get("tipDoc"), TipDoc.VANZARE))),
                        cb.between(rootEntry.get("dataDoc"), date.atStartOfDay(), date.atTime(LocalDateUtils.POSTGRES_MAX_TIME))
                ));
        TypedQuery<AccountingDocument> query = em.createQuery(select);
        // Any earlier cash receipt of the internal partner or card sale of the card partner with the
        // same number, compared without case, for the same company, gestiune and calendar day
        // blocks a second registration.
        AccountingDocument bfzRegistered = query.getResultStream().findAny().orElse(null);
        if (bfzRegistered != null) {
            return InvocationResult.canceled(Problem.code("IZ_448").description("Bonul " + bfzRegistered.getNrDoc() + " este deja inregistrat!"));
        }

        BigDecimal totalCard = contBancarIdToAmount.values().stream().filter(cardAmount -> NumberUtils.greaterThan(cardAmount, BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // The discount is always stored as a positive amount, whatever sign it arrives with.
        discount = discount.abs().max(BigDecimal.ZERO);
        // Example: numerar 100 and discount -5 give a cash document of 105 and a discount document
        // of -5, netting 100 in the cash register.
        BigDecimal totalIncasare = numerar.add(discount);
        // The VAT rate comes from the company's 'tva_percent' property, 0.19 when unset, and
        // becomes the divisor used to extract VAT from gross totals.
        BigDecimal tvaPercent = NumberUtils.parse(getPersistedProp(company, "tva_percent").getValueOr("0.19"));
        BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

        BigDecimal vanzariPrinCasa = vanzariPrinCasa(date, user.getSelectedGestiune(), company);
        // The comparison uses cash plus positive card amounts, without the discount, against the
        // day's receipt sales; a mismatch only creates a notification and does not stop
        // registration.
        BigDecimal totalBfz = numerar.add(totalCard);

        if (!NumberUtils.equal(vanzariPrinCasa, totalBfz)) {
            // warn the user when the Z total differs from the computed sales
            createNotificationOperation(user,
                    "ATENTIE", MessageFormat.format("{0} Total BFZ={1} RON NU ESTE EGAL CU VANZARILE DIN CALCULATOR={2} RON", bfz, PresentationUtils.displayBigDecimal(totalBfz), PresentationUtils.displayBigDecimal(vanzariPrinCasa)));
        }

        // A cash document is created only for a positive cash-plus-discount total; zero cash and
        // zero discount write nothing.
        if (totalIncasare.compareTo(BigDecimal.ZERO) > 0) {
            AccountingDocument incasareNumerarDoc = new AccountingDocument();
            incasareNumerarDoc.setCompany(company);
            incasareNumerarDoc.setPartner(opInternaPartner);
            incasareNumerarDoc.setName("VANZARI NUMERAR");
            incasareNumerarDoc.setTipDoc(TipDoc.INCASARE);
            incasareNumerarDoc.setTotal(totalIncasare);
            incasareNumerarDoc.setTotalTva(AccountingDocument.extractTvaAmount(totalIncasare, tvaExtractDivisor));
            incasareNumerarDoc.setDataDoc(date.atStartOfDay());
            incasareNumerarDoc.setOperator(user);
            incasareNumerarDoc.setGestiune(user.getSelectedGestiune());
            incasareNumerarDoc.setDoc("MONETAR");
            incasareNumerarDoc.setNrDoc(bfz);
            incasareNumerarDoc.setRpz(true);
            incasareNumerarDoc.setRegCasa(true);
            incasareNumerarDoc.setInContabilitate(true);
            em.persist(incasareNumerarDoc);
        }

        // The discount document has a negative total and is not rpz, unlike the cash document.
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            AccountingDocument discountDoc = new AccountingDocument();
            discountDoc.setCompany(company);
            discountDoc.setPartner(opInternaPartner);
            discountDoc.setName("DISCOUNT");
            discountDoc.setTipDoc(TipDoc.INCASARE);
            discountDoc.setTotal(discount.negate());
            discountDoc.setTotalTva(AccountingDocument.extractTvaAmount(discount.negate(), tvaExtractDivisor));
            discountDoc.setDataDoc(date.atStartOfDay());
            discountDoc.setOperator(user);
            discountDoc.setGestiune(user.getSelectedGestiune());
            discountDoc.setDoc("MONETAR");
            discountDoc.setNrDoc(bfz);
            discountDoc.setRpz(false);
            discountDoc.setRegCasa(true);
            discountDoc.setInContabilitate(true);
            em.persist(discountDoc);
        }

        // One VANZARE document per bank account with a positive amount; an unknown or foreign
        // account throws, rolling back the documents persisted before it.
        contBancarIdToAmount.entrySet().stream()
                .filter(contBancarIdToAmountE -> NumberUtils.greaterThan(contBancarIdToAmountE.getValue(), BigDecimal.ZERO))// sa nu fie negative
                .forEach(contBancarIdToAmountE -> {
                    ContBancar cont = em.find(ContBancar.class, contBancarIdToAmountE.getKey());
                    if (cont == null) {
                        throw new IllegalArgumentException("IZ_1981 - Contul bancar cu idx " + contBancarIdToAmountE.getKey() + " nu a fost gasit!");
                    }
                    if (!Objects.equals(cont.getCompany(), company)) {
                        throw new IllegalArgumentException(MessageFormat.format("IZ_1984 - Compania contului bancar este {0}, iar compania selectata {1}!", PresentationUtils.safeString(cont.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName)));
                    }
                    AccountingDocument cardDoc = new AccountingDocument();
                    cardDoc.setCompany(company);
                    cardDoc.setPartner(cardPartner);
                    cardDoc.setName("VANZARI CARD " + cont.displayName());
                    // Card sales are recorded as VANZARE linked to the bank account, not as
                    // INCASARE with regCasa; the duplicate check above looks for them too.
                    cardDoc.setTipDoc(TipDoc.VANZARE);
                    cardDoc.setTotal(contBancarIdToAmountE.getValue());
                    cardDoc.setTotalTva(AccountingDocument.extractTvaAmount(contBancarIdToAmountE.getValue(), tvaExtractDivisor));
                    cardDoc.setDataDoc(date.atStartOfDay());
                    cardDoc.setOperator(user);
                    cardDoc.setGestiune(user.getSelectedGestiune());
                    cardDoc.setDoc("CARD");
                    cardDoc.setNrDoc(bfz);
                    cardDoc.setContBancar(cont);
                    cardDoc.setRpz(true);
                    cardDoc.setInContabilitate(true);
                    em.persist(cardDoc);
                });
        // The selected gestiune is read through getId() here, so the result shows that gestiune's
        // register for the single date.
        return regCasa(user.getSelectedGestiune().getId(), date, date);
    }



    // Registers a Z receipt split by category: finished products, goods, services, tips and
    // packaging, plus discount and card amounts, each category non-negative. It logs the grinder
    // counter, compares the computed Z total with the day's receipt sales and the counter with
    // produced coffees, creating warnings on mismatch, derives the VAT rate from totalTva, and
    // writes one INCASARE document per positive category and per positive card amount.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "register_z"})
    @Override
    public InvocationResult inregistreazaZ(final String bfz, final LocalDate date, final BigDecimal discount, 
            final BigDecimal prodFinit, final BigDecimal marfa, final BigDecimal servicii, final BigDecimal bacsis,
            final BigDecimal ambalaje, final BigDecimal totalTva, final ImmutableMap<Integer, BigDecimal> contBancarIdToAmount, final int nrCafele) {
        if (contBancarIdToAmount.values().stream().filter(amount -> NumberUtils.smallerThan(amount, BigDecimal.ZERO)).findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_421").description("Totalul de pe card nu poate fi negativ!"));
        }
        if (prodFinit.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_424").description("Total prod finit nu poate fi negativ!"));
        }
        if (marfa.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_425").description("Total marfa nu poate fi negativ!"));
        }
        if (servicii.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_426").description("Total servicii nu poate fi negativ!"));
        }
        if (bacsis.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_4261").description("Total bacsis nu poate fi negativ!"));
        }
        if (ambalaje.compareTo(BigDecimal.ZERO) < 0) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_4262").description("Total ambalaje nu poate fi negativ!"));
        }
        if (StringUtils.isEmpty(bfz)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_427").description("Trebuie sa specificati numarul bonului!"));
        }
        if (LocalDateUtils.inFutureOrNull(date)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_430").description("Data bonului trebuie specificata si nu poate fi in viitor!"));
        }
        final User user = loginBean.loggedUser();
        final Company company = user.getSelectedCompany();
        final Gestiune gestiune = user.getSelectedGestiune();
        final Partner opInternaPartner = opInternaPartner(company);
        final Partner cardPartner = cardPartner(company);

        final CriteriaBuilder cb = em.getCriteriaBuilder();
        final CriteriaQuery<AccountingDocument> cq = cb.createQuery(AccountingDocument.class);
        final Root<AccountingDocument> rootEntry = cq.from(AccountingDocument.class);
        // A receipt counts as already registered when a collection document with the same number
        // exists for the same company, management unit, internal-operation partner and calendar
        // day, or a card document of the card partner likewise. The number is compared without
        // regard to case.
        final CriteriaQuery<AccountingDocument> select = cq
                .select(rootEntry)
                .where(cb.and(
                        cb.equal(rootEntry.get("company"), company),
                        cb.equal(rootEntry.get("gestiune"), gestiune),
                        cb.equal(cb.lower(rootEntry.<String>get("nrDoc")), bfz.toLowerCase()),
                        rootEntry.get("partner").in(opInternaPartner, cardPartner),
                        cb.equal(rootEntry.get("tipDoc"), Document.TipDoc.INCASARE),                        
                        cb.between(rootEntry.<LocalDateTime>get("dataDoc"), date.atStartOfDay(), date.atTime(LocalDateUtils.POSTGRES_MAX_TIME))));

        final TypedQuery<AccountingDocument> query = em.createQuery(select);
        final AccountingDocument bfzRegistered = query.getResultStream().findAny().orElse(null);
        if (bfzRegistered != null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("IZ_448").description("Bonul " + bfzRegistered.getNrDoc() + " este deja inregistrat!"));
        }

        // The discount is taken as a positive amount whatever its sign.
        final BigDecimal discountAbs = discount.abs().max(BigDecimal.ZERO);
        
        final BigDecimal totalCard = contBancarIdToAmount.values().stream().filter(cardAmount -> NumberUtils.greaterThan(cardAmount, BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // Card amounts are taken out of services first; any part services cannot cover is taken
        // from finished products. Example: services 30, card 50, finished 100, discount 10 give
        // services 0 and finished 100 + 10 - 20 = 90.
        final BigDecimal calcServicii = servicii.subtract(totalCard);
        final BigDecimal totalServicii = calcServicii.max(BigDecimal.ZERO);
        final BigDecimal totalProdFinit = NumberUtils.smallerThan(calcServicii, BigDecimal.ZERO) ? 
                    prodFinit.add(discountAbs).add(calcServicii)
                        : prodFinit.add(discountAbs);
        // The grinder counter notification is always created, before any comparison.
        createNotificationOperation(company, gestiune, user, "CAFELE", "Contor rasnita(" + bfz + "): " + nrCafele, false);
        final BigDecimal vanzariPrinCasa = vanzariPrinCasa(date, gestiune, company);
        // totalBfz always equals finished products plus goods, services, tips and packaging as
        // entered: with finished 100, goods 40, services 30, card 50 and discount 10 it is 90 - 10
        // + 40 + 0 + 50 = 170 = 100 + 40 + 30.
        final BigDecimal totalBfz = NumberUtils.add(totalProdFinit.subtract(discountAbs), marfa, totalServicii, bacsis, ambalaje, totalCard);
        if (!NumberUtils.equal(vanzariPrinCasa, totalBfz)) {
            createNotificationOperation(company, gestiune, user,
                    "ATENTIE", MessageFormat.format("{0} Total BFZ={1} RON NU ESTE EGAL CU VANZARILE DIN CALCULATOR={2} RON",
                                                    bfz,
                                                    PresentationUtils.displayBigDecimal(totalBfz),
                                                    PresentationUtils.displayBigDecimal(vanzariPrinCasa)), true);
        }
        final int cafeleProduse = cafeleProduse(date, gestiune, company);
        if(nrCafele != cafeleProduse) {
            createNotificationOperation(company, gestiune, user,
                                        "ATENTIE", MessageFormat.format("{0} Contor rasnita={1} cafele IAR CAFELELE PRODUSE IN CALCULATOR={2} cafele",
                                                                        bfz,
                                                                        nrCafele,
                                                                        cafeleProduse), true);
        }
        // The rate is totalTva over the net total: totalBfz 119 with totalTva 19 gives 19 / 100 =
        // 0.19, computed to 12 decimals with HALF_EVEN.
        final BigDecimal tvaPercent = NumberUtils.divide(totalTva, totalBfz.subtract(totalTva), 12, RoundingMode.HALF_EVEN);
        final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

        if (NumberUtils.greaterThan(totalProdFinit, BigDecimal.ZERO)) {
            final AccountingDocument incasareProdFinitDoc = new AccountingDocument();
            incasareProdFinitDoc.setCompany(company);                        
            incasareProdFinitDoc.setPartner(opInternaPartner);
            incasareProdFinitDoc.setName("VANZARI PRODUS FINIT");
            incasareProdFinitDoc.setTipDoc(Document.TipDoc.INCASARE);
            incasareProdFinitDoc.setTotal(totalProdFinit);
            incasareProdFinitDoc.setTotalTva(AccountingDocument.extractTvaAmount(totalProdFinit, tvaExtractDivisor));
            incasareProdFinitDoc.setDataDoc(date.atStartOfDay());
            incasareProdFinitDoc.setOperator(user);
            incasareProdFinitDoc.setGestiune(gestiune);
            incasareProdFinitDoc.setDoc("MONETAR");
            incasareProdFinitDoc.setNrDoc(bfz);
            incasareProdFinitDoc.setRpz(false);
            incasareProdFinitDoc.setRegCasa(true);
            incasareProdFinitDoc.setInContabilitate(true);
            em.persist(incasareProdFinitDoc);
        }
        // The discount document carries the negated amount, so the finished-products document plus
        // the discount document nets to the finished value after card coverage.
        if (NumberUtils.greaterThan(discountAbs, BigDecimal.ZERO)) {
            final AccountingDocument discountDoc = new AccountingDocument();
            discountDoc.setCompany(company);            
            discountDoc.setPartner(opInternaPartner);
            discountDoc.setName("DISCOUNT PRODUS FINIT");
            discountDoc.setTipDoc(Document.TipDoc.INCASARE);
            discountDoc.setTotal(discountAbs.negate());
            discountDoc.setTotalTva(AccountingDocument.extractTvaAmount(discountAbs.negate(), tvaExtractDivisor));
            discountDoc.setDataDoc(date.atStartOfDay());
            discountDoc.setOperator(user);
            discountDoc.setGestiune(gestiune);
            discountDoc.setDoc("MONETAR");
            discountDoc.setNrDoc(bfz);
            discountDoc.setRpz(false);
            discountDoc.setRegCasa(true);
            discountDoc.setInContabilitate(true);
            em.persist(discountDoc);
        }
        if (NumberUtils.greaterThan(marfa, BigDecimal.ZERO)) {
            final AccountingDocument incasareMarfaDoc = new AccountingDocument();
            incasareMarfaDoc.setCompany(company);            
            incasareMarfaDoc.setPartner(opInternaPartner);
            incasareMarfaDoc.setName("VANZARI MARFA");
            incasareMarfaDoc.setTipDoc(Document.TipDoc.INCASARE);
            incasareMarfaDoc.setTotal(marfa);
            incasareMarfaDoc.setTotalTva(AccountingDocument.extractTvaAmount(marfa, tvaExtractDivisor));
            incasareMarfaDoc.setDataDoc(date.atStartOfDay());
            incasareMarfaDoc.setOperator(user);
            incasareMarfaDoc.setGestiune(gestiune);
            incasareMarfaDoc.setDoc("MONETAR");
            incasareMarfaDoc.setNrDoc(bfz);
            incasareMarfaDoc.setRpz(true);
            incasareMarfaDoc.setRegCasa(true);
            incasareMarfaDoc.setInContabilitate(true);
            em.persist(incasareMarfaDoc);
        }
        if (NumberUtils.greaterThan(totalServicii, BigDecimal.ZERO)) {
            final AccountingDocument incasareServiciiDoc = new AccountingDocument();
            incasareServiciiDoc.setCompany(company);            
            incasareServiciiDoc.setPartner(opInternaPartner);
            incasareServiciiDoc.setName("VANZARI SERVICII");
            incasareServiciiDoc.setTipDoc(Document.TipDoc.INCASARE);
            incasareServiciiDoc.setTotal(totalServicii);
            incasareServiciiDoc.setTotalTva(AccountingDocument.extractTvaAmount(totalServicii, tvaExtractDivisor));
            incasareServiciiDoc.setDataDoc(date.atStartOfDay());
            incasareServiciiDoc.setOperator(user);
            incasareServiciiDoc.setGestiune(gestiune);
            incasareServiciiDoc.setDoc("MONETAR");
            incasareServiciiDoc.setNrDoc(bfz);
            incasareServiciiDoc.setRpz(false);
            incasareServiciiDoc.setRegCasa(true);
            incasareServiciiDoc.setInContabilitate(true);
            em.persist(incasareServiciiDoc);
        }
        // Tips and packaging are stored with zero VAT, while the other categories extract VAT
        // through the derived divisor.
        if (NumberUtils.greaterThan(bacsis, BigDecimal.ZERO)) {
            final AccountingDocument incasareBacsisDoc = new AccountingDocument();
            incasareBacsisDoc.setCompany(company);            
            incasareBacsisDoc.setPartner(opInternaPartner);
            incasareBacsisDoc.setName("BACSIS");
            incasareBacsisDoc.setTipDoc(Document.TipDoc.INCASARE);
            incasareBacsisDoc.setTotal(bacsis);
            incasareBacsisDoc.setTotalTva(BigDecimal.ZERO);
            incasareBacsisDoc.setDataDoc(date.atStartOfDay());
            incasareBacsisDoc.setOperator(user);
            incasareBacsisDoc.setGestiune(gestiune);
            incasareBacsisDoc.setDoc("MONETAR");
            incasareBacsisDoc.setNrDoc(bfz);
            incasareBacsisDoc.setRpz(false);
            incasareBacsisDoc.setRegCasa(true);
            incasareBacsisDoc.setInContabilitate(true);
            em.persist(incasareBacsisDoc);
        }
        if (NumberUtils.greaterThan(ambalaje, BigDecimal.ZERO)) {
            final AccountingDocument incasareAmbalajeDoc = new AccountingDocument();
            incasareAmbalajeDoc.setCompany(company);            
            incasareAmbalajeDoc.setPartner(opInternaPartner);
            incasareAmbalajeDoc.setName("AMBALAJE");
            incasareAmbalajeDoc.setTipDoc(Document.TipDoc.INCASARE);
            incasareAmbalajeDoc.setTotal(ambalaje);
            incasareAmbalajeDoc.setTotalTva(BigDecimal.ZERO);
            incasareAmbalajeDoc.setDataDoc(date.atStartOfDay());
            incasareAmbalajeDoc.setOperator(user);
            incasareAmbalajeDoc.setGestiune(gestiune);
            incasareAmbalajeDoc.setDoc("MONETAR");
            incasareAmbalajeDoc.setNrDoc(bfz);
            incasareAmbalajeDoc.setRpz(false);
            incasareAmbalajeDoc.setRegCasa(true);
            incasareAmbalajeDoc.setInContabilitate(true);
            em.persist(incasareAmbalajeDoc);
        }
        // Here card documents are INCASARE, not VANZARE as in the other overload, which is why
        // this method's duplicate query looks only for INCASARE.
        contBancarIdToAmount.entrySet().stream()
                            .filter(contBancarIdToAmountE -> NumberUtils.greaterThan(contBancarIdToAmountE.getValue(), BigDecimal.ZERO))
                            .forEach(contBancarIdToAmountE -> {
                                final ContBancar cont = em.find(ContBancar.class, contBancarIdToAmountE.getKey());
                                if (cont == null) {
                                    throw new IllegalArgumentException("IZ_1981 - Contul bancar cu idx " + contBancarIdToAmountE.getKey() + " nu a fost gasit!");
                                }
                                if (!Objects.equals(cont.getCompany(), company)) {
                                    throw new IllegalArgumentException(MessageFormat.format("IZ_1984 - Compania contului bancar este {0}, iar compania selectata {1}!",
                                            PresentationUtils.safeString(cont.getCompany(), Company::displayName),
                                            PresentationUtils.safeString(company, Company::displayName)));
                                }
                                final AccountingDocument cardDoc = new AccountingDocument();
                                cardDoc.setCompany(company);                                
                                cardDoc.setPartner(cardPartner);
                                cardDoc.setName("VANZARI CARD " + cont.displayName());
                                cardDoc.setTipDoc(Document.TipDoc.INCASARE);
                                cardDoc.setTotal(contBancarIdToAmountE.getValue());
                                cardDoc.setTotalTva(AccountingDocument.extractTvaAmount(contBancarIdToAmountE.getValue(), tvaExtractDivisor));
                                cardDoc.setDataDoc(date.atStartOfDay());
                                cardDoc.setOperator(user);
                                cardDoc.setGestiune(gestiune);
                                cardDoc.setDoc("CARD");
                                cardDoc.setNrDoc(bfz);
                                cardDoc.setContBancar(cont);
                                cardDoc.setRpz(false);
                                cardDoc.setContBancar(cont);
                                cardDoc.setInContabilitate(true);
                                em.persist(cardDoc);                    
                            });
        return regCasa(gestiune.getId(), date, date);
    }
    
    // Sums the gross sale value, net plus VAT with each null as 0, of outgoing lines on 'BON DE
    // CASA' documents of one gestiune and company dated on the given day; with no lines the outer
    // COALESCE gives 0.
    private BigDecimal vanzariPrinCasa(LocalDate date, Gestiune gest, Company company) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COALESCE(SUM(COALESCE(op.valoareVanzareFaraTVA, 0)) + SUM(COALESCE(op.valoareVanzareTVA, 0)), 0) FROM Operatiune op").append(PresentationUtils.NEWLINE)
          .append("WHERE op.accDoc.dataDoc >= :qFrom AND op.accDoc.dataDoc <= :qUntil").append(PresentationUtils.NEWLINE)
          .append("AND op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE)
          .append("AND op.accDoc.gestiune = :qGestiune").append(PresentationUtils.NEWLINE)
          .append("AND op.company = :qCompany").append(PresentationUtils.NEWLINE)
          .append("AND op.accDoc.doc = :qDoc").append(PresentationUtils.NEWLINE);
        final TypedQuery<BigDecimal> query = em.createQuery(sb.toString(), BigDecimal.class);
        query.setParameter("qCompany", company);
        query.setParameter("qFrom", date.atStartOfDay());
        // The upper bound is the same maximum-time bound as in the duplicate query, so the last
        // second of the day is included.
        query.setParameter("qUntil", date.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
        query.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
        query.setParameter("qGestiune", gest);
        query.setParameter("qDoc", "BON DE CASA");
        return query.getResultStream().findFirst().orElse(BigDecimal.ZERO);
    }



    // Cash-register report: documents loaded with DOAR_CASA, filtered to INCASARE and PLATA and
    // grouped by day, with opening balances from earlier regCasa documents only, bank documents
    // excluded. register_z may call it, and both Z registration methods return its result for the
    // registered day.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value=5, unit=TimeUnit.MINUTES)
    @RolesAllowed({"Super Administrator", "register_z"})
    public InvocationResult regCasa(Integer gestiuneId, LocalDate from, LocalDate to) {
        /* Loads the current user and the selected company */
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        Map<LocalDate, List<AccountingDocument>> accDocsByDate = filteredDocuments(gestiuneId, null, null,
            from, to, AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.DOAR_CASA,
            AccountingDocument.BancaLoad.INDIFERENT, null, AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI,
            AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null, AccountingDocument.ContaLoad.INDIFERENT,
            null, null).stream().map(AccountingDocument.class::cast)
                .filter(accDoc -> Document.TipDoc.INCASARE.equals(accDoc.getTipDoc())
                    || Document.TipDoc.PLATA.equals(accDoc.getTipDoc())).collect(Collectors
                        .groupingBy(accDoc -> accDoc.getDataDoc().toLocalDate()));

        /* Compute "sold initial" by date. This is the sold for the beginning of the day. */
        ImmutableMap<LocalDate, BigDecimal> solduriInitiale = accDocsByDate.entrySet().stream()
            .map(entry -> {
                /* Sumarizare incasari până la ziua respectiva */
                final String siIncasatJPQL = """
                    SELECT COALESCE(SUM(accDoc.total), 0)
                    FROM AccountingDocument accDoc
                    WHERE accDoc.company = :qCompany
                    AND accDoc.dataDoc < :qStart
                    AND accDoc.tipDoc = :qIncasatDoc
                    AND accDoc.regCasa = :qRegCasa""" +
                    (gestiuneId == null ? "" : " AND accDoc.gestiune.id = :qGestiuneId");
                // Two queries run per day with documents; days without documents are absent from
                // both maps.
                Query siIncasatQ = em.createQuery(siIncasatJPQL);
                siIncasatQ.setParameter("qCompany", company);
                siIncasatQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siIncasatQ.setParameter("qIncasatDoc", Document.TipDoc.INCASARE);
                siIncasatQ.setParameter("qRegCasa", true);
                if (gestiuneId != null) {
                    siIncasatQ.setParameter("qGestiuneId", gestiuneId);
                }
                BigDecimal siIncasat = (BigDecimal)siIncasatQ.getSingleResult();

                /* Sumarizare plati până la ziua respectiva */
                final String siPlataJPQL = """
                    SELECT COALESCE(SUM(accDoc.total), 0)
                    FROM AccountingDocument accDoc
                    WHERE accDoc.company = :qCompany
                    AND accDoc.dataDoc < :qStart
                    AND accDoc.tipDoc = :qPlataDoc
                    AND accDoc.regCasa = :qRegCasa""" +
                    (gestiuneId == null ? "" : " AND accDoc.gestiune.id = :qGestiuneId");
                Query siPlataQ = em.createQuery(siPlataJPQL);
                siPlataQ.setParameter("qCompany", company);
                siPlataQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siPlataQ.setParameter("qPlataDoc", Document.TipDoc.PLATA);
                siPlataQ.setParameter("qRegCasa", true);
                if (gestiuneId != null) {
                    siPlataQ.setParameter("qGestiuneId", gestiuneId);
                }
                BigDecimal siPlata = (BigDecimal)siPlataQ.getSingleResult();

                return Maps.immutableEntry(entry.getKey(), siIncasat.subtract(siPlata));
            }).collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));

        return InvocationResult.ok(ImmutableMap.of(
            "accounting_doc_key", accDocsByDate,
            "sold_initial_key", solduriInitiale));
    }

    // RPZ register: loads RPZ documents of every gestiune, splits each through separateForRPZ, and
    // only then keeps those whose gestiune id equals gestiuneId, so the filter applies to the
    // split documents. Each day's opening balance is earlier RPZ purchases and payments minus
    // earlier RPZ sales and collections.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value=5, unit=TimeUnit.MINUTES)
    public InvocationResult regRPZ(Integer gestiuneId, LocalDate from, LocalDate to) {
        /* Loads the current user and the selected company */
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        Map<LocalDate, List<AccountingDocument>> accDocsByDate = filteredDocuments(null, null, null,
            from, to, AccountingDocument.RPZLoad.DOAR_RPZ, AccountingDocument.CasaLoad.INDIFERENT,
            AccountingDocument.BancaLoad.INDIFERENT, null, AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI,
            AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null, AccountingDocument.ContaLoad.INDIFERENT,
            null, null).stream().map(AccountingDocument.class::cast)
                .flatMap(AccountingDocument::separateForRPZ)
                .filter(accDoc -> gestiuneId == null || Objects.equals(accDoc.getGestiune().getId(), gestiuneId))
                .collect(Collectors.groupingBy(accDoc -> accDoc.getDataDoc().toLocalDate()));

        /* Compute "sold initial" by date. This is the sold for the beginning of the day. */
        ImmutableMap<LocalDate, BigDecimal> solduriInitiale = accDocsByDate.entrySet().stream()
            .map(entry -> {
                // The opening balance for a day adds, over all earlier RPZ documents, the RPZ
                // operation values (without VAT plus VAT) and the document totals, for purchases
                // and payments. Each COALESCE turns an empty SUM into 0. The RPZ operations are
                // summed per document first, so each document adds its total once.
                final String siIntrareJPQL = """
                    SELECT COALESCE(SUM(op.valoareVanzareFaraTVA), 0) + COALESCE(SUM(op.valoareVanzareTVA), 0)+ COALESCE(SUM(accDoc.total), 0)
                    FROM AccountingDocument accDoc LEFT JOIN (SELECT o.accDoc.id AS accDocId, SUM(o.valoareVanzareFaraTVA) AS valoareVanzareFaraTVA,
                    SUM(o.valoareVanzareTVA) AS valoareVanzareTVA FROM Operatiune o WHERE o.rpz = :qRpz""" +
                        (gestiuneId == null ? "" : " AND o.gestiune.id = :qGestiuneId") + """

                    GROUP BY o.accDoc.id) op ON op.accDocId = accDoc.id
                    WHERE accDoc.company = :qCompany
                    AND accDoc.dataDoc < :qStart
                    AND accDoc.rpz = :qRpz
                    AND (accDoc.tipDoc = :qCumparatDoc OR accDoc.tipDoc = :qPlataDoc)""" +
                    (gestiuneId == null ? "" : " AND (op.accDocId IS NOT NULL OR accDoc.gestiune.id = :qGestiuneId)");
                Query siIntrareQ = em.createQuery(siIntrareJPQL);
                siIntrareQ.setParameter("qCompany", company);
                siIntrareQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siIntrareQ.setParameter("qCumparatDoc", Document.TipDoc.CUMPARARE);
                siIntrareQ.setParameter("qPlataDoc", Document.TipDoc.PLATA);
                siIntrareQ.setParameter("qRpz", true);
                if (gestiuneId != null) {
                    siIntrareQ.setParameter("qGestiuneId", gestiuneId);
                }
                BigDecimal siIntrare = (BigDecimal)siIntrareQ.getSingleResult();

                // The outgoing query mirrors the incoming one with VANZARE and INCASARE; both sum
                // sale values of RPZ lines together with document totals.
                final String siIesireJPQL = """
                    SELECT COALESCE(SUM(op.valoareVanzareFaraTVA), 0) + COALESCE(SUM(op.valoareVanzareTVA), 0) + COALESCE(SUM(accDoc.total), 0)
                    FROM AccountingDocument accDoc LEFT JOIN (SELECT o.accDoc.id AS accDocId, SUM(o.valoareVanzareFaraTVA) AS valoareVanzareFaraTVA,
                    SUM(o.valoareVanzareTVA) AS valoareVanzareTVA FROM Operatiune o WHERE o.rpz = :qRpz""" +
                        (gestiuneId == null ? "" : " AND o.gestiune.id = :qGestiuneId") + """

                    GROUP BY o.accDoc.id) op ON op.accDocId = accDoc.id
                    WHERE accDoc.company = :qCompany
                    AND accDoc.dataDoc < :qStart
                    AND accDoc.rpz = :qRpz
                    AND (accDoc.tipDoc = :qVanzareDoc OR accDoc.tipDoc = :qIncasareDoc)""" +
                    (gestiuneId == null ? "" : " AND (op.accDocId IS NOT NULL OR accDoc.gestiune.id = :qGestiuneId)");
                Query siIesireQ = em.createQuery(siIesireJPQL);
                siIesireQ.setParameter("qCompany", company);
                siIesireQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siIesireQ.setParameter("qVanzareDoc", Document.TipDoc.VANZARE);
                siIesireQ.setParameter("qIncasareDoc", Document.TipDoc.INCASARE);
                siIesireQ.setParameter("qRpz", true);
                if (gestiuneId != null) {
                    siIesireQ.setParameter("qGestiuneId", gestiuneId);
                }
                BigDecimal siIesire = (BigDecimal)siIesireQ.getSingleResult();

                return Maps.immutableEntry(entry.getKey(), siIntrare.subtract(siIesire));
            }).collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));

        return InvocationResult.ok(ImmutableMap.of(
            "accounting_doc_key", accDocsByDate,
            "sold_initial_key", solduriInitiale));
    }

    // Bank register: documents loaded with DOAR_BANCA and the optional account filter, kept to
    // INCASARE and PLATA. Opening balances count earlier collections and payments on that account,
    // or on any account when contBancarId is null; no regCasa condition applies here.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value=5, unit=TimeUnit.MINUTES)
    public InvocationResult regBanca(Integer gestiuneId, Integer contBancarId, LocalDate from, LocalDate to) {
        /* Loads the current user and the selected company */
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        Map<LocalDate, List<AccountingDocument>> accDocsByDate = filteredDocuments(gestiuneId, null, null,
                from, to, AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT,
                AccountingDocument.BancaLoad.DOAR_BANCA, contBancarId,
                AccountingDocument.DocumentTypesLoad.FARA_DISCOUNTURI, AccountingDocument.CoveredDocsLoad.INDIFERENT,
                null, null, AccountingDocument.ContaLoad.INDIFERENT, null, null).stream()
            .map(AccountingDocument.class::cast)
            .filter(accDoc -> Document.TipDoc.INCASARE.equals(accDoc.getTipDoc())
                || Document.TipDoc.PLATA.equals(accDoc.getTipDoc())).collect(Collectors
                    .groupingBy(accDoc -> accDoc.getDataDoc().toLocalDate()));

        /* Compute "sold initial" by date. This is the sold for the beginning of the day. */
        ImmutableMap<LocalDate, BigDecimal> solduriInitiale = accDocsByDate.entrySet().stream()
            .map(entry -> {
                /* Sumarizare incasari până la ziua respectiva */
                StringBuilder siIncasatQSB = new StringBuilder("SELECT COALESCE(SUM(accDoc.total), 0) FROM AccountingDocument accDoc")
                    .append(PresentationUtils.NEWLINE);
                siIncasatQSB.append("WHERE accDoc.dataDoc < :qStart AND accDoc.tipDoc = :qIncasatDoc").append(PresentationUtils.NEWLINE);
                siIncasatQSB.append("AND accDoc.company = :qCompany").append(PresentationUtils.NEWLINE);
                if (gestiuneId != null) {
                    siIncasatQSB.append("AND accDoc.gestiune.id = :qGestiuneId").append(PresentationUtils.NEWLINE);
                }
                if (contBancarId != null) {
                    // This last clause has no trailing NEWLINE because nothing is appended after
                    // it.
                    siIncasatQSB.append("AND accDoc.contBancar.id = :qContBancarId");
                } else {
                    siIncasatQSB.append("AND accDoc.contBancar IS NOT NULL");
                }
                Query siIncasatQ = em.createQuery(siIncasatQSB.toString());
                siIncasatQ.setParameter("qCompany", company);
                siIncasatQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siIncasatQ.setParameter("qIncasatDoc", Document.TipDoc.INCASARE);
                if (gestiuneId != null) {
                    siIncasatQ.setParameter("qGestiuneId", gestiuneId);
                }
                if (contBancarId != null) {
                    siIncasatQ.setParameter("qContBancarId", contBancarId);
                }
                BigDecimal siIncasat = (BigDecimal)siIncasatQ.getSingleResult();

                /* Sumarizare plati până la ziua respectiva */
                StringBuilder siPlataQSB = new StringBuilder("SELECT COALESCE(SUM(accDoc.total), 0) FROM AccountingDocument accDoc")
                    .append(PresentationUtils.NEWLINE);
                siPlataQSB.append("WHERE accDoc.dataDoc < :qStart AND accDoc.tipDoc = :qPlataDoc").append(PresentationUtils.NEWLINE);
                siPlataQSB.append("AND accDoc.company = :qCompany").append(PresentationUtils.NEWLINE);
                if (gestiuneId != null) {
                    siPlataQSB.append("AND accDoc.gestiune.id = :qGestiuneId").append(PresentationUtils.NEWLINE);
                }
                if (contBancarId != null) {
                    siPlataQSB.append("AND accDoc.contBancar.id = :qContBancarId");
                } else {
                    siPlataQSB.append("AND accDoc.contBancar IS NOT NULL");
                }
                Query siPlataQ = em.createQuery(siPlataQSB.toString());
                siPlataQ.setParameter("qCompany", company);
                siPlataQ.setParameter("qStart", entry.getKey().atStartOfDay());
                siPlataQ.setParameter("qPlataDoc", Document.TipDoc.PLATA);
                if (gestiuneId != null) {
                    siPlataQ.setParameter("qGestiuneId", gestiuneId);
                }
                if (contBancarId != null) {
                    siPlataQ.setParameter("qContBancarId", contBancarId);
                }
                BigDecimal siPlata = (BigDecimal)siPlataQ.getSingleResult();

                return Maps.immutableEntry(entry.getKey(), siIncasat.subtract(siPlata));
            }).collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));

        return InvocationResult.ok(ImmutableMap.of(
            "accounting_doc_key", accDocsByDate,
            "sold_initial_key", solduriInitiale));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value=5, unit=TimeUnit.MINUTES)
    public ImmutableList<AccountingDocument> contaDocs(Integer gestiuneId, Long partnerId, LocalDate from, LocalDate to) {
        /* Loads the current user and the selected company */
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        // Loads documents marked for accounting (DOAR_CONTA) with optional gestiune and partner
        // filters, grouped by id so fillPaidDocsSetFor can fill their payment links.
        Map<Long, List<AccountingDocument>> contaDocsById = loadAccDocs(user, company, gestiuneId,
            partnerId, null, from, to, AccountingDocument.RPZLoad.INDIFERENT, AccountingDocument.CasaLoad.INDIFERENT,
            AccountingDocument.BancaLoad.INDIFERENT, null, AccountingDocument.ContaLoad.DOAR_CONTA,
            AccountingDocument.CoveredDocsLoad.INDIFERENT, null, null, null, null,
            null).stream().collect(Collectors.groupingBy(Document::getId));

        fillPaidDocsSetFor(contaDocsById);

        // The groups are flattened again and sorted by dataDoc, with documents lacking a date
        // placed first.
        return contaDocsById.values().stream().flatMap(Collection::stream).sorted(Comparator
            .comparing(Document::getDataDoc, Comparator.nullsFirst(Comparator.naturalOrder())))
            .collect(ListUtils.toImmutableList());
    }

    // Bulk-sets the editable flag on documents by id. Any caller may lock documents, but setting
    // editable true needs the strict set_editable_acc_docs permission, otherwise an
    // EJBAccessException is thrown before any update. Only rows of the selected company are
    // updated and counted.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @PermitAll
    public InvocationResult setEditableToAllContaDocs(ImmutableSet<Long> accDocIds, boolean editable) {
        /* Loads the current user and the selected company */
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // Ids are sent in chunks of 16384 per IN list: 40000 ids make three updates of 16384,
        // 16384 and 7232.
        List<List<Long>> accDocIdsChunks = Lists.partition(new ArrayList<>(accDocIds), 16384);

        long updateCount = 0;

        if (editable && !user.getRole().hasStrictPermission("set_editable_acc_docs")) {
            throw new EJBAccessException("WFLYEJB0364: Invocation on method: setEditableToAllContaDocs with editable true not allowed without role set_editable_acc_docs");
        }

        for (List<Long> currentAccDocIds : accDocIdsChunks) {
            final String updateEditableJPQL = """
                UPDATE AccountingDocument
                SET editable = :qEditable
                WHERE company = :qCompany
                AND id IN :qAccDocIds""";
            Query query = em.createQuery(updateEditableJPQL);
            query.setParameter("qCompany", company);
            query.setParameter("qEditable", editable);
            query.setParameter("qAccDocIds", currentAccDocIds);
            // A bulk JPQL UPDATE writes straight to the database, so documents already loaded in
            // this persistence context keep their old flag in memory.
            updateCount += query.executeUpdate();
        }

        return InvocationResult.ok(ImmutableMap.of(
            "update_count_key", updateCount));
    }



	// Partner turnover report like rulajeParteneri, restricted to documents with inContabilitate
	// true, without the id, discount and phone columns.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@TransactionTimeout(value = 5, unit = TimeUnit.MINUTES)
	public ImmutableList<RulajPartener> rulajeParteneriInConta(Integer gestiuneId, Long partnerId, LocalDate from, LocalDate to) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT p.name AS name, COALESCE(pl.platit, 0) AS rulajPlati, COALESCE(c.cumparat, 0) AS rulajAch, COALESCE(c_initial.cumparatInitial, 0)-COALESCE(pl_initial.platitInitial, 0) AS si_dePlata, COALESCE(c_initial.cumparatInitial, 0)-COALESCE(pl_initial.platitInitial, 0) + COALESCE(c.cumparat, 0) - COALESCE(pl.platit, 0) AS dePlata, COALESCE(i.incasat, 0) AS rulajIncas, COALESCE(v.vandut, 0) AS rulajVanz, COALESCE(v_initial.vandutInitial, 0)-COALESCE(i_initial.incasatInitial, 0) AS si_deIncas, COALESCE(v_initial.vandutInitial, 0)-COALESCE(i_initial.incasatInitial, 0) + COALESCE(v.vandut, 0) - COALESCE(i.incasat, 0) AS deIncasat FROM Partner p").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ").append(PresentationUtils.NEWLINE).append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT doc.partner_id, SUM(doc.total) platit ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qPlatitDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (gestiuneId != null)
			sb.append("AND accDoc.gestiune_id = :qGestiuneId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY doc.partner_id ").append(PresentationUtils.NEWLINE).append(") pl ON p.id = pl.partner_id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ").append(PresentationUtils.NEWLINE).append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT doc.partner_id, SUM(doc.total) platitInitial ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qPlatitDoc AND doc.dataDoc < :qStart AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (gestiuneId != null)
			sb.append("AND accDoc.gestiune_id = :qGestiuneId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY doc.partner_id ").append(PresentationUtils.NEWLINE).append(") pl_initial ON p.id = pl_initial.partner_id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ").append(PresentationUtils.NEWLINE).append("(").append(PresentationUtils.NEWLINE);
		// Purchase totals add operation values (without and with VAT) to the document total; the
		// operations are summed per document first, so each document adds its total once.
		sb.append("SELECT doc.partner_id, COALESCE(SUM(op.valoareAchizitieFaraTVA),0)+COALESCE(SUM(op.valoareAchizitieTVA),0)+COALESCE(SUM(doc.total),0) cumparat ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN (SELECT op.accounting_doc_id, SUM(op.valoareAchizitieFaraTVA) valoareAchizitieFaraTVA, SUM(op.valoareAchizitieTVA) valoareAchizitieTVA FROM Operatiune op GROUP BY op.accounting_doc_id) op ON op.accounting_doc_id = accDoc.id ").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qCumparatDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (gestiuneId != null)
			sb.append("AND accDoc.gestiune_id = :qGestiuneId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY doc.partner_id ").append(PresentationUtils.NEWLINE).append(") c ON p.id = c.partner_id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ").append(PresentationUtils.NEWLINE).append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT doc.partner_id, COALESCE(SUM(op.valoareAchizitieFaraTVA),0)+COALESCE(SUM(op.valoareAchizitieTVA),0)+COALESCE(SUM(doc.total),0) cumparatInitial ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN (SELECT op.accounting_doc_id, SUM(op.valoareAchizitieFaraTVA) valoareAchizitieFaraTVA, SUM(op.valoareAchizitieTVA) valoareAchizitieTVA FROM Operatiune op GROUP BY op.accounting_doc_id) op ON op.accounting_doc_id = accDoc.id ").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qCumparatDoc AND doc.dataDoc < :qStart AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (gestiuneId != null)
			sb.append("AND accDoc.gestiune_id = :qGestiuneId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY doc.partner_id ").append(PresentationUtils.NEWLINE).append(") c_initial ON p.id = c_initial.partner_id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ").append(PresentationUtils.NEWLINE).append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT doc.partner_id, SUM(doc.total) incasat ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qIncasatDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (gestiuneId != null)
			sb.append("AND accDoc.gestiune_id = :qGestiuneId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY doc.partner_id ").append(PresentationUtils.NEWLINE).append(") i ON p.id = i.partner_id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ").append(PresentationUtils.NEWLINE).append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT doc.partner_id, SUM(doc.total) incasatInitial ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qIncasatDoc AND doc.dataDoc < :qStart AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (gestiuneId != null)
			sb.append("AND accDoc.gestiune_id = :qGestiuneId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY doc.partner_id ").append(PresentationUtils.NEWLINE).append(") i_initial ON p.id = i_initial.partner_id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ").append(PresentationUtils.NEWLINE).append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT doc.partner_id, COALESCE(SUM(op.valoareVanzareFaraTVA),0)+COALESCE(SUM(op.valoareVanzareTVA),0)+COALESCE(SUM(doc.total),0) vandut ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN (SELECT op.accounting_doc_id, SUM(op.valoareVanzareFaraTVA) valoareVanzareFaraTVA, SUM(op.valoareVanzareTVA) valoareVanzareTVA FROM Operatiune op GROUP BY op.accounting_doc_id) op ON op.accounting_doc_id = accDoc.id ").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qVandutDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (gestiuneId != null)
			sb.append("AND accDoc.gestiune_id = :qGestiuneId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY doc.partner_id ").append(PresentationUtils.NEWLINE).append(") v ON p.id = v.partner_id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ").append(PresentationUtils.NEWLINE).append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT doc.partner_id, COALESCE(SUM(op.valoareVanzareFaraTVA),0)+COALESCE(SUM(op.valoareVanzareTVA),0)+COALESCE(SUM(doc.total),0) vandutInitial ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN (SELECT op.accounting_doc_id, SUM(op.valoareVanzareFaraTVA) valoareVanzareFaraTVA, SUM(op.valoareVanzareTVA) valoareVanzareTVA FROM Operatiune op GROUP BY op.accounting_doc_id) op ON op.accounting_doc_id = accDoc.id ").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qVandutDoc AND doc.dataDoc < :qStart AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (gestiuneId != null)
			sb.append("AND accDoc.gestiune_id = :qGestiuneId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY doc.partner_id ").append(PresentationUtils.NEWLINE).append(") v_initial ON p.id = v_initial.partner_id").append(PresentationUtils.NEWLINE);
		sb.append("WHERE p.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (partnerId != null)
			sb.append("AND p.id = :qPartnerId").append(PresentationUtils.NEWLINE);

		Query query = em.createNativeQuery(sb.toString());
		query.setParameter("qCompanyId", company.getId());
		query.setParameter("qStart", from.atStartOfDay());
		query.setParameter("qEnd", to.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
		if (partnerId != null)
			query.setParameter("qPartnerId", partnerId);
		if (gestiuneId != null)
			query.setParameter("qGestiuneId", gestiuneId);
		query.setParameter("qPlatitDoc", Document.TipDoc.PLATA.toString());
		query.setParameter("qCumparatDoc", Document.TipDoc.CUMPARARE.toString());
		query.setParameter("qIncasatDoc", Document.TipDoc.INCASARE.toString());
		query.setParameter("qVandutDoc", Document.TipDoc.VANZARE.toString());

		// Columns: 0 name, 1 to 4 the supplier figures, 5 to 8 the customer figures, one position
		// lower than in rulajeParteneri because there is no id column.
		final String gestiuneName = gestiuneId != null ? em.find(Gestiune.class, gestiuneId).getName() : "";
		Stream<Object[]> resultStream = query.getResultStream();
		return resultStream.map(colArray -> {
			RulajPartener rulaj = new RulajPartener();
			rulaj.setGestiune(gestiuneName);
			rulaj.setName((String) colArray[0]);
			rulaj.setRulajPlati((BigDecimal) colArray[1]);
			rulaj.setRulajAch((BigDecimal) colArray[2]);
			rulaj.setSi_dePlata((BigDecimal) colArray[3]);
			rulaj.setDePlata((BigDecimal) colArray[4]);
			rulaj.setRulajIncas((BigDecimal) colArray[5]);
			rulaj.setRulajVanz((BigDecimal) colArray[6]);
			rulaj.setSi_deIncas((BigDecimal) colArray[7]);
			rulaj.setDeIncasat((BigDecimal) colArray[8]);
			return rulaj;
		}).collect(ListUtils.toImmutableList());
	}

	// Open to every caller. Loads shouldTransport documents with the document date range spanning
	// POSTGRES_MIN to POSTGRES_MAX, so from and to act only through the later date arguments of
	// loadAccDocs. Results are sorted by transport type, then transport time, nulls first.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@TransactionTimeout(value = 5, unit = TimeUnit.MINUTES)
	@PermitAll
	public ImmutableList<AccountingDocument> undeliveredDocs(LocalDate from, LocalDate to) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		List<AccountingDocument> accDocs = loadAccDocs(user,
				company,
				null,
				null,
				null,
				LocalDateUtils.POSTGRES_MIN.toLocalDate(),
				LocalDateUtils.POSTGRES_MAX.toLocalDate(),
				AccountingDocument.RPZLoad.INDIFERENT,
				AccountingDocument.CasaLoad.INDIFERENT,
				AccountingDocument.BancaLoad.INDIFERENT,
				null,
				AccountingDocument.ContaLoad.INDIFERENT,
				AccountingDocument.CoveredDocsLoad.INDIFERENT,
				true,
				null,
				from,
				to,
				null);
		return accDocs.stream()
				.sorted(Comparator.comparing(AccountingDocument::getTransportType, Comparator.nullsFirst(Comparator.naturalOrder()))
						.thenComparing(AccountingDocument::getTransportDateTime, Comparator.nullsFirst(Comparator.naturalOrder())))
				.collect(ListUtils.toImmutableList());
	}
	
	// Lists UI categories of the selected company ordered by id. With allCategories false only
	// categories with no gestiune or the user's selected gestiune are kept; lazyLoad touches each
	// category's products so they are loaded inside the transaction.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public ImmutableList<ProductUiCategory> uiCategories(boolean lazyLoad, boolean allCategories) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		Gestiune gestiune = user.getSelectedGestiune();
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT uiCat FROM ProductUiCategory uiCat").append(PresentationUtils.NEWLINE);
		sb.append("WHERE uiCat.company = :qCompany").append(PresentationUtils.NEWLINE);
		if (!allCategories)
			sb.append("AND (uiCat.gestiune IS NULL OR uiCat.gestiune = :qGestiune)");
		TypedQuery<ProductUiCategory> allQuery = em.createQuery(sb.toString(), ProductUiCategory.class);
		allQuery.setParameter("qCompany", company);
		if (!allCategories)
			allQuery.setParameter("qGestiune", gestiune);
		
		return allQuery.getResultStream().sorted(Comparator.comparing(ProductUiCategory::getId)).map(uiCat -> {
			// touching the products collection forces it to be loaded
			if (lazyLoad)
				uiCat.getProducts().iterator().hasNext();
			return uiCat;
		}).collect(ListUtils.toImmutableList());
	}


    // Treats newCategories as the full list. Entries without an id are persisted for the selected
    // gestiune, matching ids get image, name and gestiune copied, and stored categories missing
    // from the list are removed. Removing a category that still has products cancels before any
    // change. The map step that collects ids also stamps every incoming category with the selected
    // company, since setCompany returns the category itself.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    public InvocationResult updateCategories(ImmutableList<ProductUiCategory> newCategories) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        Gestiune gestiune = user.getSelectedGestiune();
        // preprocess newCategories
        final ImmutableSet<Integer> newCatIds = newCategories.stream()
                .map(uiCat -> uiCat.setCompany(company))
                .filter(newCat -> newCat.getId() != null)
                .map(ProductUiCategory::getId)
                .collect(ListUtils.toImmutableSet());
        // perform the checks
        ImmutableList<ProductUiCategory> dbCategories = uiCategories(false, true);
        // uiCategories(false, true) compares against every stored category of the company, not
        // only the selected gestiune's.
        if (dbCategories.stream()
                .filter(dbCat-> !newCatIds.contains(dbCat.getId()))
                .filter(dbCat->!dbCat.getProducts().isEmpty())
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UC1945")
                    .description("Categoriile care contin produse nu pot fi sterse! Prima data deconectati produsele din categorie."));
        }
        if (newCategories.stream()
                .filter(newCat -> !Objects.equals(newCat.getCompany(), company))
                .findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UC2437")
                    .description(MessageFormat.format("Compania categoriilor trebuie sa fie {0}!",
                                PresentationUtils.safeString(company, Company::displayName))));
        }
        // persist the new categories
        newCategories.stream()
                .filter(newCat -> newCat.getId() == null)
                .forEach((ProductUiCategory newCat) -> {
                    newCat.setCompany(company);
                    newCat.setGestiune(gestiune);
                    em.persist(newCat);
                });
        // update the existing
        for (ProductUiCategory dbCat: dbCategories) {
            for (ProductUiCategory newCat: newCategories) {
                if (newCat.getId() != null && newCat.getId().equals(dbCat.getId())) {
                    dbCat.setImage(newCat.getImage());
                    dbCat.setName(newCat.getName());
                    // The gestiune is reloaded by id, so a detached gestiune from the client
                    // becomes the managed row; a missing one clears it.
                    dbCat.setGestiune(Optional.ofNullable(newCat.getGestiune())
                            .map(Gestiune::getId)
                            .map(id -> em.find(Gestiune.class, id))
                            .orElse(null));
                    break;
                }
            }
        }
        // delete removed categories
        dbCategories.stream()
                .filter(dbCat -> !newCatIds.contains(dbCat.getId()))
                .forEach(em::remove);
        return InvocationResult.ok();
    }

    // Departments of the selected company sorted by id; sales_agent may call it too.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<CasaDepartment> casaDepartments() {
        // Depts Q
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        TypedQuery<CasaDepartment> allQuery = em.createQuery(
                "SELECT dept FROM CasaDepartment dept WHERE dept.company = :qCompany",
                CasaDepartment.class
        );
        allQuery.setParameter("qCompany", company);
        return allQuery.getResultStream()
                .sorted(Comparator.comparing(CasaDepartment::getId))
                .collect(ListUtils.toImmutableList());
    }

    // Full-list replace for departments: new ones are persisted, existing ones get name, VAT code
    // and VAT percentage copied, and missing ones are removed. A department still holding products
    // cannot be removed, and that check runs before any change.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    public InvocationResult updateCasaDepartments(ImmutableList<CasaDepartment> newDepts) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // preprocess newDepts
        final ImmutableSet<Integer> newDeptIds = newDepts.stream()
                .map(cd->cd.setCompany(company))
                .filter(newDept -> newDept.getId() != null)
                .map(CasaDepartment::getId)
                .collect(ListUtils.toImmutableSet());
        // perform the checks
        ImmutableList<CasaDepartment> dbDepts = casaDepartments();
        if (dbDepts.stream()
                .filter(dbDept-> !newDeptIds.contains(dbDept.getId()))
                .filter(dbDept->!dbDept.getProducts().isEmpty())
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UCD2017")
                    .description("Departamentele care contin produse nu pot fi sterse! Prima data deconectati departamentul."));
        }
        if (newDepts.stream()
                .filter(newDept -> !Objects.equals(newDept.getCompany(), company))
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UCD2510")
                    .description(MessageFormat.format("Compania departamentelor trebuie sa fie {0}!",
                            PresentationUtils.safeString(company, Company::displayName))));
        }
        // persist the new departments
        newDepts.stream()
                .filter(newDept -> newDept.getId() == null)
                .forEach(newDept -> {
                    newDept.setCompany(company);
                    em.persist(newDept);
                });
        // update the existing
        for (CasaDepartment dbDept: dbDepts) {
            for (CasaDepartment newDept: newDepts) {
                if (newDept.getId() != null && newDept.getId().equals(dbDept.getId())) {
                    dbDept.setName(newDept.getName());
                    dbDept.setCotaTva(newDept.getCotaTva());
                    dbDept.setTvaPercentage(newDept.getTvaPercentage());
                    break;
                }
            }
        }
        // delete removed departments
        dbDepts.stream()
                .filter(dbDept -> !newDeptIds.contains(dbDept.getId()))
                .forEach(em::remove);
        return InvocationResult.ok();
    }

    // Raioane of the selected company sorted by name; sales_agent may call it too.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<Raion> raioane() {
        // Raion Q
        final User user = loginBean.loggedUser();
        final Company company = user.getSelectedCompany();
        TypedQuery<Raion> allQuery = em.createQuery(
                "SELECT raion FROM Raion raion WHERE raion.company = :qCompany",
                Raion.class
        );
        allQuery.setParameter("qCompany", company);
        return allQuery.getResultStream()
                .sorted(Comparator.comparing(Raion::getName))
                .collect(ListUtils.toImmutableList());
    }

    // Full-list replace for raioane, copying only the name of existing ones; a raion still holding
    // products cannot be removed.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    public InvocationResult updateRaioane(ImmutableList<Raion> newRaioane) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // preprocess newRaioane
        final ImmutableSet<Integer> newRaioaneIds = newRaioane.stream()
                .map(r->r.setCompany(company))
                .filter(newRaion -> newRaion.getId() != null)
                .map(Raion::getId)
                .collect(ListUtils.toImmutableSet());
        // perform the checks
        ImmutableList<Raion> dbRaioane = raioane();
        if (dbRaioane.stream()
                .filter(dbRaion-> !newRaioaneIds.contains(dbRaion.getId()))
                .filter(dbRaion->!dbRaion.getProducts().isEmpty())
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UR2720")
                    .description("Raioanele care contin produse nu pot fi sterse! Prima data deconectati raionul."));
        }
        if (newRaioane.stream()
                .filter(newRaion -> !Objects.equals(newRaion.getCompany(), company))
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UR2726")
                    .description(MessageFormat.format("Compania raioanelor trebuie sa fie {0}!",
                            PresentationUtils.safeString(company, Company::displayName))));
        }
        // persist the new raioane
        newRaioane.stream()
                .filter(newRaion -> newRaion.getId() == null)
                .forEach(newRaion -> {
                    newRaion.setCompany(company);
                    em.persist(newRaion);
                });
        // update the existing
        for (Raion dbRaion: dbRaioane) {
            for (Raion newRaion: newRaioane) {
                if (newRaion.getId() != null && newRaion.getId().equals(dbRaion.getId())) {
                    dbRaion.setName(newRaion.getName());
                    break;
                }
            }
        }
        // delete removed raioane
        dbRaioane.stream()
                .filter(dbRaion -> !newRaioaneIds.contains(dbRaion.getId()))
                .forEach(em::remove);
        return InvocationResult.ok();
    }

    // Products of category 'DISCOUNT', passed to loadProducts as an extra condition with a binder
    // that sets qCategory.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<Product> discountProducts() {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        return loadProducts(company, "p.categorie = :qCategory", q->q.setParameter("qCategory", "DISCOUNT"));
    }

    // Discounts of the selected company sorted by displayName.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<Reducere> reduceri() {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // get reduceri
        StringBuilder qSB = new StringBuilder();
        qSB
        .append("SELECT red FROM Reducere red").append(PresentationUtils.NEWLINE)
        .append("WHERE red.company = :qCompany").append(PresentationUtils.NEWLINE);
        TypedQuery<Reducere> allQuery = em.createQuery(qSB.toString(), Reducere.class);
        allQuery.setParameter("qCompany", company);
        return allQuery.getResultStream()
                .sorted(Comparator.comparing(Reducere::displayName))
                .collect(ListUtils.toImmutableList());
    }

    // Full-list replace for discounts. Every incoming discount must name a discount product, and a
    // stored discount still linked to products cannot be removed. New and existing discounts get
    // their gestiune and discount product reloaded by id; existing ones also get percentage,
    // amount, capped margin and UOM threshold copied.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    public InvocationResult updateReduceri(ImmutableList<Reducere> newReduceri) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // preprocess newReduceri
        final ImmutableSet<Long> newReduceriIds = newReduceri.stream()
                .map(r->r.setCompany(company))
                .filter(newReducere -> newReducere.getId() != null)
                .map(Reducere::getId)
                .collect(ListUtils.toImmutableSet());
        // perform the checks
        ImmutableList<Reducere> dbReduceri = reduceri();
        if (dbReduceri.stream()
                .filter(dbReducere-> !newReduceriIds.contains(dbReducere.getId()))
                .filter(dbReducere->!dbReducere.getProducts().isEmpty())
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("URe2799")
                    .description("Reducerile care contin produse nu pot fi sterse! Prima data deconectati reducerea."));
        }
        if (newReduceri.stream()
                .filter(newReducere -> !Objects.equals(newReducere.getCompany(), company))
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("URe2805")
                    .description(MessageFormat.format("Compania reducerilor trebuie sa fie {0}!",
                            PresentationUtils.safeString(company, Company::displayName))));
        }
        if (newReduceri.stream()
                .filter(newReducere -> newReducere.getDiscountProduct() == null)
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("URe2838")
                    .description("Trebuie sa selectati un produs discount pentru promotii!"));
        }
        // persist the new reduceri
        newReduceri.stream()
                .filter(newReducere -> newReducere.getId() == null)
                .forEach(newReducere -> {
                    newReducere.setCompany(company);
                    if (newReducere.getGestiune() != null) {
                        newReducere.setGestiune(em.find(Gestiune.class, newReducere.getGestiune().getId()));
                    }
                    if (newReducere.getDiscountProduct()!= null) {
                        newReducere.setDiscountProduct(em.find(Product.class, newReducere.getDiscountProduct().getId()));
                    }
                    em.persist(newReducere);
                });
        // update the existing
        for (Reducere dbReducere: dbReduceri) {
            for (Reducere newReducere: newReduceri) {
                if (newReducere.getId() != null && newReducere.getId().equals(dbReducere.getId())) {
                    dbReducere.setDiscountProduct(newReducere.getDiscountProduct() == null ? null :
                            em.find(Product.class, newReducere.getDiscountProduct().getId()));
                    dbReducere.setDiscountPercentage(newReducere.getDiscountPercentage());
                    dbReducere.setDiscountAmount(newReducere.getDiscountAmount());
                    dbReducere.setCappedAdaosPercentage(newReducere.getCappedAdaosPercentage());
                    dbReducere.setUomThreshold(newReducere.getUomThreshold());
                    dbReducere.setGestiune(newReducere.getGestiune() == null ? null :
                            em.find(Gestiune.class, newReducere.getGestiune().getId()));
                    break;
                }
            }
        }
        // delete removed reduceri
        dbReduceri.stream()
                .filter(dbReducere -> !newReduceriIds.contains(dbReducere.getId()))
                .forEach(em::remove);
        return InvocationResult.ok();
    }

    // Interest groups of the selected company sorted by id.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<GrupaInteres> grupeInteres() {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        TypedQuery<GrupaInteres> allQuery = em.createQuery(
                "SELECT grupaInteres FROM GrupaInteres grupaInteres WHERE grupaInteres.company = :qCompany",
                GrupaInteres.class
        );
        allQuery.setParameter("qCompany", company);
        return allQuery.getResultStream()
                .sorted(Comparator.comparing(GrupaInteres::getId))
                .collect(ListUtils.toImmutableList());
    }

    // Full-list replace for interest groups; a group that still has partners cannot be removed.
    // Existing groups get name, discount percentage, capped margin and extra accumulation copied.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult updateGrupeInteres(ImmutableList<GrupaInteres> newGrupeInteres) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // preprocess newGrupeInteres
        final ImmutableSet<Integer> newGrupeIds = newGrupeInteres.stream()
                .map(gi->gi.setCompany(company))
                .filter(newGrupaInteres -> newGrupaInteres.getId() != null)
                .map(GrupaInteres::getId)
                .collect(ListUtils.toImmutableSet());
        // perform the checks
        ImmutableList<GrupaInteres> dbGrupe = grupeInteres();
        if (dbGrupe.stream()
                .filter(dbGrupa-> !newGrupeIds.contains(dbGrupa.getId()))
                .filter(dbGrupa->!dbGrupa.getParteneri().isEmpty())
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UGI2064")
                    .description("Grupele care contin parteneri nu pot fi sterge! Prima data deconectati grupa."));
        }
        if (newGrupeInteres.stream()
                .filter(newGrupa -> !Objects.equals(newGrupa.getCompany(), company))
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UGI2582")
                    .description(MessageFormat.format("Compania grupelor trebuie sa fie {0}!",
                            PresentationUtils.safeString(company, Company::displayName))));
        }
        // persist the new groups
        newGrupeInteres.stream()
                .filter(newGrupa -> newGrupa.getId() == null)
                .forEach(newGrupa -> {
                    newGrupa.setCompany(company);
                    em.persist(newGrupa);
                });
        // update the existing
        for (GrupaInteres dbGrupa: dbGrupe) {
            for (GrupaInteres newGrupa: newGrupeInteres) {
                if (newGrupa.getId() != null && newGrupa.getId().equals(dbGrupa.getId())) {
                    dbGrupa.setName(newGrupa.getName());
                    dbGrupa.setDiscountPercentage(newGrupa.getDiscountPercentage());
                    dbGrupa.setCappedAdaosPerc(newGrupa.getCappedAdaosPerc());
                    dbGrupa.setExtraAcumularePerc(newGrupa.getExtraAcumularePerc());
                    break;
                }
            }
        }
        // delete removed groups
        dbGrupe.stream()
                .filter(dbGrupa -> !newGrupeIds.contains(dbGrupa.getId()))
                .forEach(em::remove);
        return InvocationResult.ok();
    }

    // Loads every company and keeps those in which the user holds any role; the filtering happens
    // in memory after all companies are read.
    @Override
    public ImmutableList<Company> allCompanies() {
        User user = loginBean.loggedUser();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Company> cq = cb.createQuery(Company.class);
        Root<Company> rootEntry = cq.from(Company.class);
        CriteriaQuery<Company> all = cq.select(rootEntry);
        TypedQuery<Company> allQuery = em.createQuery(all);
        return allQuery.getResultStream()
                .filter(user::hasAnyRoleInCompany)
                .collect(ListUtils.toImmutableList());
    }


	// SysAdmin repair across every company: removes stock mappings linking a product to a gestiune
	// of another company. The first pass throws when any such mapping holds non-zero stock, before
	// anything is removed; only when all are zero does the second pass remove them, counting each
	// removal.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed("SysAdmin")
	public InvocationResult fixStocuriAltaCompanie() {
		// get all products in all companies
		StringBuilder productsSb = new StringBuilder();
		productsSb.append("SELECT p FROM Product p").append(PresentationUtils.NEWLINE);
		TypedQuery<Product> productsQuery = em.createQuery(productsSb.toString(), Product.class);
		ImmutableList<Product> allProductsAllCompanies = productsQuery.getResultStream().collect(ListUtils.toImmutableList());
		
		// test all stocuri connections with wrong company
		allProductsAllCompanies.stream().forEach(p -> {
			ImmutableList<ProductGestiuneMapping> wrongConnectionsHavingStoc =
					p.getStocuri().stream()
					.filter(pgm -> !pgm.getGestiune().getCompany().equals(p.getCompany()))
					.filter(pgm -> !NumberUtils.equal(pgm.getStoc(), BigDecimal.ZERO))
					.collect(ListUtils.toImmutableList());
			if(!wrongConnectionsHavingStoc.isEmpty()) {
				throw new UnsupportedOperationException(
						"Produsul " + p + " are stoc: "+ wrongConnectionsHavingStoc);
			}
		});
		
		// all have 0 stoc in wrong connections, we can remove the links
		AtomicLong counter = new AtomicLong(0);
		allProductsAllCompanies.forEach(p -> {
			ImmutableList<ProductGestiuneMapping> wrongConnections = p.getStocuri().stream()
					.filter(pgm -> !pgm.getGestiune().getCompany().equals(p.getCompany()))
					.collect(ListUtils.toImmutableList());
			counter.addAndGet(wrongConnections.size());
			// The mappings leave the product's collection before em.remove, so the in-memory
			// product no longer lists them.
			p.getStocuri().removeAll(wrongConnections);
			wrongConnections.forEach(em::remove);
		});
		
		return InvocationResult.ok(ImmutableMap.of("update_count_key", counter.get()));
	}

	// SysAdmin tool: for products of the selected company listing more than one supplier, replaces
	// the supplier map with the single partner and unit price of the latest 'FACTURA' purchase
	// line for the barcode. The products are keyed by barcode for the lookup below.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed("SysAdmin")
	public InvocationResult updateProductFurnizoriToLatest() {
		// get logged user and selected company
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		
		// load all products which have more than one furnizor
		ImmutableMap<String, Product> productsToUpdateByBarcode = loadProducts(company, "", null).stream()
				// filter products that have at least 2 furnizori
				.filter(p -> Product.parseFurnizoriFromProduct(p).size() > 1)
				.collect(ListUtils.toImmutableMap(Product::getBarcode, Function.identity()));
		// Returning here keeps the query from running with an empty qBarcodes list.
		if (productsToUpdateByBarcode.isEmpty()) {
			return InvocationResult.ok(ImmutableMap.of("update_count_key", 0L));
		}
		
		// get latest intrare from latest factura for each barcode
		StringBuilder sb = new StringBuilder();
		// The inner query finds, per barcode, the latest dataOp of incoming lines on invoices; the
		// outer query joins back to lines with that date to read the partner name and unit
		// acquisition price.
		sb.append("SELECT o_op.barcode, o_partner.name, o_op.pretUnitarAchizitieFaraTVA FROM Operatiune o_op").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN Document o_doc ON o_doc.id = o_op.accounting_doc_id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN Partner o_partner ON o_partner.id = o_doc.partner_id").append(PresentationUtils.NEWLINE);
		sb.append(",(").append("SELECT op.barcode, MAX(op.dataOp) AS dataOp FROM Operatiune op").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN AccountingDocument accDoc ON accDoc.id = op.accounting_doc_id").append(PresentationUtils.NEWLINE);
		sb.append("WHERE op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE);
		sb.append("AND op.company_id = :qCompany").append(PresentationUtils.NEWLINE);
		sb.append("AND accDoc.doc IN :qDoc").append(PresentationUtils.NEWLINE);
		sb.append("AND op.barcode IN :qBarcodes").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY op.barcode").append(") last_op").append(PresentationUtils.NEWLINE);
		// If several invoice purchase lines share the same latest dataOp for a barcode, each row is
		// returned and the last one processed wins.
		sb.append("WHERE o_op.barcode = last_op.barcode").append(PresentationUtils.NEWLINE);
		sb.append("AND o_op.dataOp = last_op.dataOp").append(PresentationUtils.NEWLINE);
		sb.append("AND o_op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE);
		sb.append("AND o_op.accounting_doc_id IN (SELECT id FROM AccountingDocument WHERE doc IN :qDoc)").append(PresentationUtils.NEWLINE);
		sb.append("AND o_op.company_id = :qCompany");
		
		Query query = em.createNativeQuery(sb.toString());
		query.setParameter("qCompany", company.getId());
		query.setParameter("qTipOp", Operatiune.TipOp.INTRARE.toString());
		query.setParameter("qDoc", ImmutableList.of("FACTURA"));
		query.setParameter("qBarcodes", productsToUpdateByBarcode.keySet());
		
		// update product
		Query updateQuery = em.createQuery("UPDATE Product p SET p.furnizori=:qFurnizori WHERE p.id=:qId");
		// The bulk update is reused for each row, and the counter adds the rows it reports, so a
		// barcode returned twice counts twice.
		AtomicLong counter = new AtomicLong();
		Stream<Object[]> resultStream = query.getResultStream();
		resultStream.forEach(colArray -> {
				String barcode = (String)colArray[0];
				String furnizor = (String)colArray[1];
				BigDecimal puafTva = (BigDecimal)colArray[2];
				Product p = productsToUpdateByBarcode.get(barcode);
				if(p != null) {
					p.setFurnizori(ImmutableMap.of(furnizor, puafTva));
					updateQuery.setParameter("qId", p.getId());
					updateQuery.setParameter("qFurnizori", p.getFurnizori());
					counter.addAndGet(updateQuery.executeUpdate());
				}
		});
		
		return InvocationResult.ok(ImmutableMap.of("update_count_key", counter.get()));
	}

	// Returns the raw signature and stamp property values, empty strings when unset, under
	// 'bill_signature' and 'bill_stamp'.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult billImages() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		String billSignatureProp = getPersistedProp(company, "bill_signature").getValueOr("");
		String billStampProp = getPersistedProp(company, "bill_stamp").getValueOr("");

		return InvocationResult.ok(ImmutableMap.of(
						"bill_signature", billSignatureProp,
						"bill_stamp", billStampProp));
	}

	// Applies 'userId:companyId[:uuid]' rows separated by ';' to the signature and stamp
	// properties. Each row's company id must equal the selected company's id, or an
	// IllegalArgumentException ends the call before the refresh message. A row without a uuid
	// removes that user's entry.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult updateBillImages(String signatureProp, String stampProp) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();

		PersistedProp dbBillSignatureProp = getPersistedProp(company, "bill_signature");
		PersistedProp dbBillStampProp = getPersistedProp(company, "bill_stamp");

		if(!StringUtils.isEmpty(signatureProp)) {
			String[] signatureRows = signatureProp.split(";");
			for (String signatureRow : signatureRows) {
				String[] rowToken = signatureRow.split(":");
				String userId = rowToken[0];
				String companyId = rowToken[1];
				String imageUUID = rowToken.length < 3 ? null : rowToken[2];
				if (!companyId.equals("" + company.getId())) {
					throw new IllegalArgumentException(MessageFormat.format("(UBI_Sig101) Logged user''s company id is {0}, and rowToken company id is: {1}", company.getId(), companyId));
				}
				updateProp(dbBillSignatureProp, userId, companyId, imageUUID);
			}
		}

		if(!StringUtils.isEmpty(stampProp)) {
			String[] stampRows = stampProp.split(";");
			for (String stampRow : stampRows) {
				String[] rowToken = stampRow.split(":");
				String userId = rowToken[0];
				String companyId = rowToken[1];
				String imageUUID = rowToken.length < 3 ? null : rowToken[2];
				if (!companyId.equals("" + company.getId())) {
					throw new IllegalArgumentException(MessageFormat.format("(UBI_Sta101) Logged user''s company id is {0}, and rowToken company id is: {1}", company.getId(), companyId));
				}
				updateProp(dbBillStampProp, userId, companyId, imageUUID);
			}
		}

		sendJMSMessage(company, "java:/jms/topic/generalTopic", ServerConstants.JMSMessageType.REFRESH, ImmutableMap.of(),
				"REFRESHALL_PERSISTED_PROPS");
		return InvocationResult.ok();
	}

	// prop value rows are "userId:companyId:uuid", separated by ';'
	private static void updateProp(PersistedProp prop, String userId, String companyId, String uuid) {
		boolean found = false;
		ImmutableSet.Builder<String> rowBuilder = ImmutableSet.builder();
		String[] rows = prop.getValueOr("").split(";");
		for(String row: rows) {
			String[] rowToken = row.split(":");
			if(rowToken[0].equals(userId) && rowToken[1].equals(companyId)) {
				found = true;
				if(! StringUtils.isEmpty(uuid)) rowBuilder.add(userId + ":" + companyId + ":" + uuid);
			} else if(!StringUtils.isEmpty(row)) {
				rowBuilder.add(row);
			}
		}
		if(!found && !StringUtils.isEmpty(uuid)) {
			rowBuilder.add(userId + ":" + companyId + ":" + uuid);
		}
		prop.setValue(rowBuilder.build().stream().collect(Collectors.joining(";")));
	}

	// Returns the month's salary documents for every user with at least one non-empty timesheet
	// line in the gestiune, sorted by User's natural order; a gestiune of another company throws.
	// salarOfMonth supplies each document for the user's partner, and its lines are loaded before
	// return.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public ImmutableList<AccountingDocument> salariiForMonth(
			Gestiune gestiune, LocalDate month) {
		User loggedUser = loginBean.loggedUser();
		Company company = loggedUser.getSelectedCompany();
		if(gestiune != null && !gestiune.getCompany().equals(company)) {
			throw new UnsupportedOperationException("Gestiunea selectata nu face parte din compania: " +company.displayName());
		}
		
		// load all users with at least one successful pontaj in this gestiune
		// and this month
		ImmutableSet<User> utilizatoriPontati = usersBean.pontaje(gestiune, month)
				.stream()
				.filter(pl -> !pl.isPontajeEmpty()) // get only pontaje with at least one successful pontaj
				.map(PontajLine::getUser)
				.collect(ListUtils.toImmutableSet());
		
		// convert them into their salary accounting documents for this month
		return utilizatoriPontati.stream()
				.sorted()
				.map(u -> salarOfMonth(month, partnerForUser(company, u)))
				.peek(doc -> doc.getOperatiuni().iterator().hasNext()) // force lazy loading
				.collect(ListUtils.toImmutableList());
	}

	// Adds a meal-ticket line to each timesheet user's salary document for the month when the CIM
	// has a positive ticket value. Tickets given last month beyond last month's worked days are
	// deducted. Example: 22 tickets against 20 worked days leaves 2 extra, so 21 days worked now
	// gives 19 tickets; a result of zero or less adds no line.
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public ImmutableList<AccountingDocument> calculateTicheteMasa(
			Gestiune gestiune, LocalDate month) {
		User loggedUser = loginBean.loggedUser();
		Company company = loggedUser.getSelectedCompany();
		LocalDate lastMonth = month.minusMonths(1);
		if (gestiune != null && !gestiune.getCompany().equals(company)) {
			throw new UnsupportedOperationException("Gestiunea selectata nu face parte din compania: " +company.displayName());
		}
		Optional<Gestiune> selGest = Optional.ofNullable(gestiune);
		// load all users with at least one successful pontaj in this gestiune
		// and this month
		return usersBean.pontaje(gestiune, month)
				.stream()
				.filter(pl -> !pl.isPontajeEmpty()) // get only pontaje with at least one successful pontaj
				.map(pLine -> {
					// get user, cim, salarAccDoc
					User user = pLine.getUser();
					CIM cim = usersBean.cimForUser(user.getId());
					// load the salary accounting document of this employee for this month
					Partner userPartner = partnerForUser(company, user);
					AccountingDocument salarAccDoc = salarOfMonth(month, userPartner);
					salarAccDoc.getOperatiuni().iterator().hasNext(); // force lazy loading
					// if u has cim tichet masa, update salar_acc_doc with tichete_masa
					// 1. check for extra tichete
					if(cim != null && !NumberUtils.smallerThanOrEqual(cim.getTichetMasaValue(), BigDecimal.ZERO)) {
						// compare last month's worked days with the tichete given last month
						int zileLucrateLunaTrecuta = zileLucrate(company, user, lastMonth);
						int ticheteOferiteLunaTrecuta = ticheteOferite(userPartner, lastMonth);
						int ticheteDateInPlus = Math.max(ticheteOferiteLunaTrecuta - zileLucrateLunaTrecuta, 0);
						int nrTichete = pLine.totalZileLucrate() - ticheteDateInPlus;
						// update the acc_doc only if there are tickets to offer
						if (nrTichete <= 0) return salarAccDoc;
						// create a new operation
						Operatiune op = new Operatiune();
						op.setCompany(company);
						op.setBarcode("TCKTMASA");
						op.setName("TICHETE MASA");
						op.setUom("BUC");
						op.setTipOp(Operatiune.TipOp.INTRARE);
						op.setCantitate(new BigDecimal(nrTichete));
						op.setCategorie("SALARII");
						op.setRpz(false);
						// The line's gestiune is the requested one or, without it, the user's
						// selected gestiune.
						op.setGestiune(selGest.orElse(user.getSelectedGestiune()));
						op.setOperator(loggedUser);
						op.setPretUnitarAchizitieFaraTVA(cim.getTichetMasaValue());
						op.setPretVanzareUnitarCuTVA(BigDecimal.ZERO);
						// updates the amounts
						Operatiune.updateAmounts(op, BigDecimal.ZERO, BigDecimal.ONE);
						// adds this operation to this salar_acc_doc
						salarAccDoc.getOperatiuni().add(op);
						op.setAccDoc(salarAccDoc);
						em.persist(op);
						persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
					}
					return salarAccDoc;
				}).collect(ListUtils.toImmutableList());
	}
	
	// Counts meal tickets on the partner's salary document for a month: incoming 'SALARII' lines
	// with barcode 'TCKTMASA' on 'SALAR' documents numbered automaticSalarNr(month), across every
	// date, up to 50000 lines. The name 'TICHETE MASA' becomes two LIKE words. Quantities are
	// summed and truncated to int, so 19.5 counts as 19.
	private int ticheteOferite(Partner partner, LocalDate month) {
		ImmutableList<Operatiune> ticheteOps = filteredOperations(
				Operatiune.TipOp.INTRARE, "SALARII",
				LocalDateUtils.POSTGRES_MIN.toLocalDate(),
				LocalDateUtils.POSTGRES_MAX.toLocalDate(),
				ImmutableSet.of("SALAR"),
				AccountingDocument.automaticSalarNr(month), partner, "TCKTMASA",
				"TICHETE MASA", null, null, null, 50000,
				LocalDateUtils.POSTGRES_MIN.toLocalDate(),
				LocalDateUtils.POSTGRES_MAX.toLocalDate());
		return ticheteOps.stream()
				.map(Operatiune::getCantitate)
				.reduce(BigDecimal::add)
				.map(BigDecimal::intValue)
				.orElse(0);
	}
	
	// Counts the user's daily timesheet rows in the month whose workedHours has a positive int
	// value; 0.5 hours truncates to 0 and is not counted, 1.5 counts.
	private int zileLucrate(Company company, User user, LocalDate month) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT p FROM PontajZilnic p").append(PresentationUtils.NEWLINE);
		sb.append("WHERE p.company = :qCompany").append(PresentationUtils.NEWLINE);
		sb.append("AND p.date >= :qStart AND p.date <= :qEnd").append(PresentationUtils.NEWLINE);
		sb.append("AND p.user = :qUser").append(PresentationUtils.NEWLINE);
		TypedQuery<PontajZilnic> query = em.createQuery(sb.toString(), PontajZilnic.class);
		query.setParameter("qCompany", company);
		query.setParameter("qStart", month.withDayOfMonth(1));
		query.setParameter("qEnd", month.withDayOfMonth(month.lengthOfMonth()));
		query.setParameter("qUser", user);
		return (int)query.getResultStream()
				.filter(p -> p.getWorkedHours() != null && p.getWorkedHours().intValue() > 0)
				.count();
	}

	// For each user with timesheet entries in the month, fills the month's salary document from
	// the CIM: base and realized salary at a monthly and an hourly rate, Saturday and Sunday
	// extras, four profit bonuses and a deduction for products the employee owes. Users without a
	// CIM get their document unchanged. Each created line is persisted and audited.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public ImmutableList<AccountingDocument> calculateSalarii(Gestiune gest, LocalDate month) {
		User loggedUser = loginBean.loggedUser();
		Company company = loggedUser.getSelectedCompany();

		if (gest != null && !gest.getCompany().equals(company)) {
			throw new UnsupportedOperationException("Gestiunea selectata nu face parte din compania: " + company.displayName());
		}

		Optional<Gestiune> selGest = Optional.ofNullable(gest);
		
		return usersBean.pontaje(gest, month).stream()
			.filter(pl -> !pl.isPontajeEmpty())
			.map(pLine -> {
				// The user is reloaded by id so its cars and selected gestiune come from the
				// managed row.
				User user = em.find(User.class, pLine.getUser().getId());
	
				// search the cim for the given user
				CIM cim = usersBean.cimForUser(user.getId());
				
				// search the partner for the current company and the given user
				Partner userPartner = partnerForUser(company, user);
	
				// the accounting doc for the salar in the given month
				AccountingDocument salarAccDoc = salarOfMonth(month, userPartner);
				
				// load the lazy prop
				salarAccDoc.getOperatiuni().iterator().hasNext();
	
				LocalDate startOfMonth = month.withDayOfMonth(1);
				LocalDate endOfMonth = month.withDayOfMonth(month.lengthOfMonth());
				
				if (cim == null) {
					return salarAccDoc;
				}
				
				// ------------------------------------------------------------------------------
				// calculate all the values that are necessary for generating a salarAccDoc
				
				
				// norma ora pe zi
				BigDecimal normaOreZi = NumberUtils.divide(cim.getNormaOreSapt(), new BigDecimal("5"), 12, RoundingMode.HALF_EVEN);
	
				// values in days
				ImmutableList<LocalDate> workedDays = pLine.workedDays()
					.map(PontajZilnic::getDate)
					.collect(ListUtils.toImmutableList());

								
				// The daily norm is the weekly norm over 5 days, 40 hours giving 8. Head and tail
				// count the business days between the month's edges and the first and last
				// timesheet days, each at the daily norm as unbillable hours.
				Optional<LocalDate> primaZiPontata = pLine.primaZiPontata();
				BigDecimal unbillableHead = BigDecimal.ZERO;
				BigDecimal headBusinessDays = BigDecimal.ZERO;
				if (primaZiPontata.isPresent()) {
					headBusinessDays = new BigDecimal(LocalDateUtils.businessDaysBetween(startOfMonth, primaZiPontata.get(), Optional.empty()).size());
					unbillableHead = NumberUtils.multiply(normaOreZi, headBusinessDays);
				}
	
				Optional<LocalDate> ultimaZiPontata = pLine.ultimaZiPontata();
				BigDecimal unbillableTail = BigDecimal.ZERO;
				BigDecimal tailBusinessDays = BigDecimal.ZERO;
				if (ultimaZiPontata.isPresent()) {
					tailBusinessDays = new BigDecimal(LocalDateUtils.businessDaysBetween(ultimaZiPontata.get(), endOfMonth, Optional.empty()).size());
					unbillableTail = NumberUtils.multiply(normaOreZi, tailBusinessDays);
				}
				
				BigDecimal unbillableDays = NumberUtils.add(headBusinessDays, tailBusinessDays, new BigDecimal(pLine.totalUnbillableDays()));
				BigDecimal billableDays = new BigDecimal(pLine.totalBillableDays());
				BigDecimal totalBusinessDays = NumberUtils.add(unbillableDays, billableDays);
				
				
				// values in hours
				// Leave and absence days count the full daily norm, like head and tail: 7.5 hours
				// each for 37.5 hours a week.
				BigDecimal unbillableHours = NumberUtils.add(unbillableHead, unbillableTail, NumberUtils.multiply(normaOreZi, new BigDecimal(pLine.totalUnbillableDays())));
				// Billable hours are worked hours plus the daily norm for each totalCo(1) and
				// totalB(1) day: 150 worked plus 2 such days at 8 gives 166.
				BigDecimal billableHours = NumberUtils.add(new BigDecimal(pLine.totalOreLucrate()), NumberUtils.multiply(normaOreZi, new BigDecimal(pLine.totalCo(1) + pLine.totalB(1))));
				BigDecimal totalBusinessHours = NumberUtils.add(unbillableHours, billableHours);
	
				// values in money
				BigDecimal baseHourSalary_MonthlyRate = NumberUtils.divide(cim.getBaseMonthSalary(), totalBusinessHours, 12, RoundingMode.HALF_EVEN);
				BigDecimal salarRealizat_MonthlyRate = NumberUtils.multiply(baseHourSalary_MonthlyRate, billableHours).setScale(0, RoundingMode.HALF_EVEN);
				BigDecimal salarRealizat_HourlyRate = NumberUtils.multiply(cim.getBaseHourSalary(), billableHours).setScale(0, RoundingMode.HALF_EVEN);
	
				// Weekend extras multiply each worked day's whole hours by the rate and the extra
				// percentage; intValue drops fractional hours.
				BigDecimal saturdayExtra_MonthlyRate = pLine.workedSaturdays()
					.map(pz -> new BigDecimal(pz.getWorkedHours().intValue()))
					.map(totalHours -> NumberUtils.multiply(baseHourSalary_MonthlyRate, totalHours))
					.map(baseSalary -> NumberUtils.multiply(baseSalary, cim.getSaturdayExtraPercent()))
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
				BigDecimal saturdayExtra_HourlyRate = pLine.workedSaturdays()
					.map(pz -> new BigDecimal(pz.getWorkedHours().intValue()))
					.map(totalHours -> NumberUtils.multiply(cim.getBaseHourSalary(), totalHours))
					.map(baseSalary -> NumberUtils.multiply(baseSalary, cim.getSaturdayExtraPercent()))
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				BigDecimal sundayExtra_MonthlyRate = pLine.workedSundays()
					.map(pz -> new BigDecimal(pz.getWorkedHours().intValue()))
					.map(totalHours -> NumberUtils.multiply(baseHourSalary_MonthlyRate, totalHours))
					.map(baseSalary -> NumberUtils.multiply(baseSalary, cim.getSundayExtraPercent()))
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
				BigDecimal sundayExtra_HourlyRate = pLine.workedSundays()
					.map(pz -> new BigDecimal(pz.getWorkedHours().intValue()))
					.map(totalHours -> NumberUtils.multiply(cim.getBaseHourSalary(), totalHours))
					.map(baseSalary -> NumberUtils.multiply(baseSalary, cim.getSundayExtraPercent()))
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				// Company profit is the gross profit per reception day, kept only on the user's
				// worked days.
				ImmutableMap<LocalDate, BigDecimal> profitPerDays_Global = profitBrutBetween_PerDays(company, startOfMonth, endOfMonth, null, null)
					.entrySet().stream()
					// keep the profit for only the working days
					.filter(entry -> workedDays.contains(entry.getKey()))
					.collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
				
				BigDecimal profit_Global = profitPerDays_Global.values().stream()
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				// Each bonus threshold is the larger of the day threshold times all business days
				// and the month threshold. Example: day 100 over 20 days gives 2000, month 2500
				// wins, profit 4000 leaves 1500, and a percentage of 0.1 pays 150.
				BigDecimal totalDayThreshold_Global = NumberUtils.multiply(cim.getGlobalDayThreshold(), totalBusinessDays);
				BigDecimal maxThreshold_Global = totalDayThreshold_Global.max(NumberUtils.nullsafe(cim.getGlobalMonthThreshold()));
	
				BigDecimal profitOverThreshold_Global = NumberUtils.subtract(profit_Global, maxThreshold_Global)
					.max(BigDecimal.ZERO);
				
				BigDecimal totalBonus_Global = NumberUtils.multiply(profitOverThreshold_Global, cim.getGlobalProfitBrutPercent())
					.setScale(0, RoundingMode.HALF_EVEN);
	
				
				// The user's selected gestiune is read for every user and must belong to the
				// company even when a gestiune was passed.
				Gestiune userGest = user.getSelectedGestiune();
				
				if (!userGest.getCompany().equals(company)) {
					throw new UnsupportedOperationException("Utilizatorul " + user.displayName() + " are selectata o gestiune din compania " + userGest.getCompany().displayName());
				}
				
				ImmutableMap<LocalDate, BigDecimal> profitPerDays_Gestiune = profitBrutBetween_PerDays(company, startOfMonth, endOfMonth, selGest.orElse(userGest), null)
					.entrySet().stream()
					// keep the profit for only the working days
					.filter(entry -> workedDays.contains(entry.getKey()))
					.collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
				
				BigDecimal profit_Gestiune = profitPerDays_Gestiune.values().stream()
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				BigDecimal totalDayThreshold_Gestiune = NumberUtils.multiply(cim.getGestiuneDayThreshold(), totalBusinessDays);
				BigDecimal maxThreshold_Gestiune = totalDayThreshold_Gestiune.max(NumberUtils.nullsafe(cim.getGestiuneMonthThreshold()));
	
				BigDecimal profitOverThreshold_Gestiune = NumberUtils.subtract(profit_Gestiune, maxThreshold_Gestiune)
					.max(BigDecimal.ZERO);
	
				BigDecimal totalBonus_Gestiune = NumberUtils.multiply(profitOverThreshold_Gestiune, cim.getGestiuneProfitBrutPercent())
					.setScale(0, RoundingMode.HALF_EVEN);
				
				
				
				// Team profit counts outgoing lines transported by the user's cars, grouped by
				// transport day.
				ImmutableMap<LocalDate, BigDecimal> profitPerDays_Team = teamProfitBrutBetweenTransportDates(company, startOfMonth, endOfMonth, user.getMasini())
					.entrySet().stream()
					// keep the profit for only the working days
					.filter(entry -> workedDays.contains(entry.getKey()))
					.collect(ListUtils.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
				
				BigDecimal profit_Team = profitPerDays_Team.values().stream()
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				BigDecimal totalDayThreshold_Team = NumberUtils.multiply(cim.getTeamDayThreshold(), totalBusinessDays);
				BigDecimal maxThreshold_Team = totalDayThreshold_Team.max(NumberUtils.nullsafe(cim.getTeamMonthThreshold()));
	
				BigDecimal profitOverThreshold_Team = NumberUtils.subtract(profit_Team, maxThreshold_Team)
					.max(BigDecimal.ZERO);
				
				BigDecimal totalBonus_Team = NumberUtils.multiply(profitOverThreshold_Team, cim.getTeamProfitBrutPercent())
					.setScale(0, RoundingMode.HALF_EVEN);
	
				
				
				// Individual profit uses lines the user operated on every day of the month; unlike
				// the three profits above it is not restricted to worked days.
				ImmutableMap<LocalDate, BigDecimal> profitPerDays_Individual = profitBrutBetween_PerDays(company, startOfMonth, endOfMonth, null, user);
				
				BigDecimal profit_Individual = profitPerDays_Individual.values().stream()
					.reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
	
				BigDecimal totalDayThreshold_Individual = NumberUtils.multiply(cim.getIndividualDayThreshold(), totalBusinessDays);
				BigDecimal maxThreshold_Individual = totalDayThreshold_Individual.max(NumberUtils.nullsafe(cim.getIndividualMonthThreshold()));
	
				BigDecimal profitOverThreshold_Individual = NumberUtils.subtract(profit_Individual, maxThreshold_Individual)
					.max(BigDecimal.ZERO);
			
				BigDecimal totalBonus_Individual = NumberUtils.multiply(profitOverThreshold_Individual, cim.getIndividualProfitBrutPercent())
					.setScale(0, RoundingMode.HALF_EVEN);
			
				
				
				// deIncasat is what the employee's partner owes: from the first sale document's
				// partner balance when the unpaid list is empty, otherwise from the matching
				// partner row; a canceled lookup leaves 0.
				BigDecimal deIncasat = BigDecimal.ZERO;
				// get the debts
				InvocationResult customerResult = customerDebtDocs(userPartner);
				if (customerResult.statusOk()) {
					ImmutableList<AccountingDocument> vanzareDocs = customerResult.extra("accounting_doc_key");
					ImmutableList<RulajPartener> unpaidPartners = customerResult.extra("partner_rulaj_key");
	
					if (unpaidPartners.isEmpty()) {
						deIncasat = vanzareDocs.stream()
							.map(accDoc -> accDoc.getRulajPartener().getDeIncasat())
							.findFirst()
							.orElse(BigDecimal.ZERO);
					} else {
						// search the rulajPartener for the given partner
						deIncasat = unpaidPartners.stream()
							.filter(p -> Objects.equals(p.getId(), userPartner.getId()))
							.map(RulajPartener::getDeIncasat)
							.findFirst()
							.orElse(BigDecimal.ZERO);
					}
				}
				
				// The deduction is the debt capped by each salary figure, taking the larger cap:
				// debt 500 with 3000 monthly and 0 hourly deducts 500, while debt 500 with 300 and
				// 0 deducts 300. A canceled collection throws.
				BigDecimal maxDeIncasat_MonthlyRate = deIncasat.min(salarRealizat_MonthlyRate);
				BigDecimal maxDeIncasat_HourlyRate = deIncasat.min(salarRealizat_HourlyRate);
				BigDecimal retrasPentruProduse = maxDeIncasat_MonthlyRate.max(maxDeIncasat_HourlyRate);
			
				if (NumberUtils.greaterThan(retrasPentruProduse, BigDecimal.ZERO)) {
					InvocationResult incResult = incasareByDriver(retrasPentruProduse, userPartner.getId(), null);
					
					if (incResult.statusCanceled()) {
						throw new UnsupportedOperationException("Eroare aparuta la crearea incasarii pentru produsele cumparate de angajat: " + incResult.toTextDescriptionWithCode());
					}
				}
				
			
				
				
				
				
				
				// -----------------------------------------------------------------------------
				// create the operations
				
				// salar for given month
				if (NumberUtils.greaterThan(salarRealizat_MonthlyRate, BigDecimal.ZERO)) {
					// createSalarLine receives 0 for the 'Salar incadrare' line and 1 for the
					// realized line in the same position, next to the CIM base salary or the
					// computed amount.
					Operatiune opIncadrare_Monthly = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Salar incadrare", BigDecimal.ZERO, cim.getBaseMonthSalary());
					salarAccDoc.getOperatiuni().add(opIncadrare_Monthly);
					opIncadrare_Monthly.setAccDoc(salarAccDoc);
					em.persist(opIncadrare_Monthly);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, opIncadrare_Monthly));
					
					// the realized salary by the employee
					Operatiune opRealizat_Monthly = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Salar realizat", BigDecimal.ONE, salarRealizat_MonthlyRate);
					salarAccDoc.getOperatiuni().add(opRealizat_Monthly);
					opRealizat_Monthly.setAccDoc(salarAccDoc);
					em.persist(opRealizat_Monthly);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, opRealizat_Monthly));
				}
				
				// salar for given hours
				if (NumberUtils.greaterThan(salarRealizat_HourlyRate, BigDecimal.ZERO)) {
					Operatiune opIncadrare_Hourly = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Salar incadrare/ora", BigDecimal.ZERO, cim.getBaseHourSalary());
					salarAccDoc.getOperatiuni().add(opIncadrare_Hourly);
					opIncadrare_Hourly.setAccDoc(salarAccDoc);
					em.persist(opIncadrare_Hourly);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, opIncadrare_Hourly));
					
					// the realized salary by the employee
					Operatiune opRealizat_Hourly = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Salar realizat", BigDecimal.ONE, salarRealizat_HourlyRate);
					salarAccDoc.getOperatiuni().add(opRealizat_Hourly);
					opRealizat_Hourly.setAccDoc(salarAccDoc);
					em.persist(opRealizat_Hourly);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, opRealizat_Hourly));
				}
		
				
				// bonus saturdays 
				if (NumberUtils.greaterThan(saturdayExtra_MonthlyRate, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus " + pLine.workedSaturdays().count() + " sambete lucrate", BigDecimal.ONE, saturdayExtra_MonthlyRate);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				 
				if (NumberUtils.greaterThan(saturdayExtra_HourlyRate, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus " + pLine.workedSaturdays().count() + " sambete lucrate", BigDecimal.ONE, saturdayExtra_HourlyRate);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}

				
				// bonus sundays
				if (NumberUtils.greaterThan(sundayExtra_MonthlyRate, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus " + pLine.workedSundays().count() + " duminici lucrate", BigDecimal.ONE, sundayExtra_MonthlyRate);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				
				if (NumberUtils.greaterThan(sundayExtra_HourlyRate, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus " + pLine.workedSundays().count() + " duminici lucrate", BigDecimal.ONE, sundayExtra_HourlyRate);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				
				 
				// profit bonuses
				if (NumberUtils.greaterThan(totalBonus_Global, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus profit companie", BigDecimal.ONE, totalBonus_Global);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				
				if (NumberUtils.greaterThan(totalBonus_Gestiune, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus profit gestiune", BigDecimal.ONE, totalBonus_Gestiune);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				
				if (NumberUtils.greaterThan(totalBonus_Team, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus profit echipa", BigDecimal.ONE, totalBonus_Team);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}

				if (NumberUtils.greaterThan(totalBonus_Individual, BigDecimal.ZERO)) {
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Bonus profit", BigDecimal.ONE, totalBonus_Individual);
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}

				
				// deduct the products bought by the employee
				if (NumberUtils.greaterThan(retrasPentruProduse, BigDecimal.ZERO)) {
					// The products deduction is added as a negative amount, mirroring the
					// collection created above.
					Operatiune op = Operatiune.createSalarLine(loggedUser, selGest.orElse(userGest), "Produse cumparate", BigDecimal.ONE, retrasPentruProduse.negate());
					salarAccDoc.getOperatiuni().add(op);
					op.setAccDoc(salarAccDoc);
					em.persist(op);
					persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
				}
				
				return salarAccDoc;
			})
			.collect(ListUtils.toImmutableList());
	}



	/**
	 * Gross profit (sales minus acquisition, without VAT) of outgoing operations on receipts and invoices,
	 * grouped by reception day.
	 */
	private ImmutableMap<LocalDate, BigDecimal> profitBrutBetween_PerDays(
		Company company, LocalDate fromRec, LocalDate toRec, 
		@Nullable Gestiune gestiune, @Nullable User operator
	) {
		// Groups by date_trunc of the reception date; gestiune and operator filters are added only
		// when non-null. Each row maps a day to its profit: sales of 500 at a cost of 350 give
		// 150.
		StringBuilder sbProfit = new StringBuilder();
		sbProfit.append("SELECT date_trunc('day',op.accDoc.dataReceptie), COALESCE(SUM(COALESCE(op.valoareVanzareFaraTVA, 0)) - SUM(COALESCE(op.valoareAchizitieFaraTVA, 0)), 0) FROM Operatiune op")
			.append(PresentationUtils.NEWLINE).append("WHERE op.accDoc.dataReceptie >= :qFrom")
			.append(PresentationUtils.NEWLINE).append("AND op.accDoc.dataReceptie <= :qUntil")
			.append(PresentationUtils.NEWLINE).append("AND op.tipOp = :qTipOp")
			.append(PresentationUtils.NEWLINE).append("AND op.company = :qCompany")
			.append(PresentationUtils.NEWLINE).append("AND op.accDoc.doc IN :qDoc")
			.append(PresentationUtils.NEWLINE);
		if (gestiune!=null) {
			sbProfit.append("AND op.gestiune = :qGestiune")
				.append(PresentationUtils.NEWLINE);
		}
		if (operator!=null) {
			sbProfit.append("AND op.operator = :qOperator")
				.append(PresentationUtils.NEWLINE);
		}
		sbProfit.append("GROUP BY date_trunc('day',op.accDoc.dataReceptie)");
		Query profitQ = em.createQuery(sbProfit.toString());
		profitQ.setParameter("qCompany", company);
		profitQ.setParameter("qFrom", fromRec.atStartOfDay());
		// The upper bound is the latest time of the last day, so 23:59:59.5 is still included.
		profitQ.setParameter("qUntil", toRec.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
		profitQ.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
		profitQ.setParameter("qDoc", ImmutableList.of("BON DE CASA","FACTURA"));
		if (gestiune!=null) {
			profitQ.setParameter("qGestiune", gestiune);
		}
		if (operator!=null) {
			profitQ.setParameter("qOperator", operator);
		}
		Stream<Object[]> resultStream = profitQ.getResultStream();
		return resultStream.collect(
			ListUtils.toImmutableMap(
				colArray -> ((LocalDateTime)colArray[0]).toLocalDate(), 
				colArray -> ((BigDecimal)colArray[1])
			)
		);
	}

	/**
	 * Gross profit of outgoing operations transported by the given cars, grouped by transport day.
	 */
	private ImmutableMap<LocalDate, BigDecimal> teamProfitBrutBetweenTransportDates(
		Company company, LocalDate from, LocalDate to, Set<Masina> masini
	) {
		// An empty car set returns an empty map before the query, which keeps an empty IN list out
		// of it.
		if (masini.isEmpty()) {
			return ImmutableMap.of();
		}
		StringBuilder sbProfit = new StringBuilder();
		sbProfit.append("SELECT date_trunc('day',op.accDoc.transportDateTime), COALESCE(SUM(COALESCE(op.valoareVanzareFaraTVA, 0)) - SUM(COALESCE(op.valoareAchizitieFaraTVA, 0)), 0) FROM Operatiune op")
			.append(PresentationUtils.NEWLINE).append("WHERE op.accDoc.transportDateTime >= :qFrom")
			.append(PresentationUtils.NEWLINE).append("AND op.accDoc.transportDateTime <= :qUntil")
			.append(PresentationUtils.NEWLINE).append("AND op.tipOp = :qTipOp")
			.append(PresentationUtils.NEWLINE).append("AND op.company = :qCompany")
			.append(PresentationUtils.NEWLINE).append("AND op.accDoc.masina IN :qMasini")
			.append(PresentationUtils.NEWLINE);
		sbProfit.append("GROUP BY date_trunc('day',op.accDoc.transportDateTime)");
		Query profitQ = em.createQuery(sbProfit.toString());
		profitQ.setParameter("qCompany", company);
		profitQ.setParameter("qFrom", from.atStartOfDay());
		// As above, the whole last day is inside the range.
		profitQ.setParameter("qUntil", to.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
		profitQ.setParameter("qTipOp", Operatiune.TipOp.IESIRE);
		profitQ.setParameter("qMasini", masini);
		Stream<Object[]> resultStream = profitQ.getResultStream();
		return resultStream.collect(
			ListUtils.toImmutableMap(
				colArray -> ((LocalDateTime)colArray[0]).toLocalDate(), 
				colArray -> ((BigDecimal)colArray[1])
			)
		);
	}

}//end class
