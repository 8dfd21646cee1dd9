/*
 * Gives the class, method and argument name strings for SELSARIO_SimpleIdentityRegisteredProfile,
 * for building or reading CIM requests against that class. Each CAN_ constant is tied by its
 * prefix to one CMN_ method: Open has nine argument names, Pull five, Close one and
 * GetCentralInstances one.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * Method and argument names for SELSARIO_SimpleIdentityRegisteredProfile. The set matches the other
 * registered-profile constants here, differing only in CCN_NAME.
 */
public class SELSARIO_SimpleIdentityRegisteredProfileConstants extends CIM_RegisteredProfileConstants {

    /**
     * A misspelling here sends a different class name to every piece of code that reads this
     * constant.
     */
    public final static String CCN_NAME = "SELSARIO_SimpleIdentityRegisteredProfile";

    public final static String CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";
    public final static String CAN_CLOSECONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    /**
     * The EnumerationContext, EndOfSequence, InstanceType and InstanceWithPathList argument
     * constants after this line exist under both the OPEN and PULL prefixes with identical values.
     */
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
     * MaxObjectCount comes first here but in the middle of Open's list; the order of these fields
     * has no effect on their values.
     */
    public final static String CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";
    public final static String CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
    public final static String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public final static String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
    public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public final static String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
    public final static String CMN_GETCENTRALINSTANCES = "GetCentralInstances";
    public final static String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";

}
