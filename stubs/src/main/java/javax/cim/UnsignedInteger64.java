// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

import java.math.BigInteger;

/**
 * An unsigned 64-bit CIM integer (uint64), range 0 to 2^64-1.
 */
public class UnsignedInteger64 extends Number {

	private static final long serialVersionUID = 1L;

	private static final BigInteger MAX_VALUE = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

	private final BigInteger mValue;

	public UnsignedInteger64(BigInteger value) {
		if (value.signum() < 0 || value.compareTo(MAX_VALUE) > 0) {
			throw new NumberFormatException("uint64 out of range: " + value);
		}
		mValue = value;
	}

	public UnsignedInteger64(String value) {
		this(new BigInteger(value.trim()));
	}

	public BigInteger bigIntegerValue() {
		return mValue;
	}

	public double doubleValue() {
		return mValue.doubleValue();
	}

	public float floatValue() {
		return mValue.floatValue();
	}

	public int intValue() {
		return mValue.intValue();
	}

	public long longValue() {
		return mValue.longValue();
	}

	public boolean equals(Object o) {
		return o instanceof UnsignedInteger64 && ((UnsignedInteger64) o).mValue.equals(mValue);
	}

	public int hashCode() {
		return mValue.hashCode();
	}

	public String toString() {
		return mValue.toString();
	}
}
