// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

import java.util.Arrays;

/**
 * A named, typed CIM value: the common part of properties, arguments and qualifiers.
 *
 * @param <E> the Java type of the value
 */
public abstract class CIMValuedElement<E> {

	private final String mName;
	private final CIMDataType mType;
	private final E mValue;

	protected CIMValuedElement(String name, CIMDataType type, E value) {
		mName = name;
		mType = type;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	CIMDataType getDataType() {
		return mType;
	}

	public E getValue() {
		return mValue;
	}

	/**
	 * Names compare without case, as CIM names do; array values compare element by element.
	 */
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		CIMValuedElement<?> e = (CIMValuedElement<?>) o;
		return (mName == null ? e.mName == null : mName.equalsIgnoreCase(e.mName))
				&& (mType == null ? e.mType == null : mType.equals(e.mType))
				&& Arrays.deepEquals(new Object[] { mValue }, new Object[] { e.mValue });
	}

	public int hashCode() {
		return (mName == null ? 0 : mName.toLowerCase().hashCode()) * 31 + Arrays.deepHashCode(new Object[] { mValue });
	}

	public String toString() {
		return mName + " = " + valueToString(mValue);
	}

	/**
	 * MOF-like text of a value: strings quoted, arrays in braces, null as NULL.
	 */
	static String valueToString(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Object[]) {
			StringBuilder sb = new StringBuilder("{");
			Object[] a = (Object[]) value;
			for (int i = 0; i < a.length; i++) {
				sb.append(i == 0 ? "" : ", ").append(valueToString(a[i]));
			}
			return sb.append('}').toString();
		}
		if (value instanceof String || value instanceof CIMObjectPath || value instanceof CIMDateTime) {
			return '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		}
		return value.toString();
	}
}
