package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.Query;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.jboss.ejb3.annotation.TransactionTimeout;
import ro.selretra.embeddable.ProductRecipeMappingId;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.ProductRecipeMapping;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.wrappers.RulajPartener;

/**
 * Every method here requires the "Super Administrator" role and scopes its work to the logged
 * user's selected company.
 */
@Stateless
@RolesAllowed("Super Administrator")
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

    /**
     * Replaces the whole recipe of a finished product with the given ingredients, inside one
     * container transaction.
     */
    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public InvocationResult updateReteta(int productFinitId, Collection<ProductRecipeMapping> ingredients) {
        // The selected company is the only scope check: both the finished product and every raw
        // material must belong to it.
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        // An unknown id returns a canceled result before anything is changed, so no rollback is
        // needed on this path.
        Product produsFinit = em.find(Product.class, productFinitId);
        if (produsFinit == null) {
            return InvocationResult.canceled(
                    InvocationResult.Problem.code("UR1265").description("Produsul cu idx " + productFinitId + " nu a fost gasit!")
            );
        }

        // Objects.equals lets a product or user without a company be compared without a
        // NullPointerException; a mismatch also cancels before any change.
        if (!Objects.equals(produsFinit.getCompany(), company)) {
            return InvocationResult.canceled(
                    InvocationResult.Problem.code("UR1603").description(MessageFormat.format(
                            "Compania produsului finit este {0}, iar compania selectata {1}!",
                            PresentationUtils.safeString(produsFinit.getCompany(), Company::displayName),
                            PresentationUtils.safeString(company, Company::displayName)
                    ))
            );
        }

        // Existing mapping rows are removed through the EntityManager before the collection is
        // cleared. Clearing alone would leave them in the database, and the new mappings below
        // reuse the same composite ids.
        produsFinit.getIngredients().forEach(em::remove);
        produsFinit.getIngredients().clear();

        // Persisting happens once per entry, so two entries for the same raw material produce the
        // same id twice in one transaction.
        ingredients.forEach(matPrima -> {
            // The raw material is reloaded by id so that the company check and the stored
            // reference use the database entity rather than the caller's copy.
            Product matPrimaDb = em.find(Product.class, matPrima.getProductMatPrima().getId());
            // This throws instead of returning canceled because the old ingredients are already
            // removed. The unchecked exception rolls back the container transaction and restores
            // the previous recipe.
            if (!Objects.equals(matPrimaDb.getCompany(), company)) {
                throw new IllegalArgumentException(
                        MessageFormat.format("UR1615 - Compania materiei prime este {0}, iar compania selectata {1}!",
                                PresentationUtils.safeString(matPrimaDb.getCompany(), Company::displayName),
                                PresentationUtils.safeString(company, Company::displayName)
                        )
                );
            }
            // Only the quantity and the raw material id are taken from the incoming mapping. The
            // finished product and the managed raw material are set here.
            ProductRecipeMapping matPrimaMapping = new ProductRecipeMapping();
            matPrimaMapping.setQuantity(matPrima.getQuantity());
            matPrimaMapping.setProductFinit(produsFinit);
            matPrimaMapping.setProductMatPrima(matPrimaDb);
            // The composite id is built from the finished product id and the raw material id,
            // matching the two references set just above.
            matPrimaMapping.setId(new ProductRecipeMappingId(produsFinit.getId(), matPrima.getProductMatPrima().getId()));
            em.persist(matPrimaMapping);
            // The new mapping is also added to the in-memory collection, so the product returned
            // below already shows the new recipe.
            produsFinit.getIngredients().add(matPrimaMapping);
        });

        // The updated finished product is returned under "product_key".
        return InvocationResult.ok(ImmutableMap.of("product_key", produsFinit));
    }

    /**
     * Builds per-partner turnover and balances over [from, to], optionally limited to one gestiune
     * and/or one partner.
     */
    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value = 5, unit = TimeUnit.MINUTES)
    public ImmutableList<RulajPartener> rulajeParteneri(Integer gestiuneId, Long partnerId, LocalDate from, LocalDate to) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        StringBuilder sb = new StringBuilder();
        // Column order here is fixed by the index casts in the mapping below. Balances work like
        // this: si_dePlata is purchases before the period minus payments before it, and dePlata
        // adds period purchases and subtracts period payments. Example: 1000 bought and 600 paid
        // before the start gives si_dePlata 400. With 250 bought and 300 paid in the period,
        // dePlata is 350. Receivables follow the same pattern with sales and collections.
        sb.append("SELECT p.id as id, p.name AS name, COALESCE(pl.platit, 0) AS rulajPlati, COALESCE(c.cumparat, 0) AS rulajAch,")
                .append(" COALESCE(c_initial.cumparatInitial, 0)-COALESCE(pl_initial.platitInitial, 0) AS si_dePlata,").append(" COALESCE(c_initial.cumparatInitial, 0)-COALESCE(pl_initial.platitInitial, 0) + COALESCE(c.cumparat, 0) - COALESCE(pl.platit, 0) AS dePlata,")
                .append(" COALESCE(i.incasat, 0) AS rulajIncas, COALESCE(v.vandut, 0) AS rulajVanz,")
                .append(" COALESCE(v_initial.vandutInitial, 0)-COALESCE(i_initial.incasatInitial, 0) AS si_deIncas,").append(" COALESCE(v_initial.vandutInitial, 0)-COALESCE(i_initial.incasatInitial, 0) + COALESCE(v.vandut, 0) - COALESCE(i.incasat, 0) AS deIncasat,")
                .append(" COALESCE(dAcum.discAc, 0) AS discAcum, COALESCE(dChelt.discCh, 0) AS discChelt,").append(" COALESCE(dAcum.discAc, 0) - COALESCE(dChelt.discCh, 0) AS discDisponibil, p.phone AS phone ")
                .append("FROM Partner p")
                .append(PresentationUtils.NEWLINE);
        // Each subquery is LEFT JOINed, so partners without matching documents still appear, and
        // COALESCE in the outer select turns the missing sums into 0.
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
        // This clause and the qGestiuneId binding further down depend on the same null check.
        // Adding the clause without the parameter, or the reverse, makes the native query fail.
        if (gestiuneId != null) {
            sb.append("AND accDoc.gestiune_id = :qGestiuneId")
                    .append(PresentationUtils.NEWLINE);
        }
        sb.append("GROUP BY doc.partner_id ")
                .append(PresentationUtils.NEWLINE)
                .append(") pl ON p.id = pl.partner_id")
                .append(PresentationUtils.NEWLINE);
        // Initial subqueries take everything strictly before qStart, with no lower bound. This way
        // the opening balance plus the period turnover gives the closing balance.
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

        // Purchase value is the sum of operation values with and without VAT plus the document
        // totals. COALESCE inside covers documents with no operations.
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
                .append("LEFT JOIN Operatiune op ON op.accounting_doc_id = accDoc.id ")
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
                .append("LEFT JOIN Operatiune op ON op.accounting_doc_id = accDoc.id ")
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
                .append("LEFT JOIN Operatiune op ON op.accounting_doc_id = accDoc.id ")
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
                .append("LEFT JOIN Operatiune op ON op.accounting_doc_id = accDoc.id ")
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

        // Accumulated discount comes from collection documents that carry a discount, each total
        // multiplied by its discountPercentage.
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
        // Spent discount is the plain total of payment documents that carry a discount. The outer
        // select subtracts it from the accumulated amount to get discDisponibil. Example: 12.50
        // accumulated and 5 spent gives 7.50 available.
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
        // The company filter applies to the partners themselves, in addition to each subquery's
        // own document filter.
        sb.append("WHERE p.company_id = :qCompanyId")
                .append(PresentationUtils.NEWLINE);
        // The partner filter is added only together with its parameter binding below.
        if (partnerId != null) {
            sb.append("AND p.id = :qPartnerId")
                    .append(PresentationUtils.NEWLINE);
        }

        Query query = em.createNativeQuery(sb.toString());
        query.setParameter("qCompanyId", company.getId());
        // The period start is bound at midnight of from, so documents of that whole day are
        // included.
        query.setParameter("qStart", from.atStartOfDay());
        // The end is bound at the latest time of day on to, so documents timestamped during the
        // last day still fall within the <= :qEnd bound.
        query.setParameter("qEnd", to.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
        if (partnerId != null) {
            query.setParameter("qPartnerId", partnerId);
        }
        if (gestiuneId != null) {
            query.setParameter("qGestiuneId", gestiuneId);
        }
        // Document types are bound as enum name strings because the native query compares them
        // with the stored text column.
        query.setParameter("qPlatitDoc", Document.TipDoc.PLATA.toString());
        query.setParameter("qCumparatDoc", Document.TipDoc.CUMPARARE.toString());
        query.setParameter("qIncasatDoc", Document.TipDoc.INCASARE.toString());
        query.setParameter("qVandutDoc", Document.TipDoc.VANZARE.toString());
        // When no gestiune is given, every row reports an empty gestiune name.
        String gestiuneName = (gestiuneId != null) ? em.find(Gestiune.class, gestiuneId).getName() : "";
        final Stream<Object[]> resultStream = query.getResultStream();
        // The indexes must follow the SELECT column order: id, name, four payable columns, four
        // receivable columns, then the three discount columns and the phone.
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
                    // Only accumulated and available discount are truncated to 2 decimals, since
                    // they come from multiplying by a percentage. The other amounts are passed
                    // through as the database returns them.
                    rulaj.setDiscAcum(NumberUtils.truncate((BigDecimal) colArray[10], 2));
                    rulaj.setDiscChelt((BigDecimal) colArray[11]);
                    rulaj.setDiscDisponibil(NumberUtils.truncate((BigDecimal) colArray[12], 2));
                    rulaj.setPhoneNumber((String) colArray[13]);
                    return rulaj;
                }
        ).collect(ListUtils.toImmutableList());
    }

}
