package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.CasaDepartment;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.NumberUtils;
import ro.selretra.util.StringUtils;

public abstract class BaseCommercialBean {
	@PersistenceContext(unitName = "ColibriStatDatabase")
	protected EntityManager em;

	/**
	 * Per partner, merges the non-official editable documents into one FACTURA in the selected
	 * gestiune. discountLeft and moneyLeft are shared across all partners and decrease as discount
	 * is spent.
	 */
	private ImmutableList<AccountingDocument> transformaInFacturi (List<AccountingDocument> docs, User user, boolean persist, AtomicReference<BigDecimal> discountLeft, AtomicReference<BigDecimal> moneyLeft) {
		Company company = user.getSelectedCompany();
		// A missing tva_percent setting falls back to 0.19. The stored value must parse as a
		// decimal number.
		BigDecimal tvaPercent = new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"));
		final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

		return docs.stream()
			.collect(Collectors.groupingBy(Document::getPartner)).entrySet().stream()
			.flatMap(entry -> {
				final ImmutableList<AccountingDocument> nonOfficialDocs = AccountingDocument.extractNonOfficialEditableDocs(entry.getValue());

				final AccountingDocument factura = new AccountingDocument();
				factura.setCompany(company);
				factura.setName("#vanzare");

				factura.setTipDoc(Document.TipDoc.VANZARE);
				factura.setPartner(entry.getKey());
				factura.setGestiune(user.getSelectedGestiune());
				factura.setDoc("FACTURA");
				factura.setDataDoc(LocalDateTime.now());
				factura.setDataReceptie(LocalDateTime.now());
				factura.setOperator(user);
				factura.setRpz(true);
				factura.setInContabilitate(true);

				transferSchedule(nonOfficialDocs, factura);

				// The number is drawn from the whole POSTGRES_MIN..POSTGRES_MAX range, so invoice
				// numbering runs on across days. Bonuri de casa below count only within the
				// current day.
				String nextNr = nextDocNr (company, "FACTURA", user.getSelectedGestiune(), LocalDateUtils.POSTGRES_MIN, LocalDateUtils.POSTGRES_MAX, Document.TipDoc.VANZARE);
				factura.setNrDoc(nextNr);
				factura.setNrReceptie(nextNr);
				// The due date is today plus the partner's payment term, or the default term when
				// the partner has none. A 30-day term on the 1st gives the 31st.
				factura.setScadenta(LocalDate.now().plusDays((factura.getPartner().getTermenPlata() != null ? factura.getPartner().getTermenPlata() : AccountingDocument.DEFAULT_TERMEN_PLATA).intValue()));
				if (persist) {
					// Persisted before the operations are moved onto it, so they reference a
					// managed document when flushed.
					em.persist (factura);
					factura.getOperatiuni().addAll(
						nonOfficialDocs.stream()
							.flatMap(AccountingDocument::getOperatiuni_Stream)
							.map(op -> op.setAccDoc(factura))
							.collect(ListUtils.toImmutableList()));
					/* stergem facturile copil */
					nonOfficialDocs.stream().forEach(doc -> {
						// The operations now belong to the factura. Clearing the list first keeps
						// removing the child document from touching them.
						doc.getOperatiuni().clear();
						em.remove(doc);
					});

					/* toate marfurile -> RPZ */
					factura.getOperatiuni().stream()
						.filter(op -> StringUtils.globalIsMatch(op.getCategorie(), "MARFA", StringUtils.TextFilterMethod.EQUALS))
						.forEach(op -> {
							op.setRpz(true);
						});
				} else {
					// Preview path: operations are listed on the factura but not re-parented, so
					// the source documents stay unchanged. The set collection drops duplicates.
					factura.getOperatiuni().addAll(
						nonOfficialDocs.stream()
							.flatMap(AccountingDocument::getOperatiuni_Stream)
							.collect(ListUtils.toImmutableSet()));
				}

				/* discounts */
				BigDecimal discUsed = discountLeft.get().min (factura.getTotal());
				// The discount is capped at this document's total. With 50 left and a total of 30,
				// 30 is used here and 20 carries over to the next partner group. Partner groups
				// come from a plain groupingBy map, so which partner gets the discount first is
				// not fixed.
				if (NumberUtils.greaterThan(discUsed, BigDecimal.ZERO)) {
					Operatiune discOp = Operatiune.createDiscOp(user, user.getSelectedGestiune(), Operatiune.TipOp.IESIRE, discUsed, tvaPercent, tvaExtractDivisor);
					factura.getOperatiuni().add(discOp);
					discOp.setAccDoc(factura);
					/* mark discount as used */
					discountLeft.set(discountLeft.get().subtract(discUsed));
					moneyLeft.set(moneyLeft.get().subtract(discUsed));
					if (persist) {
						em.persist (discOp);
					}
				}

				// The merged document is emitted only when something was merged into it. Official
				// or non-editable documents always pass through unchanged.
				Stream<AccountingDocument> comasatStream = nonOfficialDocs.isEmpty() ? Stream.of() : Stream.of(factura);
				return Stream.concat(
					comasatStream,
					AccountingDocument.extractOfficialOrNotEditableDocs_Stream(entry.getValue())
				);
			})
			.collect(ListUtils.toImmutableList());
	}

	/**
	 * Same merge as transformaInFacturi, producing a BON CONSUM that is neither RPZ nor in
	 * accounting and has no due date.
	 */
	private ImmutableList<AccountingDocument> transformaInBC (List<AccountingDocument> docs, User user, boolean persist, AtomicReference<BigDecimal> discountLeft, AtomicReference<BigDecimal> moneyLeft) {
		Company company = user.getSelectedCompany();
		BigDecimal tvaPercent = new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"));
		final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

		return docs.stream()
			.collect(Collectors.groupingBy(Document::getPartner)).entrySet().stream()
			.flatMap(entry -> {
				final ImmutableList<AccountingDocument> nonOfficialDocs = AccountingDocument.extractNonOfficialEditableDocs(entry.getValue());

				final AccountingDocument bc = new AccountingDocument();
				bc.setCompany(company);
				bc.setName("#vanzare");

				bc.setTipDoc(Document.TipDoc.VANZARE);
				bc.setPartner(entry.getKey());
				bc.setGestiune(user.getSelectedGestiune());
				bc.setDoc("BON CONSUM");
				bc.setDataDoc(LocalDateTime.now());
				bc.setDataReceptie(LocalDateTime.now());
				bc.setOperator(user);
				bc.setRpz(false);
				bc.setInContabilitate(false);

				transferSchedule(nonOfficialDocs, bc);

				String nextNr = nextDocNr (company, "BON CONSUM", user.getSelectedGestiune(), LocalDateUtils.POSTGRES_MIN, LocalDateUtils.POSTGRES_MAX, Document.TipDoc.VANZARE);
				bc.setNrDoc(nextNr);
				bc.setNrReceptie(nextNr);
				if (persist) {
					em.persist (bc);
					bc.getOperatiuni().addAll(
						nonOfficialDocs.stream()
							.flatMap(AccountingDocument::getOperatiuni_Stream)
							.map(op -> op.setAccDoc(bc))
							.collect(ListUtils.toImmutableList()));
					/* stergem bonurile copil */
					nonOfficialDocs.stream().forEach(doc -> {
						doc.getOperatiuni().clear();
						em.remove(doc);
					});
				} else {
					bc.getOperatiuni().addAll(
						nonOfficialDocs.stream()
							.flatMap(AccountingDocument::getOperatiuni_Stream)
							.collect(ListUtils.toImmutableSet()));
				}

				/* discounts */
				BigDecimal discUsed = discountLeft.get().min (bc.getTotal());
				if (NumberUtils.greaterThan(discUsed, BigDecimal.ZERO)) {
					Operatiune discOp = Operatiune.createDiscOp(user, user.getSelectedGestiune(), Operatiune.TipOp.IESIRE, discUsed, tvaPercent, tvaExtractDivisor);
					bc.getOperatiuni().add(discOp);
					discOp.setAccDoc(bc);
					/* mark discount as used */
					discountLeft.set(discountLeft.get().subtract(discUsed));
					moneyLeft.set(moneyLeft.get().subtract(discUsed));
					if (persist) {
						em.persist (discOp);
					}
				}

				Stream<AccountingDocument> comasatStream = nonOfficialDocs.isEmpty() ? Stream.of() : Stream.of(bc);
				return Stream.concat(
					comasatStream,
					AccountingDocument.extractOfficialOrNotEditableDocs_Stream(entry.getValue())
				);
			})
			.collect(ListUtils.toImmutableList());
	}

	/**
	 * Records spent discount as a PLATA document whose total is the amount used.
	 */
	private void createPlataDiscDoc(ArrayList<DocumentWithDiscount> discountDocs, BigDecimal discFolosit, Partner partner, User user, boolean persist) {
		Company company = user.getSelectedCompany();
		DocumentWithDiscount disc = new DocumentWithDiscount();
		disc.setCompany(company);
		disc.setName("DISC FOLOSIT");
		disc.setOperator(user);
		disc.setPartner(partner);
		disc.setTipDoc(Document.TipDoc.PLATA);
		disc.setTotal(discFolosit);
		disc.setTotalTva(AccountingDocument.extractTvaAmount(discFolosit, BigDecimal.ONE));
		if (persist) {
			em.persist(disc);

			persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_DISCOUNT_DOC, user, disc));
		}
		discountDocs.add(disc);
	}

	/**
	 * A discount document is made only for a partner with a fidelity card, a user allowed to add
	 * client documents, and a total above zero. Otherwise the result is empty.
	 */
	protected Optional<DocumentWithDiscount> createDiscountDoc (AccountingDocument ownerDoc, User user, boolean persist) {
		Company company = ownerDoc.getCompany();
		if (ownerDoc.getPartner() != null &&
				ownerDoc.getPartner().hasFidelityCard() &&
				user.getRole().hasPermission("add_client_documents") &&
				!(NumberUtils.smallerThanOrEqual(ownerDoc.getTotal(), BigDecimal.ZERO))) {
			DocumentWithDiscount disc = new DocumentWithDiscount();
			disc.setCompany(company);
			// The percentage is the card discount plus the extra from the partner's interest
			// groups.
			disc.setDiscountPercentage(NumberUtils.add(
					ownerDoc.getPartner().getFidelityCard().getDiscountPercentage(),
					ownerDoc.getPartner().extraAcumulareGrupeInteres()
				));
			// The doubled quotes print literal single quotes. The id goes through MessageFormat
			// number formatting, so it may carry locale grouping, such as 1,234.
			disc.setName(MessageFormat.format("Conform ''{0}'' idx ''{1}''", ownerDoc.displayName(), ownerDoc.getId()));
			disc.setOperator(user);
			disc.setPartner(ownerDoc.getPartner());
			disc.setTipDoc(Document.TipDoc.INCASARE);
			disc.setTotal(ownerDoc.getTotal());
			disc.setTotalTva(ownerDoc.getTotalTva());
			if (persist) {
				em.persist(disc);

				persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_DISCOUNT_DOC, user, disc));
			}
			return Optional.of(disc);
		}
		return Optional.empty();
	}

	/**
	 * Handles only PROFORMA and BON CONSUM. A positive total with nothing paid does nothing. A
	 * fully paid, editable, not yet linked document is converted in place. Partial payment yields
	 * a separate MAT bon for the paid amount. Non-positive totals go to the residual discount
	 * branch.
	 */
	protected void createBonCasa (ArrayList<AccountingDocument> bonuriCasa,
				AccountingDocument accDoc,
				AtomicReference<BigDecimal> discountLeft,
				AtomicReference<BigDecimal> moneyLeft,
				BigDecimal totalPaid,
				User user,
				boolean persist,
				boolean casaActiva,
				Optional<String> overrideMatName) {
		if (!("PROFORMA".equalsIgnoreCase(accDoc.getDoc()) || "BON CONSUM".equalsIgnoreCase(accDoc.getDoc()))) {
			return;
		}
		if (NumberUtils.greaterThan(accDoc.getTotal(), BigDecimal.ZERO)) {
			if (NumberUtils.smallerThanOrEqual(totalPaid, BigDecimal.ZERO)) {
				return;
			}
			if (accDoc.isEditable() &&
			    accDoc.getPaidBy().isEmpty() &&
			    NumberUtils.equal(totalPaid, accDoc.totalUnlinked()) /* fara card, se include tot in BC */) {
				if (!persist) {
					// Detached so the preview changes below are not flushed to the database.
					em.detach(accDoc);
				}
				Company company = user.getSelectedCompany();

				/* adjust doc properties */
				String newDoc = casaActiva ? "BON DE CASA" : "PROCES VERBAL";
				// Numbered within today's range only.
				String nextNr = nextDocNr (company, newDoc, accDoc.getGestiune(), LocalDate.now().atStartOfDay(), LocalDate.now().atTime(LocalDateUtils.POSTGRES_MAX_TIME), Document.TipDoc.VANZARE, true);
				accDoc.setCompany(company);
				accDoc.setDoc(newDoc);
				accDoc.setDataDoc(LocalDateTime.now());
				accDoc.setNrDoc(nextNr);
				accDoc.setGestiune(user.getSelectedGestiune());

				/* also, discounts */
				BigDecimal discUsed = discountLeft.get().min (totalPaid);
				if (NumberUtils.greaterThan(discUsed, BigDecimal.ZERO)) {
					BigDecimal tvaPercent = new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19"));
					final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

					discountLeft.set(discountLeft.get().subtract(discUsed));
					moneyLeft.set(moneyLeft.get().subtract(discUsed));

					Operatiune discOp = Operatiune.createDiscOp(user, user.getSelectedGestiune(), Operatiune.TipOp.IESIRE, discUsed, tvaPercent, tvaExtractDivisor);
					accDoc.getOperatiuni().add(discOp);
					discOp.setAccDoc(accDoc);
					if (persist) {
						em.persist (discOp);
					}
				}
				bonuriCasa.add (accDoc);
			} else {
				createMaterialeBonCasa(bonuriCasa, totalPaid, discountLeft, user, persist, casaActiva, accDoc, overrideMatName);
			}
		} /* treatment for residual discount added in operations */
		else if (accDoc != null &&
		         NumberUtils.equal(accDoc.totalUnlinked().subtract(totalPaid), BigDecimal.ZERO) /* entire doc included in monetary equivalent (card needs to be ignored) */) {
			// The residual discount path applies only when the whole unlinked total is covered by
			// totalPaid.
			Optional<BigDecimal> totalResidualDiscount = accDoc.getOperatiuni_Stream()
				.filter(op -> "DISCOUNT".equals(op.getCategorie()))
				.map(Operatiune::getTotal)
				.reduce(BigDecimal::add);
			// A DISCOUNT sum of zero, or no DISCOUNT operations at all, produces no owner bon.
			if (totalResidualDiscount.isPresent() && !NumberUtils.equal(totalResidualDiscount.get(), BigDecimal.ZERO) /* valid residual discount */) {
				Company company = user.getSelectedCompany();
				AccountingDocument ownerBonCasa = new AccountingDocument();
				ownerBonCasa.setCompany(company);
				ownerBonCasa.setPartner(standardPartner(company));
				ownerBonCasa.setName("#vanzare");
				ownerBonCasa.setTipDoc(Document.TipDoc.VANZARE);
				ownerBonCasa.setOperator(user);
				ownerBonCasa.setGestiune(user.getSelectedGestiune());
				ownerBonCasa.setDoc(casaActiva ? "BON DE CASA" : "PROCES VERBAL");
				ownerBonCasa.setRpz(false);
				/* set nr doc after date doc, per the chosen doc type */
				String nextNr = nextDocNr (company, ownerBonCasa.getDoc(), ownerBonCasa.getGestiune(), ownerBonCasa.getDataDoc().toLocalDate().atStartOfDay(), ownerBonCasa.getDataDoc().toLocalDate().atTime(LocalDateUtils.POSTGRES_MAX_TIME), Document.TipDoc.VANZARE, true);
				ownerBonCasa.setNrDoc(nextNr);
				ownerBonCasa.setNrReceptie(nextNr);
				if (persist) {
					em.persist(ownerBonCasa);
				}
				fixResidualDiscount(bonuriCasa, accDoc, totalPaid, user, persist, ownerBonCasa);
				bonuriCasa.add(ownerBonCasa);
			}
		}
	}

	/**
	 * Builds one MAT operation worth totalPaid on a new bon for the standard partner, plus any
	 * discount.
	 */
	private void createMaterialeBonCasa(ArrayList<AccountingDocument> bonuriCasa,
	                                    BigDecimal totalPaid,
	                                    AtomicReference<BigDecimal> discountLeft,
	                                    User user,
	                                    boolean persist,
	                                    boolean casaActiva,
	                                    AccountingDocument initialDoc,
	                                    Optional<String> overrideMatName) {
		Company company = user.getSelectedCompany();
		final TypedQuery<Product> productQuery = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
		productQuery.setParameter("qCompany", company);
		productQuery.setParameter("qBarcode", "MAT");
		final Optional<Product> matProduct = productQuery.getResultStream().findFirst();
		// The VAT rate comes from the MAT product's department when that product exists, otherwise
		// from the company setting.
		final BigDecimal tvaPercent = matProduct.map(Product::getDepartment)
			.map(CasaDepartment::getTvaPercentage)
			.orElseGet(() -> new BigDecimal(getOrCreate(em, company, "tva_percent").getValueOr("0.19")));
		final BigDecimal tvaExtractDivisor = Operatiune.tvaExtractDivisor(tvaPercent);

		Operatiune opToAdd = Operatiune.createMatOp(user, user.getSelectedGestiune(), totalPaid, tvaPercent, tvaExtractDivisor, matProduct, overrideMatName);

		AccountingDocument bonCasa = new AccountingDocument();
		bonCasa.setCompany(company);
		bonCasa.setPartner(standardPartner(company));
		bonCasa.setName("#vanzare");
		bonCasa.setTipDoc(Document.TipDoc.VANZARE);
		bonCasa.setOperator(user);
		bonCasa.setGestiune(user.getSelectedGestiune());
		bonCasa.setDoc(casaActiva ? "BON DE CASA" : "PROCES VERBAL");
		bonCasa.setRpz(false);
		/* set nr doc after date doc, per the chosen doc type */
		String nextNr = nextDocNr (company, bonCasa.getDoc(), bonCasa.getGestiune(),
			bonCasa.getDataDoc().toLocalDate().atStartOfDay(),
			bonCasa.getDataDoc().toLocalDate().atTime(LocalDateUtils.POSTGRES_MAX_TIME),
			Document.TipDoc.VANZARE,
			true);
		bonCasa.setNrDoc(nextNr);
		bonCasa.setNrReceptie(nextNr);
		if (persist) {
			// Persisted before the operation is attached, so the operation references a managed
			// document.
			em.persist(bonCasa);
		}
		bonCasa.getOperatiuni().add(opToAdd);
		opToAdd.setAccDoc(bonCasa);

		/* also, discounts */
		BigDecimal discUsed = discountLeft.get().min (totalPaid);
		if (NumberUtils.greaterThan(discUsed, BigDecimal.ZERO)) {
			discountLeft.set(discountLeft.get().subtract(discUsed));

			Operatiune discOp = Operatiune.createDiscOp(user, user.getSelectedGestiune(), Operatiune.TipOp.IESIRE, discUsed, tvaPercent, tvaExtractDivisor);
			bonCasa.getOperatiuni().add(discOp);
			discOp.setAccDoc(bonCasa);
			if (persist) {
				em.persist (discOp);
			}
		}

		if (persist) {
			em.persist(opToAdd);
			/* adjust in stocuri */
			matProduct.filter(Product::shouldModifyStoc).ifPresent(dbProduct -> {
				// The MAT product must have a stock mapping for the operation's gestiune,
				// otherwise get() throws.
				ProductGestiuneMapping stocMapping = dbProduct.getStocuri().stream()
					.filter(stoc -> stoc.getGestiune().equals(opToAdd.getGestiune()))
					.findFirst()
					.get();
				// Stock decreases by the operation's quantity.
				stocMapping.setStoc(stocMapping.getStoc().subtract(opToAdd.getCantitate()));
			});
		}

		fixResidualDiscount(bonuriCasa, initialDoc, totalPaid, user, persist, bonCasa);

		/* also add to outcome */
		bonuriCasa.add(bonCasa);
	}

}
