package ro.selretra.beans;

import static java.util.Comparator.comparing;
import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsLast;
import static java.util.stream.Collectors.groupingBy;
import static ro.selretra.util.InvocationResult.ok;
import static ro.selretra.util.ListUtils.toImmutableList;
import static ro.selretra.util.ListUtils.toImmutableMap;
import static ro.selretra.util.ListUtils.toImmutableSet;
import static ro.selretra.util.PresentationUtils.NEWLINE;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.PermitAll;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jboss.logging.Logger;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.LobImage;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.security.SecurityUtils;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.ServerConstants;
import ro.selretra.util.StringUtils;
import ro.selretra.wrappers.RulajPartener;

public abstract class BaseCommercialBean {

  private static final Logger log = Logger.getLogger(BaseCommercialBean.class);

  @PersistenceContext(unitName = "ColibriStatDatabase")
  protected EntityManager em;

  @EJB
  protected LoginBeanLocal loginBean;

  /**
   * Runs asynchronously outside any caller transaction. Every failure is logged and never reaches
   * the caller.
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

      try (
          Connection connection = cf.createConnection()
      ) {
        Session session = connection.createSession();
        MessageProducer publisher = session.createProducer(destination);

        TextMessage textMessage = session.createTextMessage(message);
        textMessage.setIntProperty("companyId", company.getId());
        textMessage.setStringProperty("jms_message_type", messageType.toString());
        // Entries in properties are set last, so a key named companyId or jms_message_type
        // replaces the built-in value.
        UnmodifiableIterator<Map.Entry<String, String>> iterator = properties.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, String> prop = iterator.next();
          textMessage.setStringProperty(prop.getKey(), prop.getValue());
        }
        publisher.send(textMessage);

        // Closing the connection at the end of the try block also closes its sessions and
        // producers, so a failed send still releases them.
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
   * Same as the text variant, but the payload goes as an ObjectMessage, so consumers need the
   * payload's class to read it.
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

  /**
   * Runs asynchronously in its own transaction. It returns without sending when the key, secret,
   * recipient or message is empty.
   */
  @PermitAll
  @Asynchronous
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  protected void sendSMS(Company company, String to, String message, LocalDateTime scheduled) {
    String apiKey = getPersistedProp(company, "sms_api_key").getValueOr("");
    // The nonce and the schedule are whole epoch seconds, e.g. 12345678 ms becomes "12345".
    String nonce = String.valueOf(System.currentTimeMillis() / 1000);
    String method = "POST";
    String url = "/prepaid/message";
    String from = "";
    String sender = "1889";
    String scheduleDate = String.valueOf(LocalDateUtils.toEpochMillis(scheduled) / 1000);
    String validityDate = "";
    String callbackUrl = "";
    String secret = getPersistedProp(company, "sms_api_secret").getValueOr("");
    if (StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(secret) || StringUtils.isEmpty(to) || StringUtils.isEmpty(message))
      return;

    // The field order in this signed string is fixed. Any value sent in postData must also be
    // signed here in the same form.
    String data = apiKey + nonce + method + url + sender + to + message + scheduleDate + secret;
    String hashString = SecurityUtils.hashSha512(data);
    // The Authorization header is "Basic " followed by Base64 of "apiKey:hash".
    String _auth = MessageFormat.format("{0}:{1}", apiKey, hashString);
    String _enc = Base64.getEncoder().encodeToString(_auth.getBytes(StandardCharsets.UTF_8));
    String _cred = MessageFormat.format("{0} {1}", "Basic", _enc);
    // recipient and message are escaped so they stay JSON string values
    String postData = "{\"apiKey\":\"" + apiKey + "\",\"sender\":\"" + sender + "\",\"recipient\":\""
        + to.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"message\":\""
        + message.replace("\\", "\\\\").replace("\"", "\\\"")
        + "\",\"scheduleDatetime\":\"" + scheduleDate
        + "\",\"validityDatetime\":\"\",\"callbackUrl\":\"\",\"userData\":\"\",\"visibleMessage\":\"\",\"nonce\":\"" + nonce + "\"}";

    HttpPost request = new HttpPost("https://www.web2sms.ro/prepaid/message");
    StringEntity params;
    request.addHeader("content-type", "application/json");
    request.addHeader("Authorization", _cred);
    try {
      params = new StringEntity(postData);
      request.setEntity(params);
    } catch (Exception e){
      log.error(e);
    }
    try (CloseableHttpClient httpClient = HttpClients.createDefault();
         CloseableHttpResponse response = httpClient.execute(request)){
      // The response body is only logged, and nothing is reported back to the caller.
      log.info(EntityUtils.toString(response.getEntity()));
    } catch (IOException ex) {
      log.error(ex);
    }
  }

  /**
   * A null uuid returns empty without a query. The lookup is limited to the given company and
   * takes the first match.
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
   * Joins the caller's transaction when there is one and also runs without one. Returns every
   * image of the company.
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
   * Works on the logged user's selected company. Returns open sale documents under
   * accounting_doc_key and per-partner totals under partner_rulaj_key.
   */
  protected InvocationResult customerDebtDocs(@Nullable Partner partner) {
    User user = loginBean.loggedUser();
    Company company = user.getSelectedCompany();

    StringBuilder sb = new StringBuilder();
    // deIncasat is sold minus collected, e.g. 1000 sold and 400 collected gives 600.
    // discDisponibil is discount earned minus discount already spent.
    sb.append("SELECT p.id as id, p.name AS name, p.discountPercentage, COALESCE(v.vandut, 0) - COALESCE(i.incasat, 0) AS deIncasat, " +
              "COALESCE(dAcum.discAc, 0) - COALESCE(dChelt.discCh, 0) AS discDisponibil FROM Partner p").append(NEWLINE);
    sb.append("LEFT JOIN ").append(NEWLINE).append("(").append(NEWLINE)
        .append("SELECT doc.partner_id, COALESCE(SUM(op.valoareVanzareFaraTVA),0)+COALESCE(SUM(op.valoareVanzareTVA),0)+COALESCE(SUM(doc.total),0) vandut ")
        .append(NEWLINE)
        .append("FROM Document doc ").append(NEWLINE)
        .append("INNER JOIN AccountingDocument accDoc ON accDoc.id = doc.id ").append(NEWLINE)
        .append("LEFT JOIN Operatiune op ON op.accounting_doc_id = accDoc.id ").append(NEWLINE)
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
    // Earned discount accrues on collection documents as total times the percentage stored on the
    // document.
    sb.append("LEFT JOIN ").append(NEWLINE).append("(").append(NEWLINE)
        .append("SELECT doc.partner_id, SUM(doc.total*discDoc.discountPercentage) discAc ")
        .append(NEWLINE)
        .append("FROM Document doc ").append(NEWLINE)
        .append("INNER JOIN DocumentWithDiscount discDoc ON discDoc.id = doc.id ").append(NEWLINE)
        .append("WHERE doc.tipDoc = :qIncasatDoc").append(NEWLINE)
        .append("AND doc.company_id = :qCompanyId").append(NEWLINE)
        .append("GROUP BY doc.partner_id ").append(NEWLINE)
        .append(") dAcum ON p.id = dAcum.partner_id").append(NEWLINE);
    // Spent discount is the total of payment documents that carry a discount.
    sb.append("LEFT JOIN ").append(NEWLINE).append("(").append(NEWLINE)
        .append("SELECT doc.partner_id, SUM(doc.total) discCh ")
        .append(NEWLINE)
        .append("FROM Document doc ").append(NEWLINE)
        .append("INNER JOIN DocumentWithDiscount discDoc ON discDoc.id = doc.id ").append(NEWLINE)
        .append("WHERE doc.tipDoc = :qPlatitDoc").append(NEWLINE)
        .append("AND doc.company_id = :qCompanyId").append(NEWLINE)
        .append("GROUP BY doc.partner_id ").append(NEWLINE)
        .append(") dChelt ON p.id = dChelt.partner_id").append(NEWLINE);
    sb.append("WHERE p.name NOT IN :qIgnorePartners").append(NEWLINE);
    // This filter and the qPartnerId parameter below must stay paired, because setting a parameter
    // the query does not contain throws.
    if (partner != null) {
      sb.append("AND p.id = :qPartnerId").append(NEWLINE);
    }
    sb.append("AND p.company_id = :qCompanyId").append(NEWLINE);
    // Partners whose collected amount equals the sold amount are left out, whatever discount they
    // still have.
    sb.append("AND COALESCE(i.incasat, 0) <> COALESCE(v.vandut, 0)");
    Query query = em.createNativeQuery(sb.toString());
    query.setParameter("qCompanyId", company.getId());
    query.setParameter("qIncasatDoc", Document.TipDoc.INCASARE.toString());
    query.setParameter("qVandutDoc", Document.TipDoc.VANZARE.toString());
    query.setParameter("qPlatitDoc", Document.TipDoc.PLATA.toString());
    if (partner != null) {
      query.setParameter("qPartnerId", partner.getId());
    }
    // Partners with exactly these names are never reported.
    query.setParameter("qIgnorePartners", ImmutableList.of("L1<->L2", "OP INTERNA", "STAT DE PLATA", "MARFA", "STANDARD", "RAIFFEISEN CARD LINIC",
        "TRANSILVANIA CONT CRT","RAIFF COLIBRI", "RAIFF LINIC", "TREZORERIE CONT CURENT LINIC"));

    // Each outer row comes from one Partner row joined to subqueries grouped by partner_id, so
    // every list in this map holds exactly one RulajPartener. The casts follow the SELECT column
    // order, so reordering the SELECT breaks them.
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
    // Returning here keeps the second query from running with an empty qPartnerIds list.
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
    // A sale counts as open while operations (net plus VAT) plus doc.total differ from what its
    // mappings pay. For example, 100 + 19 + 0 against 50 paid is kept, and an overpaid document is
    // kept as well.
    sb.append("AND COALESCE(v.vandut, 0)+COALESCE(doc.total, 0) <> COALESCE(pb.paidByTotal, 0)").append(NEWLINE);
    Query accDocsQuery = em.createNativeQuery(sb.toString());
    accDocsQuery.setParameter("qCompanyId", company.getId());
    accDocsQuery.setParameter("qVandutDoc", Document.TipDoc.VANZARE.toString());
    // The bound is the migration date at LocalDateUtils.POSTGRES_MAX_TIME, not at the start of the
    // day, so documents on that same day qualify only from that time on.
    accDocsQuery.setParameter("qStart", migrationDate.atTime(LocalDateUtils.POSTGRES_MAX_TIME));
    accDocsQuery.setParameter("qPartnerIds", rulajePartenerById.keySet());
    Stream<Object[]> accDocsQueryR = accDocsQuery.getResultStream();
    // Both joined subqueries are grouped by document id, so each document id appears at most once
    // as a key.
    Map<Long, BigDecimal> accDocsIdToPaidByTotal = accDocsQueryR.collect(toImmutableMap(objArray -> ((Long)objArray[0]), objArray -> (BigDecimal)objArray[1]));

    Map<Long, List<AccountingDocument>> notFullyCoveredDocsByPartnerId = loadDetachedAccDocs(accDocsIdToPaidByTotal.keySet()).stream()
        .map(accDoc -> {
          // The added mapping carries only the summed paid total from the query, so callers can
          // see how much of the document is already covered.
          accDoc.getPaidBy().add(new AccountingDocumentMapping().setTotal(accDocsIdToPaidByTotal.get(accDoc.getId())));
          // The get(0) always finds an entry because the document query is limited to partner ids
          // taken from this same map.
          accDoc.setRulajPartener(rulajePartenerById.get(accDoc.getPartner().getId()).get(0));
          return accDoc;
        })
        .collect(groupingBy(accDoc -> accDoc.getPartner().getId()));
    // partners reported through their open documents are not reported again as totals
    notFullyCoveredDocsByPartnerId.keySet().forEach(rulajePartenerById::remove);

    // Open documents are sorted by due date, with no due date last. Partners without open
    // documents appear only as totals.
    return ok(ImmutableMap.of("accounting_doc_key",
        notFullyCoveredDocsByPartnerId.values().stream()
            .flatMap(Collection::stream)
            .sorted(comparing(Document::getScadenta, nullsLast(naturalOrder())))
            .collect(toImmutableList()),
        "partner_rulaj_key",
        rulajePartenerById.values().stream().flatMap(Collection::stream).collect(toImmutableList())
        ));
  }
}
