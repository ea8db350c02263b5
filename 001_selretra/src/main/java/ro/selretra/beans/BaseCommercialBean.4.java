package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.AccountingDocument.BancaLoad;
import ro.selretra.entities.comercial.AccountingDocument.CasaLoad;
import ro.selretra.entities.comercial.AccountingDocument.ContaLoad;
import ro.selretra.entities.comercial.AccountingDocument.CoveredDocsLoad;
import ro.selretra.entities.comercial.AccountingDocument.RPZLoad;
import ro.selretra.entities.comercial.AccountingDocument.TransportType;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Document.TipDoc;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.TempDocument;
import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;

/**
 * Shared query helpers for commercial beans, run against the ColibriStatDatabase persistence unit.
 */
public abstract class BaseCommercialBean {

  @PersistenceContext(unitName = "ColibriStatDatabase")
  protected EntityManager em;

  /**
   * Loads a company's accounting documents dated between from and to, both days included. Null
   * filter arguments are ignored. The Load enums, loggedUser and both dates must not be null.
   * Documents are returned with their operations attached and sorted by date.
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
    // DOAR_BANCA keeps documents tied to a bank account (or to the given one); FARA_BANCA keeps
    // those without one (or not tied to the given one).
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
          sb.append("AND doc.contBancar.id != :qContBancarId").append(PresentationUtils.NEWLINE);
        } else {
          sb.append("AND doc.contBancar IS NULL").append(PresentationUtils.NEWLINE);
        }
        break;
      default:
        break;
    }
    // hideUnofficialDocs adds this filter even when contaLoad is INDIFERENT, and the binding below
    // then forces it to true, so such users see only accounting documents whatever contaLoad asks
    // for.
    if (!contaLoad.equals(ContaLoad.INDIFERENT) || loggedUser.isHideUnofficialDocs()) {
      sb.append("AND doc.inContabilitate = :qInContabilitate").append(PresentationUtils.NEWLINE);
    }
    if (shouldTransport != null) {
      sb.append("AND doc.shouldTransport = :qShouldTransport").append(PresentationUtils.NEWLINE);
    }
    // Every optional placeholder appended above is bound below under the same condition.
    TypedQuery<AccountingDocument> query = em.createQuery(sb.toString(), AccountingDocument.class);
    query.setParameter("qStart", from.atStartOfDay());
    // The date bounds are inclusive: from starts at midnight and to runs through the end of its
    // day.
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
      // DOAR_RPZ binds true; any other value that is not INDIFERENT binds false.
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
    // Must mirror the switch that built the WHERE clause: the id is bound only where a
    // :qContBancarId placeholder was added.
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
    // This condition must stay identical to the one that adds the placeholder, or the query fails
    // with a missing or unknown parameter.
    if (!contaLoad.equals(ContaLoad.INDIFERENT) || loggedUser.isHideUnofficialDocs()) {
      query.setParameter("qInContabilitate", contaLoad.equals(ContaLoad.DOAR_CONTA) || loggedUser.isHideUnofficialDocs());
    }
    if (shouldTransport != null) {
      query.setParameter("qShouldTransport", shouldTransport);
    }
    // Rows are grouped by id so operations and coverage can be looked up per document; if an id
    // ever came back more than once, only the first copy would receive operations.
    Map<Long, List<AccountingDocument>> accDocs = query.getResultStream().collect(Collectors.groupingBy(Document::getId));
    fillAccDocsWithOperations(accDocs);
    ImmutableMap<Long, BigDecimal> paysIdToConnectedTotal = ImmutableMap.of();
    ImmutableMap<Long, BigDecimal> paidIdToConnectedTotal = ImmutableMap.of();
    // Skipped when coverage does not matter, and when no documents were found, so the IN list is
    // never empty.
    if (!coveredLoad.equals(CoveredDocsLoad.INDIFERENT) && !accDocs.isEmpty()) {
      StringBuilder paysCoveredSb = new StringBuilder();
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
      // GROUP BY yields one row per id, so the map keys are unique.
      paysIdToConnectedTotal = paysResultS.collect(ListUtils.toImmutableMap(obj -> (Long)obj[0], obj -> (BigDecimal)obj[1]));
      Query paidCoveredQuery = em.createQuery(paidCoveredSb.toString());
      paidCoveredQuery.setParameter("qAccDocIds", accDocs.keySet());
      Stream<Object[]> paidResultS = paidCoveredQuery.getResultStream();
      paidIdToConnectedTotal = paidResultS.collect(ListUtils.toImmutableMap(obj -> (Long)obj[0], obj -> (BigDecimal)obj[1]));
    }
        // Final copies so the filter lambda can capture the maps, which are reassigned above.
        final ImmutableMap<Long, BigDecimal> paysIdToConnectedTotalf = paysIdToConnectedTotal;
        final ImmutableMap<Long, BigDecimal> paidIdToConnectedTotalf = paidIdToConnectedTotal;
    Predicate<AccountingDocument> coveredFilter = accDoc -> {
      if (coveredLoad.equals(CoveredDocsLoad.INDIFERENT)) {
        return true;
      }
      // only covered or only uncovered documents
      BigDecimal paysTotal = Optional.ofNullable(paysIdToConnectedTotalf.get(accDoc.getId())).orElse(BigDecimal.ZERO);
      BigDecimal paidTotal = Optional.ofNullable(paidIdToConnectedTotalf.get(accDoc.getId())).orElse(BigDecimal.ZERO);
      BigDecimal docTotal = accDoc.getTotal();
      // A document counts as covered when its total equals the summed mappings on either side. For
      // example, with a total of 100, a pays sum of 60 and a paid sum of 100, it is covered.
      // Uncovered requires that neither sum matches.
      return coveredLoad.equals(CoveredDocsLoad.DOAR_COVERED) ? NumberUtils.equal(docTotal, paysTotal) || NumberUtils.equal(docTotal, paidTotal) : !NumberUtils.equal(docTotal, paysTotal) && !NumberUtils.equal(docTotal, paidTotal);
    };
    // Sorting happens after grouping and filtering, since groupingBy loses the query order.
    return accDocs.values().stream().flatMap(Collection::stream).filter(coveredFilter).sorted(Comparator.nullsFirst(Comparator.comparing(Document::getDataDoc))).collect(ListUtils.toImmutableList());
  }

  /**
   * Loads discount-bearing documents of a company in an inclusive date range, optionally narrowed
   * by type and partner, sorted by date.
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
   * Unlike the date-based loaders, from and to are used as exact timestamps. The result is a
   * stream sorted by date, with null dates first.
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
   * Must run inside an existing transaction. It mutates the given documents in place, appending
   * each document's operations to the first entry of its id's list.
   */
  @TransactionAttribute(TransactionAttributeType.MANDATORY)
  protected void fillAccDocsWithOperations(Map<Long, List<AccountingDocument>> accDocs) {
    // Returning here avoids running a query with an empty IN list.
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
    // Caps each IN list at 16384 ids; for example, 40000 documents run as three queries of 16384,
    // 16384 and 7232 ids.
    List<List<Long>> accDocIdsChunks = Lists.partition(new ArrayList<>(accDocs.keySet()), 1 << 14);
    for (List<Long> currentAccDocIds : accDocIdsChunks) {
      opQuery.setParameter("qAccDocIds", currentAccDocIds);
      Map<Long, List<Operatiune>> currentOps = opQuery.getResultStream().collect(Collectors.groupingBy(op -> op.getAccDoc().getId()));
      currentOps.entrySet().forEach((opEntry) -> {
        // The key always exists because it came from this map's own ids; operations go only onto
        // the first document of each group.
        accDocs.get(opEntry.getKey()).get(0).getOperatiuni().addAll(opEntry.getValue());
      });
    }
  }

  /**
   * Must run inside an existing transaction. For each document acting as payer, it appends its
   * payment mappings to the first entry of that id's list.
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
        // Keys come from the queried pays ids, which are all keys of accDocs, so the lookup never
        // misses.
        accDocs.get(entry.getKey()).get(0).getPaidDocs().addAll(entry.getValue());
      });
    }
  }

}
