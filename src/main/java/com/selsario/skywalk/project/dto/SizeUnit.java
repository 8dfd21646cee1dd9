/*
 * Defines binary size units from bytes to zebibytes, each holding a display name, a one-letter
 * alias and its byte count as a long, a double and a BigInteger. Each factor is the previous
 * constant's factor times KB's 1024, so the constants must keep this ascending order. Where a
 * factor does not fit its type, -1 marks it, and the matching accessor throws
 * NumberFormatException instead of returning the marker.
 */
package com.selsario.skywalk.project.dto;

import java.math.BigInteger;

public enum SizeUnit {

    // Include approximate long, double and BigInteger values for 1024^n
    // (where n takes all possible unit label values).
    B("B", "B", Long.valueOf(1L), Double.valueOf(1.0), new BigInteger("1")),
    KB("KiB", "K", Long.valueOf(1024L), Double.valueOf(1024.0), new BigInteger("1024")), // Byte * 1024
    MB("MiB", "M", KB.longValue * KB.longValue, KB.doubleValue * KB.doubleValue, KB.bigValue.multiply(KB.bigValue)), // Byte * 1024^2
    GB("GiB", "G", MB.longValue * KB.longValue, MB.doubleValue * KB.doubleValue, MB.bigValue.multiply(KB.bigValue)), // Byte * 1024^3
    TB("TiB", "T", GB.longValue * KB.longValue, GB.doubleValue * KB.doubleValue, GB.bigValue.multiply(KB.bigValue)), // Byte * 1024^4
    PB("PiB", "P", TB.longValue * KB.longValue, TB.doubleValue * KB.doubleValue, TB.bigValue.multiply(KB.bigValue)), // Byte * 1024^5
    /**
     * 1024^6 = 1,152,921,504,606,846,976 still fits in a long, but the double is marked -1, so
     * doubleValue() throws for EB.
     */
    EB("EiB", "E", PB.longValue * KB.longValue, -1.0, PB.bigValue.multiply(KB.bigValue)), // Byte * 1024^6
    /**
     * 1024^7 is larger than Long.MAX_VALUE, so only the BigInteger holds a real value, and both
     * longValue() and doubleValue() throw.
     */
    ZB("ZiB", "Z", -1L, -1.0, EB.bigValue.multiply(KB.bigValue)); // Byte * 1024^7

    private final String name;
    private final String alias;
    private final Long longValue;
    private final Double doubleValue;
    private final BigInteger bigValue;

    SizeUnit(String name, String alias, long longFactor,
             double doubleFactor, BigInteger bigFactor) {
        this.name = name;
        this.alias = alias;
        this.longValue = longFactor;
        this.doubleValue = doubleFactor;
        this.bigValue = bigFactor;
    }

    public Long longValue() {
        if (longValue == -1) {
            throw new NumberFormatException(name + " is out of range for a Long variable");
        }
        return longValue;
    }

    public Double doubleValue() {
        if (doubleValue == -1) {
            throw new NumberFormatException(name + " is inaccurate for a Double variable");
        }
        return doubleValue;
    }

    public BigInteger bigValue() {
        return bigValue;
    }

    public String stringValue() {
        // ZB's long is -1, so ZB prints its BigInteger; every other unit prints its long.
        if (longValue > 0) {
            return longValue.toString();
        }
        else {
            return bigValue.toString();
        }
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * fromName method returns SizeUnit based on matching passed String t.
     *
     * @param t a case-insensitive string
     * @return the size unit
     * @throws IllegalArgumentException if no matching size unit
     */
    public static SizeUnit fromName(String t) {
        if (t != null) {
            // Upper-casing first lets "g" match the alias "G" and "kb" match the constant name KB,
            // while "gib" matches the name "GiB" through equalsIgnoreCase.
            t = t.toUpperCase().trim();
            for (SizeUnit unit : SizeUnit.class.getEnumConstants()) {
                if (t.equalsIgnoreCase(unit.name) || t.equals(unit.name()) || t.equals(unit.alias)) {
                    return unit;
                }
            }
        }
        // A null input also ends here, giving the message "null is an invalid size unit".
        throw new IllegalArgumentException(t + " is an invalid size unit");
    }

    @Override
    public String toString() {
        return name;
    }
}
