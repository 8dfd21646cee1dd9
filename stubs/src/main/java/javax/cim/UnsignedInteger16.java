// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

/**
 * An unsigned 16-bit CIM integer (uint16), range 0 to 0xFFFF.
 */
public class UnsignedInteger16 extends Number implements Comparable<UnsignedInteger16> {

	private static final long serialVersionUID = 1L;

	private final int mValue;

	public UnsignedInteger16(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new NumberFormatException("uint16 out of range: " + value);
		}
		mValue = value;
	}

	public UnsignedInteger16(String value) {
		this(Integer.parseInt(value.trim()));
	}

	public int compareTo(UnsignedInteger16 other) {
		return Integer.compare(mValue, other.mValue);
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
		return o instanceof UnsignedInteger16 && ((UnsignedInteger16) o).mValue == mValue;
	}

	public int hashCode() {
		return Integer.hashCode(mValue);
	}

	public String toString() {
		return String.valueOf(mValue);
	}
}
