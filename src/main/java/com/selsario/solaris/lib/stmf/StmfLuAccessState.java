/*
 * Maps native logical-unit access-state codes 0 to 3 to constants.
 */
package com.selsario.solaris.lib.stmf;

public enum StmfLuAccessState {
	ACTIVE	(0),
	ACTIVE_TO_STANDBY	(1),
	STANDBY	(2),
	STANDBY_TO_ACTIVE	(3);
	
	public int code;
	
	private StmfLuAccessState(int code) {
		this.code = code;
	}

    /**
     * Unknown codes fall back to ACTIVE instead of null, unlike the other code lookups in this
     * package.
     */
    public static StmfLuAccessState fromCode(int code) {
        for (StmfLuAccessState type : StmfLuAccessState.class.getEnumConstants())
            if (type.code == code)
                return type;
        return StmfLuAccessState.ACTIVE;
    }
}
