/*
 * Supplies the CIM method and argument names for the FCTargetPorts14 registered profile as string
 * constants. Except for CCN_NAME, every field has the same name and value as in the
 * DiskDriveLite16 profile constants, so a change to a method's arguments has to be made in each
 * profile class. The values are compile-time constants and are inlined into callers, which must be
 * recompiled after any change.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * Constant names for the CIM class SELSARIO_FCTargetPorts14RegisteredProfile. Associations refer to
 * it by copying this CCN_NAME string, so a rename must be made in each of them.
 */
public class SELSARIO_FCTargetPorts14RegisteredProfileConstants extends CIM_RegisteredProfileConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_FCTargetPorts14RegisteredProfile";
	// CIMMethodName
	public final static String CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";
	// CIMArgumentNames of method "CloseConformantInstances"
	public final static String CAN_CLOSECONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	// CIMMethodName
	public final static String CMN_OPENCONFORMANTINSTANCES = "OpenConformantInstances";
	// CIMArgumentNames of method "OpenConformantInstances"
	public final static String CAN_OPENCONFORMANTINSTANCES_RESULTCLASS = "ResultClass";
	/**
	 * Together with ResultClass, the names up to ContinueOnError are the four Open arguments that
	 * have no Pull counterpart. The five that follow equal the Pull list.
	 */
	public final static String CAN_OPENCONFORMANTINSTANCES_INCLUDEDPROPERTYLIST = "IncludedPropertyList";
	public final static String CAN_OPENCONFORMANTINSTANCES_OPERATIONTIMEOUT = "OperationTimeout";
	public final static String CAN_OPENCONFORMANTINSTANCES_CONTINUEONERROR = "ContinueOnError";
	public final static String CAN_OPENCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
	/**
	 * Holds the same string as the Close and Pull EnumerationContext constants, and each method
	 * keeps its own copy under its prefix.
	 */
	public final static String CAN_OPENCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	public final static String CAN_OPENCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
	public final static String CAN_OPENCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
	public final static String CAN_OPENCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
	// CIMMethodName
	public final static String CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";
	// CIMArgumentNames of method "PullConformantInstances"
	public final static String CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
	/**
	 * The Pull names run in the same order and carry the same values as the last five Open names.
	 */
	public final static String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	public final static String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
	public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
	public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
	// CIMMethodName
	public final static String CMN_GETCENTRALINSTANCES = "GetCentralInstances";
	// CIMArgumentNames of method "GetCentralInstances"
	public final static String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";
}
