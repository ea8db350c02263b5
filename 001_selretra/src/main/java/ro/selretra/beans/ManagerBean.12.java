package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.CIM;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.PersistedProp;
import ro.selretra.entities.comercial.PontajZilnic;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.ServerConstants;
import ro.selretra.util.StringUtils;
import ro.selretra.wrappers.PontajLine;

@Stateless
@RolesAllowed("Super Administrator")
public class ManagerBean extends BaseCommercialBean implements
		ManagerBeanRemote, ManagerBeanLocal {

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
			// Only mappings with non-zero stock to a gestiune of another company block the
			// cleanup; zero-stock ones are removed below.
			ImmutableList<ProductGestiuneMapping> wrongConnectionsHavingStoc =
					p.getStocuri().stream()
					.filter(pgm -> !pgm.getGestiune().getCompany().equals(p.getCompany()))
					.filter(pgm -> !NumberUtils.equal(pgm.getStoc(), BigDecimal.ZERO))
					.collect(ListUtils.toImmutableList());
			// Throwing here aborts before any removal, so the transaction changes nothing if any
			// product still holds stock elsewhere.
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
			// The mapping is detached from the product's collection before em.remove so the
			// product no longer references a removed entity.
			p.getStocuri().removeAll(wrongConnections);
			wrongConnections.forEach(em::remove);
		});
		
		return InvocationResult.ok(ImmutableMap.of("update_count_key", counter.get()));
	}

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
		
		// get latest intrare from latest factura for each barcode
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT o_op.barcode, o_partner.name, o_op.pretUnitarAchizitieFaraTVA FROM Operatiune o_op").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN Document o_doc ON o_doc.id = o_op.accounting_doc_id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN Partner o_partner ON o_partner.id = o_doc.partner_id").append(PresentationUtils.NEWLINE);
		// The derived table finds, per barcode, the latest dataOp of an INTRARE on a FACTURA in
		// this company; the outer query joins back to get that operation's partner and price.
		sb.append(",(").append("SELECT op.barcode, MAX(op.dataOp) AS dataOp FROM Operatiune op").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN AccountingDocument accDoc ON accDoc.id = op.accounting_doc_id").append(PresentationUtils.NEWLINE);
		sb.append("WHERE op.tipOp = :qTipOp").append(PresentationUtils.NEWLINE);
		sb.append("AND op.company_id = :qCompany").append(PresentationUtils.NEWLINE);
		sb.append("AND accDoc.doc IN :qDoc").append(PresentationUtils.NEWLINE);
		sb.append("AND op.barcode IN :qBarcodes").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY op.barcode").append(") last_op").append(PresentationUtils.NEWLINE);
		// If several operations share the same latest dataOp for a barcode, each row is returned
		// and the last one processed wins.
		sb.append("WHERE o_op.barcode = last_op.barcode").append(PresentationUtils.NEWLINE);
		sb.append("AND o_op.dataOp = last_op.dataOp").append(PresentationUtils.NEWLINE);
		sb.append("AND o_op.company_id = :qCompany");
		
		Query query = em.createNativeQuery(sb.toString());
		query.setParameter("qCompany", company.getId());
		query.setParameter("qTipOp", Operatiune.TipOp.INTRARE.toString());
		query.setParameter("qDoc", ImmutableList.of("FACTURA"));
		query.setParameter("qBarcodes", productsToUpdateByBarcode.keySet());
		
		// update product
		Query updateQuery = em.createQuery("UPDATE Product p SET p.furnizori=:qFurnizori WHERE p.id=:qId");
		AtomicLong counter = new AtomicLong();
		Stream<Object[]> resultStream = query.getResultStream();
		resultStream.forEach(colArray -> {
				String barcode = (String)colArray[0];
				String furnizor = (String)colArray[1];
				BigDecimal puafTva = (BigDecimal)colArray[2];
				// Rows are keyed by barcode; a barcode absent from the map is skipped.
				Product p = productsToUpdateByBarcode.get(barcode);
				if(p != null) {
					// The furnizori map is replaced with a single entry, the latest supplier with
					// its purchase price without VAT.
					p.setFurnizori(ImmutableMap.of(furnizor, puafTva));
					updateQuery.setParameter("qId", p.getId());
					updateQuery.setParameter("qFurnizori", p.getFurnizori());
					counter.addAndGet(updateQuery.executeUpdate());
				}
		});
		
		return InvocationResult.ok(ImmutableMap.of("update_count_key", counter.get()));
	}

	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult billImages() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Missing props fall back to an empty string in the result.
		String billSignatureProp = getPersistedProp(company, "bill_signature").getValueOr("");
		String billStampProp = getPersistedProp(company, "bill_stamp").getValueOr("");

		return InvocationResult.ok(ImmutableMap.of(
						"bill_signature", billSignatureProp,
						"bill_stamp", billStampProp));
	}

	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult updateBillImages(String signatureProp, String stampProp) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();

		PersistedProp dbBillSignatureProp = getPersistedProp(company, "bill_signature");
		PersistedProp dbBillStampProp = getPersistedProp(company, "bill_stamp");

		if(!StringUtils.isEmpty(signatureProp)) {
			// Each row is "userId:companyId[:uuid]"; a missing third token means the entry is to
			// be cleared.
			String[] signatureRows = signatureProp.split(";");
			for (String signatureRow : signatureRows) {
				String[] rowToken = signatureRow.split(":");
				String userId = rowToken[0];
				String companyId = rowToken[1];
				String imageUUID = rowToken.length < 3 ? null : rowToken[2];
				// Every row must target the logged user's selected company, compared as text, e.g.
				// company id 3 only accepts rows like "7:3:...".
				if (!companyId.equals("" + company.getId())) {
					throw new IllegalArgumentException(MessageFormat.format("(UBI_Sig101) Logged user's company id is {0}, and rowToken company id is: {1}", company.getId(), companyId));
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
					throw new IllegalArgumentException(MessageFormat.format("(UBI_Sta101) Logged user's company id is {0}, and rowToken company id is: {1}", company.getId(), companyId));
				}
				updateProp(dbBillStampProp, userId, companyId, imageUUID);
			}
		}

		// Clients are told to reload persisted props after both props are rewritten, within the
		// same transaction.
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
			// Rows are split on ':'; a row without a ':' has no rowToken[1] and throws
			// ArrayIndexOutOfBoundsException, except that an empty stored value yields one empty
			// row whose split still gives a single token and fails the same way.
			String[] rowToken = row.split(":");
			// A matching row is dropped and only re-added when a new uuid is given, so an empty
			// uuid deletes that user's entry, e.g. "7:3:abc" with uuid null is removed.
			if(rowToken[0].equals(userId) && rowToken[1].equals(companyId)) {
				found = true;
				if(! StringUtils.isEmpty(uuid)) rowBuilder.add(userId + ":" + companyId + ":" + uuid);
			} else if(!StringUtils.isEmpty(row)) {
				rowBuilder.add(row);
			}
		}
		// Append only when no row for this user and company existed; an empty uuid for an unknown
		// user leaves the value unchanged.
		if(!found && !StringUtils.isEmpty(uuid)) {
			rowBuilder.add(userId + ":" + companyId + ":" + uuid);
		}
		// ImmutableSet keeps insertion order and drops duplicate rows, so the rewritten value
		// preserves the original row order.
		prop.setValue(rowBuilder.build().stream().collect(Collectors.joining(";")));
	}

	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public ImmutableList<AccountingDocument> salariiForMonth(
			Gestiune gestiune, LocalDate month) {
		User loggedUser = loginBean.loggedUser();
		Company company = loggedUser.getSelectedCompany();
		// A null gestiune skips this check and is passed on as is to the pontaje lookup.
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

	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public ImmutableList<AccountingDocument> calculateTicheteMasa(
			Gestiune gestiune, LocalDate month) {
		User loggedUser = loginBean.loggedUser();
		Company company = loggedUser.getSelectedCompany();
		// Tichete given in excess last month are deducted from this month's count.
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
					// Touch the operations so the collection is loaded before it is returned or
					// added to.
					salarAccDoc.getOperatiuni().iterator().hasNext(); // force lazy loading
					// if u has cim tichet masa, update salar_acc_doc with tichete_masa
					// 1. check for extra tichete
					if(cim != null && !NumberUtils.smallerThanOrEqual(cim.getTichetMasaValue(), BigDecimal.ZERO)) {
						// compare last month's worked days with the tichete given last month
						int zileLucrateLunaTrecuta = zileLucrate(company, user, lastMonth);
						int ticheteOferiteLunaTrecuta = ticheteOferite(userPartner, lastMonth);
						// Excess is never negative, e.g. 22 tichete given for 20 worked days gives
						// 2, and 18 given for 20 days gives 0.
						int ticheteDateInPlus = Math.max(ticheteOferiteLunaTrecuta - zileLucrateLunaTrecuta, 0);
						// For example, 21 worked days this month minus an excess of 2 gives 19
						// tichete.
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
						// Without a selected gestiune, the employee's own selected gestiune is
						// used.
						op.setGestiune(selGest.orElse(user.getSelectedGestiune()));
						op.setOperator(loggedUser);
						op.setPretUnitarAchizitieFaraTVA(cim.getTichetMasaValue());
						op.setPretVanzareUnitarCuTVA(BigDecimal.ZERO);
						// updates the amounts
						Operatiune.updateAmounts(op, BigDecimal.ZERO, BigDecimal.ONE);
						// adds this operation to this salar_acc_doc
						salarAccDoc.getOperatiuni().add(op);
						op.setAccDoc(salarAccDoc);
						// The operation is linked to the document on both sides before persisting,
						// then audited.
						em.persist(op);
						persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_OPERATION, loggedUser, op));
					}
					return salarAccDoc;
				}).collect(ListUtils.toImmutableList());
	}
	
	private int ticheteOferite(Partner partner, LocalDate month) {
		// Searches the salary document of that month by its automatic number for TCKTMASA INTRARE
		// operations, with the full date range as bounds and at most 50000 rows.
		ImmutableList<Operatiune> ticheteOps = filteredOperations(
				Operatiune.TipOp.INTRARE, "SALARII",
				LocalDateUtils.POSTGRES_MIN.toLocalDate(),
				LocalDateUtils.POSTGRES_MAX.toLocalDate(),
				ImmutableSet.of("SALAR"),
				AccountingDocument.automaticSalarNr(month), partner, "TCKTMASA",
				"TICHETE MASA", null, null, null, 50000,
				LocalDateUtils.POSTGRES_MIN.toLocalDate(),
				LocalDateUtils.POSTGRES_MAX.toLocalDate());
		// Quantities are summed and truncated to an int; no operations gives 0.
		return ticheteOps.stream()
				.map(Operatiune::getCantitate)
				.reduce(BigDecimal::add)
				.map(BigDecimal::intValue)
				.orElse(0);
	}
	
	private int zileLucrate(Company company, User user, LocalDate month) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT p FROM PontajZilnic p").append(PresentationUtils.NEWLINE);
		sb.append("WHERE p.company = :qCompany").append(PresentationUtils.NEWLINE);
		sb.append("AND p.date >= :qStart AND p.date <= :qEnd").append(PresentationUtils.NEWLINE);
		sb.append("AND p.user = :qUser").append(PresentationUtils.NEWLINE);
		TypedQuery<PontajZilnic> query = em.createQuery(sb.toString(), PontajZilnic.class);
		query.setParameter("qCompany", company);
		// The range covers the whole month, from day 1 to its last day, both inclusive.
		query.setParameter("qStart", month.withDayOfMonth(1));
		query.setParameter("qEnd", month.withDayOfMonth(month.lengthOfMonth()));
		query.setParameter("qUser", user);
		// A day counts as worked only when it has a positive whole number of hours, so under one
		// hour does not count.
		return (int)query.getResultStream()
				.filter(p -> p.getWorkedHours() != null && p.getWorkedHours().intValue() > 0)
				.count();
	}
}
