/*
 * Shared string constants for quorum exchanges: key names for elapsed time, array, status, owner,
 * generation ID and error, plus a generation ID value of "1".
 */
package com.selsario.skywalk.syncreplication.quorum.service;

public class QuorumConstants {
    public static final String TIME_ELAPSED_MILLIS = "timeElapsedMs";
    public static final String ARRAY_ID = "ArrayID";
    public static final String STATUS = "status";
    public static final String OWNER_ID = "ownerID";
    public static final String GEN_ID = "genID";
    public static final String INITIAL_GEN_ID = "1";
    public static final String ERROR = "error";
    
}
