package ro.selretra.entities.comercial;

import jakarta.persistence.Entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;

/**
 * A driver's provisional collection. Its name holds the id of the document it was taken against
 * until the real collection is made, when the name becomes "inc_created_flag".
 */
@Entity
public class TempDocument extends Document {

    private static final long serialVersionUID = 1L;

    /**
     * Written into the name column once the collection exists, replacing the document id kept
     * there.
     */
    private static final String INC_CREATED_FLAG = "inc_created_flag";

    public TempDocument() {
    }

    /**
     * JPQL constructor expression with the ten Document arguments.
     */
    public TempDocument(final Company company, final Long id, final Partner partner, final String name,
        final TipDoc tipDoc, final BigDecimal total, final BigDecimal totalTva, final LocalDate scadenta,
        final LocalDateTime dataDoc, final User operator) {
        // Arguments are passed in Document's own order, which the JPQL select list has to follow.
        super(company, id, partner, name, tipDoc, total, totalTva, scadenta, dataDoc, operator);
    }

    /**
     * True once the real collection was created from this document (incaseazaDocsOrPartner marks
     * it by setting the name to the flag).
     */
    public boolean incasareCreata() {
        // Constant first, so a null name gives false.
        return INC_CREATED_FLAG.equals(getName());
    }
}
