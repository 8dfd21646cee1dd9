/*
 * Maps native state codes 0 to 19, covering logical units, target ports, the service and
 * configuration, to constants that carry short display labels.
 */
package com.selsario.solaris.lib.stmf;

public enum StmfStatus {
	/**
	 * Labels repeat across groups, so toString alone cannot tell an offline logical unit from an
	 * offline port; compare constants instead.
	 */
	STMF_LOGICAL_UNIT_OFFLINE			(0, "Offline"),
	STMF_LOGICAL_UNIT_OFFLINING			(1, "Offlining"),
	STMF_LOGICAL_UNIT_ONLINE			(2, "Online"),
	STMF_LOGICAL_UNIT_ONLINING			(3, "Onlining"),
	STMF_LOGICAL_UNIT_UNREGISTERED		(4, "Unregistered"),
	STMF_TARGET_PORT_OFFLINE			(5, "Offline"),
	STMF_TARGET_PORT_OFFLINING			(6, "Offlining"),
	STMF_TARGET_PORT_ONLINE				(7, "Online"),
	STMF_TARGET_PORT_ONLINING			(8, "Onlining"),
	STMF_SERVICE_STATE_ONLINE			(9, "Online"),
	STMF_SERVICE_STATE_OFFLINE			(10, "Offline"),
	STMF_SERVICE_STATE_ONLINING			(11, "Onlining"),
	STMF_SERVICE_STATE_OFFLINING		(12, "Offlining"),
	STMF_SERVICE_STATE_UNKNOWN			(13, "Unknown"),
	STMF_CONFIG_STATE_NONE				(14, "None"),
	STMF_CONFIG_STATE_INIT				(15, "Init"),
	STMF_CONFIG_STATE_INIT_DONE			(16, "Done"),
	STMF_CONFIG_STATE_UNKNOWN			(17, "Unknown"),
	STMF_DEFAULT_LU_STATE				(18, "Default"),
	STMF_DEFAULT_TARGET_PORT_STATE		(19, "Default");
	
    private int code;
    private String status;

    private StmfStatus(int code, String status) {
        this.code = code;
        this.status = status;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Returns the display label rather than the constant name, so use name() when the identifier
     * is needed.
     */
    @Override
    public String toString() {
        return this.status;
    }

    /**
     * Returns null for codes that are not listed, and readProps in StmfLu and StmfTarget stores
     * that null as the status.
     */
    public static StmfStatus fromCode(int code) {
        for (StmfStatus type : StmfStatus.class.getEnumConstants())
            if (type.code == code)
                return type;
        return null;
    }
}
