package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.snia.SNIA_IndicationConfigurationServiceConstants;

/**
 * These are compile-time String constants, so their values are copied into calling classes. After
 * changing one, recompile every class that uses it.
 */
public class SELSARIO_IndicationConfigurationServiceConstants extends SNIA_IndicationConfigurationServiceConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_IndicationConfigurationService";
    
    /**
     * TestListener() method constants that match .mof definition.
     */
    public static final String CMN_TESTLISTENER = "TestListener";
    /**
     * Protocol and Destination are the only argument names declared for TestListener.
     */
    public static final String CAN_TESTLISTENER_PROTOCOL = "Protocol";
    public static final String CAN_TESTLISTENER_DESTINATION = "Destination";
    
    /**
     * CreateAndSubscribe() method constants that match .mof definition.
     */
    public static final String CMN_CREATEANDSUBSCRIBE = "CreateAndSubscribe";
    public static final String CAN_CREATEANDSUBSCRIBE_INDICATIONFILTER = "IndicationFilter";
    /**
     * FilterCollection is declared separately for five methods in this class. The copies share a
     * value, but nothing keeps them in step.
     */
    public static final String CAN_CREATEANDSUBSCRIBE_FILTERCOLLECTION = "FilterCollection";
    public static final String CAN_CREATEANDSUBSCRIBE_LISTENERDESTINATION = "ListenerDestination";
    public static final String CAN_CREATEANDSUBSCRIBE_SUBSCRIPTIONDATA = "SubscriptionData";
    public static final String CAN_CREATEANDSUBSCRIBE_SUBSCRIPTION = "Subscription";
    
    /**
     * CreateFilterCollection() method constants that match .mof definition.
     */
    public static final String CMN_CREATEFILTERCOLLECTION = "CreateFilterCollection";
    public static final String CAN_CREATEFILTERCOLLECTION_FILTERCOLLECTIONNAME = "FilterCollectionName";
    public static final String CAN_CREATEFILTERCOLLECTION_MEMBERS = "Members";
    public static final String CAN_CREATEFILTERCOLLECTION_FILTERCOLLECTION = "FilterCollection";
    
    /**
     * AddFilterToCollection() method constants that match .mof definition.
     */
    public static final String CMN_ADDFILTERTOCOLLECTION = "AddFilterToCollection";
    /**
     * Members and FilterCollection repeat the CreateFilterCollection values, but each method has
     * its own constant.
     */
    public static final String CAN_ADDFILTERTOCOLLECTION_MEMBERS = "Members";
    public static final String CAN_ADDFILTERTOCOLLECTION_FILTERCOLLECTION = "FilterCollection";
    
    /**
     * RemoveFilterFromCollection() method constants that match .mof definition.
     */
    public static final String CMN_REMOVEFILTERFROMCOLLECTION = "RemoveFilterFromCollection";
    public static final String CAN_REMOVEFILTERFROMCOLLECTION_MEMBERS = "Members";
    public static final String CAN_REMOVEFILTERFROMCOLLECTION_FILTERCOLLECTION = "FilterCollection";
    
    /**
     * DeleteFilterCollection() method constants that match .mof definition.
     */
    public static final String CMN_DELETEFILTERCOLLECTION = "DeleteFilterCollection";
    public static final String CAN_DELETEFILTERCOLLECTION_FILTERCOLLECTION = "FilterCollection";
    /**
     * RemoveMembers is the only argument name unique to DeleteFilterCollection.
     */
    public static final String CAN_DELETEFILTERCOLLECTION_REMOVEMEMBERS = "RemoveMembers";
    
    /**
     * StartService() method constants that match .mof definition.
     */
    public static final String CMN_STARTSERVICE = "StartService";
    
    /**
     * StopService() method constants that match .mof definition.
     */
    public static final String CMN_STOPSERVICE = "StopService";
    
    /**
     * ChangeAffectedElementsAssignedSequence() method constants that match .mof definition.
     */
    public static final String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
    /**
     * Job appears for both this method and RequestStateChange below, as two independent constants.
     */
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";
    
    /**
     * RequestStateChange() method constants that match .mof definition.
     */
    public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
    /**
     * These three names repeat those in SELSARIO_IndicationServiceConstants and
     * SELSARIO_JRecordLogConstants, so change them together.
     */
    public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
    public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
