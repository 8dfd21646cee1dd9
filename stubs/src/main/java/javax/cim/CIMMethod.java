// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

import java.util.Arrays;

/**
 * A method declaration of a class: return type, qualifiers and parameters.
 *
 * @param <E> the Java type of the return value
 */
public class CIMMethod<E> {

	private final String mName;
	private final CIMDataType mType;
	private final CIMQualifier<?>[] mQualifiers;
	private final CIMParameter<?>[] mParameters;

	public CIMMethod(String name, CIMDataType type, CIMQualifier<?>[] qualifiers, CIMParameter<?>[] parameters) {
		mName = name;
		mType = type;
		mQualifiers = qualifiers == null ? new CIMQualifier<?>[0] : qualifiers.clone();
		mParameters = parameters == null ? new CIMParameter<?>[0] : parameters.clone();
	}

	public String getName() {
		return mName;
	}

	public CIMParameter<?>[] getParameters() {
		return mParameters.clone();
	}

	/**
	 * The same method without its own qualifiers (parameters keep theirs, they say IN/OUT).
	 */
	CIMMethod<E> withoutQualifiers() {
		return new CIMMethod<E>(mName, mType, null, mParameters);
	}

	public boolean equals(Object o) {
		if (!(o instanceof CIMMethod)) {
			return false;
		}
		CIMMethod<?> m = (CIMMethod<?>) o;
		return mName.equalsIgnoreCase(m.mName) && mType.equals(m.mType) && Arrays.equals(mParameters, m.mParameters)
				&& Arrays.equals(mQualifiers, m.mQualifiers);
	}

	public int hashCode() {
		return mName.toLowerCase().hashCode() * 31 + Arrays.hashCode(mParameters);
	}

	public String toString() {
		return mType + " " + mName + Arrays.toString(mParameters).replace('[', '(').replace(']', ')');
	}
}
