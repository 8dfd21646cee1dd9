// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

/**
 * An unsigned 32-bit CIM integer (uint32), range 0 to 0xFFFFFFFFL.
 */
public class UnsignedInteger32 extends Number {

	private static final long serialVersionUID = 1L;

	private final long mValue;

	public UnsignedInteger32(long value) {
		if (value < 0 || value > 0xFFFFFFFFL) {
			throw new NumberFormatException("uint32 out of range: " + value);
		}
		mValue = value;
	}

	public double doubleValue() {
		return mValue;
	}

	public float floatValue() {
		return mValue;
	}

	public int intValue() {
		return (int) mValue;
	}

	public long longValue() {
		return mValue;
	}

	public boolean equals(Object o) {
		return o instanceof UnsignedInteger32 && ((UnsignedInteger32) o).mValue == mValue;
	}

	public int hashCode() {
		return Long.hashCode(mValue);
	}

	public String toString() {
		return String.valueOf(mValue);
	}
}
