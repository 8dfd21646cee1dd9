// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

/**
 * A property of an instance or a key of an object path.
 *
 * @param <E> the Java type of the value
 */
public class CIMProperty<E> extends CIMValuedElement<E> {

	private final boolean mKey;

	public CIMProperty(String name, CIMDataType type, E value) {
		this(name, type, value, false);
	}

	public CIMProperty(String name, CIMDataType type, E value, boolean key) {
		super(name, type, value);
		mKey = key;
	}

	boolean isKey() {
		return mKey;
	}

	public boolean equals(Object o) {
		return super.equals(o) && ((CIMProperty<?>) o).mKey == mKey;
	}

	public int hashCode() {
		return super.hashCode() + (mKey ? 1 : 0);
	}
}
