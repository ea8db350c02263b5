/*
 * Contract for deriving an Address from a value of type T.
 */
package ro.selretra.base;

import ro.selretra.embeddable.Address;

public interface IAddressExtractor<T> {
    Address extract(T t);
}
