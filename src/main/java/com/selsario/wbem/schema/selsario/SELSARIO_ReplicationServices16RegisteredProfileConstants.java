package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * SELSARIO_ReplicationServices16RegisteredProfileConstants
 * <p>
 * Replication services provides a set of APIs to manage zones, replication groups, volume group workflows and pools
 *
 */
public class SELSARIO_ReplicationServices16RegisteredProfileConstants extends CIM_RegisteredProfileConstants {

    /**
     * This is the class name string sent in CIM requests for this profile, and it must match the
     * registered class name exactly. As a static final String it is a compile-time constant, so
     * its value is copied into every class that reads it, and those classes must be recompiled
     * after a change.
     */
    public static final String CCN_NAME = "SELSARIO_ReplicationServices16RegisteredProfile";

    /**
     * CloseConformantInstances
     * <p>
     * Description: The CloseConformantInstances method is used to close an enumeration started by a call to
     * OpenConformantInstances.The service will return a NULL for Enumeration Context after executing the command.
     */
    public static final String CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";
    /**
     * Pass the context returned by OpenConformantInstances or by the most recent
     * PullConformantInstances. After the close, the service returns null for it, so the old value
     * must not be sent again.
     */
    public static final String CAN_CLOSECONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";

    /**
     * OpenConformantInstances
     * <p>
     * Description: The OpenConformantInstances method is used to begin an enumeration of instances of the specified
     * class. If no class is specified, the service will enumerate all CIM objects explicitly mentioned in the
     * conformance package. If a class is specified that is not in the conformance package, the request will be
     * rejected as invalid.If a null Enumeration Context is returned, there were no instances found that matched the
     * requested class. Workflow Pool IP Interface Replication Group Zone Array
     * RegisteredProfile MaxObjectCount can be used by the client to request the
     * maximum number of objects to be returned in the result. The actual number returned if the last of the objects,
     * is less than or equal to this value. In the case that no more objects remain to be returned, MaxObjectCount
     * can be -1 to indicate that the response should include all remaining objects. When using InstanceWithPathList
     * as the InstanceType parameter, set the IncludedPropertyList array to null to request all properties, or include
     * at least 1 empty string to request that no properties be returned
     */
    public static final String CMN_OPENCONFORMANTINSTANCES = "OpenConformantInstances";
    /**
     * This argument is optional. If it is omitted, every object in the conformance package is
     * enumerated, and a class outside that package is rejected as invalid.
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_RESULTCLASS = "ResultClass";
    /**
     * This argument is read only with InstanceWithPathList. A null array asks for all properties,
     * and an array holding at least one empty string asks for none.
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_INCLUDEDPROPERTYLIST = "IncludedPropertyList";
    public static final String CAN_OPENCONFORMANTINSTANCES_OPERATIONTIMEOUT = "OperationTimeout";
    public static final String CAN_OPENCONFORMANTINSTANCES_CONTINUEONERROR = "ContinueOnError";
    /**
     * A value of -1 asks for all remaining objects in one reply. Any other value caps the reply at
     * that many objects.
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
    /**
     * Open, Pull and Close all use the same argument name here, so the value returned under this
     * key is sent back unchanged on the next call. A null value means no instance matched the
     * requested class.
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public static final String CAN_OPENCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
    public static final String CAN_OPENCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public static final String CAN_OPENCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";

    /**
     * PullConformantInstances
     * <p>
     * Description: The PullConformantInstances method is used to deliver chunks of data as a part of an enumeration
     * sequence. Once the enumeration has been closed, either automatically due to the reaching the end of the data
     * or because of a call to  CloseConformantInstances, the Enumeration Context returned on the call to
     * OpenConformantInstances or the previous call to PullConformantInstances is no longer useful. Workflow Pool IP
     * Interface Replication Group Zone Array RegisteredProfile When Using InstanceWithPathList as the InstanceType
     * parameter. When using InstanceWithPathList as the InstanceType parameter, set the IncludedPropertyList array to
     * null to request all properties, or include at least 1 empty string to request that no properties be returned
     */
    public static final String CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";
    public static final String CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
    public static final String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public static final String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
    public static final String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public static final String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";


    /*
     * GetCentralInstances
     *
     * Description: The GetCentralInstances method returns the instance of
     * the central instance class listing the particular zone framework
     * instances. Workflow Pool Zone Array IP Interface RegisteredProfile Replication Group
     */
    public static final String CMN_GETCENTRALINSTANCES = "GetCentralInstances";
    public static final String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";
}
