// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

/**
 * An unsigned 8-bit CIM integer (uint8), range 0 to 0xFF.
 */
public class UnsignedInteger8 extends Number {

	private static final long serialVersionUID = 1L;

	private final short mValue;

	public UnsignedInteger8(short value) {
		if (value < 0 || value > 0xFF) {
			throw new NumberFormatException("uint8 out of range: " + value);
		}
		mValue = value;
	}

	public UnsignedInteger8(String value) {
		this(Short.parseShort(value.trim()));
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
		return o instanceof UnsignedInteger8 && ((UnsignedInteger8) o).mValue == mValue;
	}

	public int hashCode() {
		return Short.hashCode(mValue);
	}

	public String toString() {
		return String.valueOf(mValue);
	}
}
