/*
 * Holds the CIM method and argument names for the FSPerformance14 registered profile as string
 * constants. Apart from CCN_NAME, its four method names and sixteen argument names match the other
 * profile constants shown, value for value. Because they are compile-time constants, callers hold
 * inlined copies and must be rebuilt to pick up a changed value.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * Constant names for SELSARIO_FSPerformance14RegisteredProfile. Its ElementSoftwareIdentity,
 * ReferencesSelfNAS16 and ConformsToSMIS16 associations repeat this CCN_NAME string, so a rename
 * must change all of them.
 */
public class SELSARIO_FSPerformance14RegisteredProfileConstants extends CIM_RegisteredProfileConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_FSPerformance14RegisteredProfile";
	// CIMMethodName
	public final static String CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";
	// CIMArgumentNames of method "CloseConformantInstances"
	public final static String CAN_CLOSECONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	// CIMMethodName
	public final static String CMN_OPENCONFORMANTINSTANCES = "OpenConformantInstances";
	// CIMArgumentNames of method "OpenConformantInstances"
	public final static String CAN_OPENCONFORMANTINSTANCES_RESULTCLASS = "ResultClass";
	/**
	 * ResultClass and the next three names, ending with ContinueOnError, exist only for Open. Pull
	 * has no counterpart for any of them.
	 */
	public final static String CAN_OPENCONFORMANTINSTANCES_INCLUDEDPROPERTYLIST = "IncludedPropertyList";
	public final static String CAN_OPENCONFORMANTINSTANCES_OPERATIONTIMEOUT = "OperationTimeout";
	public final static String CAN_OPENCONFORMANTINSTANCES_CONTINUEONERROR = "ContinueOnError";
	/**
	 * The five Open names starting here appear again, in the same order, as the Pull argument
	 * names.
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
	 * EnumerationContext appears under Close, Open and Pull with one value. The prefix only
	 * selects which method's list the constant belongs to.
	 */
	public final static String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
	public final static String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
	public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
	/**
	 * InstanceWithPathList is the last name in both the Open and the Pull lists.
	 */
	public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
	// CIMMethodName
	public final static String CMN_GETCENTRALINSTANCES = "GetCentralInstances";
	// CIMArgumentNames of method "GetCentralInstances"
	public final static String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";
}
