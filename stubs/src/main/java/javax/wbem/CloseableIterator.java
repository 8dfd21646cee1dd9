// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem;

import java.util.Iterator;

/**
 * An iterator over the results of a CIM operation that must be closed when the reader stops early.
 *
 * @param <E> the element type
 */
public interface CloseableIterator<E> extends Iterator<E> {

	/**
	 * Releases the iterator; no more elements are read.
	 */
	void close();

	/**
	 * Marks the iterator as complete: the reader sees the elements already there and no more.
	 */
	void done();

	/**
	 * @return true once the iterator has been closed
	 */
	boolean isClosed();
}
