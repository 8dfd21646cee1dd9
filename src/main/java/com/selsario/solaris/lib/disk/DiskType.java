/*
 * Maps the native drive type code to HDD (1) or SSD (2).
 */
package com.selsario.solaris.lib.disk;

public enum DiskType {
    HDD(1),
    SSD(2)
    ;

    private int code;

    DiskType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear scan of the values; any other code, such as 0, returns null.
     */
    public static DiskType fromCode(int code) {
        for (DiskType diskType : DiskType.values()) {
            if (diskType.code == code) {
                return diskType;
            }
        }
        return null;
    }
}
