/*
 * Immutable key built only through from(), with all five fields fixed at construction; hashCode,
 * equals and toString all use the same five fields, so two ids built from the same values stand
 * for the same entry in a hash map or set.
 */
package ro.selretra.wrappers;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;

import ro.selretra.entities.comercial.Document;

/**
 * What identifies an imported accounting document: date, kind, number, type and RPZ flag. Used as a
 * value key, so equal when all fields are equal.
 */
public class AccDocUniqueId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LocalDate dataDoc;
	private final String doc;
	private final String nrDoc;
	private final Document.TipDoc tipDoc;
	private final boolean rpz;

	public static AccDocUniqueId from(LocalDate dataDoc, String doc, String nrDoc, Document.TipDoc tipDoc, boolean rpz) {
		return new AccDocUniqueId(dataDoc, doc, nrDoc, tipDoc, rpz);
	}

	private AccDocUniqueId(LocalDate dataDoc, String doc, String nrDoc, Document.TipDoc tipDoc, boolean rpz) {
		this.dataDoc = dataDoc;
		this.doc = doc;
		this.nrDoc = nrDoc;
		this.tipDoc = tipDoc;
		this.rpz = rpz;
	}

	public LocalDate getDataDoc() {
		return dataDoc;
	}

	public String getDoc() {
		return doc;
	}

	public String getNrDoc() {
		return nrDoc;
	}

	public Document.TipDoc getTipDoc() {
		return tipDoc;
	}

	public boolean isRpz() {
		return rpz;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal ids always land in the same
		// bucket; a null field hashes as 0 instead of throwing.
		return Objects.hash(dataDoc, doc, nrDoc, tipDoc, rpz);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Exact class match rather than instanceof, so an instance of a subclass never equals an
		// instance of this class.
		if (obj == null || getClass() != obj.getClass())
			return false;
		AccDocUniqueId other = (AccDocUniqueId) obj;
		// tipDoc is compared with ==, and the date, kind and number with Objects.equals, so two
		// nulls in the same field count as equal.
		return rpz == other.rpz && Objects.equals(dataDoc, other.dataDoc) && Objects.equals(doc, other.doc)
				&& Objects.equals(nrDoc, other.nrDoc) && tipDoc == other.tipDoc;
	}

	@Override
	public String toString() {
		return "AccDocUniqueId [dataDoc=" + dataDoc + ", doc=" + doc + ", nrDoc=" + nrDoc + ", tipDoc=" + tipDoc
				+ ", rpz=" + rpz + "]";
	}
}
