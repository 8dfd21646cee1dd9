// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

import java.util.Arrays;

/**
 * A parameter of a method declaration, with its qualifiers (IN, OUT, ...).
 *
 * @param <E> the Java type of the parameter's values
 */
public class CIMParameter<E> {

	private final String mName;
	private final CIMDataType mType;
	private final CIMQualifier<?>[] mQualifiers;

	public CIMParameter(String name, CIMDataType type, CIMQualifier<?>[] qualifiers) {
		mName = name;
		mType = type;
		mQualifiers = qualifiers == null ? new CIMQualifier<?>[0] : qualifiers.clone();
	}

	/**
	 * @return the qualifier of that name (case ignored), or null
	 */
	public CIMQualifier<?> getQualifier(String name) {
		for (CIMQualifier<?> q : mQualifiers) {
			if (q.getName().equalsIgnoreCase(name)) {
				return q;
			}
		}
		return null;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CIMParameter)) {
			return false;
		}
		CIMParameter<?> p = (CIMParameter<?>) o;
		return mName.equalsIgnoreCase(p.mName) && mType.equals(p.mType)
				&& new java.util.HashSet<Object>(Arrays.asList(mQualifiers)).equals(new java.util.HashSet<Object>(Arrays.asList(p.mQualifiers)));
	}

	public int hashCode() {
		return mName.toLowerCase().hashCode() * 31 + mType.hashCode();
	}

	public String toString() {
		return mType + " " + mName;
	}
}
