package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import ro.selretra.embeddable.ProductGestiuneMappingId;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.mappings.ProductGestiuneMapping;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.util.ListUtils;
import ro.selretra.util.PresentationUtils;
import ro.selretra.util.StringUtils;

/**
 * Management operations for the selected company's gestiuni, bank accounts, cars and products;
 * every method except allConturiBancare is limited to the "Super Administrator" role.
 */
@Stateless
@RolesAllowed({"Super Administrator"})
public class ManagerBean extends BaseCommercialBean implements ManagerBeanRemote, ManagerBeanLocal {

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult persistGestiune(String name, String importName) {
        // Every operation works on the logged user's selected company; new records are tied to it
        // and lookups are filtered by it.
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(name)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PGN491").description("Numele gestiunii este obligatoriu!"));
        }
        if (StringUtils.isEmpty(importName)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PGN492").description("Numele scurt este obligatoriu!"));
        }
        // Duplicate check ignores case and surrounding spaces and matches on either the name or
        // the short name, only inside the selected company. " Depozit " and "depozit" count as the
        // same.
        Query query = em.createQuery("SELECT g.id FROM Gestiune g WHERE (trim(lower(g.name)) = trim(lower(:qName)) OR trim(lower(g.importName)) = trim(lower(:qImportName))) AND g.company = :qCompany");
        query.setParameter("qName", name);
        query.setParameter("qImportName", importName);
        query.setParameter("qCompany", company);
        if (query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PGN499").description("Gestiunea deja exista!"));
        }

        var productsSb = new StringBuilder();
        productsSb.append("SELECT p FROM Product p").append(PresentationUtils.NEWLINE)
                .append("WHERE p.company = :qCompany").append(PresentationUtils.NEWLINE);
        // Products are loaded before the new gestiune is persisted; the list holds every product
        // of the company, so a company with many products creates as many mapping rows.
        ImmutableList<Product> allProducts = em.createQuery(productsSb.toString(), Product.class)
                .setParameter("qCompany", company)
                .getResultStream()
                .collect(ListUtils.toImmutableList())
                ;

        Gestiune gestiune = new Gestiune();
        gestiune.setCompany(company);
        gestiune.setName(name);
        gestiune.setImportName(importName);
        em.persist(gestiune);

        // Every existing product of the company gets a stock mapping to the new gestiune, so a
        // product has one row per gestiune. The id is built from gestiune.getId(), which is why
        // em.persist(gestiune) must come before this loop.
        allProducts.forEach(p -> {
            ProductGestiuneMapping stoc = new ProductGestiuneMapping();
            stoc.setProduct(p);
            stoc.setGestiune(gestiune);
            stoc.setId(new ProductGestiuneMappingId(p.getId(), gestiune.getId()));
            em.persist(stoc);
            // Keeps the in-memory product collection in step with the new mapping, so the same
            // transaction sees it without a reload.
            p.getStocuri().add(stoc);
        });

        return InvocationResult.ok(ImmutableMap.of("gestiune_key", gestiune));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult updateGestiune(int id, String name, String importName) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(name)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UGN491").description("Numele gestiunii este obligatoriu!"));
        }
        if (StringUtils.isEmpty(importName)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UGN492").description("Numele scurt este obligatoriu!"));
        }

        Gestiune gestiune = em.find(Gestiune.class, id);
        if (gestiune == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UGN791").description("Gestiunea cu id " + id + " nu a fost gasita!"));
        }
        // A record of another company is refused even when the id exists, so ids cannot be used to
        // edit other companies' data.
        if (!Objects.equals(gestiune.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UGN794").description(MessageFormat.format("Compania gestiunii este {0}, iar compania selectata {1}!", PresentationUtils.safeString(gestiune.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }
        // Unlike creation, this check looks only at the name; a short name that repeats another
        // gestiune's short name is accepted on update.
        Query query = em.createQuery("SELECT g.id FROM Gestiune g WHERE trim(lower(g.name)) = trim(lower(:qName)) AND g.company = :qCompany");
        query.setParameter("qName", name);
        query.setParameter("qCompany", company);
        // Keeping the current name with a different case, e.g. "Depozit" to "DEPOZIT", skips the
        // duplicate query, because the query would find this same gestiune.
        if (!gestiune.getName().equalsIgnoreCase(name)
                && query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UGN499").description("Gestiunea deja exista!"));
        }

        gestiune.setName(name);
        gestiune.setImportName(importName);

        return InvocationResult.ok(ImmutableMap.of("gestiune_key", gestiune));
    }

    @Override
    @RolesAllowed({"Super Administrator", "sales_agent"})
    public ImmutableList<ContBancar> allConturiBancare() {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<ContBancar> cq = cb.createQuery(ContBancar.class);
        Root<ContBancar> rootEntry = cq.from(ContBancar.class);
        CriteriaQuery<ContBancar> all = cq.select(rootEntry)
                .where(cb.equal(rootEntry.get("company"), company));
        TypedQuery<ContBancar> allQuery = em.createQuery(all);
        return allQuery.getResultStream().collect(ListUtils.toImmutableList());
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult persistContBancar(String name, String iban, String banca, String valuta) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(name)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PCB713").description("Numele contului este obligatoriu!"));
        }
        if (StringUtils.isEmpty(iban)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PCB716").description("IBAN-ul este obligatoriu!"));
        }
        // A new account is refused if either its name or its IBAN already exists in the company,
        // compared without case and surrounding spaces.
        Query query = em.createQuery("SELECT g.id FROM ContBancar g WHERE (trim(lower(g.name)) = trim(lower(:qName)) OR trim(lower(g.iban)) = trim(lower(:qIban))) AND g.company = :qCompany");
        query.setParameter("qName", name);
        query.setParameter("qIban", iban);
        query.setParameter("qCompany", company);
        if (query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PCB723").description("Contul deja exista!"));
        }

        ContBancar contBancar = new ContBancar();
        contBancar.setCompany(company);
        contBancar.setName(name);
        contBancar.setIban(iban);
        contBancar.setBanca(banca);
        contBancar.setValuta(valuta);
        em.persist(contBancar);

        return InvocationResult.ok(ImmutableMap.of("cont_bancar_key", contBancar));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult updateContBancar(int id, String name, String iban, String banca, String valuta) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(name)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UCB740").description("Numele contului este obligatoriu!"));
        }
        if (StringUtils.isEmpty(iban)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UCB743").description("IBAN-ul este obligatoriu!"));
        }

        ContBancar contBancar = em.find(ContBancar.class, id);
        if (contBancar == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UCB872").description("Contul bancar cu id " + id + " nu a fost gasit!"));
        }
        if (!Objects.equals(contBancar.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UCB875").description(MessageFormat.format("Compania contului bancar este {0}, iar compania selectata {1}!", PresentationUtils.safeString(contBancar.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }
        // On update only the IBAN must stay unique; a repeated account name is accepted.
        Query query = em.createQuery("SELECT g.id FROM ContBancar g WHERE trim(lower(g.iban)) = trim(lower(:qIban)) AND g.company = :qCompany");
        query.setParameter("qIban", iban);
        query.setParameter("qCompany", company);
        // An unchanged IBAN, differing at most in case, skips the query so the account does not
        // collide with itself.
        if (!contBancar.getIban().equalsIgnoreCase(iban)
                && query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UCB750").description("IBAN-ul deja exista!"));
        }

        contBancar.setName(name);
        contBancar.setIban(iban);
        contBancar.setBanca(banca);
        contBancar.setValuta(valuta);

        return InvocationResult.ok(ImmutableMap.of("cont_bancar_key", contBancar));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult persistMasina(String nr, String marca, String culoare, int gestiuneId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(nr)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PM538").description("Numarul de inmatriculare este obligatoriu!"));
        }
        // Registration numbers are unique per company, compared without case and surrounding
        // spaces.
        Query query = em.createQuery("SELECT m.id FROM Masina m WHERE trim(lower(m.nr)) = trim(lower(:qNr)) AND m.company = :qCompany");
        query.setParameter("qNr", nr);
        query.setParameter("qCompany", company);
        if (query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PM539").description("Masina deja exista!"));
        }

        Gestiune gestiune = em.find(Gestiune.class, gestiuneId);
        // A gestiune id that finds nothing leaves the car without a gestiune; a gestiune of
        // another company is refused.
        if (gestiune != null && !Objects.equals(gestiune.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PM541").description(MessageFormat.format("Compania gestiunii este {0}, iar compania selectata {1}!", PresentationUtils.safeString(gestiune.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }
        Masina masina = new Masina();
        masina.setCompany(company);
        masina.setNr(nr);
        masina.setMarca(marca);
        masina.setCuloare(culoare);
        masina.setGestiune(gestiune);
        em.persist(masina);

        return InvocationResult.ok(ImmutableMap.of("masina_key", masina));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult updateMasina(long masinaId, String nr, String marca, String culoare, int gestiuneId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        if (StringUtils.isEmpty(nr)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UM560").description("Numarul de inmatriculare este obligatoriu!"));
        }

        Masina dbMasina = em.find(Masina.class, masinaId);
        if (dbMasina == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UM933").description("Masina cu id " + masinaId + " nu a fost gasita!"));
        }
        if (!Objects.equals(dbMasina.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UM936").description(MessageFormat.format("Compania masinii este {0}, iar compania selectata {1}!", PresentationUtils.safeString(dbMasina.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }

        Query query = em.createQuery("SELECT m.id FROM Masina m WHERE trim(lower(m.nr)) = trim(lower(:qNr)) AND m.company = :qCompany");
        query.setParameter("qNr", nr);
        query.setParameter("qCompany", company);
        // Same self-match guard as for gestiuni: an unchanged number, differing at most in case,
        // skips the duplicate query.
        if (!dbMasina.getNr().equalsIgnoreCase(nr)
                && query.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UM561").description("Masina deja exista!"));
        }

        // Here the gestiune is dereferenced directly, so the id must point to an existing
        // gestiune.
        Gestiune gestiune = em.find(Gestiune.class, gestiuneId);
        if (!Objects.equals(gestiune.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("UM949").description(MessageFormat.format("Compania gestiunii este {0}, iar compania selectata {1}!", PresentationUtils.safeString(gestiune.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }

        dbMasina.setNr(nr);
        dbMasina.setMarca(marca);
        dbMasina.setCuloare(culoare);
        dbMasina.setGestiune(gestiune);
        return InvocationResult.ok(ImmutableMap.of("masina_key", dbMasina));
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult deleteMasina(long masinaId) {
        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        // The car is dereferenced directly, so masinaId must point to an existing car.
        Masina dbMasina = em.find(Masina.class, masinaId);
        if (!Objects.equals(dbMasina.getCompany(), company)) {
            return InvocationResult.canceled(InvocationResult.Problem.code("DM968").description(MessageFormat.format("Compania masinii este {0}, iar compania selectata {1}!", PresentationUtils.safeString(dbMasina.getCompany(), Company::displayName), PresentationUtils.safeString(company, Company::displayName))));
        }
        // A car with drivers or planned documents is not deleted; the user must clear those first.
        if (!dbMasina.getDrivers().isEmpty()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("DM583").description("Stergeti prima data soferii acestei masini!"));
        }
        if (!dbMasina.getAccDocs().isEmpty()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("DM584").description("Nu puteti sterge masina deoarece are curse planificate!"));
        }
        // Removes the car from its gestiune's collection before removal so the in-memory parent no
        // longer lists it. This assumes the car has a gestiune.
        dbMasina.getGestiune().getMasini().remove(dbMasina);
        dbMasina.setGestiune(null);
        em.remove(dbMasina);

        return InvocationResult.ok();
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public InvocationResult persistProduct(Product product) {
        // Category, code, name, unit and price are required, checked in this order, before any
        // database access.
        if (StringUtils.isEmpty(product.getCategorie())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP286").description("Adaugati o categorie la produs!"));
        }
        if (StringUtils.isEmpty(product.getBarcode())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP289").description("Adaugati un cod la produs!"));
        }
        if (StringUtils.isEmpty(product.getName())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP290").description("Adaugati o denumire la produs!"));
        }
        if (StringUtils.isEmpty(product.getUom())) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP291").description("Adaugati UM la produs!"));
        }
        if (product.getPricePerUom() == null) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP292").description("Introduceti pretul produsului!"));
        }

        User user = loginBean.loggedUser();
        Company company = user.getSelectedCompany();

        // Uniqueness of the barcode within the company is checked through the named query
        // "Product.getByBarcode".
        TypedQuery<Product> productQuery = em.createNamedQuery(Product.class.getSimpleName() + ".getByBarcode", Product.class);
        productQuery.setParameter("qBarcode", product.getBarcode());
        productQuery.setParameter("qCompany", company);

        if (productQuery.getResultStream().findAny().isPresent()) {
            return InvocationResult.canceled(InvocationResult.Problem.code("PP293").description("In baza de date exista deja un produs cu codul de bare: " + product.getBarcode()));
        }

        // Gestiuni are fetched before the product is persisted; the product then receives one
        // stock mapping for each gestiune, mirroring persistGestiune.
        List<Gestiune> allGestiuni = allGestiuni();
        product.setCompany(company);
        em.persist(product);

        allGestiuni.forEach(gest -> {
            ProductGestiuneMapping stoc = new ProductGestiuneMapping();
            stoc.setProduct(product);
            stoc.setGestiune(gest);
            // product.getId() is read after em.persist(product), so the id must be available at
            // that point for the composite key.
            stoc.setId(new ProductGestiuneMappingId(product.getId(), gest.getId()));
            em.persist(stoc);
            product.getStocuri().add(stoc);
        });

        // Creation is audited with the current user; gestiuni, accounts and cars record no audit
        // event here.
        persistAuditEvent(AuditEvent.from(AuditEvent.AuditEventType.CREATE_PRODUCT, user, product));

        return InvocationResult.ok(ImmutableMap.of("product_key", product));
    }

}
