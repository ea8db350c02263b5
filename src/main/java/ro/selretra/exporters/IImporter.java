package ro.selretra.exporters;

/**
 * Builds an object of type R from an input of type I.
 */
public interface IImporter<R,I> {
    R deserialize(I importable);
}
