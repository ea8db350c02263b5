/*
 * Contract for turning a value of type E into a result of type R.
 */
package ro.selretra.exporters;

public interface IExporter<R,E> {
    R serialize(E exportable);
}
