package ro.selretra.util;

import java.util.function.Function;
import java.util.stream.Collector;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * Collectors to Guava immutable collections and the null pre-check used by comparators.
 */
public final class ListUtils {

	private ListUtils() {
	}

	public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
		// Guava's immutable collectors throw NullPointerException on a null element.
		return ImmutableList.toImmutableList();
	}

	public static <T> Collector<T, ?, ImmutableSet<T>> toImmutableSet() {
		// Duplicates are kept once, in the order they are first encountered.
		return ImmutableSet.toImmutableSet();
	}

	/**
	 * Keys must be unique: a duplicate key throws IllegalArgumentException, a null key or value
	 * throws NullPointerException.
	 */
	public static <T, K, V> Collector<T, ?, ImmutableMap<K, V>> toImmutableMap(
			Function<? super T, ? extends K> keyFunction, Function<? super T, ? extends V> valueFunction) {
		return ImmutableMap.toImmutableMap(keyFunction, valueFunction);
	}

	/**
	 * Null pre-check for comparators, nulls first: 0 when both are null, -1 when only a is null, 1
	 * when only b is null, and 10 when neither is null, meaning the caller goes on comparing.
	 */
	public static int compareNulls(Object a, Object b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		// 10 lies outside -1..1, so it cannot be mistaken for a comparison result.
		return b == null ? 1 : 10;
	}
}
