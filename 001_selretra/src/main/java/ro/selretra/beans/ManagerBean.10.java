package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.jboss.ejb3.annotation.TransactionTimeout;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.ProductUiCategory;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.wrappers.RulajPartener;

@Stateless
@RolesAllowed("Super Administrator")
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@TransactionTimeout(value = 5, unit = TimeUnit.MINUTES)
	public ImmutableList<RulajPartener> rulajeParteneriInConta(Integer gestiuneId, Long partnerId, LocalDate from, LocalDate to) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		StringBuilder sb = new StringBuilder();
		// Each balance pair is built the same way: opening balance (si_) is everything before
		// qStart, closing balance adds the period turnover. Example: bought 100 and paid 40 before
		// the period, then bought 50 and paid 30 inside it, gives si_dePlata 60 and dePlata 80.
		sb.append("SELECT p.name AS name, COALESCE(pl.platit, 0) AS rulajPlati, COALESCE(c.cumparat, 0) AS rulajAch, COALESCE(c_initial.cumparatInitial, 0)-COALESCE(pl_initial.platitInitial, 0) AS si_dePlata, COALESCE(c_initial.cumparatInitial, 0)-COALESCE(pl_initial.platitInitial, 0) + COALESCE(c.cumparat, 0) - COALESCE(pl.platit, 0) AS dePlata, COALESCE(i.incasat, 0) AS rulajIncas, COALESCE(v.vandut, 0) AS rulajVanz, COALESCE(v_initial.vandutInitial, 0)-COALESCE(i_initial.incasatInitial, 0) AS si_deIncas, COALESCE(v_initial.vandutInitial, 0)-COALESCE(i_initial.incasatInitial, 0) + COALESCE(v.vandut, 0) - COALESCE(i.incasat, 0) AS deIncasat FROM Partner p").append(PresentationUtils.NEWLINE);
		// Every aggregate is a LEFT JOIN on a per-partner subquery so partners with no matching
		// documents still appear; the COALESCE calls in the outer SELECT turn their missing sums
		// into zero.
		sb.append("LEFT JOIN ").append(PresentationUtils.NEWLINE).append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT doc.partner_id, SUM(doc.total) platit ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		// Only documents marked as booked (inContabilitate) count; each subquery repeats the
		// company filter because the outer WHERE restricts partners, not documents.
		sb.append("WHERE doc.tipDoc = :qPlatitDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		// The gestiune filter must be appended to all eight subqueries together with the parameter
		// binding below; a native query with an unbound named parameter fails, and one without the
		// clause mixes all gestiuni.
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
		// Purchase totals add operation values (without and with VAT) to the document total;
		// because of the LEFT JOIN on Operatiune, doc.total is summed once per operation row, so a
		// document with three operations contributes its total three times.
		sb.append("SELECT doc.partner_id, COALESCE(SUM(op.valoareAchizitieFaraTVA),0)+COALESCE(SUM(op.valoareAchizitieTVA),0)+COALESCE(SUM(doc.total),0) cumparat ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN Operatiune op ON op.accounting_doc_id = accDoc.id ").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qCumparatDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (gestiuneId != null)
			sb.append("AND accDoc.gestiune_id = :qGestiuneId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY doc.partner_id ").append(PresentationUtils.NEWLINE).append(") c ON p.id = c.partner_id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ").append(PresentationUtils.NEWLINE).append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT doc.partner_id, COALESCE(SUM(op.valoareAchizitieFaraTVA),0)+COALESCE(SUM(op.valoareAchizitieTVA),0)+COALESCE(SUM(doc.total),0) cumparatInitial ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN Operatiune op ON op.accounting_doc_id = accDoc.id ").append(PresentationUtils.NEWLINE);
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
		sb.append("LEFT JOIN Operatiune op ON op.accounting_doc_id = accDoc.id ").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qVandutDoc AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (gestiuneId != null)
			sb.append("AND accDoc.gestiune_id = :qGestiuneId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY doc.partner_id ").append(PresentationUtils.NEWLINE).append(") v ON p.id = v.partner_id").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN ").append(PresentationUtils.NEWLINE).append("(").append(PresentationUtils.NEWLINE);
		sb.append("SELECT doc.partner_id, COALESCE(SUM(op.valoareVanzareFaraTVA),0)+COALESCE(SUM(op.valoareVanzareTVA),0)+COALESCE(SUM(doc.total),0) vandutInitial ").append(PresentationUtils.NEWLINE);
		sb.append("FROM Document doc ").append(PresentationUtils.NEWLINE);
		sb.append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(PresentationUtils.NEWLINE);
		sb.append("LEFT JOIN Operatiune op ON op.accounting_doc_id = accDoc.id ").append(PresentationUtils.NEWLINE);
		sb.append("WHERE doc.tipDoc = :qVandutDoc AND doc.dataDoc < :qStart AND accDoc.inContabilitate IS TRUE").append(PresentationUtils.NEWLINE);
		sb.append("AND doc.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (gestiuneId != null)
			sb.append("AND accDoc.gestiune_id = :qGestiuneId").append(PresentationUtils.NEWLINE);
		sb.append("GROUP BY doc.partner_id ").append(PresentationUtils.NEWLINE).append(") v_initial ON p.id = v_initial.partner_id").append(PresentationUtils.NEWLINE);
		// Partners of other companies are excluded here; without a partnerId every partner of the
		// company is returned, including those with all-zero balances.
		sb.append("WHERE p.company_id = :qCompanyId").append(PresentationUtils.NEWLINE);
		if (partnerId != null)
			sb.append("AND p.id = :qPartnerId").append(PresentationUtils.NEWLINE);

		Query query = em.createNativeQuery(sb.toString());
		query.setParameter("qCompanyId", company.getId());
		// The period is inclusive on both ends: from starts at midnight and to is stretched to the
		// database's maximum time of day, so documents dated any time on the last day are counted.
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

		// Loaded before streaming so every row carries the same label; with no gestiune filter the
		// label is an empty string.
		final String gestiuneName = gestiuneId != null ? em.find(Gestiune.class, gestiuneId).getName() : "";
		// The result stream is consumed fully inside this transaction, which allows up to five
		// minutes for the eight aggregated subqueries.
		Stream<Object[]> resultStream = query.getResultStream();
		// The row-to-object mapping is positional: indexes 0..8 follow the SELECT column order, so
		// reordering or adding a column in the SELECT must be mirrored here.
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

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@TransactionTimeout(value = 5, unit = TimeUnit.MINUTES)
	@PermitAll
	public ImmutableList<AccountingDocument> undeliveredDocs(LocalDate from, LocalDate to) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// Document dates are left unbounded (database minimum to maximum) while from and to are
		// passed in a later argument, so the range filters something other than the document date.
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
		// Sorted by transport type, then transport date and time; documents lacking either value
		// come first in their group.
		return accDocs.stream()
				.sorted(Comparator.comparing(AccountingDocument::getTransportType, Comparator.nullsFirst(Comparator.naturalOrder()))
						.thenComparing(AccountingDocument::getTransportDateTime, Comparator.nullsFirst(Comparator.naturalOrder())))
				.collect(ListUtils.toImmutableList());
	}
	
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
		// Without allCategories, only categories shared across the company (no gestiune) or tied
		// to the user's selected gestiune are returned.
		if (!allCategories)
			sb.append("AND (uiCat.gestiune IS NULL OR uiCat.gestiune = :qGestiune)");
		TypedQuery<ProductUiCategory> allQuery = em.createQuery(sb.toString(), ProductUiCategory.class);
		allQuery.setParameter("qCompany", company);
		// Bound only when the clause was appended, since JPA rejects a parameter that the query
		// does not declare.
		if (!allCategories)
			allQuery.setParameter("qGestiune", gestiune);
		
		// Sorting by id in memory gives a stable order regardless of the database's row order.
		return allQuery.getResultStream().sorted(Comparator.comparing(ProductUiCategory::getId)).map(uiCat -> {
			// touching the products collection forces it to be loaded
			if (lazyLoad)
				uiCat.getProducts().iterator().hasNext();
			return uiCat;
		}).collect(ListUtils.toImmutableList());
	}
}
