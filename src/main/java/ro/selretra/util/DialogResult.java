/*
 * Two possible outcomes of a dialog-style choice: OK or CANCEL.
 */
package ro.selretra.util;

public enum DialogResult {
      OK, CANCEL
}
