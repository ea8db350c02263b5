/*
 * Records one user action as a row in user_schema.audit_event: an action type, a free-text
 * description, the acting user, that user's selected company, an optional gestiune and a creation
 * timestamp. The static factories build unsaved events for each kind of business object. Each
 * takes the company from user.getSelectedCompany() and the description from the object's
 * namestamp(). The modified* variants join the old and new namestamps into a single before/after
 * text. The no-argument constructor stamps the creation time, so a factory-built event carries the
 * moment it was built, not the moment it is saved, and saving is left to the caller.
 */
package ro.selretra.entities.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import ro.selretra.base.IPresentable;
import ro.selretra.base.IPresentableEnum;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.CIM;
import ro.selretra.entities.comercial.DocumentWithDiscount;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.entities.comercial.TempDocument;
import ro.selretra.util.PresentationUtils;

@Entity
@Table(schema = "user_schema", name = "audit_event")
public class AuditEvent implements Serializable, IPresentable {

    private static final long serialVersionUID = 1L;
    /**
     * These strings match the Java field names declared below, so they must be kept in step when a
     * field is renamed.
     */
    public static final String ID_FIELD = "id";
    public static final String CREATION_TIME_FIELD = "creationTime";
    public static final String DESCRIPTION_FIELD = "description";
    public static final String TYPE_FIELD = "type";
    public static final String USER_FIELD = "user";
    public static final String GESTIUNE_FIELD = "gestiune";
    public static final String COMPANY_FIELD = "company";

    /**
     * Each constant pairs a lowercase code with a Romanian display text. The code is returned by
     * getCode and namestamp, the text by getText and displayName. The type field stores the
     * constant's name(), not its code, so renaming a constant breaks rows already saved under the
     * old name.
     */
    public static enum AuditEventType implements IPresentableEnum {
        CREATE_OPERATION("create_operation", "Operatiune Creata"),
        MODIFY_OPERATION("modify_operation", "Operatiune Modificata"),
        DELETE_OPERATION("delete_operation", "Operatiune Stearsa"),
        VERIFY_OPERATION("verify_operation", "Operatiune Verificata"),
        MODIFY_OPERATION_ANTET("modify_operation_antet", "Modifica Antet"),
        CREATE_PRODUCT("create_product", "Produs Creat"),
        MODIFY_PRODUCT("modify_product", "Produs Modificat"),
        DELETE_PRODUCT("delete_product", "Produs Sters"),
        CREATE_PARTNER("create_partner", "Partener Creat"),
        MODIFY_PARTNER("modify_partner", "Partener Modificat"),
        DELETE_PARTNER("delete_partner", "Partener Sters"),
        CREATE_ACC_DOC("create_acc_doc", "AccDoc Creat"),
        MODIFY_ACC_DOC("modify_acc_doc", "AccDoc Modificat"),
        DELETE_ACC_DOC("delete_acc_doc", "AccDoc Sters"),
        SCHEDULE_ACC_DOC("schedule_acc_doc", "AccDoc Programat"),
        CREATE_DISCOUNT_DOC("create_discount_doc", "DiscountDoc Creat"),
        MODIFY_DISCOUNT_DOC("modify_discount_doc", "DiscountDoc Modificat"),
        DELETE_DISCOUNT_DOC("delete_discount_doc", "DiscountDoc Sters"),
        INCASEAZA("incaseaza", "Incasare creata"),
        INCASARE_TEMP("incasare_temp", "Incasare de catre sofer"),
        DELETE_INCASARE_TEMP("delete_incasare_temp", "Incasare sofer stearsa"),
        CREATE_CIM("create_cim", "CIM Creat"),
        MODIFY_CIM("modify_cim", "CIM Modificat"),
        EMAIL_SENT("email_sent", "Email trimis");

        private final String code;
        private final String text;

        /**
         * Both values are fixed per constant and never change after enum initialisation.
         */
        private AuditEventType(final String code, final String text) {
            this.code = code;
            this.text = text;
        }

        public String getCode() {
            return code;
        }

        public String getText() {
            return text;
        }

        /**
         * Returns the same value as getCode, so the code also serves as the constant's
         * IPresentableEnum identifier.
         */
        @Override
        public String namestamp() {
            return code;
        }

        @Override
        public String displayName() {
            return text;
        }
    }

    /**
     * The database identity column assigns the value on insert. Because the field is a primitive
     * long, an unsaved event reports 0 rather than null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    /**
     * Assigned only in the constructors and has no setter, so the timestamp cannot be changed
     * through this class's API after construction.
     */
    private final LocalDateTime creationTime;

    /**
     * Declared as a text column so long before/after descriptions from the modified* factories are
     * not cut to a varchar length.
     */
    @Column(columnDefinition = "text")
    private String description;

    /**
     * Stored as the enum constant's name, for example "MODIFY_PRODUCT", not as the lowercase code.
     */
    @Enumerated(EnumType.STRING)
    private AuditEventType type;

    /**
     * Unlike user and gestiune, no nullable flag is given here. Every factory fills company from
     * the user's selected company.
     */
    @ManyToOne
    @JoinColumn(name = "company_id")
    private Company company;

    /**
     * Marked nullable in the mapping, although every factory shown sets it from a user it first
     * dereferences.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", nullable = true)
    private User user;

    /**
     * Only the factories that take a gestiune, an Operatiune or an AccountingDocument fill this;
     * the others leave it null.
     */
    @ManyToOne
    @JoinColumn(name = "gestiune_id", nullable = true)
    private Gestiune gestiune;

    /**
     * Used both by JPA and by every factory below; it captures LocalDateTime.now() at
     * construction.
     */
    public AuditEvent() {
        this.creationTime = LocalDateTime.now();
    }

    /**
     * Accepts an explicit id and creationTime but never sets company, so an event built this way
     * has a null company until setCompany is called.
     */
    public AuditEvent(final long id, final String description, final AuditEventType type, final User user,
        final Gestiune gestiune, final LocalDateTime creationTime) {
        this.id = id;
        this.description = description;
        this.type = type;
        this.user = user;
        this.gestiune = gestiune;
        this.creationTime = creationTime;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(final Company company) {
        this.company = company;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public LocalDateTime getCreationTime() {
        return creationTime;
    }

    public User getUser() {
        return user;
    }

    public void setUser(final User user) {
        this.user = user;
    }

    public Gestiune getGestiune() {
        return gestiune;
    }

    public void setGestiune(final Gestiune gestiune) {
        this.gestiune = gestiune;
    }

    public AuditEventType getType() {
        return type;
    }

    public void setType(final AuditEventType type) {
        this.type = type;
    }

    /**
     * A null user throws NullPointerException at getSelectedCompany, as in every factory here. The
     * gestiune and description are taken exactly as passed.
     */
    public static AuditEvent from(final AuditEventType type, final User user, final Gestiune gestiune,
        final String description) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(type);
        auditEvent.setGestiune(gestiune);
        auditEvent.setUser(user);
        auditEvent.setDescription(description);

        return auditEvent;
    }

    /**
     * Both the gestiune and the description come from the operation itself, so op must be
     * non-null.
     */
    public static AuditEvent from(final AuditEventType type, final User user, final Operatiune op) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(type);
        auditEvent.setGestiune(op.getGestiune());
        auditEvent.setUser(user);
        auditEvent.setDescription(op.namestamp());

        return auditEvent;
    }

    /**
     * The gestiune comes from oldOp only. With old namestamp "A" and new "B", the description
     * reads "MODIFICAT DIN ->>> " NEWLINE "A" NEWLINE " IN ->>> " NEWLINE "B", where NEWLINE is
     * PresentationUtils.NEWLINE.
     */
    public static AuditEvent modifiedOperation(final User user, final Operatiune oldOp, final Operatiune newOp) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(AuditEventType.MODIFY_OPERATION);
        auditEvent.setGestiune(oldOp.getGestiune());
        auditEvent.setUser(user);
        auditEvent.setDescription("MODIFICAT DIN ->>> " + PresentationUtils.NEWLINE + oldOp.namestamp()
            + PresentationUtils.NEWLINE + " IN ->>> " + PresentationUtils.NEWLINE + newOp.namestamp());

        return auditEvent;
    }

    /**
     * Products carry no gestiune here, so the field stays null.
     */
    public static AuditEvent from(final AuditEventType type, final User user, final Product product) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(type);
        auditEvent.setUser(user);
        auditEvent.setDescription(product.namestamp());

        return auditEvent;
    }

    /**
     * Same before/after layout as modifiedOperation; no gestiune is set.
     */
    public static AuditEvent modifiedProduct(final User user, final Product oldProduct, final Product newProduct) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(AuditEventType.MODIFY_PRODUCT);
        auditEvent.setUser(user);
        auditEvent.setDescription("MODIFICAT DIN ->>> " + PresentationUtils.NEWLINE + oldProduct.namestamp()
            + PresentationUtils.NEWLINE + " IN ->>> " + PresentationUtils.NEWLINE + newProduct.namestamp());

        return auditEvent;
    }

    /**
     * Like the product factory, this records no gestiune.
     */
    public static AuditEvent from(final AuditEventType type, final User user, final Partner partner) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(type);
        auditEvent.setUser(user);
        auditEvent.setDescription(partner.namestamp());

        return auditEvent;
    }

    /**
     * Builds the same before/after text from the two partner namestamps and leaves gestiune null.
     */
    public static AuditEvent modifiedPartner(final User user, final Partner oldPartner, final Partner newPartner) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(AuditEventType.MODIFY_PARTNER);
        auditEvent.setUser(user);
        auditEvent.setDescription("MODIFICAT DIN ->>> " + PresentationUtils.NEWLINE + oldPartner.namestamp()
            + PresentationUtils.NEWLINE + " IN ->>> " + PresentationUtils.NEWLINE + newPartner.namestamp());

        return auditEvent;
    }

    /**
     * The gestiune is copied from the document, so doc must be non-null.
     */
    public static AuditEvent from(final AuditEventType type, final User user, final AccountingDocument doc) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(type);
        auditEvent.setUser(user);
        auditEvent.setGestiune(doc.getGestiune());
        auditEvent.setDescription(doc.namestamp());

        return auditEvent;
    }

    /**
     * The gestiune is copied from oldDoc only; a gestiune that differs on newDoc appears only
     * inside the description text.
     */
    public static AuditEvent modifiedAccDoc(final User user, final AccountingDocument oldDoc,
        final AccountingDocument newDoc) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(AuditEventType.MODIFY_ACC_DOC);
        auditEvent.setUser(user);
        auditEvent.setGestiune(oldDoc.getGestiune());
        auditEvent.setDescription("MODIFICAT DIN ->>> " + PresentationUtils.NEWLINE + oldDoc.namestamp()
            + PresentationUtils.NEWLINE + " IN ->>> " + PresentationUtils.NEWLINE + newDoc.namestamp());

        return auditEvent;
    }

    /**
     * Unlike the AccountingDocument factory, this leaves gestiune null.
     */
    public static AuditEvent from(final AuditEventType type, final User user, final DocumentWithDiscount doc) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(type);
        auditEvent.setUser(user);
        auditEvent.setDescription(doc.namestamp());

        return auditEvent;
    }

    /**
     * Uses the same before/after description layout, typed as MODIFY_DISCOUNT_DOC, with no
     * gestiune.
     */
    public static AuditEvent modifiedDiscountDoc(final User user, final DocumentWithDiscount oldDoc,
        final DocumentWithDiscount newDoc) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(AuditEventType.MODIFY_DISCOUNT_DOC);
        auditEvent.setUser(user);
        auditEvent.setDescription("MODIFICAT DIN ->>> " + PresentationUtils.NEWLINE + oldDoc.namestamp()
            + PresentationUtils.NEWLINE + " IN ->>> " + PresentationUtils.NEWLINE + newDoc.namestamp());

        return auditEvent;
    }

    /**
     * Records only the document's namestamp and leaves gestiune null.
     */
    public static AuditEvent from(final AuditEventType type, final User user, final TempDocument doc) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(type);
        auditEvent.setUser(user);
        auditEvent.setDescription(doc.namestamp());

        return auditEvent;
    }

    /**
     * Uses cim.namestamp() as the description and sets no gestiune.
     */
    public static AuditEvent from(final AuditEventType type, final User user, final CIM cim) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(type);
        auditEvent.setUser(user);
        auditEvent.setDescription(cim.namestamp());

        return auditEvent;
    }

    /**
     * Differs from the four-argument overload taking a gestiune only in leaving gestiune null; the
     * description is stored as given.
     */
    public static AuditEvent from(final AuditEventType type, final User user, final String description) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(type);
        auditEvent.setUser(user);
        auditEvent.setDescription(description);

        return auditEvent;
    }

    /**
     * Same before/after layout, typed as MODIFY_CIM, with no gestiune.
     */
    public static AuditEvent modifiedCim(final User user, final CIM oldCim, final CIM newCim) {
        final AuditEvent auditEvent = new AuditEvent();

        auditEvent.setCompany(user.getSelectedCompany());
        auditEvent.setType(AuditEventType.MODIFY_CIM);
        auditEvent.setUser(user);
        auditEvent.setDescription("MODIFICAT DIN ->>> " + PresentationUtils.NEWLINE + oldCim.namestamp()
            + PresentationUtils.NEWLINE + " IN ->>> " + PresentationUtils.NEWLINE + newCim.namestamp());

        return auditEvent;
    }

    /**
     * Returns the full toString dump, so an event's identifier includes its id, time, description,
     * type and related ids.
     */
    @Override
    public String namestamp() {
        return toString();
    }

    /**
     * Shows only the description, unlike namestamp, which returns every field.
     */
    @Override
    public String displayName() {
        return PresentationUtils.safeString(description);
    }

    /**
     * The user and gestiune are rendered by their ids through PresentationUtils.safeString, so
     * their own toString output never appears here. The company is not included.
     */
    @Override
    public String toString() {
        return "AuditEvent [id=" + id + ", creationTime=" + creationTime + ", description=" + description + ", type="
            + type + ", user=" + PresentationUtils.safeString(user, User::getId, String::valueOf) + ", gestiune="
            + PresentationUtils.safeString(gestiune, Gestiune::getId, String::valueOf) + "]";
    }
}
