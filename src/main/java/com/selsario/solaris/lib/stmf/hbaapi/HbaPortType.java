/*
 * Maps port type codes to enum constants whose toString gives a readable name such as "N-port" or
 * "point-to-point".
 */
package com.selsario.solaris.lib.stmf.hbaapi;

/**
 * Codes are not contiguous: 4 and 11 to 19 have no constant.
 */
public enum HbaPortType {
    HBA_PORTTYPE_UNKNOWN(1, "unknown"),
    HBA_PORTTYPE_OTHER(2, "other"),
    HBA_PORTTYPE_NOTPRESENT(3, "not present"),
    HBA_PORTTYPE_NPORT(5, "N-port"),
    HBA_PORTTYPE_NLPORT(6, "NL-port"),
    HBA_PORTTYPE_FLPORT(7, "FL-port"),
    HBA_PORTTYPE_FPORT(8, "F-port"),
    HBA_PORTTYPE_EPORT(9, "E-port"),
    HBA_PORTTYPE_GPORT(10, "G-port"),
    HBA_PORTTYPE_LPORT(20, "L-port"),
    HBA_PORTTYPE_PTP(21, "point-to-point");


    private int code;
    private String name;

    HbaPortType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String toString() {
        return name;
    }

    /**
     * Unmatched codes, for example 4, fall back to HBA_PORTTYPE_UNKNOWN, so callers never get
     * null.
     */
    public static HbaPortType fromCode(int code) {
        HbaPortType result = HBA_PORTTYPE_UNKNOWN;
        for(HbaPortType type : HbaPortType.class.getEnumConstants()) {
            if(type.code == code) {
                result = type;
                break;
            }
        }
        return result;
    }
}
