/*
 * Lists the synchronous replication states, grouped into setup, running and runtime phases, each
 * paired with a readable message, and maps a string back to its constant.
 */
package com.selsario.skywalk.syncreplication.dto;

public enum SyncReplicationStates {
	// begin setup states
	PREPARING_SYNCREP_SETUP("Preparing synchronous replication setup"), // 0
	PREPARED_SYNCREP_SETUP("Prepared synchronous replication setup"), // 1 
	SYNCREP_SETUP_UPDATED("Synchronous replication setup is updated"), // 2

	// running states
	SYNCING_DATA("Syncing data to partner"), // 3
	SYNCREP_STOPPED("Synchronous replication stopped"), // 4
	// end setup states
	SYNCREP_SETUP_CONFIGURED("Synchronous replication setup configured"), // 5
	SYNCREP_SETUP_DELETED("Synchronous replication setup deleted"), // 6
	SYNCREP_SETUP_FAILED("Synchronous replication setup failed"), // 7

	// runtime states
	SYNCREP_FAILED("Synchronous replication failed"), // 8
	IN_SYNC("Synchronous replication in sync"), // 9
	OUT_OF_SYNC("Synchronous replication out of sync"), // 10
	DOWN("Synchronous replication down"), // 11
	ROLE_REVERSED("Synchronous replication role reversed") // 12
	;
	
	private final String message;
	
	private SyncReplicationStates(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
	
	public static SyncReplicationStates getState(String state) {
		SyncReplicationStates[] states = SyncReplicationStates.values();
		for(SyncReplicationStates syncrepState : states) {
			// Matching is exact and case-sensitive, and the name may carry one leading pipe, so
			// "IN_SYNC" and "|IN_SYNC" both give IN_SYNC while "in_sync" matches nothing.
			if(syncrepState.name().equals(state)||("|"+syncrepState.name()).equals(state)) {
				return syncrepState;
			}
		}
		// Null, unknown or mis-cased input ends here, so callers get null instead of the exception
		// that valueOf would throw and must check for it.
		return null;
	}
}
