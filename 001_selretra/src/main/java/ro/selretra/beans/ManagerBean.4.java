package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import ro.selretra.embeddable.FidelityCard;
import ro.selretra.embeddable.ProductReducereMappingId;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.Reducere;
import ro.selretra.entities.comercial.mappings.PartnerGrupaInteresMapping;
import ro.selretra.entities.comercial.mappings.ProductReducereMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;

/**
 * By default every method requires Super Administrator. Methods that also name other roles widen
 * access only for themselves. Every method acts only on data of the logged user's selected
 * company.
 */
@Stateless
@RolesAllowed("Super Administrator")
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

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

		// The audit event is built before the setters run, while dbProd still holds the stored
		// values and can be compared with the incoming product.
		persistAuditEvent(AuditEvent.modifiedProduct(user, dbProd, product));

		// Only these fields are copied onto the managed entity. Company, barcode and the other
		// fields stay as stored, and the transaction commit writes the changes.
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

		// Existing discount mappings are deleted and the collection is emptied before rebuilding
		// it from the incoming product. The incoming set fully replaces the stored one, and an
		// empty incoming list leaves the product with no discounts.
		dbProd.getReduceri().forEach(em::remove);
		dbProd.getReduceri().clear();

		product.getReduceri().stream().forEach(prm -> {
			ProductReducereMapping newMapping = new ProductReducereMapping();
			newMapping.setProduct(dbProd);
			// Only the discount id is taken from the incoming mapping. The discount entity is
			// reloaded from the database and the composite key is rebuilt from the stored product
			// id, so the client cannot point the mapping at another product.
			newMapping.setReducere(em.find(Reducere.class, prm.getId().getReducereId()));
			newMapping.setId(new ProductReducereMappingId(dbProd.getId(), prm.getId().getReducereId()));
			em.persist(newMapping);

			dbProd.getReduceri().add(newMapping);
		});

		return InvocationResult.ok(ImmutableMap.of("product_key", dbProd));
	}

	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	public InvocationResult deleteProduct(int productId) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		Product dbProd = em.find(Product.class, productId);
		if (!Objects.equals(dbProd.getCompany(), company)) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DP1092")
					.description(MessageFormat.format("Compania produsului este {0}, iar compania selectata {1}!",
							PresentationUtils.safeString(dbProd.getCompany(), Company::displayName),
							PresentationUtils.safeString(company, Company::displayName))));
		}

		// The product is deletable only if its stock is zero in every management unit returned by
		// allGestiuni. Comparing with NumberUtils.equal avoids BigDecimal.equals, which treats 0
		// and 0.00 as different.
		if (allGestiuni().stream().anyMatch(gest -> !NumberUtils.equal(dbProd.stoc(gest), BigDecimal.ZERO))) {
			return InvocationResult.canceled(InvocationResult.Problem.code("DP801")
					.description("Produsul trebuie sa aiba stocul 0 ca sa poata fi sters!"));
		}

		// The audit event is persisted before the removal, while the entity is still managed.
		persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.DELETE_PRODUCT, user, dbProd));

		em.remove(dbProd);
		return InvocationResult.ok();
	}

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

		// Here the product is flagged so it is hidden when ordering, not deleted. The managed
		// entity is written on commit.
		product.setHideWhenOrdering(true);
		return InvocationResult.ok();
	}

	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed(value = {"Super Administrator", "sales_agent"})
	public ImmutableList<Product> allProducts_InclInactive() {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();
		// The empty filter string and the null argument are passed so that loadProducts includes
		// inactive products.
		return loadProducts(company, "", null);
	}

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

		// This query has no company filter and loads every partner-interest-group mapping. Only
		// mappings whose partner id matches a loaded partner get attached, so mappings of other
		// companies are read but never returned.
		TypedQuery<PartnerGrupaInteresMapping> grupeQuery = em
				.createQuery("""
				SELECT new PartnerGrupaInteresMapping(pgm.id,
				partner, grupaInteres) FROM PartnerGrupaInteresMapping pgm LEFT JOIN pgm.partner partner LEFT JOIN pgm.grupaInteres grupaInteres
				""", PartnerGrupaInteresMapping.class);
		List<PartnerGrupaInteresMapping> grupe = grupeQuery.getResultList();

		// The partner-to-group join is done in memory instead of lazily, so the returned partners
		// carry their groups without another query per partner. The result is sorted by name and
		// immutable.
		return allQuery.getResultStream().map(p -> {
			Iterator<PartnerGrupaInteresMapping> grupeIt = grupe.iterator();
			while (grupeIt.hasNext()) {
				PartnerGrupaInteresMapping mapping = grupeIt.next();
				if (mapping.getId().getPartnerId().equals(p.getId())) {
					p.getGrupeInteres().add(mapping);
				}
			}
			// Each mapping belongs to one partner, so the ones already attached are removed from
			// the shared list; later partners scan fewer entries. The removal relies on the
			// mapping equality, and it mutates the list while the stream runs, so the stream must
			// stay sequential.
			grupe.removeAll(p.getGrupeInteres());
			return p;
		}).sorted(Comparator.comparing(Partner::getName)).collect(ListUtils.toImmutableList());
	}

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

	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
	@RolesAllowed(value = {"Super Administrator", "sales_agent"})
	public InvocationResult mergePartner(Partner partner) {
		User user = loginBean.loggedUser();
		Company company = user.getSelectedCompany();

		Partner oldPartner =
				partner.getId() == null ? null : em.find(Partner.class, partner.getId());

		// For an existing partner the stored company is checked, and so is the company sent by the
		// client. Both must equal the selected company, so a partner cannot be moved between
		// companies. A new partner is always assigned the selected company.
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

        // For a new partner, both name and fiscal code are checked for duplicates within the
        // company. For an existing partner, each one is checked only when it differs from the
        // stored value, so saving unchanged data never collides with the partner itself.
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

		// This check runs after all validation, so a sales_agent editing an existing partner still
		// sees validation errors first. Only a Super Administrator may change an existing partner;
		// other roles may only create new ones.
		if ((partner.getId() != null) && !ctx.isCallerInRole("Super Administrator")) {
			return InvocationResult.canceled(
					InvocationResult.Problem.code("CBPS115").description("Puteti doar creea un partener nou, nu modifica unul existent!"));
		}

		if (partner.getId() == null) {
			persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_PARTNER, user, partner));
		} else {
			persistAuditEvent(AuditEvent.modifiedPartner(user, oldPartner, partner));
		}
		// merge returns the managed instance, and that instance is returned instead of the
		// detached argument.
		return InvocationResult.ok(ImmutableMap.of("partner_key", em.merge(partner)));
	}

	/**
	 * A lookup runs only for a new partner that has a card, or for an existing partner whose card
	 * number changed. Keeping the same number never counts as a duplicate. The check is scoped to
	 * the given company.
	 */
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
		// compareTo is used so that scale differences such as 0.00 still count as zero. A balance
		// of either sign blocks the deletion.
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

		// Objects.equals on BigDecimal is scale-sensitive, so a total of 0.00 passes this check,
		// while 0 and null are rejected.
		if (Objects.equals(doc.getTotal(), BigDecimal.ZERO) || (doc.getTotal() == null)) {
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

        // A receipt (INCASARE) requires a fidelity card. Its discount percentage is the card
        // percentage plus the extra from the interest groups, for example 5 + 2 = 7.
        if (Document.TipDoc.INCASARE.equals(doc.getTipDoc())) {
			if ((partner.getFidelityCard() == null) || !partner.hasFidelityCard()) {
				return InvocationResult.canceled(InvocationResult.Problem.code("PDD705").description("Partenerul selectat nu are card de fidelitate!"));
			}
			doc.setDiscountPercentage(NumberUtils.add(partner.getFidelityCard().getDiscountPercentage(), partner.extraAcumulareGrupeInteres()));
        } else if (Document.TipDoc.PLATA.equals(doc.getTipDoc())) {
        	// A payment (PLATA) cannot exceed the partner's available discount. For example, with
        	// 50 available, a total of 60 is rejected and a total of 50 is allowed.
        	if (NumberUtils.smallerThan(partner.discDisponibil(), doc.getTotal())) {
        		return InvocationResult.canceled(InvocationResult.Problem.code("PDD706").description("Discountul disponibil este " + partner.discDisponibil()));
        	}
		}

		// Company, partner and operator are always set on the server, overriding whatever the
		// client sent, before the document is persisted.
		doc.setCompany(company);
		doc.setPartner(partner);
		doc.setOperator(user);
		em.persist(doc);

		persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_DISCOUNT_DOC, user, doc));

		return InvocationResult.ok(ImmutableMap.of("discount_doc_key", doc));
	}
}
