/*
 * Collects the strings used to address SELSARIO_FSStatisticsService: its class name, four property
 * names, and the names of eight methods with their arguments. A caller names a method with a CMN_
 * constant and keys its parameters with the matching CAN_ constants. Each field is a static final
 * String set from a literal, so other classes compile the value in. A changed string reaches them
 * only after they are recompiled.
 */
package com.selsario.wbem.schema.selsario;

/**
 * Class, property, method and argument names of SELSARIO_FSStatisticsService. Argument constants are
 * named CAN_<method>_<argument> after their CMN_ method.
 */
public class SELSARIO_FSStatisticsServiceConstants extends com.selsario.wbem.schema.cim.CIM_FileSystemStatisticsServiceConstants
{
   public static final String CCN_NAME = "SELSARIO_FSStatisticsService";
   
   
   public static final String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
   public static final String CPN_SYSTEMNAME = "SystemName";
   public static final String CPN_CREATIONCLASSNAME = "CreationClassName";
   public static final String CPN_NAME = "Name";
   
   
   public static final String CMN_GETSTATISTICSCOLLECTION = "GetStatisticsCollection";
   /**
    * Job is an argument of three methods here, and each has its own constant, so renaming one
    * leaves the others untouched.
    */
   public static final String CAN_GETSTATISTICSCOLLECTION_JOB = "Job";
   public static final String CAN_GETSTATISTICSCOLLECTION_ELEMENTTYPES = "ElementTypes";
   public static final String CAN_GETSTATISTICSCOLLECTION_OTHERELEMENTTYPEDESCRIPTIONS = "OtherElementTypeDescriptions";
   public static final String CAN_GETSTATISTICSCOLLECTION_MANIFESTCOLLECTION = "ManifestCollection";
   public static final String CAN_GETSTATISTICSCOLLECTION_STATISTICSFORMAT = "StatisticsFormat";
   /**
    * Holds the same string as CAN_CREATEMANIFESTCOLLECTION_STATISTICS, but the two are separate
    * fields and can drift apart.
    */
   public static final String CAN_GETSTATISTICSCOLLECTION_STATISTICS = "Statistics";
   
   
   public static final String CMN_CREATEMANIFESTCOLLECTION = "CreateManifestCollection";
   public static final String CAN_CREATEMANIFESTCOLLECTION_STATISTICS = "Statistics";
   public static final String CAN_CREATEMANIFESTCOLLECTION_ELEMENTNAME = "ElementName";
   /**
    * ManifestCollection is an argument of GetStatisticsCollection, CreateManifestCollection,
    * AddOrModifyManifest and RemoveManifests, with one constant for each method.
    */
   public static final String CAN_CREATEMANIFESTCOLLECTION_MANIFESTCOLLECTION = "ManifestCollection";
   
   
   public static final String CMN_ADDORMODIFYMANIFEST = "AddOrModifyManifest";
   public static final String CAN_ADDORMODIFYMANIFEST_MANIFESTCOLLECTION = "ManifestCollection";
   public static final String CAN_ADDORMODIFYMANIFEST_ELEMENTTYPE = "ElementType";
   public static final String CAN_ADDORMODIFYMANIFEST_OTHERELEMENTTYPEDESCRIPTION = "OtherElementTypeDescription";
   public static final String CAN_ADDORMODIFYMANIFEST_ELEMENTNAME = "ElementName";
   public static final String CAN_ADDORMODIFYMANIFEST_STATISTICSLIST = "StatisticsList";
   public static final String CAN_ADDORMODIFYMANIFEST_MANIFEST = "Manifest";
   
   
   public static final String CMN_REMOVEMANIFESTS = "RemoveManifests";
   public static final String CAN_REMOVEMANIFESTS_MANIFESTCOLLECTION = "ManifestCollection";
   public static final String CAN_REMOVEMANIFESTS_MANIFESTS = "Manifests";
   
   
   /**
    * StartService and StopService have no argument constants in this class.
    */
   public static final String CMN_STARTSERVICE = "StartService";
   
   
   public static final String CMN_STOPSERVICE = "StopService";
   
   
   public static final String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
   public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
   public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
   public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";
   
   
   public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
   public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
   public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
   public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
   
}
