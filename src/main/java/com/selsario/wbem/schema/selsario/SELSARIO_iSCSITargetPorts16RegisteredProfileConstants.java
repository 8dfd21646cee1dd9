/*
 * Names a registered profile class, its four methods and each method's arguments. Several argument
 * names are shared across methods: EnumerationContext appears under Open, Pull and Close, while
 * EndOfSequence, InstanceType and InstanceWithPathList appear under both Open and Pull. Three
 * association classes in this package use this class name as an end, so a change here must be
 * copied to them.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

public class SELSARIO_iSCSITargetPorts16RegisteredProfileConstants extends CIM_RegisteredProfileConstants {

	public SELSARIO_iSCSITargetPorts16RegisteredProfileConstants()
	{
	}

	public static final String	CCN_NAME = "SELSARIO_iSCSITargetPorts16RegisteredProfile";
	public static final String	CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";
	public static final String	CAN_CLOSECONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	public static final String	CMN_OPENCONFORMANTINSTANCES = "OpenConformantInstances";
	public static final String	CAN_OPENCONFORMANTINSTANCES_RESULTCLASS = "ResultClass";
	public static final String	CAN_OPENCONFORMANTINSTANCES_INCLUDEDPROPERTYLIST = "IncludedPropertyList";
	public static final String	CAN_OPENCONFORMANTINSTANCES_OPERATIONTIMEOUT = "OperationTimeout";
	public static final String	CAN_OPENCONFORMANTINSTANCES_CONTINUEONERROR = "ContinueOnError";
	public static final String	CAN_OPENCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
	public static final String	CAN_OPENCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	public static final String	CAN_OPENCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
	public static final String	CAN_OPENCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
	public static final String	CAN_OPENCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
	/**
	 * Pull's arguments repeat Open's except those that set up the enumeration: ResultClass,
	 * IncludedPropertyList, OperationTimeout and ContinueOnError appear only under Open.
	 */
	public static final String	CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";
	public static final String	CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
	public static final String	CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	public static final String	CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
	public static final String	CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
	public static final String	CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
	/**
	 * Unlike the three enumeration methods above, GetCentralInstances shares no argument name with
	 * them and has just one.
	 */
	public static final String	CMN_GETCENTRALINSTANCES = "GetCentralInstances";
	public static final String	CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";
}
