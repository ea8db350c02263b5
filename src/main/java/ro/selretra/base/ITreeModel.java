/*
 * Serializable tree node that exposes an expansion id and a stream of children.
 */
package ro.selretra.base;

import java.io.Serializable;
import java.util.stream.Stream;

public interface ITreeModel extends Serializable {
	String getExpansionId();

	<T extends ITreeModel> Stream<T> getChildren();

}
