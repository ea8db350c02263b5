/*
 * Orders sortable objects by a null check, then by ascending integer priority.
 */
package ro.selretra.base;

import ro.selretra.util.ListUtils;

public interface ISortable extends Comparable<ISortable> {
	
	@Override
	default int compareTo(ISortable other) {
		int result = ListUtils.compareNulls(this, other);
		// Priority is compared only when compareNulls returns 10.
		if(result == 10)
			result = Integer.compare(this.priority(), other.priority());
		return result;
	}
	
	int priority();

}
