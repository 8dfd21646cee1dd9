/*
 * Names the JobControl15 registered profile class, four of its methods and each method's argument
 * names as string constants. OpenConformantInstances and PullConformantInstances share five
 * argument names, and CloseConformantInstances shares EnumerationContext with both. Each method
 * still declares its own constant for every argument, so each method's set can be read on its own.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * CCN_NAME must stay equal to the class named at the profile end of the ElementSoftwareIdentity,
 * ReferencesArray16 and ConformsToSMIS16 association constants.
 */
public class SELSARIO_JobControl15RegisteredProfileConstants extends CIM_RegisteredProfileConstants
{
    // Constants for the name of this profile.
    public static final String CCN_NAME = "SELSARIO_JobControl15RegisteredProfile";
    
    /**
     * CloseConformantInstances() method constants that match .mof definition.
     */
    public static final String CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";
    public static final String CAN_CLOSECONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    
    /**
     * OpenConformantInstances() method constants that match .mof definition.
     */
    public static final String CMN_OPENCONFORMANTINSTANCES = "OpenConformantInstances";
    /**
     * OpenConformantInstances takes nine arguments, more than any other method here.
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_RESULTCLASS = "ResultClass";
    public static final String CAN_OPENCONFORMANTINSTANCES_INCLUDEDPROPERTYLIST = "IncludedPropertyList";
    public static final String CAN_OPENCONFORMANTINSTANCES_OPERATIONTIMEOUT = "OperationTimeout";
    public static final String CAN_OPENCONFORMANTINSTANCES_CONTINUEONERROR = "ContinueOnError";
    public static final String CAN_OPENCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
    public static final String CAN_OPENCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public static final String CAN_OPENCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
    public static final String CAN_OPENCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public static final String CAN_OPENCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
    
    /**
     * PullConformantInstances() method constants that match .mof definition.
     */
    public static final String CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";
    /**
     * Pull's five names repeat Open's last five; ResultClass, IncludedPropertyList,
     * OperationTimeout and ContinueOnError appear only under Open.
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
    public static final String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public static final String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
    public static final String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public static final String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
    
    /**
     * GetCentralInstances() method constants that match .mof definition.
     */
    public static final String CMN_GETCENTRALINSTANCES = "GetCentralInstances";
    /**
     * GetCentralInstances has this single argument.
     */
    public static final String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";
}
