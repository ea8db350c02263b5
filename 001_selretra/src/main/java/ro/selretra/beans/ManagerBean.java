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

@Stateless
@RolesAllowed({ "Super Administrator" })
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

	private static final Logger log = Logger.getLogger(ManagerBean.class);

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void updateFirmaDetails(InvocationResult firmaDetails) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Each company detail is stored as a separate persisted property, created if absent, with
		// its value taken from the matching extra key of the result.
		getOrCreate(em, company, "firma_name").setValue((String) firmaDetails.extra("firma_name"));
		getOrCreate(em, company, "firma_cui").setValue((String) firmaDetails.extra("firma_cui"));
		getOrCreate(em, company, "firma_reg_com").setValue((String) firmaDetails.extra("firma_reg_com"));
		getOrCreate(em, company, "firma_cap_social").setValue((String) firmaDetails.extra("firma_cap_social"));
		getOrCreate(em, company, "firma_main_bank").setValue((String) firmaDetails.extra("firma_main_bank"));
		getOrCreate(em, company, "firma_main_bank_acc")
				.setValue((String) firmaDetails.extra("firma_main_bank_acc"));
		getOrCreate(em, company, "firma_secondary_bank")
				.setValue((String) firmaDetails.extra("firma_secondary_bank"));
		getOrCreate(em, company, "firma_secondary_bank_acc")
				.setValue((String) firmaDetails.extra("firma_secondary_bank_acc"));
		getOrCreate(em, company, "firma_address").setValue((String) firmaDetails.extra("firma_address"));
		getOrCreate(em, company, "firma_billing_address")
				.setValue((String) firmaDetails.extra("firma_billing_address"));
		getOrCreate(em, company, "firma_phone").setValue((String) firmaDetails.extra("firma_phone"));
		getOrCreate(em, company, "firma_email").setValue((String) firmaDetails.extra("firma_email"));
		getOrCreate(em, company, "firma_website").setValue((String) firmaDetails.extra("firma_website"));
		// Notifies listeners on the general topic to reload all persisted properties once all the
		// fields are written.
		sendJMSMessage(company, "java:/jms/topic/generalTopic",
				ServerConstants.JMSMessageType.REFRESH, ImmutableMap.of(),
				"REFRESHALL_PERSISTED_PROPS");
	}

	@Override
	@PermitAll
	public ImmutableList<PersistedProp> allPersistedProps() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		return super.allPersistedProps(company);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public InvocationResult mergePersistedProps(ImmutableSet<PersistedProp> props) {
		// Every prop goes through updatePersistedProp, so one refresh message is sent per prop.
		return InvocationResult.ok(ImmutableMap.of("persisted_prop_key",
				props.stream()
					.map(prop -> updatePersistedProp(prop.getKey(), prop.getValue()))
					.collect(ListUtils.toImmutableList())));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public PersistedProp updatePersistedProp(String key, String value) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		PersistedProp updatedProp = getOrCreate(em, company, key).setValue(value);
		// Each single update also broadcasts the refresh so other clients reload their persisted
		// properties.
		sendJMSMessage(company, "java:/jms/topic/generalTopic",
				ServerConstants.JMSMessageType.REFRESH, ImmutableMap.of(),
				"REFRESHALL_PERSISTED_PROPS");
		return updatedProp;
	}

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
	    // All three branches keep only documents of the selected company with a null total, the
	    // given tipDoc and a dataDoc inside the whole days from..to. SI_BONURI includes cash
	    // receipts, DOAR_BONURI keeps only "BON DE CASA" and any other load type excludes them.
	    switch (loadType) {
		case SI_BONURI:
			predicate = cb.and(
					cb.equal(rootEntry.get("company"), company),
					cb.isNull(rootEntry.get("total")),
					cb.equal(rootEntry.get("tipDoc"), tipDoc),
					cb.greaterThanOrEqualTo(rootEntry.get("dataDoc"), from.atStartOfDay()),
					cb.lessThanOrEqualTo(rootEntry.get("dataDoc"), to.atTime(LocalDateUtils.POSTGRES_MAX_TIME)),
					user.isHideUnofficialDocs() ? cb.isTrue(rootEntry.get("inContabilitate")) : cb.isTrue(cb.literal(true)));
			break;
		// Unlike the other branches, this one does not apply the user's hideUnofficialDocs filter.
		case DOAR_BONURI:
			predicate = cb.and(
					cb.equal(rootEntry.get("company"), company),
					cb.isNull(rootEntry.get("total")),
					cb.equal(rootEntry.get("tipDoc"), tipDoc),
					cb.greaterThanOrEqualTo(rootEntry.get("dataDoc"), from.atStartOfDay()),
					cb.lessThanOrEqualTo(rootEntry.get("dataDoc"), to.atTime(LocalDateUtils.POSTGRES_MAX_TIME)),
					cb.equal(rootEntry.get("doc"), "BON DE CASA"));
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
	    // Sorting happens in memory after loading, newest dataDoc first.
	    return query.getResultStream()
			 .sorted(Comparator.comparing(Document::getDataDoc).reversed())
			 .collect(ListUtils.toImmutableList());
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public long autoNumber(Document.TipDoc tipDoc, String doc, Integer gestiuneId) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Cash receipts on sale and "PROCES VERBAL" documents are numbered within today only;
		// every other document takes the next number over the full date range.
		boolean takeTodayDate = ("BON DE CASA".equalsIgnoreCase(doc) && Document.TipDoc.VANZARE.equals(tipDoc)) ||
				"PROCES VERBAL".equalsIgnoreCase(doc);
		// A null gestiuneId falls back to the logged user's selected gestiune.
		return Long.valueOf(nextDocNr(company, doc,
				gestiuneId == null ? loginBean.loggedUser().getSelectedGestiune() : em.find(Gestiune.class, gestiuneId),
				takeTodayDate ? LocalDate.now().atStartOfDay() : LocalDateUtils.POSTGRES_MIN,
				takeTodayDate ? LocalDate.now().atTime(LocalDateUtils.POSTGRES_MAX_TIME) : LocalDateUtils.POSTGRES_MAX,
				tipDoc));
	}

	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public long firstFreeNumber(Class<? extends Serializable> entity, String field) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// The simple class name is used as the table name, so this only works where the entity
		// maps to a table of the same name.
		String tablename = entity.getSimpleName();
		requireSqlIdentifier(field);
		StringBuilder sb = new StringBuilder();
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
		// The native query yields the CAST result, cast here to long; findFirst is empty only when
		// no numeric row exists.
		return (long) query.getResultStream()
				.findFirst()
				.orElse(1L);
	}

	// Guards the one caller-supplied name that firstFreeNumber splices into native SQL: it must be
	// non-empty, start with a non-digit and hold only letters, digits or '_'. Null or anything
	// else throws IllegalArgumentException before a query is built.
	private static void requireSqlIdentifier(String identifier) {
		if (identifier == null || identifier.isEmpty() || Character.isDigit(identifier.charAt(0))
				|| !identifier.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_'))
			throw new IllegalArgumentException("Invalid column name: " + identifier);
	}

	@Override
	@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
	@RolesAllowed({ "audit" })
	public ImmutableList<AuditEvent> auditEvents(AuditEvent.AuditEventType type, Integer userId,
			Integer gestiuneId, LocalDate from, LocalDate to, String descriere) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		StringBuilder sb = new StringBuilder();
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
		// The clauses added under a condition are paired with setParameter calls under the same
		// condition below; changing one without the other leaves an unbound or unknown parameter.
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
			// Matching ignores case: the stored description is lowered in the query and the search
			// text is trimmed and lowered here, then wrapped in '%' for a contains match.
			query.setParameter("qDescription", "%" + descriere.trim().toLowerCase() + "%");
		}
		return query.getResultStream().collect(ListUtils.toImmutableList());
	}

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
		sb.append("LEFT JOIN accDoc.gestiune gestiuneDoc")
		.append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN accDoc.partner partner WHERE")
		.append(PresentationUtils.NEWLINE);
		sb.append("op.tipOp = :qTipOp")
		.append(PresentationUtils.NEWLINE);
		// Both the document date range and the reception date range are always applied, so from,
		// to, fromRec and toRec must all be non-null; documents with a null dataReceptie are
		// excluded.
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
		if (!StringUtils.isEmpty(category)) {
			sb.append("AND op.categorie = :qCategory")
			.append(PresentationUtils.NEWLINE);
		}
		// Each optional filter is appended here only when its value is present, and the matching
		// setParameter below uses the same condition; the two must stay in step or the query fails
		// on an unbound or unknown parameter.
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
		if (loggedUser.isHideUnofficialDocs()) {
			sb.append("AND op.rpz IS TRUE")
			.append(PresentationUtils.NEWLINE);
		}
		// Stays empty when no name is given, so the binding loop below adds no qWord parameters.
		ImmutableList<String> words = ImmutableList.of();
		if (!StringUtils.isEmpty(name)) {
			// Splitting on single spaces can yield empty words for doubled spaces; each becomes
			// "%%", which matches every name under LIKE.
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
		// Parameters must be bound with the same index i used when the clauses were built, and a
		// leading '-' is stripped so "-foo" becomes the pattern "%foo%" under NOT LIKE.
		for (int i = 0; i < words.size(); i++) {
			String word = words.get(i).trim();
			query.setParameter("qWord" + i, "%" + (word.startsWith("-") ? word.substring(1) : word) + "%");
		}
		// The row limit is applied in the database before sorting, so with more than maxRows
		// matches which rows come back is decided by the database and only those are ordered by
		// document date, oldest first.
		return query.setMaxResults(maxRows)
				.getResultStream()
				.sorted(Comparator.comparing(op -> op.getAccDoc().getDataDoc()))
				.collect(ListUtils.toImmutableList());
	}

}
