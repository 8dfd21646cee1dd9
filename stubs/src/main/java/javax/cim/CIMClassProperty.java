// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

/**
 * A property declared by a class, with its default value; propagated when it is inherited from a
 * superclass.
 *
 * @param <E> the Java type of the value
 */
public class CIMClassProperty<E> extends CIMProperty<E> {

	private final boolean mPropagated;

	public CIMClassProperty(String name, CIMDataType type, E value, boolean key, boolean propagated) {
		super(name, type, value, key);
		mPropagated = propagated;
	}

	boolean isPropagated() {
		return mPropagated;
	}

	public boolean equals(Object o) {
		return super.equals(o) && ((CIMClassProperty<?>) o).mPropagated == mPropagated;
	}
}
