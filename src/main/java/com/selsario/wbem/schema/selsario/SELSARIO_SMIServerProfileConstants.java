/*
 * Holds the string names a client uses to address the SELSARIO_SMIServerProfile class and its
 * extrinsic methods, so code refers to a constant instead of retyping the name. CMN_ values name
 * methods and CAN_ values name arguments, and each argument constant carries the name of the
 * method it belongs to. There is no logic or state here; the values only matter when sent to or
 * matched against a WBEM server.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * Class, method and argument names for SELSARIO_SMIServerProfile. CIM names compare without regard
 * to case, so two values that differ only in case would name the same thing.
 */
public class SELSARIO_SMIServerProfileConstants extends CIM_RegisteredProfileConstants {

    /**
     * Hides the parent's CCN_NAME, so code must reach it through this class to get this value.
     */
    public final static String CCN_NAME = "SELSARIO_SMIServerProfile";

    /**
     * Close, Open and Pull each have their own EnumerationContext constant with the same value, so
     * editing one leaves the others unchanged.
     */
    public final static String CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";
    public final static String CAN_CLOSECONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public final static String CMN_OPENCONFORMANTINSTANCES = "OpenConformantInstances";
    public final static String CAN_OPENCONFORMANTINSTANCES_RESULTCLASS = "ResultClass";
    public final static String CAN_OPENCONFORMANTINSTANCES_INCLUDEDPROPERTYLIST = "IncludedPropertyList";
    public final static String CAN_OPENCONFORMANTINSTANCES_OPERATIONTIMEOUT = "OperationTimeout";
    public final static String CAN_OPENCONFORMANTINSTANCES_CONTINUEONERROR = "ContinueOnError";
    public final static String CAN_OPENCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
    public final static String CAN_OPENCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public final static String CAN_OPENCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
    public final static String CAN_OPENCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public final static String CAN_OPENCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
    public final static String CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";
    public final static String CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
    public final static String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public final static String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
    public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
    public final static String CMN_GETCENTRALINSTANCES = "GetCentralInstances";
    public final static String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";

}
