package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import ro.selretra.entities.comercial.CasaDepartment;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.GrupaInteres;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.ProductUiCategory;
import ro.selretra.entities.comercial.Raion;
import ro.selretra.entities.comercial.Reducere;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.PresentationUtils;

/**
 * Each updateX method treats its argument as the full new list for the selected company: entries
 * without an id are inserted, entries whose id matches a stored row are updated, and stored rows
 * whose id is absent from the list are deleted. All of this runs in one transaction, so a canceled
 * result comes back before any persist, update or remove happens.
 */
@Stateless
@RolesAllowed("Super Administrator")
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    public InvocationResult updateCategories(ImmutableList<ProductUiCategory> newCategories) {
        // The selected company and gestiune of the logged-in user decide which rows are read and
        // which values are stamped on new ones.
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        Gestiune gestiune = user.getSelectedGestiune();
        // preprocess newCategories
        final ImmutableSet<Integer> newCatIds = newCategories.stream()
                .map(uiCat -> uiCat.setCompany(company))
                .filter(newCat -> newCat.getId() != null)
                .map(ProductUiCategory::getId)
                .collect(ListUtils.toImmutableSet());
        // perform the checks
        ImmutableList<ProductUiCategory> dbCategories = uiCategories(false, true);
        // A stored category whose id is missing from the new list is about to be deleted. The
        // whole update is refused if any such category still has products. An empty new list
        // therefore deletes every category, but only when none of them has products.
        if (dbCategories.stream()
                .filter(dbCat-> !newCatIds.contains(dbCat.getId()))
                .filter(dbCat->!dbCat.getProducts().isEmpty())
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UC1945")
                    .description("Categoriile care contin produse nu pot fi sterse! Prima data deconectati produsele din categorie."));
        }
        // The preprocessing step has already set the company on every entry, so this check can
        // only trip if setCompany does not store the value it was given.
        if (newCategories.stream()
                .filter(newCat -> !Objects.equals(newCat.getCompany(), company))
                .findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UC2437")
                    .description(MessageFormat.format("Compania categoriilor trebuie sa fie {0}!",
                                PresentationUtils.safeString(company, Company::displayName))));
        }
        // persist the new categories
        newCategories.stream()
                .filter(newCat -> newCat.getId() == null)
                .forEach((ProductUiCategory newCat) -> {
                    // The company is set again here. New categories also take the user's selected
                    // gestiune, overriding whatever gestiune the caller sent.
                    newCat.setCompany(company);
                    newCat.setGestiune(gestiune);
                    em.persist(newCat);
                });
        // update the existing
        for (ProductUiCategory dbCat: dbCategories) {
            for (ProductUiCategory newCat: newCategories) {
                if (newCat.getId() != null && newCat.getId().equals(dbCat.getId())) {
                    dbCat.setImage(newCat.getImage());
                    dbCat.setName(newCat.getName());
                    // The gestiune is looked up again by id so that the managed row is the one
                    // attached, not the detached object sent by the caller. A null gestiune, or
                    // one with a null id, clears the link.
                    dbCat.setGestiune(Optional.ofNullable(newCat.getGestiune())
                            .map(Gestiune::getId)
                            .map(id -> em.find(Gestiune.class, id))
                            .orElse(null));
                    // Ids are unique within the set of stored rows, so the first match is enough.
                    // If the new list holds the same id twice, only its first entry is applied.
                    break;
                }
            }
        }
        // delete removed categories
        dbCategories.stream()
                .filter(dbCat -> !newCatIds.contains(dbCat.getId()))
                .forEach(em::remove);
        // Entities that were persisted, changed or removed are written when the container commits
        // this transaction.
        return InvocationResult.ok();
    }

    /**
     * Lists the cash departments of the selected company, ordered by id. The update method also
     * uses this list as the set of stored rows to compare against.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<CasaDepartment> casaDepartments() {
        // Depts Q
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // The query is restricted to the selected company so that one company's departments are
        // never seen or deleted from another.
        TypedQuery<CasaDepartment> allQuery = em.createQuery(
                "SELECT dept FROM CasaDepartment dept WHERE dept.company = :qCompany",
                CasaDepartment.class
        );
        allQuery.setParameter("qCompany", company);
        return allQuery.getResultStream()
                .sorted(Comparator.comparing(CasaDepartment::getId))
                .collect(ListUtils.toImmutableList());
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    public InvocationResult updateCasaDepartments(ImmutableList<CasaDepartment> newDepts) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // preprocess newDepts
        final ImmutableSet<Integer> newDeptIds = newDepts.stream()
                .map(cd->cd.setCompany(company))
                .filter(newDept -> newDept.getId() != null)
                .map(CasaDepartment::getId)
                .collect(ListUtils.toImmutableSet());
        // perform the checks
        ImmutableList<CasaDepartment> dbDepts = casaDepartments();
        // Removing a department that still has products cancels the whole update, as with
        // categories.
        if (dbDepts.stream()
                .filter(dbDept-> !newDeptIds.contains(dbDept.getId()))
                .filter(dbDept->!dbDept.getProducts().isEmpty())
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UCD2017")
                    .description("Departamentele care contin produse nu pot fi sterse! Prima data deconectati departamentul."));
        }
        if (newDepts.stream()
                .filter(newDept -> !Objects.equals(newDept.getCompany(), company))
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UCD2510")
                    .description(MessageFormat.format("Compania departamentelor trebuie sa fie {0}!",
                            PresentationUtils.safeString(company, Company::displayName))));
        }
        // persist the new departments
        newDepts.stream()
                .filter(newDept -> newDept.getId() == null)
                .forEach(newDept -> {
                    newDept.setCompany(company);
                    em.persist(newDept);
                });
        // update the existing
        for (CasaDepartment dbDept: dbDepts) {
            for (CasaDepartment newDept: newDepts) {
                if (newDept.getId() != null && newDept.getId().equals(dbDept.getId())) {
                    dbDept.setName(newDept.getName());
                    // The cotaTva value and the tvaPercentage are copied separately. Nothing here
                    // checks that the two agree.
                    dbDept.setCotaTva(newDept.getCotaTva());
                    dbDept.setTvaPercentage(newDept.getTvaPercentage());
                    break;
                }
            }
        }
        // delete removed departments
        dbDepts.stream()
                .filter(dbDept -> !newDeptIds.contains(dbDept.getId()))
                .forEach(em::remove);
        return InvocationResult.ok();
    }

    /**
     * Lists the raioane of the selected company, ordered by name.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<Raion> raioane() {
        // Raion Q
        final User user = loginBean.loggedUser();
        final Company company = user.getSelectedCompany();
        TypedQuery<Raion> allQuery = em.createQuery(
                "SELECT raion FROM Raion raion WHERE raion.company = :qCompany",
                Raion.class
        );
        allQuery.setParameter("qCompany", company);
        return allQuery.getResultStream()
                .sorted(Comparator.comparing(Raion::getName))
                .collect(ListUtils.toImmutableList());
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    public InvocationResult updateRaioane(ImmutableList<Raion> newRaioane) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // preprocess newRaioane
        final ImmutableSet<Integer> newRaioaneIds = newRaioane.stream()
                .map(r->r.setCompany(company))
                .filter(newRaion -> newRaion.getId() != null)
                .map(Raion::getId)
                .collect(ListUtils.toImmutableSet());
        // perform the checks
        ImmutableList<Raion> dbRaioane = raioane();
        // A raion that still has products cannot be removed, and the whole update is canceled.
        if (dbRaioane.stream()
                .filter(dbRaion-> !newRaioaneIds.contains(dbRaion.getId()))
                .filter(dbRaion->!dbRaion.getProducts().isEmpty())
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UR2720")
                    .description("Raioanele care contin produse nu pot fi sterse! Prima data deconectati raionul."));
        }
        if (newRaioane.stream()
                .filter(newRaion -> !Objects.equals(newRaion.getCompany(), company))
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UR2726")
                    .description(MessageFormat.format("Compania raioanelor trebuie sa fie {0}!",
                            PresentationUtils.safeString(company, Company::displayName))));
        }
        // persist the new raioane
        newRaioane.stream()
                .filter(newRaion -> newRaion.getId() == null)
                .forEach(newRaion -> {
                    newRaion.setCompany(company);
                    em.persist(newRaion);
                });
        // update the existing
        for (Raion dbRaion: dbRaioane) {
            for (Raion newRaion: newRaioane) {
                if (newRaion.getId() != null && newRaion.getId().equals(dbRaion.getId())) {
                    // Only the name of an existing raion can change through this method.
                    dbRaion.setName(newRaion.getName());
                    break;
                }
            }
        }
        // delete removed raioane
        dbRaioane.stream()
                .filter(dbRaion -> !newRaioaneIds.contains(dbRaion.getId()))
                .forEach(em::remove);
        return InvocationResult.ok();
    }

    /**
     * Discount products are the selected company's products whose categorie is the literal
     * "DISCOUNT". These are the candidates for a reducere's discount product.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<Product> discountProducts() {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        return loadProducts(company, "p.categorie = :qCategory", q->q.setParameter("qCategory", "DISCOUNT"));
    }

    /**
     * Lists the reduceri of the selected company, sorted by their display name. The query text is
     * built with newlines only to keep it readable.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<Reducere> reduceri() {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // get reduceri
        StringBuilder qSB = new StringBuilder();
        qSB
        .append("SELECT red FROM Reducere red").append(PresentationUtils.NEWLINE)
        .append("WHERE red.company = :qCompany").append(PresentationUtils.NEWLINE);
        TypedQuery<Reducere> allQuery = em.createQuery(qSB.toString(), Reducere.class);
        allQuery.setParameter("qCompany", company);
        return allQuery.getResultStream()
                .sorted(Comparator.comparing(Reducere::displayName))
                .collect(ListUtils.toImmutableList());
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    public InvocationResult updateReduceri(ImmutableList<Reducere> newReduceri) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // preprocess newReduceri
        final ImmutableSet<Long> newReduceriIds = newReduceri.stream()
                .map(r->r.setCompany(company))
                .filter(newReducere -> newReducere.getId() != null)
                .map(Reducere::getId)
                .collect(ListUtils.toImmutableSet());
        // perform the checks
        ImmutableList<Reducere> dbReduceri = reduceri();
        // A reducere that still has products linked to it cannot be removed, and the whole update
        // is canceled.
        if (dbReduceri.stream()
                .filter(dbReducere-> !newReduceriIds.contains(dbReducere.getId()))
                .filter(dbReducere->!dbReducere.getProducts().isEmpty())
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("URe2799")
                    .description("Reducerile care contin produse nu pot fi sterse! Prima data deconectati reducerea."));
        }
        if (newReduceri.stream()
                .filter(newReducere -> !Objects.equals(newReducere.getCompany(), company))
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("URe2805")
                    .description(MessageFormat.format("Compania reducerilor trebuie sa fie {0}!",
                            PresentationUtils.safeString(company, Company::displayName))));
        }
        // Every reducere, new or existing, must name a discount product. Because of this check,
        // the null branches below never run for a discount product.
        if (newReduceri.stream()
                .filter(newReducere -> newReducere.getDiscountProduct() == null)
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("URe2838")
                    .description("Trebuie sa selectati un produs discount pentru promotii!"));
        }
        // persist the new reduceri
        newReduceri.stream()
                .filter(newReducere -> newReducere.getId() == null)
                .forEach(newReducere -> {
                    newReducere.setCompany(company);
                    if (newReducere.getGestiune() != null) {
                        // The gestiune and the discount product are replaced by the managed
                        // entities found by their ids, so persist does not receive detached
                        // references.
                        newReducere.setGestiune(em.find(Gestiune.class, newReducere.getGestiune().getId()));
                    }
                    if (newReducere.getDiscountProduct()!= null) {
                        newReducere.setDiscountProduct(em.find(Product.class, newReducere.getDiscountProduct().getId()));
                    }
                    em.persist(newReducere);
                });
        // update the existing
        for (Reducere dbReducere: dbReduceri) {
            for (Reducere newReducere: newReduceri) {
                if (newReducere.getId() != null && newReducere.getId().equals(dbReducere.getId())) {
                    // Every editable field is overwritten, including ones the caller left null. A
                    // client has to send back the full object, not just the fields it changed.
                    dbReducere.setDiscountProduct(newReducere.getDiscountProduct() == null ? null :
                            em.find(Product.class, newReducere.getDiscountProduct().getId()));
                    dbReducere.setDiscountPercentage(newReducere.getDiscountPercentage());
                    dbReducere.setDiscountAmount(newReducere.getDiscountAmount());
                    dbReducere.setCappedAdaosPercentage(newReducere.getCappedAdaosPercentage());
                    dbReducere.setUomThreshold(newReducere.getUomThreshold());
                    dbReducere.setGestiune(newReducere.getGestiune() == null ? null :
                            em.find(Gestiune.class, newReducere.getGestiune().getId()));
                    break;
                }
            }
        }
        // delete removed reduceri
        dbReduceri.stream()
                .filter(dbReducere -> !newReduceriIds.contains(dbReducere.getId()))
                .forEach(em::remove);
        return InvocationResult.ok();
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<GrupaInteres> grupeInteres() {
        // Lists the interest groups of the selected company, ordered by id.
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        TypedQuery<GrupaInteres> allQuery = em.createQuery(
                "SELECT grupaInteres FROM GrupaInteres grupaInteres WHERE grupaInteres.company = :qCompany",
                GrupaInteres.class
        );
        allQuery.setParameter("qCompany", company);
        return allQuery.getResultStream()
                .sorted(Comparator.comparing(GrupaInteres::getId))
                .collect(ListUtils.toImmutableList());
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult updateGrupeInteres(ImmutableList<GrupaInteres> newGrupeInteres) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();
        // preprocess newGrupeInteres
        final ImmutableSet<Integer> newGrupeIds = newGrupeInteres.stream()
                .map(gi->gi.setCompany(company))
                .filter(newGrupaInteres -> newGrupaInteres.getId() != null)
                .map(GrupaInteres::getId)
                .collect(ListUtils.toImmutableSet());
        // perform the checks
        ImmutableList<GrupaInteres> dbGrupe = grupeInteres();
        // Groups are guarded by their linked partners rather than by products. A group that still
        // has partners cannot be deleted.
        if (dbGrupe.stream()
                .filter(dbGrupa-> !newGrupeIds.contains(dbGrupa.getId()))
                .filter(dbGrupa->!dbGrupa.getParteneri().isEmpty())
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UGI2064")
                    .description("Grupele care contin parteneri nu pot fi sterge! Prima data deconectati grupa."));
        }
        if (newGrupeInteres.stream()
                .filter(newGrupa -> !Objects.equals(newGrupa.getCompany(), company))
                .findAny()
                .isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem
                    .code("UGI2582")
                    .description(MessageFormat.format("Compania grupelor trebuie sa fie {0}!",
                            PresentationUtils.safeString(company, Company::displayName))));
        }
        // persist the new groups
        newGrupeInteres.stream()
                .filter(newGrupa -> newGrupa.getId() == null)
                .forEach(newGrupa -> {
                    newGrupa.setCompany(company);
                    em.persist(newGrupa);
                });
        // update the existing
        for (GrupaInteres dbGrupa: dbGrupe) {
            for (GrupaInteres newGrupa: newGrupeInteres) {
                if (newGrupa.getId() != null && newGrupa.getId().equals(dbGrupa.getId())) {
                    // The name and the three percentage fields are copied onto the managed row.
                    // The transaction flushes these changes when it commits.
                    dbGrupa.setName(newGrupa.getName());
                    dbGrupa.setDiscountPercentage(newGrupa.getDiscountPercentage());
                    dbGrupa.setCappedAdaosPerc(newGrupa.getCappedAdaosPerc());
                    dbGrupa.setExtraAcumularePerc(newGrupa.getExtraAcumularePerc());
                    break;
                }
            }
        }
        // delete removed groups
        dbGrupe.stream()
                .filter(dbGrupa -> !newGrupeIds.contains(dbGrupa.getId()))
                .forEach(em::remove);
        return InvocationResult.ok();
    }

    /**
     * The query loads every company and then filters in memory to those where the user holds any
     * role. It is not limited to the selected company.
     */
    @Override
    public ImmutableList<Company> allCompanies() {
        User user = loginBean.loggedUser();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Company> cq = cb.createQuery(Company.class);
        Root<Company> rootEntry = cq.from(Company.class);
        CriteriaQuery<Company> all = cq.select(rootEntry);
        TypedQuery<Company> allQuery = em.createQuery(all);
        return allQuery.getResultStream()
                .filter(user::hasAnyRoleInCompany)
                .collect(ListUtils.toImmutableList());
    }
}
