package ro.selretra.util;

import java.util.Comparator;

/**
 * Stateless, so a single shared instance is exposed and the constructor is private.
 */
public class HeterogeneousDataComparator implements Comparator<Object> {

	public static final HeterogeneousDataComparator INSTANCE = new HeterogeneousDataComparator();
	
	private HeterogeneousDataComparator() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compare(Object arg0, Object arg1) {
		int nullComparison = ListUtils.compareNulls(arg0, arg1);
		// 10 means neither argument is null
		if (nullComparison != 10) {
			return nullComparison;
		}		
		// Values of different classes compare as equal, so ordering across mixed types is not
		// consistent with equals.
		if (!arg0.getClass().equals(arg1.getClass())) {
			return 0;
		}
		// Non-comparable values of the same class also compare as equal.
		if (arg0 instanceof Comparable && arg1 instanceof Comparable) {
			return ((Comparable)arg0).compareTo(arg1);
		} else {
			return 0;
		} 
	}

}
