/*
 * Supplies the name strings for SELSARIO_Software14RegisteredProfile: the class name, four method
 * names (Close, Open, Pull and GetCentralInstances) and the arguments of each. Callers find a
 * method by its CMN_ constant and find its parameters by the CAN_ constants that carry the same
 * method name. Nothing here is computed, and nothing changes at run time.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * Method and argument names for SELSARIO_Software14RegisteredProfile. Any same-named parent field is
 * hidden, so references through the parent type still see the parent's value.
 */
public class SELSARIO_Software14RegisteredProfileConstants extends CIM_RegisteredProfileConstants {

    /**
     * Matches the constants' own type name with the Constants suffix removed.
     */
    public final static String CCN_NAME = "SELSARIO_Software14RegisteredProfile";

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
    /**
     * InstanceType and InstanceWithPathList appear for Open and Pull but not for Close, which has
     * only EnumerationContext.
     */
    public final static String CAN_OPENCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public final static String CAN_OPENCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
    public final static String CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";
    public final static String CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
    public final static String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public final static String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
    public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
    /**
     * Unlike the enumeration methods, GetCentralInstances has a single argument, CentralInstances.
     */
    public final static String CMN_GETCENTRALINSTANCES = "GetCentralInstances";
    public final static String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";

}
