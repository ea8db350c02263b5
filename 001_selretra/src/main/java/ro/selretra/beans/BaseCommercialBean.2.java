package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jboss.logging.Logger;
import ro.selretra.embeddable.Address;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.PersistedProp;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;

public abstract class BaseCommercialBean {

	private static final Logger log = Logger.getLogger(BaseCommercialBean.class);

	@PersistenceContext(unitName = "ColibriStatDatabase")
	protected EntityManager em;

	@EJB
	protected SessionBean sessionBean;

	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@RolesAllowed({ "Super Administrator", "sales_agent" })
	public InvocationResult verifyPartner(Partner partner) {

		// A partner without a fiscal code is rejected before any HTTP client is built or any ANAF
		// query slot is consumed.
		if (StringUtils.isEmpty(partner.getCodFiscal())) {
			return InvocationResult.canceled(
					InvocationResult.Problem.code("VS500").description("Nu se poate verifica un partener care nu are cod fiscal!")
				);
		}

		HttpClient httpClient = HttpClientBuilder.create().build();
		String codFiscal = queryCUI(partner.getCodFiscal());

		// wait until the session allows another ANAF query
		while (!sessionBean.canQueryAnaf()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		try {
			HttpPost request = new HttpPost(
					getPersistedProp(partner.getCompany(), "anaf_api").getValueOr("https://webservicesp.anaf.ro/api/PlatitorTvaRest/v9/tva"));
			// The code is placed into the JSON body without quotes, so it must be plain digits or
			// the request body is not valid JSON.
			StringEntity params = new StringEntity("[{\"cui\":" + codFiscal + ",\"data\":\"" + LocalDate.now().toString() + "\"}]");

			request.addHeader("content-type", "application/json");
			request.setEntity(params);
			HttpResponse response = httpClient.execute(request);
			// The query is recorded as soon as a response arrives, before the status is checked,
			// so failed lookups also count against the session's limit.
			sessionBean.anafQueried();

			String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
			response.getEntity().getContent().close();

			log.debug(result);
			// The body is parsed before the status check. A non-JSON error body therefore throws
			// here and ends as VS520 instead of VS519.
			JsonObject topJson = new JsonParser().parse(result).getAsJsonObject();

			if (response.getStatusLine().getStatusCode() != 200) {
				return InvocationResult
						.canceled(InvocationResult.Problem.code("VS519").description("Problema in cautarea firmei: " + response.getStatusLine()
								.getStatusCode() + ", " + topJson));
			}

			// If "found" is empty, get(0) throws and the caller gets VS520 with the exception
			// message.
			JsonObject supplierJson = topJson.getAsJsonArray("found").get(0).getAsJsonObject();

			JsonObject dateGeneraleJson = supplierJson.get("date_generale").getAsJsonObject();
			String cui = dateGeneraleJson.get("cui").getAsString();
			String denumire = dateGeneraleJson.get("denumire").getAsString().trim();
			String adresa = dateGeneraleJson.get("adresa").getAsString().trim();
			String nrRegCom = PresentationUtils.safeString(dateGeneraleJson.get("nrRegCom"), JsonElement::getAsString);
			String telefon = PresentationUtils.safeString(dateGeneraleJson.get("telefon"), JsonElement::getAsString);
			String codPostal = PresentationUtils.safeString(dateGeneraleJson.get("codPostal"), JsonElement::getAsString);
			// Unlike nrRegCom, telefon and codPostal, "iban" is read without safeString, so a
			// missing or JSON-null field throws here.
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

			// The code is rewritten from the returned cui, with the "RO" prefix only for VAT
			// payers. For example, cui 123456 with scpTVA true becomes "RO123456".
			if (scpTVA) {
				partner.setCodFiscal("RO" + cui);
			} else {
				partner.setCodFiscal(cui);
			}
			// Identity fields below are filled only where the partner's value is empty, so data
			// the user entered is kept.
			if (partner.getAddress() == null) {
				partner.setAddress(new Address());
			}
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

			// VAT and inactivity flags are always overwritten with the registry's answer.
			partner.setPlatitorTva(scpTVA);
			partner.setTvaLaIncasare(statusTvaIncasare);
			partner.setDataInceputTvaInc(dataInceputTvaInc);
			partner.setDataSfarsitTvaInc(dataSfarsitTvaInc);
			partner.setSplitTva(statusSplitTVA);
			partner.setDataInceputSplitTVA(dataInceputSplitTVA);
			partner.setDataAnulareSplitTVA(dataAnulareSplitTVA);
			partner.setInactiv(statusInactivi);

			// The summary is HTML, with lines joined by <br>.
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

	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	protected ImmutableList<Gestiune> allGestiuni(Company company) {
		CriteriaBuilder cb = em.getCriteriaBuilder();

		CriteriaQuery<Gestiune> cq = cb.createQuery(Gestiune.class);
		Root<Gestiune> rootEntry = cq.from(Gestiune.class);
		CriteriaQuery<Gestiune> all = cq.select(rootEntry).where(cb.equal(rootEntry.get("company"), company));
		TypedQuery<Gestiune> allQuery = em.createQuery(all);
		return allQuery.getResultStream().collect(ListUtils.toImmutableList());
	}

	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	protected ImmutableList<PersistedProp> allPersistedProps(Company company) {
		CriteriaBuilder cb = em.getCriteriaBuilder();

		CriteriaQuery<PersistedProp> cq = cb.createQuery(PersistedProp.class);
		Root<PersistedProp> rootEntry = cq.from(PersistedProp.class);
		CriteriaQuery<PersistedProp> all = cq.select(rootEntry).where(cb.equal(rootEntry.get("company"), company));
		TypedQuery<PersistedProp> allQuery = em.createQuery(all);
		return allQuery.getResultStream().collect(ListUtils.toImmutableList());
	}

	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected int cafeleProduse(LocalDate date, Gestiune gest, Company company) {
		String cafeaBarcode = getOrCreate(em, company, "cafea_barcode").getValueOr("213");
		BigDecimal grameCafeaPeShot = new BigDecimal(getOrCreate(em, company, "grame_cafea_pe_shot").getValueOr("7.5"));

		// grame cafea dupa retata:
		AccountingDocument automaticBrew = automaticBrew(company, date);

		// Matching quantities are summed first and the absolute value is taken after, so
		// opposite-signed lines net out. The result is rounded half-even to whole shots. For
		// example, 78.75 g / 7.5 = 10.5, which becomes 10; 75 g / 7.5 gives 10.
		BigDecimal grameCafeaDupaRetata = automaticBrew.getOperatiuni_Stream()
			.filter(op -> op.getBarcode().equalsIgnoreCase(cafeaBarcode))
			.map(Operatiune::getCantitate)
			.reduce(BigDecimal::add)
			.map(BigDecimal::abs)
			.orElse(BigDecimal.ZERO);

		return grameCafeaDupaRetata.divide(grameCafeaPeShot, 0, RoundingMode.HALF_EVEN).intValue();
	}

	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected Partner transferPartner(Company company) {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
		Root<Partner> rootEntry = cq.from(Partner.class);
		CriteriaQuery<Partner> select = cq.select(rootEntry)
			.where(cb.and(cb.equal(rootEntry.get("company"), company), cb.equal(rootEntry.get("name"), "L1<->L2")));
		TypedQuery<Partner> query = em.createQuery(select);

		// This looks up the company's transfer partner by its fixed name. If none exists, one is
		// created and persisted in the caller's transaction.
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
		// When no product is passed in, it is looked up by the operation's company and barcode. If
		// none is found, the operation is left unchanged.
		if (dbProduct == null) {
			TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
			query.setParameter("qCompany", op.getCompany());
			query.setParameter("qBarcode", op.getBarcode());
			dbProduct = query.getResultStream().findFirst().orElse(null);
		}

		// Only manufactured products take their purchase price from the raw-material cost. The VAT
		// rate comes from the product's department, falling back to the company property
		// "tva_percent".
		if (dbProduct != null && dbProduct.isManufactured()) {
			BigDecimal tvaPercent = dbProduct.deptTvaPercentage()
				.orElseGet(() -> new BigDecimal(getOrCreate(em, op.getCompany(), "tva_percent").getValueOr("0.19")));
			BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

			op.setPretUnitarAchizitieFaraTVA(dbProduct.getPUAfTVAMatPrima());
			Operatiune.updateAmounts(op, tvaPercent, tvaExtractDivisor);
		}
	}

	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected void updateProductFields(Operatiune op) {
		TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
		query.setParameter("qBarcode", op.getBarcode());
		query.setParameter("qCompany", op.getCompany());

		// If no product matches the barcode, nothing changes.
		query.getResultStream().findFirst().ifPresent(p -> {
			updateProductFields(op, p);
		});
	}

	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected void updateProductFields(Operatiune op, Product product) {
		// get() throws if the product has no stock mapping for the operation's gestiune. This
		// happens before anything is modified.
		ProductGestiuneMapping stocMapping = product.getStocuri().stream().filter(stoc -> stoc.getGestiune().equals(op.getGestiune())).findFirst().get();

		if (Operatiune.TipOp.INTRARE.equals(op.getTipOp())) {
			// mecanism de notificare a operatorului pentru schimbarea pretului la unele
			// produse:
			boolean notifyPret = false;
			// The price change must be detected before setPricePerUom overwrites the old price.
			if (!NumberUtils.equal(product.getPricePerUom(), op.getPretVanzareUnitarCuTVA())) {
				notifyPret = true;
			}

			product.setLastBuyingPriceNoTva(op.getPretUnitarAchizitieFaraTVA());
			product.setPricePerUom(op.getPretVanzareUnitarCuTVA());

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
			BigDecimal stoc = stocMapping.getStoc();

			// Only IESIRE and INTRARE change stock; other operation types leave it as is.
			if (Operatiune.TipOp.IESIRE.equals(op.getTipOp())) {
				stocMapping.setStoc(stocMapping.getStoc().subtract(op.getCantitate()));
			} else if (Operatiune.TipOp.INTRARE.equals(op.getTipOp())) {
				stocMapping.setStoc(stocMapping.getStoc().add(op.getCantitate()));
			}
		}
	}

	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected void createOtherTransferLine(Operatiune op, Gestiune otherGest) {
		// The mirror line is created only for an already persisted operation with a document and a
		// target gestiune, and only on a "BON TRANSFER".
		if (op == null) {
			return;
		}
		if (op.getAccDoc() == null) {
			return;
		}
		if (op.getId() == null) {
			return;
		}

		if (otherGest == null) {
			return;
		}
		if ("BON TRANSFER".equalsIgnoreCase(op.getAccDoc().getDoc())) {
			Company company = op.getCompany();

			// The mirror keeps the same TipOp but negates the quantity and the amounts, while null
			// amounts stay null. Applied in the other gestiune, this reverses the effect. For
			// example, an IESIRE of 5 in L1 becomes an IESIRE of -5 in L2, which adds 5 to L2's
			// stock.
			Operatiune childOp = new Operatiune();
			childOp.setCompany(company);

			childOp.setBarcode(op.getBarcode());
			childOp.setCantitate(op.getCantitate().negate());
			childOp.setCategorie(op.getCategorie());

			childOp.setGestiune(otherGest);
			childOp.setName(op.getName());
			childOp.setOperator(op.getOperator());
			childOp.setPretUnitarAchizitieFaraTVA(op.getPretUnitarAchizitieFaraTVA());
			childOp.setPretVanzareUnitarCuTVA(op.getPretVanzareUnitarCuTVA());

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
			// Both lines are marked for verification.
			childOp.setShouldVerify(true);
			op.setShouldVerify(true);

			// The child is persisted first, then linked to the same document and to its owner
			// operation.
			em.persist(childOp);

			childOp.setAccDoc(op.getAccDoc());
			childOp.getAccDoc().getOperatiuni().add(childOp);
			childOp.setOwnerOp(op);
			op.setChildOp(childOp);

			// This updates stock in the other gestiune. It throws if the product has no mapping
			// for that gestiune.
			updateProductFields(childOp);
		}
	}

	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected Operatiune createNotificationOperation(User user, String barcode, String name) {
		// A notification is an INTRARE line with zero quantity and zero prices, computed with 0%
		// VAT and divisor 1. It is filed under the company's automatic notification document for
		// the day.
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

		notifOp.setAccDoc(automaticNotificationOfTheDay(user.getSelectedCompany()));
		notifOp.getAccDoc().getOperatiuni().add(notifOp);

		return notifOp;
	}
}
