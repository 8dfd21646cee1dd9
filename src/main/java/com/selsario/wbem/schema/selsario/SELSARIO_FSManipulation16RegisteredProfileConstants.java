/*
 * Provides the CIM class, method and argument names for the FSManipulation16 registered profile.
 * Its four method names and sixteen argument names hold the same values as in the other registered
 * profile constants shown, and only CCN_NAME differs. The values are compile-time constants, so
 * Java inlines them into each class that uses them.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * Constant names for SELSARIO_FSManipulation16RegisteredProfile. Its ElementSoftwareIdentity,
 * ReferencesSelfNAS16 and ConformsToSMIS16 associations copy this CCN_NAME string, so a rename
 * must reach all three.
 */
public class SELSARIO_FSManipulation16RegisteredProfileConstants extends CIM_RegisteredProfileConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_FSManipulation16RegisteredProfile";
	// CIMMethodName
	public final static String CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";
	// CIMArgumentNames of method "CloseConformantInstances"
	public final static String CAN_CLOSECONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	// CIMMethodName
	public final static String CMN_OPENCONFORMANTINSTANCES = "OpenConformantInstances";
	// CIMArgumentNames of method "OpenConformantInstances"
	public final static String CAN_OPENCONFORMANTINSTANCES_RESULTCLASS = "ResultClass";
	/**
	 * IncludedPropertyList, OperationTimeout and ContinueOnError, together with ResultClass above,
	 * are the four Open arguments that Pull does not list.
	 */
	public final static String CAN_OPENCONFORMANTINSTANCES_INCLUDEDPROPERTYLIST = "IncludedPropertyList";
	public final static String CAN_OPENCONFORMANTINSTANCES_OPERATIONTIMEOUT = "OperationTimeout";
	public final static String CAN_OPENCONFORMANTINSTANCES_CONTINUEONERROR = "ContinueOnError";
	/**
	 * From MaxObjectCount onward, these five Open names match the five Pull names below in both
	 * order and value.
	 */
	public final static String CAN_OPENCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
	public final static String CAN_OPENCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	public final static String CAN_OPENCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
	public final static String CAN_OPENCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
	public final static String CAN_OPENCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
	// CIMMethodName
	public final static String CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";
	// CIMArgumentNames of method "PullConformantInstances"
	public final static String CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
	/**
	 * EnumerationContext is named for Close, Open and Pull alike, so pick the constant whose
	 * prefix matches the method being called.
	 */
	public final static String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	public final static String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
	public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
	/**
	 * Ends both the Open and the Pull lists, which means the shared names sit in the same
	 * positions in each.
	 */
	public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
	// CIMMethodName
	public final static String CMN_GETCENTRALINSTANCES = "GetCentralInstances";
	// CIMArgumentNames of method "GetCentralInstances"
	public final static String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";
}
