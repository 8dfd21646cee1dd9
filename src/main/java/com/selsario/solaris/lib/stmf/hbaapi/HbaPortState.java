/*
 * Maps port state codes 1 to 8 to enum constants whose toString gives a short readable name such
 * as "link down".
 */
package com.selsario.solaris.lib.stmf.hbaapi;

public enum HbaPortState {
    HBA_PORTSTATE_UNKNOWN(1, "unknown"),
    HBA_PORTSTATE_ONLINE(2, "online"),
    HBA_PORTSTATE_OFFLINE(3, "offline"),
    HBA_PORTSTATE_BYPASSED(4, "bypassed"),
    HBA_PORTSTATE_DIAGNOSTICS(5, "diagnostics"),
    HBA_PORTSTATE_LINKDOWN(6, "link down"),
    HBA_PORTSTATE_ERROR(7, "error"),
    HBA_PORTSTATE_LOOPBACK(8, "loopback");

    private int code;
    private String name;
    
    HbaPortState(int code, String name) {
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
     * Linear search over the constants; a code with no match, such as 0 or 9, yields
     * HBA_PORTSTATE_UNKNOWN rather than null, unlike HbaPortSpeed.fromCode.
     */
    public static HbaPortState fromCode(int code) {
        HbaPortState result = HBA_PORTSTATE_UNKNOWN;
        for(HbaPortState state : HbaPortState.class.getEnumConstants()) {
            if(state.code == code) {
                result = state;
                break;
            }
        }
        return result;
    }
}
