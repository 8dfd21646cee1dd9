/*
 * Names the SELSARIO_SimpleIdManagement16RegisteredProfile class and the methods and arguments
 * used in method invocations on it. Method constants carry a CMN_ prefix and argument constants a
 * CAN_ prefix followed by the method's name, which keeps argument names of different methods apart
 * even where their values are equal. The values hold no state and need no setup.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * Class, method and argument names for SELSARIO_SimpleIdManagement16RegisteredProfile. These are
 * compile-time constants, so other classes copy the values when they are compiled, and changing
 * one means rebuilding those classes.
 */
public class SELSARIO_SimpleIdManagement16RegisteredProfileConstants extends CIM_RegisteredProfileConstants {

    /**
     * This is the value sent as the class name; the parent's field of the same name is hidden, not
     * replaced.
     */
    public final static String CCN_NAME = "SELSARIO_SimpleIdManagement16RegisteredProfile";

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
    /**
     * Pull repeats MaxObjectCount, EnumerationContext, EndOfSequence, InstanceType and
     * InstanceWithPathList from Open, but takes none of ResultClass, IncludedPropertyList,
     * OperationTimeout or ContinueOnError.
     */
    public final static String CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";
    public final static String CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
    public final static String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public final static String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
    public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
    /**
     * GetCentralInstances has one argument constant, CentralInstances.
     */
    public final static String CMN_GETCENTRALINSTANCES = "GetCentralInstances";
    public final static String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";

}
