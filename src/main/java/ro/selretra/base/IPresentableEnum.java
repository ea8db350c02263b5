package ro.selretra.base;

/**
 * Every IPresentable sorts by displayName, so this value also drives ordering there.
 */
public interface IPresentableEnum {
	/**
	 * Returned string is used for speeding up some generic presentation 
	 * operations in case the toString() implementation implies object navigation. 
	 * Subclasses must override with specific implementation. 
	 */
	String namestamp();

	/**
	 * A greeting representation of this object, used in lists and trees.
	 * Compare toString() method, which is meant for technician representation.
	 */
	String displayName();

}
