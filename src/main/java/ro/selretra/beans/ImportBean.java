/*
 * Runs SysAdmin-only bulk jobs against the database: importing products, stock operations,
 * partners, mesteri, discount documents and accounting documents, plus deleting a user and
 * cleaning up client documents. Each asynchronous import builds an ImportJob, publishes it through
 * sessionBean.updateJob at each stage, and on normal completion publishes it as FINISHED so
 * progress can be watched while the work runs. Incoming entities are matched to database rows by
 * barcode, import name, trimmed lowercase name or operator email/name, then re-pointed to managed
 * entities and persisted in one container transaction per call. Shared private helpers create
 * missing operators and the fixed partners, and build and parse a product's furnizori text.
 */
package ro.selretra.beans;

import static java.util.stream.Collectors.groupingBy;
import static ro.selretra.util.ListUtils.toImmutableList;
import static ro.selretra.util.ListUtils.toImmutableSet;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.interceptor.Interceptors;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jboss.ejb3.annotation.TransactionTimeout;
import org.jboss.logging.Logger;

import ro.selretra.beans.SessionBean.ImportJob;
import ro.selretra.beans.SessionBean.JobId;
import ro.selretra.beans.SessionBean.JobLocation;
import ro.selretra.beans.SessionBean.JobStatus;
import ro.selretra.beans.interceptors.ImportAccDocsInterceptor;
import ro.selretra.beans.interceptors.ImportDiscountDocsInterceptor;
import ro.selretra.beans.interceptors.ImportMesteriInterceptor;
import ro.selretra.beans.interceptors.ImportOperationsInterceptor;
import ro.selretra.beans.interceptors.ImportPartnersInterceptor;
import ro.selretra.beans.interceptors.ImportProductsInterceptor;
import ro.selretra.embeddable.ProductGestiuneMappingId;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Operatiune.TipOp;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.User;
import ro.selretra.security.SecurityUtils;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.LocalDateUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;
import ro.selretra.wrappers.AccDocUniqueId;

/**
 * The class-level role applies to every business method declared here that carries no security
 * annotation of its own, so each import, delete and unify call requires SysAdmin.
 */
@Stateless
@RolesAllowed("SysAdmin")
public class ImportBean implements ImportBeanLocal, ImportBeanRemote {

    private static final Logger LOG = Logger.getLogger(ImportBean.class);

    /**
     * Container-managed entity manager: it joins the transaction of whichever method is running,
     * so every persist, remove and bulk update here commits or rolls back together with that
     * method.
     */
    @PersistenceContext(unitName = "ColibriStatDatabase")
    private EntityManager em;

    // ---------------------------- EJBS ----------------------------------------------------------
    @EJB
    private SessionBean sessionBean;
    @EJB
    private LoginBeanLocal loginBean;
    @EJB
    private CommercialBeanLocal commercialBean;
    @EJB
    private ManagerBeanLocal managerBean;

    /**
     * Gives one display name per line, ordered by ImportJob's natural ordering; with no jobs the
     * joined result is the empty string.
     */
    @Override
    public String importJobs() {
        return sessionBean.jobs().stream()
                .sorted()
                .map(SessionBean.ImportJob::displayName)
                .collect(Collectors.joining(PresentationUtils.NEWLINE));
    }

    // =============================================================================================
    // ================================DELETE OPERATIONS============================================
    // =============================================================================================
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult deleteUser(int userToDeleteId, int replacedWithUserId) {
        // em.find gives null when no row has the id. A missing userToDelete fails later at
        // getRoles, after the bulk updates ran, and that exception rolls the whole transaction
        // back, updates included.
        User userToDelete = em.find(User.class, userToDeleteId);
        User replacedWith = em.find(User.class, replacedWithUserId);

        // * UPDATE DOCUMENT WITH NEW USER
        Query docQuery = em.createQuery("UPDATE Document SET operator = :qReplacedWith WHERE operator = :qToDelete");
        // The bulk updates run before the removal so that no document, operation or audit event
        // still points at the user when its row is deleted. They act directly on the database,
        // outside the persistence context.
        docQuery.setParameter("qToDelete", userToDelete);
        docQuery.setParameter("qReplacedWith", replacedWith);
        // executeUpdate returns the number of rows changed; the three counts feed the result
        // message.
        long updatedDocs = docQuery.executeUpdate();

        // * UPDATE OPERATIUNE WITH NEW USER
        Query opQuery = em.createQuery("UPDATE Operatiune SET operator = :qReplacedWith WHERE operator = :qToDelete");
        opQuery.setParameter("qToDelete", userToDelete);
        opQuery.setParameter("qReplacedWith", replacedWith);
        long updatedOPs = opQuery.executeUpdate();

        // * UPDATE Audit Event
        Query auditQuery = em.createQuery("UPDATE AuditEvent SET user = :qReplacedWith WHERE user = :qToDelete");
        auditQuery.setParameter("qToDelete", userToDelete);
        auditQuery.setParameter("qReplacedWith", replacedWith);
        long updatedAudit = auditQuery.executeUpdate();

        // * REMOVE USER
        userToDelete.getRoles().forEach(role -> role.getUsers().remove(userToDelete));
        userToDelete.getRoles().clear();
        // The selected gestiune link is dropped before removal so the deleted user keeps no
        // reference to it.
        userToDelete.setSelectedGestiune(null);
        em.remove(userToDelete);

        SecurityUtils.clearCacheFor();
        // Example message for 3, 5 and 0 rows: "3 documents updated", "5 operations updated", "0
        // audit events updated", one per line.
        return InvocationResult.ok(updatedDocs + " documents updated" + PresentationUtils.NEWLINE
                + updatedOPs + " operations updated" + PresentationUtils.NEWLINE
                + updatedAudit + " audit events updated");
    }

    // =============================================================================================
    // ================================IMPORT STOC OPERATIONS=======================================
    // =============================================================================================
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Interceptors(ImportProductsInterceptor.class)
    @TransactionTimeout(value = 2, unit = TimeUnit.HOURS)
    @Override
    public void importProducts(ImmutableSet<Product> products) {
        // ! THIS METHOD WILL BE EXECUTED IN A SINGLE TRANSACTION, ALL YOUR CHANGES WILL BE COMMITED
        // ! WHEN THIS METHOD PASSES OR ROLLBACK THE WHOLE THING IF EXCEPTION THROWN
        ImportJob job = new ImportJob(new JobId(JobLocation.IMPORT_STOC),
                JobStatus.RUNNING, "Importing " + products.size() + " products", null);
        // The job is published as RUNNING before any database work, so it is visible for the whole
        // transaction.
        sessionBean.updateJob(job);

        // All gestiuni are loaded once; get() throws when no gestiune matches "L1" or "L2", which
        // aborts the import and rolls back before any product is touched.
        TypedQuery<Gestiune> allGestQ = em.createQuery("SELECT g FROM Gestiune g", Gestiune.class);
        ImmutableList<Gestiune> allGestiuni = allGestQ.getResultStream()
                .collect(toImmutableList());
        Gestiune l1 = allGestiuni.stream().filter(gest -> gest.isMatch("L1")).findFirst().get();
        Gestiune l2 = allGestiuni.stream().filter(gest -> gest.isMatch("L2")).findFirst().get();

        // One query instance is reused for every product: the company parameter is fixed to the
        // logged user's selected company and only the barcode changes per iteration.
        TypedQuery<Product> query = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode",
                Product.class);
        query.setParameter("qCompany", loginBean.loggedUser().getSelectedCompany());

        products.forEach(product -> {
            query.setParameter("qBarcode", product.getBarcode());
            // An empty result means the barcode is new in this company. When several products
            // share the barcode, getSingleResult in the update branch throws and the whole import
            // rolls back.
            if (query.getResultList().isEmpty()) {
                // The new product is persisted as received, then its own stoc mappings, keyed by
                // the product's new id.
                ImmutableList<ProductGestiuneMapping> stocuri = ImmutableList.copyOf(product.getStocuri());
                // The mappings are copied before the clear because clear empties the very list
                // being saved; they are added back only after the product is persisted and has its
                // id.
                product.getStocuri().clear();
                em.persist(product);
                stocuri.forEach(stoc -> {
                    // The detached gestiune carried by the import is swapped for the managed one
                    // with the same id, so the mapping references a managed entity.
                    stoc.setGestiune(em.find(Gestiune.class, stoc.getGestiune().getId()));
                    // The composite key pairs the product id with the gestiune id, for example
                    // product 42 stocked in gestiune 3 gives the key (42, 3).
                    stoc.setId(new ProductGestiuneMappingId(product.getId(), stoc.getGestiune().getId()));
                    em.persist(stoc);
                    // Adding the mapping back keeps the product's in-memory stoc list in step with
                    // the persisted rows.
                    product.getStocuri().add(stoc);
                });
            } else {
                // * UPDATE PRODUCT
                Product oldDbProduct = query.getSingleResult();
                // * UPDATE INFO
                oldDbProduct.setCategorie(product.getCategorie());
                // The fields are copied onto the managed product, so dirty checking writes them at
                // commit without any merge call.
                oldDbProduct.setName(product.getName());
                oldDbProduct.setUom(product.getUom());
                oldDbProduct.setPricePerUom(product.getPricePerUom());
                oldDbProduct.setLastBuyingPriceNoTva(product.getLastBuyingPriceNoTva());
                oldDbProduct.setMinStoc(product.getMinStoc());
                // * UPDATE STOCURI
                // * A PRODUCT MUST NOT CHANGE THE INSTANCES OF THE OBJECTS
                ProductGestiuneMapping l1DbMapping = oldDbProduct.getStocuri().stream().filter(stoc -> stoc.getGestiune().isMatch("L1")).findFirst().get();
                ProductGestiuneMapping l2DbMapping = oldDbProduct.getStocuri().stream().filter(stoc -> stoc.getGestiune().isMatch("L2")).findFirst().get();
                ProductGestiuneMapping l1NewMapping = product.getStocuri().stream().filter(stoc -> stoc.getGestiune().isMatch("L1")).findFirst().get();
                ProductGestiuneMapping l2NewMapping = product.getStocuri().stream().filter(stoc -> stoc.getGestiune().isMatch("L2")).findFirst().get();
                // Only the stock quantity is copied; averageDaySale, maxSale and the mapping
                // instances themselves stay as stored.
                l1DbMapping.setStoc(l1NewMapping.getStoc());
                l2DbMapping.setStoc(l2NewMapping.getStoc());
            }
        });

        // asFinished returns the job value to publish, so the result is reassigned before it is
        // sent to sessionBean.
        job = job.asFinished(JobStatus.FINISHED, "Imported " + products.size() + " products");
        sessionBean.updateJob(job);
    }

    // =============================================================================================
    // ================================IMPORT OPERATIONS============================================
    // =============================================================================================
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Interceptors(ImportOperationsInterceptor.class)
    @TransactionTimeout(value = 3, unit = TimeUnit.HOURS)
    @Override
    public void importOperations(ImmutableSet<Operatiune> operations) {
        // ! THIS METHOD WILL BE EXECUTED IN A SINGLE TRANSACTION, ALL YOUR CHANGES WILL BE COMMITED
        // ! WHEN THIS METHOD PASSES OR ROLLBACK THE WHOLE THING IF EXCEPTION THROWN
        ImportJob job = new ImportJob(new JobId(JobLocation.IMPORT_OPERATIUNI),
                JobStatus.RUNNING, "Create Gestiune, Operator connections", null);
        // The first stage label is published as RUNNING before any queries run.
        sessionBean.updateJob(job);
        User loggedUser = loginBean.loggedUser();
        // An AtomicBoolean is used because the forEach lambda cannot assign a local; it is set on
        // each operation whose gestiune or operator is missing and checked only at the end, so
        // every such problem is logged before the rollback.
        final AtomicBoolean shouldRollback = new AtomicBoolean(false);
        // Midnight on the first day of the current year; operations dated after it form
        // importableOps.
        LocalDateTime yearStart
                = LocalDate.now().atStartOfDay().with(TemporalAdjusters.firstDayOfYear());
        // importableOps feeds only the barcode sanity check; the persisting loop below iterates
        // over all operations.
        ImmutableSet<Operatiune> importableOps = operations.stream()
                .filter(op -> LocalDateUtils.isAfter(op.getDataOp(), yearStart))
                .collect(toImmutableSet());

        // * GESTIUNI
        // * ONE IMPORT NAME CAN BE CONNECTED TO SEVERAL GESTIUNI
        TypedQuery<Gestiune> allGestQ = em.createQuery("SELECT g FROM Gestiune g", Gestiune.class);
        // Grouping keeps every gestiune sharing one import name; groupingBy throws on a null key,
        // so a gestiune without an import name fails the import.
        Map<String, List<Gestiune>> dbGestiuniByImportName = allGestQ.getResultStream()
                .collect(Collectors.groupingBy(Gestiune::getImportName));

        // * OPERATORI
        TypedQuery<User> usersQ = em.createQuery("SELECT u FROM User u", User.class);
        // All users are loaded once and matched in memory for each operation.
        ImmutableList<User> dbUsers = usersQ
                .getResultStream()
                .collect(toImmutableList());

        // * SANITY CHECK PRODUCT OPERATIONS
        // * LOG THE BARCODES OF OPERATIONS WHOSE PRODUCT IS NOT IN THE DATABASE
        job = job.withDescription("Sanity checks");
        sessionBean.updateJob(job);
        TypedQuery<Product> sanityQuery = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode",
                Product.class);
        sanityQuery.setParameter("qCompany", loggedUser.getSelectedCompany());
        // Collects each distinct barcode with no product in the selected company, joined with ",
        // ", for example "111, 222".
        String barcodesNotCreatedYet = importableOps.stream()
                .map(Operatiune::getBarcode)
                .distinct()
                .filter(opBarcode -> {
                    sanityQuery.setParameter("qBarcode", opBarcode);
                    return sanityQuery.getResultList().isEmpty();
                })
                .collect(Collectors.joining(", "));
        // Missing barcodes only produce a warning; the import continues with those operations.
        if (!StringUtils.isEmpty(barcodesNotCreatedYet)) {
            LOG.warn("Operatiunile au fost importate dar codurile de bare pentru actualizarea produselor "
                    + "au fost ignorate: " + barcodesNotCreatedYet);
        }

        // * PARTNER: STANDARD, OP INTERNA, INTERNE, CLIENT, L1<->L2
        job = job.withDescription("DB updates");
        sessionBean.updateJob(job);
        // Each of these four calls creates its fixed partner when absent; their return values are
        // not needed, the rows only have to exist for later lookups.
        standardPartner();
        opInternaPartner();
        internePartner();
        clientPartner();
        // partnerByName only looks up, so a database without the "L1<->L2" partner throws
        // IllegalArgumentException here and the import rolls back.
        partnerByName("L1<->L2");

        StringBuilder sb = new StringBuilder();
        // Identifies an existing accounting document by type, rpz flag, trimmed lowercase doc,
        // number and partner name, and by a date window covering the whole day, because dataDoc
        // carries a time.
        sb.append("SELECT doc FROM AccountingDocument doc").append(PresentationUtils.NEWLINE)
                .append("WHERE doc.tipDoc = :qTipDoc").append(PresentationUtils.NEWLINE)
                .append("AND doc.rpz = :qRpz").append(PresentationUtils.NEWLINE)
                .append("AND TRIM(LOWER(doc.doc)) = :qDoc").append(PresentationUtils.NEWLINE)
                .append("AND TRIM(LOWER(doc.nrDoc)) = :qNrDoc").append(PresentationUtils.NEWLINE)
                .append("AND TRIM(LOWER(doc.partner.name)) = :qPartnerName").append(PresentationUtils.NEWLINE)
                .append("AND doc.dataDoc >= :qStart AND doc.dataDoc <= :qEnd");
        // The query is built once and only its parameters change per operation.
        TypedQuery<AccountingDocument> accDocQ = em.createQuery(sb.toString(), AccountingDocument.class);

        // * PERSIST EACH OPERATION IN ITS GESTIUNE, WITH ITS OPERATOR, ON ITS ACCOUNTING DOCUMENT
        job = job.withDescription("Persist operations");
        sessionBean.updateJob(job);
        // Every imported operation passes through this loop, including those dated before
        // yearStart.
        operations.forEach(op -> {
            // Takes the first gestiune under the operation's import name, or null when the name is
            // unknown.
            Gestiune dbGest = dbGestiuniByImportName.getOrDefault(op.getGestiune().getImportName(), ImmutableList.of())
                    .stream().findFirst().orElse(null);
            // The operator is matched when the imported operator name equals a user's email or
            // name under the EQUALS filter; an operation without an operator yields null and is
            // rejected below.
            User dbUser = op.getOperator() == null ? null : dbUsers.stream().filter(dbU
                    -> StringUtils.globalIsMatch(dbU.getEmail(), op.getOperator().getName(), StringUtils.TextFilterMethod.EQUALS)
                    || StringUtils.globalIsMatch(dbU.getName(), op.getOperator().getName(), StringUtils.TextFilterMethod.EQUALS))
                    .findFirst()
                    .orElse(null);
            // The return leaves only this lambda call, so the loop goes on to the next operation
            // while the rollback flag stays set.
            if (dbGest == null || dbUser == null) {
                LOG.error("Gestiunea sau operatorul nu a fost gasit pentru operatiunea: " + op.displayName());
                shouldRollback.set(true);
                return;
            }
            AccountingDocument importedDoc = op.getAccDoc();
            // The unique id reduces the document's date-time to its day, which the query window
            // below spans.
            AccDocUniqueId accDocUId = AccDocUniqueId.from(importedDoc.getDataDoc().toLocalDate(), importedDoc.getDoc(),
                    importedDoc.getNrDoc(), importedDoc.getTipDoc(), importedDoc.isRpz());
            // A document persisted for an earlier operation is found here too, as the query
            // flushes it first.
            accDocQ.setParameter("qTipDoc", accDocUId.getTipDoc());
            // Parameters are lowercased and trimmed to mirror the TRIM(LOWER(...)) applied to the
            // columns, so " Fact1 " and "fact1" match.
            accDocQ.setParameter("qRpz", accDocUId.isRpz());
            accDocQ.setParameter("qDoc", accDocUId.getDoc().toLowerCase().trim());
            accDocQ.setParameter("qNrDoc", accDocUId.getNrDoc().toLowerCase().trim());
            accDocQ.setParameter("qPartnerName", importedDoc.getPartner().getName().toLowerCase().trim());
            // The window runs from 00:00:00 to 23:59:59 inclusive on the document's day.
            accDocQ.setParameter("qStart", accDocUId.getDataDoc().atStartOfDay());
            accDocQ.setParameter("qEnd", accDocUId.getDataDoc().atTime(23, 59, 59));
            // The first matching document is reused; otherwise a new one is built from the unique
            // id, given its partner and persisted, so later operations of the same document attach
            // to it.
            AccountingDocument dbDoc = accDocQ.getResultStream().findFirst().orElseGet(() -> {
                AccountingDocument newDoc = newAccDoc(accDocUId, dbGest, loggedUser);
                // The partner must already exist under that exact name, otherwise partnerByName
                // throws and the import rolls back.
                newDoc.setPartner(partnerByName(importedDoc.getPartner().getName()));
                em.persist(newDoc);
                return newDoc;
            });
            // The operation is re-pointed to managed entities before persisting; the gestiune set
            // here is also what the sales statistics below compare against.
            op.setGestiune(dbGest);
            op.setOperator(dbUser);
            op.setAccDoc(dbDoc);
            // Adding the operation to the document's list keeps the in-memory document in step
            // with the persisted link.
            dbDoc.getOperatiuni().add(op);
            em.persist(op);
        });

        // * UPDATE FURNIZORI IN PRODUCT
        job = job.withDescription("Update Product.furnizori");
        sessionBean.updateJob(job);
        // All products are loaded and grouped by barcode; one barcode can map to products of
        // several companies, and each of them is updated.
        TypedQuery<Product> allQuery = em.createQuery("SELECT p FROM Product p", Product.class);
        Map<String, List<Product>> dbProductsByBarcode = allQuery.getResultStream()
                .collect(Collectors.groupingBy(Product::getBarcode));
        // * THEN UPDATE THE FURNIZORI FOR EACH PRODUCT: PRODUCT MUST BE PRESENT IN DB
        // * INPUT OPERATIONS HOLD THE PRICE OF THE PRODUCT AT TIME OF PURCHASE
        // * SO GROUP BY BARCODE AND TAKE THE MOST RECENT PRICE FOR EACH PARTNER
        Map<String, List<Operatiune>> inputOpsByBarcode = operations.stream()
                .filter(op -> TipOp.INTRARE.equals(op.getTipOp()))
                .collect(Collectors.groupingBy(Operatiune::getBarcode));
        // For every barcode with INTRARE operations, each product with that barcode gets its
        // furnizori text rebuilt.
        inputOpsByBarcode.entrySet()
                .forEach(barcodeToOps -> {
                    List<Product> productsToUpdate = dbProductsByBarcode.getOrDefault(barcodeToOps.getKey(), ImmutableList.of());
                    productsToUpdate.forEach(productToUpdate -> {
                        // Example: stored "P1(10.5000)" and newest priced operations from P1 at 11
                        // and P2 at 9 give {P1=11, P2=9}, written as "P2(9.0000), P1(11.0000)".
                        ImmutableMap<String, BigDecimal> updatedFurnizorToPrice
                                = updateFurnizoriOfProduct(productToUpdate, barcodeToOps.getValue());
                        // * FURNIZORI FORMAT: {FURNIZOR}({PRICE}), {FURNIZOR}({PRICE}), SORTED BY PRICE
                        String furnizori = updatedFurnizorToPrice.entrySet().stream()
                                .sorted(Comparator.comparing(Map.Entry::getValue))
                                .map(furnizorToPrice -> MessageFormat.format("{0}({1})",
                                        furnizorToPrice.getKey(),
                                        furnizorToPrice.getValue().setScale(4, RoundingMode.HALF_EVEN).toString()))
                                .collect(Collectors.joining(", "));
                        // Products whose barcode had no INTRARE operation keep their furnizori
                        // text unchanged.
                        productToUpdate.setFurnizori(furnizori);
                    });
                });

        // * UPDATE PRODUCT.AVERAGE_DAY_SALE AND PRODUCT.MAX_SALE
        job = job.withDescription("Update Product.averageDaySale and Product.maxSale");
        sessionBean.updateJob(job);
        // Runs allGestQ again and handles one gestiune at a time, using only IESIRE operations
        // from this import dated within the last 90 days and assigned to that gestiune.
        for (Gestiune gestiuneToUpdate : allGestQ.getResultList()) {
            LocalDateTime pastDate = LocalDate.now().minusDays(90).atStartOfDay();
            Map<String, List<Operatiune>> outputOpsByBarcode = operations.stream()
                    .filter(op -> TipOp.IESIRE.equals(op.getTipOp()))
                    .filter(op -> LocalDateUtils.isAfter(op.getDataOp(), pastDate))
                    .filter(op -> gestiuneToUpdate.equals(op.getGestiune()))
                    .collect(Collectors.groupingBy(Operatiune::getBarcode));
            outputOpsByBarcode.entrySet()
                    .forEach(barcodeToOps -> {
                        List<Product> productsToUpdate = dbProductsByBarcode.getOrDefault(barcodeToOps.getKey(), ImmutableList.of());
                        productsToUpdate.forEach(productToUpdate -> {
                            // get() throws when a product sold here has no stoc mapping for the
                            // gestiune, rolling back the import.
                            ProductGestiuneMapping stocToUpdate = productToUpdate.getStocuri().stream()
                                    .filter(pgm -> pgm.getGestiune().equals(gestiuneToUpdate))
                                    .findFirst()
                                    .get();
                            // Total quantity sold of this barcode in this gestiune over the
                            // window.
                            BigDecimal allSales = barcodeToOps.getValue().stream()
                                    .map(Operatiune::getCantitate)
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                            // The largest single quantity, taken by sorting in reverse; the group
                            // is never empty, so get() always finds a value.
                            BigDecimal maxSale = barcodeToOps.getValue().stream()
                                    .map(Operatiune::getCantitate)
                                    .sorted(Comparator.reverseOrder())
                                    .findFirst()
                                    .get();
                            // Averaged over a fixed 90 days regardless of how many days had sales,
                            // at 6 decimals; 45 units sold gives 0.500000.
                            stocToUpdate.setAverageDaySale(allSales.divide(new BigDecimal(90), 6, RoundingMode.HALF_EVEN));
                            stocToUpdate.setMaxSale(maxSale);
                        });
                    });
        }

        // The check comes after all work so every missing gestiune or operator has been logged;
        // the runtime exception rolls back the container transaction, and this method then never
        // publishes the job as finished.
        if (shouldRollback.get()) {
            // * THROWS EXCEPTION AUTOMATIC ROLLBACK
            throw new UnsupportedOperationException("Operation was rolled back! Check server log!");
        }
        
        // On success the job is published as FINISHED with the count of all operations received.
        job = job.asFinished(JobStatus.FINISHED, "Imported " + operations.size() + " operations");
        sessionBean.updateJob(job);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    public InvocationResult importPartnersFromOperations() {
        // GROUP BY returns each partener value of INTRARE operations once; the method itself
        // returns an ok result carrying no message.
        String suppliersSql
                = "SELECT partener FROM Operatiune o "
                + "WHERE o.tipOp = :qTipOp "
                + "GROUP BY partener";
        List<String> resultList = em.createQuery(suppliersSql)
                .setParameter("qTipOp", Operatiune.TipOp.INTRARE)
                .getResultList();

        return InvocationResult.ok();
    }

    // =============================================================================================
    // ============================IMPORT OPERATIONS HELPER=========================================
    // =============================================================================================
    private static ImmutableMap<String, BigDecimal> updateFurnizoriOfProduct(Product productToUpdate,
            List<Operatiune> operationsOnTheProduct) {
        // * PARTNER TO OPERATIONS
        Map<String, List<Operatiune>> operationsByPartner = operationsOnTheProduct.stream()
                .collect(Collectors.groupingBy(op -> op.getAccDoc().getPartner().getName()));

        // * FROM CURRENT DB PARTNERS THAT HAVE THIS CURRENT PRODUCT TO FURNIZORI-PRICE
        HashMap<String, BigDecimal> furnizorToPrice = parseFurnizoriFromProduct(productToUpdate);

        // * UPDATE FOR EACH PARTNER ITS PRICE
        operationsByPartner.entrySet().stream()
                .map(partnerToOps -> partnerToOps.getValue().stream()
                // * some operations may not set price
                .filter(op -> op.getPretUnitarAchizitieFaraTVA() != null)
                // * TAKE LATEST, MOST RECENT OPERATION
                .sorted(Comparator.comparing((Operatiune op) -> op.getAccDoc().getDataDoc()).reversed())
                .findFirst()
                .orElse(null))
                .filter(Objects::nonNull)
                .forEach(latestOp -> furnizorToPrice.put(latestOp.getAccDoc().getPartner().getName(),
                        latestOp.getPretUnitarAchizitieFaraTVA()));

        // * DROP THE INTERNAL PARTNERS WHEN OTHER FURNIZORI EXIST
        if (furnizorToPrice.containsKey("OP INTERNA") && furnizorToPrice.size() > 1) {
            // An internal partner entry is dropped only when another furnizor remains: {OP
            // INTERNA=5, P1=7} becomes {P1=7}, while {OP INTERNA=5} alone is kept.
            furnizorToPrice.remove("OP INTERNA");
        }
        // Checked after the first removal, so {OP INTERNA, L1<->L2} loses OP INTERNA (size 2) and
        // then keeps L1<->L2, which is alone.
        if (furnizorToPrice.containsKey("L1<->L2") && furnizorToPrice.size() > 1) {
            furnizorToPrice.remove("L1<->L2");
        }

        // The map starts from the stored furnizori; for each partner the priced operation with the
        // latest document date overwrites its price, while partners with only unpriced operations
        // keep their old price.
        return ImmutableMap.copyOf(furnizorToPrice);
    }

    /**
     * Reverses the "name(price), name(price)" text written by importOperations into a mutable map;
     * null or empty text gives an empty map, which the caller then fills.
     */
    private static HashMap<String, BigDecimal> parseFurnizoriFromProduct(Product productToUpdate) {
        if (StringUtils.isEmpty(productToUpdate.getFurnizori())) {
            return new HashMap<>();
        }

        HashMap<String, BigDecimal> furnizoriToPrice = new HashMap<>();
        // The format round-trips only when partner names contain neither ", " nor "(".
        String[] furnizoriTokens = productToUpdate.getFurnizori().split(", ");
        for (String furnizorWithPrice : furnizoriTokens) {
            // For "P1(10.5000)" the name is "P1" and the price is 10.5000; when a name appears
            // twice, the later entry wins.
            String furnizor = furnizorWithPrice.substring(0, furnizorWithPrice.indexOf("("));
            BigDecimal price = new BigDecimal(furnizorWithPrice.substring(furnizorWithPrice.indexOf("(") + 1,
                    furnizorWithPrice.indexOf(")")));
            furnizoriToPrice.put(furnizor, price);
        }

        return furnizoriToPrice;
    }

    /**
     * Builds an unsaved document dated at midnight of the id's day, with the gestiune's company
     * and the logged user as operator; the caller sets the partner and persists it.
     */
    private static AccountingDocument newAccDoc(AccDocUniqueId accDocUId, Gestiune gestiune, User loggedUser) {
        AccountingDocument ownerDoc = new AccountingDocument();

        ownerDoc.setCompany(gestiune.getCompany());

        ownerDoc.setDataDoc(accDocUId.getDataDoc().atStartOfDay());
        ownerDoc.setDoc(accDocUId.getDoc());
        ownerDoc.setNrDoc(accDocUId.getNrDoc());
        ownerDoc.setTipDoc(accDocUId.getTipDoc());
        ownerDoc.setRpz(accDocUId.isRpz());

        ownerDoc.setGestiune(gestiune);
        ownerDoc.setOperator(loggedUser);

        return ownerDoc;
    }

    // =============================================================================================
    // ================================IMPORT PARTNERS OPERATIONS===================================
    // =============================================================================================
    @Override
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Interceptors(ImportPartnersInterceptor.class)
    @TransactionTimeout(value = 2, unit = TimeUnit.HOURS)
    public void importPartners(ImmutableSet<Partner> partners) {
        // The job is published as RUNNING before the emptiness check.
        ImportJob job = new ImportJob(new JobId(JobLocation.IMPORT_PARTNERS),
                JobStatus.RUNNING, "Importing " + partners.size() + " Partners...", null);
        sessionBean.updateJob(job);

        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);

        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> all = cq.select(rootEntry);

        TypedQuery<Partner> allQuery = em.createQuery(all);

        // Partners are imported only into an empty table: any existing row ends the job with
        // EXCEPTION and returns without persisting anything.
        if (allQuery.getResultStream().findAny().isPresent()) {
            job = job.asFinished(JobStatus.EXCEPTION, "Baza de date nu trebuie sa continta alti Parteneri!");
            sessionBean.updateJob(job);
            return;
        }

        // A fiscal code of at most one character, or exactly "RO" in any case, is cleared: "" and
        // "ro" become null, while "RO123" is kept.
        Predicate<Partner> deleteCui = p
                -> p.getCodFiscal() != null
                && (p.getCodFiscal().length() <= 1
                || "RO".equalsIgnoreCase(p.getCodFiscal()));

        for (Partner partner : partners) {
            if (deleteCui.test(partner)) {
                partner.setCodFiscal(null);
            }
            // Each partner is persisted as received, after the fiscal code check.
            em.persist(partner);
        }

        job = job.asFinished(JobStatus.FINISHED, "Imported " + partners.size() + " Partners!");
        sessionBean.updateJob(job);
    }

    // =============================================================================================
    // ================================IMPORT MESTERI OPERATIONS====================================
    // =============================================================================================
    @Override
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Interceptors(ImportMesteriInterceptor.class)
    @TransactionTimeout(value = 1, unit = TimeUnit.HOURS)
    public void importMesteri(ImmutableSet<Partner> mesteri) {
        // The job is published as RUNNING before the lookup.
        ImportJob job = new ImportJob(new JobId(JobLocation.IMPORT_MESTERI),
                JobStatus.RUNNING, "Importing " + mesteri.size() + " Mesteri...", null);
        sessionBean.updateJob(job);
        // One query fetches every existing partner whose trimmed lowercase name is among the
        // incoming names.
        TypedQuery<Partner> query = em.createQuery("SELECT p FROM Partner p "
                + "WHERE TRIM(LOWER(p.name)) IN :qPartnerNames", Partner.class);
        query.setParameter("qPartnerNames", mesteri.stream()
                .map(Partner::getName)
                .map(String::toLowerCase)
                .map(String::trim)
                .collect(toImmutableSet()));
        User user = loginBean.loggedUser();

        List<Partner> resultList = query.getResultList();
        int persisted = 0, updated = 0;

        for (Partner mester : mesteri) {
            // Each mester is then matched in memory against that result with the EQUALS filter; no
            // match means a new partner.
            Optional<Partner> matchedPartner = resultList.stream()
                    .filter(p -> StringUtils.globalIsMatch(p.getName(), mester.getName(), StringUtils.TextFilterMethod.EQUALS))
                    .findFirst();
            if (matchedPartner.isPresent()) {
                // The audit event is built before the setters run, so the matched partner still
                // carries its previous values when it is recorded.
                persistAuditEvent(AuditEvent.modifiedPartner(user, matchedPartner.get(), mester));

                // The phone is overwritten only when the import provides one; address and fidelity
                // card are always replaced, even with empty values.
                if (!StringUtils.isEmpty(mester.getPhone())) {
                    matchedPartner.get().setPhone(mester.getPhone());
                }
                matchedPartner.get().setAddress(mester.getAddress());
                matchedPartner.get().setFidelityCard(mester.getFidelityCard());
                ++updated;
            } else {
                // * PARTNER NOT IN DATABASE YET: PERSIST IT
                em.persist(mester);
                ++persisted;
            }
        }
        job = job.asFinished(JobStatus.FINISHED, "Imported " + mesteri.size()
                + " Mesteri! Persisted " + persisted + ", updated " + updated);
        sessionBean.updateJob(job);
    }

    // =============================================================================================
    // ================================IMPORT DISCOUNT DOCS=========================================
    // =============================================================================================
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Interceptors(ImportDiscountDocsInterceptor.class)
    @TransactionTimeout(value = 1, unit = TimeUnit.HOURS)
    @Override
    public void importClientDocs(ImmutableSet<DocumentWithDiscount> docs) {
        // The job is published as RUNNING before operators are created.
        ImportJob job = new ImportJob(new JobId(JobLocation.IMPORT_DISC_DOCS),
                JobStatus.RUNNING, "STEP 1: Create operators", null);
        sessionBean.updateJob(job);

        // * OPERATORI
        createImportOperators(docs.stream()
                .map(Document::getOperator)
                .filter(Objects::nonNull)
                .map(User::getName)
                .map(String::toUpperCase)
                .collect(toImmutableSet()));
        job = job.withDescription("STEP 2 AND 3: Create partner, operator connections | Persist disc doc");
        sessionBean.updateJob(job);
        // * AFTER COMING BACK, IMPORT OPERATORS WITH ITS NEW DATABASE IDS
        TypedQuery<User> usersQ = em.createQuery("SELECT u FROM User u", User.class);
        // Users are queried after creation so the new operators are included in the matching
        // below.
        List<User> dbUsers = usersQ.getResultList();
        TypedQuery<Partner> allDbPartnersQuery = em.createQuery("SELECT p FROM Partner p", Partner.class);
        // Keys are trimmed lowercase names; several partners with the same key are grouped and the
        // first is used.
        Map<String, List<Partner>> dbPartnersByName = allDbPartnersQuery.getResultStream()
                .collect(Collectors.groupingBy(p -> p.getName().toLowerCase().trim()));

        // Each document's partner must already exist under its trimmed lowercase name, else the
        // lookup yields null and the job fails; an operator with no matching user makes get()
        // throw. Either failure rolls back the whole import.
        docs.forEach(doc -> {
            // * FIRST PARTNER
            Partner dbPartner
                    = dbPartnersByName.get(doc.getPartner().getName().toLowerCase().trim()).get(0);
            doc.setPartner(dbPartner);
            // Adding the document to the partner's list keeps both sides of the link in step in
            // memory.
            dbPartner.getDocuments().add(doc);

            // * THEN OPERATOR
            if (doc.getOperator() != null) {
                User dbUser = dbUsers.stream().filter(dbU
                        -> StringUtils.globalIsMatch(dbU.getEmail(), doc.getOperator().getName(), StringUtils.TextFilterMethod.EQUALS)
                        || StringUtils.globalIsMatch(dbU.getName(), doc.getOperator().getName(), StringUtils.TextFilterMethod.EQUALS))
                        .findFirst()
                        .get();
                doc.setOperator(dbUser);
            }

            em.persist(doc);
        });
        job = job.asFinished(JobStatus.FINISHED, "Imported " + docs.size() + " discount docs");
        sessionBean.updateJob(job);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed("SysAdmin")
    @Override
    public InvocationResult deleteAllClientDocuments() {
        // Collects the discount documents of all clients; only those of type VANZARE are removed
        // below.
        ImmutableList<Document> docs = commercialBean.allClients().stream()
                .flatMap(c -> c.getDocuments().stream().filter(DocumentWithDiscount.class::isInstance))
                .collect(toImmutableList());
        for (Document doc : docs) {
            if (Document.TipDoc.VANZARE.equals(doc.getTipDoc())) {
                em.remove(doc);
            }
        }
        return InvocationResult.ok();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed("SysAdmin")
    @Override
    public InvocationResult unifyAllClientDocuments() {
        // Per client, INCASARE discount documents are grouped by total, compared with BigDecimal
        // equals, so 100.00 and 100.0 fall in different groups.
        User user = loginBean.loggedUser();
        for (Partner partner : commercialBean.allClients()) {
            partner.getDocuments().stream()
                    .filter(DocumentWithDiscount.class::isInstance)
                    .filter(doc -> Document.TipDoc.INCASARE.equals(doc.getTipDoc()))
                    .collect(groupingBy(Document::getTotal))
                    .values().stream().forEach(duplicateDocs -> {
                        // Only groups of exactly two are merged into one new INCASARE dated now,
                        // with the current user and the same total; a single document or three or
                        // more with one total stay untouched. For totals 100, 100 and 50, the two
                        // 100 documents become one and 50 remains.
                        if (duplicateDocs.size() == 2) {
                            DocumentWithDiscount incasare = new DocumentWithDiscount();
                            incasare.setPartner(duplicateDocs.get(0).getPartner());
                            incasare.setDataDoc(LocalDateTime.now());
                            incasare.setOperator(user);
                            incasare.setTipDoc(Document.TipDoc.INCASARE);
                            incasare.setDiscountPercentage(new BigDecimal("0.06"));
                            incasare.setTotal(duplicateDocs.get(0).getTotal());
                            em.persist(incasare);
                            em.remove(duplicateDocs.get(1));
                            em.remove(duplicateDocs.get(0));
                        }
                    });
        }

        return InvocationResult.ok();
    }

    // =============================================================================================
    // ================================IMPORT ACCOUNTING DOCS=========================================
    // =============================================================================================
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Interceptors(ImportAccDocsInterceptor.class)
    @TransactionTimeout(value = 2, unit = TimeUnit.HOURS)
    @Override
    public void importAccDocs(ImmutableList<AccountingDocument> importedDocs) {
        // The job is published as RUNNING before partners and operators are created.
        ImportJob job = new ImportJob(new JobId(JobLocation.IMPORT_URMARIRE_PARTENERI),
                JobStatus.RUNNING, "STEP 2: Create non-existent partners and operators", null);
        sessionBean.updateJob(job);

        // * UPDATE PARTNERS
        ImmutableSet<String> partnerNames = importedDocs.stream()
                .map(doc -> doc.getPartner().getName().toUpperCase().trim())
                .collect(toImmutableSet());
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> all = cq.select(rootEntry);
        TypedQuery<Partner> allDbPartnersQuery = em.createQuery(all);
        // Names are compared uppercased and trimmed; each imported partner name missing from the
        // database becomes a new partner whose name is stored in uppercase.
        Sets.difference(partnerNames, allDbPartnersQuery.getResultList().stream()
                .map(Partner::getName)
                .map(String::toUpperCase)
                .map(String::trim)
                .collect(toImmutableSet()))
                .stream().forEach(newPartnerName -> {
                    Partner partner = new Partner();
                    partner.setName(newPartnerName);
                    em.persist(partner);
                });

        // * UPDATE OPERATORI
        createImportOperators(importedDocs.stream()
                .map(Document::getOperator)
                .filter(Objects::nonNull)
                .map(User::getName)
                .map(String::toUpperCase)
                .collect(toImmutableSet()));

        job = job.withDescription("STEP 4 AND 5: Create gestiune, partner, operator connections | Persist acc doc");
        sessionBean.updateJob(job);
        // * AFTER COMING BACK, IMPORT GESTIUNI WITH ITS NEW DATABASE IDS
        TypedQuery<Gestiune> allGestQ = em.createQuery("SELECT g FROM Gestiune g", Gestiune.class);
        // Gestiuni are loaded once for the per-document matching below.
        ImmutableList<Gestiune> allGestiuni = allGestQ.getResultStream()
                .collect(toImmutableList());

        TypedQuery<User> usersQ = em.createQuery("SELECT u FROM User u", User.class);
        List<User> dbUsers = usersQ.getResultList();

        // The same partner query is executed again after the new partners were persisted, and the
        // map is keyed by trimmed lowercase name.
        Map<String, List<Partner>> dbPartnersByName = allDbPartnersQuery.getResultStream()
                .collect(Collectors.groupingBy(p -> p.getName().toLowerCase().trim()));

        // For each document the partner, gestiune and operator are resolved in that order; a
        // missing gestiune or operator makes get() throw and rolls back the import.
        importedDocs.forEach(doc -> {
            // * FIRST PARTNER
            Partner dbPartner
                    = dbPartnersByName.get(doc.getPartner().getName().toLowerCase().trim()).get(0);
            doc.setPartner(dbPartner);
            dbPartner.getDocuments().add(doc);

            // * THEN GESTIUNE
            Gestiune dbGest = allGestiuni.stream().filter(g -> g.isMatch(doc.getGestiune().getImportName()))
                    .findFirst()
                    .get();
            doc.setGestiune(dbGest);

            // * THEN OPERATOR
            if (doc.getOperator() != null) {
                User dbUser = dbUsers.stream().filter(dbU
                        -> StringUtils.globalIsMatch(dbU.getEmail(), doc.getOperator().getName(), StringUtils.TextFilterMethod.EQUALS)
                        || StringUtils.globalIsMatch(dbU.getName(), doc.getOperator().getName(), StringUtils.TextFilterMethod.EQUALS))
                        .findFirst()
                        .get();
                doc.setOperator(dbUser);
            }

            // The accounting flag is copied from the document's own official status before it is
            // persisted.
            doc.setInContabilitate(doc.isOfficialDoc());

            em.persist(doc);
        });
        job = job.asFinished(JobStatus.FINISHED, "Imported " + importedDocs.size() + " acc docs");
        sessionBean.updateJob(job);
    }

    /**
     * Compares imported names with existing emails, both uppercase; for imported {OP1, OP2} and
     * emails {op1}, only OP2 is created, with email and name set to OP2 and an empty password.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    private void createImportOperators(ImmutableSet<String> importedUsernames) {
        TypedQuery<User> usersQ = em.createQuery("SELECT u FROM User u", User.class);
        ImmutableSet<String> dbUsernames = usersQ
                .getResultStream()
                .map(User::getEmail)
                .map(String::toUpperCase)
                .collect(toImmutableSet());
        Sets.difference(importedUsernames, dbUsernames)
                .forEach(importedNameToCreate -> {
                    User user = new User();
                    user.setEmail(importedNameToCreate);
                    user.setName(importedNameToCreate);
                    user.setPassword(""); // * TEMPORARY UNTIL THE PASSWORDS ARE SET
                    em.persist(user);
                });
    }

    /**
     * Persists the event in the caller's current transaction, so it commits or rolls back with the
     * import.
     */
    @PermitAll
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    private void persistAuditEvent(AuditEvent auditEvent) {
        em.persist(auditEvent);
    }

    /**
     * Looks up the partner named exactly "STANDARD" and persists a new one when absent, so
     * repeated imports never create it twice.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    private Partner standardPartner() {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq.select(rootEntry).where(cb.equal(rootEntry.get("name"), "STANDARD"));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner standardPartner = query.getResultStream().findFirst().orElse(null);

        if (standardPartner == null) {
            standardPartner = new Partner();
            standardPartner.setName("STANDARD");
            em.persist(standardPartner);
        }

        return standardPartner;
    }

    /**
     * Same lookup-or-create pattern for the partner named "OP INTERNA".
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    private Partner opInternaPartner() {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq.select(rootEntry).where(cb.equal(rootEntry.get("name"), "OP INTERNA"));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner opInternaPartner = query.getResultStream().findFirst().orElse(null);

        if (opInternaPartner == null) {
            opInternaPartner = new Partner();
            opInternaPartner.setName("OP INTERNA");
            em.persist(opInternaPartner);
        }

        return opInternaPartner;
    }

    /**
     * Same lookup-or-create pattern for the partner named "INTERNE".
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    private Partner internePartner() {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq.select(rootEntry).where(cb.equal(rootEntry.get("name"), "INTERNE"));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner internePartner = query.getResultStream().findFirst().orElse(null);

        if (internePartner == null) {
            internePartner = new Partner();
            internePartner.setName("INTERNE");
            em.persist(internePartner);
        }

        return internePartner;
    }

    /**
     * Same lookup-or-create pattern for the partner named "CLIENT".
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    private Partner clientPartner() {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq.select(rootEntry).where(cb.equal(rootEntry.get("name"), "CLIENT"));
        TypedQuery<Partner> query = em.createQuery(select);
        Partner clientPartner = query.getResultStream().findFirst().orElse(null);

        if (clientPartner == null) {
            clientPartner = new Partner();
            clientPartner.setName("CLIENT");
            em.persist(clientPartner);
        }

        return clientPartner;
    }

    /**
     * Exact-name lookup with no creation; a missing partner throws IllegalArgumentException naming
     * it, which rolls back the calling import.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    private Partner partnerByName(String name) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Partner> cq = cb.createQuery(Partner.class);
        Root<Partner> rootEntry = cq.from(Partner.class);
        CriteriaQuery<Partner> select = cq.select(rootEntry).where(cb.equal(rootEntry.get("name"), name));
        final TypedQuery<Partner> query = em.createQuery(select);

        return query.getResultStream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Partner not found: " + name));
    }

}
