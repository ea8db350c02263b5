package ro.selretra.entities.comercial;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.stream.Stream;

import ro.selretra.base.IPresentable;
import ro.selretra.embeddable.Verificat;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;
import ro.selretra.util.ExcludeGson;
import ro.selretra.util.PresentationUtils;

/**
 * One line of an accounting document. The sign of a line lives in its quantity: prices stay
 * positive and values follow the quantity. Amounts are money, rounded to 2 decimals.
 */
@Entity
@NamedQuery(name = "Operatiune.getFromUntil", query = """
    SELECT op FROM Operatiune op JOIN op.accDoc accDoc JOIN accDoc.partner partner
    WHERE op.company = :qCompany AND op.gestiune = :qGestiune AND op.tipOp = :qTipOp
    AND op.valoareAchizitieFaraTVA IS NOT NULL AND op.valoareAchizitieTVA IS NOT NULL
    AND EXTRACT(DATE FROM accDoc.dataDoc) BETWEEN :qFrom AND :qUntil""")
public class Operatiune implements Serializable, IPresentable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by constant name; toString must stay the constant name (native SQL binds it).
     */
    public static enum TipOp {
        /**
         * Renaming a constant orphans stored rows that hold the old name, and
         * Operatiune.getFromUntil binds qTipOp against these names.
         */
        INTRARE, IESIRE
    }

    /**
     * How a sale takes stock from the other gestiune: not at all, only the part the own gestiune
     * lacks, or the whole quantity.
     */
    public static enum TransferType {
        NU_TRANSFERA, TRANSFERA_DIFERENTA, TRANSFERA_TOT;

        /**
         * Both transfer types move stock; they differ only in how much is moved.
         */
        public boolean shouldTransfer() {
            return this != NU_TRANSFERA;
        }
    }

    /**
     * A customer review, stored as a notification line whose barcode and name are the review's.
     */
    public static enum Recenzie {
        SMILEY("RECENZIE_SMILEY", "Recenzie: multumit"),
        NEUTRU("RECENZIE_NEUTRU", "Recenzie: neutru"),
        SAD("RECENZIE_SAD", "Recenzie: nemultumit");

        private final String barcode;
        private final String name;

        private Recenzie(final String barcode, final String name) {
            this.barcode = barcode;
            this.name = name;
        }

        public String getBarcode() {
            return barcode;
        }

        public String getName() {
            return name;
        }

        /**
         * The review a notification line records, by its barcode; throws for any other line.
         */
        public static Recenzie from(final Operatiune op) {
            // A null op throws NullPointerException; a line with a null barcode matches no review
            // and gets the IllegalArgumentException.
            return Stream.of(values())
                .filter(recenzie -> recenzie.barcode.equals(op.getBarcode()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Operatiunea nu este o recenzie: " + op.getBarcode()));
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "company_id")
    private Company company;

    @ManyToOne
    @JoinColumn(name = "gestiune_id")
    private Gestiune gestiune;

    /**
     * Nullable: lines are often persisted before they are attached to a document.
     */
    @ExcludeGson
    @ManyToOne
    @JoinColumn(name = "accounting_doc_id")
    private AccountingDocument accDoc;

    @Enumerated(EnumType.STRING)
    private TipOp tipOp;

    private String barcode;

    private String name;

    private String uom;

    private String categorie;

    private boolean rpz;

    /**
     * Four decimals, e.g. 1.2500 KG, while the computed values are kept at two.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal cantitate;

    @Column(precision = 19, scale = 4)
    private BigDecimal pretUnitarAchizitieFaraTVA;

    /**
     * Operatiune.getFromUntil skips lines whose purchase net or VAT is null, and its inner joins
     * drop lines that have no document, or whose document has no partner.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal valoareAchizitieFaraTVA;

    @Column(precision = 19, scale = 4)
    private BigDecimal valoareAchizitieTVA;

    @Column(precision = 19, scale = 4)
    private BigDecimal pretVanzareUnitarCuTVA;

    @Column(precision = 19, scale = 4)
    private BigDecimal valoareVanzareFaraTVA;

    @Column(precision = 19, scale = 4)
    private BigDecimal valoareVanzareTVA;

    @ManyToOne
    @JoinColumn(name = "operator_id")
    private User operator;

    /**
     * Stamped at construction; most creation paths never set it, yet stock and review queries
     * filter on it.
     */
    private LocalDateTime dataOp = LocalDateTime.now();

    private Integer idx;

    /**
     * Owner and child each have their own column: several lines may name the same owner (a
     * transfer and a discount line), and code sets either side alone. Lazy, so loading a line does
     * not load the whole chain, each link with its own eager graph, in one query.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "childop_id")
    private Operatiune childOp;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ownerop_id")
    private Operatiune ownerOp;

    @Embedded
    private Verificat verificat;

    private boolean shouldVerify;

    /**
     * A plain string, so nothing ties it to a CasaDepartment row.
     */
    private String department;

    private String cotaTva;

    private String uiCategory;

    /**
     * Legacy supplier name, only read by ImportBean.importPartnersFromOperations.
     */
    private String partener;

    /**
     * Required by JPA; dataOp still receives its construction stamp here.
     */
    public Operatiune() {
    }

    /**
     * JPQL constructor expression (ManagerBean.filteredOperations).
     */
    public Operatiune(final Company company, final Long id, final Gestiune gestiune, final AccountingDocument accDoc,
        final TipOp tipOp, final String barcode, final String name, final String uom, final String categorie,
        final boolean rpz, final BigDecimal cantitate, final BigDecimal pretUnitarAchizitieFaraTVA,
        final BigDecimal valoareAchizitieFaraTVA, final BigDecimal valoareAchizitieTVA,
        final BigDecimal pretVanzareUnitarCuTVA, final BigDecimal valoareVanzareFaraTVA,
        final BigDecimal valoareVanzareTVA, final User operator, final LocalDateTime dataOp, final Integer idx,
        final Operatiune childOp, final Operatiune ownerOp, final Verificat verificat, final boolean shouldVerify) {
        this.company = company;
        this.id = id;
        this.gestiune = gestiune;
        this.accDoc = accDoc;
        this.tipOp = tipOp;
        this.barcode = barcode;
        this.name = name;
        this.uom = uom;
        this.categorie = categorie;
        this.rpz = rpz;
        this.cantitate = cantitate;
        this.pretUnitarAchizitieFaraTVA = pretUnitarAchizitieFaraTVA;
        this.valoareAchizitieFaraTVA = valoareAchizitieFaraTVA;
        this.valoareAchizitieTVA = valoareAchizitieTVA;
        this.pretVanzareUnitarCuTVA = pretVanzareUnitarCuTVA;
        this.valoareVanzareFaraTVA = valoareVanzareFaraTVA;
        this.valoareVanzareTVA = valoareVanzareTVA;
        this.operator = operator;
        // Replaces the construction stamp, null included, so rows read through the constructor
        // keep their stored time.
        this.dataOp = dataOp;
        this.idx = idx;
        this.childOp = childOp;
        this.ownerOp = ownerOp;
        this.verificat = verificat;
        this.shouldVerify = shouldVerify;
    }

    /**
     * JPQL constructor expression without childOp and ownerOp (fillAccDocsWithOperations).
     */
    public Operatiune(final Company company, final Long id, final Gestiune gestiune, final AccountingDocument accDoc,
        final TipOp tipOp, final String barcode, final String name, final String uom, final String categorie,
        final boolean rpz, final BigDecimal cantitate, final BigDecimal pretUnitarAchizitieFaraTVA,
        final BigDecimal valoareAchizitieFaraTVA, final BigDecimal valoareAchizitieTVA,
        final BigDecimal pretVanzareUnitarCuTVA, final BigDecimal valoareVanzareFaraTVA,
        final BigDecimal valoareVanzareTVA, final User operator, final LocalDateTime dataOp, final Integer idx,
        final Verificat verificat, final boolean shouldVerify) {
        // Lines built this way have a null owner and child even when the row links them, so the
        // chain cannot be walked from them.
        this(company, id, gestiune, accDoc, tipOp, barcode, name, uom, categorie, rpz, cantitate,
            pretUnitarAchizitieFaraTVA, valoareAchizitieFaraTVA, valoareAchizitieTVA, pretVanzareUnitarCuTVA,
            valoareVanzareFaraTVA, valoareVanzareTVA, operator, dataOp, idx, null, null, verificat, shouldVerify);
    }

    /**
     * 1 + the VAT rate, the number a gross amount is divided by to drop its VAT; a rate of 0 gives
     * 1.
     */
    public static BigDecimal tvaExtractDivisor(final BigDecimal tvaPercent) {
        // For example, 0.19 gives 1.19 and a null rate gives 1.
        return BigDecimal.ONE.add(nz(tvaPercent));
    }

    /**
     * Recomputes the four values from the quantity and the two unit prices: purchase net = quantity
     * × unit purchase price, purchase VAT = net × rate; sale gross = quantity × unit sale price
     * (VAT included), split into net = gross / divisor and VAT = gross − net. A missing price counts
     * as 0.
     */
    public static void updateAmounts(final Operatiune op, final BigDecimal tvaPercent, final BigDecimal tvaExtractDivisor) {
        // Example: quantity 3, purchase price 2.50, rate 0.19, sale price 11.90, divisor 1.19 give
        // purchase net 7.50, purchase VAT 1.425 rounded to 1.43, sale gross 35.70, sale net 30.00
        // and sale VAT 5.70.
        final BigDecimal cantitate = nz(op.cantitate);
        // The net is rounded before VAT is taken from it, so the purchase VAT rests on the
        // 2-decimal net.
        final BigDecimal achizitieFaraTva = money(cantitate.multiply(nz(op.pretUnitarAchizitieFaraTVA)));
        op.valoareAchizitieFaraTVA = achizitieFaraTva;
        // Purchase VAT uses tvaPercent while the sale split uses tvaExtractDivisor. Nothing ties
        // the two, so callers pass tvaExtractDivisor(tvaPercent) to keep both at one rate.
        op.valoareAchizitieTVA = money(achizitieFaraTva.multiply(nz(tvaPercent)));
        final BigDecimal vanzareCuTva = money(cantitate.multiply(nz(op.pretVanzareUnitarCuTVA)));
        // A null divisor counts as 1, which leaves the whole gross as net; a zero divisor makes
        // BigDecimal.divide throw ArithmeticException.
        final BigDecimal vanzareFaraTva = vanzareCuTva.divide(
            tvaExtractDivisor == null ? BigDecimal.ONE : tvaExtractDivisor, 2, RoundingMode.HALF_UP);
        op.valoareVanzareFaraTVA = vanzareFaraTva;
        // VAT is the remainder, so net + VAT equals gross to the cent. Quantity -1 and price 10 at
        // 1.19 give gross -10.00, net -8.40 and VAT -1.60.
        op.valoareVanzareTVA = vanzareCuTva.subtract(vanzareFaraTva);
    }

    /**
     * Sets the quantity and the prices from the product: purchase at its last buying price, sale at
     * unitSalePriceOrNull, or the product's price when that is null; then the values.
     */
    public static void fillAmounts(final Operatiune op, final BigDecimal cantitate, final BigDecimal unitSalePriceOrNull,
        final Product product, final BigDecimal tvaPercent, final BigDecimal tvaExtractDivisor) {
        op.cantitate = cantitate;
        // A null product throws NullPointerException; a null last buying price counts as 0 in the
        // values.
        op.pretUnitarAchizitieFaraTVA = product.getLastBuyingPriceNoTva();
        // An explicit price of 0 is kept; only null falls back to the product's price.
        op.pretVanzareUnitarCuTVA = unitSalePriceOrNull != null ? unitSalePriceOrNull : product.getPricePerUom();
        updateAmounts(op, tvaPercent, tvaExtractDivisor);
    }

    /**
     * A DISCOUNT sale line that lowers its document by discountAmount (a negative amount raises
     * it).
     */
    public static Operatiune createDiscOp(final User user, final Gestiune gestiune, final TipOp tipOp,
        final BigDecimal discountAmount, final BigDecimal tvaPercent, final BigDecimal tvaExtractDivisor) {
        // Negated here: a discount of 5 becomes quantity -1 and price 5, so a gross of -5.00. A
        // null amount throws NullPointerException.
        return discountLine(user, gestiune, tipOp, "DISC", discountAmount.negate(), tvaPercent, tvaExtractDivisor);
    }

    /**
     * A DISCOUNT line with the given code whose value is amount itself, sign included.
     */
    public static Operatiune createDiscOp_RealValue(final User user, final Gestiune gestiune, final TipOp tipOp,
        final String code, final BigDecimal amount, final BigDecimal tvaPercent, final BigDecimal tvaExtractDivisor) {
        return discountLine(user, gestiune, tipOp, code, amount, tvaPercent, tvaExtractDivisor);
    }

    /**
     * One outgoing MAT line worth amount, named overrideName, else after the MAT product.
     */
    public static Operatiune createMatOp(final User user, final Gestiune gestiune, final BigDecimal amount,
        final BigDecimal tvaPercent, final BigDecimal tvaExtractDivisor, final Optional<Product> matProduct,
        final Optional<String> overrideName) {
        final Operatiune op = newLine(user, gestiune, TipOp.IESIRE, "MAT",
            overrideName.filter(name -> !name.isBlank()).orElseGet(() -> matProduct.map(Product::getName).orElse("MATERIALE")));
        op.uom = matProduct.map(Product::getUom).orElse("BUC");
        // With no product, categorie stays null, unlike on discount and salary lines.
        op.categorie = matProduct.map(Product::getCategorie).orElse(null);
        // A null amount throws NullPointerException in setSignedValue.
        setSignedValue(op, amount);
        updateAmounts(op, tvaPercent, tvaExtractDivisor);
        return op;
    }

    /**
     * An INTRARE salary line (categorie SALARII, no VAT) valued cantitate × value at purchase
     * price; quantity 0 records an amount without adding it.
     */
    public static Operatiune createSalarLine(final User user, final Gestiune gestiune, final String name,
        final BigDecimal cantitate, final BigDecimal value) {
        // Example: quantity 2 and value 1500 give purchase net 3000.00, purchase VAT 0.00 and sale
        // values of 0.00. A null quantity counts as 0.
        final Operatiune op = newLine(user, gestiune, TipOp.INTRARE, "SALAR", name);
        op.uom = "BUC";
        op.categorie = "SALARII";
        op.cantitate = cantitate;
        op.pretUnitarAchizitieFaraTVA = value;
        // The sale price is zero, so getTotal of a salary line is 0; its value sits only on the
        // purchase side.
        op.pretVanzareUnitarCuTVA = BigDecimal.ZERO;
        // Rate 0 and divisor 1 keep VAT out of the line.
        updateAmounts(op, BigDecimal.ZERO, BigDecimal.ONE);
        return op;
    }

    private static Operatiune discountLine(final User user, final Gestiune gestiune, final TipOp tipOp,
        final String barcode, final BigDecimal value, final BigDecimal tvaPercent, final BigDecimal tvaExtractDivisor) {
        final Operatiune op = newLine(user, gestiune, tipOp, barcode, "DISCOUNT");
        op.uom = "-";
        op.categorie = "DISCOUNT";
        setSignedValue(op, value);
        updateAmounts(op, tvaPercent, tvaExtractDivisor);
        return op;
    }

    /**
     * Quantity ±1 carries the sign and the price is the absolute amount, as on hand-built
     * discount lines.
     */
    private static void setSignedValue(final Operatiune op, final BigDecimal value) {
        // Zero counts as positive, giving quantity 1 and price 0. For example, -5 gives quantity
        // -1 and price 5.
        op.cantitate = value.signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        op.pretVanzareUnitarCuTVA = value.abs();
    }

    /**
     * Factory lines are unpersisted and have no document; they belong to the user's selected
     * company and to the user as operator.
     */
    private static Operatiune newLine(final User user, final Gestiune gestiune, final TipOp tipOp, final String barcode,
        final String name) {
        final Operatiune op = new Operatiune();
        op.company = user.getSelectedCompany();
        op.operator = user;
        op.gestiune = gestiune;
        op.tipOp = tipOp;
        op.barcode = barcode;
        op.name = name;
        return op;
    }

    /**
     * Value of the line VAT included, at sale value: net + VAT, missing parts as 0.
     */
    public BigDecimal getTotal() {
        // Purchase values are ignored, so a salary line totals 0. For example, net 30.00 and VAT
        // 5.70 give 35.70.
        return nz(valoareVanzareFaraTVA).add(nz(valoareVanzareTVA));
    }

    /**
     * In-memory twin of the unverified-operations query: verified once stamped with a time and
     * with no quantity or the line's own quantity.
     */
    public boolean isVerified() {
        // compareTo ignores scale, so 2 and 2.0000 match; a verified quantity set against a null
        // line quantity counts as unverified.
        return verificat != null && verificat.getVerificatDateTime() != null
            && (verificat.getVerificatCantitate() == null
                || cantitate != null && verificat.getVerificatCantitate().compareTo(cantitate) == 0);
    }

    /**
     * An unpersisted copy of this line, with no id, document, links or verification, dated now.
     */
    public Operatiune duplicate() {
        final Operatiune copy = new Operatiune(company, null, gestiune, null, tipOp, barcode, name, uom, categorie, rpz,
            cantitate, pretUnitarAchizitieFaraTVA, valoareAchizitieFaraTVA, valoareAchizitieTVA, pretVanzareUnitarCuTVA,
            valoareVanzareFaraTVA, valoareVanzareTVA, operator, LocalDateTime.now(), idx, null, null, null, shouldVerify);
        // These three are not constructor arguments, so each one is copied here; a new field left
        // out of this list is lost on duplicate.
        copy.department = department;
        copy.cotaTva = cotaTva;
        copy.uiCategory = uiCategory;
        return copy;
    }

    /**
     * UN/ECE Recommendation 20 unit code for e-Factura; pieces (H87) when the unit is not known.
     */
    public String getUom_International() {
        // The unit is trimmed and upper-cased first, so " kg" gives KGM, while null and blank fall
        // to H87.
        return switch (uom == null ? "" : uom.trim().toUpperCase()) {
            case "KG" -> "KGM";
            case "G", "GR" -> "GRM";
            case "L", "LITRU" -> "LTR";
            case "ML" -> "MLT";
            case "M", "METRU" -> "MTR";
            case "M2", "MP" -> "MTK";
            case "M3", "MC" -> "MTQ";
            case "ORA" -> "HUR";
            case "SET" -> "SET";
            default -> "H87";
        };
    }

    private static BigDecimal nz(final BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal money(final BigDecimal value) {
        // HALF_UP rounds halves away from zero: 1.425 becomes 1.43 and -1.425 becomes -1.43.
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    public Long getId() {
        return id;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(final Company company) {
        this.company = company;
    }

    public Gestiune getGestiune() {
        return gestiune;
    }

    public void setGestiune(final Gestiune gestiune) {
        this.gestiune = gestiune;
    }

    public AccountingDocument getAccDoc() {
        return accDoc;
    }

    /**
     * Fluent, so lines can be moved to a document inside a stream map.
     */
    public Operatiune setAccDoc(final AccountingDocument accDoc) {
        this.accDoc = accDoc;
        return this;
    }

    public TipOp getTipOp() {
        return tipOp;
    }

    public void setTipOp(final TipOp tipOp) {
        this.tipOp = tipOp;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(final String barcode) {
        this.barcode = barcode;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(final String uom) {
        this.uom = uom;
    }

    public String getCategorie() {
        return categorie;
    }

    public void setCategorie(final String categorie) {
        this.categorie = categorie;
    }

    public boolean isRpz() {
        return rpz;
    }

    public void setRpz(final boolean rpz) {
        this.rpz = rpz;
    }

    public BigDecimal getCantitate() {
        return cantitate;
    }

    public void setCantitate(final BigDecimal cantitate) {
        this.cantitate = cantitate;
    }

    public BigDecimal getPretUnitarAchizitieFaraTVA() {
        return pretUnitarAchizitieFaraTVA;
    }

    public void setPretUnitarAchizitieFaraTVA(final BigDecimal pretUnitarAchizitieFaraTVA) {
        this.pretUnitarAchizitieFaraTVA = pretUnitarAchizitieFaraTVA;
    }

    public BigDecimal getValoareAchizitieFaraTVA() {
        return valoareAchizitieFaraTVA;
    }

    public void setValoareAchizitieFaraTVA(final BigDecimal valoareAchizitieFaraTVA) {
        this.valoareAchizitieFaraTVA = valoareAchizitieFaraTVA;
    }

    public BigDecimal getValoareAchizitieTVA() {
        return valoareAchizitieTVA;
    }

    public void setValoareAchizitieTVA(final BigDecimal valoareAchizitieTVA) {
        this.valoareAchizitieTVA = valoareAchizitieTVA;
    }

    public BigDecimal getPretVanzareUnitarCuTVA() {
        return pretVanzareUnitarCuTVA;
    }

    public void setPretVanzareUnitarCuTVA(final BigDecimal pretVanzareUnitarCuTVA) {
        this.pretVanzareUnitarCuTVA = pretVanzareUnitarCuTVA;
    }

    public BigDecimal getValoareVanzareFaraTVA() {
        return valoareVanzareFaraTVA;
    }

    public void setValoareVanzareFaraTVA(final BigDecimal valoareVanzareFaraTVA) {
        this.valoareVanzareFaraTVA = valoareVanzareFaraTVA;
    }

    public BigDecimal getValoareVanzareTVA() {
        return valoareVanzareTVA;
    }

    public void setValoareVanzareTVA(final BigDecimal valoareVanzareTVA) {
        this.valoareVanzareTVA = valoareVanzareTVA;
    }

    public User getOperator() {
        return operator;
    }

    public void setOperator(final User operator) {
        this.operator = operator;
    }

    public LocalDateTime getDataOp() {
        return dataOp;
    }

    public void setDataOp(final LocalDateTime dataOp) {
        this.dataOp = dataOp;
    }

    public Operatiune getChildOp() {
        return childOp;
    }

    public void setChildOp(final Operatiune childOp) {
        this.childOp = childOp;
    }

    public Operatiune getOwnerOp() {
        return ownerOp;
    }

    public void setOwnerOp(final Operatiune ownerOp) {
        this.ownerOp = ownerOp;
    }

    public Verificat getVerificat() {
        return verificat;
    }

    public void setVerificat(final Verificat verificat) {
        this.verificat = verificat;
    }

    public boolean isShouldVerify() {
        return shouldVerify;
    }

    public void setShouldVerify(final boolean shouldVerify) {
        this.shouldVerify = shouldVerify;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(final String department) {
        this.department = department;
    }

    public String getCotaTva() {
        return cotaTva;
    }

    public void setCotaTva(final String cotaTva) {
        this.cotaTva = cotaTva;
    }

    public String getUiCategory() {
        return uiCategory;
    }

    public void setUiCategory(final String uiCategory) {
        this.uiCategory = uiCategory;
    }

    @Override
    public String namestamp() {
        // The full toString, with related entities printed by id.
        return toString();
    }

    /**
     * For example "CAFEA 2 BUC"; never null.
     */
    @Override
    public String displayName() {
        // stripTrailingZeros alone turns 10.0000 into 1E+1; toPlainString prints it as 10.
        return (PresentationUtils.safeString(name) + " " + (cantitate == null ? "" : cantitate.stripTrailingZeros().toPlainString())
            + " " + PresentationUtils.safeString(uom)).trim();
    }

    /**
     * Equal when both carry the same id; an unsaved line equals only itself.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof Operatiune other && getId() != null && getId().equals(other.getId());
    }

    /**
     * Constant, because lines are added to a document's set before persist assigns their id.
     */
    @Override
    public int hashCode() {
        // All lines share one bucket, so lookups in large hash sets scan every entry.
        return Operatiune.class.getName().hashCode();
    }

    @Override
    public String toString() {
        // Related entities are printed by id only, so printing never walks the owner/child chain.
        return "Operatiune [id=" + id + ", tipOp=" + tipOp + ", barcode=" + barcode + ", name=" + name + ", uom=" + uom
            + ", categorie=" + categorie + ", rpz=" + rpz + ", cantitate=" + cantitate + ", pretUnitarAchizitieFaraTVA="
            + pretUnitarAchizitieFaraTVA + ", valoareAchizitieFaraTVA=" + valoareAchizitieFaraTVA
            + ", valoareAchizitieTVA=" + valoareAchizitieTVA + ", pretVanzareUnitarCuTVA=" + pretVanzareUnitarCuTVA
            + ", valoareVanzareFaraTVA=" + valoareVanzareFaraTVA + ", valoareVanzareTVA=" + valoareVanzareTVA
            + ", dataOp=" + dataOp + ", shouldVerify=" + shouldVerify + ", verificat=" + verificat + ", accDoc="
            + PresentationUtils.safeString(accDoc, AccountingDocument::getId, String::valueOf) + ", gestiune="
            + PresentationUtils.safeString(gestiune, Gestiune::getId, String::valueOf) + ", operator="
            + PresentationUtils.safeString(operator, User::getId, String::valueOf) + ", ownerOp="
            + PresentationUtils.safeString(ownerOp, Operatiune::getId, String::valueOf) + ", childOp="
            + PresentationUtils.safeString(childOp, Operatiune::getId, String::valueOf) + "]";
    }
}
