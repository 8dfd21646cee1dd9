/*
 * Gives the CIM class, method and argument names of SELSARIO_DiskDriveLite16RegisteredProfile as
 * string constants. Each argument name carries its method's name as a prefix, so a value that
 * several methods share has one constant per method. The values are compile-time constants, so
 * Java copies them into each class that reads them, and callers see a changed value only after
 * they are recompiled.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * Constant names for the CIM class SELSARIO_DiskDriveLite16RegisteredProfile. Static fields hide
 * rather than override, so code must name this class, not its parent, to get this CCN_NAME.
 */
public class SELSARIO_DiskDriveLite16RegisteredProfileConstants extends CIM_RegisteredProfileConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_DiskDriveLite16RegisteredProfile";
	// CIMMethodName
	public final static String CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";
	// CIMArgumentNames of method "CloseConformantInstances"
	public final static String CAN_CLOSECONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	// CIMMethodName
	public final static String CMN_OPENCONFORMANTINSTANCES = "OpenConformantInstances";
	// CIMArgumentNames of method "OpenConformantInstances"
	public final static String CAN_OPENCONFORMANTINSTANCES_RESULTCLASS = "ResultClass";
	/**
	 * OpenConformantInstances lists nine argument names. ResultClass and these three, up to
	 * ContinueOnError, appear only under Open. The five after them repeat the
	 * PullConformantInstances list.
	 */
	public final static String CAN_OPENCONFORMANTINSTANCES_INCLUDEDPROPERTYLIST = "IncludedPropertyList";
	public final static String CAN_OPENCONFORMANTINSTANCES_OPERATIONTIMEOUT = "OperationTimeout";
	public final static String CAN_OPENCONFORMANTINSTANCES_CONTINUEONERROR = "ContinueOnError";
	public final static String CAN_OPENCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
	/**
	 * Holds the same string as the Close and Pull EnumerationContext constants. Use the one whose
	 * prefix matches the method being invoked.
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
	 * These Pull names equal the last five Open names, in the same order and with the same values.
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
