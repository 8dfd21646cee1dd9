/*
 * Names the SELSARIO_GroupSynchronized association, whose two ends are both replication groups. It
 * also names the properties that describe the replication between them: sync type and mode, copy
 * and consistency state, progress, and the time of each stage. The class holds constant fields
 * only, with no methods or state.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_GroupSynchronizedConstants;

public class SELSARIO_GroupSynchronizedConstants extends CIM_GroupSynchronizedConstants
{
	public final static String CCN_NAME = "SELSARIO_GroupSynchronized";

	/**
	 * Both ends of this association are SELSARIO_ReplicationGroup, so the class name alone cannot
	 * tell the two roles apart. Pick the end by CPN_SYSTEMELEMENT or CPN_SYNCEDELEMENT.
	 */
	public final static String CCN_SYNCEDELEMENT = "SELSARIO_ReplicationGroup";
	public final static String CCN_SYSTEMELEMENT = "SELSARIO_ReplicationGroup";

	public final static String CPN_SYSTEMELEMENT = "SystemElement";
	public final static String CPN_SYNCEDELEMENT = "SyncedElement";
	public final static String CPN_RELATIONSHIPNAME = "RelationshipName";
	public final static String CPN_SYNCTYPE = "SyncType";
	public final static String CPN_MODE = "Mode";
	public final static String CPN_REQUESTEDCOPYSTATE = "RequestedCopyState";
	/**
	 * RequestedCopyState and CopyState are separate names, so the requested state and the current
	 * state are read from different properties.
	 */
	public final static String CPN_COPYSTATE = "CopyState";
	public final static String CPN_PROGRESSSTATUS = "ProgressStatus";
	public final static String CPN_CONSISTENCYENABLED = "ConsistencyEnabled";
	public final static String CPN_CONSISTENCYTYPE = "ConsistencyType";
	public final static String CPN_CONSISTENCYSTATE = "ConsistencyState";
	public final static String CPN_CONSISTENCYSTATUS = "ConsistencyStatus";
	/**
	 * The four When names cover establishment, synchronization, activation and suspension, and
	 * each stage has its own property.
	 */
	public final static String CPN_WHENESTABLISHED = "WhenEstablished";
	public final static String CPN_WHENSYNCHRONIZED = "WhenSynchronized";
	public final static String CPN_WHENACTIVATED = "WhenActivated";
	public final static String CPN_WHENSUSPENDED = "WhenSuspended";
	public final static String CPN_FAILEDCOPYSTOPSHOSTIO = "FailedCopyStopsHostIO";
	public final static String CPN_COPYRECOVERYMODE = "CopyRecoveryMode";
}
