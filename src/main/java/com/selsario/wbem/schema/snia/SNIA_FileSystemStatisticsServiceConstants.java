/*
 * Collects the string names for the SNIA_FileSystemStatisticsService class, its methods and each
 * method's parameters, on top of CIM_StatisticsServiceConstants. Each CMN_ constant names a
 * method, and the CAN_ constants after it name that method's parameters, with the method name in
 * their prefix. Several parameters share a value, such as Job, Statistics and ManifestCollection.
 * Each still gets its own constant, so one method's parameter set can be read or changed without
 * touching another's.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_StatisticsServiceConstants;

public class SNIA_FileSystemStatisticsServiceConstants extends CIM_StatisticsServiceConstants {

    public final static String CCN_NAME = "SNIA_FileSystemStatisticsService";

    // method names
    public final static String CMN_GETSTATISTICSCOLLECTION = "GetStatisticsCollection";

    // parameter names
    public final static String CAN_GETSTATISTICSCOLLECTION_JOB = "Job";
    /**
     * The string Job also appears under ChangeAffectedElementsAssignedSequence and
     * RequestStateChange, each with its own constant.
     */
    public final static String CAN_GETSTATISTICSCOLLECTION_ELEMENTTYPES = "ElementTypes";
    public final static String CAN_GETSTATISTICSCOLLECTION_OTHERELEMENTTYPEDESCRIPTIONS = "OtherElementTypeDescriptions";
    public final static String CAN_GETSTATISTICSCOLLECTION_MANIFESTCOLLECTION = "ManifestCollection";
    public final static String CAN_GETSTATISTICSCOLLECTION_STATISTICSFORMAT = "StatisticsFormat";
    /**
     * Statistics is also the value of CAN_CREATEMANIFESTCOLLECTION_STATISTICS, so the string alone
     * cannot tell which method a parameter belongs to; the method name has to go with it.
     */
    public final static String CAN_GETSTATISTICSCOLLECTION_STATISTICS = "Statistics";

    // method names
    public final static String CMN_CREATEMANIFESTCOLLECTION = "CreateManifestCollection";

    // parameter names
    public final static String CAN_CREATEMANIFESTCOLLECTION_STATISTICS = "Statistics";
    public final static String CAN_CREATEMANIFESTCOLLECTION_ELEMENTNAME = "ElementName";
    /**
     * ManifestCollection is a parameter name for GetStatisticsCollection,
     * CreateManifestCollection, AddOrModifyManifest and RemoveManifests alike.
     */
    public final static String CAN_CREATEMANIFESTCOLLECTION_MANIFESTCOLLECTION = "ManifestCollection";

    // method names
    public final static String CMN_ADDORMODIFYMANIFEST = "AddOrModifyManifest";

    // parameter names
    public final static String CAN_ADDORMODIFYMANIFEST_MANIFESTCOLLECTION = "ManifestCollection";
    public final static String CAN_ADDORMODIFYMANIFEST_ELEMENTTYPE = "ElementType";
    public final static String CAN_ADDORMODIFYMANIFEST_OTHERELEMENTTYPEDESCRIPTION = "OtherElementTypeDescription";
    public final static String CAN_ADDORMODIFYMANIFEST_ELEMENTNAME = "ElementName";
    public final static String CAN_ADDORMODIFYMANIFEST_STATISTICSLIST = "StatisticsList";
    public final static String CAN_ADDORMODIFYMANIFEST_MANIFEST = "Manifest";

    // method names
    public final static String CMN_REMOVEMANIFESTS = "RemoveManifests";

    // parameter names
    public final static String CAN_REMOVEMANIFESTS_MANIFESTCOLLECTION = "ManifestCollection";
    public final static String CAN_REMOVEMANIFESTS_MANIFESTS = "Manifests";

    // method names
    public final static String CMN_STARTSERVICE = "StartService";

    // method names
    public final static String CMN_STOPSERVICE = "StopService";

    // method names
    public final static String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";

    // parameter names
    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";

    // method names
    public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";

    // parameter names
    public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";
    /**
     * RequestedState, Job and TimeoutPeriod have identical values in the LocalFileSystem,
     * LogicalDisk and MediaMovementService constants.
     */
    public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";

}
