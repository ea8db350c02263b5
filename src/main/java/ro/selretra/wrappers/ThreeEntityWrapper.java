package ro.selretra.wrappers;

import java.io.Serializable;
import java.util.Objects;

/**
 * Three values of one type, e.g. a delivery address, phone and notes used together. Any of them may
 * be null; equal when all three are equal.
 */
public class ThreeEntityWrapper<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final T first;
	private final T second;
	private final T third;

	public ThreeEntityWrapper(T first, T second, T third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public T getFirst() {
		return first;
	}

	public T getSecond() {
		return second;
	}

	public T getThird() {
		return third;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null elements, so a wrapper with empty slots still hashes.
		return Objects.hash(first, second, third);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing classes means a subclass instance never equals a plain wrapper, even with the
		// same three values.
		if (obj == null || getClass() != obj.getClass())
			return false;
		// The type argument is erased, so wrappers of different T with equal values compare equal.
		ThreeEntityWrapper<?> other = (ThreeEntityWrapper<?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second)
				&& Objects.equals(third, other.third);
	}

	@Override
	public String toString() {
		return "ThreeEntityWrapper [" + first + ", " + second + ", " + third + "]";
	}
}
