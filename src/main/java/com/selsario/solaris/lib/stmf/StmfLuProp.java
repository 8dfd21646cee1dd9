/*
 * Lists the extended logical-unit property codes, numbered 1 to 25, that StmfLu passes to
 * stmfGetLuProp to choose which property to read.
 */
package com.selsario.solaris.lib.stmf;

public enum StmfLuProp {
	STMF_LU_PROP_ALIAS (1),
	STMF_LU_PROP_BLOCK_SIZE (2),
	STMF_LU_PROP_COMPANY_ID (3),
	STMF_LU_PROP_FILENAME (4),
	STMF_LU_PROP_GUID (5),
	STMF_LU_PROP_META_FILENAME (6),
	STMF_LU_PROP_MGMT_URL (7),
	STMF_LU_PROP_NEW (8),
	STMF_LU_PROP_SIZE (9),
	STMF_LU_PROP_WRITE_PROTECT (10),
	STMF_LU_PROP_WRITE_CACHE_DISABLE (11),
	STMF_LU_PROP_VID (12),
	STMF_LU_PROP_PID (13),
	STMF_LU_PROP_SERIAL_NUM (14),
	STMF_LU_PROP_ACCESS_STATE (15),
	STMF_LU_PROP_HOST_ID (16),
	STMF_LU_PROP_FORCE_APTPL (17),
	STMF_LU_PROP_ONLY_ACTIVE (18),
	STMF_LU_PROP_REMOTE_SYNC_MODE (19),
	STMF_LU_PROP_TPGID_PREFIX (20),
	STMF_LU_PROP_REMOTE_TPGID_PREFIX (21),
	STMF_LU_PROP_MIG_STATE (22),
	STMF_LU_PROP_PEER_NAME (23),
	STMF_LU_PROP_MIG_JOB_TYPE (24),
	STMF_LU_PROP_MIG_JOB_ID (25);
	
	public int code;
	
	private StmfLuProp(int code) {
		this.code = code;
	}
	
    /**
     * Scans the constants in order and returns null for any code that is not listed, such as 0 or
     * 26.
     */
    public static StmfLuProp fromCode(int code) {
        for (StmfLuProp type : StmfLuProp.class.getEnumConstants())
            if (type.code == code)
                return type;
        return null;
    }
}
