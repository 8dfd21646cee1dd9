/*
 * Enumerates fault-management log file types with their numeric codes; getFromCode scans the
 * constants in order and returns null for an unmatched code such as 3.
 */
package com.selsario.solaris.lib.fm;

public enum FmLogFileType {
    TFMD_LOG_FILE_TYPE_ERROR   (0),
    TFMD_LOG_FILE_TYPE_FAULT   (1),
    TFMD_LOG_FILE_TYPE_INFO_HIVAL (2);

    public final int code;
    FmLogFileType(int c) {
        code = c;
    }

    static FmLogFileType getFromCode(int c) {
        for (FmLogFileType t: FmLogFileType.class.getEnumConstants()) {
            if (t.code == c) {
                return t;
            }
        }
        return null;
    }
}
