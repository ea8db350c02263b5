/*
 * Serves the commercial module's partner, product, document and payment-mapping operations for the
 * logged-in user, using the entity manager, login bean and session bean inherited from
 * BaseCommercialBean. Most write methods load a managed entity by id, change its fields and let
 * the surrounding REQUIRED transaction flush the changes. Validation failures come back as an
 * InvocationResult canceled with a coded Problem, not as an exception. Partner VAT data comes from
 * the ANAF VAT-payer web service: verifyPartner sends one fiscal code after waiting on the session
 * bean's query gate, and verifyAllPartners sends all codes in batches of up to 400 with a pause
 * after each batch. Company-scoped and gestiune-scoped reads take their scope from the logged
 * user's current selection.
 */
package ro.selretra.beans;

import static jakarta.ejb.TransactionAttributeType.REQUIRED;
import static jakarta.ejb.TransactionAttributeType.SUPPORTS;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.persistence.EntityGraph;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import ro.selretra.embeddable.AccountingDocumentMappingId;
import ro.selretra.embeddable.Address;
import ro.selretra.embeddable.FidelityCard;
import ro.selretra.embeddable.ProductGestiuneMappingId;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.PersistedProp;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.InvocationResult.Problem;
import ro.selretra.util.ListUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;

@Stateless
@RolesAllowed({"Super Administrator"})
@Deprecated
public class CommercialBean extends BaseCommercialBean implements CommercialBeanLocal
{

	// Used only at FINER level, to dump the raw response bodies of the VAT service.
	private static final Logger log = Logger.getLogger(CommercialBean.class.getName());

	@Override
	@TransactionAttribute(REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public InvocationResult verifyPartner(long partnerId)
	{
		Partner partner = em.find(Partner.class, partnerId);
		// A partner without a fiscal code is refused before any waiting or network call is made.
		if (StringUtils.isEmpty(partner.getCodFiscal()))
		{
			return InvocationResult.canceled(Problem.code("VS500").description("Nu se poate verifica un partener care nu are cod fiscal!"));
		}
		// The result is placed unquoted in the JSON body below, so it must be a bare number for
		// the request to be valid JSON.
		String codFiscal = queryCUI(partner.getCodFiscal());
		// Polls every 100 ms until the session bean allows another query. An interrupt is printed
		// and the loop keeps waiting, and there is no upper bound on the wait.
		while (!sessionBean.canQueryAnaf())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				// ignoring
				e.printStackTrace();
			}
		}
		// Try-with-resources closes the client on every path. Any exception from the request, the
		// reading or the JSON access falls through to the VS520 result.
		try (@SuppressWarnings("deprecation") final CloseableHttpClient httpClient = HttpClientBuilder.create().build())
		{
			final HttpPost request = new HttpPost("https://webservicesp.anaf.ro/PlatitorTvaRest/api/v4/ws/tva");
			// The body is a one-element JSON array holding the code and today's date in
			// LocalDate.toString form (yyyy-MM-dd), for example
			// [{"cui":12345,"data":"yyyy-MM-dd"}].
			final StringEntity params = new StringEntity("[{\"cui\":" + codFiscal + ",\"data\":\"" + LocalDate.now().toString() + "\"}]");
			request.addHeader("content-type", "application/json");
			request.setEntity(params);
			final HttpResponse response = httpClient.execute(request);
			// The query is reported to the session bean as soon as the call returns and before the
			// body is read, so the gate counts it even if parsing fails later.
			sessionBean.anafQueried();
			final String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
			response.getEntity().getContent().close();
			log.finer(result);
			final JsonObject topJson = new JsonParser().parse(result).getAsJsonObject();
			// This checks the service's own "cod" field in the body, not the HTTP status line.
			if (topJson.get("cod").getAsInt() != 200)
			{
				return InvocationResult.canceled(Problem.code("VS519").description("Problema in cautarea firmei: " + topJson.get("message").getAsString()));
			}
			// Only the first element of "found" is used. An empty array throws here, and the
			// method then returns VS520.
			final JsonObject supplierJson = topJson.getAsJsonArray("found").get(0).getAsJsonObject();
			String cui = supplierJson.get("cui").getAsString();
			String denumire = supplierJson.get("denumire").getAsString();
			String adresa = supplierJson.get("adresa").getAsString();
			boolean scpTVA = supplierJson.get("scpTVA").getAsBoolean();
			boolean statusTvaIncasare = supplierJson.get("statusTvaIncasare").getAsBoolean();
			boolean statusInactivi = supplierJson.get("statusInactivi").getAsBoolean();
			String iban = supplierJson.get("iban").getAsString();
			// The stored fiscal code is overwritten each time. For example, a returned cui of
			// 12345 becomes "RO12345" for a VAT payer and stays "12345" otherwise.
			if (scpTVA)
			{
				partner.setCodFiscal("RO" + cui);
			}
			else
			{
				partner.setCodFiscal(cui);
			}
			// Address, IBAN and name are filled only when the partner has none and the service
			// returned one, so existing data is kept. The address text goes into the strada of a
			// new Address.
			if (partner.getAddress() == null && !StringUtils.isEmpty(adresa))
			{
				partner.setAddress(new Address());
				partner.getAddress().setStrada(adresa);
			}
			if (StringUtils.isEmpty(partner.getIban()) && !StringUtils.isEmpty(iban))
			{
				partner.setIban(iban);
			}
			if (StringUtils.isEmpty(partner.getName()) && !StringUtils.isEmpty(denumire))
			{
				partner.setName(denumire);
			}
			// Unlike the fields above, the three status flags are overwritten on every successful
			// lookup.
			partner.setPlatitorTva(scpTVA);
			partner.setTvaLaIncasare(statusTvaIncasare);
			partner.setInactiv(statusInactivi);
			// Builds an HTML summary with <br> line breaks. The inactive warning is shown in red,
			// and address and IBAN lines appear only when the service returned them.
			final StringBuilder sb = new StringBuilder();
			sb.append(denumire).append("<br>");
			sb.append("CUI: ").append(partner.getCodFiscal()).append("<br>").append("<br>");
			if (statusInactivi)
			{
				sb.append(PresentationUtils.showInRed("ATENTIE! Firma este inactiva la data cautata!")).append("<br>").append("<br>");
			}
			sb.append("Platitor de TVA: " + PresentationUtils.toRomanian(scpTVA)).append("<br>");
			sb.append("TVA la incasare: " + PresentationUtils.toRomanian(statusTvaIncasare)).append("<br>");
			sb.append("Inactiva: " + PresentationUtils.toRomanian(statusInactivi)).append("<br>");
			if (!StringUtils.isEmpty(adresa))
			{
				sb.append("Adresa: " + adresa).append("<br>");
			}
			if (!StringUtils.isEmpty(iban))
			{
				sb.append("IBAN: " + iban).append("<br>");
			}
			// The managed partner is returned under "partner_key". Its changes are written when
			// the transaction commits, without any explicit merge.
			return InvocationResult.ok(sb.toString(),
					ImmutableMap.of("partner_key", partner));
		}
		catch (Exception ex)
		{
			// A missing JSON member, a body that is not JSON, or a network error all end here as
			// VS520, carrying the exception message.
			ex.printStackTrace();
			return InvocationResult.canceled(Problem.code("VS520").description(ex.getMessage()));
		}
	}

	/**
	 * @param loadLazyCollection OBSOLETE - Ignorat
	 */
	@Override
	@TransactionAttribute(REQUIRED)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public ImmutableList<Partner> allPartners(boolean loadLazyCollection)
	{
		// The flag is not read. Partners are limited to the logged user's selected company and
		// sorted by name ignoring case, so "beta" comes before "Gamma".
		final User user = loginBean.loggedUser();
		return allPartners_Stream(user.getSelectedCompany())
				.sorted(Comparator.comparing(Partner::getName, String.CASE_INSENSITIVE_ORDER))
				.collect(ListUtils.toImmutableList());
	}

	@Override
	@TransactionAttribute(SUPPORTS)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public AccountingDocument accountingDocumentById(long documentId) {
		// The load graph makes this find fetch the operatiuni collection together with the
		// document, so it can be read after the call returns even when SUPPORTS runs without a
		// transaction. Other attributes keep their mapped fetch type.
		final EntityGraph<AccountingDocument> graph = em.createEntityGraph(AccountingDocument.class);
    graph.addAttributeNodes("operatiuni");
    final Map<String, Object> hints = new HashMap<>();
    hints.put("jakarta.persistence.loadgraph", graph);
    return em.find(AccountingDocument.class, documentId, hints);
	}

	@Override
	@TransactionAttribute(SUPPORTS)
	public ImmutableSet<Product> allProductsToOrder()
	{
		// The named query is resolved as "Product.getForOrdering". The ImmutableSet keeps the
		// query order and collapses products that are equal to each other.
		final TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getForOrdering", Product.class);
		return ImmutableSet.copyOf(query.getResultList());
	}

	@Override
	@TransactionAttribute(SUPPORTS)
	public ImmutableSet<Product> productsEliminatedFromOrder()
	{
		// The named query is resolved as "Product.eliminatedFromOrder". It is copied into an
		// ordered ImmutableSet the same way as the ordering list.
		final TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".eliminatedFromOrder", Product.class);
		return ImmutableSet.copyOf(query.getResultList());
	}
	
	@Override
	@TransactionAttribute(SUPPORTS)
	@RolesAllowed({"Super Administrator", "sales_agent"})
	public Product productById(int productId)
	{
		// em.find returns null for an unknown id, and the methods below use the result directly.
		return em.find(Product.class, productId);
	}

	@Override
	@TransactionAttribute(REQUIRED)
	public void eliminateProduct(int productId)
	{
		// The product is managed, so the flag change is written at commit with no merge.
		// restoreProduct sets the same flag back to false.
		final Product product = productById(productId);
		product.setHideWhenOrdering(true);
	}

	@Override
	@TransactionAttribute(REQUIRED)
	public void restoreProduct(int productId)
	{
		final Product product = productById(productId);
		product.setHideWhenOrdering(false);
	}

	@Override
	@TransactionAttribute(REQUIRED)
	public InvocationResult changeProduct(int productId, String name, BigDecimal minStoc)
	{
		// Both values are set as given, including null. The changes are written at commit.
		final Product product = productById(productId);
		product.setName(name);
		product.setMinStoc(minStoc);
		return InvocationResult.ok();
	}
	
	@Override
	@TransactionAttribute(SUPPORTS)
	public ImmutableSet<Operatiune> allOperations()
	{
		// Selects every Operatiune, with no filter and no ordering.
		final CriteriaBuilder cb = em.getCriteriaBuilder();
		final CriteriaQuery<Operatiune> cq = cb.createQuery(Operatiune.class);
		final Root<Operatiune> rootEntry = cq.from(Operatiune.class);
		final CriteriaQuery<Operatiune> all = cq.select(rootEntry);
		final TypedQuery<Operatiune> allQuery = em.createQuery(all);
		return ImmutableSet.copyOf(allQuery.getResultList());
	}

	@Override
	@TransactionAttribute(REQUIRED)
	@RolesAllowed({"Super Administrator", "add_client_documents"})
	public Partner partnerById(long partnerId, boolean loadLazyCollection)
	{
		// A lookup by primary key, with no company check.
		Partner partner = em.find(Partner.class, partnerId);
		if (loadLazyCollection)
		{
			// Touching the iterator forces the lazy documents collection to load while the
			// transaction is open, so callers can use it after the bean returns.
			partner.getDocuments().iterator().hasNext();
		}
		return partner;
	}

	@Override
	@TransactionAttribute(REQUIRED)
	@RolesAllowed({"Super Administrator", "add_client_documents"})
	public ImmutableList<Partner> allClients()
	{
		// Each partner's documents are loaded before the filter, so partners without a card also
		// load theirs. Only partners with a fidelity card are kept, sorted by the card's natural
		// ordering. The nullsLast guard cannot trigger after the filter.
		final CriteriaBuilder cb = em.getCriteriaBuilder();
		final CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
		final Root<Partner> rootEntry = cq.from(Partner.class);
		final CriteriaQuery<Partner> all = cq.select(rootEntry);
		final TypedQuery<Partner> allQuery = em.createQuery(all);
		return allQuery.getResultList().stream()
				.peek((partner) -> partner.getDocuments().iterator().hasNext())
				.filter((partner) -> partner.getFidelityCard() != null)
				.sorted(Comparator.comparing(Partner::getFidelityCard, Comparator.nullsLast(Comparator.naturalOrder())))
				.collect(ListUtils.toImmutableList());
	}

	/**
	 * @param loadLazyCollection OBSOLETE - Ignorat
	 */
	@Override
	@TransactionAttribute(REQUIRED)
	public ImmutableSet<Partner> allPartners_Set(boolean loadLazyCollection)
	{
		// Same company scope as allPartners, but the result is unsorted and partners that are
		// equal to each other are collapsed.
		final User user = loginBean.loggedUser();
		return allPartners_Stream(user.getSelectedCompany())
				.collect(ListUtils.toImmutableSet());
	}

	/**
	 * @return lista tuturor "clientilor"(+fareri?) care au sume de sters
	 */
	@Override
	@TransactionAttribute(REQUIRED)
	public ImmutableList<Partner> allUnpaidPartners()
	{
		// Reads partners from every company, drops the four fixed names and those that
		// BaseCommercialBean.isNotFullyPaid rejects, then sorts by name with case-sensitive
		// natural order.
		final CriteriaBuilder cb = em.getCriteriaBuilder();
		final CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
		final Root<Partner> rootEntry = cq.from(Partner.class);
		final CriteriaQuery<Partner> all = cq.select(rootEntry);
		final TypedQuery<Partner> allQuery = em.createQuery(all);
		final List<Partner> allSuppliers = allQuery.getResultList();
		return allSuppliers.stream()
				.filter((partner) -> StringUtils.globalIsMatch(partner.getName(), "L1<->L2", StringUtils.TextFilterMethod.NOT_EQUALS)) // TODO hardcoded...
				.filter((partner) -> StringUtils.globalIsMatch(partner.getName(), "OP INTERNA", StringUtils.TextFilterMethod.NOT_EQUALS))
				.filter((partner) -> StringUtils.globalIsMatch(partner.getName(), "STAT DE PLATA", StringUtils.TextFilterMethod.NOT_EQUALS))
				.filter((partner) -> StringUtils.globalIsMatch(partner.getName(), "MARFA", StringUtils.TextFilterMethod.NOT_EQUALS))
				.filter(BaseCommercialBean::isNotFullyPaid)
				.sorted(Comparator.comparing(Partner::getName))
				.collect(ListUtils.toImmutableList());
	}

	@Override
	@TransactionAttribute(REQUIRED)
	public InvocationResult persistPartner(Partner partner)
	{
		// The name check runs first (CBPS108), then the duplicate check on company, name and
		// fiscal code (CBPS113). Only a partner that passes both is persisted and returned under
		// "partner_key".
		if (StringUtils.isEmpty(partner.getName()))
		{
			return InvocationResult.canceled(Problem.code("CBPS108").description("Numele partenerului este obligatoriu!"));
		}
		else if (partnerExists(em, partner.getCompany(), partner.getName(), partner.getCodFiscal()))
		{
			return InvocationResult.canceled(Problem.code("CBPS113").description("Partenerul " + partner.getName() + " CIF " + partner.getCodFiscal() + " deja exista!"));
		}
		em.persist(partner);
		return InvocationResult.ok(ImmutableMap.of("partner_key", partner));
	}

	@Override
	@TransactionAttribute(REQUIRED)
	public InvocationResult changePartner(long partnerId, String name, String codFiscal, String phone, String address, String iban, FidelityCard fidelityCard)
	{
		// Each listed field is replaced as passed, including null values. The address string goes
		// into the oras of a brand-new Address, which replaces any earlier address as a whole.
		if (StringUtils.isEmpty(name))
		{
			return InvocationResult.canceled(Problem.code("CBCS125").description("Numele partenerului este obligatoriu!"));
		}
		final Partner partner = em.find(Partner.class, partnerId);
		partner.setName(name);
		partner.setCodFiscal(codFiscal);
		partner.setPhone(phone);
		final Address partnerAddress = new Address();
		partnerAddress.setOras(address);
		partner.setAddress(partnerAddress);
		partner.setIban(iban);
		partner.setFidelityCard(fidelityCard);
		return InvocationResult.ok();
	}

	@Override
	@TransactionAttribute(REQUIRED)
	public InvocationResult addAcquisition(long partnerId, Document acquisition)
	{
		// Only a null total is refused here, so zero and negative totals are accepted. The type,
		// the timestamp, the partner and the logged user as operator are set by the server,
		// replacing any values the caller supplied.
		if (acquisition.getTotal() == null)
		{
			return InvocationResult.canceled(Problem.code("CBAA145").description("Adaugati un total!"));
		}
		final User user = loginBean.loggedUser();
		final Partner partner = em.find(Partner.class, partnerId);
		acquisition.setTipDoc(Document.TipDoc.CUMPARARE);
		acquisition.setDataDoc(LocalDateTime.now());
		acquisition.setPartner(partner);
		acquisition.setOperator(user);
		em.persist(acquisition);
		return InvocationResult.ok();
	}

	@Override
	@TransactionAttribute(REQUIRED)
	public InvocationResult payPartner(long partnerId, Document paidDoc)
	{
		// BigDecimal.compareTo returns -1 only when the total is below zero. So -5.00 is refused
		// with CBPS235, while 0 and 0.00 pass.
		if (paidDoc.getTotal() == null)
		{
			return InvocationResult.canceled(Problem.code("CBPS207").description("Adaugati un total!"));
		}
		else if (paidDoc.getTotal().compareTo(BigDecimal.ZERO) == -1)
		{
			return InvocationResult.canceled(Problem.code("CBPS235").description("Totalul platit nu poate fi negativ!"));
		}
		final User user = loginBean.loggedUser();
		final Partner partner = em.find(Partner.class, partnerId);
		paidDoc.setTipDoc(Document.TipDoc.PLATA);
		paidDoc.setDataDoc(LocalDateTime.now());
		paidDoc.setPartner(partner);
		paidDoc.setOperator(user);
		em.persist(paidDoc);
		return InvocationResult.ok();
	}

	@Override
	@TransactionAttribute(REQUIRED)
	@RolesAllowed({"Super Administrator", "add_client_documents"})
	public InvocationResult addClientDocument(long partnerId, Document doc)
	{
		// Unlike addAcquisition and payPartner, the caller must set the document type, and it is
		// checked after the total.
		if (doc.getTotal() == null)
		{
			return InvocationResult.canceled(Problem.code("CBACD250").description("Adaugati un total!"));
		}
		else if (doc.getTipDoc() == null)
		{
			return InvocationResult.canceled(Problem.code("CBACD254").description("Specificati tipul documentului!"));
		}
		final User user = loginBean.loggedUser();
		final Partner partner = em.find(Partner.class, partnerId);
		// Only DocumentWithDiscount instances get a discount set here. A VOUCHER gets 1. An
		// INCASARE copies the partner's fidelity-card percentage, or 0 when the partner has no
		// card. Any other type keeps the caller's value.
		if (doc instanceof DocumentWithDiscount)
		{
			if (Document.TipDoc.VOUCHER.equals(doc.getTipDoc()))
			{
				((DocumentWithDiscount)doc).setDiscountPercentage(BigDecimal.ONE);
			}
			else if (Document.TipDoc.INCASARE.equals(doc.getTipDoc()))
			{
				((DocumentWithDiscount)doc).setDiscountPercentage(
						Optional.ofNullable(partner.getFidelityCard())
						.map(FidelityCard::getDiscountPercentage)
						.orElse(BigDecimal.ZERO));
			}
		}
		// The timestamp, operator and partner are set after the discount step, which reads the
		// partner loaded above.
		doc.setDataDoc(LocalDateTime.now());
		doc.setOperator(user);
		doc.setPartner(partner);
		em.persist(doc);
		return InvocationResult.ok();
	}

	@Override
	@TransactionAttribute(SUPPORTS)
	public Document documentById(long documentId)
	{
		return em.find(Document.class, documentId);
	}

	/**
	 * @param documentId
	 * @return documentul daca este <b>DocumentWithDiscount</b> 
	 *		iar <b>null</b> altfel.
	 */
	@Override
	@TransactionAttribute(SUPPORTS)
	public DocumentWithDiscount documentWithDiscountById(long documentId)
	{
		return em.find(DocumentWithDiscount.class, documentId);
	}

	@Override
	@TransactionAttribute(REQUIRED)
	public InvocationResult deleteDocument(long documentId)
	{
		// The subclass is looked up first and the base type second. An id that matches neither
		// leaves null here, and em.remove rejects null with IllegalArgumentException.
		Document document = em.find(DocumentWithDiscount.class, documentId);
		if (document == null)
		{
			document = em.find(Document.class, documentId);
		}
		em.remove(document);
		return InvocationResult.ok();
	}

	@Override
	@RolesAllowed({"view_users", "Super Administrator"})
	public ImmutableList<Gestiune> allGestiune()
	{
		// This method has no TransactionAttribute, so the container default REQUIRED applies. It
		// returns every gestiune in query order.
		final CriteriaBuilder cb = em.getCriteriaBuilder();
		final CriteriaQuery<Gestiune> cq = cb.createQuery(Gestiune.class);
		final Root<Gestiune> rootEntry = cq.from(Gestiune.class);
		final CriteriaQuery<Gestiune> all = cq.select(rootEntry);
		final TypedQuery<Gestiune> allQuery = em.createQuery(all);
		return allQuery.getResultList().stream().collect(ListUtils.toImmutableList());
	}

	/**
	 * @param from prima data care trebuie sa fie in intervalul generat
	 * @param until ultima data care trebuie sa fie in intervalul generat
	 * @return documentele care contin cel putin o operatiune cu data de facturare cuprinsa in intervalul de date
	 */
	@Override
	@TransactionAttribute(SUPPORTS)
	public Stream<AccountingDocument> allAccountingDocs(LocalDate from, LocalDate until)
	{
		// The named query is bound to the logged user's selected gestiune and the inclusive date
		// range. The stream runs over an already loaded list, so it holds no open cursor.
		final User user = loginBean.loggedUser();
		final TypedQuery<AccountingDocument> query = em.createNamedQuery(AccountingDocument.class.getSimpleName() + ".allDocs", AccountingDocument.class);
		query.setParameter("qGestiune", user.getSelectedGestiune());
		query.setParameter("qFrom", from);
		query.setParameter("qUntil", until);
		return query.getResultList().stream();
	}

	@Override
	@TransactionAttribute(REQUIRED)
	public ImmutableList<AccountingDocument> billsUncoveredForPartner(long partnerId)
	{
		// Keeps purchase documents whose doc field matches "FACTURA", whose total is above zero
		// and that isNotFullyCovered reports as open. They are sorted with the newest dataDoc
		// first and those without a date last.
		final Partner partner = em.find(Partner.class, partnerId);
		return partner.getDocuments().stream()
				.filter(AccountingDocument.class::isInstance)
				.map(AccountingDocument.class::cast)
				.filter((accDoc) -> Document.TipDoc.CUMPARARE.equals(accDoc.getTipDoc()))
				.filter((accDoc) -> StringUtils.globalIsMatch(accDoc.getDoc(), "FACTURA", StringUtils.TextFilterMethod.EQUALS))
				.filter((accDoc) -> accDoc.getTotal().compareTo(BigDecimal.ZERO) > 0)
				.filter(AccountingDocument::isNotFullyCovered)
				.sorted(Comparator.comparing(Document::getDataDoc, Comparator.nullsLast(Comparator.<LocalDateTime>reverseOrder())))
				.collect(ListUtils.toImmutableList());
	}

	@Override
	@TransactionAttribute(REQUIRED)
	public InvocationResult persistAccDocMapping(List<AccountingDocumentMapping> accDocMappings)
	{
		// The sum of all mapped totals is checked against the total of the paying document of the
		// first mapping only, so every mapping in the list is expected to share the same paying
		// document. An empty list compares 0 with 0 and passes. A null total is left out of the
		// sum and refused by the per-item null check below.
		if (accDocMappings.stream()
				.map(AccountingDocumentMapping::getTotal)
				.filter((total) -> total != null)
				.reduce(BigDecimal::add)
				.orElse(BigDecimal.ZERO)
				.compareTo(accDocMappings.stream()
				.findFirst()
				.map(AccountingDocumentMapping::getPays)
				.map(AccountingDocument::getTotal)
				.orElse(BigDecimal.ZERO)) > 0)
		{
			return InvocationResult.canceled(Problem.code("CBPADM433").description("Totalul repartizat nu poate fi mai mare decat totalul chitantei(sau OP)!"));
		}
		// The per-item checks run in list order. Returning canceled is a normal return, so it does
		// not roll back the transaction, and mappings merged for earlier items stay queued for
		// commit.
		for (AccountingDocumentMapping accDocMapping : accDocMappings)
		{
			if (accDocMapping.getTotal() == null)
			{
				return InvocationResult.canceled(Problem.code("CBPADM432").description("Totalul este obligatoriu!"));
			}
			else if (accDocMapping.getPaid() == null)
			{
				return InvocationResult.canceled(Problem.code("CBPADM434").description("Factura este obligatorie!"));
			}
			else if (accDocMapping.getPays() == null)
			{
				return InvocationResult.canceled(Problem.code("CBPADM436").description("Chitanta sau OP este obligatorie!"));
			}
			else if (accDocMapping.getTotal().compareTo(accDocMapping.getPaid().getTotal()) > 0)
			{
				return InvocationResult.canceled(Problem.code("CBPADM446").description("Totalul repartizat nu poate fi mai mare decat totalul facturii!"));
			}
			// The pays and paid references from the caller are replaced with managed instances
			// loaded by id. The composite id is built as (pays id, paid id), so merging the same
			// pair again updates that row instead of adding a second one.
			final AccountingDocument paysDoc = em.find(AccountingDocument.class, accDocMapping.getPays().getId());
			final AccountingDocument paidDoc = em.find(AccountingDocument.class, accDocMapping.getPaid().getId());
			accDocMapping.setPays(paysDoc);
			accDocMapping.setPaid(paidDoc);
			accDocMapping.setId(new AccountingDocumentMappingId(paysDoc.getId(), paidDoc.getId()));
			em.merge(accDocMapping);
		}
		return InvocationResult.ok();
	}

	@Override
	public String importJobs()
	{
		// Jobs are sorted by their natural ordering and their display names are joined with <br>.
		// With no jobs the result is an empty string. The container default REQUIRED transaction
		// applies.
		return sessionBean.jobs().stream()
				.sorted()
				.map(SessionBean.ImportJob::displayName)
				.collect(Collectors.joining("<br>"));
	}

	@Override
	@TransactionAttribute(REQUIRED)
	public InvocationResult verifyAllPartners() throws InterruptedException, ClientProtocolException, IOException
	{
		// Reads partners from every company. The filter below moves each partner without a fiscal
		// code into partnersWithNoCUI as a side effect, and keeps the rest for querying.
		final CriteriaBuilder cb = em.getCriteriaBuilder();
		final CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
		final Root<Partner> rootEntry = cq.from(Partner.class);
		final CriteriaQuery<Partner> all = cq.select(rootEntry);
		final TypedQuery<Partner> allQuery = em.createQuery(all);
		final List<Partner> allPartners = allQuery.getResultList();
		final Set<Partner> partnersWithNoCUI = new HashSet<>();
		final StringBuilder abortedBatches = new StringBuilder();
		final Set<Partner> inactivePartners = new HashSet<>();
		// AtomicInteger serves here as a mutable counter that the loop below can increment.
		AtomicInteger platitoriTVA = new AtomicInteger(0);
		AtomicInteger neplatitoriTVA = new AtomicInteger(0);
		AtomicInteger tvaLaIncasare = new AtomicInteger(0);
		AtomicInteger tvaNormala = new AtomicInteger(0);
		final ImmutableList<Partner> allPartnersWithCUI =
				allPartners.stream()
				.filter((partner) ->
				{
					if (StringUtils.isEmpty(partner.getCodFiscal()))
					{
						partnersWithNoCUI.add(partner);
						return false;
					}
					return true;
				})
				.collect(ListUtils.toImmutableList());
		// Lists.partition returns consecutive views of at most 400 partners. For example, 1,000
		// partners give batches of 400, 400 and 200, so three requests are sent.
		final List<List<Partner>> partnersWithCUIBatches = Lists.partition(allPartnersWithCUI, 400);
		for (List<Partner> partnersBatch : partnersWithCUIBatches)
		{
			// Each batch builds its own client and request. This method does not wait on the
			// session bean's query gate.
			@SuppressWarnings("deprecation")
			final HttpClient httpClient = HttpClientBuilder.create().build();
			// Each code becomes one JSON object with today's date, joined as an array, for example
			// [{"cui":111,"data":"yyyy-MM-dd"}, {"cui":222,"data":"yyyy-MM-dd"}].
			final String queryParams = partnersBatch.stream()
					.map(Partner::getCodFiscal)
					.map(BaseCommercialBean::queryCUI)
					.map((cui) -> "{\"cui\":" + cui + ",\"data\":\"" + LocalDate.now().toString() + "\"}")
					.collect(Collectors.joining(", ", "[", "]"));

			final HttpPost request = new HttpPost("https://webservicesp.anaf.ro/PlatitorTvaRest/api/v4/ws/tva");
			final StringEntity params = new StringEntity(queryParams);
			request.addHeader("content-type", "application/json");
			request.setEntity(params);
			final HttpResponse response = httpClient.execute(request);
			final String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
			response.getEntity().getContent().close();
			log.finer(result);
			final JsonObject topJson = new JsonParser().parse(result).getAsJsonObject();
			// On a non-200 service code the whole batch is skipped. Its partners stay unchanged,
			// and one red line in the summary records how many were ignored.
			if (topJson.get("cod").getAsInt() != 200)
			{
				abortedBatches.append(MessageFormat.format("Eroare la procesare, {2} parteneri ignorati, cod {0}: {1}",
					topJson.get("cod").getAsString(),
					topJson.get("message").getAsString(),
					partnersBatch.size())).append("<br>");
				// Waits 1.2 seconds before the next batch, the same as after a successful batch.
				Thread.sleep(1200);
			}
			else
			{
				for (JsonElement partnerJsonEl : topJson.getAsJsonArray("found"))
				{
					final JsonObject partnerJson = partnerJsonEl.getAsJsonObject();
					String cui = partnerJson.get("cui").getAsString();
					String denumire = partnerJson.get("denumire").getAsString();
					String adresa = partnerJson.get("adresa").getAsString();
					boolean scpTVA = partnerJson.get("scpTVA").getAsBoolean();
					boolean statusTvaIncasare = partnerJson.get("statusTvaIncasare").getAsBoolean();
					boolean statusInactivi = partnerJson.get("statusInactivi").getAsBoolean();
					String iban = partnerJson.get("iban").getAsString();
					// Maps a returned entry back to the first batch partner whose queryCUI form
					// equals the returned cui. If two partners share a code, only the first is
					// updated. If none matches, get() throws NoSuchElementException and the whole
					// run ends.
					final Partner dbPartner = partnersBatch.stream()
							.filter((suppl) -> StringUtils.globalIsMatch(queryCUI(suppl.getCodFiscal()), cui, StringUtils.TextFilterMethod.EQUALS))
							.findFirst().get();
					// The same rules as verifyPartner: the prefix depends on VAT-payer status, the
					// address, IBAN and name are filled only when empty, and the flags are always
					// set.
					if (scpTVA)
					{
						dbPartner.setCodFiscal("RO" + cui);
					}
					else
					{
						dbPartner.setCodFiscal(cui);
					}
					if (dbPartner.getAddress() == null && !StringUtils.isEmpty(adresa))
					{
						dbPartner.setAddress(new Address());
						dbPartner.getAddress().setStrada(adresa);
					}
					if (StringUtils.isEmpty(dbPartner.getIban()) && !StringUtils.isEmpty(iban))
					{
						dbPartner.setIban(iban);
					}
					if (StringUtils.isEmpty(dbPartner.getName()) && !StringUtils.isEmpty(denumire))
					{
						dbPartner.setName(denumire);
					}
					dbPartner.setPlatitorTva(scpTVA);
					dbPartner.setTvaLaIncasare(statusTvaIncasare);
					dbPartner.setInactiv(statusInactivi);
					if (statusInactivi)
					{
						inactivePartners.add(dbPartner);
					}
					// Each returned entry is counted once in each pair. So the payer plus
					// non-payer total equals the number of entries the service returned, not the
					// number of partners sent.
					if (scpTVA)
					{
						platitoriTVA.getAndIncrement();
					}
					else
					{
						neplatitoriTVA.getAndIncrement();
					}
					if (statusTvaIncasare)
					{
						tvaLaIncasare.getAndIncrement();
					}
					else
					{
						tvaNormala.getAndIncrement();
					}
				}
				// Pauses 1.2 seconds after every successful batch, including the last one.
				Thread.sleep(1200);
			}
		}
		// Builds the HTML report. At most three partners without a CUI and ten inactive partners
		// are named, and the list is always followed by "...". MessageFormat uses the default
		// locale, so a count like 1234 may show a grouping separator.
		final StringBuilder sb = new StringBuilder();
		if (!partnersWithNoCUI.isEmpty())
		{
			sb.append(MessageFormat.format("{0} parteneri ignorati pentru ca nu au CUI: {1}",
					partnersWithNoCUI.size(), partnersWithNoCUI.stream().limit(3).map(Partner::displayName).collect(Collectors.joining(", ", "", "...")))).append("<br>").append("<br>");
		}
		// This count includes partners in aborted batches, because it is the size of the list that
		// was sent.
		sb.append(MessageFormat.format("{0} parteneri au fost verificati, rezultatul fiind:", allPartnersWithCUI.size())).append("<br>");
		// The aborted-batch text is wrapped in red even when it is empty.
		sb.append(PresentationUtils.showInRed(abortedBatches.toString()));
		if (!inactivePartners.isEmpty())
		{
			sb.append(PresentationUtils.showInRed(MessageFormat.format("!!! {0} PARTENERI INACTIVI: {1}",
				inactivePartners.size(), inactivePartners.stream().limit(10).map(Partner::displayName).collect(Collectors.joining(", ", "", "...")))))
				.append("<br>");
		}
		sb.append(MessageFormat.format("{0} platitori de TVA, {1} neplatitori de TVA", platitoriTVA.get(), neplatitoriTVA.get())).append("<br>");
		sb.append(MessageFormat.format("{0} TVA la incasare, {1} TVA la facturare", tvaLaIncasare.get(), tvaNormala.get())).append("<br>");
		return InvocationResult.ok(sb.toString());
	}

	@TransactionAttribute(REQUIRED)
	private void fillLastBuyingPrices()
	{
		// One criteria query is kept and refilled for each product. Each call to where and orderBy
		// replaces the previous condition and ordering.
		final CriteriaBuilder cbOp = em.getCriteriaBuilder();
		final CriteriaQuery<Operatiune> cqOp = cbOp.createQuery(Operatiune.class);
		final Root<Operatiune> rootEntryOp = cqOp.from(Operatiune.class);
		final CriteriaBuilder cb = em.getCriteriaBuilder();
		final CriteriaQuery<Product> cq = cb.createQuery(Product.class);
		final Root<Product> rootEntry = cq.from(Product.class);
		final CriteriaQuery<Product> all = cq.select(rootEntry);
		final TypedQuery<Product> allQuery = em.createQuery(all);
		allQuery.getResultStream().forEach((product) ->
		{
			// Only products without a last buying price get one. It is taken from the newest
			// INTRARE operation whose barcode matches the product's. LIKE is used, so % or _
			// inside a barcode acts as a wildcard.
			if (product.getLastBuyingPriceNoTva() == null)
			{
				final CriteriaQuery<Operatiune> lastOp =
						cqOp.select(rootEntryOp)
						.where(cbOp.and(
								cbOp.equal(rootEntryOp.get("tipOp"), Operatiune.TipOp.INTRARE),
								cbOp.like(rootEntryOp.get("barcode"), product.getBarcode())))
						.orderBy(cbOp.desc(rootEntryOp.get("dataOp")));
				final TypedQuery<Operatiune> lastOpQuery = em.createQuery(lastOp).setMaxResults(1);
				product.setLastBuyingPriceNoTva(lastOpQuery.getSingleResult().getPretUnitarAchizitieFaraTVA()); // might throw NoResultException;
			}
		});
	}

	// The container applies transaction attributes only to calls that go through the bean's
	// business interface, so this annotation on a private method does not start a transaction by
	// itself.
	@TransactionAttribute(REQUIRED)
	private void fixMissingProductStocMappings()
	{
		final CriteriaBuilder cbGes = em.getCriteriaBuilder();
		final CriteriaQuery<Gestiune> cqGes = cbGes.createQuery(Gestiune.class);
		final Root<Gestiune> rootEntryGes = cqGes.from(Gestiune.class);
		final CriteriaQuery<Gestiune> allGes = cqGes.select(rootEntryGes);
		final TypedQuery<Gestiune> allGesQuery = em.createQuery(allGes);
		final List<Gestiune> allGestiune = allGesQuery.getResultList();
		// The gestiuni matching "L1" and "L2" must both exist, or get() throws
		// NoSuchElementException before any product is touched.
		final Gestiune l1 = allGestiune.stream().filter((gest) -> gest.isMatch("L1")).findFirst().get();
		final Gestiune l2 = allGestiune.stream().filter((gest) -> gest.isMatch("L2")).findFirst().get();
		final CriteriaBuilder cb = em.getCriteriaBuilder();
		final CriteriaQuery<Product> cq = cb.createQuery(Product.class);
		final Root<Product> rootEntry = cq.from(Product.class);
		final CriteriaQuery<Product> all = cq.select(rootEntry);
		final TypedQuery<Product> allQuery = em.createQuery(all);
		allQuery.getResultStream().forEach((product) ->
		{
			// Only products with no stock mapping at all get two new ones, one per gestiune, keyed
			// by (product id, gestiune id). Products that already have any mapping are left as
			// they are.
			if (product.getStocuri().isEmpty())
			{
				final ProductGestiuneMapping stocL1 = new ProductGestiuneMapping();
				stocL1.setProduct(product);
				stocL1.setGestiune(l1);
				stocL1.setId(new ProductGestiuneMappingId(product.getId(), l1.getId()));
				final ProductGestiuneMapping stocL2 = new ProductGestiuneMapping();
				stocL2.setProduct(product);
				stocL2.setGestiune(l2);
				stocL2.setId(new ProductGestiuneMappingId(product.getId(), l2.getId()));
				em.persist(stocL1);
				em.persist(stocL2);
			}
		});
	}
	
	@Override
	public PersistedProp getPersistedProp(String key)
	{
		// Limits the key lookup to the logged user's selected company through the base-class
		// overload.
		final User user = loginBean.loggedUser();
		return super.getPersistedProp(user.getSelectedCompany(), key);
	}

}
