/*
 * Gathers the string constants for SELSARIO_FileExportService: its class name, five property
 * names, and the names of ten methods. Each method is followed by CAN_ constants that name its
 * arguments. Callers pick a method by its CMN_ value and key each parameter with the matching CAN_
 * value, so the compiler cannot check any of these strings against the class definition. All
 * fields are compile-time constants inlined into callers, which must be recompiled after any
 * change.
 */
package com.selsario.wbem.schema.selsario;

/**
 * Names for SELSARIO_FileExportService. Its parent comes from the snia package. Each method keeps
 * its own argument constants even where the strings coincide.
 */
public class SELSARIO_FileExportServiceConstants extends com.selsario.wbem.schema.snia.SNIA_FileExportServiceConstants
{
   /**
    * Hides any same-named field of the snia parent, so reading
    * SNIA_FileExportServiceConstants.CCN_NAME still yields the parent's own value, if it declares
    * one.
    */
   public static final String CCN_NAME = "SELSARIO_FileExportService";
   
   
   public static final String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
   public static final String CPN_SYSTEMNAME = "SystemName";
   public static final String CPN_CREATIONCLASSNAME = "CreationClassName";
   public static final String CPN_NAME = "Name";
   public static final String CPN_ELEMENTNAME = "ElementName";
   
   
   /**
    * CreateExportedShare takes ten arguments. Its SNIA_ variant below uses the same ten strings,
    * and ModifyExportedShare adds InUseOptions and WaitTime to them.
    */
   public static final String CMN_CREATEEXPORTEDSHARE = "CreateExportedShare";
   public static final String CAN_CREATEEXPORTEDSHARE_ELEMENTNAME = "ElementName";
   public static final String CAN_CREATEEXPORTEDSHARE_COMMENT = "Comment";
   public static final String CAN_CREATEEXPORTEDSHARE_JOB = "Job";
   public static final String CAN_CREATEEXPORTEDSHARE_ROOT = "Root";
   public static final String CAN_CREATEEXPORTEDSHARE_SHAREDELEMENTPATH = "SharedElementPath";
   public static final String CAN_CREATEEXPORTEDSHARE_GOAL = "Goal";
   /**
    * TheShare is an argument of five methods: create, modify, release and both SNIA_ methods. Each
    * method has its own field, so changing one string does not change the others.
    */
   public static final String CAN_CREATEEXPORTEDSHARE_THESHARE = "TheShare";
   public static final String CAN_CREATEEXPORTEDSHARE_DEFAULTUSERID = "DefaultUserId";
   public static final String CAN_CREATEEXPORTEDSHARE_ROOTACCESSHOSTS = "RootAccessHosts";
   public static final String CAN_CREATEEXPORTEDSHARE_ACCESSPOINTPORTS = "AccessPointPorts";
   
   
   public static final String CMN_MODIFYEXPORTEDSHARE = "ModifyExportedShare";
   public static final String CAN_MODIFYEXPORTEDSHARE_ELEMENTNAME = "ElementName";
   public static final String CAN_MODIFYEXPORTEDSHARE_COMMENT = "Comment";
   public static final String CAN_MODIFYEXPORTEDSHARE_JOB = "Job";
   public static final String CAN_MODIFYEXPORTEDSHARE_ROOT = "Root";
   public static final String CAN_MODIFYEXPORTEDSHARE_SHAREDELEMENTPATH = "SharedElementPath";
   public static final String CAN_MODIFYEXPORTEDSHARE_GOAL = "Goal";
   public static final String CAN_MODIFYEXPORTEDSHARE_THESHARE = "TheShare";
   public static final String CAN_MODIFYEXPORTEDSHARE_DEFAULTUSERID = "DefaultUserId";
   public static final String CAN_MODIFYEXPORTEDSHARE_ROOTACCESSHOSTS = "RootAccessHosts";
   public static final String CAN_MODIFYEXPORTEDSHARE_ACCESSPOINTPORTS = "AccessPointPorts";
   /**
    * InUseOptions and WaitTime occur only in ModifyExportedShare, ReleaseExportedShare and
    * SNIA_ModifyExportedShare, and CreateExportedShare has neither.
    */
   public static final String CAN_MODIFYEXPORTEDSHARE_INUSEOPTIONS = "InUseOptions";
   public static final String CAN_MODIFYEXPORTEDSHARE_WAITTIME = "WaitTime";
   
   
   /**
    * ReleaseExportedShare has four arguments, with no name, root or path arguments, and the share
    * to release goes in as TheShare.
    */
   public static final String CMN_RELEASEEXPORTEDSHARE = "ReleaseExportedShare";
   public static final String CAN_RELEASEEXPORTEDSHARE_JOB = "Job";
   public static final String CAN_RELEASEEXPORTEDSHARE_THESHARE = "TheShare";
   public static final String CAN_RELEASEEXPORTEDSHARE_INUSEOPTIONS = "InUseOptions";
   public static final String CAN_RELEASEEXPORTEDSHARE_WAITTIME = "WaitTime";
   
   
   /**
    * The SNIA_ prefix is part of the method string itself, so CMN_SNIA_CREATEEXPORTEDSHARE and
    * CMN_CREATEEXPORTEDSHARE name two different methods.
    */
   public static final String CMN_SNIA_CREATEEXPORTEDSHARE = "SNIA_CreateExportedShare";
   public static final String CAN_SNIA_CREATEEXPORTEDSHARE_ELEMENTNAME = "ElementName";
   public static final String CAN_SNIA_CREATEEXPORTEDSHARE_COMMENT = "Comment";
   public static final String CAN_SNIA_CREATEEXPORTEDSHARE_JOB = "Job";
   public static final String CAN_SNIA_CREATEEXPORTEDSHARE_ROOT = "Root";
   public static final String CAN_SNIA_CREATEEXPORTEDSHARE_SHAREDELEMENTPATH = "SharedElementPath";
   public static final String CAN_SNIA_CREATEEXPORTEDSHARE_GOAL = "Goal";
   public static final String CAN_SNIA_CREATEEXPORTEDSHARE_THESHARE = "TheShare";
   public static final String CAN_SNIA_CREATEEXPORTEDSHARE_DEFAULTUSERID = "DefaultUserId";
   public static final String CAN_SNIA_CREATEEXPORTEDSHARE_ROOTACCESSHOSTS = "RootAccessHosts";
   public static final String CAN_SNIA_CREATEEXPORTEDSHARE_ACCESSPOINTPORTS = "AccessPointPorts";
   
   
   /**
    * The argument strings match ModifyExportedShare one for one, and only the method name differs.
    */
   public static final String CMN_SNIA_MODIFYEXPORTEDSHARE = "SNIA_ModifyExportedShare";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_ELEMENTNAME = "ElementName";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_COMMENT = "Comment";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_JOB = "Job";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_ROOT = "Root";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_SHAREDELEMENTPATH = "SharedElementPath";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_GOAL = "Goal";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_THESHARE = "TheShare";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_DEFAULTUSERID = "DefaultUserId";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_ROOTACCESSHOSTS = "RootAccessHosts";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_ACCESSPOINTPORTS = "AccessPointPorts";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_INUSEOPTIONS = "InUseOptions";
   public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_WAITTIME = "WaitTime";
   
   
   /**
    * Only this method has Identities and Activities arguments, and its share argument is named
    * FileShare rather than TheShare.
    */
   public static final String CMN_ASSIGNPRIVILEGETOEXPORTEDSHARE = "AssignPrivilegeToExportedShare";
   public static final String CAN_ASSIGNPRIVILEGETOEXPORTEDSHARE_IDENTITIES = "Identities";
   public static final String CAN_ASSIGNPRIVILEGETOEXPORTEDSHARE_ACTIVITIES = "Activities";
   public static final String CAN_ASSIGNPRIVILEGETOEXPORTEDSHARE_FILESHARE = "FileShare";
   
   
   /**
    * StartService and StopService have no argument constants here, and the same two method strings
    * are also declared in SELSARIO_FSStatisticsServiceConstants.
    */
   public static final String CMN_STARTSERVICE = "StartService";
   
   
   public static final String CMN_STOPSERVICE = "StopService";
   
   
   /**
    * The constants from here on repeat, string for string, the same-named ones in
    * SELSARIO_FSStatisticsServiceConstants. They are separate fields, so each class must be updated
    * on its own.
    */
   public static final String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
   public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
   public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
   public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";
   
   
   /**
    * RequestStateChange takes RequestedState, Job and TimeoutPeriod. Its Job constant is a
    * separate field from the other Job constants in this class.
    */
   public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
   public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
   public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
   public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
   
}
