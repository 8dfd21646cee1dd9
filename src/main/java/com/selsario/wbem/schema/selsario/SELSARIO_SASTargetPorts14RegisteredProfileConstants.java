package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * Description: Element profile for  "SAS Target Ports" contains all static information for the Sub Profile.
 */
public class SELSARIO_SASTargetPorts14RegisteredProfileConstants extends CIM_RegisteredProfileConstants {

    /**
     * Three association classes repeat this literal: ElementSoftwareIdentity, ReferencesArray16
     * and ConformsToSMIS16. A rename has to be made in all four places, and because the constant
     * is inlined, readers of it must be recompiled. Enumeration runs as Open, then Pull with the
     * latest context until EndOfSequence is true, and then Close only if stopping early. A null
     * context from Open means no matches, and the context is null whenever EndOfSequence is true.
     * InstanceType must be 2 or 3, because 0 and 1 are not supported.
     */
    public static final String CCN_NAME = "SELSARIO_SASTargetPorts14RegisteredProfile";

    /**
     * CloseConformantInstances
     * <p>
     * Description: The CloseConformantInstances method is used to close an
     * enumeration started by a call to OpenConformantInstances.
     * <p>
     * The service will return a NULL for Enumeration Context after
     * executing the command.
     * <p>
     * DescriptiveName 	CloseConformantInstances
     */
    public static final String CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";

    /**
     * Name 		 	EnumerationContext
     * Type 		 	String
     * Qualifiers 	 	IN,
     * Description (	"The EnumerationContext context return on the call to
     * OpenConformantInstances or the previous call to PullConformantInstances " )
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
     * <p>
     * If a null Enumeration Context is returned, there were no
     * instances found that matched the requested class.
     * <p>
     * <p>
     * MaxObjectCount can be used by the client to request the
     * maximum number of objects to be returned in the result. The
     * actual number returned if the last of the objects, is less than or
     * equal to this value. In the case that no more objects remain to be
     * returned, MaxObjectCount can be -1 to indicate that the response
     * should include all remaining objects.
     * <p>
     * When using InstanceWithPathList as the InstanceType parameter,
     * set the IncludedPropertyList array to null to request all
     * properties, or include at least 1 empty string to request that no
     * properties be returned
     * <p>
     * DescriptiveName 	OpenConformantInstances
     */
    public static final String CMN_OPENCONFORMANTINSTANCES = "OpenConformantInstances";

    /**
     * Name 		 		ResultClass
     * Type 		 		String
     * Qualifiers 	 		IN,
     * Description ( "An IN parameter that defines the class of the objects that will be
     * returned." )
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_RESULTCLASS = "ResultClass";

    /**
     * Name 		 		IncludedPropertyList
     * Type 		 		String[]
     * Qualifiers 	 		IN,
     * Description ( "The list of properties that are requested (or requested to be
     * omitted) for each Instance name. By default all properties will be returned.
     * The list is valid only if InstanceType is set to InstanceWithPathList." )
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_INCLUDEDPROPERTYLIST = "IncludedPropertyList";

    /**
     * Name 		 		OperationTimeout
     * Type 		 		uint32
     * Qualifiers 	 		IN,
     * Description ( "The suggested value for the time (in seconds) that the client is
     * willing to wait for OpenConformantInstances to return the first
     * group of results." )
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_OPERATIONTIMEOUT = "OperationTimeout";

    /**
     * Name 		 		ContinueOnError
     * Type 		 		boolean
     * Qualifiers 	 		IN,
     * Description ( "When ContinueOnError is true, and it is possible to proceed with the
     * DCP, the service must do so. If set to false,
     * OpenConformantInstances stops on the first error. This flag is set to
     * false by default. If this option is not acceptable to the client, the
     * client may reject the operation." )
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_CONTINUEONERROR = "ContinueOnError";

    /**
     * Name 		 		MaxObjectCount
     * Type 		 		uint16
     * Qualifiers 	 		IN,
     * Description (	"MaxObjectCount can be used by the client to request the
     * maximum number of objects to be returned in the result.  The
     * actual number returned if the last of the objects, is less than or
     * equal to this value. In the case that no more objects remain to be
     * returned, MaxObjectCount can be -1 to indicate that the response
     * should include all remaining objects.")
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";

    /**
     * Name 		 		EnumerationContext
     * Type 		 		String
     * Qualifiers 	 		OUT,
     * Description ( "The Enumeration Context return to the client. This value must
     * be used by the client when requesting data on any subsequent
     * "Pull" commands for this enumeration request. This value is null
     * if the EndOfSequence is TRUE." )
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";

    /**
     * Name 		 		EndOfSequence
     * Type 		 		boolean
     * Qualifiers 	 		OUT,
     * Description ( "This value indicates if all instances have been delivered." )
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";

    /**
     * Name 		 		InstanceType
     * Type 		 		uint16
     * Qualifiers 	 		IN,
     * Description ( "The desired type of object to be returned via the results of this
     * operation. Instances (0) and InstancePaths (1) are not supported,
     * 2 = InstancesWithPath, 3 = InstanceWithPathList." )
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";

    /**
     * Name 		 		InstanceWithPathList
     * Type 		 		String[]
     * Qualifiers 	 		OUT,
     * Description ( "Array of comma delimitated string value. The string value contains
     * the Instance Name in the first string position. Each subsequent
     * string value contains a comma delimitated list of the requested
     * properties. List of Properties that are requested (or requested to be
     * omitted) is specified using the IncludedPropertyList parameter." )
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
     * When using InstanceWithPathList as the InstanceType parameter,
     * set the IncludedPropertyList array to null to request all
     * properties, or include at least 1 empty string to request that no
     * properties be returned
     * <p>
     * DescriptiveName 	PullConformantInstances
     */
    public static final String CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";

    /**
     * Name 		 		MaxObjectCount
     * Type 		 		uint16
     * Qualifiers 	 		IN,
     * Description (	"MaxObjectCount can be used by the client to request the
     * maximum number of objects to be returned in the result.  The
     * actual number returned if the last of the objects, is less than or
     * equal to this value. In the case that no more objects remain to be
     * returned, MaxObjectCount can be -1 to indicate that the response
     * should include all remaining objects." )
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";

    /**
     * Name 		 		EnumerationContext
     * Type 		 		String
     * Qualifiers 	 		IN,
     * Description ( "The context which represents the particular instance of episode
     * reference to a specific enumeration sequence" )
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";

    /**
     * Name 		 		EndOfSequence
     * Type 		 		boolean
     * Qualifiers 	 		OUT,
     * Description ( "This value indicates when all instances have been delivered." )
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";

    /**
     * Name 		 		InstanceType
     * Type 		 		uint16
     * Qualifiers 	 		IN,
     * Description ( "The desired type of object to be returned via the results of this
     * operation. Instances (0) and InstancePaths (1) are not supported,
     * 2 = InstancesWithPath, 3 = InstanceWithPathList." )
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";

    /**
     * Name 		 		InstanceWithPathList
     * Type 		 		String[]
     * Qualifiers 	 		OUT,
     * Description ( "Array of comma delimitated string value. The string value contains
     * the Instance Name in the first string position. Each subsequent
     * string value contains a comma delimitated list of the requested
     * properties. List of Properties that are requested (or requested to be
     * omitted) is specified using the IncludedPropertyList parameter." )
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";

    /*
     * GetCentralInstances
     *
     * Description: The GetCentralInstances method returns the instances of
     * the central instance class of the profile.
     *
     * DescriptiveName		GetCentralInstances
     */


    public static final String CMN_GETCENTRALINSTANCES = "GetCentralInstances";

    /*
     * CentralInstances           array [REF CIM_HostedService]         OUT, EID, , This is a way of finding a starting point for obtaining some information defined in the referenced profiles.  This is the Central Instance of the profile.
     */

    public static final String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";

}
