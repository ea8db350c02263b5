/*
 * Singleton comparator for values of mixed types. Nulls are ordered by ListUtils.compareNulls.
 * Values of different classes, or values that are not Comparable, compare as equal. Values of the
 * same Comparable class use their natural order.
 */
package ro.selretra.util;

import java.util.Comparator;

public class HeterogeneousDataComparator implements Comparator<Object> {

	public static final HeterogeneousDataComparator INSTANCE = new HeterogeneousDataComparator();
	
	private HeterogeneousDataComparator() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compare(Object o1, Object o2) {
		int nullComparison = ListUtils.compareNulls(o1, o2);
		// 10 means neither argument is null
		if (nullComparison != 10) {
			return nullComparison;
		}		
		if (!o1.getClass().equals(o2.getClass())) {
			return 0;
		}
		if (o1 instanceof Comparable && o2 instanceof Comparable) {
			return ((Comparable)o1).compareTo(o2);
		} else {
			return 0;
		} 
	}

}
