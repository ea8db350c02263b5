/*
 * Address extractor that ignores its input and returns the Address fixed at construction.
 */
package ro.selretra.base;

import ro.selretra.embeddable.Address;

public class ReplacingAddressExtractor<T>  implements IAddressExtractor<T> {
	private final Address address;

	public ReplacingAddressExtractor(Address address) {
		this.address = address;
	}

	@Override
	public Address extract(T t) {
		// The same stored instance is returned for every argument, including null.
		return address;
	}

}
