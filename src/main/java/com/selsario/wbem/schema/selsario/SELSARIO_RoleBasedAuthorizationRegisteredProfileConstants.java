package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * <p>
 * Description: RoleBasedAuthorization Profile
 * </p>
 * SELSARIO_RoleBasedAuthorizationRegisteredProfile
 */
public class SELSARIO_RoleBasedAuthorizationRegisteredProfileConstants extends CIM_RegisteredProfileConstants {

    /**
     * This literal is repeated as the Dependent class in
     * SELSARIO_RoleBasedAuthorizationReferencesWBEMServerConstants and as the conformant standard in
     * SELSARIO_RoleBasedAuthorizationServiceConformsToProfileConstants, so a rename must update all
     * three. The enumeration calls run in a fixed order. OpenConformantInstances is called first,
     * and a null EnumerationContext from it means nothing matched. PullConformantInstances then
     * repeats with the latest context until EndOfSequence is true. CloseConformantInstances ends a
     * sequence that is abandoned before EndOfSequence. Once a sequence is closed, its context is
     * no longer useful.
     */
    public static final String CCN_NAME = "SELSARIO_RoleBasedAuthorizationRegisteredProfile";

    /**
     * CloseConformantInstances
     * <p>
     * Description: The CloseConformantInstances method is used to close an enumeration started by a call to
     * OpenConformantInstances.The service will return a NULL for Enumeration Context after executing the command.
     * <p>
     * DescriptiveName		CloseConformantInstances
     */
    public static final String CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";

    /**
     * Name                 EnumerationContext
     * Type                 string
     * Qualifier            IN, EID, Description ( "An EnumerationContext acquired through the OpenConformantInstances method."
     */
    public static final String CAN_CLOSECONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";

    /**
     * OpenConformantInstances
     * <p>
     * Description: The OpenConformantInstances method is used to begin an
     * enumeration of instances of the specified class. If no class is
     * specified, the service will enumerate all CIM objects explicitly
     * mentioned in the conformance package. If a class is specified
     * that is not in the conformance package, the request will be
     * rejected as invalid.
     * If a null Enumeration Context is returned, there were no
     * instances found that matched the requested class.
     * <p>
     * DescriptiveName		OpenConformantInstances
     */


    public static final String CMN_OPENCONFORMANTINSTANCES = "OpenConformantInstances";

    /**
     * Name                 ResultClass
     * Type                 string
     * Qualifier            IN, EID, Description ( "An optional string that defines the class of the objects that will be returned."
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_RESULTCLASS = "ResultClass";

    /**
     * Name                 IncludedPropertyList
     * Type                 string
     * Qualifier            IN, EID, Description ( "If the InstanceType = InstanceWithPathList, the list of properties that are requested (or requested to be omitted)."
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_INCLUDEDPROPERTYLIST = "IncludedPropertyList";

    /**
     * Name                 OperationTimeout
     * Type                 uint32
     * Qualifier            IN, EID, Description ( "The suggested value for the time (in seconds) that the client is willing to wait for OpenConformantInstances to return the first group of results."
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_OPERATIONTIMEOUT = "OperationTimeout";

    /**
     * Name                 ContinueOnError
     * Type                 boolean
     * Qualifier            IN, EID, Description ( "When ContinueOnError is true, and it is possible to proceed with the DCP, the service must do so. If set to false, OpenConformantInstances stops on the first error. This flag is set to false by default. If this option is not acceptable to the client, the client may reject the operation."
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_CONTINUEONERROR = "ContinueOnError";

    /**
     * Name                 MaxObjectCount
     * Type                 uint16
     * Qualifier            IN, EID, Description ( "MaxObjectCount can be used by the client to request the maximum number of objects to be returned in the result.  The actual number returned if the last of the objects, is less than or equal to this value. In the case that no more objects remain to be returned, MaxObjectCount can be -1 to indicate that the response should include all remaining objects."
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";

    /**
     * Name                 EnumerationContext
     * Type                 string
     * Qualifier            OUT, EID, Description ( "A string which can be used as the input to PullConformantInstances or CloseConformantInstances to reference the enumeration."
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";

    /**
     * Name                 EndOfSequence
     * Type                 boolean
     * Qualifier            OUT, EID, Description ( "This value indicates if all instances have been delivered."
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";

    /**
     * Name                 InstanceType
     * Type                 uint16
     * Qualifier            IN, EID, ValueMap {0, 1, 2, 3}, Values {Instances, InstancePaths, InstanceWithPath, InstanceWithPathList}, Description ( "0 = Instances (Not Supported) , 1= Instances Paths (Not Supported), 2 = InstancesWithPath, 3 = InstanceWithPathList"
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";

    /**
     * Name                 InstanceWithPathList
     * Type                 array [string]
     * Qualifier            OUT, EID, Description ( "Array of comma delimitated string value. The string value contains the Instance Name in the first string position. Each subsequent string value contains a comma delimitated list of the requested properties. List of Properties that are requested (or requested to be omitted) is specified using the IncludedPropertyList parameter."
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";

    /**
     * PullConformantInstances
     * <p>
     * Description: The PullConformantInstances method is used to deliver
     * chunks of data as a part of an enumeration sequence.
     * <p>
     * Once the enumeration has been closed, either automatically due to
     * the reaching the end of the data or because of a call to
     * CloseConformantInstances, the Enumeration Context returned on
     * the call to OpenConformantInstances or the previous call to
     * PullConformantInstances is no longer useful.
     * <p>
     * DescriptiveName		PullConformantInstances
     */


    public static final String CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";

    /**
     * Name                 MaxObjectCount
     * Type                 uint16
     * Qualifier            IN, EID, Description ( "MaxObjectCount can be used by the client to request the maximum number of objects to be returned in the result.  The actual number returned if the last of the objects, is less than or equal to this value. In the case that no more objects remain to be returned, MaxObjectCount can be -1 to indicate that the response should include all remaining objects."
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";

    /**
     * Name                 EnumerationContext
     * Type                 string
     * Qualifier            IN, EID, Description ( "The context which represents the particular instance of episode reference to a specific enumeration sequence"
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";

    /**
     * Name                 EndOfSequence
     * Type                 boolean
     * Qualifier            OUT, EID, Description ( "This value indicates if all instances have been delivered."
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";

    /**
     * Name                 InstanceType
     * Type                 uint16
     * Qualifier            IN, EID, ValueMap {0, 1, 2, 3}, Values {Instances, InstancePaths, InstanceWithPath, InstanceWithPathList}, Description ( "0 = Instances (Not Supported) , 1= Instances Paths (Not Supported), 2 = InstancesWithPath, 3 = InstanceWithPathList"
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";

    /**
     * Name                 InstanceWithPathList
     * Type                 array [string]
     * Qualifier            OUT, EID, Description ( "Array of comma delimitated string value. The string value contains the Instance Name in the first string position. Each subsequent string value contains a comma delimitated list of the requested properties. List of Properties that are requested (or requested to be omitted) is specified using the IncludedPropertyList parameter."
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";

    /**
     * GetCentralInstances
     * <p>
     * Description: The GetCentralInstances method returns the instances of
     * the central instance class of the profile.
     * <p>
     * DescriptiveName		GetCentralInstances
     */


    public static final String CMN_GETCENTRALINSTANCES = "GetCentralInstances";

    /**
     * Name                 CentralInstances
     * Type                 array [REF CIM_HostedService]
     * Qualifier            OUT, EID, Description ( "This is a way of finding a starting point for obtaining some information defined in the referenced profiles.  This is the Central Instance of the profile."
     */
    public static final String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";


}
